// Stand-in for the platform's pinyin helper: the pinyin initials of a text (GB2312 level-1 ranges; letters and digits kept).
package site.diteng.common.admin.utils;

import java.nio.charset.Charset;

public class PyIme {
    private static final int[] STARTS = {45217, 45253, 45761, 46318, 46826, 47010, 47297, 47614, 48119, 49062, 49324,
            49896, 50371, 50614, 50622, 50906, 51387, 51446, 52218, 52698, 52980, 53689, 54481, 55290};
    private static final String LETTERS = "ABCDEFGHJKLMNOPQRSTWXYZ";
    private static final Charset GB2312 = Charset.forName("GB2312");

    public static String GetShortCode(String text) {
        StringBuilder result = new StringBuilder();
        if (text == null)
            return "";
        for (char ch : text.toCharArray()) {
            if (ch < 128) {
                if (Character.isLetterOrDigit(ch))
                    result.append(Character.toUpperCase(ch));
                continue;
            }
            byte[] bytes = String.valueOf(ch).getBytes(GB2312);
            if (bytes.length != 2)
                continue;
            int code = (bytes[0] & 0xff) << 8 | (bytes[1] & 0xff);
            for (int i = 0; i < LETTERS.length(); i++) {
                if (code >= STARTS[i] && code < STARTS[i + 1]) {
                    result.append(LETTERS.charAt(i));
                    break;
                }
            }
        }
        return result.toString();
    }
}

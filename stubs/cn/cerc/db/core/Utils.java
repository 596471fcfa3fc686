// Stand-in for the framework's utility helpers: the string, number and random helpers the code calls.
package cn.cerc.db.core;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.UUID;

public class Utils {
    private static final String CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isEmpty(Object[] items) {
        return items == null || items.length == 0;
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean isNumeric(String text) {
        return text != null && text.trim().matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)");
    }

    public static boolean isNotNumeric(String text) {
        return !isNumeric(text);
    }

    public static String getStrRandom(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++)
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        return sb.toString();
    }

    /** 0 to bound - 1. */
    public static int random(int bound) {
        return RANDOM.nextInt(bound);
    }

    public static String getGuid() {
        return UUID.randomUUID().toString();
    }

    public static String newGuid() {
        return UUID.randomUUID().toString();
    }

    /** The text made safe inside a quoted SQL literal. */
    public static String safeString(String text) {
        return text == null ? "" : text.replace("\\", "\\\\").replace("'", "''");
    }

    public static String trim(String text) {
        return text == null ? "" : text.trim();
    }

    /** 1-based position of sub in text, 0 when absent. */
    public static int pos(String sub, String text) {
        return text.indexOf(sub) + 1;
    }

    public static String replace(String text, String oldText, String newText) {
        return text.replace(oldText, newText);
    }

    /** count characters of text from the 1-based start, cut to what the text holds. */
    public static String copy(String text, int start, int count) {
        if (text == null)
            return "";
        int from = Math.max(start, 1) - 1;
        if (from >= text.length() || count <= 0)
            return "";
        return text.substring(from, Math.min(text.length(), from + count));
    }

    public static String intToStr(int value) {
        return String.valueOf(value);
    }

    public static String floatToStr(double value) {
        return DataRow.text(value);
    }

    public static int strToIntDef(String text, int def) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    public static double strToDoubleDef(String text, double def) {
        try {
            return Double.parseDouble(text.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** Rounds half up at 10^digits: roundTo(1.235, -2) is 1.24. */
    public static double roundTo(double value, int digits) {
        if (Double.isNaN(value) || Double.isInfinite(value))
            return value;
        return BigDecimal.valueOf(value).setScale(-digits, RoundingMode.HALF_UP).doubleValue();
    }

    public static String formatFloat(String pattern, double value) {
        DecimalFormat format = new DecimalFormat(pattern);
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(value);
    }

    public static String encode(String text, String charset) {
        return URLEncoder.encode(text, Charset.forName(charset));
    }
}

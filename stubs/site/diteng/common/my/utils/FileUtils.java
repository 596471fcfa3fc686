// Stand-in for the platform's file helpers: checks a file name's suffix.
package site.diteng.common.my.utils;

public class FileUtils {

    public enum ImageSuffix {
        JPG(".jpg"), PNG(".png");

        private final String suffix;

        ImageSuffix(String suffix) {
            this.suffix = suffix;
        }
    }

    /** True when the name ends with one of the suffixes (case ignored). */
    public static boolean verifySuffix(String fileName, ImageSuffix... suffixes) {
        String name = fileName.toLowerCase();
        for (ImageSuffix item : suffixes)
            if (name.endsWith(item.suffix))
                return true;
        return false;
    }
}

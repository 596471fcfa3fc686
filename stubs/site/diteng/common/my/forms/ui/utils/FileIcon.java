// Stand-in for the platform's file icons: an image shows itself, another file the icon of its type.
package site.diteng.common.my.forms.ui.utils;

import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.services.DitengOss;

public class FileIcon {

    private static String suffix(String url) {
        String name = url.toLowerCase();
        return name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
    }

    public static boolean isImage(String url) {
        return switch (suffix(url)) {
        case ".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp" -> true;
        default -> false;
        };
    }

    public static String getIcon(String url) {
        if (isImage(url))
            return url;
        ImageConfig images = new ImageConfig();
        return switch (suffix(url)) {
        case ".doc", ".docx" -> images.WORD();
        case ".pdf" -> images.PDF();
        case ".xls", ".xlsx" -> images.EXCEL();
        case ".dwg" -> images.CAD();
        default -> new DitengOss().getCommonFile("images/file.png");
        };
    }
}

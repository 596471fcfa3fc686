// Stand-in for the platform's image folders: the kinds of stored images, by index (7 holds the customer follow-ups).
package site.diteng.common.pdm.forms;

import java.util.List;

public class ImageGather {
    public static final List<String> folders = List.of("images", "mainImages", "otherImages", "ourImages",
            "newsImages", "adImages", "shopImages", "followUp");
}

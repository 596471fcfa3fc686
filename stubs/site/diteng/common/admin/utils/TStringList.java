// Stand-in for the platform's string list: items joined by a delimiter.
package site.diteng.common.admin.utils;

import java.util.ArrayList;
import java.util.List;

public class TStringList {
    private final List<String> items = new ArrayList<>();
    private String delimiter = ",";

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    public void add(String item) {
        items.add(item);
    }

    public String getDelimitedText() {
        return String.join(delimiter, items);
    }
}

// Stand-in for the platform's drop-ship zone levels: their names, and their ordinals as keys.
package site.diteng.common.pdm.forms.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public enum TradeZoneEnum {
    未设置, 指定市, 指定省;

    public static List<String> names() {
        List<String> list = new ArrayList<>();
        for (TradeZoneEnum item : values())
            list.add(item.name());
        return list;
    }

    public static Map<String, String> ordinals() {
        Map<String, String> items = new LinkedHashMap<>();
        for (TradeZoneEnum item : values())
            items.put(String.valueOf(item.ordinal()), item.name());
        return items;
    }
}

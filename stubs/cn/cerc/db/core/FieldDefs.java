// Stand-in for the framework's field list: the fields of a row or data set, in the order they were first set.
package cn.cerc.db.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FieldDefs {
    private final Map<String, FieldMeta> items = new LinkedHashMap<>();

    public FieldMeta add(String code) {
        return items.computeIfAbsent(code, FieldMeta::new);
    }

    public boolean exists(String code) {
        return items.containsKey(code);
    }

    public FieldMeta get(String code) {
        return items.get(code);
    }

    public int size() {
        return items.size();
    }

    public List<FieldMeta> getItems() {
        return new ArrayList<>(items.values());
    }

    public List<String> names() {
        return new ArrayList<>(items.keySet());
    }

    void clear() {
        items.clear();
    }
}

// Stand-in for the framework's report card service: its output fields and their captions (@Column name) by entity class.
package cn.cerc.mis.core;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

import jakarta.persistence.Column;

public interface IVuiReport {

    static Map<String, String> buildFields(Class<?> clazz) {
        Map<String, String> items = new LinkedHashMap<>();
        for (Field field : clazz.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()))
                continue;
            Column column = field.getAnnotation(Column.class);
            items.put(field.getName(), column != null && !column.name().isEmpty() ? column.name() : field.getName());
        }
        return items;
    }
}

// Stand-in for the framework's data row: an ordered map of field values with typed getters.
package cn.cerc.db.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataRow {
    private final Map<String, Object> items = new LinkedHashMap<>();

    public static DataRow of(Object... args) {
        DataRow row = new DataRow();
        for (int i = 0; i + 1 < args.length; i += 2)
            row.setValue((String) args[i], args[i + 1]);
        return row;
    }

    public DataRow setValue(String field, Object value) {
        items.put(field, value);
        return this;
    }

    public Object getValue(String field) {
        return items.get(field);
    }

    public Map<String, Object> items() {
        return items;
    }

    public boolean hasValue(String field) {
        Object value = items.get(field);
        return value != null && !"".equals(value);
    }

    public String getString(String field) {
        Object value = items.get(field);
        if (value == null)
            return "";
        if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            if (number == Math.rint(number) && !Double.isInfinite(number))
                return String.valueOf((long) number);
        }
        return value.toString();
    }

    public double getDouble(String field) {
        Object value = items.get(field);
        if (value instanceof Number number)
            return number.doubleValue();
        if (value instanceof Boolean bool)
            return bool ? 1 : 0;
        try {
            return Double.parseDouble(getString(field).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getInt(String field) {
        return (int) getDouble(field);
    }

    public boolean getBoolean(String field) {
        Object value = items.get(field);
        if (value instanceof Boolean bool)
            return bool;
        if (value instanceof Number number)
            return number.doubleValue() != 0;
        String text = getString(field).trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text) || "on".equalsIgnoreCase(text);
    }

    public Datetime getDatetime(String field) {
        Object value = items.get(field);
        if (value instanceof Datetime datetime)
            return datetime;
        String text = getString(field).trim();
        return text.isEmpty() ? new Datetime(0) : new Datetime(text);
    }

    public FastDate getFastDate(String field) {
        return getDatetime(field).toFastDate();
    }

    public DataRow copyValues(DataRow source) {
        items.putAll(source.items);
        return this;
    }
}

// Stand-in for the framework's data row: an ordered map of field values with typed getters.
package cn.cerc.db.core;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

public class DataRow {
    // whole numbers read back as Long, so a value keeps its form through JSON
    static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() {}.getType();
    private final Map<String, Object> items = new LinkedHashMap<>();
    private final transient FieldDefs fields;
    private final transient DataSet dataSet;

    public DataRow() {
        this.fields = new FieldDefs();
        this.dataSet = null;
    }

    DataRow(DataSet dataSet) {
        this.fields = dataSet.fields();
        this.dataSet = dataSet;
    }

    public static DataRow of(Object... args) {
        DataRow row = new DataRow();
        for (int i = 0; i + 1 < args.length; i += 2)
            row.setValue((String) args[i], args[i + 1]);
        return row;
    }

    public DataRow setValue(String field, Object value) {
        fields.add(field);
        items.put(field, value);
        return this;
    }

    public Object getValue(String field) {
        return items.get(field);
    }

    public Map<String, Object> items() {
        return items;
    }

    public FieldDefs fields() {
        return fields;
    }

    /** The data set the row belongs to (null for a head or a free row). */
    public DataSet dataSet() {
        return dataSet;
    }

    public int size() {
        return items.size();
    }

    public boolean exists(String field) {
        return items.containsKey(field);
    }

    public boolean hasValue(String field) {
        Object value = items.get(field);
        return value != null && !"".equals(value);
    }

    public boolean isNull(String field) {
        return items.get(field) == null;
    }

    static String text(Object value) {
        if (value == null)
            return "";
        if (value instanceof Double || value instanceof Float || value instanceof BigDecimal) {
            double number = ((Number) value).doubleValue();
            if (number == Math.rint(number) && !Double.isInfinite(number) && Math.abs(number) < 1e15)
                return String.valueOf((long) number);
            return value instanceof BigDecimal decimal ? decimal.stripTrailingZeros().toPlainString()
                    : String.valueOf(number);
        }
        return value.toString();
    }

    public String getString(String field) {
        return text(items.get(field));
    }

    /** The text a field shows: its onGetText when the field defines one, else the plain value. */
    public String getText(String field) {
        FieldMeta meta = fields.get(field);
        if (meta != null && meta.getText() != null)
            return meta.getText().apply(new DataCell(this, field));
        return getString(field);
    }

    public double getDouble(String field) {
        Object value = items.get(field);
        if (value instanceof Number number)
            return number.doubleValue();
        if (value instanceof Boolean bool)
            return bool ? 1 : 0;
        if (value instanceof Enum<?> item)
            return item.ordinal();
        try {
            return Double.parseDouble(getString(field).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public double getDouble(String field, int digits) {
        return Utils.roundTo(getDouble(field), digits);
    }

    public int getInt(String field) {
        return (int) getDouble(field);
    }

    public BigInteger getBigInteger(String field) {
        Object value = items.get(field);
        if (value instanceof BigInteger big)
            return big;
        if (value instanceof Number number && !(value instanceof Double || value instanceof Float))
            return BigInteger.valueOf(number.longValue());
        return BigInteger.valueOf((long) getDouble(field));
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
        return new Datetime(getString(field).trim());
    }

    public FastDate getFastDate(String field) {
        return getDatetime(field).toFastDate();
    }

    /** An enum read from its ordinal (number or digits) or its name. */
    public <T extends Enum<T>> T getEnum(String field, Class<T> clazz) {
        Object value = items.get(field);
        if (clazz.isInstance(value))
            return clazz.cast(value);
        T[] values = clazz.getEnumConstants();
        String text = getString(field).trim();
        if (value instanceof Number || value instanceof Boolean || text.isEmpty() || text.matches("-?\\d+")) {
            int index = getInt(field);
            return index >= 0 && index < values.length ? values[index] : null;
        }
        for (T item : values)
            if (item.name().equals(text))
                return item;
        return null;
    }

    /** The field's value converted to a Java type (an entity field's). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    Object asType(String field, Class<?> type) {
        Object value = items.get(field);
        if (value == null && !type.isPrimitive() || type.isInstance(value))
            return value;
        if (type == String.class)
            return getString(field);
        if (type == int.class || type == Integer.class)
            return getInt(field);
        if (type == long.class || type == Long.class)
            return (long) getDouble(field);
        if (type == double.class || type == Double.class)
            return getDouble(field);
        if (type == float.class || type == Float.class)
            return (float) getDouble(field);
        if (type == boolean.class || type == Boolean.class)
            return getBoolean(field);
        if (type == BigInteger.class)
            return getBigInteger(field);
        if (type == FastDate.class)
            return getFastDate(field);
        if (type == Datetime.class)
            return getDatetime(field);
        if (type.isEnum())
            return getEnum(field, (Class) type);
        return value;
    }

    public DataRow copyValues(DataRow source) {
        if (source != null)
            source.items.forEach(this::setValue);
        return this;
    }

    public DataRow copyValues(DataRow source, String... fields) {
        if (fields.length == 0)
            return copyValues(source);
        for (String field : fields)
            setValue(field, source.getValue(field));
        return this;
    }

    public DataRow clear() {
        items.clear();
        return this;
    }

    public DataSet toDataSet() {
        DataSet dataSet = new DataSet();
        dataSet.head().copyValues(this);
        return dataSet;
    }

    public DataRow setJson(String json) {
        items.clear();
        Map<String, Object> map = json == null || json.isBlank() ? null : GSON.fromJson(json, MAP_TYPE);
        if (map != null)
            map.forEach(this::setValue);
        return this;
    }

    static Map<String, Object> plain(DataRow row) {
        Map<String, Object> map = new LinkedHashMap<>();
        row.items.forEach((key, value) -> map.put(key, value instanceof Datetime ? value.toString()
                : value instanceof Enum<?> item ? item.ordinal() : value));
        return map;
    }

    @Override
    public String toString() {
        return GSON.toJson(plain(this));
    }
}

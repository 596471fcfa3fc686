// Stand-in for the framework's per-user buffer: page state kept in an in-process map under type and keys, with optional expiry.
package cn.cerc.mis.other;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import site.diteng.common.admin.services.cache.BufferType;

public class MemoryBuffer implements AutoCloseable {
    private static final Map<String, Entry> BUFFERS = new ConcurrentHashMap<>();
    private final String key;
    private final Entry entry;

    private static class Entry {
        final DataRow record = new DataRow();
        long expires = Long.MAX_VALUE;
    }

    public MemoryBuffer(BufferType type, String... keys) {
        this.key = type.name() + ":" + String.join(".", keys);
        Entry found = BUFFERS.get(key);
        if (found == null || found.expires < System.currentTimeMillis()) {
            found = new Entry();
            BUFFERS.put(key, found);
        }
        this.entry = found;
    }

    /** A key for data cached outside the buffer (e.g. in Redis) by a class, with a version. */
    public static String buildObjectKey(Class<?> clazz, int version) {
        return clazz.getName() + "." + version;
    }

    public static String buildObjectKey(Class<?> clazz, String key, int version) {
        return clazz.getName() + "." + key + "." + version;
    }

    public DataRow getRecord() {
        return entry.record;
    }

    public String getString(String field) {
        return entry.record.getString(field);
    }

    public boolean getBoolean(String field) {
        return entry.record.getBoolean(field);
    }

    public Datetime getDatetime(String field) {
        return entry.record.getDatetime(field);
    }

    public FastDate getFastDate(String field) {
        return entry.record.getFastDate(field);
    }

    /** The enum stored by ordinal or name; null when empty. */
    public <T extends Enum<T>> T getEnum(String field, Class<T> clazz) {
        String value = getString(field);
        if (value.isEmpty())
            return null;
        return value.matches("\\d+") ? clazz.getEnumConstants()[Integer.parseInt(value)] : Enum.valueOf(clazz, value);
    }

    public boolean hasValue(String field) {
        return entry.record.hasValue(field);
    }

    public MemoryBuffer setValue(String field, Object value) {
        entry.record.setValue(field, value);
        return this;
    }

    /** The buffer lives for the given seconds from now. */
    public void setExpires(int seconds) {
        entry.expires = System.currentTimeMillis() + seconds * 1000L;
    }

    public void clear() {
        entry.record.items().clear();
    }

    /** Values are kept as they are set; posting stores nothing more. */
    public void post() {
        BUFFERS.put(key, entry);
    }

    @Override
    public void close() {
        post();
    }
}

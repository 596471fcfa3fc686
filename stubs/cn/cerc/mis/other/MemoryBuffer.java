// Stand-in for the framework's per-user buffer: page state kept in an in-process map under type and keys.
package cn.cerc.mis.other;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cn.cerc.db.core.DataRow;
import site.diteng.common.admin.services.cache.BufferType;

public class MemoryBuffer implements AutoCloseable {
    private static final Map<String, DataRow> BUFFERS = new ConcurrentHashMap<>();
    private final DataRow record;

    public MemoryBuffer(BufferType type, String... keys) {
        this.record = BUFFERS.computeIfAbsent(type.name() + ":" + String.join(".", keys), key -> new DataRow());
    }

    public String getString(String field) {
        return record.getString(field);
    }

    public MemoryBuffer setValue(String field, Object value) {
        record.setValue(field, value);
        return this;
    }

    @Override
    public void close() {
    }
}

// Stand-in for the framework's entity batch cache: loads entities by the last field of their key, once per key.
package cn.cerc.mis.ado;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import cn.cerc.db.core.IHandle;

public class BatchCache<T> {
    private final IHandle handle;
    private final Class<T> clazz;
    private final Map<String, Optional<T>> items = new HashMap<>();

    public BatchCache(IHandle handle, Class<T> clazz) {
        this.handle = handle;
        this.clazz = clazz;
    }

    public Optional<T> get(String key) {
        return items.computeIfAbsent(key, k -> EntityQuery.findOne(handle, clazz, k));
    }

    /** The getter's value of the entity under key; the key itself when there is none. */
    public String getOrDefault(Function<T, String> getter, String key) {
        return get(key).map(getter).orElse(key);
    }
}

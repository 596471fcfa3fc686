// Stand-in for the framework's entity batch cache: loads entities by the last field of @EntityKey, once per key.
package cn.cerc.mis.ado;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import jakarta.persistence.Table;

public class BatchCache<T> {
    private final IHandle handle;
    private final Class<T> clazz;
    private final Map<String, T> items = new HashMap<>();

    public BatchCache(IHandle handle, Class<T> clazz) {
        this.handle = handle;
        this.clazz = clazz;
    }

    /** The getter's value of the entity under key; the key itself when there is none. */
    public String getOrDefault(Function<T, String> getter, String key) {
        T entity = items.computeIfAbsent(key, this::load);
        return entity == null ? key : getter.apply(entity);
    }

    private T load(String key) {
        EntityKey entityKey = clazz.getAnnotation(EntityKey.class);
        String[] fields = entityKey.fields();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", clazz.getAnnotation(Table.class).name());
        var where = query.addWhere();
        if (entityKey.corpNo())
            where.eq(fields[0], handle.getCorpNo());
        where.eq(fields[fields.length - 1], key).build();
        query.open();
        if (query.eof())
            return null;
        DataRow row = query.current();
        try {
            T entity = clazz.getDeclaredConstructor().newInstance();
            for (Field field : clazz.getDeclaredFields()) {
                if (row.items().containsKey(field.getName()) && field.getType() == String.class) {
                    field.setAccessible(true);
                    field.set(entity, row.getString(field.getName()));
                }
            }
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

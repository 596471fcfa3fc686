// Stand-in for the framework's entity storage: maps @Entity classes (table = @Table name, columns = field names) to MysqlQuery rows, stamping AppUser_/AppDate_ and UpdateUser_/UpdateDate_ on post.
package cn.cerc.mis.ado;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

class EntitySet<T> {
    final IHandle handle;
    final Class<T> clazz;
    final MysqlQuery query;
    final List<T> items = new ArrayList<>();
    private final Map<T, DataRow> rows = new IdentityHashMap<>();
    // key field values given at open: filled into new entities
    private final Map<String, Object> keys = new LinkedHashMap<>();

    EntitySet(IHandle handle, Class<T> clazz) {
        this.handle = handle;
        this.clazz = clazz;
        this.query = new MysqlQuery(handle);
    }

    static String table(Class<?> clazz) {
        Table table = clazz.getAnnotation(Table.class);
        return table != null && !table.name().isEmpty() ? table.name() : clazz.getSimpleName();
    }

    /** The key fields: @EntityKey's, else the @Id field. */
    private String[] keyFields() {
        EntityKey entityKey = clazz.getAnnotation(EntityKey.class);
        if (entityKey != null)
            return entityKey.fields();
        return fields(clazz).stream().filter(f -> f.isAnnotationPresent(Id.class)).map(Field::getName)
                .toArray(String[]::new);
    }

    private boolean corpKey() {
        EntityKey entityKey = clazz.getAnnotation(EntityKey.class);
        return entityKey != null && entityKey.corpNo();
    }

    private SqlWhere select() {
        query.add("select * from %s", table(clazz));
        SqlWhere where = query.addWhere();
        if (corpKey()) {
            String corpField = keyFields()[0];
            where.eq(corpField, handle.getCorpNo());
            keys.put(corpField, handle.getCorpNo());
        }
        return where;
    }

    EntitySet<T> openKeys(Object... values) {
        String[] fields = keyFields();
        int offset = corpKey() ? 1 : 0;
        if (values.length > fields.length - offset)
            throw new IllegalArgumentException("too many key values for " + clazz.getSimpleName());
        SqlWhere where = select();
        for (int i = 0; i < values.length; i++) {
            where.eq(fields[i + offset], values[i]);
            keys.put(fields[i + offset], values[i]);
        }
        where.build();
        return load();
    }

    EntitySet<T> openWhere(Consumer<SqlWhere> consumer) {
        SqlWhere where = select();
        consumer.accept(where);
        where.build();
        return load();
    }

    EntitySet<T> openSql(SqlText sqlText) {
        query.sql().add(sqlText);
        return load();
    }

    private EntitySet<T> load() {
        query.open();
        for (DataRow row : query.records()) {
            T entity = create();
            read(entity, row);
            rows.put(entity, row);
            items.add(entity);
        }
        query.first();
        return this;
    }

    private T create() {
        try {
            var constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            T entity = constructor.newInstance();
            if (entity instanceof CustomEntity custom)
                custom.owner = this;
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new entity carrying the corp and the key values given at open. */
    T newEntity() {
        T entity = create();
        for (Field field : fields(clazz)) {
            if (keys.containsKey(field.getName()))
                set(entity, field, convert(field.getType(), keys.get(field.getName())));
        }
        return entity;
    }

    /** Inserts the entity when it has no row yet, else updates its row. */
    void post(T entity) {
        DataRow row = rows.get(entity);
        stamp(entity, row == null);
        if (row == null) {
            for (Field field : fields(clazz)) {
                if (keys.containsKey(field.getName()) && get(entity, field) == null)
                    set(entity, field, convert(field.getType(), keys.get(field.getName())));
            }
            query.append();
            row = query.current();
        } else {
            moveTo(row);
            query.edit();
        }
        for (Field field : fields(clazz)) {
            Object value = get(entity, field);
            if (value != null || rows.containsKey(entity))
                row.setValue(field.getName(), value instanceof Enum<?> item ? item.ordinal() : value);
        }
        query.post();
        if (!rows.containsKey(entity)) {
            rows.put(entity, row);
            items.add(entity);
            if (entity instanceof CustomEntity custom)
                custom.owner = this;
        }
        read(entity, row);
    }

    /** The record's stamps: who made it and when (on insert, unless given), who changed it last and when. */
    private void stamp(T entity, boolean inserting) {
        for (Field field : fields(clazz)) {
            String name = field.getName();
            if ("UpdateUser_".equals(name) || inserting && "AppUser_".equals(name) && get(entity, field) == null)
                set(entity, field, handle.getUserCode());
            else if ("UpdateDate_".equals(name) || inserting && "AppDate_".equals(name) && get(entity, field) == null)
                set(entity, field, convert(field.getType(), new Datetime()));
        }
    }

    void delete(T entity) {
        DataRow row = rows.remove(entity);
        if (row == null)
            return;
        moveTo(row);
        query.delete();
        items.remove(entity);
    }

    /** 1-based position of the entity's row, 0 when it has none. */
    int findRecNo(Object entity) {
        DataRow row = rows.get(entity);
        return row == null ? 0 : query.records().indexOf(row) + 1;
    }

    private void moveTo(DataRow row) {
        int index = query.records().indexOf(row);
        query.first();
        for (int i = 0; i <= index; i++)
            query.fetch();
    }

    private void read(T entity, DataRow row) {
        for (Field field : fields(clazz)) {
            String name = field.getName();
            if (!row.items().containsKey(name))
                continue;
            Object value = row.getValue(name);
            if (value == null || ("".equals(value) && field.getType() != String.class)) {
                if (!field.getType().isPrimitive())
                    set(entity, field, null);
            } else {
                set(entity, field, convert(field.getType(), value));
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object convert(Class<?> type, Object value) {
        if (value == null || type.isInstance(value))
            return value;
        DataRow row = new DataRow().setValue("v", value);
        if (type == String.class)
            return row.getString("v");
        if (type == Integer.class || type == int.class)
            return row.getInt("v");
        if (type == Long.class || type == long.class)
            return value instanceof Number number ? number.longValue() : (long) row.getDouble("v");
        if (type == Double.class || type == double.class)
            return row.getDouble("v");
        if (type == Float.class || type == float.class)
            return (float) row.getDouble("v");
        if (type == Boolean.class || type == boolean.class)
            return row.getBoolean("v");
        if (type == BigDecimal.class)
            return BigDecimal.valueOf(row.getDouble("v"));
        if (type == FastDate.class)
            return row.getFastDate("v");
        if (type == Datetime.class)
            return row.getDatetime("v");
        if (type.isEnum()) {
            Object[] constants = type.getEnumConstants();
            String text = row.getString("v");
            if (value instanceof Number || text.matches("\\d+"))
                return constants[row.getInt("v")];
            return Enum.valueOf((Class<Enum>) type, text);
        }
        return value;
    }

    /** The persistent fields: declared fields of the class and its superclasses below CustomEntity. */
    static List<Field> fields(Class<?> clazz) {
        List<Field> result = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != Object.class && c != CustomEntity.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    result.add(field);
                }
            }
        }
        return result;
    }

    private static Object get(Object entity, Field field) {
        try {
            return field.get(entity);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Object entity, Field field, Object value) {
        try {
            field.set(entity, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}

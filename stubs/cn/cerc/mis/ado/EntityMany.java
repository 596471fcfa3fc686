// Stand-in for the framework's entity list: opens the rows of an entity by key, condition (corp added) or SQL, and writes them back.
package cn.cerc.mis.ado;

import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;

public class EntityMany<T> implements Iterable<T> {
    private final EntitySet<T> set;

    private EntityMany(EntitySet<T> set) {
        this.set = set;
    }

    /** Opens by the values of the leading @EntityKey fields after the corp field. */
    public static <T> EntityMany<T> open(IHandle handle, Class<T> clazz, Object... values) {
        return new EntityMany<>(new EntitySet<>(handle, clazz).openKeys(values));
    }

    public static <T> EntityMany<T> open(IHandle handle, Class<T> clazz, Consumer<SqlWhere> consumer) {
        return new EntityMany<>(new EntitySet<>(handle, clazz).openWhere(consumer));
    }

    public static <T> EntityMany<T> open(IHandle handle, Class<T> clazz, SqlText sqlText) {
        return new EntityMany<>(new EntitySet<>(handle, clazz).openSql(sqlText));
    }

    public int size() {
        return set.items.size();
    }

    public boolean isEmpty() {
        return set.items.isEmpty();
    }

    public boolean isPresent() {
        return !set.items.isEmpty();
    }

    public T get(int index) {
        return set.items.get(index);
    }

    public <X extends Throwable> EntityMany<T> isEmptyThrow(Supplier<? extends X> supplier) throws X {
        if (isEmpty())
            throw supplier.get();
        return this;
    }

    public Stream<T> stream() {
        return List.copyOf(set.items).stream();
    }

    @Override
    public Iterator<T> iterator() {
        return List.copyOf(set.items).iterator();
    }

    /** A new entity with the corp and open keys filled; entity.post() inserts it. */
    public T newEntity() {
        return set.newEntity();
    }

    /** Inserts a new entity filled by the consumer. */
    public T insert(Consumer<T> consumer) {
        T entity = set.newEntity();
        consumer.accept(entity);
        set.post(entity);
        return entity;
    }

    /** Inserts the entity when it is new, else updates its row. */
    public void post(T entity) {
        set.post(entity);
    }

    public void insert(List<T> entities) {
        entities.forEach(set::post);
    }

    /** Changes every entity by the consumer and writes it. */
    public EntityMany<T> updateAll(Consumer<T> consumer) {
        for (T entity : this) {
            consumer.accept(entity);
            set.post(entity);
        }
        return this;
    }

    /** 1-based position of the entity in this list. */
    public int findRecNo(T entity) {
        return set.findRecNo(entity);
    }

    public SqlQuery dataSet() {
        return set.query;
    }
}

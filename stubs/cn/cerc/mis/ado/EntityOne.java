// Stand-in for the framework's single-entity access: opens one row by key or condition (corp added), then inserts/updates/deletes it.
package cn.cerc.mis.ado;

import java.util.function.Consumer;
import java.util.function.Supplier;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlWhere;

public class EntityOne<T> {
    private final EntitySet<T> set;

    private EntityOne(EntitySet<T> set) {
        this.set = set;
    }

    /** Opens by the values of the @EntityKey fields after the corp field. */
    public static <T> EntityOne<T> open(IHandle handle, Class<T> clazz, Object... values) {
        return new EntityOne<>(new EntitySet<>(handle, clazz).openKeys(values));
    }

    public static <T> EntityOne<T> open(IHandle handle, Class<T> clazz, Consumer<SqlWhere> consumer) {
        return new EntityOne<>(new EntitySet<>(handle, clazz).openWhere(consumer));
    }

    public boolean isEmpty() {
        return set.items.isEmpty();
    }

    public boolean isPresent() {
        return !set.items.isEmpty();
    }

    public T get() {
        return set.items.isEmpty() ? null : set.items.get(0);
    }

    public <X extends Throwable> EntityOne<T> isEmptyThrow(Supplier<? extends X> supplier) throws X {
        if (isEmpty())
            throw supplier.get();
        return this;
    }

    public <X extends Throwable> EntityOne<T> isPresentThrow(Supplier<? extends X> supplier) throws X {
        if (isPresent())
            throw supplier.get();
        return this;
    }

    /** The found entity; when there is none, a new one filled by the consumer is inserted. */
    public T orElseInsert(Consumer<T> consumer) {
        if (isPresent())
            return get();
        T entity = set.newEntity();
        consumer.accept(entity);
        set.post(entity);
        return entity;
    }

    /** Changes the found entity by the consumer and writes it; nothing happens when none was found. */
    public EntityOne<T> update(Consumer<T> consumer) {
        T entity = get();
        if (entity != null) {
            consumer.accept(entity);
            set.post(entity);
        }
        return this;
    }

    /** Deletes the found row and returns its entity (null when none was found). */
    public T delete() {
        T entity = get();
        if (entity != null)
            set.delete(entity);
        return entity;
    }

    public SqlQuery dataSet() {
        return set.query;
    }
}

// Stand-in for the framework's entity queries: one entity by key, a set by SQL, a data set by condition, a batch cache.
package cn.cerc.mis.ado;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;

public class EntityQuery {
    public static <T> BatchCache<T> findBatch(IHandle handle, Class<T> clazz) {
        return new BatchCache<>(handle, clazz);
    }

    public static <T> Optional<T> findOne(IHandle handle, Class<T> clazz, Object... values) {
        return Optional.ofNullable(EntityOne.open(handle, clazz, values).get());
    }

    public static <T> Set<T> findMany(IHandle handle, Class<T> clazz, SqlText sqlText) {
        return new LinkedHashSet<>(new EntitySet<>(handle, clazz).openSql(sqlText).items);
    }

    public static <T> SqlQuery findDataSet(IHandle handle, Class<T> clazz, Consumer<SqlWhere> consumer) {
        return new EntitySet<>(handle, clazz).openWhere(consumer).query;
    }
}

// Stand-in for the framework's entity queries: hands out the batch cache of an entity class.
package cn.cerc.mis.ado;

import cn.cerc.db.core.IHandle;

public class EntityQuery {
    public static <T> BatchCache<T> findBatch(IHandle handle, Class<T> clazz) {
        return new BatchCache<>(handle, clazz);
    }
}

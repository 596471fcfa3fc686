// Stand-in for the framework's typed service: checks the head against the head entity's @Column rules, then runs process().
package cn.cerc.mis.core;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.CustomEntity;
import jakarta.persistence.Column;

public abstract class CustomEntityService<HI extends CustomEntity, BI extends CustomEntity, HO extends CustomEntity, BO extends CustomEntity>
        implements IService {

    protected abstract DataSet process(IHandle handle, HI headIn, List<BI> bodyIn) throws DataException;

    /** Called by ServiceSign as "Class.execute". */
    @SuppressWarnings("unchecked")
    public DataSet execute(IHandle handle, DataSet dataIn) throws DataException {
        var types = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments();
        HI headIn = toEntity((Class<HI>) types[0], dataIn.head());
        List<BI> bodyIn = new ArrayList<>();
        for (DataRow row : dataIn.records())
            bodyIn.add(toEntity((Class<BI>) types[1], row));
        return process(handle, headIn, bodyIn);
    }

    private static <T> T toEntity(Class<T> clazz, DataRow row) throws DataException {
        try {
            var constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            T entity = constructor.newInstance();
            for (Field field : clazz.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null)
                    continue;
                String caption = column.name().isEmpty() ? field.getName() : column.name();
                if (!column.nullable() && !row.hasValue(field.getName()))
                    throw new DataException(String.format("%s 不允许为空", caption));
                if (!row.hasValue(field.getName()))
                    continue;
                if (field.getType() == String.class && row.getString(field.getName()).length() > column.length())
                    throw new DataException(String.format("%s 长度不能超过 %d", caption, column.length()));
                field.setAccessible(true);
                field.set(entity, value(field.getType(), row, field.getName()));
            }
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object value(Class<?> type, DataRow row, String field) {
        if (type == String.class)
            return row.getString(field);
        if (type == Integer.class || type == int.class)
            return row.getInt(field);
        if (type == Double.class || type == double.class)
            return row.getDouble(field);
        if (type == Boolean.class || type == boolean.class)
            return row.getBoolean(field);
        return row.getValue(field);
    }
}

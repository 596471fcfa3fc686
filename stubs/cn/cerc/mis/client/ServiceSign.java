// Stand-in for the framework's service sign: names "Class.method", runs it on the Spring bean here, and answers its dataOut.
package cn.cerc.mis.client;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import redis.clients.jedis.Jedis;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IStatus;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.other.MemoryBuffer;
import site.diteng.common.admin.services.cache.BufferType;

public class ServiceSign {
    private final String id;
    private IHandle handle;
    private DataSet dataIn = new DataSet();
    private DataSet dataOut = new DataSet();

    public ServiceSign(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public ServiceSign callLocal(IHandle handle) {
        return callLocal(handle, new DataSet());
    }

    public ServiceSign callLocal(IHandle handle, DataRow headIn) {
        DataSet dataIn = new DataSet();
        dataIn.head().copyValues(headIn);
        return callLocal(handle, dataIn);
    }

    public ServiceSign callLocal(IHandle handle, DataSet dataIn) {
        ServiceSign result = new ServiceSign(id);
        result.handle = handle;
        result.dataIn = dataIn;
        // received as a transfer would: the service's first fetch() stands on the first row
        dataIn.first();
        try {
            result.dataOut = run(handle, dataIn);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException || cause instanceof Error)
                cause.printStackTrace();
            result.dataOut = new DataSet().setState(DataSet.STATE_FAIL).setMessage(String.valueOf(cause.getMessage()));
        } catch (ReflectiveOperationException e) {
            result.dataOut = new DataSet().setState(DataSet.STATE_FAIL).setMessage(e.getMessage());
        }
        // handed back as a transfer would: standing on its first row
        result.dataOut.first();
        return result;
    }

    /** The other corp's server is this one: the call runs here under the token's corp. */
    public ServiceSign callRemote(IHandle token) {
        return callLocal(token);
    }

    public ServiceSign callRemote(IHandle token, DataRow headIn) {
        return callLocal(token, headIn);
    }

    public ServiceSign callRemote(IHandle token, DataSet dataIn) {
        return callLocal(token, dataIn);
    }

    private DataSet run(IHandle handle, DataSet dataIn) throws ReflectiveOperationException {
        int dot = id.lastIndexOf('.');
        Object bean = dot > 0 ? Application.getService(id.substring(0, dot)) : null;
        if (bean == null)
            return new DataSet().setMessage("service not found: " + id);
        Method method = findMethod(bean.getClass(), id.substring(dot + 1));
        if (method == null)
            return new DataSet().setMessage("service not found: " + id);
        String error = validate(method, dataIn.head());
        if (error != null)
            return new DataSet().setState(DataSet.STATE_FAIL).setMessage(error);
        ServiceCache cache = bean.getClass().getAnnotation(ServiceCache.class);
        if (cache == null)
            return invoke(bean, method, handle, dataIn);
        // a @ServiceCache service's answer is kept in Redis per corp and dataIn for its expire seconds
        String key = String.join(":", "service", id, handle.getCorpNo(), dataIn.json());
        try (Jedis jedis = JedisFactory.getJedis()) {
            String json = jedis.get(key);
            if (json != null)
                return new DataSet().setJson(json);
        }
        DataSet answer = invoke(bean, method, handle, dataIn);
        if (answer.isOk()) {
            try (Jedis jedis = JedisFactory.getJedis()) {
                jedis.setex(key, cache.expire(), answer.json());
            }
        }
        return answer;
    }

    private static DataSet invoke(Object bean, Method method, IHandle handle, DataSet dataIn)
            throws ReflectiveOperationException {
        DataSet result = new DataSet();
        if (bean instanceof CustomService service) {
            service.init(handle, dataIn);
            result = service.dataOut();
        }
        Class<?>[] types = method.getParameterTypes();
        Object[] args;
        if (types.length == 0)
            args = new Object[0];
        else if (types[0] == DataSet.class)
            args = new Object[] {dataIn, result};
        else
            args = new Object[] {handle, types[1] == DataRow.class ? dataIn.head() : dataIn};
        Object value = method.invoke(bean, args);
        if (value instanceof DataSet dataSet)
            return dataSet;
        if (value instanceof Boolean ok)
            result.setState(ok ? DataSet.STATE_OK : DataSet.STATE_FAIL);
        else if (value instanceof IStatus status) {
            result.setState(status.getState());
            if (status.getMessage() != null && !status.getMessage().isEmpty())
                result.setMessage(status.getMessage());
        } else
            result.setState(DataSet.STATE_OK);
        return result;
    }

    /** The public method of that name taking (), (DataSet, DataSet), (IHandle, DataRow) or (IHandle, DataSet). */
    private static Method findMethod(Class<?> clazz, String name) {
        for (Method method : clazz.getMethods()) {
            if (!method.getName().equals(name) || Modifier.isStatic(method.getModifiers()))
                continue;
            Class<?>[] types = method.getParameterTypes();
            if (types.length == 0 || types.length == 2 && (types[0] == DataSet.class && types[1] == DataSet.class
                    || types[0] == IHandle.class && (types[1] == DataRow.class || types[1] == DataSet.class)))
                return method;
        }
        return null;
    }

    /** The message of the first @DataValidate whose head field is empty, else null. */
    private static String validate(Method method, DataRow headIn) {
        List<DataValidate> checks = new ArrayList<>();
        if (method.getAnnotation(DataValidate.class) != null)
            checks.add(method.getAnnotation(DataValidate.class));
        if (method.getAnnotation(DataValidates.class) != null)
            checks.addAll(List.of(method.getAnnotation(DataValidates.class).value()));
        for (DataValidate check : checks) {
            if (!headIn.hasValue(check.value()))
                return check.message().replace("%s", check.name().isEmpty() ? check.value() : check.name());
        }
        return null;
    }

    public DataSet dataOut() {
        return dataOut;
    }

    public boolean isOk() {
        return dataOut.isOk();
    }

    public boolean isFail() {
        return dataOut.isFail();
    }

    /** Hands the message to the consumer when the call failed. */
    public boolean isFail(Consumer<String> consumer) {
        if (isFail())
            consumer.accept(message());
        return isFail();
    }

    public String message() {
        return dataOut.message();
    }

    public DataSet elseThrow() throws ServiceExecuteException {
        if (isFail())
            throw new ServiceExecuteException(message());
        return dataOut;
    }

    public DataRow getHeadOutElseThrow() throws ServiceExecuteException {
        return elseThrow().head();
    }

    public boolean isOkElseThrow() throws ServiceExecuteException {
        elseThrow();
        return true;
    }

    /** Keeps this call's dataIn in the user's buffer for an export of the same query; the key goes into the export link. */
    public String getExportKey() {
        return exportKey(handle, dataIn);
    }

    static String exportKey(IHandle handle, DataSet dataIn) {
        String key = UUID.randomUUID().toString().replace("-", "");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.exportKey, handle.getUserCode(), key)) {
            buff.setValue("data", dataIn.json());
        }
        return key;
    }

    /** Prints the sign constants of the service methods of a class (run by hand). */
    public static void buildSourceCode(Class<?> clazz) {
        String name = clazz.getSimpleName();
        System.out.printf("public static class %s {%n", name);
        for (Method method : clazz.getDeclaredMethods()) {
            if (Modifier.isPublic(method.getModifiers()) && method.equals(findMethod(clazz, method.getName())))
                System.out.printf("    public static final ServiceSign %s = new ServiceSign(\"%s.%s\");%n",
                        method.getName(), name, method.getName());
        }
        System.out.println("}");
    }
}

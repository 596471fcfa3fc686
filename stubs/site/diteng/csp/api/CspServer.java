// Stand-in for the central platform client: the platform is this server, so an API call goes to the bean here that implements the interface.
package site.diteng.csp.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

@Component
public class CspServer implements ApplicationContextAware {
    private static final Logger log = LoggerFactory.getLogger(CspServer.class);
    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static <T> T target(Class<T> clazz) {
        return proxy(clazz, handle -> handle);
    }

    /**
     * A client of the API whose calls run on the implementing bean, each handle argument replaced by server(handle). A
     * DataSet answer stands on its first row, as a transferred one does; a missing bean or an error is a failed answer.
     */
    public static <T> T proxy(Class<T> clazz, UnaryOperator<IHandle> server) {
        return clazz.cast(Proxy.newProxyInstance(clazz.getClassLoader(), new Class<?>[] { clazz }, (self, method, args) -> {
            if (method.getDeclaringClass() == Object.class)
                return switch (method.getName()) {
                case "hashCode" -> System.identityHashCode(self);
                case "equals" -> self == args[0];
                default -> clazz.getSimpleName();
                };
            boolean answersDataSet = method.getReturnType() == DataSet.class;
            Map<String, T> beans = context.getBeansOfType(clazz);
            if (beans.isEmpty()) {
                if (answersDataSet)
                    return new DataSet().setMessage("service not found: " + clazz.getSimpleName() + "." + method.getName());
                throw new IllegalStateException("service not found: " + clazz.getSimpleName());
            }
            Object[] params = args == null ? new Object[0] : args.clone();
            for (int i = 0; i < params.length; i++) {
                if (params[i] instanceof IHandle handle)
                    params[i] = server.apply(handle);
            }
            try {
                Object result = method.invoke(beans.values().iterator().next(), params);
                if (result instanceof DataSet dataSet)
                    dataSet.first();
                return result;
            } catch (InvocationTargetException e) {
                if (!answersDataSet)
                    throw e.getCause();
                log.warn("{}.{}: {}", clazz.getSimpleName(), method.getName(), e.getCause().getMessage(), e.getCause());
                return new DataSet().setMessage(e.getCause().getMessage());
            }
        }));
    }
}

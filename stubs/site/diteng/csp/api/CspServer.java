// Stand-in for the central platform client: the platform is this server, so an API call goes to the bean here that implements the interface.
package site.diteng.csp.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.SpringBean;

public class CspServer {
    private static final Logger log = LoggerFactory.getLogger(CspServer.class);

    /**
     * A client of the API whose calls run on the implementing bean. A DataSet answer stands on its first row, as a
     * transferred one does; a missing bean or an error is a failed answer.
     */
    public static <T> T target(Class<T> clazz) {
        return clazz.cast(Proxy.newProxyInstance(clazz.getClassLoader(), new Class<?>[] { clazz }, (self, method, args) -> {
            if (method.getDeclaringClass() == Object.class)
                return switch (method.getName()) {
                case "hashCode" -> System.identityHashCode(self);
                case "equals" -> self == args[0];
                default -> clazz.getSimpleName();
                };
            boolean answersDataSet = method.getReturnType() == DataSet.class;
            Map<String, T> beans = SpringBean.context().getBeansOfType(clazz);
            if (beans.isEmpty()) {
                if (answersDataSet)
                    return new DataSet().setMessage("service not found: " + clazz.getSimpleName() + "." + method.getName());
                throw new IllegalStateException("service not found: " + clazz.getSimpleName());
            }
            try {
                Object result = method.invoke(beans.values().iterator().next(), args);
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

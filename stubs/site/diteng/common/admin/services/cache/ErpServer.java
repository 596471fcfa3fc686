// Stand-in for the platform's link to another corp's server: the API's bean here, called with a handle of that corp.
package site.diteng.common.admin.services.cache;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import site.diteng.common.admin.other.RemoteToken;

public class ErpServer {

    @SuppressWarnings("unchecked")
    public static <T> T target(Class<T> api, String corpNo) {
        return (T) Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[] {api}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    default -> api.getSimpleName() + "@" + corpNo;
                };
            }
            var beans = SpringBean.context().getBeansOfType(api);
            if (beans.isEmpty())
                return new DataSet().setState(DataSet.STATE_FAIL)
                        .setMessage(String.format(Lang.as("帐套 %s 的服务 %s 不存在"), corpNo, api.getSimpleName()));
            Object[] values = args == null ? new Object[0] : args.clone();
            if (values.length > 0 && values[0] instanceof IHandle handle)
                values[0] = new RemoteToken(handle, corpNo);
            try {
                return method.invoke(beans.values().iterator().next(), values);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }
}

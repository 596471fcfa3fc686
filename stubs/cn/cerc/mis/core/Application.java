// Stand-in for the framework's application holder: finds beans of the Spring context by class or simple name.
package cn.cerc.mis.core;

import java.beans.Introspector;
import java.lang.reflect.Method;
import java.util.List;

import org.springframework.context.ApplicationContext;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.SpringBean;

public class Application {

    /** The bean named after the simple class name, null when there is none. */
    public static Object getBean(String simpleName) {
        String name = Introspector.decapitalize(simpleName);
        return SpringBean.context().containsBean(name) ? fresh(name) : null;
    }

    @SuppressWarnings("unchecked")
    public static <T> T getBean(String beanName, Class<T> clazz) {
        Object bean = getBean(beanName);
        return clazz.isInstance(bean) ? (T) bean : null;
    }

    /** The bean of the class (the one named after it when several match), null when there is none. */
    @SuppressWarnings("unchecked")
    public static <T> T getBean(Class<T> clazz) {
        String[] names = SpringBean.context().getBeanNamesForType(clazz);
        if (names.length == 0)
            return null;
        String name = names[0];
        for (String item : names) {
            if (item.equals(Introspector.decapitalize(clazz.getSimpleName())))
                name = item;
        }
        return (T) fresh(name);
    }

    /** All beans of the class. */
    public static <T> List<T> getBeans(Class<T> clazz) {
        return List.copyOf(SpringBean.context().getBeansOfType(clazz).values());
    }

    /** The bean of the class, set up to run under the handle. */
    public static <T> T getBean(IHandle handle, Class<T> clazz) {
        return attach(handle, getBean(clazz));
    }

    @SuppressWarnings("unchecked")
    public static <T> T getBean(IHandle handle, String beanName) {
        return (T) attach(handle, getBean(beanName));
    }

    /** The service bean a ServiceSign names: by simple class name, else the bean implementing an interface of that name. */
    public static Object getService(String simpleName) {
        Object bean = getBean(simpleName);
        if (bean != null)
            return bean;
        ApplicationContext context = SpringBean.context();
        for (String name : context.getBeanDefinitionNames()) {
            Class<?> type = context.getType(name);
            if (type == null)
                continue;
            for (Class<?> item : type.getInterfaces()) {
                if (item.getSimpleName().equals(simpleName))
                    return fresh(name);
            }
        }
        return null;
    }

    // a service keeps per-call state, so a singleton service is handed out as a new instance
    private static Object fresh(String name) {
        ApplicationContext context = SpringBean.context();
        if (CustomService.class.isAssignableFrom(context.getType(name)) && context.isSingleton(name))
            return context.getAutowireCapableBeanFactory().createBean(context.getType(name));
        return context.getBean(name);
    }

    private static <T> T attach(IHandle handle, T bean) {
        if (bean instanceof CustomService service)
            service.init(handle, new DataSet());
        else if (bean instanceof AbstractForm form && handle instanceof AbstractForm source)
            form.init(source.getRequest(), source.getResponse(), source.getSession());
        else if (bean != null) {
            try {
                Method method = bean.getClass().getMethod("setSession", ISession.class);
                method.invoke(bean, handle.getSession());
            } catch (ReflectiveOperationException e) {
                // a bean without setSession needs no handle
            }
        }
        return bean;
    }
}

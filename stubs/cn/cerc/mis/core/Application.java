// Stand-in for the framework's application holder: keeps the Spring context and finds a bean by its class's simple name.
package cn.cerc.mis.core;

import java.beans.Introspector;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class Application implements ApplicationContextAware {
    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static Object getBean(String simpleName) {
        String name = Introspector.decapitalize(simpleName);
        return context.containsBean(name) ? context.getBean(name) : null;
    }
}

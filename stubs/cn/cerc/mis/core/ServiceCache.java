// Stand-in for the framework's service cache note: how long (seconds) and for whom a service's answer may be kept.
package cn.cerc.mis.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ServiceCache {
    long expire();

    ServiceCacheLevel level();
}

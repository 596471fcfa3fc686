// Stand-in for the framework's entity key annotation: the key fields, whether the first is the corp, the cache level.
package cn.cerc.db.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EntityKey {
    String[] fields();

    boolean corpNo() default false;

    CacheLevelEnum cache() default CacheLevelEnum.Disabled;
}

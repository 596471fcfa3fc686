// Stand-in for the framework's change-note annotation: who last changed a class and when, and its main author.
package cn.cerc.db.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface LastModified {
    String name();

    String date();

    String main() default "";
}

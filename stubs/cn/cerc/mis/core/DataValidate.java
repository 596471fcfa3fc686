// Stand-in for the framework's input check: the head field that a service method needs non-empty before it runs.
package cn.cerc.mis.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DataValidate {
    /** The head field. */
    String value();

    /** The field's caption for the message (the field itself when empty). */
    String name() default "";

    /** The message; %s stands for the caption. */
    String message() default "%s 不允许为空";
}

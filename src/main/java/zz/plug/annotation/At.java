/*
 * Runtime-visible annotation for types and methods, carrying a string array (empty by default) and
 * a key string.
 */
package zz.plug.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface At {

    String[] value() default {};

    String key() default "";
}

/*
 * Marks routable URLs: on a class its values are path prefixes, on a method they are paths, and
 * ZMvc joins them. Runtime retention lets that scan read it.
 */
package app.mvc.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target( { ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface At {

	public abstract String key() default "";

	public abstract String[] value() default {};
}

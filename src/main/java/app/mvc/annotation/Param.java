/*
 * Names the JSON key a method parameter is read from during ZMvc dispatch; dfmt gives a
 * SimpleDateFormat pattern for java.sql.Date parameters.
 */
package app.mvc.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target( { ElementType.PARAMETER, ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Param {
	public abstract String value();

	public abstract String dfmt() default "";
}

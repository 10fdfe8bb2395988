/*
 * Runtime-visible annotation for parameters and fields. The value must be given, while dfmt may be
 * left out and then reads as an empty string.
 */
package zz.plug.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.PARAMETER, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Param {

    String value(); //name of parameter

    String dfmt() default ""; //date fmt
}

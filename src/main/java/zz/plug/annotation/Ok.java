/*
 * Runtime-visible annotation for methods and types that carries one required string, with the two
 * accepted spellings kept as constants beside it.
 */
package zz.plug.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Ok {

    public static final String JSON = "json";
    public static final String RAW = "raw";

    //json or raw
    String value();
}

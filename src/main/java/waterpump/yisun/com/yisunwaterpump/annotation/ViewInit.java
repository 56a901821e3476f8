/*
 * Marks a field with one int view id, kept at runtime; when the id is omitted it is -1.
 */
package waterpump.yisun.com.yisunwaterpump.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ViewInit {
    int value() default  -1;
}

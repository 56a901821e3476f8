/*
 * Declares a method annotation retained at runtime, so reflection can read it, with an int value
 * defaulting to 0.
 */
package waterpump.yisun.com.yisunwaterpump.aop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface CheckConnect {

    int value() default 0;
}

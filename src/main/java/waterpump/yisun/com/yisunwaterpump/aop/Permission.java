/*
 * Declares a runtime-retained method annotation whose String value is required at every use.
 */
package waterpump.yisun.com.yisunwaterpump.aop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {

    String value();
}

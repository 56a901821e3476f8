/*
 * Declares a marker annotation for constructors and methods, kept in class files but invisible to
 * runtime reflection.
 */
package waterpump.yisun.com.yisunwaterpump.aop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.CONSTRUCTOR, ElementType.METHOD})
@Retention(RetentionPolicy.CLASS)
public @interface TimeLog {
}

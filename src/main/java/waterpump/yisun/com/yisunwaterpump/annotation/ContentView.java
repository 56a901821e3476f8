/*
 * Marks a class with one int resource id, kept at runtime so code can read it by reflection.
 */
package waterpump.yisun.com.yisunwaterpump.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ContentView {
    int value();//这个是参数，定义的是能在xml布局文件中获取到的资源id，此处自定义注解使用的是int类型的参数
}

/*
 * Meta-annotation, kept at runtime, that ties an event annotation to a listener interface, that
 * interface's callback method name and the view method that registers the listener.
 */
package waterpump.yisun.com.yisunwaterpump.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.ANNOTATION_TYPE) //可定义在注释类型上面
@Retention(RetentionPolicy.RUNTIME) //作用到运行时
public @interface EventInterface {
    Class lisenterType(); // 注解类中的成员变量，接口的对象类型
    String callbackMethod(); // 事件对应的回调函数，成员变量
    String lisenterSetter(); // 事件绑定方法
}

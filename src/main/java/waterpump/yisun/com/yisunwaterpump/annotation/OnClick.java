/*
 * Marks a method with view ids; its EventInterface ties them to View.OnClickListener, the onClick
 * callback and setOnClickListener, all readable at runtime.
 */
package waterpump.yisun.com.yisunwaterpump.annotation;

import android.view.View;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@EventInterface(
        lisenterType = View.OnClickListener.class ,// 多个控件公有的属性
        callbackMethod = "onClick",// 注册接口的回调方法onClick
        lisenterSetter = "setOnClickListener" // 控件点击事件注册方法
)
public @interface OnClick {
    /**
     * No default is given, so every use must list the ids.
     */
    int[] value();
}

/*
 * Marks a method with view ids paired, through EventInterface, with View.OnLongClickListener, its
 * onLongClick callback and setOnLongClickListener; the ids may be omitted.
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
        lisenterType = View.OnLongClickListener.class ,// 多个控件公有的属性
        callbackMethod = "onLongClick",// 注册接口的回调方法onLongClick
        lisenterSetter = "setOnLongClickListener" // 控件长按事件注册方法
)
public @interface OnLongClick {
    /**
     * When omitted, the array holds the single value -1.
     */
    int[] value() default  -1;
}

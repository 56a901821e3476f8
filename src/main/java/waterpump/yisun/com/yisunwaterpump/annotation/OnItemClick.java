/*
 * Marks a method with adapter view ids; through EventInterface it pairs them with
 * AdapterView.OnItemClickListener, its onItemClick callback and setOnItemClickListener, all
 * readable at runtime.
 */
package waterpump.yisun.com.yisunwaterpump.annotation;

import android.widget.AdapterView;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@EventInterface(
        lisenterType = AdapterView.OnItemClickListener .class ,// 多个控件公有的属性
        callbackMethod = "onItemClick",// 注册接口的回调方法onItemClick
        lisenterSetter = "setOnItemClickListener" // 控件点击事件注册方法
)
public @interface OnItemClick {
    /**
     * Required, as it has no default.
     */
    int[] value();
}

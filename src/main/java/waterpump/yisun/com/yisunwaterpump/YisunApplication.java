package waterpump.yisun.com.yisunwaterpump;

import android.app.Application;

import waterpump.yisun.com.yisunwaterpump.utils.ToastUtil;

/**
 * The app's start: hands the application context to ToastUtil.
 */
public class YisunApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ToastUtil.init(this);
    }
}

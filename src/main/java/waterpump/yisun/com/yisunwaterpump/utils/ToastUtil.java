package waterpump.yisun.com.yisunwaterpump.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short toasts from anywhere. The application context is handed in once at the app's start
 * (YisunApplication).
 */
public class ToastUtil {
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static void showToast(int resId) {
        Toast.makeText(sContext, resId, Toast.LENGTH_SHORT).show();
    }
}

/*
 * STAND-IN: not the Bluetooth LE library's logger. Writes to the Android log.
 */
package cn.com.heaton.blelibrary.ble;

import android.util.Log;

public class L {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}

/*
 * STAND-IN: not the Bluetooth LE library's callback. Told of each device a scan finds.
 */
package cn.com.heaton.blelibrary.ble.callback;

public interface BleScanCallback<T> {
    void onLeScan(T device);
}

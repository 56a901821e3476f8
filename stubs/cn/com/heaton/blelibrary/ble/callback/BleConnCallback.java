/*
 * STAND-IN: not the Bluetooth LE library's callback. Told when a device's connection changes.
 */
package cn.com.heaton.blelibrary.ble.callback;

public interface BleConnCallback<T> {
    void onConnectionChanged(T device);
}

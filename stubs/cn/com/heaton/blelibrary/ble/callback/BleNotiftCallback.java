/*
 * STAND-IN: not the Bluetooth LE library's callback. Told of each frame a device notifies.
 */
package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.BluetoothGattCharacteristic;

public interface BleNotiftCallback<T> {
    void onChanged(T device, BluetoothGattCharacteristic characteristic);
}

/*
 * STAND-IN: not the Bluetooth LE library's callback. Told when a write has reached the device.
 */
package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.BluetoothGattCharacteristic;

public interface BleWriteCallback<T> {
    void onWriteSuccess(BluetoothGattCharacteristic characteristic);
}

/*
 * STAND-IN: not the Bluetooth LE library. Bluetooth and the pumps can't be had here, so this
 * plain replacement holds only the members that the app calls, written from those callers, plus a
 * device side with which a test or try plays the pumps (put in range, read what was written, send
 * a notify frame).
 */
package cn.com.heaton.blelibrary.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import cn.com.heaton.blelibrary.ble.callback.BleConnCallback;
import cn.com.heaton.blelibrary.ble.callback.BleNotiftCallback;
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback;
import cn.com.heaton.blelibrary.ble.callback.BleWriteCallback;

public class Ble {
    /** The pumps' one characteristic, written to and notified from. */
    public static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final Ble sInstance = new Ble();
    private final ArrayList<BleDevice> mInRange = new ArrayList<>();
    private final ArrayList<BleDevice> mConnected = new ArrayList<>();
    private final Map<BleDevice, BleNotiftCallback<BleDevice>> mNotifyCallbacks = new HashMap<>();

    public static Ble getInstance() {
        return sInstance;
    }

    /** Reports each pump in range to the callback. */
    public void startScan(BleScanCallback<BleDevice> callback) {
        for (BleDevice device : new ArrayList<>(mInRange)) {
            callback.onLeScan(device);
        }
    }

    /** Connects a pump in range and tells the callback; a pump out of range stays unconnected. */
    public void connect(BleDevice device, BleConnCallback<BleDevice> callback) {
        if (mInRange.contains(device) && !device.isConnected()) {
            device.setConnected(true);
            mConnected.add(device);
        }
        callback.onConnectionChanged(device);
    }

    public ArrayList<BleDevice> getConnetedDevices() {
        return new ArrayList<>(mConnected);
    }

    /** The pump keeps the frame; the callback is told of the success with the frame written. */
    public void write(BleDevice device, byte[] data, BleWriteCallback<BleDevice> callback) {
        device.receive(data.clone());
        callback.onWriteSuccess(holding(data));
    }

    public void startNotify(BleDevice device, BleNotiftCallback<BleDevice> callback) {
        mNotifyCallbacks.put(device, callback);
    }

    public void cancelNotify(BleDevice device) {
        mNotifyCallbacks.remove(device);
    }

    // The device side, for tests and tries.

    /** Puts a pump in range, where a scan finds it. */
    public BleDevice putInRange(String address, String name) {
        BleDevice device = new BleDevice(address, name);
        mInRange.add(device);
        return device;
    }

    /** Takes every pump out of range and drops connections and notify callbacks. */
    public void clearPumps() {
        mInRange.clear();
        mConnected.clear();
        mNotifyCallbacks.clear();
    }

    /**
     * A connected pump sends a notify frame, as its reply would arrive. Returns false when no
     * callback is kept for the pump, so nothing arrived.
     */
    public boolean sendNotify(BleDevice device, byte[] frame) {
        BleNotiftCallback<BleDevice> callback = mNotifyCallbacks.get(device);
        if (callback == null || !device.isConnected()) {
            return false;
        }
        callback.onChanged(device, holding(frame));
        return true;
    }

    /** The pumps' characteristic holding a copy of the frame. */
    private static BluetoothGattCharacteristic holding(byte[] frame) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC, 0, 0);
        characteristic.setValue(frame.clone());
        return characteristic;
    }
}

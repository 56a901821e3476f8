/*
 * STAND-IN: not the Bluetooth LE library's device. A pump in range: its address and name, whether
 * it is connected, and the frames written to it.
 */
package cn.com.heaton.blelibrary.ble;

import java.util.ArrayList;
import java.util.List;

public class BleDevice {
    private final String mAddress;
    private final String mName;
    private boolean mConnected;
    private final List<byte[]> mWritten = new ArrayList<>();

    BleDevice(String address, String name) {
        mAddress = address;
        mName = name;
    }

    public String getBleAddress() {
        return mAddress;
    }

    public String getBleName() {
        return mName;
    }

    public boolean isConnected() {
        return mConnected;
    }

    void setConnected(boolean connected) {
        mConnected = connected;
    }

    void receive(byte[] frame) {
        mWritten.add(frame);
    }

    /** Device side: the frames written to this pump, oldest first. */
    public List<byte[]> getWrittenFrames() {
        return mWritten;
    }

    @Override
    public String toString() {
        return mName + "(" + mAddress + ")";
    }
}

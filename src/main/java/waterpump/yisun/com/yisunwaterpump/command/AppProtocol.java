/*
 * Builds fixed-layout byte frames for pump devices, writes them over BLE through the Ble
 * singleton, and decodes notify replies into beans that are posted on EventBus. Each frame starts
 * with 0xA0, then a function code and the total frame length, then the payload, and ends with the
 * low byte of the sum of all earlier bytes. Address-based senders write only to the connected
 * device whose address matches. The read methods register a notify callback on connected devices
 * and then write a 4-byte query; the callback that matches the query parses the reply. Timer slots
 * go out one frame per write, chained through the write callback, a 300 ms main-thread delay and
 * the per-address counter arrays in mCounts.
 */
package waterpump.yisun.com.yisunwaterpump.command;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.BleDevice;
import cn.com.heaton.blelibrary.ble.L;
import cn.com.heaton.blelibrary.ble.callback.BleNotiftCallback;
import cn.com.heaton.blelibrary.ble.callback.BleWriteCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

import waterpump.yisun.com.yisunwaterpump.event.YisunDcDumpEvent;
import waterpump.yisun.com.yisunwaterpump.event.YisunSkimmerEvent;
import waterpump.yisun.com.yisunwaterpump.event.YisunWaveMakeEvent;
import waterpump.yisun.com.yisunwaterpump.event.YisunWaveMakeTimerEvent;

/**
 * 规则：
 * packcode(指定数据)
 * 功能码 index(0x01-0x05:app->水泵)
 * 长度 数据长度
 * 验证和
 */
public class AppProtocol {

    private static final String TAG = "AppProtocol";

    /**
     * Each pump's running timer-slot sequence, by address: its slot count. A new call with isFirst
     * true for a pump restarts that pump's sequence and leaves the other pumps' running.
     */
    private static HashMap<String, int[]> mCounts = new HashMap<>();
    /**
     * Bound to the main looper, so each delayed timer-slot send runs on the main thread, where it
     * reads mCounts.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * 写入的返回
     */
    private static BleWriteCallback<BleDevice> bleDeviceBleWriteCallback = new BleWriteCallback<BleDevice>() {
        // Only logs the written frame byte by byte in hex and starts no follow-up, so the
        // single-frame commands below end with this write.
        @Override
        public void onWriteSuccess(BluetoothGattCharacteristic characteristic) {
            Log.e(TAG, "onWriteSuccess: ");
            L.e(TAG, "onWriteSuccess==data:" + Arrays.toString(characteristic.getValue()));
            byte[] write = characteristic.getValue();
            for (int i = 0; i < write.length; i++) {
                // & 0xFF turns the signed byte into 0–255 before formatting, so 0xA0 logs as a0
                // rather than ffffffa0.
                Log.e(TAG, "bleDeviceBleWriteCallback.onWriteSuccess: "+Integer.toHexString(write[i] & 0xFF));
            }
        }
    };

    /**
     * 写入的返回，之后继续发送该水泵的下一组定时数据
     */
    private static BleWriteCallback<BleDevice> bleDeviceBleWriteTimeCallback(final String address, final ArrayList<YisunWaveMakeTimeBean> beans, final int[] sequence) {
        // A fresh callback is made per frame and captures the address, the list and the sequence
        // token, so the follow-up send reuses exactly the same list.
        return new BleWriteCallback<BleDevice>() {
            @Override
            public void onWriteSuccess(BluetoothGattCharacteristic characteristic) {
                Log.e(TAG, "onWriteSuccess: ");
                byte[] write = characteristic.getValue();
                for (int i = 0; i < write.length; i++) {
                    Log.e(TAG, "bleDeviceBleWriteTimeCallback.onWriteSuccess: "+Integer.toHexString(write[i] & 0xFF));
                }
                // Only a successful write advances this pump's timer sequence, unless a new send to
                // the pump restarted it meanwhile. The 300 ms delay spaces the pump's slot frames.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Reference comparison: a call with isFirst true stores a new array for
                        // the address, so an older chain's captured array no longer matches and
                        // that chain stops here.
                        if (mCounts.get(address) == sequence) {
                            sendWaveMakeTimeCommand(address, beans, false);
                        }
                    }
                }, 300);
            }
        };
    }

    /**
     * 通知返回
     */
    private static BleNotiftCallback<BleDevice> bleNotiftCallback = new BleNotiftCallback<BleDevice>() {
        // Logs the characteristic UUID, the device address and the payload, and posts no event.
        @Override
        public void onChanged(BleDevice device, BluetoothGattCharacteristic characteristic) {
            UUID uuid = characteristic.getUuid();
            L.e(TAG, "onChanged==uuid:" + uuid.toString());//得到是哪个characteristic的变化
            L.e(TAG, "onChanged==address:" + device.getBleAddress());//得到是哪个设备
            L.e(TAG, "onChanged==data:" + Arrays.toString(characteristic.getValue()));
    }
};

    /**
     * dc增氧机通知返回
     */
    private static BleNotiftCallback<BleDevice> dcDumpBleNotiftCallback = new BleNotiftCallback<BleDevice>() {
        // Reply layout by index: 3 is status, 4 is mode code, 5 is max power, 6 is min power and 7
        // is frqrenaly. Null or shorter payloads are dropped without an event.
        @Override
        public void onChanged(BleDevice device, BluetoothGattCharacteristic characteristic) {
            UUID uuid = characteristic.getUuid();// 得到是哪个characteristic的变化
            byte[] data = characteristic.getValue();
            if (data != null && data.length >= 8) {
                YisunDcDumpBean bean = new YisunDcDumpBean();
                // Byte 3 of 0 gives no feed and no danger, 0xFF sets isDanger, and any other value
                // becomes feedTime with isFeedOn true, so 0x0A gives 10. The (byte) cast matters:
                // data[3] is signed, so 0xFF reads as -1 and would never equal the int 255.
                if (data[3] == 0) {
                    bean.isFeedOn = false;
                    bean.isDanger = false;
                } else if (data[3] == (byte) 0xFF) {
                    bean.isFeedOn = false;
                    bean.isDanger = true;
                } else {
                    bean.isFeedOn = true;
                    bean.isDanger = false;
                    bean.feedTime = data[3];
                }
                // Codes map 0x11 to 0, 0x13 to 1 and 0x12 to 2, the inverse of sendDcDumpCommand.
                // Any other code leaves bean.mode unassigned here.
                if (data[4] == 0x11) {
                    bean.mode = 0;
                } else if (data[4] == 0x12) {
                    bean.mode = 2;
                } else if (data[4] == 0x13) {
                    bean.mode = 1;
                }
                L.e(TAG, "dcDumpBleNotiftCallback.onChanged==bean.mode:" + bean.mode);
                // Copied as signed bytes, so device values above 127 arrive as negative numbers.
                bean.maxPower = data[5];
                L.e(TAG, "dcDumpBleNotiftCallback.onChanged==bean.maxPower:" + bean.maxPower);
                bean.minPower = data[6];
                L.e(TAG, "dcDumpBleNotiftCallback.onChanged==bean.minPower:" + bean.minPower);
                bean.frqrenaly = data[7];
                YisunDcDumpEvent event = new YisunDcDumpEvent();
                event.setDumpBean(bean);
                EventBus.getDefault().post(event);
                L.e(TAG, "dcDumpBleNotiftCallback.onChanged==bean.frqrenaly:" + bean.frqrenaly);
                L.e(TAG, "dcDumpBleNotiftCallback.onChanged==uuid:" + uuid.toString());//得到是哪个characteristic的变化
                L.e(TAG, "dcDumpBleNotiftCallback.onChanged==address:" + device.getBleAddress());//得到是哪个设备
                L.e(TAG, "dcDumpBleNotiftCallback.onChanged==data:" + Arrays.toString(characteristic.getValue()));
            }
        }
    };

    /**
     * 撇沫器返回
     */
    private static BleNotiftCallback<BleDevice> skimmerBleNotiftCallback = new BleNotiftCallback<BleDevice>() {
        // Reply layout: 3 is status with the same meaning as in the DC reply, 4 is power and 5 is
        // delayTime. At least 6 bytes are needed, or no event is posted.
        @Override
        public void onChanged(BleDevice device, BluetoothGattCharacteristic characteristic) {
            UUID uuid = characteristic.getUuid();// 得到是哪个characteristic的变化
            L.e(TAG, "skimmerBleNotiftCallback.onChanged==uuid:" + uuid.toString());//得到是哪个characteristic的变化
            L.e(TAG, "skimmerBleNotiftCallback.onChanged==address:" + device.getBleAddress());//得到是哪个设备
            L.e(TAG, "skimmerBleNotiftCallback.onChanged==data:" + Arrays.toString(characteristic.getValue()));
            byte[] data = characteristic.getValue();
            if (data != null && data.length >= 6) {
                YisunSkimmerBean bean = new YisunSkimmerBean();
                if (data[3] == 0) {
                    bean.isFeedOn = false;
                    bean.isDanger = false;
                } else if (data[3] == (byte) 0xFF) {
                    bean.isFeedOn = false;
                    bean.isDanger = true;
                } else {
                    bean.isFeedOn = true;
                    bean.isDanger = false;
                    bean.feedTime = data[3];
                }
                bean.power = data[4];
                L.e(TAG, "skimmerBleNotiftCallback.onChanged==bean.power:" + bean.power);
                bean.delayTime = data[5];
                L.e(TAG, "skimmerBleNotiftCallback.onChanged==bean.delayTime:" + bean.delayTime);
                YisunSkimmerEvent event = new YisunSkimmerEvent();
                event.setSkimmerBean(bean);
                EventBus.getDefault().post(event);
            }
        }
    };

    /**
     * 造浪机返回
     */
    private static BleNotiftCallback<BleDevice> waveMakeBleNotiftCallback = new BleNotiftCallback<BleDevice>() {
        @Override
        public void onChanged(BleDevice device, BluetoothGattCharacteristic characteristic) {
            UUID uuid = characteristic.getUuid();// 得到是哪个characteristic的变化
            L.e(TAG, "waveMakeBleNotiftCallback.onChanged==uuid:" + uuid.toString());//得到是哪个characteristic的变化
            L.e(TAG, "waveMakeBleNotiftCallback.onChanged==address:" + device.getBleAddress());//得到是哪个设备
            L.e(TAG, "waveMakeBleNotiftCallback.onChanged==data:" + Arrays.toString(characteristic.getValue()));
            byte[] data = characteristic.getValue();
            StringBuilder sb = new StringBuilder();
            // Builds a two-digit hex dump, zero-padded so that 0x05 shows as 05, purely for the
            // log.
            for (int i = 0; i < data.length; i++) {
                String hex = Integer.toHexString(data[i] & 0xFF);
                if(hex.length() < 2){
                    hex = "0" + hex;
                }
                sb.append(hex).append(" ");
            }
            Log.e(TAG,"waveMakeBleNotiftCallback.onChanged==sb: "+sb.toString());

            // Same positions as the DC reply: 3 is status, 4 is mode, 5 is max, 6 is min and 7 is
            // freq.
            if (data != null && data.length >= 8) {
                YisunWavemakeBean bean = new YisunWavemakeBean();
                // Here 0 means powered on with no pause, 0xFF clears isPowerOn and sets isDanger,
                // and any other value stays powered on with that pauseTime. For example, 0x1E
                // gives pauseTime 30, the byte that sendPauseThirtyCommand writes.
                if (data[3] == 0) {
                    bean.isPowerOn = true;
                    bean.isDanger = false;
                } else if (data[3] == (byte) 0xFF) {
                    bean.isPowerOn = false;
                    bean.isDanger = true;
                } else {
                    bean.isPowerOn = true;
                    bean.isDanger = false;
                    bean.pauseTime = data[3];
                }
                L.e(TAG, "waveMakeBleNotiftCallback.onChanged==bean.isPowerOn:" + bean.isPowerOn);
                L.e(TAG, "waveMakeBleNotiftCallback.onChanged==bean.pauseTime:" + bean.pauseTime);
                // Device mode codes are one-based, so 0x01 becomes 0 and 0x06 becomes 5, the
                // inverse of the mode+1 code that sendWaveMakeCommand writes.
                bean.mode = data[4] - 1;
                L.e(TAG, "waveMakeBleNotiftCallback.onChanged==bean.mode:" + bean.mode);
                bean.maxPower = data[5];
                L.e(TAG, "waveMakeBleNotiftCallback.onChanged==bean.maxPower:" + bean.maxPower);
                bean.minPower = data[6];
                L.e(TAG, "waveMakeBleNotiftCallback.onChanged==bean.minPower:" + bean.minPower);
                // Mode 2 frequency is sent multiplied by five, so a raw 30 is shown as 6. Other
                // modes carry the frequency unscaled.
                if(bean.mode == 2){
                    bean.freq = data[7] / 5;
                }else {
                    bean.freq = data[7];
                }
                L.e(TAG, "waveMakeBleNotiftCallback.onChanged==bean.freq:" + bean.freq);
                YisunWaveMakeEvent event = new YisunWaveMakeEvent();
                event.setWaveMakeBean(bean);
                EventBus.getDefault().post(event);
            }
        }
    };

    /**
     * 时间返回
     */
    private static BleNotiftCallback<BleDevice> waveMakeTimeBleNotiftCallback = new BleNotiftCallback<BleDevice>() {
        @Override
        public void onChanged(BleDevice device, BluetoothGattCharacteristic characteristic) {
            UUID uuid = characteristic.getUuid();// 得到是哪个characteristic的变化
            L.e(TAG, "waveMakeTimeBleNotiftCallback.onChanged==uuid:" + uuid.toString());//得到是哪个characteristic的变化
            L.e(TAG, "waveMakeTimeBleNotiftCallback.onChanged==address:" + device.getBleAddress());//得到是哪个设备
            L.e(TAG, "waveMakeTimeBleNotiftCallback.onChanged==data:" + Arrays.toString(characteristic.getValue()));
            byte[] data = characteristic.getValue();
            for (int i = 0; i < data.length; i++) {
                Log.e(TAG, "waveMakeTimeBleNotiftCallback.onWriteSuccess: "+Integer.toHexString(data[i] & 0xFF));
            }
            // At least 12 bytes are needed. Byte 3 is the slot index, 4–5 are start hour and
            // minute, 6–7 are end hour and minute, 8 is mode, 9 is max, 10 is min and 11 is freq.
            // A field equal to 0xFF is treated as unset and left at the bean's default, mirroring
            // the 0xFF fillers that sendWaveMakeTimeCommand writes.
            if (data != null && data.length >= 12) {
                YisunWaveMakeTimeBean bean = new YisunWaveMakeTimeBean();
                /**
                 * 序号
                 */
                if (data[3] != (byte)0xFF) {
                    // Kept as the device sends it, which is one-based like the count+1 slot
                    // numbers written by sendWaveMakeTimeCommand. An unset index becomes -1.
                    bean.index = data[3];
                    L.e(TAG, "waveMakeTimeBleNotiftCallback.onChanged==bean.index:" + bean.index);
                }else {
                    bean.index = -1;
                }
                /**
                 * 开始时间
                 */
                if (data[4] != (byte)0xFF && data[5] != (byte)0xFF) {
                    // Joined as unpadded decimals, so hour 8 and minute 5 give "8:5".
                    // sendWaveMakeTimeCommand parses each half with Integer.parseInt, so this form
                    // round-trips.
                    bean.startTime = data[4] + ":" + data[5];
                    L.e(TAG, "waveMakeTimeBleNotiftCallback.onChanged==bean.startTime:" + bean.startTime);
                }
                /**
                 * 结束时间
                 */
                if (data[6] != (byte)0xFF && data[7] != (byte)0xFF) {
                    bean.endTime = data[6] + ":" + data[7];
                    L.e(TAG, "waveMakeTimeBleNotiftCallback.onChanged==bean.endTime:" + bean.endTime);
                }
                /**
                 * 模式
                 */
                if(data[8]  != (byte)0xFF){
                    // Converts one-based to zero-based as in the live reply. Freq at byte 11 is
                    // not divided by five, matching the timer send, which does not multiply it.
                    bean.mode = data[8] - 1;
                    L.e(TAG, "waveMakeTimeBleNotiftCallback.onChanged==bean.mode:" + bean.mode);
                }
                if(data[9]  != (byte)0xFF){
                    bean.maxPower = data[9];
                    L.e(TAG, "waveMakeTimeBleNotiftCallback.onChanged==bean.maxPower:" + bean.maxPower);
                }
                if(data[10]  != (byte)0xFF){
                    bean.minPower = data[10];
                    L.e(TAG, "waveMakeTimeBleNotiftCallback.onChanged==bean.minPower:" + bean.minPower);
                }
                if(data[11]  != (byte)0xFF){
                    bean.freq = data[11];
                    L.e(TAG, "waveMakeTimeBleNotiftCallback.onChanged==bean.freq:" + bean.freq);
                }
                YisunWaveMakeTimerEvent event = new YisunWaveMakeTimerEvent();
                // The event gets the raw byte 3 rather than bean.index, so an unset slot reaches
                // it as the byte 0xFF, not as -1 from the bean.
                event.setIndex(data[3]);
                event.setWaveMakeTimeBean(bean);
                EventBus.getDefault().post(event);
            }
        }
    };

    /**
     * 写入制定数据
     *
     * @param device
     * @param data
     */
    private static void write(BleDevice device, byte[] data) {
        // Sends nothing when the library reports no connected devices.
        List<BleDevice> bleDevices = Ble.getInstance().getConnetedDevices();
        if (bleDevices != null && bleDevices.size() > 0) {
            Ble.getInstance().write(device, getWriteData(data), bleDeviceBleWriteCallback);
        }
    }

    /**
     * 对数据进行封装：现在是没有封装
     *
     * @param data
     * @return
     */
    public static byte[] getWriteData(byte[] data) {
        // Returns the same array, so the caller's frame goes out byte for byte, checksum included.
        // Every write in this class passes through here.
        return data;
    }

    /**
     * 发送开电源命令
     */
    public static void sendPowerOnCommand(ArrayList<BleDevice> connetedDevices) {
        L.e(TAG, "sendPowerOnCommand.devices:" + connetedDevices);
        // Function 0x01 frame with the value in byte 3. The checksum is 0xA0+0x01+0x05+0x00 =
        // 0xA6. sendDcFeedOffCommand and sendSkimmerFeedOffCommand send these same bytes.
        byte[] data = {(byte) 0xA0, 0x01, 0x05, 0x00, (byte) 0xA6};
        // Writes to every device in the given list as passed, unlike the address-based senders,
        // which walk Ble's connected list.
        for (BleDevice bleDevice : connetedDevices) {
            Ble.getInstance().write(bleDevice, getWriteData(data), bleDeviceBleWriteCallback);
        }
    }

    /**
     * 发送关电源命令
     */
    public static void sendPowerOffCommand(ArrayList<BleDevice> connetedDevices) {
        L.e(TAG, "sendPowerOffCommand.devices:" + connetedDevices);
        // Byte 3 is 0xFF. The checksum is 0xA0+0x01+0x05+0xFF = 0x1A5, whose low byte is 0xA5.
        byte[] data = {(byte) 0xA0, 0x01, 0x05, (byte) 0xFF, (byte) 0xA5};
        for (BleDevice bleDevice : connetedDevices) {
            Ble.getInstance().write(bleDevice, getWriteData(data), bleDeviceBleWriteCallback);
        }
    }

    /**
     * 发送暂停10命令
     */
    public static void sendPauseTenCommand(ArrayList<BleDevice> connetedDevices) {
        L.e(TAG, "sendPauseTenCommand.devices:" + connetedDevices);
        // Byte 3 is 0x0A, which is 10. The checksum is 0xA0+0x01+0x05+0x0A = 0xB0. This is
        // identical to sendDcFeedOnCommand with progress 10.
        byte[] data = {(byte) 0xA0, 0x01, 0x05, 0x0A, (byte) 0xB0};
        for (BleDevice bleDevice : connetedDevices) {
            Ble.getInstance().write(bleDevice, getWriteData(data), bleDeviceBleWriteCallback);
        }
    }

    /**
     * 发送暂停30命令
     */
    public static void sendPauseThirtyCommand(ArrayList<BleDevice> connetedDevices) {
        L.e(TAG, "sendPauseThirtyCommand.devices:" + connetedDevices);
        // Byte 3 is 0x1E, which is 30. The checksum is 0xA0+0x01+0x05+0x1E = 0xC4.
        byte[] data = {(byte) 0xA0, 0x01, 0x05, 0x1E, (byte) 0xC4};
        for (BleDevice bleDevice : connetedDevices) {
            Ble.getInstance().write(bleDevice, getWriteData(data), bleDeviceBleWriteCallback);
        }
    }

    /**
     * 发送一套完整的dc增氧机设置命令
     *
     * @param address
     * @param dumpBean
     */
    public static void sendDcDumpCommand(String address, YisunDcDumpBean dumpBean) {
        // Builds a frame for each connected device whose address equals address. address must be
        // non-null, since equals is called on it.
        List<BleDevice> bleDevices = Ble.getInstance().getConnetedDevices();
        for (BleDevice bleDevice : bleDevices) {
            if (address.equals(bleDevice.getBleAddress())) {
                // Layout: 0 is the header, 1 is function 0x02, 2 is length 8, 3 is the mode code,
                // 4 is max power, 5 is min power, 6 is frqrenaly and 7 is the checksum. The reply
                // puts a status byte first, so each field sits one index later there.
                byte[] data = new byte[8];
                data[0] = (byte) 0xA0;
                data[1] = 0x02;
                data[2] = (byte) 0x08;
                // Modes 0, 1 and 2 map to codes 0x11, 0x13 and 0x12. Mode 0 sends zero for min and
                // frqrenaly. A mode outside 0–2 leaves bytes 3, 5 and 6 at 0.
                if (dumpBean.mode == 0) {
                    data[3] = (byte) 0x11;
                    data[5] = (byte) 0x00;
                    data[6] = (byte) 0x00;
                } else if (dumpBean.mode == 1) {
                    data[3] = (byte) 0x13;
                    // Byte.decode("0x" + Integer.toHexString(v)) yields the byte v only for 0–127.
                    // Larger or negative values make the decode throw NumberFormatException.
                    data[5] = Byte.decode("0x" + Integer.toHexString(dumpBean.minPower));
                    data[6] = Byte.decode("0x" + Integer.toHexString(dumpBean.frqrenaly));
                } else if (dumpBean.mode == 2) {
                    data[3] = (byte) 0x12;
                    data[5] = Byte.decode("0x" + Integer.toHexString(dumpBean.minPower));
                    data[6] = Byte.decode("0x" + Integer.toHexString(dumpBean.frqrenaly));
                }
                Log.i(TAG, "bean.maxPower = " + dumpBean.maxPower);
                data[4] = Byte.decode("0x" + Integer.toHexString(dumpBean.maxPower));
                Log.i(TAG, "bean.minPower = " + dumpBean.minPower);
                Log.i(TAG, "bean.frqrenaly = " + dumpBean.frqrenaly);
                // Summing signed bytes and masking with 0xFF gives the low byte of the unsigned
                // sum. For example, A0 02 08 11 64 00 00 sums to -96+2+8+17+100 = 31 = 0x1F, and
                // the unsigned 0x11F also ends in 0x1F.
                data[7] = (byte) ((data[0] + data[1] + data[2] + data[3] + data[4] + data[5] + data[6]) & 0xFF);
                Ble.getInstance().write(bleDevice, getWriteData(data), bleDeviceBleWriteCallback);
            }
        }
    }

    /**
     * 发送一套完整的造浪机设置命令
     *
     * @param address
     * @param bean
     */
    public static void sendWaveMakeCommand(String address, YisunWavemakeBean bean) {
        List<BleDevice> bleDevices = Ble.getInstance().getConnetedDevices();
        for (BleDevice bleDevice : bleDevices) {
            if (address.equals(bleDevice.getBleAddress())) {
                byte[] data = new byte[8];
                data[0] = (byte) 0xA0;
                data[1] = 0x02;
                data[2] = (byte) 0x08;
                // Mode m is sent as code m+1, from 0x01 to 0x06. Modes 0, 3 and 4 zero min power
                // and freq, while modes 1, 2 and 5 carry them. A mode outside 0–5 leaves bytes 3,
                // 5 and 6 at 0.
                if (bean.mode == 0) {
                    data[3] = (byte) 0x01;
                    data[5] = (byte) 0x00;
                    data[6] = (byte) 0x00;
                } else if (bean.mode == 1) {
                    data[3] = (byte) 0x02;
                    data[5] = Byte.decode("0x" + Integer.toHexString(bean.minPower));
                    data[6] = Byte.decode("0x" + Integer.toHexString(bean.freq));
                } else if (bean.mode == 2) {
                    data[3] = (byte) 0x03;
                    data[5] = Byte.decode("0x" + Integer.toHexString(bean.minPower));
                    // Mode 2 frequency goes out times five: freq 6 is sent as 30 (0x1E), and
                    // waveMakeBleNotiftCallback divides it back. A freq of 26 or more exceeds 127,
                    // and Byte.decode throws.
                    data[6] = Byte.decode("0x" + Integer.toHexString(bean.freq * 5));
                } else if (bean.mode == 3){
                    data[3] = (byte) 0x04;
                    data[5] = (byte) 0x00;
                    data[6] = (byte) 0x00;
                } else if (bean.mode == 4){
                    data[3] = (byte) 0x05;
                    data[5] = (byte) 0x00;
                    data[6] = (byte) 0x00;
                }else if(bean.mode == 5){
                    data[3] = (byte) 0x06;
                    data[5] = Byte.decode("0x" + Integer.toHexString(bean.minPower));
                    data[6] = Byte.decode("0x" + Integer.toHexString(bean.freq));
                }
                Log.i(TAG, "bean.maxPower = " + bean.maxPower);
                data[4] = Byte.decode("0x" + Integer.toHexString(bean.maxPower));
                Log.i(TAG, "bean.minPower = " + bean.minPower);
                Log.i(TAG, "bean.frqrenaly = " + bean.freq);
                // The checksum is the low byte of the sum of bytes 0–6.
                data[7] =  (byte) ((data[0] + data[1] + data[2] + data[3] + data[4] + data[5] + data[6]) & 0xFF);
                Ble.getInstance().write(bleDevice, getWriteData(data), bleDeviceBleWriteCallback);
            }
        }
    }

    /**
     * Sends one timer slot per call and chains itself, one sequence per pump. isFirst starts the
     * pump's slot count anew, and each successful write calls back here 300 ms later with the same
     * address and list and isFirst false. An empty or null list sends nothing.
     */
    public static void sendWaveMakeTimeCommand(String address, ArrayList<YisunWaveMakeTimeBean> beans, boolean isFirst) {
        Log.i(TAG, "sendWaveMakeTimeCommand.beans = " + beans);
        if (beans == null || beans.size() == 0) {
            return;
        }
        Log.i(TAG, "sendWaveMakeTimeCommand.isFirst = " + isFirst);
        // A non-first call reads the array from mCounts, so an isFirst call must have come earlier
        // for this address. Otherwise get returns null and the increment throws
        // NullPointerException.
        if (isFirst) {
            mCounts.put(address, new int[1]);
        } else {
            mCounts.get(address)[0] ++;
        }
        // The same array object is passed to the write callback as the chain's token. Its single
        // element is the zero-based slot being sent.
        final int[] sequence = mCounts.get(address);
        int count = sequence[0];
        Log.i(TAG, "sendWaveMakeTimeCommand.count = " + count);
        YisunWaveMakeTimeBean bean = null;
        // Slots come from the list while entries remain. A list shorter than eight is padded with
        // new beans up to count 7. With three entries, counts 0–2 come from the list, counts 3–7
        // are new beans, and count 8 ends the chain without a write. A list of eight or more stops
        // after its last entry.
        if (count < beans.size()) {
            bean = beans.get(count);
        }else if (beans.size() < 8){//数据量还没满8组
            if(count <= 7){
                bean = new YisunWaveMakeTimeBean();
            }
        }
        Log.i(TAG, "sendWaveMakeTimeCommand.bean = " + bean);
        // No bean means no write and so no write callback; this return is what ends the chain.
        if(bean == null){
            return;
        }
        // If no connected device has this address, nothing is written and the chain stops, with
        // the count already advanced.
        List<BleDevice> bleDevices = Ble.getInstance().getConnetedDevices();
        Log.i(TAG, "sendWaveMakeTimeCommand.devices = " + bleDevices);
        for (int i = 0; i < bleDevices.size(); i++) {
            BleDevice bleDevice = bleDevices.get(i);
            if (address.equals(bleDevice.getBleAddress())) {
                // 13-byte frame: function 0x03 and length 0x0D. Byte 3 is the slot number, 4–5 are
                // start, 6–7 are end, 8 is the mode code, 9 is max, 10 is min, 11 is freq and 12
                // is the checksum. 0xFF marks an unset field.
                byte[] data = new byte[13];
                data[0] = (byte) 0xA0;
                data[1] = 0x03;
                data[2] = (byte) 0x0D;
                // Slot numbers are one-based, so count 0 becomes "0x01" and count 7 becomes
                // "0x08". The decimal count is pasted after "0x0", which reads the same in hex
                // only up to 9.
                data[3] = Byte.decode("0x0" + (count + 1));
                Log.i(TAG, "sendWaveMakeTimeCommand.bean.startTime = " + bean.startTime);
                // The time is "H:M" split on the colon, and each part is parsed as decimal and
                // stored as that numeric byte, so "08:30" gives 0x08 and 0x1E. A null or empty
                // time sends both bytes as 0xFF.
                if (bean.startTime != null && !TextUtils.isEmpty(bean.startTime)) {
                    String[] start = bean.startTime.split(":");
                    data[4] = Byte.decode("0x" + Integer.toHexString(Integer.parseInt(start[0])));
                    data[5] = Byte.decode("0x" + Integer.toHexString(Integer.parseInt(start[1])));
                } else {
                    data[4] = (byte) 0xFF;
                    Log.i(TAG, "sendWaveMakeTimeCommand.data[4] = " + data[4]);
                    data[5] = (byte) 0xFF;
                    Log.i(TAG, "sendWaveMakeTimeCommand.data[5] = " + data[5]);
                }
                Log.i(TAG, "sendWaveMakeTimeCommand.bean.endTime = " + bean.endTime);
                if (bean.endTime != null && !TextUtils.isEmpty(bean.endTime)) {
                    String[] end = bean.endTime.split(":");
                    data[6] = Byte.decode("0x" + Integer.toHexString(Integer.parseInt(end[0])));
                    data[7] = Byte.decode("0x" + Integer.toHexString(Integer.parseInt(end[1])));
                } else {
                    data[6] = (byte) 0xFF;
                    Log.i(TAG, "sendWaveMakeTimeCommand.data[6] = " + data[6]);
                    data[7] = (byte) 0xFF;
                    Log.i(TAG, "sendWaveMakeTimeCommand.data[7] = " + data[7]);
                }
                Log.i(TAG, "sendWaveMakeTimeCommand.bean.mode = " + bean.mode);
                // Uses the same one-based mode codes as sendWaveMakeCommand, but mode 2 frequency
                // is not multiplied by five here. Any other mode value sends 0xFF for mode, min
                // and freq.
                if (bean.mode == 0) {
                    data[8] = (byte) 0x01;
                    data[10] = (byte) 0x00;
                    data[11] = (byte) 0x00;
                } else if (bean.mode == 1) {
                    data[8] = (byte) 0x02;
                    data[10] = Byte.decode("0x" + Integer.toHexString(bean.minPower));
                    data[11] = Byte.decode("0x" + Integer.toHexString(bean.freq));
                } else if (bean.mode == 2) {
                    data[8] = (byte) 0x03;
                    data[10] = Byte.decode("0x" + Integer.toHexString(bean.minPower));
                    data[11] = Byte.decode("0x" + Integer.toHexString(bean.freq));
                } else if (bean.mode == 3){
                    data[8] = (byte) 0x04;
                    data[10] = (byte) 0x00;
                    data[11] = (byte) 0x00;
                } else if (bean.mode == 4){
                    data[8] = (byte) 0x05;
                    data[10] = (byte) 0x00;
                    data[11] = (byte) 0x00;
                }else if(bean.mode == 5){
                    data[8] = (byte) 0x06;
                    data[10] = Byte.decode("0x" + Integer.toHexString(bean.minPower));
                    data[11] = Byte.decode("0x" + Integer.toHexString(bean.freq));
                }else {
                    data[8] = (byte) 0xFF;
                    Log.i(TAG, "sendWaveMakeTimeCommand.data[8] = " + data[8]);
                    data[10] = (byte) 0xFF;
                    Log.i(TAG, "sendWaveMakeTimeCommand.data[10] = " + data[10]);
                    data[11] = (byte) 0xFF;
                    Log.i(TAG, "sendWaveMakeTimeCommand.data[11] = " + data[11]);
                }
                Log.i(TAG, "bean.maxPower = " + bean.maxPower);
                // -1 marks maxPower as unset and is sent as 0xFF. Byte.decode could not encode -1
                // from its hex form.
                if(bean.maxPower == -1){
                    data[9] = (byte) 0xFF;
                    Log.i(TAG, "sendWaveMakeTimeCommand.data[9] = " + data[9]);
                }else {
                    data[9] = Byte.decode("0x" + Integer.toHexString(bean.maxPower));
                }

                Log.i(TAG, "bean.minPower = " + bean.minPower);
                Log.i(TAG, "bean.frqrenaly = " + bean.freq);
                // The checksum is the low byte of the sum of bytes 0–11.
                data[12] = (byte) ((data[0] + data[1] + data[2] + data[3] + data[4] + data[5] + data[6] + data[7] + data[8] + data[9] + data[10] + data[11]) & 0xFF);
                for (byte b : data) {
                    Log.i(TAG, "d = " + b);
                }
                // Passes the same list and token, so the next slot follows 300 ms after this write
                // succeeds.
                Ble.getInstance().write(bleDevice, getWriteData(data), bleDeviceBleWriteTimeCallback(address, beans, sequence));
            }
        }
    }

    public static void sendWaveMakeSetTimeCommand(String address, int year, int month, int day, int hour, int min, int second) {
        List<BleDevice> bleDevices = Ble.getInstance().getConnetedDevices();
        for (BleDevice bleDevice : bleDevices) {
            if (address.equals(bleDevice.getBleAddress())) {
                // 11-byte frame: function 0x04 and length 0x0B. Bytes 3–4 are the year's high and
                // low bytes, then month, day, hour, minute and second, and byte 10 is the
                // checksum.
                byte[] data = new byte[11];
                data[0] = (byte) 0xA0;
                data[1] = 0x04;
                data[2] = (byte) 0x0B;
                // The year is padded to four hex digits so that it splits into two bytes: 0x7D0
                // becomes "07d0", giving 0x07 and 0xD0. The low byte goes through parseInt and a
                // cast because values above 0x7F would make Byte.decode throw.
                String strYear = Integer.toHexString(year);
                if(strYear.length() < 4){
                    strYear = 0 + strYear;
                }
                Log.i(TAG,"sendWaveMakeSetTimeCommand.yearString = "+strYear);
                data[3] = Byte.decode("0x" + strYear.substring(0,2));
                data[4] = (byte) Integer.parseInt(strYear.substring(2), 16);
                // Each field below 128 round-trips through its hex string to the same numeric
                // byte, so minute 45 gives 0x2D.
                data[5] = Byte.decode("0x" + Integer.toHexString(month));
                data[6] = Byte.decode("0x" + Integer.toHexString(day));
                data[7] = Byte.decode("0x" + Integer.toHexString(hour));
                data[8] = Byte.decode("0x" + Integer.toHexString(min));
                data[9] = Byte.decode("0x" + Integer.toHexString(second));
                data[10] = (byte) ((data[0] + data[1] + data[2] + data[3] + data[4] + data[5] + data[6] + data[7] + data[8] + data[9]) & 0xFF);
                Ble.getInstance().write(bleDevice, getWriteData(data), bleDeviceBleWriteCallback);
            }
        }
    }

    public static void sendSkimmerCommand(String address, YisunSkimmerBean bean) {
        List<BleDevice> bleDevices = Ble.getInstance().getConnetedDevices();
        for (BleDevice bleDevice : bleDevices) {
            if (address.equals(bleDevice.getBleAddress())) {
                // 6-byte frame: function 0x05 and length 6. Byte 3 is power, 4 is delayTime and 5
                // is the checksum. The reply has a status byte first, so power is at index 4 in
                // skimmerBleNotiftCallback.
                byte[] data = new byte[6];
                data[0] = (byte) 0xA0;
                data[1] = 0x05;
                data[2] = (byte) 0x06;
                data[3] = Byte.decode("0x" + Integer.toHexString(bean.power));
                Log.i(TAG, "bean.maxPower = " + bean.power);
                data[4] = Byte.decode("0x" + Integer.toHexString(bean.delayTime));
                Log.i(TAG, "bean.delayTime = " + bean.delayTime);
                data[5] = (byte) ((data[0] + data[1] + data[2] + data[3] + data[4]) & 0xFF);
                Ble.getInstance().write(bleDevice, getWriteData(data), bleDeviceBleWriteCallback);
            }
        }
    }

    /**
     * Sends the same five bytes as sendPowerOnCommand, but only to the device matching address.
     */
    public static void sendDcFeedOffCommand(String address) {
        List<BleDevice> devices = Ble.getInstance().getConnetedDevices();
        Log.e(TAG, "sendDcFeedOffCommand.devices = " + devices + ",address = " + address);
        for (BleDevice bleDevice : devices) {
            if (address.equals(bleDevice.getBleAddress())) {
                byte[] data = {(byte) 0xA0, 0x01, 0x05, 0x00, (byte) 0xA6};
                Ble.getInstance().write(bleDevice, getWriteData(data), bleDeviceBleWriteCallback);
            }
        }
    }

    /**
     * Sends the same frame as sendDcFeedOffCommand to the matching device.
     */
    public static void sendSkimmerFeedOffCommand(String address) {
        List<BleDevice> devices = Ble.getInstance().getConnetedDevices();
        for (BleDevice bleDevice : devices) {
            if (address.equals(bleDevice.getBleAddress())) {
                byte[] data = {(byte) 0xA0, 0x01, 0x05, 0x00, (byte) 0xA6};
                Ble.getInstance().write(bleDevice, getWriteData(data), bleDeviceBleWriteCallback);
            }
        }
    }

    /**
     * Byte 3 is progress, which must be 0–127 for Byte.decode. Progress 10 gives A0 01 05 0A B0,
     * the sendPauseTenCommand frame, and progress 0 gives the feed-off frame.
     */
    public static void sendDcFeedOnCommand(String address, int progress) {
        List<BleDevice> devices = Ble.getInstance().getConnetedDevices();
        Log.e(TAG, "sendDcFeedOnCommand.devices = " + devices + ",address = " + address);
        for (BleDevice bleDevice : devices) {
            if (address.equals(bleDevice.getBleAddress())) {
                byte[] data = new byte[5];
                data[0] = (byte) 0xA0;
                data[1] = 0x01;
                data[2] = (byte) 0x05;
                data[3] = Byte.decode("0x" + Integer.toHexString(progress));
                data[4] = (byte) ((data[0] + data[1] + data[2] + data[3]) & 0xFF);
                Ble.getInstance().write(bleDevice, getWriteData(data), bleDeviceBleWriteCallback);
            }
        }
    }

    /**
     * Produces the same frame as sendDcFeedOnCommand for the same progress.
     */
    public static void sendSkimmerFeedOnCommand(String address, int progress) {
        List<BleDevice> devices = Ble.getInstance().getConnetedDevices();
        Log.e(TAG, "sendSkimmerFeedOnCommand.devices = " + devices + ",address = " + address);
        for (BleDevice bleDevice : devices) {
            if (address.equals(bleDevice.getBleAddress())) {
                byte[] data = new byte[5];
                data[0] = (byte) 0xA0;
                data[1] = 0x01;
                data[2] = (byte) 0x05;
                data[3] = Byte.decode("0x" + Integer.toHexString(progress));
                data[4] = (byte) ((data[0] + data[1] + data[2] + data[3]) & 0xFF);
                Ble.getInstance().write(bleDevice, getWriteData(data), bleDeviceBleWriteCallback);
            }
        }
    }

    /**
     * Registers dcDumpBleNotiftCallback on every connected device, not only the one matching
     * address. It then writes the query A0 82 04 26 to the match; the checksum is 0xA0+0x82+0x04 =
     * 0x126, whose low byte is 0x26. The reply is decoded into a YisunDcDumpEvent.
     */
    public static void readDcDumpCommand(String address) {
        List<BleDevice> devices = Ble.getInstance().getConnetedDevices();
        for (BleDevice bleDevice : devices) {
            if (bleDevice != null && bleDevice.isConnected()) {
                L.e(TAG, "readWaveMakeCommand.device.isConnected:" + bleDevice.isConnected());
                Ble.getInstance().startNotify(bleDevice, dcDumpBleNotiftCallback);
            }
            // Notify registration for a device is requested before its query is written in the
            // same iteration, so the reply has a decoder assigned.
            if (address.equals(bleDevice.getBleAddress())) {
                byte[] data = {(byte) 0xA0, (byte) 0x82, 0x04, 0x26};
                Ble.getInstance().write(bleDevice, getWriteData(data), bleDeviceBleWriteCallback);
            }
        }
    }

    /**
     * Cancels notify on every connected device; address is not consulted.
     */
    public static void stopNotify(String address) {
        List<BleDevice> devices = Ble.getInstance().getConnetedDevices();
        for (BleDevice bleDevice : devices) {
            if (bleDevice != null && bleDevice.isConnected()) {
                L.e(TAG, "readWaveMakeCommand.device.isConnected:" + bleDevice.isConnected());
                Ble.getInstance().cancelNotify(bleDevice);
            }
        }
    }

    /**
     * Follows the same pattern with skimmerBleNotiftCallback and the query A0 85 04 29. Query
     * function codes are the write codes with the high bit set, so 0x05 becomes 0x85, 0x02 becomes
     * 0x82 and 0x03 becomes 0x83.
     */
    public static void readSkimmerCommand(String address) {
        List<BleDevice> devices = Ble.getInstance().getConnetedDevices();
        for (BleDevice bleDevice : devices) {
            if (bleDevice != null && bleDevice.isConnected()) {
                L.e(TAG, "readWaveMakeCommand.device.isConnected:" + bleDevice.isConnected());
                Ble.getInstance().startNotify(bleDevice, skimmerBleNotiftCallback);
            }
            if (address.equals(bleDevice.getBleAddress())) {
                byte[] data = {(byte) 0xA0, (byte) 0x85, 0x04, 0x29};
                Ble.getInstance().write(bleDevice, getWriteData(data), bleDeviceBleWriteCallback);
            }
        }
    }

    /**
     * Sends the same query bytes as readDcDumpCommand. What differs is the registered callback,
     * waveMakeBleNotiftCallback, which decodes the reply into a YisunWaveMakeEvent.
     */
    public static void readWaveMakeCommand(String address) {
        List<BleDevice> devices = Ble.getInstance().getConnetedDevices();
        for (BleDevice bleDevice : devices) {
            if (bleDevice != null && bleDevice.isConnected()) {
                L.e(TAG, "readWaveMakeCommand.device.isConnected:" + bleDevice.isConnected());
                Ble.getInstance().startNotify(bleDevice, waveMakeBleNotiftCallback);
            }
            if (address.equals(bleDevice.getBleAddress())) {
                byte[] data = {(byte) 0xA0, (byte) 0x82, 0x04, 0x26};
                Ble.getInstance().write(bleDevice, getWriteData(data), bleDeviceBleWriteCallback);
            }
        }
    }

    /**
     * Sends the timer-slot query A0 83 04 27. Replies go to waveMakeTimeBleNotiftCallback, which
     * posts one YisunWaveMakeTimerEvent for each notification of 12 bytes or more.
     */
    public static void readWaveMakeTimeCommand(String address) {
        L.e(TAG, "readWaveMakeTimeCommand.address:" + address);
        List<BleDevice> devices = Ble.getInstance().getConnetedDevices();
        for (BleDevice bleDevice : devices) {
            if (bleDevice != null && bleDevice.isConnected()) {
                L.e(TAG, "readWaveMakeTimeCommand.device.isConnected:" + bleDevice.isConnected());
                Ble.getInstance().startNotify(bleDevice, waveMakeTimeBleNotiftCallback);
            }
            if (address.equals(bleDevice.getBleAddress())) {
                byte[] data = {(byte) 0xA0, (byte) 0x83, 0x04, 0x27};
                Ble.getInstance().write(bleDevice, getWriteData(data), bleDeviceBleWriteCallback);
            }
        }
    }
}

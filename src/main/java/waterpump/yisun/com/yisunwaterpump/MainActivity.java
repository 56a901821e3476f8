/*
 * Scanning starts in onCreate and connects each pump it sees that is not connected yet. Each
 * change of a connection rewrites the device list. The list is also drawn once before scanning, so
 * the text is right from the start. The three device buttons share one listener class that takes
 * the connected pumps at the moment of the tap. The System icon swaps the bottom bar's highlight,
 * starts the System screen and closes this one.
 */
package waterpump.yisun.com.yisunwaterpump;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.BleDevice;
import cn.com.heaton.blelibrary.ble.callback.BleConnCallback;
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback;

import java.util.ArrayList;

import waterpump.yisun.com.yisunwaterpump.command.YisunBleBean;

/**
 * Start screen: finds the pumps in range, connects them, and opens the wave maker, DC pump and
 * skimmer screens with the connected pumps. Its bottom bar opens the System screen.
 */
public class MainActivity extends Activity {
    /**
     * Shows the connected pumps' names, one per line, or the no-device text; only showConnected
     * writes it.
     */
    private TextView mDeviceTxt;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yisun_main_layout);
        mDeviceTxt = (TextView) findViewById(R.id.yisun_main_device_txt);
        // Each button gets its own listener bound to the screen it opens; the pump list is read
        // when the button is tapped, not here.
        findViewById(R.id.yisun_main_wave_make_btn).setOnClickListener(new OpenListener(YisunWaveMakeActivity.class));
        findViewById(R.id.yisun_main_dc_dump_btn).setOnClickListener(new OpenListener(YisunDcDumpActivity.class));
        findViewById(R.id.yisun_main_skimmer_btn).setOnClickListener(new OpenListener(YisunSkimmerActivity.class));
        final ImageView home = (ImageView) findViewById(R.id.yisun_main_home_btn);
        final ImageView system = (ImageView) findViewById(R.id.yisun_main_sys_btn);
        // The home icon starts highlighted; the System listener flips both icons just before this
        // screen finishes.
        home.setImageResource(R.drawable.yisun_main_home_selected);
        system.setImageResource(R.drawable.yisun_main_sys);
        system.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                home.setImageResource(R.drawable.yisun_main_home);
                system.setImageResource(R.drawable.yisun_main_sys_selected);
                startActivity(new Intent(getApplicationContext(), YisunSystemActivity.class));
                overridePendingTransition(-1, -1);
                finish();
            }
        });
        // Drawn before scanning so the text is set even if no pump ever connects.
        showConnected();
        final BleConnCallback<BleDevice> connCallback = new BleConnCallback<BleDevice>() {
            @Override
            public void onConnectionChanged(BleDevice device) {
                showConnected();
            }
        };
        Ble.getInstance().startScan(new BleScanCallback<BleDevice>() {
            @Override
            public void onLeScan(BleDevice device) {
                // A device already connected is left alone; others are connected with the shared
                // callback, and each change it reports redraws the list.
                if (!device.isConnected()) {
                    Ble.getInstance().connect(device, connCallback);
                }
            }
        });
    }

    /**
     * Joins the connected names with newlines and trims the last one: two pumps give "Pump 1\nPump
     * 2", none gives the no-device string.
     */
    private void showConnected() {
        StringBuilder names = new StringBuilder();
        for (BleDevice device : Ble.getInstance().getConnetedDevices()) {
            names.append(device.getBleName()).append('\n');
        }
        mDeviceTxt.setText(names.length() > 0 ? names.toString().trim() : getString(R.string.yisun_main_no_device_txt));
    }

    /**
     * Opens a device screen with the connected pumps; the first one is read from.
     */
    private class OpenListener implements View.OnClickListener {
        private final Class<? extends Activity> mScreen;

        OpenListener(Class<? extends Activity> screen) {
            mScreen = screen;
        }

        @Override
        public void onClick(View v) {
            ArrayList<YisunBleBean> beans = new ArrayList<>();
            for (BleDevice device : Ble.getInstance().getConnetedDevices()) {
                YisunBleBean bean = new YisunBleBean();
                bean.setAddress(device.getBleAddress());
                bean.setName(device.getBleName());
                // Only the bean added to an empty list gets 1, so exactly one pump is marked when
                // any are connected; with none, the screen still opens with an empty list.
                bean.setIsFirst(beans.isEmpty() ? 1 : 0);
                beans.add(bean);
            }
            Intent intent = new Intent(MainActivity.this, mScreen);
            // The opened screens and the test read the pumps under this same key.
            intent.putParcelableArrayListExtra("connect_address_extra", beans);
            startActivity(intent);
        }
    }
}

/*
 * Runs the start screen under Robolectric with two pumps in range and checks it in one pass.
 * Scanning connects both pumps, and their names fill the device text. The wave maker button passes
 * both pumps with only the first marked. The System icon opens its screen and closes this one.
 */
package waterpump.yisun.com.yisunwaterpump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import cn.com.heaton.blelibrary.ble.Ble;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import waterpump.yisun.com.yisunwaterpump.command.YisunBleBean;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startConnectsThePumpsAndOpensTheScreensWithThem() {
        Pumps.putInRange(2);
        MainActivity main = Pumps.start(MainActivity.class, null).get();

        // Setup alone has run the scan, so both pumps are connected, in the order they were put in
        // range.
        assertEquals(Arrays.asList(Pumps.first, Pumps.second), Ble.getInstance().getConnetedDevices());
        assertEquals("Pump 1\nPump 2", ((TextView) main.findViewById(R.id.yisun_main_device_txt)).getText().toString());

        // The started intent is taken from the shadow instead of being launched, so its extras can
        // be checked directly.
        main.findViewById(R.id.yisun_main_wave_make_btn).performClick();
        Intent wave = shadowOf(main).getNextStartedActivity();
        assertEquals(YisunWaveMakeActivity.class.getName(), wave.getComponent().getClassName());
        ArrayList<YisunBleBean> pumps = wave.getParcelableArrayListExtra("connect_address_extra");
        assertEquals(2, pumps.size());
        assertEquals("C4:7F:51:00:00:01", pumps.get(0).getAddress());
        assertEquals(1, pumps.get(0).getIsFirst());
        assertEquals("C4:7F:51:00:00:02", pumps.get(1).getAddress());
        assertEquals(0, pumps.get(1).getIsFirst());

        // The same shadow queue now yields the System screen, and finish has been called.
        main.findViewById(R.id.yisun_main_sys_btn).performClick();
        assertEquals(YisunSystemActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}

/*
 * Checks the system screen's two actions under Robolectric. Restore empties the app's shared
 * preferences and reports this in a toast, and home starts the main screen and finishes this one.
 * A Toast shadow is installed for the whole class so that a toast made from null text does not
 * fail.
 */
package waterpump.yisun.com.yisunwaterpump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = YisunSystemActivityTest.NullTextToast.class)
public class YisunSystemActivityTest {

    /**
     * Android makes a toast from null text, as the restore action does before it sets the text;
     * Robolectric's shadow alone refuses it.
     */
    @Implements(Toast.class)
    public static class NullTextToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            // Null text becomes empty before delegating to Robolectric's shadow; any other text
            // passes through unchanged.
            return ShadowToast.makeText(context, text == null ? "" : text, duration);
        }
    }

    @Test
    public void restoreWipesTheScheduleAndHomeGoesBack() {
        YisunSystemActivity activity = Robolectric.buildActivity(YisunSystemActivity.class).setup().get();
        SharedPreferences sp = activity.getSharedPreferences("yisun_water_pump_share", 0);
        // A stored schedule segment gives restore something to wipe; an empty store would prove
        // nothing.
        sp.edit().putString("WAVE_MAKE_TIME_INDEX_1", "0,08:00,10:00,60,0,0").commit();

        activity.findViewById(R.id.yisun_system_restore_layout).performClick();
        // Every key is gone, not only the one written above.
        assertTrue(sp.getAll().isEmpty());
        assertEquals("Settings restored", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.yisun_main_home_btn).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}

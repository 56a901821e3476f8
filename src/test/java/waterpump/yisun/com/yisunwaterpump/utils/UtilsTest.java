/*
 * Tests Utils under Robolectric: timeIsNormal on start and end TextViews holding HH:mm text, and
 * the number formatters used for labels, with the default locale switched and then restored.
 */
package waterpump.yisun.com.yisunwaterpump.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private static TextView time(String text) {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        view.setText(text);
        return view;
    }

    @Test
    public void anEndIsNormalOnlyAfterTheStart() {
        assertTrue(Utils.timeIsNormal(time("08:59"), time("09:00")));
        assertTrue(Utils.timeIsNormal(time("09:30"), time("10:05")));
        // Equal times fail, so the end must be strictly later than the start.
        assertFalse(Utils.timeIsNormal(time("09:00"), time("09:00")));
        assertFalse(Utils.timeIsNormal(time("10:05"), time("09:30")));
    }

    @Test
    public void numbersAreFormattedAsTheLabelsShowThem() {
        Locale phone = Locale.getDefault();
        // Germany uses a decimal comma, so the expected dots show the output must not follow the
        // default locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("1.0", Utils.formatFloat((7 + 3) * 0.1f));
            assertEquals("0.3", Utils.formatFloat(0.3f));
            assertEquals("07", Utils.getFormatInt(7));
            assertEquals("12", Utils.getFormatInt(12));
            assertEquals("30", Utils.formatTime(30));
        } finally {
            // Placed in finally so a failed assertion cannot leave the locale changed for later
            // tests.
            Locale.setDefault(phone);
        }
    }
}

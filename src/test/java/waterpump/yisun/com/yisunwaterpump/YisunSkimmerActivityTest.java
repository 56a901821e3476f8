/*
 * Drives the skimmer screen under Robolectric against simulated pumps from the Pumps helper and
 * checks its Bluetooth traffic in both directions. Pumps.frames reads back the frames the screen
 * wrote, as hex strings. Pumps.notify feeds state frames in and returns false once the screen no
 * longer takes them. Only the first pump is asked for its state, while each setting change reaches
 * every connected pump. A state posted as a sticky EventBus event is also shown when the screen
 * opens.
 */
package waterpump.yisun.com.yisunwaterpump;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import waterpump.yisun.com.yisunwaterpump.command.YisunSkimmerBean;
import waterpump.yisun.com.yisunwaterpump.event.YisunSkimmerEvent;

@RunWith(RobolectricTestRunner.class)
public class YisunSkimmerActivityTest {
    private YisunSkimmerActivity activity;

    /**
     * Every test sets activity through here or Pumps.start, so the view helpers below read
     * whichever screen was opened last.
     */
    private void open(int pumpCount) {
        activity = Pumps.open(YisunSkimmerActivity.class, R.id.yisun_main_skimmer_btn, pumpCount);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private MSeekBar bar(int id) {
        return (MSeekBar) view(id);
    }

    /** After a layout pass: where the feed switch and the feed bar stand in the window. */
    private int[] feedRowTops() {
        // Laying out from the root first gives the rows real positions, so a shift caused by the
        // overlay would change the tops returned.
        Pumps.layOut(view(R.id.yisun_skimmer_back));
        int[] switchAt = new int[2];
        int[] barAt = new int[2];
        view(R.id.yisun_skimmer_feed_time_check_img).getLocationInWindow(switchAt);
        view(R.id.yisun_skimmer_feed_time_progress).getLocationInWindow(barAt);
        // Index 1 of each window location is its y coordinate; only vertical movement is compared.
        return new int[]{switchAt[1], barAt[1]};
    }

    @Test
    public void readsTheFirstPumpAndShowsItsState() {
        open(2);
        Pumps.idle(1500);
        // The single read request goes to the first pump only; the second pump, though connected,
        // gets nothing.
        assertEquals(Collections.singletonList("A0 85 04 29"), Pumps.frames(Pumps.first));
        assertEquals(Collections.emptyList(), Pumps.frames(Pumps.second));

        // Not feeding, power 75, delay 3 (30 min).
        assertTrue(Pumps.notify(Pumps.first, "A0 85 07 00 4B 03"));
        // Bar position 55 shows as 75 %; the third test shows the same pair the other way, where
        // sliding to 55 sends 4B.
        assertEquals(55, bar(R.id.yisun_skimmer_power_progress).getProgress());
        assertEquals("75%", bar(R.id.yisun_skimmer_power_progress).getContentDescription());
        assertEquals("30min", bar(R.id.yisun_skimmer_delay_time_progress).getContentDescription());
        // Feed byte 00 means not feeding, yet the feed bar still shows 10 minutes rather than
        // zero.
        assertEquals("10min", bar(R.id.yisun_skimmer_feed_time_progress).getContentDescription());
        assertEquals(R.drawable.yisun_connect_check_off, Pumps.drawableRes(((ImageView) view(R.id.yisun_skimmer_feed_time_check_img)).getDrawable()));
        assertEquals(View.GONE, view(R.id.yisun_skimmer_no_touch_layout).getVisibility());
        // The identical frame is refused the second time, because the state is read only once.
        assertFalse(Pumps.notify(Pumps.first, "A0 85 07 00 4B 03"));

        view(R.id.yisun_skimmer_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsFeedingAndADangerReadFromThePump() {
        open(1);
        Pumps.idle(1500);
        // Feed byte 19, which is 25, selects 25 minutes and also marks the pump as feeding, which
        // raises the overlay and turns the switch on.
        Pumps.notify(Pumps.first, "A0 85 07 19 4B 03");
        assertEquals("25min", bar(R.id.yisun_skimmer_feed_time_progress).getContentDescription());
        assertEquals(View.VISIBLE, view(R.id.yisun_skimmer_no_touch_layout).getVisibility());
        assertEquals(R.drawable.yisun_connect_ckeck_on, Pumps.drawableRes(((ImageView) view(R.id.yisun_skimmer_feed_time_check_img)).getDrawable()));
        // The pump feeds, so the switch turns feeding off.
        view(R.id.yisun_skimmer_feed_time_check_img).performClick();
        // Frame 0 is the read request, so the switch's frame sits at index 1; it carries the same
        // 00 that the third test sends to stop feeding.
        assertEquals(Collections.singletonList("A0 01 05 00 A6"), Pumps.frames(Pumps.first).subList(1, 2));

        // A fresh screen with fresh pumps, so the fault frame is the first state it reads.
        open(1);
        Pumps.idle(1500);
        // FF in the feed byte is treated as a fault and raises the alert instead of setting a
        // time.
        Pumps.notify(Pumps.first, "A0 85 07 FF 4B 03");
        assertEquals("The pump reports a fault. Please check it.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void barsAndFeedSendTheirFramesToEveryPump() {
        open(2);
        // Each slide sends power and delay together: the power frame still carries delay 00, and
        // the delay frame carries power 4B.
        Pumps.slide(bar(R.id.yisun_skimmer_power_progress), 55);
        Pumps.slide(bar(R.id.yisun_skimmer_delay_time_progress), 3);
        int[] feedRow = feedRowTops();
        // Turning feeding on sends the bar's current 10 minutes as 0A; the later click sends 00 to
        // stop.
        view(R.id.yisun_skimmer_feed_time_check_img).performClick();
        assertEquals(View.VISIBLE, view(R.id.yisun_skimmer_no_touch_layout).getVisibility());
        // The overlay covers power and delay; the feed switch and bar stay where they were.
        assertArrayEquals(feedRow, feedRowTops());
        // Moving the feed bar while feeding sends a new feed frame at once, changing 0A to 0F.
        Pumps.slide(bar(R.id.yisun_skimmer_feed_time_progress), 5);
        view(R.id.yisun_skimmer_feed_time_check_img).performClick();
        assertEquals(View.GONE, view(R.id.yisun_skimmer_no_touch_layout).getVisibility());

        // Both pumps get the same five frames in the same order, with no read request among them.
        for (cn.com.heaton.blelibrary.ble.BleDevice pump : Arrays.asList(Pumps.first, Pumps.second)) {
            assertEquals(Arrays.asList("A0 05 06 4B 00 F6", "A0 05 06 4B 03 F9", "A0 01 05 0A B0", "A0 01 05 0F B5", "A0 01 05 00 A6"),
                    Pumps.frames(pump));
        }
    }

    @Test
    public void opensWithoutAPumpListAndWithAStickyState() {
        // With no pump list the screen still opens and does not finish itself.
        activity = Pumps.start(YisunSkimmerActivity.class, null).get();
        Pumps.idle(1500);
        assertFalse(activity.isFinishing());

        YisunSkimmerBean state = new YisunSkimmerBean();
        state.power = 75;
        YisunSkimmerEvent event = new YisunSkimmerEvent();
        event.setSkimmerBean(state);
        // Posted before opening, so the screen finds it on start; power 75 then shows without any
        // pump frame.
        EventBus.getDefault().postSticky(event);
        try {
            open(1);
            assertEquals("75%", bar(R.id.yisun_skimmer_power_progress).getContentDescription());
        } finally {
            // The default bus is shared by the whole process, so the sticky event is cleared even
            // when an assertion fails and cannot leak into later tests.
            EventBus.getDefault().removeAllStickyEvents();
        }
    }
}

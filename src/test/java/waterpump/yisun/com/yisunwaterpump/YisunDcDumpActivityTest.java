/*
 * Drives the DC pump screen the way the start screen opens it, with one or two pumps put in range
 * through Pumps, and checks both directions of the link. Replies fed in with Pumps.notify must
 * show up in the mode text, layouts, bars and range bar. Taps and slides must write frames to
 * every connected pump. Opening again clears the pumps and unregisters earlier screens from
 * EventBus, so later replies reach only the newest screen.
 */
package waterpump.yisun.com.yisunwaterpump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import waterpump.yisun.com.yisunwaterpump.command.YisunDcDumpBean;
import waterpump.yisun.com.yisunwaterpump.event.YisunDcDumpEvent;

@RunWith(RobolectricTestRunner.class)
public class YisunDcDumpActivityTest {
    /**
     * Set by open; holds the newest screen when a test opens twice.
     */
    private YisunDcDumpActivity activity;

    private void open(int pumpCount) {
        activity = Pumps.open(YisunDcDumpActivity.class, R.id.yisun_main_dc_dump_btn, pumpCount);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private MSeekBar bar(int id) {
        return (MSeekBar) view(id);
    }

    /**
     * The range bar is read as the first child of its holder layout, not looked up by id.
     */
    private RangeSeekBar<?> rangeBar() {
        return (RangeSeekBar<?>) ((LinearLayout) view(R.id.yisun_dc_dump_range_seekbar_layout)).getChildAt(0);
    }

    @Test
    public void readsTheFirstPumpAndShowsItsState() {
        open(2);
        // Advances main looper time by 1.5 s before looking at frames, so work posted with a delay
        // up to that long has run; by then only the first pump has a frame.
        Pumps.idle(1500);
        assertEquals(Collections.singletonList("A0 82 04 26"), Pumps.frames(Pumps.first));
        assertEquals(Collections.emptyList(), Pumps.frames(Pumps.second));

        // Not feeding, gyre (0x13), max 80, min 40, frequency 20 (4 s).
        assertTrue(Pumps.notify(Pumps.first, "A0 82 09 00 13 50 28 14"));
        assertEquals("Gyre flow", ((TextView) view(R.id.yisun_dc_dump_mode_txt)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.yisun_dc_dump_pulse_gyre_mode_layout).getVisibility());
        assertEquals(View.GONE, view(R.id.yisun_dc_dump_constant_mode_layout).getVisibility());
        assertEquals(R.drawable.yisun_wave_make_nutrient_transport_img, Pumps.drawableRes(((ImageView) view(R.id.yisun_dc_dump_mode_img)).getDrawable()));
        // A frequency of 20 puts the frequency bar at progress 10, with 4s as its description.
        assertEquals(10, bar(R.id.yisun_dc_dump_frqrenaly_progress).getProgress());
        assertEquals("4s", bar(R.id.yisun_dc_dump_frqrenaly_progress).getContentDescription());
        assertEquals(40, rangeBar().getSelectedMinValue());
        assertEquals(80, rangeBar().getSelectedMaxValue());
        // With feeding off, the feed bar still shows 10min, the switch image is off and the cover
        // over the controls stays hidden.
        assertEquals("10min", bar(R.id.yisun_dc_dump_feed_time_progress).getContentDescription());
        assertEquals(R.drawable.yisun_connect_check_off, Pumps.drawableRes(((ImageView) view(R.id.yisun_dc_dump_feed_time_check_img)).getDrawable()));
        assertEquals(View.GONE, view(R.id.yisun_dc_dump_no_touch_layout).getVisibility());
        // A further reply after the read has been answered is not taken: notify returns false.
        assertFalse(Pumps.notify(Pumps.first, "A0 82 09 00 11 50 00 00"));

        view(R.id.yisun_dc_dump_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsFeedingAndADangerReadFromThePump() {
        open(1);
        Pumps.idle(1500);
        // Feeding 25 min, pulse (0x12), max 80, min 30, frequency 10 (1.0 s).
        Pumps.notify(Pumps.first, "A0 82 09 19 12 50 1E 0A");
        assertEquals("Pulse flow", ((TextView) view(R.id.yisun_dc_dump_mode_txt)).getText().toString());
        assertEquals("1.0s", bar(R.id.yisun_dc_dump_frqrenaly_progress).getContentDescription());
        // In pulse mode, the frequency bar's low-end label reads 0.3s.
        assertEquals("0.3s", ((TextView) view(R.id.yisun_dc_dump_frqrenaly_seek_min_txt)).getText().toString());
        assertEquals("25min", bar(R.id.yisun_dc_dump_feed_time_progress).getContentDescription());
        // Feeding shows the cover over the controls and the switch image turned on.
        assertEquals(View.VISIBLE, view(R.id.yisun_dc_dump_no_touch_layout).getVisibility());
        assertEquals(R.drawable.yisun_connect_ckeck_on, Pumps.drawableRes(((ImageView) view(R.id.yisun_dc_dump_feed_time_check_img)).getDrawable()));

        // Reopening resets the pumps and drops the first screen's subscription, so the next reply
        // reaches only the new screen.
        open(1);
        Pumps.idle(1500);
        Pumps.notify(Pumps.first, "A0 82 09 FF 11 32 00 00");
        // This reply brings up the fault dialog and still fills the screen: constant flow at 50%
        // power.
        assertEquals("The pump reports a fault. Please check it.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("Constant flow", ((TextView) view(R.id.yisun_dc_dump_mode_txt)).getText().toString());
        assertEquals("50%", bar(R.id.yisun_dc_dump_power_progress).getContentDescription());
    }

    @Test
    public void feedSwitchAndFeedBarSendFeedFrames() {
        open(2);
        // While not feeding, the feed bar only keeps its value.
        Pumps.slide(bar(R.id.yisun_dc_dump_feed_time_progress), 2);
        // Turning feeding on shows the cover; the slide to 5 while feeding and the switch back off
        // each send a frame.
        view(R.id.yisun_dc_dump_feed_time_check_img).performClick();
        assertEquals(View.VISIBLE, view(R.id.yisun_dc_dump_no_touch_layout).getVisibility());
        Pumps.slide(bar(R.id.yisun_dc_dump_feed_time_progress), 5);
        view(R.id.yisun_dc_dump_feed_time_check_img).performClick();
        assertEquals(View.GONE, view(R.id.yisun_dc_dump_no_touch_layout).getVisibility());

        for (cn.com.heaton.blelibrary.ble.BleDevice pump : Arrays.asList(Pumps.first, Pumps.second)) {
            // Frames are compared only here, so this list also shows that the first slide sent
            // nothing; each frame already ends in its checksum, as A0 + 01 + 05 + 0C = B2.
            assertEquals(Arrays.asList("A0 01 05 0C B2", "A0 01 05 0F B5", "A0 01 05 00 A6"), Pumps.frames(pump));
        }
    }
    /**
     * Compares only each pump's latest frame with the bytes plus their checksum; frame counts are
     * checked separately.
     */
    private void assertBothGot(String hex) {
        assertEquals(Pumps.sent(hex), Pumps.last(Pumps.first));
        assertEquals(Pumps.sent(hex), Pumps.last(Pumps.second));
    }

    @Test
    public void modeStepsCycleAndSendTheWholeSettingFrame() {
        open(2);
        // Next steps from constant to gyre, to pulse and back to constant; previous steps the
        // other way.
        view(R.id.yisun_dc_dump_mode_next_img).performClick();
        assertEquals("Gyre flow", ((TextView) view(R.id.yisun_dc_dump_mode_txt)).getText().toString());
        // Gyre (0x13): max 100 and min 20 from its range bar, frequency 10 (2 s).
        assertBothGot("A0 02 08 13 64 14 0A");
        view(R.id.yisun_dc_dump_mode_next_img).performClick();
        assertEquals("Pulse flow", ((TextView) view(R.id.yisun_dc_dump_mode_txt)).getText().toString());
        assertBothGot("A0 02 08 12 64 14 03");
        view(R.id.yisun_dc_dump_mode_next_img).performClick();
        assertEquals("Constant flow", ((TextView) view(R.id.yisun_dc_dump_mode_txt)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.yisun_dc_dump_constant_mode_layout).getVisibility());
        assertBothGot("A0 02 08 11 1E 00 00");
        // Previous from constant lands on pulse, and the same pulse frame is sent again.
        view(R.id.yisun_dc_dump_mode_pre_img).performClick();
        assertEquals("Pulse flow", ((TextView) view(R.id.yisun_dc_dump_mode_txt)).getText().toString());
        assertBothGot("A0 02 08 12 64 14 03");
        // Four frames, one per mode step.
        assertEquals(4, Pumps.frames(Pumps.second).size());
    }

    @Test
    public void powerFrequencyAndRangeBarsSendTheSettingFrame() {
        open(2);
        // In the opening constant mode, the power slide sends a constant-mode frame to both pumps.
        Pumps.slide(bar(R.id.yisun_dc_dump_power_progress), 50);
        assertBothGot("A0 02 08 11 50 00 00");
        view(R.id.yisun_dc_dump_mode_next_img).performClick();
        // In gyre, frequency and range changes each send the whole gyre frame with the other
        // values kept.
        Pumps.slide(bar(R.id.yisun_dc_dump_frqrenaly_progress), 10);
        assertBothGot("A0 02 08 13 64 14 14");
        // Dragging from the left edge moves the min thumb to the middle and changes only the byte
        // after 64, from 14 to 3C.
        Pumps.drag(rangeBar(), 0, 0.5f);
        assertBothGot("A0 02 08 13 64 3C 14");
    }

    @Test
    public void aSettingSentAfterAReadCarriesThePumpsPower() {
        open(1);
        Pumps.idle(1500);
        Pumps.notify(Pumps.first, "A0 82 09 00 13 50 28 14");
        // The setting frame keeps the 50 28 read from the pump instead of the 64 14 a fresh screen
        // sends.
        Pumps.slide(bar(R.id.yisun_dc_dump_frqrenaly_progress), 15);
        assertEquals(Pumps.sent("A0 02 08 13 50 28 19"), Pumps.last(Pumps.first));

        open(1);
        Pumps.idle(1500);
        Pumps.notify(Pumps.first, "A0 82 09 00 12 50 1E 0A");
        // The read sets the range bar itself, so the later frame takes its min from there.
        assertEquals(30, rangeBar().getSelectedMinValue());
        Pumps.slide(bar(R.id.yisun_dc_dump_frqrenaly_progress), 10);
        assertEquals(Pumps.sent("A0 02 08 12 50 1E 0D"), Pumps.last(Pumps.first));
    }

    @Test
    public void aStateLeftStickyIsShownWhenTheScreenOpens() {
        YisunDcDumpBean state = new YisunDcDumpBean();
        state.mode = 1;
        state.frqrenaly = 20;
        state.feedTime = 10;
        state.maxPower = 80;
        state.minPower = 40;
        YisunDcDumpEvent event = new YisunDcDumpEvent();
        event.setDumpBean(state);
        // A sticky event posted before the screen exists is delivered when the screen registers,
        // so it opens already showing this state.
        EventBus.getDefault().postSticky(event);
        try {
            open(1);
            assertEquals("Gyre flow", ((TextView) view(R.id.yisun_dc_dump_mode_txt)).getText().toString());
            assertEquals("4s", bar(R.id.yisun_dc_dump_frqrenaly_progress).getContentDescription());
        } finally {
            // The default EventBus lives for the whole process; removing sticky events keeps this
            // state from reaching later tests.
            EventBus.getDefault().removeAllStickyEvents();
        }
    }

    @Test
    public void aModeEnteredAfterAReadRestoresItsOwnValues() {
        open(1);
        Pumps.idle(1500);
        Pumps.notify(Pumps.first, "A0 82 09 00 13 50 28 14");
        // Into pulse: pulse's own 0.3 s, not the gyre's position read from the pump.
        view(R.id.yisun_dc_dump_mode_next_img).performClick();
        assertEquals("0.3s", bar(R.id.yisun_dc_dump_frqrenaly_progress).getContentDescription());
        // The frame is pulse's fresh one, the same one sent by a step with no read.
        assertEquals(Pumps.sent("A0 02 08 12 64 14 03"), Pumps.last(Pumps.first));
        // Stepping back to gyre brings back the 4s read from the pump.
        view(R.id.yisun_dc_dump_mode_pre_img).performClick();
        assertEquals("4s", bar(R.id.yisun_dc_dump_frqrenaly_progress).getContentDescription());
    }
}

/*
 * Exercises the wave-maker screen against simulated pumps. It covers reading the state from the
 * first pump, blocking the controls while the pump is off or paused, and sending power and pause
 * commands to every pump. Whenever the mode, slider or range bar changes, the screen sends the
 * whole setting frame: mode, max, min and frequency. Frames reach the first pump at once and the
 * others 1.5 s later. Modes step in a ring of six (constant, pulse, gyre, nutrient, tidal swell,
 * random), and each mode keeps its own slider position, so a mode entered sends the value it
 * shows, not the one just left.
 */
package waterpump.yisun.com.yisunwaterpump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import waterpump.yisun.com.yisunwaterpump.command.YisunBleBean;
import waterpump.yisun.com.yisunwaterpump.command.YisunWavemakeBean;
import waterpump.yisun.com.yisunwaterpump.event.YisunWaveMakeEvent;

@RunWith(RobolectricTestRunner.class)
public class YisunWaveMakeActivityTest {
    /**
     * A pause button shows this grey while its pause is active and white otherwise.
     */
    private static final int GREY = Color.parseColor("#848789");
    private YisunWaveMakeActivity activity;

    private void open(int pumpCount) {
        activity = Pumps.open(YisunWaveMakeActivity.class, R.id.yisun_main_wave_make_btn, pumpCount);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * In constant and nutrient the slider shows power as a percentage; in the other modes it shows
     * frequency in seconds.
     */
    private MSeekBar slider() {
        return (MSeekBar) view(R.id.yisun_wave_make_frqrenaly_progress);
    }

    @Test
    public void readsTheFirstPumpAndShowsItsState() {
        open(2);
        Pumps.idle(1500);
        // The state is asked for with A0 82 04 26, and only the first pump receives it.
        assertEquals(Collections.singletonList("A0 82 04 26"), Pumps.frames(Pumps.first));
        assertEquals(Collections.emptyList(), Pumps.frames(Pumps.second));

        // Gyre (mode 3 on the wire), max 80, min 30, frequency 20 on the wire, i.e. 4 s.
        assertTrue(Pumps.notify(Pumps.first, "A0 82 09 00 03 50 1E 14"));
        assertEquals("Gyre wave", text(R.id.yisun_wave_make_mode_txt));
        assertEquals(R.drawable.yisun_wave_make_gyre_mode_img, Pumps.drawableRes(((ImageView) view(R.id.yisun_wave_make_wave_img)).getDrawable()));
        // Wire value 20 lands at position 2 of gyre's 28 and reads 4 s, and the slider's lowest
        // label shows 2 s.
        assertEquals(28, slider().getMax());
        assertEquals(2, slider().getProgress());
        assertEquals("4s", slider().getContentDescription());
        assertEquals("Frequency", text(R.id.yisun_wave_make_frqrenaly_txt));
        assertEquals("2s", text(R.id.yisun_wave_make_frqrenaly_seek_min_txt));
        assertEquals(View.VISIBLE, view(R.id.yisun_wave_make_wave_layout).getVisibility());
        RangeSeekBar<?> range = (RangeSeekBar<?>) ((LinearLayout) view(R.id.yisun_wave_make_range_seekbar_layout)).getChildAt(0);
        // Min 30 and max 80 come from bytes 1E and 50 of the frame.
        assertEquals(30, range.getSelectedMinValue());
        assertEquals(80, range.getSelectedMaxValue());
        // Power byte 00 is neither a pause nor a fault, so power shows on, both pause buttons stay
        // white and no dialog appears.
        assertEquals(R.drawable.yisun_wave_make_power_on_img, Pumps.drawableRes(((ImageView) view(R.id.yisun_wave_make_bottom_power_img)).getDrawable()));
        assertEquals(Color.WHITE, ((TextView) view(R.id.yisun_wave_make_ten_min_pause_txt)).getCurrentTextColor());
        assertEquals(View.GONE, view(R.id.yisun_wave_make_no_touch_layout).getVisibility());
        assertTrue(view(R.id.yisun_wave_make_settings_btn).isEnabled());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        // The state is read once: notifications stop.
        assertFalse(Pumps.notify(Pumps.first, "A0 82 09 00 01 50 00 00"));

        view(R.id.yisun_wave_make_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsAPauseAndADangerReadFromThePump() {
        open(1);
        Pumps.idle(1500);
        // First state byte 1E is the thirty-minute pause, so the overlay covers the controls,
        // settings is disabled and the thirty button turns grey.
        Pumps.notify(Pumps.first, "A0 82 09 1E 01 50 00 00");
        assertEquals("Constant wave", text(R.id.yisun_wave_make_mode_txt));
        // Constant shows its slider as power, so max 80 appears as 80 %.
        assertEquals("80%", slider().getContentDescription());
        assertEquals(View.VISIBLE, view(R.id.yisun_wave_make_no_touch_layout).getVisibility());
        assertFalse(view(R.id.yisun_wave_make_settings_btn).isEnabled());
        assertEquals(GREY, ((TextView) view(R.id.yisun_wave_make_thirty_min_pause_txt)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) view(R.id.yisun_wave_make_ten_min_pause_txt)).getCurrentTextColor());
        // The thirty-minute button ends the pause the pump reported.
        view(R.id.yisun_wave_make_bottom_pause_thirty_layout).performClick();
        // Ending the pause sends 00, the same value that powers the pump on in the last test.
        assertEquals(Pumps.sent("A0 01 05 00"), Pumps.last(Pumps.first));
        assertEquals(View.GONE, view(R.id.yisun_wave_make_no_touch_layout).getVisibility());

        open(1);
        Pumps.idle(1500);
        // FF as the first state byte is read as both a fault and power off.
        Pumps.notify(Pumps.first, "A0 82 09 FF 01 50 00 00");
        assertEquals("The pump reports a fault. Please check it.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(R.drawable.yisun_wave_make_power_off_img, Pumps.drawableRes(((ImageView) view(R.id.yisun_wave_make_bottom_power_img)).getDrawable()));
        // Off as reported: the controls are blocked and the power button turns the pump on.
        assertEquals(View.VISIBLE, view(R.id.yisun_wave_make_no_touch_layout).getVisibility());
        view(R.id.yisun_wave_make_bottom_power_on_off_layout).performClick();
        // With the pump off, the power button sends 00 to turn it on.
        assertEquals(Pumps.sent("A0 01 05 00"), Pumps.last(Pumps.first));
    }

    @Test
    public void aStateLeftStickyIsShownWhenTheScreenOpens() {
        YisunWavemakeBean state = new YisunWavemakeBean();
        // The bean counts modes from 0, so 2 is gyre, one below the 3 it has on the wire. Freq
        // holds seconds, so 4 shows as 4 s, while the wire carries 20.
        state.mode = 2;
        state.freq = 4;
        state.isPowerOn = true;
        YisunWaveMakeEvent event = new YisunWaveMakeEvent();
        event.setWaveMakeBean(state);
        EventBus.getDefault().postSticky(event);
        try {
            open(1);
            assertEquals("Gyre wave", text(R.id.yisun_wave_make_mode_txt));
            assertEquals("4s", slider().getContentDescription());
        } finally {
            // The default bus is shared by the whole process, so this clears the sticky event even
            // when an assertion fails.
            EventBus.getDefault().removeAllStickyEvents();
        }
    }

    @Test
    public void powerAndPauseGoToEveryPump() {
        open(2);
        // The first click powers off: FF goes to both pumps and the controls are blocked.
        view(R.id.yisun_wave_make_bottom_power_on_off_layout).performClick();
        assertEquals(View.VISIBLE, view(R.id.yisun_wave_make_no_touch_layout).getVisibility());
        assertFalse(view(R.id.yisun_wave_make_settings_btn).isEnabled());
        assertEquals(R.drawable.yisun_wave_make_power_off_img, Pumps.drawableRes(((ImageView) view(R.id.yisun_wave_make_bottom_power_img)).getDrawable()));
        // Pause does nothing while the power is off.
        view(R.id.yisun_wave_make_bottom_pause_ten_layout).performClick();
        // The second click powers back on with 00; the pause pressed while off left no frame.
        view(R.id.yisun_wave_make_bottom_power_on_off_layout).performClick();
        assertEquals(View.GONE, view(R.id.yisun_wave_make_no_touch_layout).getVisibility());

        // A ten-minute pause sends 0A and blocks the controls again.
        view(R.id.yisun_wave_make_bottom_pause_ten_layout).performClick();
        assertEquals(GREY, ((TextView) view(R.id.yisun_wave_make_ten_min_pause_txt)).getCurrentTextColor());
        assertEquals(View.VISIBLE, view(R.id.yisun_wave_make_no_touch_layout).getVisibility());
        // Pressing the same pause again ends it with 00 instead of starting it anew.
        view(R.id.yisun_wave_make_bottom_pause_ten_layout).performClick();
        assertEquals(Color.WHITE, ((TextView) view(R.id.yisun_wave_make_ten_min_pause_txt)).getCurrentTextColor());
        assertTrue(view(R.id.yisun_wave_make_settings_btn).isEnabled());
        // The thirty-minute pause sends 1E.
        view(R.id.yisun_wave_make_bottom_pause_thirty_layout).performClick();
        assertEquals(GREY, ((TextView) view(R.id.yisun_wave_make_thirty_min_pause_txt)).getCurrentTextColor());

        // Six clicks give five frames on each pump; the pause pressed while off is the one
        // missing.
        for (cn.com.heaton.blelibrary.ble.BleDevice pump : Arrays.asList(Pumps.first, Pumps.second)) {
            assertEquals(Arrays.asList("A0 01 05 FF A5", "A0 01 05 00 A6", "A0 01 05 0A B0", "A0 01 05 00 A6", "A0 01 05 1E C4"),
                    Pumps.frames(pump));
        }
    }

    @Test
    public void settingsSendsThePhoneTimeAndOpensTheSchedule() {
        open(2);
        Calendar now = Calendar.getInstance();
        view(R.id.yisun_wave_make_settings_btn).performClick();
        assertEquals(1, Pumps.frames(Pumps.first).size());
        // The year is split into its high and low bytes, and Calendar months count from 0, hence
        // the +1; only this date prefix is compared.
        String date = String.format("A0 04 0B %02X %02X %02X %02X", now.get(Calendar.YEAR) >> 8, now.get(Calendar.YEAR) & 0xFF,
                now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
        assertTrue(Pumps.frames(Pumps.first).get(0).startsWith(date));
        // The second pump, neither first nor synced, gets it 1.5 s later.
        assertEquals(0, Pumps.frames(Pumps.second).size());
        Pumps.idle(1500);
        assertEquals(Pumps.frames(Pumps.first).subList(0, 1), Pumps.frames(Pumps.second));

        Intent timer = shadowOf(activity).getNextStartedActivity();
        assertEquals(YisunWaveMakeTimerActivity.class.getName(), timer.getComponent().getClassName());
        // Both pumps are handed on to the schedule screen in the connect_address_extra list.
        ArrayList<YisunBleBean> pumps = timer.getParcelableArrayListExtra("connect_address_extra");
        assertEquals(2, pumps.size());
    }
    private RangeSeekBar<?> rangeBar() {
        return (RangeSeekBar<?>) ((LinearLayout) view(R.id.yisun_wave_make_range_seekbar_layout)).getChildAt(0);
    }

    @Test
    public void modeStepsSendTheWholeSettingFrame() {
        open(2);
        // One step forward from constant is pulse, whose starting position reads 0.3 s.
        view(R.id.yisun_wave_make_mode_next_img).performClick();
        assertEquals("Pulse wave", text(R.id.yisun_wave_make_mode_txt));
        assertEquals("0.3s", slider().getContentDescription());
        // Pulse: max 100 and min 20 from its range bar, frequency 0.3 s.
        assertEquals(Collections.singletonList(Pumps.sent("A0 02 08 02 64 14 03")), Pumps.frames(Pumps.first));
        // The second pump has nothing yet and gets the same frame only after 1.5 s.
        assertEquals(Collections.emptyList(), Pumps.frames(Pumps.second));
        Pumps.idle(1500);
        assertEquals(Pumps.frames(Pumps.first).subList(0, 1), Pumps.frames(Pumps.second));

        view(R.id.yisun_wave_make_mode_next_img).performClick();
        assertEquals("Gyre wave", text(R.id.yisun_wave_make_mode_txt));
        // Gyre's 2 s goes on the wire times five.
        assertEquals(Pumps.sent("A0 02 08 03 64 14 0A"), Pumps.last(Pumps.first));
        // Two steps back go from gyre through pulse to constant.
        view(R.id.yisun_wave_make_mode_pre_img).performClick();
        view(R.id.yisun_wave_make_mode_pre_img).performClick();
        assertEquals("Constant wave", text(R.id.yisun_wave_make_mode_txt));
        // Constant's untouched slider sends power 00, and min and frequency are 00 as well.
        assertEquals(Pumps.sent("A0 02 08 01 00 00 00"), Pumps.last(Pumps.first));
    }

    @Test
    public void aModeEnteredSendsItsOwnShownFrequency() {
        open(1);
        // Position 50 is constant's power; the next mode must not pick it up.
        Pumps.slide(slider(), 50);
        // Into random from constant: random's own position, not constant's 50.
        view(R.id.yisun_wave_make_mode_pre_img).performClick();
        assertEquals("Random wave", text(R.id.yisun_wave_make_mode_txt));
        assertEquals("Frequency", text(R.id.yisun_wave_make_frqrenaly_txt));
        // Random's own untouched position sends 03, which is 0.3 s.
        assertEquals(Pumps.sent("A0 02 08 06 64 14 03"), Pumps.last(Pumps.first));
        Pumps.slide(slider(), 7);
        view(R.id.yisun_wave_make_mode_next_img).performClick();
        // From random one step reaches constant, and four more pass pulse, gyre and nutrient to
        // tidal swell.
        for (int i = 0; i < 4; i++) {
            view(R.id.yisun_wave_make_mode_next_img).performClick();
        }
        assertEquals("Tidal swell", text(R.id.yisun_wave_make_mode_txt));
        Pumps.slide(slider(), 30);
        // Into random from tidal: 1.0 s, random's saved position 7.
        view(R.id.yisun_wave_make_mode_next_img).performClick();
        assertEquals("1.0s", slider().getContentDescription());
        // In pulse and random each position adds a tenth of a second to 0.3 s, so position 7 is
        // 1.0 s and goes out as 0A.
        assertEquals(Pumps.sent("A0 02 08 06 64 14 0A"), Pumps.last(Pumps.first));

        // From random two steps reach constant and then pulse, where position 5 means 0.8 s.
        view(R.id.yisun_wave_make_mode_next_img).performClick();
        view(R.id.yisun_wave_make_mode_next_img).performClick();
        Pumps.slide(slider(), 5);
        view(R.id.yisun_wave_make_mode_next_img).performClick();
        // Back from gyre to pulse: pulse's 0.8 s, not gyre's frequency.
        view(R.id.yisun_wave_make_mode_pre_img).performClick();
        assertEquals("0.8s", slider().getContentDescription());
        // Pulse's 0.8 s goes out in tenths, as 08.
        assertEquals(Pumps.sent("A0 02 08 02 64 14 08"), Pumps.last(Pumps.first));
    }

    @Test
    public void sliderReleaseAndRangeBarSendTheSettingFrame() {
        open(2);
        // Releasing constant's slider at 60 sends 3C as max, with min and frequency 00.
        Pumps.slide(slider(), 60);
        assertEquals(Collections.singletonList(Pumps.sent("A0 02 08 01 3C 00 00")), Pumps.frames(Pumps.first));
        Pumps.idle(1500);
        assertEquals(Pumps.frames(Pumps.first).subList(0, 1), Pumps.frames(Pumps.second));

        view(R.id.yisun_wave_make_mode_next_img).performClick();
        Pumps.drag(rangeBar(), 0, 0.5f);
        assertEquals(60, rangeBar().getSelectedMinValue());
        // The drag leaves the selected minimum at 60, which goes out as 3C while pulse's max stays
        // 64.
        assertEquals(Pumps.sent("A0 02 08 02 64 3C 03"), Pumps.last(Pumps.first));
        Pumps.idle(1500);
        assertEquals(Pumps.sent("A0 02 08 02 64 3C 03"), Pumps.last(Pumps.second));
    }

    @Test
    public void steppingBackFromRandomKeepsEachModesPosition() {
        open(1);
        // One step back from constant is random.
        view(R.id.yisun_wave_make_mode_pre_img).performClick();
        Pumps.slide(slider(), 7);
        // Random's position 7 is kept while the screen steps back to tidal swell and then to
        // nutrient.
        view(R.id.yisun_wave_make_mode_pre_img).performClick();
        // Nutrient shows its own 50 %, not random's position.
        view(R.id.yisun_wave_make_mode_pre_img).performClick();
        assertEquals("50%", slider().getContentDescription());
        // Two steps forward return to random, still at 7, so it reads 1.0 s and sends 0A.
        view(R.id.yisun_wave_make_mode_next_img).performClick();
        view(R.id.yisun_wave_make_mode_next_img).performClick();
        assertEquals("1.0s", slider().getContentDescription());
        assertEquals(Pumps.sent("A0 02 08 06 64 14 0A"), Pumps.last(Pumps.first));
    }
}

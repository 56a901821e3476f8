/*
 * Tests the wave-maker schedule screen, which stores time segments in shared preferences under
 * WAVE_MAKE_TIME_INDEX_1 onwards. Each entry holds mode, start, end, max, min and frequency
 * separated by commas, and last_end_time records where the next added segment starts. The tests
 * cover drawing segments on a 24-hour time line, and adding, editing, selecting and removing
 * segments with the keys kept contiguous. They also send the schedule to every pump as eight slot
 * frames 300 ms apart and read eight slots back from the first pump to replace what was stored.
 * Stored modes count from 0, while frames carry the mode plus one.
 */
package waterpump.yisun.com.yisunwaterpump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.heaton.blelibrary.ble.BleDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import waterpump.yisun.com.yisunwaterpump.command.YisunWaveMakeTimeBean;
import waterpump.yisun.com.yisunwaterpump.event.YisunWaveMakeTimerEvent;

@RunWith(RobolectricTestRunner.class)
public class YisunWaveMakeTimerActivityTest {
    /**
     * Mode 0 (constant) from 08:00 to 10:00 at power 60, with min and frequency 0.
     */
    private static final String CONSTANT_8_TO_10 = "0,08:00,10:00,60,0,0";
    /**
     * Mode 1 (pulse) from 12:30 to 14:00, max 80, min 30, frequency 10.
     */
    private static final String PULSE_1230_TO_14 = "1,12:30,14:00,80,30,10";
    private static final String CONSTANT_20_TO_22 = "0,20:00,22:00,50,0,0";
    /** The two segments, then six blank slots, as each pump receives them. */
    private static final List<String> EIGHT_SLOTS = Arrays.asList("A0 03 0D 01 08 00 0A 00 01 3C 00 00 00",
            "A0 03 0D 02 0C 1E 0E 00 02 50 1E 0A 64",
            "A0 03 0D 03 FF FF FF FF FF FF FF FF AB",
            "A0 03 0D 04 FF FF FF FF FF FF FF FF AC",
            "A0 03 0D 05 FF FF FF FF FF FF FF FF AD",
            "A0 03 0D 06 FF FF FF FF FF FF FF FF AE",
            "A0 03 0D 07 FF FF FF FF FF FF FF FF AF",
            "A0 03 0D 08 FF FF FF FF FF FF FF FF B0");
    private SharedPreferences sp;
    private YisunWaveMakeTimerActivity activity;

    @Before
    public void setUp() {
        // This is the same preferences file the screen reads, so entries written here become the
        // segments it loads.
        sp = RuntimeEnvironment.getApplication().getSharedPreferences("yisun_water_pump_share", 0);
    }

    private void openWithTwoSegments(int pumpCount) {
        // commit writes synchronously, so the entries are in place before the screen reads them.
        sp.edit().putString("WAVE_MAKE_TIME_INDEX_1", CONSTANT_8_TO_10).putString("WAVE_MAKE_TIME_INDEX_2", PULSE_1230_TO_14).commit();
        activity = Pumps.openTimer(pumpCount);
        Pumps.idle(1000);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private RelativeLayout timeLine() {
        return (RelativeLayout) view(R.id.yisun_wave_make_timer_time_line_relative);
    }

    private MSeekBar slider() {
        return (MSeekBar) view(R.id.yisun_wave_make_timer_frqrenaly_progress);
    }

    private String dialogTime(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** Opens a picker of the time dialog, picks a time and confirms it. */
    private void pick(Dialog timeDialog, int layoutId, int hour, int minute) {
        // Clicking the layout opens a TimePickerDialog, which becomes the latest dialog;
        // confirming it passes the time back to the segment dialog.
        timeDialog.findViewById(layoutId).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void savedSegmentsAreDrawnOnTheTimeLine() {
        openWithTwoSegments(1);
        assertEquals(2, timeLine().getChildCount());
        // The line's width is spread over the 1440 minutes of a day; a positive value shows that
        // layout has run.
        float perMinute = timeLine().getWidth() / (24 * 60f);
        assertTrue(perMinute > 0);
        RelativeLayout.LayoutParams first = (RelativeLayout.LayoutParams) timeLine().getChildAt(0).getLayoutParams();
        // 08:00 is 480 minutes in, and the segment lasts 120 minutes.
        assertEquals((int) (8 * 60 * perMinute), first.leftMargin);
        assertEquals((int) (120 * perMinute), first.width);
        RelativeLayout.LayoutParams second = (RelativeLayout.LayoutParams) timeLine().getChildAt(1).getLayoutParams();
        // 12:30 is 750 minutes from midnight, and the pulse segment lasts 90 minutes.
        assertEquals((int) (750 * perMinute), second.leftMargin);
        assertEquals((int) (90 * perMinute), second.width);
        // The first segment's settings are in the controls.
        assertEquals("Constant wave", text(R.id.yisun_wave_make_timer_mode_txt));
        // Constant shows its slider as power, so the first segment's 60 appears as 60 %.
        assertEquals("60%", slider().getContentDescription());

        view(R.id.yisun_wave_make_timer_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void addStoresASegmentWithTheCurrentModesValues() {
        activity = Pumps.openTimer(1);
        // Pulse is one step after constant; position 7 is pulse's 1.0 s, which is stored as 10.
        view(R.id.yisun_wave_make_timer_mode_next_img).performClick();
        assertEquals("Pulse wave", text(R.id.yisun_wave_make_timer_mode_txt));
        slider().setProgress(7);

        view(R.id.yisun_wave_make_timer_add_img).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With nothing stored, a new segment defaults to 00:00 to 02:00.
        assertEquals("00:00", dialogTime(R.id.yisun_wave_make_timer_start_time));
        assertEquals("02:00", dialogTime(R.id.yisun_wave_make_timer_end_time));
        dialog.findViewById(R.id.yisun_wave_make_timer_save_btn).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, timeLine().getChildCount());
        // Stored as mode 1, the two times, pulse's range of 100 and 20, and frequency 10.
        assertEquals("1,00:00,02:00,100,20,10", sp.getString("WAVE_MAKE_TIME_INDEX_1", ""));
        // last_end_time follows the new segment's end, so the next add starts there.
        assertEquals("02:00", sp.getString("last_end_time", ""));
    }

    @Test
    public void pickersKeepTheirBoundsAndAnEndNotAfterTheStartIsRefused() {
        activity = Pumps.openTimer(1);
        view(R.id.yisun_wave_make_timer_add_img).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The first segment is saved as 00:00 to 02:30.
        pick(dialog, R.id.yisun_wave_make_end_time_layout, 2, 30);
        dialog.findViewById(R.id.yisun_wave_make_timer_save_btn).performClick();

        view(R.id.yisun_wave_make_timer_add_img).performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("02:30", dialogTime(R.id.yisun_wave_make_timer_start_time));
        // A start before the last segment's end is moved up to it, with a notice.
        pick(dialog, R.id.yisun_wave_make_start_time_layout, 1, 10);
        // Picking 01:10 is refused, and the start stays at 02:30.
        assertEquals("02:30", ((TextView) dialog.findViewById(R.id.yisun_wave_make_timer_start_time)).getText().toString());
        assertEquals("The start can't be before the end of the last segment",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // An end before the start is moved up to the start.
        pick(dialog, R.id.yisun_wave_make_end_time_layout, 1, 0);
        assertEquals("02:30", ((TextView) dialog.findViewById(R.id.yisun_wave_make_timer_end_time)).getText().toString());

        ShadowAlertDialog.reset();
        // Start and end are both 02:30 now, so save refuses with an alert and the dialog stays
        // open.
        dialog.findViewById(R.id.yisun_wave_make_timer_save_btn).performClick();
        assertEquals("The end time must be after the start time", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(dialog.isShowing());
        assertEquals(1, timeLine().getChildCount());
        // Nothing is written under the second key.
        assertEquals("", sp.getString("WAVE_MAKE_TIME_INDEX_2", ""));
    }

    @Test
    public void selectingASegmentLoadsItAndSaveStoresTheControlsIntoIt() {
        openWithTwoSegments(1);
        // With no segment selected, both edit and save only show a toast.
        view(R.id.yisun_wave_make_timer_bean_edit_btn).performClick();
        assertEquals("Choose a time segment first", ShadowToast.getTextOfLatestToast());
        // Resetting the toast shadow ensures the next assertion sees the save button's own toast.
        ShadowToast.reset();
        view(R.id.yisun_wave_make_timer_bean_save_btn).performClick();
        assertEquals("Choose a time segment first", ShadowToast.getTextOfLatestToast());

        // Selecting the second segment loads pulse with frequency 10, shown as 1.0 s, and
        // highlights only that segment.
        timeLine().getChildAt(1).performClick();
        assertEquals("Pulse wave", text(R.id.yisun_wave_make_timer_mode_txt));
        assertEquals("1.0s", slider().getContentDescription());
        assertEquals(R.drawable.yisun_wave_make_time_view_bg_select, Pumps.drawableRes(timeLine().getChildAt(1).getBackground()));
        assertEquals(R.drawable.yisun_wave_make_time_view_bg, Pumps.drawableRes(timeLine().getChildAt(0).getBackground()));
        // The arrows step through the segments and wrap around.
        view(R.id.yisun_wave_make_timer_next_img).performClick();
        // Next from the last of the two segments wraps around to the first.
        assertEquals("Constant wave", text(R.id.yisun_wave_make_timer_mode_txt));
        view(R.id.yisun_wave_make_timer_pre_img).performClick();
        assertEquals("Pulse wave", text(R.id.yisun_wave_make_timer_mode_txt));

        view(R.id.yisun_wave_make_timer_bean_edit_btn).performClick();
        assertEquals("12:30", dialogTime(R.id.yisun_wave_make_timer_start_time));
        assertEquals("14:00", dialogTime(R.id.yisun_wave_make_timer_end_time));
        // Cancel closes the dialog and leaves the segment's times unchanged.
        ShadowDialog.getLatestDialog().findViewById(R.id.yisun_wave_make_timer_cancel_btn).performClick();

        // Position 10 in pulse is stored as 13, three more, just as 7 became 10 in the add test;
        // only the selected segment's entry changes.
        slider().setProgress(10);
        view(R.id.yisun_wave_make_timer_bean_save_btn).performClick();
        assertEquals("Segment saved", ShadowToast.getTextOfLatestToast());
        assertEquals(CONSTANT_8_TO_10, sp.getString("WAVE_MAKE_TIME_INDEX_1", ""));
        assertEquals("1,12:30,14:00,80,30,13", sp.getString("WAVE_MAKE_TIME_INDEX_2", ""));
    }

    @Test
    public void aSegmentEditedInTheDialogIsTheOneSaveStoresInto() {
        openWithTwoSegments(1);
        timeLine().getChildAt(1).performClick();
        view(R.id.yisun_wave_make_timer_bean_edit_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Saving in the edit dialog moves the end to 15:00 in place rather than adding a third
        // segment.
        pick(dialog, R.id.yisun_wave_make_end_time_layout, 15, 0);
        dialog.findViewById(R.id.yisun_wave_make_timer_save_btn).performClick();

        slider().setProgress(10);
        view(R.id.yisun_wave_make_timer_bean_save_btn).performClick();
        assertEquals("1,12:30,15:00,80,30,13", sp.getString("WAVE_MAKE_TIME_INDEX_2", ""));
        assertFalse(sp.contains("WAVE_MAKE_TIME_INDEX_3"));
    }

    @Test
    public void steppingBackFromRandomKeepsEachModesPosition() {
        activity = Pumps.openTimer(1);
        view(R.id.yisun_wave_make_timer_mode_pre_img).performClick();
        slider().setProgress(7);
        // Random's position 7 is kept while the screen steps back to tidal swell and then to
        // nutrient.
        view(R.id.yisun_wave_make_timer_mode_pre_img).performClick();
        // Nutrient shows its own 50 %, not random's position.
        view(R.id.yisun_wave_make_timer_mode_pre_img).performClick();
        assertEquals("50%", slider().getContentDescription());
        // Two steps forward return to random, still at 7, which reads 1.0 s.
        view(R.id.yisun_wave_make_timer_mode_next_img).performClick();
        view(R.id.yisun_wave_make_timer_mode_next_img).performClick();
        assertEquals("1.0s", slider().getContentDescription());
    }

    @Test
    public void minusRemovesTheSelectedOrTheLastSegmentAndKeepsTheKeysInStep() {
        // A third segment, 20:00 to 22:00, is stored before opening.
        sp.edit().putString("WAVE_MAKE_TIME_INDEX_3", CONSTANT_20_TO_22).commit();
        openWithTwoSegments(1);
        assertEquals(3, timeLine().getChildCount());
        timeLine().getChildAt(0).performClick();
        // Removing the selected first segment moves each later entry down one key, so INDEX_1 is
        // not left empty.
        view(R.id.yisun_wave_make_timer_plus_img).performClick();
        assertEquals(2, timeLine().getChildCount());
        assertEquals(PULSE_1230_TO_14, sp.getString("WAVE_MAKE_TIME_INDEX_1", ""));
        assertEquals(CONSTANT_20_TO_22, sp.getString("WAVE_MAKE_TIME_INDEX_2", ""));
        assertFalse(sp.contains("WAVE_MAKE_TIME_INDEX_3"));
        // The removed segment is no longer selected.
        view(R.id.yisun_wave_make_timer_bean_save_btn).performClick();
        assertEquals("Choose a time segment first", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        view(R.id.yisun_wave_make_timer_bean_edit_btn).performClick();
        assertEquals("Choose a time segment first", ShadowToast.getTextOfLatestToast());

        // Without a selection the last one goes.
        view(R.id.yisun_wave_make_timer_plus_img).performClick();
        // With no selection the last entry is removed, and last_end_time falls back to the end of
        // the one left, 14:00.
        assertEquals(1, timeLine().getChildCount());
        assertEquals(PULSE_1230_TO_14, sp.getString("WAVE_MAKE_TIME_INDEX_1", ""));
        assertFalse(sp.contains("WAVE_MAKE_TIME_INDEX_2"));
        assertEquals("14:00", sp.getString("last_end_time", ""));
    }

    @Test
    public void operationSendsTheScheduleAsEightSlots300MsApart() {
        openWithTwoSegments(1);
        view(R.id.yisun_wave_make_timer_operation_btn).performClick();
        // The first slot goes out at once.
        assertEquals(Arrays.asList("A0 03 0D 01 08 00 0A 00 01 3C 00 00 00"), slots());
        // The second slot needs a full 300 ms: after 299 ms it has not gone out.
        Pumps.idle(299);
        assertEquals(1, slots().size());
        Pumps.idle(1);
        assertEquals(2, slots().size());
        Pumps.idle(5000);
        // After seven gaps of 300 ms all eight slots are out; slots 3 to 8 carry FF in every
        // field.
        assertEquals(EIGHT_SLOTS, slots());
    }

    @Test
    public void everyPumpGetsItsOwnEightSlots() {
        // The first pump at once, the other two, neither first nor synced, 1.5 s later.
        openWithTwoSegments(3);
        view(R.id.yisun_wave_make_timer_operation_btn).performClick();
        // Five seconds covers the 1.5 s wait for the other pumps plus the 2.1 s that a chain of
        // eight slots takes.
        Pumps.idle(5000);
        for (BleDevice pump : Arrays.asList(Pumps.first, Pumps.second, Pumps.third)) {
            assertEquals(EIGHT_SLOTS, slots(pump));
        }
    }

    @Test
    public void aSecondSendRestartsThePumpsSlots() {
        openWithTwoSegments(1);
        view(R.id.yisun_wave_make_timer_operation_btn).performClick();
        // 600 ms lets out slots 1 to 3, at 0, 300 and 600 ms.
        Pumps.idle(600);
        view(R.id.yisun_wave_make_timer_operation_btn).performClick();
        // Slots 1-3, then slot 1 anew; the first send's chain goes no further.
        Pumps.idle(300);
        // Three frames from the first send, then slot 1 again at the click and slot 2 300 ms
        // later; the old chain's slot 4 never appears.
        assertEquals(5, slots().size());
        Pumps.idle(5000);
        List<String> expected = new ArrayList<>(EIGHT_SLOTS.subList(0, 3));
        expected.addAll(EIGHT_SLOTS);
        assertEquals(expected, slots());
    }

    @Test
    public void segmentsReadBackReplaceAndAreStoredEachUnderItsKey() {
        activity = Pumps.openTimer(1);
        // After 2 s only the read request has gone out.
        Pumps.idle(2000);
        assertEquals(Arrays.asList("A0 83 04 27"), Pumps.frames(Pumps.first));
        for (int i = 1; i <= 8; i++) {
            // Segment i: constant wave from (3i-3):00 to (3i-1):00 at 40 + 5i percent.
            assertTrue(Pumps.notify(Pumps.first, String.format("A0 83 0D %02X %02X 00 %02X 00 01 %02X 00 00", i, 3 * i - 3, 3 * i - 1, 40 + 5 * i)));
            // Idling lets the screen send its request for the next segment before the next reply
            // is fed in.
            Pumps.idle(0);
        }
        // Each segment but the last asked for the next; then notifications stop.
        assertEquals(8, Pumps.frames(Pumps.first).size());
        // Eight frames are the first request plus seven asks for the next segment; a ninth reply
        // is refused.
        assertFalse(Pumps.notify(Pumps.first, "A0 83 0D 01 00 00 01 00 01 32 00 00"));
        assertEquals(8, timeLine().getChildCount());
        for (int i = 1; i <= 8; i++) {
            // Read-back times are stored unpadded and the wire's mode 01 becomes 0; for example,
            // segment 1 is stored as 0,0:0,2:0,45,0,0.
            assertEquals("0," + (3 * i - 3) + ":0," + (3 * i - 1) + ":0," + (40 + 5 * i) + ",0,0", sp.getString("WAVE_MAKE_TIME_INDEX_" + i, ""));
        }

        // A new screen loads the eight stored entries, and the eighth shows its 80 %.
        activity = Pumps.openTimer(1);
        Pumps.idle(1000);
        assertEquals(8, timeLine().getChildCount());
        timeLine().getChildAt(7).performClick();
        assertEquals("80%", slider().getContentDescription());
    }

    @Test
    public void blankSlotsReadBackAreNoSegmentsAndOlderKeysGo() {
        // Keys 3 and 4 exist beforehand, so the test can show that a shorter read-back deletes
        // them.
        sp.edit().putString("WAVE_MAKE_TIME_INDEX_3", CONSTANT_20_TO_22).putString("WAVE_MAKE_TIME_INDEX_4", CONSTANT_20_TO_22).commit();
        openWithTwoSegments(1);
        Pumps.idle(1000);
        // One segment, then seven blank slots as a send pads them.
        Pumps.notify(Pumps.first, "A0 83 0D 01 08 00 0A 00 01 3C 00 00");
        for (int i = 2; i <= 8; i++) {
            Pumps.notify(Pumps.first, String.format("A0 83 0D %02X FF FF FF FF FF FF FF FF", i));
            Pumps.idle(0);
        }
        // Blank FF slots make no segment, and keys 2 to 8 are all removed.
        assertEquals(1, timeLine().getChildCount());
        assertEquals("0,8:0,10:0,60,0,0", sp.getString("WAVE_MAKE_TIME_INDEX_1", ""));
        for (int i = 2; i <= 8; i++) {
            assertFalse(sp.contains("WAVE_MAKE_TIME_INDEX_" + i));
        }
        assertFalse(Pumps.notify(Pumps.first, "A0 83 0D 01 00 00 01 00 01 32 00 00"));

        activity = Pumps.openTimer(1);
        Pumps.idle(1000);
        assertEquals(1, timeLine().getChildCount());
    }

    @Test
    public void aSegmentLeftStickyIsReadWhenTheScreenOpens() {
        YisunWaveMakeTimeBean segment = new YisunWaveMakeTimeBean();
        // Although it carries index 8, the sticky segment is stored under INDEX_1 when it is the
        // only one.
        segment.index = 8;
        segment.mode = 0;
        segment.maxPower = 60;
        segment.startTime = "8:0";
        segment.endTime = "10:0";
        YisunWaveMakeTimerEvent event = new YisunWaveMakeTimerEvent();
        event.setIndex(8);
        event.setWaveMakeTimeBean(segment);
        EventBus.getDefault().postSticky(event);
        try {
            activity = Pumps.openTimer(1);
            // Running only the work already queued, with no delay, is enough for the sticky
            // segment to be stored.
            Pumps.idle(0);
            assertEquals("0,8:0,10:0,60,0,0", sp.getString("WAVE_MAKE_TIME_INDEX_1", ""));
            assertEquals(1, timeLine().getChildCount());
        } finally {
            // The default bus is shared by the whole process, so this clears the sticky event even
            // when an assertion fails.
            EventBus.getDefault().removeAllStickyEvents();
        }
    }

    private List<String> slots() {
        return slots(Pumps.first);
    }

    /**
     * Keeps only frames starting A0 03 0D, dropping the read request and any other frame the pump
     * received.
     */
    private List<String> slots(BleDevice pump) {
        List<String> slots = new ArrayList<>();
        for (String frame : Pumps.frames(pump)) {
            if (frame.startsWith("A0 03 0D")) {
                slots.add(frame);
            }
        }
        return slots;
    }
}

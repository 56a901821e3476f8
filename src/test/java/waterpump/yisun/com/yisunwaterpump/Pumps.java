package waterpump.yisun.com.yisunwaterpump;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.BleDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The test side of the stand-in pumps: puts pumps in range, opens a screen the way the start screen
 * does, reads the frames each pump received and has a pump send a notify frame.
 */
final class Pumps {
    static BleDevice first;
    static BleDevice second;
    static BleDevice third;
    private static final List<ActivityController<?>> sOpened = new ArrayList<>();

    /** Puts one, two or three pumps in range; screens opened before stop receiving the pumps' state. */
    static void putInRange(int count) {
        for (ActivityController<?> controller : sOpened) {
            if (EventBus.getDefault().isRegistered(controller.get())) {
                EventBus.getDefault().unregister(controller.get());
            }
        }
        sOpened.clear();
        Ble.getInstance().clearPumps();
        first = Ble.getInstance().putInRange("C4:7F:51:00:00:01", "Pump 1");
        second = count > 1 ? Ble.getInstance().putInRange("C4:7F:51:00:00:02", "Pump 2") : null;
        third = count > 2 ? Ble.getInstance().putInRange("C4:7F:51:00:00:03", "Pump 3") : null;
    }

    static <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        sOpened.add(controller);
        return controller;
    }

    /** Starts MainActivity, taps one of its controls and starts the screen it opens. */
    static <T extends Activity> T open(Class<T> screen, int controlId, int pumpCount) {
        putInRange(pumpCount);
        MainActivity main = start(MainActivity.class, null).get();
        main.findViewById(controlId).performClick();
        return start(screen, shadowOf(main).getNextStartedActivity()).get();
    }

    /** Opens the wave maker's schedule through its settings button. */
    static YisunWaveMakeTimerActivity openTimer(int pumpCount) {
        YisunWaveMakeActivity wave = open(YisunWaveMakeActivity.class, R.id.yisun_main_wave_make_btn, pumpCount);
        wave.findViewById(R.id.yisun_wave_make_settings_btn).performClick();
        Intent intent = shadowOf(wave).getNextStartedActivity();
        idle(1500);
        for (BleDevice pump : Ble.getInstance().getConnetedDevices()) {
            pump.getWrittenFrames().clear();
        }
        return start(YisunWaveMakeTimerActivity.class, intent).get();
    }

    static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** The frames a pump received, as "A0 82 04 26", oldest first. */
    static List<String> frames(BleDevice pump) {
        List<String> frames = new ArrayList<>();
        for (byte[] frame : pump.getWrittenFrames()) {
            frames.add(hex(frame));
        }
        return frames;
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(sb.length() > 0 ? " " : "").append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** These bytes and their checksum, the low byte of their sum. */
    static byte[] frame(String hex) {
        String[] parts = hex.split(" ");
        byte[] frame = new byte[parts.length + 1];
        int sum = 0;
        for (int i = 0; i < parts.length; i++) {
            frame[i] = (byte) Integer.parseInt(parts[i], 16);
            sum += frame[i] & 0xFF;
        }
        frame[parts.length] = (byte) sum;
        return frame;
    }

    /** A frame as written: these bytes and their checksum, as "A0 02 08 01 3C 00 00 E7". */
    static String sent(String hex) {
        return hex(frame(hex));
    }

    /** The pump sends these bytes and their checksum, as its reply would arrive. */
    static boolean notify(BleDevice pump, String hex) {
        return Ble.getInstance().sendNotify(pump, frame(hex));
    }

    /** The last frame the pump received. */
    static String last(BleDevice pump) {
        List<String> frames = frames(pump);
        return frames.isEmpty() ? null : frames.get(frames.size() - 1);
    }

    /** The user moves a slider to progress and lets go. */
    static void slide(SeekBar bar, int progress) {
        bar.setProgress(progress);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        listener.onStopTrackingTouch(bar);
    }

    /** Lays out the window that holds the view at 320x470 px. */
    static void layOut(View view) {
        view.getRootView().measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        view.getRootView().layout(0, 0, 320, 470);
    }

    /** The user drags the range bar's thumb nearest fromX (0..1 of the bar) to toX and lets go. */
    static void drag(View bar, float fromX, float toX) {
        layOut(bar);
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX * bar.getWidth(), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX * bar.getWidth(), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX * bar.getWidth(), y, 0));
    }

    /** The resource a view's image or background was made from. */
    static int drawableRes(android.graphics.drawable.Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    private Pumps() {
    }
}

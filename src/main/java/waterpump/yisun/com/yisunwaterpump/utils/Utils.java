package waterpump.yisun.com.yisunwaterpump.utils;

import android.widget.TextView;

import java.util.Locale;

public class Utils {

    /**
     * Minutes as shown in front of "min": 30 gives "30".
     */
    public static String formatTime(int minutes) {
        return String.valueOf(minutes);
    }

    /**
     * One decimal, with a dot whatever the phone's language: 1.0000001f gives "1.0", 0.3f gives "0.3".
     */
    public static String formatFloat(float value) {
        return String.format(Locale.US, "%.1f", value);
    }

    /**
     * True when the end time is after the start time. Both views hold "HH:mm".
     */
    public static boolean timeIsNormal(TextView start, TextView end) {
        return toMinutes(end.getText().toString()) > toMinutes(start.getText().toString());
    }

    /**
     * Two digits: 7 gives "07", 12 gives "12".
     */
    public static String getFormatInt(int value) {
        return String.format(Locale.US, "%02d", value);
    }

    private static int toMinutes(String time) {
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }
}

/*
 * Hosts a 20..100 integer range bar in a plain activity. Values set from code are clamped without
 * a report. Each drag reports once, with the thumbs kept in range and never crossing.
 */
package waterpump.yisun.com.yisunwaterpump;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RangeSeekBarTest {

    @Test
    public void thumbsStayInRangeAndApartAndOnlyTheUserIsReported() {
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        LinearLayout holder = new LinearLayout(activity);
        activity.setContentView(holder);
        RangeSeekBar<Integer> bar = new RangeSeekBar<>(20, 100, activity);
        holder.addView(bar);
        final List<String> reported = new ArrayList<>();
        bar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> rangeBar, Integer minValue, Integer maxValue) {
                reported.add(minValue + "-" + maxValue);
            }
        });

        // 10 lies below the absolute minimum and is stored as 20.
        bar.setSelectedMinValue(10);
        bar.setSelectedMaxValue(60);
        assertEquals(20, (int) bar.getSelectedMinValue());
        assertEquals(60, (int) bar.getSelectedMaxValue());
        assertEquals(0, reported.size());

        // The min thumb dragged past the max one stops there; the max thumb is taken where it is.
        Pumps.drag(bar, 0, 0.9f);
        // Both thumbs now sit at 60, so a touch at the right edge picks max; the midpoint maps to
        // 20 + 0.5 × 80 = 60 at any width, so max stays 60.
        Pumps.drag(bar, 1, 0.5f);
        assertEquals(List.of("60-60", "60-60"), reported);
        // Dragging past the right end clamps max to 100.
        Pumps.drag(bar, 1, 1.2f);
        assertEquals("60-100", reported.get(2));
    }
}

/*
 * Positions are kept as doubles and mapped linearly between value and pixel, with both ends inset
 * by the thumb radius so whole circles fit. The generic type matters only for the absolute ends
 * and for turning the doubles back into results. A touch-down picks the thumb the gesture moves,
 * and each move clamps it against the absolute ends and the other thumb. The lift reports the
 * final pair. Drawing uses the same mapping, so setters and drags only need to invalidate.
 */
package waterpump.yisun.com.yisunwaterpump;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that selects a range [min, max] inside [absoluteMin, absoluteMax]. The user
 * drags the thumb nearest the finger; the listener is told when the finger lifts. Values set from
 * code are only kept inside the absolute range and do not call the listener.
 */
public class RangeSeekBar<T extends Number> extends View {
    private static final int NONE = 0, MIN = 1, MAX = 2;
    private final T mAbsoluteMin;
    private final T mAbsoluteMax;
    /**
     * Selected ends in value units; they start at the absolute ends, so a new bar selects
     * everything.
     */
    private double mSelectedMin;
    private double mSelectedMax;
    /**
     * Which thumb the current gesture moves; set on down, cleared on up and cancel.
     */
    private int mDragging = NONE;
    private final float mDensity;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Grey until setTextColor switches it to white.
     */
    private int mTextColor = Color.GRAY;
    private OnRangeSeekBarChangeListener<T> mListener;

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    public RangeSeekBar(T absoluteMin, T absoluteMax, Context context) {
        super(context);
        mAbsoluteMin = absoluteMin;
        mAbsoluteMax = absoluteMax;
        mSelectedMin = absoluteMin.doubleValue();
        mSelectedMax = absoluteMax.doubleValue();
        mDensity = context.getResources().getDisplayMetrics().density;
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        mListener = listener;
    }

    public T getSelectedMinValue() {
        return toValue(mSelectedMin);
    }

    public T getSelectedMaxValue() {
        return toValue(mSelectedMax);
    }

    public void setSelectedMinValue(T value) {
        // On a 20..100 bar, 10 is stored as 20.
        mSelectedMin = clamp(value.doubleValue());
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        mSelectedMax = clamp(value.doubleValue());
        invalidate();
    }

    /**
     * The values are shown in grey until the user has chosen a range; then in white.
     */
    public void setTextColor() {
        mTextColor = Color.WHITE;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on a disabled bar lets the touch go to other views.
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float minX = valueToScreen(mSelectedMin);
                float maxX = valueToScreen(mSelectedMax);
                // On thumbs that lie together, the side of the finger decides.
                boolean nearMin = minX == maxX ? x < minX : Math.abs(x - minX) < Math.abs(x - maxX);
                // Otherwise the nearer thumb wins, and an exact tie goes to max: with thumbs at
                // 100 and 200 px and the finger at 150, max moves.
                mDragging = nearMin ? MIN : MAX;
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the gesture while a thumb is
                    // dragged.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Moving on down too means a tap alone jumps the chosen thumb to the finger.
                moveThumb(x);
                break;
            case MotionEvent.ACTION_MOVE:
                moveThumb(x);
                break;
            case MotionEvent.ACTION_UP:
                moveThumb(x);
                // Reported once per gesture, on lift, after the final position is applied; moves
                // never call the listener.
                if (mDragging != NONE && mListener != null) {
                    mListener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
                }
                mDragging = NONE;
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture keeps the values reached so far but reports nothing.
                mDragging = NONE;
                break;
        }
        // Consuming every event keeps the following move and up events coming to this view.
        return true;
    }

    private void moveThumb(float x) {
        // Touches outside the track clamp to the ends first; with no thumb chosen, only a redraw
        // happens.
        double value = clamp(screenToValue(x));
        // A thumb stops at the other one, so min never passes max.
        if (mDragging == MIN) {
            mSelectedMin = Math.min(value, mSelectedMax);
        } else if (mDragging == MAX) {
            mSelectedMax = Math.max(value, mSelectedMin);
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 200 dp by 48 dp unless the parent's spec fixes or caps the size.
        setMeasuredDimension(resolveSize((int) (200 * mDensity), widthMeasureSpec),
                resolveSize((int) (48 * mDensity), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The track sits at 65% of the height, leaving room above it for the value text.
        float lineY = getHeight() * 0.65f;
        float minX = valueToScreen(mSelectedMin);
        float maxX = valueToScreen(mSelectedMax);
        mPaint.setStrokeWidth(4 * mDensity);
        mPaint.setColor(Color.DKGRAY);
        // The grey track spans every position a thumb centre can take; the blue segment covers the
        // selection.
        canvas.drawLine(thumbRadius(), lineY, getWidth() - thumbRadius(), lineY, mPaint);
        mPaint.setColor(Color.rgb(0x33, 0xB5, 0xE5));
        canvas.drawLine(minX, lineY, maxX, lineY, mPaint);
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(minX, lineY, thumbRadius(), mPaint);
        canvas.drawCircle(maxX, lineY, thumbRadius(), mPaint);
        mPaint.setColor(mTextColor);
        // The text baseline sits 4 dp above the thumb circles; values come through the getters, so
        // integer bars show whole numbers.
        float textY = lineY - thumbRadius() - 4 * mDensity;
        canvas.drawText(String.valueOf(getSelectedMinValue()), minX, textY, mPaint);
        canvas.drawText(String.valueOf(getSelectedMaxValue()), maxX, textY, mPaint);
    }

    private float thumbRadius() {
        return 10 * mDensity;
    }

    /**
     * Maps absMin to the thumb radius and absMax to width minus radius: on 20..100 with radius 10
     * and width 320, 60 lands at 10 + 0.5 × 300 = 160.
     */
    private float valueToScreen(double value) {
        double absMin = mAbsoluteMin.doubleValue();
        double normalized = (value - absMin) / (mAbsoluteMax.doubleValue() - absMin);
        return (float) (thumbRadius() + normalized * (getWidth() - 2 * thumbRadius()));
    }

    private double screenToValue(float x) {
        float width = getWidth() - 2 * thumbRadius();
        // Before layout the usable width is zero or less, and any touch reads as absMin; an x
        // outside the track gives a value beyond the ends, which the callers clamp.
        double normalized = width <= 0 ? 0 : (x - thumbRadius()) / width;
        double absMin = mAbsoluteMin.doubleValue();
        return absMin + normalized * (mAbsoluteMax.doubleValue() - absMin);
    }

    private double clamp(double value) {
        return Math.max(mAbsoluteMin.doubleValue(), Math.min(mAbsoluteMax.doubleValue(), value));
    }

    /**
     * Integer bars give whole numbers; any other Number type comes back as a Double.
     */
    @SuppressWarnings("unchecked")
    private T toValue(double value) {
        // Chosen by the absolute minimum's runtime type; Math.round turns 59.6 into 60, not 59.
        if (mAbsoluteMin instanceof Integer) {
            return (T) Integer.valueOf((int) Math.round(value));
        }
        return (T) Double.valueOf(value);
    }
}

/*
 * Keeps the two selected values as ints and draws each at an x position on a track inset by the
 * thumb radius; touches go back through the inverse mapping. A DOWN picks a thumb and holds it in
 * mPressedThumb until UP or CANCEL. Every move goes through the same clamping setters that code
 * calls, and those setters redraw through invalidate. The listener hears either each step of a
 * drag or only its end, depending on setNotifyWhileDragging.
 */
package ca.vallania.nee_vo.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Seek bar with two thumbs that select a range of whole percents between the absolute minimum and
 * maximum. A touch moves the thumb nearest to it; the lower thumb never passes the upper one.
 * Values set in code are not reported to the listener.
 */
public class RangeSeekBar extends View {

    public interface OnRangeSeekBarChangeListener {
        void onRangeSeekBarValuesChanged(RangeSeekBar bar, Number minValue, Number maxValue);
    }

    /**
     * Every selected value stays within these bounds, and the track's two ends stand for them.
     */
    private static final int ABSOLUTE_MIN_VALUE = 5;
    private static final int ABSOLUTE_MAX_VALUE = 95;

    /**
     * A new bar selects the whole range.
     */
    private int mSelectedMinValue = ABSOLUTE_MIN_VALUE;
    private int mSelectedMaxValue = ABSOLUTE_MAX_VALUE;
    /**
     * While false, the listener hears once per gesture, when the finger lifts or the gesture is
     * cancelled.
     */
    private boolean mNotifyWhileDragging = false;
    private OnRangeSeekBarChangeListener mListener;

    /**
     * The thumb being dragged: -1 none, 0 the lower one, 1 the upper one.
     */
    private int mPressedThumb = -1;

    /**
     * Also insets the track at both ends, so a thumb at either bound is drawn whole inside the
     * padding.
     */
    private final float mThumbRadius;
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sizes are in dp scaled by density; at density 3 the thumb radius is 36 px.
        float density = getResources().getDisplayMetrics().density;
        mThumbRadius = 12 * density;

        mLinePaint.setARGB(255, 190, 196, 206);
        mLinePaint.setStrokeWidth(4 * density);
        mRangePaint.setARGB(255, 51, 130, 196);
        mRangePaint.setStrokeWidth(4 * density);
        mThumbPaint.setARGB(255, 51, 130, 196);
    }

    public Number getAbsoluteMinValue() {
        return ABSOLUTE_MIN_VALUE;
    }

    public Number getAbsoluteMaxValue() {
        return ABSOLUTE_MAX_VALUE;
    }

    public Number getSelectedMinValue() {
        return mSelectedMinValue;
    }

    public Number getSelectedMaxValue() {
        return mSelectedMaxValue;
    }

    /**
     * Clamps to ABSOLUTE_MIN_VALUE up to the current max. With max 60, setting 80 gives 60 and
     * setting 2 gives 5. To move a range 40..50 up to 60..80, set the max first, or the min is
     * pinned at 50. intValue truncates, so 40.7 gives 40.
     */
    public void setSelectedMinValue(Number value) {
        mSelectedMinValue = Math.max(ABSOLUTE_MIN_VALUE, Math.min(value.intValue(), mSelectedMaxValue));
        invalidate();
    }

    /**
     * Clamps to the current min up to ABSOLUTE_MAX_VALUE; with min 30, setting 10 gives 30 and 120
     * gives 95.
     */
    public void setSelectedMaxValue(Number value) {
        mSelectedMaxValue = Math.min(ABSOLUTE_MAX_VALUE, Math.max(value.intValue(), mSelectedMinValue));
        invalidate();
    }

    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        mNotifyWhileDragging = notifyWhileDragging;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // Asks for the thumb diameter plus padding so thumbs are not clipped; an exact parent size
        // still wins through resolveSize.
        int height = resolveSize((int) (mThumbRadius * 2) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    private float valueToX(int value) {
        float left = getPaddingLeft() + mThumbRadius;
        float right = getWidth() - getPaddingRight() - mThumbRadius;
        // Linear map. With width 200, no padding and radius 12, the track runs from 12 to 188, so
        // value 50 lands at 12 + 176 * 45 / 90 = 100.
        return left + (right - left) * (value - ABSOLUTE_MIN_VALUE) / (ABSOLUTE_MAX_VALUE - ABSOLUTE_MIN_VALUE);
    }

    private int xToValue(float x) {
        float left = getPaddingLeft() + mThumbRadius;
        float right = getWidth() - getPaddingRight() - mThumbRadius;
        // Before layout the width can be 0; this returns the minimum instead of dividing by zero.
        if (right <= left)
            return ABSOLUTE_MIN_VALUE;
        // Clamping pins touches beyond either end to 5 or 95. In the same geometry, x = 100 gives
        // ratio 0.5 and value 5 + 45 = 50.
        float ratio = Math.max(0, Math.min(1, (x - left) / (right - left)));
        return ABSOLUTE_MIN_VALUE + Math.round(ratio * (ABSOLUTE_MAX_VALUE - ABSOLUTE_MIN_VALUE));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float minX = valueToX(mSelectedMinValue);
        float maxX = valueToX(mSelectedMaxValue);

        // Full track first, then the selected part over it, then both thumbs on top.
        canvas.drawLine(valueToX(ABSOLUTE_MIN_VALUE), y, valueToX(ABSOLUTE_MAX_VALUE), y, mLinePaint);
        canvas.drawLine(minX, y, maxX, y, mRangePaint);
        canvas.drawCircle(minX, y, mThumbRadius, mThumbPaint);
        canvas.drawCircle(maxX, y, mThumbRadius, mThumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar consumes nothing, so the touch goes on to the parent.
        if (!isEnabled())
            return false;

        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float minDistance = Math.abs(x - valueToX(mSelectedMinValue));
                float maxDistance = Math.abs(x - valueToX(mSelectedMaxValue));
                // When both thumbs sit together, the side of the touch picks the one to move.
                if (minDistance < maxDistance || (minDistance == maxDistance && x < valueToX(mSelectedMinValue)))
                    mPressedThumb = 0;
                else
                    mPressedThumb = 1;
                setPressed(true);
                // Keeps a scrolling parent from taking the gesture once a thumb is held.
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                // The chosen thumb jumps to the touch at once, so a tap moves it without a drag.
                moveThumb(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mPressedThumb != -1)
                    moveThumb(x);
                return true;
            // UP applies the final position, then falls into the release steps shared with CANCEL.
            case MotionEvent.ACTION_UP:
                if (mPressedThumb != -1)
                    moveThumb(x);
                // fall through
            case MotionEvent.ACTION_CANCEL:
                if (mPressedThumb != -1) {
                    mPressedThumb = -1;
                    setPressed(false);
                    // With notifyWhileDragging on, moveThumb already reported every step, so
                    // nothing more is sent here.
                    if (!mNotifyWhileDragging)
                        notifyListener();
                }
                return true;
        }
        // Other actions, such as extra pointers, get the default View handling.
        return super.onTouchEvent(event);
    }

    /**
     * The lower thumb dragged past the upper one stops at the upper one's value, because the
     * setters clamp it.
     */
    private void moveThumb(float x) {
        if (mPressedThumb == 0)
            setSelectedMinValue(xToValue(x));
        else
            setSelectedMaxValue(xToValue(x));
        // Reports every step, even when the clamped value did not change.
        if (mNotifyWhileDragging)
            notifyListener();
    }

    private void notifyListener() {
        if (mListener != null)
            mListener.onRangeSeekBarValuesChanged(this, mSelectedMinValue, mSelectedMaxValue);
    }
}

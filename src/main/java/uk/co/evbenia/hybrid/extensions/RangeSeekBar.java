/*
 * Turns touches into two positions between 0 and 1. toNormalized maps a touch x inside the thumb
 * padding, the setters clamp and order the pair, and toScreenX maps back for drawing. The listener
 * hears only through notifyListener. There toValue scales the pair into the absolute range, as
 * Integer when the minimum is an Integer and as Double otherwise.
 */
package uk.co.evbenia.hybrid.extensions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal bar with two thumbs choosing a range between a fixed minimum and maximum. Values
 * are kept normalized (0 to 1) and given to the listener in the type of the minimum.
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    private final T absoluteMin, absoluteMax;
    private double normalizedMin = 0d, normalizedMax = 1d;
    private boolean notifyWhileDragging;
    private OnRangeSeekBarChangeListener<T> listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    /** The thumb being dragged: 0 none, 1 min, 2 max. */
    private int pressedThumb;

    public RangeSeekBar(T absoluteMin, T absoluteMax, Context context) {
        super(context);
        this.absoluteMin = absoluteMin;
        this.absoluteMax = absoluteMax;
        // 12 dp in pixels, e.g. 36 px at density 3. It also sets the track inset and the view
        // height.
        thumbRadius = 12 * context.getResources().getDisplayMetrics().density;
        setFocusable(true);
    }

    public void setNotifyWhileDragging(boolean flag) {
        notifyWhileDragging = flag;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    /** Clamped to 0..1 and never above the max thumb. */
    public void setNormalizedMinValue(double value) {
        // With max at 0.6, a value of 0.8 becomes 0.6, so the thumbs can meet but never cross. A
        // negative value becomes 0.
        normalizedMin = Math.max(0d, Math.min(1d, Math.min(value, normalizedMax)));
        invalidate();
    }

    /** Clamped to 0..1 and never below the min thumb. */
    public void setNormalizedMaxValue(double value) {
        normalizedMax = Math.max(0d, Math.min(1d, Math.max(value, normalizedMin)));
        invalidate();
    }

    private T getSelectedMinValue() {
        return toValue(normalizedMin);
    }

    private T getSelectedMaxValue() {
        return toValue(normalizedMax);
    }

    @SuppressWarnings("unchecked")
    private T toValue(double normalized) {
        double min = absoluteMin.doubleValue();
        // Linear scale: min 10, max 50 and 0.25 give 20. Integer bounds are rounded, so 0.26
        // (20.4) gives 20.
        double value = min + normalized * (absoluteMax.doubleValue() - min);
        if (absoluteMin instanceof Integer) {
            return (T) Integer.valueOf((int) Math.round(value));
        }
        return (T) Double.valueOf(value);
    }

    private float toScreenX(double normalized) {
        // The usable track runs from thumbRadius to width minus thumbRadius, so whole thumbs stay
        // inside the view at 0 and 1.
        return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
    }

    private double toNormalized(float x) {
        double width = getWidth() - 2 * thumbRadius;
        // Before layout, or when the view is narrower than two thumbs, width is zero or less, and
        // 0 is returned instead of dividing by it.
        return width <= 0 ? 0d : Math.max(0d, Math.min(1d, (x - thumbRadius) / width));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width limit the bar takes 200 px. The height is always three thumb radii.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? 200 : MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, (int) (thumbRadius * 3));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getHeight() / 2f;
        paint.setStrokeWidth(thumbRadius / 3);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(thumbRadius, y, getWidth() - thumbRadius, y, paint);
        paint.setColor(Color.rgb(255, 120, 0));
        canvas.drawLine(toScreenX(normalizedMin), y, toScreenX(normalizedMax), y, paint);
        canvas.drawCircle(toScreenX(normalizedMin), y, thumbRadius, paint);
        canvas.drawCircle(toScreenX(normalizedMax), y, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        double x = toNormalized(event.getX());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is taken; on a tie the one that can move that way.
                double toMin = Math.abs(x - normalizedMin), toMax = Math.abs(x - normalizedMax);
                // With both thumbs at 0.4, a touch at 0.2 ties, and since it lies below min the
                // min thumb moves left. A touch at 0.6 takes the max thumb.
                pressedThumb = (toMin < toMax || (toMin == toMax && x < normalizedMin)) ? 1 : 2;
                // Stops a scrolling parent from taking over the drag once a thumb is held.
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through: move the thumb to the touch
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb == 1) setNormalizedMinValue(x);
                else if (pressedThumb == 2) setNormalizedMaxValue(x);
                if (notifyWhileDragging) notifyListener();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release and cancel always notify, so the listener gets the final range even when
                // notifyWhileDragging is off.
                pressedThumb = 0;
                notifyListener();
                return true;
            default:
                return false;
        }
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
        }
    }
}

/*
 * A SeekBar that paints its own rounded track, a highlight segment, and knob and ripple drawables.
 * It lays out horizontally when wider than tall and otherwise vertically, with 0 at the bottom.
 * draw stores the view size and knob centre, and onTouchEvent later reads them to hit-test the
 * knob and to map drags to progress. onTouchEvent never calls SeekBar's own touch handling: drags
 * that start on the knob set the progress, taps step it one unit, and the stored listener is
 * called directly with fromUser true. Middle-pivot mode draws the highlight from the centre
 * instead of from the start.
 */
package com.dalvetec.infinitestudio.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.dalvetec.infinitestudio.R;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;

public class CustomSeekBar extends SeekBar {

    /**
     * Static, so every init overwrites it with 5dp in pixels for all instances. It is the travel
     * along the bar needed before a touch counts as a drag.
     */
    private static float MIN_DISTANCE = 5f;
    private Paint track, highlight, thumb;

    protected int h, w;
    /**
     * The knob centre from the last draw, used by the touch hit test; it is 0,0 until the first
     * draw.
     */
    protected float knobX, knobY;
    private int downX, downY;
    /**
     * move records that the drag threshold was passed in the current gesture; onKnob records that
     * the gesture began on the knob.
     */
    private boolean move;
    private boolean onKnob;

    public SeekBar.OnSeekBarChangeListener listener;

    /**
     * This resource color is replaced in init by ThemeManager's active color.
     */
    private int color_2 = getResources().getColor(R.color.highlight);
    protected KnobDrawable knob = new KnobDrawable();
    protected RippleDrawable ripple = new RippleDrawable();

    private boolean mid = false;

    private int knobSize = (int) getResources().getDimension(R.dimen.slider_knob_size);
    protected int strokeSize = (int) getResources().getDimension(R.dimen.stroke_size);

    public CustomSeekBar(Context context) {
        super(context);
        init();
    }

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected void init()
    {
        MIN_DISTANCE = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                5, getResources().getDisplayMetrics());

        track = new Paint(Paint.ANTI_ALIAS_FLAG);
        track.setStyle(Paint.Style.STROKE);
        track.setStrokeWidth(strokeSize);
        track.setStrokeCap(Paint.Cap.ROUND);
        track.setColor(ThemeManager.getInactiveColor());

        highlight = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlight.setColor(Color.GRAY);
        highlight.setStyle(Paint.Style.STROKE);
        highlight.setStrokeWidth(strokeSize);
        highlight.setStrokeCap(Paint.Cap.ROUND);

        thumb = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumb.set(highlight);
        thumb.setStyle(Paint.Style.FILL);
        color_2 = ThemeManager.getActiveColor();

        // Gaining focus shows the pressed ripple at the knob centre, as a touch on the knob would;
        // losing focus clears it.
        setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    ripple.setHotSpot(knob.getBounds().centerX(), knob.getBounds().centerY());
                    ripple.setState(new int[] { android.R.attr.state_pressed });
                    knob.setState(new int[] { android.R.attr.state_pressed });
                } else {
                    ripple.setState(new int[] { });
                    knob.setState(new int[] { });
                }
            }
        });
    }

    public void draw(Canvas canvas)
    {
        w = getWidth();
        h = getHeight();

        int width = getWidth();
        int height = getHeight();

        int cx = width / 2;
        int cy = height / 2;

        float buffer = knobSize;

        // The track ends knobSize in from each end. For width 400 and knobSize 40 it runs from 40
        // to 360.
        float x1 = knobSize;
        float x2 = width - buffer;

        float y1 = knobSize;
        float y2 = height - buffer;

        float value = (float)getProgress() / getMax();
        // 0 when the value sits at its rest point (0.5 in middle-pivot mode, 0 otherwise) and 1
        // elsewhere.
        float highlightAlpha = value == .5 && mid || value == 0f && !mid ? 0f : 1f;

        highlight.setColor(color_2);
        thumb.setColor(getThumbColor());

        float pivot = knobSize * .5f;
        if(width > height) {
            thumb.setAlpha((int) (highlightAlpha * 255f));
            knobY = cy;
            // For example, with x1=40, x2=360 and value 0.25, knobX is 120.
            knobX = x1 + (x2 - x1) * value;

            // Each side of the track stops pivot short of the knob centre, leaving a gap around
            // the knob; a side too short for the gap is skipped.
            if(knobX - pivot > x1)
                canvas.drawLine(x1, cy, knobX - pivot, cy, track);
            if(knobX + pivot < x2)
                canvas.drawLine(knobX + pivot, cy, x2, cy, track);

            // In middle-pivot mode the highlight joins the centre to the knob on whichever side
            // the knob lies.
            if(mid)
            {
                if (value < 0.5f && knobX + pivot < cx)
                    canvas.drawLine(knobX + pivot, cy, cx, cy, highlight);
                else if (value > 0f && knobX - pivot > cx)
                    canvas.drawLine(cx, cy, knobX - pivot, cy, highlight);
            }
            else
            {
                if (knobX - pivot > x1)
                    canvas.drawLine(x1, cy, knobX - pivot, cy, highlight);
            }
        } else {
            thumb.setAlpha((int) (highlightAlpha * 255f));
            knobX = cx;
            // Vertical bars fill from the bottom up
            knobY = y2 + (y1 - y2) * value;

            if(knobY - pivot > y1)
                canvas.drawLine(cx, y1, cx, knobY - pivot, track);
            if(knobY + pivot < y2)
                canvas.drawLine(cx, knobY + pivot, cx, y2, track);

            if(mid) {
                if (value < 0.5f && knobY - pivot > cy)
                    canvas.drawLine(cx, cy, cx, knobY - pivot, highlight);
                else if (value > 0.5f && knobY + pivot < cy)
                    canvas.drawLine(cx, knobY + pivot, cx, cy, highlight);
            }
            else
            {
                if(knobY + pivot < y2)
                    canvas.drawLine(cx, y2, cx, knobY + pivot, highlight);
            }
        }

        // Checked before drawing; while the ripple is still animating, postInvalidate asks for
        // another frame.
        boolean needsRedraw = ripple.needsRedraw();
        // Both drawables get a square of side 2*knobSize centred on the knob.
        ripple.setBounds(
                (int)(knobX - pivot * 2),
                (int)(knobY - pivot * 2),
                (int)(knobX + pivot * 2),
                (int)(knobY + pivot * 2));
        ripple.draw(canvas);

        knob.setBounds(
                (int)(knobX - pivot * 2),
                (int)(knobY - pivot * 2),
                (int)(knobX + pivot * 2),
                (int)(knobY + pivot * 2));
        knob.draw(canvas);

        if(needsRedraw) postInvalidate();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        w = getWidth();
        h = getHeight();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int x = (int)event.getX();
        int y = (int)event.getY();

        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                move = false;
                if(listener != null)
                    listener.onStartTrackingTouch(this);
                downX = x;
                downY = y;
                // The hit area is a square reaching 1.4 × TOUCH_SIZE from the knob centre on each
                // axis, not a circle.
                onKnob = Math.abs(knobX - downX) < GuideLines.TOUCH_SIZE * 1.4f
                        && Math.abs(knobY - downY) < GuideLines.TOUCH_SIZE * 1.4f;
                if(onKnob) {
                    setPressed(true);
                    ripple.setHotSpot(downX, downY);
                    ripple.setState(new int[]{android.R.attr.state_pressed});
                    knob.setState(new int[]{android.R.attr.state_pressed});
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Only travel along the bar's own axis counts, so a square view never sets move.
                if(w > h && Math.abs(x - downX) > MIN_DISTANCE || h > w && Math.abs(y - downY) > MIN_DISTANCE) {
                    move = true;
                    // Stops scrolling parents from taking over once the gesture is a drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if(move && onKnob)
                {
                    float sx1 = knobSize;
                    float sx2 = w - knobSize;

                    float sy1 = knobSize;
                    float sy2 = h - knobSize;

                    // For example, with w=400 and knobSize=40, x=200 gives 160/320 = 0.5. The
                    // vertical form flips the axis so the bottom maps to 0 and the top to 1.
                    float progress = (x - sx1) / (sx2 - sx1);
                    if(h > w)
                        progress = (y - sy2) / (sy1 - sy2);
                    if(progress < 0f)
                        progress = 0f;
                    if(progress > 1f)
                        progress = 1f;
                    // The int cast truncates, so the value rounds down to the unit below.
                    setUserProgress((int) (progress * getMax()));
                    if(listener != null)
                        listener.onProgressChanged(this, getProgress(), true);
                }
                break;
            case MotionEvent.ACTION_UP:
                this.setPressed(false);
                getParent().requestDisallowInterceptTouchEvent(false);
                ripple.setState(new int[] { });
                knob.setState(new int[] { });
                // A tap with no drag works anywhere on the bar, not only on the knob.
                if(!move)
                {
                    // A tap steps the value one unit toward the touch position
                    float value = (float)getProgress() / getMax();
                    float step = 1f / getMax();
                    float sx1 = knobSize;
                    float sx2 = w - knobSize;

                    float sy1 = knobSize;
                    float sy2 = h - knobSize;

                    float progress = (x - sx1) / (sx2 - sx1);
                    float down = (y - sy2) / (sy1 - sy2);
                    if (h > w)
                        progress = down;

                    // The upward step is stretched by 1.1 so the truncating cast still reaches the
                    // next unit: at max 100 and progress 30, 0.311 × 100 gives 31.1, which becomes
                    // 31. A tap exactly at the current value changes nothing.
                    if (progress < value)
                        progress = value - step;
                    else if (progress > value)
                        progress = value + step * 1.1f;

                    if (progress < 0f)
                        progress = 0f;
                    if (progress > 1f)
                        progress = 1f;
                    setUserProgress((int) (progress * getMax()));
                    if (listener != null)
                        listener.onProgressChanged(this, getProgress(), true);
                }
                // Every UP ends tracking, including taps, so each start from ACTION_DOWN is paired
                // with a stop.
                if(listener != null)
                    listener.onStopTrackingTouch(this);
                break;
            case MotionEvent.ACTION_CANCEL:
                this.setPressed(false);
                getParent().requestDisallowInterceptTouchEvent(false);
                move = false;
                ripple.setState(new int[] { });
                knob.setState(new int[] { });
                if(listener != null)
                    listener.onStopTrackingTouch(this);
                break;
        }

        // Redraws after every event, and returning true keeps the whole gesture in this view.
        invalidate();

        return true;
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener)
    {
        super.setOnSeekBarChangeListener(listener);
        // Kept so onTouchEvent and setUserProgress can call the listener directly.
        this.listener = listener;
    }

    private void setUserProgress(int progress)
    {
        // The touch handler reports the change itself, with fromUser set.
        super.setOnSeekBarChangeListener(null);
        setProgress(progress);
        super.setOnSeekBarChangeListener(listener);
    }

    public void setMiddlePivot(boolean enable)
    {
        // Changes only how the highlight is drawn; the progress is left as it is.
        mid = enable;
        postInvalidate();
    }

    public boolean isMiddlePivot()
    {
        return mid;
    }

    public int getThumbX() {
        // Uses an inset of 14dp plus strokeSize from each end, not the knobSize inset used by
        // draw. On a vertical bar it returns the horizontal centre.
        int buffer = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                28, getResources().getDisplayMetrics()) / 2f);
        float low = strokeSize + buffer;
        float high = w - low;
        float value = (float)getProgress() / getMax();

        if(w > h)
            return (int)(low + (high - low) * value);

        return w / 2;
    }

    public int getThumbY() {
        int buffer = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                28, getResources().getDisplayMetrics()) / 2f);
        float low = strokeSize + buffer;
        float high = h - low;
        float value = (float)getProgress() / getMax();

        if(w > h)
            return h / 2;

        // Vertical bars map progress 0 to the bottom inset and max to the top.
        return (int)(high + (low - high) * value);
    }

    /**
     * The same shader goes on the track and the highlight, so the gradient lines up along the
     * whole bar.
     */
    public void setShader(Shader shader)
    {
        track.setShader(shader);
        highlight.setShader(shader);
    }

    public int getThumbColor()
    {
        return color_2;
    }
}

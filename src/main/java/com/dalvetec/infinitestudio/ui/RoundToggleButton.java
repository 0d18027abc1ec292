/*
 * Draws a switch as a thick rounded track with a knob and a ripple sliding along it. A float
 * progress from 0 to 1 places the knob and blends the track colour from the theme's inactive
 * colour to the highlight colour. A short touch counts as a tap that flips the state; a drag past
 * a threshold moves the knob directly. After either, animateToggle eases progress to 0 or 1 and
 * calls setChecked. setChecked snaps progress to the end value, and the running animator
 * overwrites progress again on later frames. Focus and touch put the knob and ripple into the
 * pressed state.
 */
package com.dalvetec.infinitestudio.ui;

import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Switch;

import com.dalvetec.infinitestudio.R;

public class RoundToggleButton extends Switch {

    private Paint track;
    private float progress;
    /**
     * These resource reads run after the super constructor and before init, which depends on
     * strokeSize.
     */
    private int highlightColor = getResources().getColor(R.color.highlight);
    private int knobSize = (int) getResources().getDimension(R.dimen.switch_knob_size);
    private int strokeSize = (int) getResources().getDimension(R.dimen.stroke_size);
    private KnobDrawable knob = new KnobDrawable();
    protected RippleDrawable ripple = new RippleDrawable();
    /**
     * Dragging 200 px moves progress by a full 1.0.
     */
    private static final float MAX_DISTANCE = 200F;
    /**
     * A horizontal move of more than 20 px turns a tap into a drag.
     */
    private static final float MIN_DISTANCE = 20F;
    private int downX;
    private float startProgress;
    private boolean click;
    private ValueAnimator animator;

    public RoundToggleButton(Context context) {
        super(context);
        init();
    }

    public RoundToggleButton(Context context, AttributeSet attrs){
        super(context, attrs);
        init();
    }

    private void init(){
        track = new Paint(Paint.ANTI_ALIAS_FLAG);
        track.setStyle(Paint.Style.STROKE);
        track.setStrokeWidth(strokeSize);
        track.setStrokeCap(Paint.Cap.ROUND);
        setChecked(false);
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // On focus the ripple is centred on the knob, since there is no touch point.
                if(b){
                    ripple.setHotSpot(knob.getBounds().centerX(), knob.getBounds().centerY());
                    ripple.setState(new int[]{android.R.attr.state_pressed});
                    knob.setState(new int[]{android.R.attr.state_pressed});
                }else{
                    ripple.setState(new int[0]);
                    knob.setState(new int[0]);
                }
            }
        });
    }

    @Override
    public void draw(Canvas canvas) {

        int w = getWidth();
        int h = getHeight();
        int cx = w / 2;
        int cy = h / 2;
        // The first value of startX only feeds endX, so the track length is always 2 *
        // selectorSize - strokeSize, aligned to the right edge. Example with knobSize 40,
        // strokeSize 4 and width 200: selectorSize is 20, endX is 156, startX is 120 and distance
        // is 36.
        int selectorSize = (int) (knobSize * 0.5f);
        int startX = selectorSize * 2;

        int endX = w - startX - strokeSize;
        startX = endX - selectorSize * 2 + strokeSize;
        int distance = endX - startX;
        float dist = progress * distance;
        float calX = startX + dist;
        int calY = cy;

        int colorA = ThemeManager.getInactiveColor();
        int colorB = highlightColor;
        int aR = Color.red(colorA);
        int aG = Color.green(colorA);
        int aB = Color.blue(colorA);
        int aA = Color.alpha(colorA);
        int bR = Color.red(colorB);
        int bG = Color.green(colorB);
        int bB = Color.blue(colorB);
        int bA = Color.alpha(colorB);
        // The square root makes the colour change faster early on: at progress 0.25 the blend is
        // already 0.5.
        float calP = (float) Math.pow(progress, 0.5);
        int alpha = (int)(aA + (bA - aA) * (calP));
        int red = (int)(aR + (bR - aR) * (calP));
        int green = (int)(aG + (bG - aG) * (calP));
        int blue = (int)(aB + (bB - aB) * (calP));
        int calculatedColor = Color.argb(alpha, red, green, blue);

        track.setColor(calculatedColor);
        // Each draw overrides the strokeSize width set in init with 80% of the knob size.
        track.setStrokeWidth(knobSize * 0.8f);

        Path path = new Path();
        path.moveTo(startX, cy);
        path.lineTo(startX + distance, cy);
        canvas.drawPath(path, track);

        // needsRedraw is read before drawing. When it is true another frame is posted so the
        // ripple keeps animating.
        boolean needsInvlidate = ripple.needsRedraw();

        // The ripple and the knob share a square of side 4 * selectorSize centred on the knob's
        // position.
        ripple.setBounds((int) (calX - selectorSize * 2), (int) (calY - selectorSize * 2), (int) (calX + selectorSize * 2), (int) (calY + selectorSize * 2));
        ripple.draw(canvas);

        knob.setBounds((int) (calX - selectorSize * 2), (int) (calY - selectorSize * 2), (int) (calX + selectorSize * 2), (int) (calY + selectorSize * 2));
        knob.draw(canvas);

        if(needsInvlidate){
            postInvalidate();
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        // This colour becomes the checked end of the track blend. No redraw is requested.
        highlightColor = color;
    }

    public void animateToggle(final boolean checked){

        float from = progress;
        // from is taken from the current position, so the animation starts where the knob is, even
        // mid-drag. The animator runs 0 to 1 and maps to from + p * delta. Example: from 0.7
        // towards checked gives delta 0.3, and p = 0.5 gives 0.85.
        float delta = (checked == true ? 1 : 0) - from;

        // Cancelling the old animator stops two update listeners writing progress at once.
        if(animator != null){ animator.cancel(); }
        animator = ValueAnimator.ofObject(new FloatEvaluator(), 0, 1);
        animator.setDuration(200);
        animator.setInterpolator(new DecelerateInterpolator(2));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float p = (float) valueAnimator.getAnimatedValue();
                progress = from + ((p) * delta);
                postInvalidate();
            }
        });
        animator.start();

        setChecked(checked);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                click = true;
                downX = x;
                // Stopping a running animation lets a drag start from the knob's current place.
                if(animator != null){ animator.cancel(); }
                startProgress = progress;
                knob.setState(new int[]{android.R.attr.state_pressed});
                setPressed(true);
                ripple.setHotSpot(downX, y);
                ripple.setState(new int[]{android.R.attr.state_pressed});
                break;
            case MotionEvent.ACTION_MOVE:

                // Example: startProgress 0 and a drag of 120 px right gives mi 120, which is over
                // 20, so it becomes a drag. progress becomes 0.6, and release animates to checked.
                // Once click is false it stays false until the next ACTION_DOWN.
                float dist = (x - downX) / MAX_DISTANCE;

                int mi = (int) Math.abs(x - downX);

                if(click && mi > MIN_DISTANCE){
                    click = false;
                }

                if(!click){
                    progress = startProgress;
                    progress += dist;
                    if(progress < 0){ progress = 0; }
                    if(progress > 1){ progress = 1; }
                }

                break;
            case MotionEvent.ACTION_UP:
                setPressed(false);
                // A tap flips the state whatever the knob's position.
                if(click){
                    animateToggle(!isChecked());
                }else if(progress < .5f){
                    animateToggle(false);
                }else{
                    animateToggle(true);
                }
                knob.setState(new int[0]);
                ripple.setState(new int[0]);
                break;
            // A cancelled gesture is never treated as a tap; the knob settles at the nearer end.
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if(progress < .5f){
                    animateToggle(false);
                }else{
                    animateToggle(true);
                }
                knob.setState(new int[0]);
                ripple.setState(new int[0]);
                break;
        }

        // super is not called, so the platform switch's own drag and click handling are bypassed.
        // Returning true keeps the whole gesture coming to this view.
        invalidate();

        return true;
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // This snaps the knob with no animation, and init calls it to start unchecked.
        if(checked){
            progress = 1;
        }else{
            progress = 0;
        }
        postInvalidate();
    }

}

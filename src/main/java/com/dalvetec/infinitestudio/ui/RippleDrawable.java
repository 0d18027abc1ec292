/*
 * Stateful drawable that draws a translucent oval growing from a hotspot while its host is
 * pressed, focused or hovered, optionally over a filled background circle. onStateChange detects
 * when such a state first appears or last disappears and starts a 600 ms animation driving the
 * ripple and alpha fields. draw turns those two values into the oval's size and opacity, and hover
 * shows the full-size oval at a fifth of the opacity. Each animation frame sets needsRedraw and
 * invalidates itself.
 */
package com.dalvetec.infinitestudio.ui;

import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.dalvetec.infinitestudio.utils.UsefulMethods;

public class RippleDrawable extends StateListDrawable implements Drawable.Callback {
	
	/**
	 * Static, so once clipPath throws on a canvas, every instance stops clipping.
	 */
	private static boolean clip = true;
	
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private boolean down = false;
	
	private int startAlpha = 40;
	private int restAlpha = 20;
	
	private float ripple = 0;
	private boolean hovering;
	private float alpha = 1;
	private float hotSpotX;
	private float hotSpotY;
	
	private Paint background;
	
	private boolean needsRedraw;
	
	private RectF oval = new RectF();
	
	private Interpolator decel = new DecelerateInterpolator(1f);
	
	private ValueAnimator animator;
	
	public RippleDrawable() {
		paint.setColor(Color.GRAY);
	}
	
	@Override
	protected boolean onStateChange(int[] stateSet) {
		int[] states = getState();
		// Remembers whether the previous state was hovered; a press clears it so the release fades
		// at full strength rather than the hover's fifth.
		boolean isHovered = hovering;
		hovering = false;
		boolean hasState = false;
		for (int state : states) {
			
			if (state == android.R.attr.state_pressed) {
				hasState = true;
				isHovered = false;
			}
			
			if (state == android.R.attr.state_focused) {
				hasState = true;
			}
			
			if (state == android.R.attr.state_hovered) {
				hasState = true;
				hovering = true;
			}
		}
		
		boolean fadeOutHover = !hovering && isHovered;
		
		// Only the edges count: an animation starts when the first of these states appears and a
		// fade when the last one goes, not on changes between them.
		if (hasState && !down) {
			startRipple(hovering);
			down = true;
		} else if (!hasState && down) {
			fadeOut(fadeOutHover);
			down = false;
		}
		
		return super.onStateChange(stateSet);
	}

	private void startRipple(final boolean hovering) {
		// A press grows the oval from its small size at full alpha; a hover shows it at full size
		// and animates alpha up from 0.
		if (!hovering) alpha = 1f;
		else ripple = 1f;
		if (animator != null) animator.cancel();
		animator = ValueAnimator.ofObject(new FloatEvaluator(), 0, 1);
		animator.setInterpolator(decel);
		animator.setDuration(600);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {		
			@Override
			public void onAnimationUpdate(ValueAnimator a) {
				float value = (Float) a.getAnimatedValue();
				if (hovering) alpha = value;
				else ripple = value;
				
				needsRedraw = true; 
				invalidateSelf();
			}
		});
		animator.start();
	}
	
	/**
	 * Animates alpha from 1, or from the hover's .2 after a hover, to 0 and leaves ripple as it is,
	 * so the oval keeps drawing at zero alpha.
	 */
	private void fadeOut(final boolean fadeOutHover) {
		if (animator != null) animator.cancel();
		animator = ValueAnimator.ofObject(new FloatEvaluator(), 0, 1);
		animator.setDuration(600);
		animator.setInterpolator(new DecelerateInterpolator(1f));
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {		
			@Override
			public void onAnimationUpdate(ValueAnimator a) {
				float value = (Float) a.getAnimatedValue();
				value = 1-value;
				alpha = fadeOutHover ? value * .2f : value;
				needsRedraw = true;
				invalidateSelf();
			}
		});
		animator.start();
	}
	
	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		
		needsRedraw = false;
		
		if (bounds == null) return;
		
		if (background != null) {
			// Background circle radius is 40 percent of the shorter side.
			float maxRad = Math.min(bounds.width(), bounds.height()) * .4f;
			canvas.drawCircle(bounds.centerX(), bounds.centerY(), maxRad, background); 
		}
		
		// ripple stays 0 until the first press or hover, so nothing more is drawn before then.
		if (ripple == 0) return;
		
		float x = hotSpotX;
		float y = hotSpotY;
		
		// Distance from the hotspot to the farthest corner of the bounds.
		float maxDistance = (float) Math.max(UsefulMethods.dist(x, y, bounds.left, bounds.top), 
      							Math.max(UsefulMethods.dist(x, y, bounds.right, bounds.top), 
      							Math.max(UsefulMethods.dist(x, y, bounds.right, bounds.bottom), 
          						UsefulMethods.dist(x, y, bounds.left, bounds.bottom))));
		
		// For 100 x 100 bounds with the hotspot at the centre, the corner distance is 70.7 and the
		// diameter 200; the oval's half-width is radius / 2, so it grows from 40 at ripple 0 to
		// 100 at ripple 1 and then covers every corner.
		float diameter = (float) (2f * (1f * maxDistance) / (Math.sqrt(2f) / 2f));
		
		float radius = diameter * .4f;
		
		radius += diameter * .6f * ripple;
		
		oval.set(x - radius / 2, y - radius / 2, x + radius / 2, y + radius / 2);
		
		int current = paint.getColor();
		// Sets the colour's alpha to restAlpha, which drawColor below uses for the pressed fill.
		paint.setAlpha(restAlpha);
        	Path circle = new Path();
            float cx = bounds.exactCenterX();
            float cy = bounds.exactCenterY();
            circle.addCircle(cx, cy, Math.max(bounds.width(), bounds.height()) / 2f, Path.Direction.CW);
            
            // Clips to a circle on the bounds' centre with half the longer side as radius;
            // restoreToCount undoes it.
            int saveCount = canvas.save();
            if (clip) {
	            try {
	            	canvas.clipPath(circle);
	            } catch (Exception e) {
	            	clip = false;
	            }
            }
            
            if (down) {
		 		canvas.drawColor(paint.getColor());
		 	}
            
            float a = alpha;
            if (hovering) {
            	a *= .2f;
            }
            
            // Opacity falls from startAlpha 40 to restAlpha 20 as the ripple grows, times alpha:
            // ripple 0.5 at alpha 1 gives 30, and a finished hover gives 20 * 0.2 = 4.
            paint.setAlpha((int) ((startAlpha + (restAlpha - startAlpha) * ripple) * a));
		 	//draw ripple animation
		 	canvas.drawOval(oval, paint);
            
            canvas.restoreToCount(saveCount);
	}
	
	/**
	 * Set by each animation frame and cleared at the start of draw, so it shows that a frame was
	 * invalidated and not yet drawn.
	 */
	boolean needsRedraw() {
		return needsRedraw;
	}

	@Override
	public int getOpacity() {
		return 0;
	}

	@Override
	public void invalidateDrawable(Drawable who) {
		
	}

	@Override
	public boolean isStateful() {
		return true;
	}

	@Override
	public void scheduleDrawable(Drawable who, Runnable what, long when) {
		
	}

	@Override
	public void setAlpha(int alpha) {
		
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		
	}

	@Override
	public void unscheduleDrawable(Drawable who, Runnable what) {
		
	}
	
	/**
	 * Centre of the ripple, in the same coordinates as the bounds.
	 */
	public void setHotSpot (float x, float y) {
		hotSpotX = x;
		hotSpotY = y;
	}
	
	public void setBackgroundColor(int color) {
		// Transparent removes the background circle rather than drawing it invisibly.
		if (color == Color.TRANSPARENT) {
			background = null;
		} else {
			background = new Paint(Paint.ANTI_ALIAS_FLAG);
			background.setColor(color);
		}
	}
	
}

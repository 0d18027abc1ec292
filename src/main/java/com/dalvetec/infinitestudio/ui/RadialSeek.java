/*
 * Circular seek control that draws its progress as an arc growing from the bottom of a ring both
 * ways, with the number in the centre, and changes that progress by dragging. A drag must first
 * pass a distance threshold. onTouchEvent then picks one mode (sweep, horizontal, vertical, or a
 * free drag handed to an OnOutListener) and keeps it until the finger lifts. Clicks and long
 * presses go through the overridden listener setters, so the constructor's handlers toggle the
 * active state or open a numeric entry dialog. draw builds its paints lazily on the first frame
 * with a non-zero size, and setScaleValue animates the ring's size.
 */
package com.dalvetec.infinitestudio.ui;

import android.animation.Animator;
import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.view.GestureDetectorCompat;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.SeekBar;

import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.PathTracer;
import com.dalvetec.infinitestudio.interpolators.AccelInterpolator;
import com.dalvetec.infinitestudio.interpolators.Interpolator;
import com.dalvetec.infinitestudio.sketchbook.Camera;

public class RadialSeek extends CustomSeekBar implements GestureDetector.OnGestureListener {
	
	/**
	 * Values of pullCase, the drag mode fixed once a drag passes MIN_DISTANCE; FREE means the
	 * movement goes to outListener instead of changing progress.
	 */
	private static final int VERTICAL = 0;
	private static final int HORIZONTAL = 1;
	private static final int SWEEP = 2;
	private static final int FREE = 3;
	
	private static final float MAX_DISTANCE = 500;
	
	private final float MIN_SCALE = 0.8f;
	/**
	 * Drag threshold in pixels (40dp), compared against the finger offset after it is multiplied
	 * by getMax()/100.
	 */
	private final float MIN_DISTANCE = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 
	        40, getResources().getDisplayMetrics());
	
	private int w;
	private int h;
	
	private GestureDetectorCompat mDetector;
	
	private Paint paint;
	private Paint trackPaint;
	private Paint notActivePaint;
	private Paint arrowPaint;
	private Paint fadePaint;
	private Paint backPaint;
	private Paint textPaint;
	private Paint fadePaint2;
	
	private PathTracer arrow; 
	
	private float downAngle;
	private float prevAngle;
	private int downX;
	private int downY;
	private int startProgress;
	public int previousX;
	public int previousY;
	/**
	 * True once the current drag has passed the threshold and chosen a pullCase; cleared on up and
	 * cancel.
	 */
	private boolean out;
	/**
	 * When true, progress outside 0..max is folded back in with abs and modulo instead of clamped.
	 */
	private boolean mod = false;
	private Interpolator interp = new AccelInterpolator(.6f);
	private OnOutListener outListener;
	private int pullCase = 0;
	
	private int minValue;
	
	private boolean longPressed = false;
	private boolean click;
	private OnSeekBarChangeListener listener;
	private OnClickListener clickListener;
    private OnLongClickListener longClickListener;
    
    private boolean active = true;
    private boolean toggable = false;
    
    private boolean verticalable = true;
    private boolean horizontalable = true;
    private boolean sweepable = false;
    
    private float sweepAngle;
    private float sweepRange;
    private float sweepRadius;
    int trackColor = Color.GRAY;
    /**
     * Multiplier on the ring radius and text size, animated by setScaleValue and starting at
     * MIN_SCALE.
     */
    float scaleValue = MIN_SCALE;
    private ValueAnimator animator;
    
    private boolean drawText = true;

	public RadialSeek(Context context, AttributeSet attrs) {
		super(context, attrs);
		active = true;
		setupListeners();
	}
	
	public RadialSeek(Context context) {
		super(context);
		active = true;
		setupListeners();
	}
	
	/**
	 * Both listeners land in clickListener and longClickListener through the overridden setters,
	 * and are called from onTouchEvent and onLongPress rather than by View's own click handling; a
	 * click flips active when toggable, otherwise it opens the edit dialog.
	 */
	private void setupListeners() {
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (toggable) {
					active = !active;
				} else {
					launchEditDialog();
				}
			}
		});
		setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				launchEditDialog();
				return true;
			}
		});
		if (getContentDescription() != null) {
			ToolTips.setup(this);
		}
	}
	
	@Override
	public void draw(Canvas canvas) {
		w = getWidth();
		h = getHeight();
		// init reads w, so paints are built only once the view has a size; until then the frame is
		// skipped and another draw is asked for every 50 ms.
		if (paint == null) {
			if (w <= 0 || h <= 0) {
				postInvalidateDelayed(50);
				return;
			}
			init();
		}
		
		float value = getProgress();
		float max = getMax();
		float percent = value / max;
		
		// Drawing uses a square of the smaller side, anchored at the top-left corner.
		w = h = Math.min(w, h);
		int padding = getPaddingLeft();
		// For a 100 px square with 20 px left padding and scaleValue 0.8 the radius is (50 - 10) *
		// 0.8 = 32.
		float radius = ((w / 2) - (padding / 2)) * scaleValue;
		RectF bounds = new RectF(
				(w / 2) - radius, (h / 2) - radius, (w / 2) + radius, (h / 2) + radius);
		
		canvas.drawOval(bounds, backPaint);
		canvas.drawOval(bounds, fadePaint2);
		
		// The arc is centred on the bottom of the ring (90 degrees): at 50 percent it starts at
		// 180 and sweeps back to 0, covering the lower half, and at 100 percent it closes the full
		// circle.
		float startAngle = (180 * percent) + 90;
		float sweepAngle = -360 * percent;
		
		canvas.drawArc(bounds, startAngle, sweepAngle, false, fadePaint);
		
		if (drawText) {
			if (active) {
				textPaint.setAlpha(255);
			} else {
				textPaint.setAlpha(50);
			}
			// Text size follows the ring; subtracting half of ascent plus descent centres the
			// digits vertically.
			textPaint.setTextSize(0.25f * w * scaleValue);
			canvas.drawText(""+getProgress(), w / 2, (h / 2) - ((textPaint.descent() + textPaint.ascent()) / 2), textPaint);
		}
	}

	@Override
	protected void init() {
		Resources resources = getResources();
		float strokeThin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
		        1, resources.getDisplayMetrics());
		float strokeRegular = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
		        2, resources.getDisplayMetrics());
		
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(trackColor);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTypeface(TypefaceManager.getTypeface(getContext(), "roboto.ttf"));
		
		arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		arrowPaint.setColor(Color.rgb(20, 20, 20));
		// Integer division of w, so the arrow's half-width is a whole number of pixels, one
		// eighteenth of the side.
		float thirdW = w / 18;
		arrow = new PathTracer();
		arrow.moveTo(-thirdW, -thirdW / 2);
		arrow.lineTo(0, thirdW / 2);
		arrow.lineTo(thirdW, -thirdW / 2);
		arrow.close();
		
		backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		backPaint.setColor(Color.GRAY);
		backPaint.setAlpha(0);
		
		notActivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		notActivePaint.setStyle(Paint.Style.STROKE);
		notActivePaint.setStrokeWidth(strokeRegular);
		notActivePaint.setColor(Color.GRAY);
		
		fadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fadePaint.setStyle(Paint.Style.STROKE);
		fadePaint.setStrokeWidth(strokeRegular);
		fadePaint.setColor(trackColor);
		
		// Copies fadePaint's stroke and colour; the low alpha gives the faint full ring under the
		// progress arc.
		fadePaint2 = new Paint(fadePaint);
		fadePaint2.setAlpha(40);
		
		trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setStrokeWidth(strokeThin);
		trackPaint.setColor(Color.rgb(20, 20, 20));
		
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeRegular);
		paint.setColor(Color.GRAY);
		paint.setShadowLayer(2, 0, 0, Color.GRAY);
	}
	
	public void setToggable(boolean value) {
		this.toggable = value;
	}
	
	public void setHorizontalable(boolean value) {
		this.horizontalable = value;
	}
	
	public void setVerticalable(boolean value) {
		this.verticalable = value;
	}
	
	public boolean getActive() {
		return active;
	}
	
	public void setActive(boolean value) {
		this.active = value;
		invalidate();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector is created on first touch; only events it does not consume reach the drag
		// handling below.
		if (mDetector == null) {
			mDetector = new GestureDetectorCompat(getContext(), this);
			mDetector.setIsLongpressEnabled(true);
		}
		if (!mDetector.onTouchEvent(event)) {
			int curX = (int) event.getX();
			int curY = (int) event.getY();
			
			previousX = (int) event.getX();
			previousY = (int) event.getY();
			int[] loc = new int[2];
			getLocationInWindow(loc);
			// Touch point in window coordinates shifted up by Camera.titleBarHeight; these are the
			// values the OnOutListener receives.
			int lamdbaX = (int) (event.getX() + loc[0]);
			int lamdbaY = (int) ((int) (event.getY() + loc[1]) - Camera.titleBarHeight);
	
			float dX;
			float dY;
		
			// Line from the anchor point to the current finger position; sweep mode measures its
			// angle and length.
			Line pullline = new Line(downX, downY, curX, curY);
			
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				setPressed(true);
				click = true;
				
				downX = curX;
				downY = curY;
				startProgress = getProgress();
				// Resets the mode left from the previous gesture, so a plain press is not treated
				// as FREE on release.
				pullCase = VERTICAL;
				break;
			case MotionEvent.ACTION_UP: 
				setPressed(false);
				// pullCase becomes FREE only when outListener is set, so a listener is present
				// here.
				if (pullCase == FREE) outListener.onOutEnded();
				else if (active && listener != null) listener.onStopTrackingTouch(this);
				// click survives only if the drag never passed the threshold, and a long press
				// stops the release from also firing a click.
				if (click && clickListener != null && !longPressed) {
					playSoundEffect(android.view.SoundEffectConstants.CLICK);
					clickListener.onClick(this);
				}
				longPressed = false;
				out = false;
				break;
			case MotionEvent.ACTION_CANCEL:
				setPressed(false);
				if (out && pullCase == FREE) outListener.onOutEnded();
				else if (out && active && listener != null) listener.onStopTrackingTouch(this);
				click = false;
				longPressed = false;
				out = false;
				break;
			case MotionEvent.ACTION_MOVE:
				dX = downX - curX;
				dY = downY - curY;
				// Offsets are scaled by getMax()/100, so a larger max reaches the threshold with
				// less movement: with max 200 a 30 px move counts as 60.
				float mitY = dY * getMax() / 100;
				float mitX = dX * getMax() / 100;
				mitX = (int) Math.abs(mitX);
				mitY = (int) Math.abs(mitY);
				if (!out) {
					// Modes are tried in order: sweep, horizontal, vertical, free. Horizontal and
					// vertical move the anchor to the current point, so progress counts from where
					// the threshold was crossed; sweep keeps the press point as its centre.
					if ((mitX > MIN_DISTANCE || mitY > MIN_DISTANCE)) {
						downAngle = (float) Math.toDegrees(pullline.getAngle());
						click = false;
						if (sweepable) {
							pullCase = SWEEP;
							out = true;
						} else if (horizontalable && mitX > MIN_DISTANCE) {
							pullCase = HORIZONTAL;
							out = true;
							downX = curX;
							downY = curY;
						} else if (verticalable && mitY > MIN_DISTANCE) {
							pullCase = VERTICAL;
							downX = curX;
							downY = curY;
							out = true;
						} else if (outListener != null){
							pullCase = FREE;
							out = true;
							outListener.onOutStarted(lamdbaX, lamdbaY);
						}
						
						// Free drags never report tracking to the seek-bar listener.
						if (active && pullCase != FREE && listener != null) {
							listener.onStartTrackingTouch(this);
						}
					}
				}
				
				if (active && out) {
					// Reused as signed distances: dX grows as the finger moves up, dY as it moves
					// right.
					dX = downY - curY;
					dY = curX - downX;
					
					if (pullCase == FREE) { // free movement
						outListener.onOutMove(lamdbaX, lamdbaY);
						// Free drags only forward the position and leave progress as it was.
						break;
					}
					
					int progress =startProgress;
					
					if (pullCase == SWEEP) {
						// Pulling farther than sweepRadius from the press point ends sweep
						// tracking and turns the rest of the gesture into a free drag.
						if (outListener != null && pullline.getLength() > sweepRadius) {
							if (listener != null) {
								listener.onStopTrackingTouch(this);
							}
							outListener.onOutStarted(lamdbaX, lamdbaY);
							pullCase = FREE;
						} else {
							float middleProgress = getMax() / 2;
							float lineAng = pullline.getAngle();
							
							// Signed angle from sweepAngle to the pull line, converted to degrees
							// and wrapped into -180..180.
							float angdif = getDifferenceAngle(sweepAngle, (float) Math.toDegrees(lineAng));
							
							if (angdif > 180) angdif = 360 - angdif;
							
							// Half of max sits at sweepAngle and each side spans 90 * sweepRange
							// degrees: with max 100 and sweepRange 0.5, a difference of 45 gives
							// 100 and -45 gives 0.
							progress = (int) ((float) (middleProgress + getMax() * (angdif) / (180 * sweepRange)));
						}
					} else if (pullCase == VERTICAL) {
						// One unit of progress per 5 px from the anchor, added to the progress
						// held at press time.
						progress += (int) (dX / 5);
					} else if (pullCase == HORIZONTAL) {
						progress += (int) (dY / 5);
					}
					
					// Each else binds to the inner if. With mod and max 360, -10 becomes 10
					// (reflected, not wrapped to 350) and 370 becomes 10; without mod the value is
					// clamped to 0..max.
					if (progress < 0) 
						if (mod) progress = (int) Math.abs(progress) % getMax();
						else progress = 0;
					if (progress > getMax())
						if (mod) progress = (int) Math.abs(progress) % getMax();
						else progress = getMax();
					
					// Reported with fromUser true on every move after the threshold, even when the
					// value is unchanged.
					setProgress(progress);
					if (listener != null) listener.onProgressChanged(this, progress, true);
				}
				
				break;
			}
		    invalidate();
		}
	    return true;
	}
	
	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener value) {
		this.listener = value;
	}
	
	@Override
	public void setOnClickListener(OnClickListener value) {
		this.clickListener = value;
	}
	
	@Override
	public void setOnLongClickListener(OnLongClickListener value) {
		this.longClickListener = value;
	}
	
	/**
	 * Only digits can be typed; on Ok the text is parsed and truncated to int, and a parse failure
	 * such as empty input leaves progress unchanged and notifies no one.
	 */
	public void launchEditDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
		final EditText input = new EditText(getContext());
		input.setText(""+getProgress());
		input.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
		input.setKeyListener(DigitsKeyListener.getInstance("0123456789")); // whichever characters you want to allow
		input.selectAll();
		alert.setView(input);
		alert.setMessage("Input a number between 0 and "+getMax()+":");
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String str = input.getText().toString().trim();
				try {
			    	float ans = Float.valueOf(str);
			    	setProgress((int) ans);
			    	if (listener != null) {
			    		listener.onProgressChanged(RadialSeek.this, getProgress(), true);
			    		listener.onStopTrackingTouch(RadialSeek.this);
			    	}
			    } catch (Exception e) {
			    	
			    }
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
		    // Canceled.
		  }
		});
		alert.setCancelable(true);
		alert.show();
	}
	
	/**
	 * Receives a drag that leaves the control's own modes: started once with window coordinates
	 * less the title bar height, then each move, then ended on release or, for a drag already
	 * under way, on cancel.
	 */
	public interface OnOutListener {
		public void onOutStarted(float x, float y);
		public void onOutMove(float x, float y);
		public void onOutEnded();
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
		// Marks the gesture so the following ACTION_UP does not also deliver a click.
		longPressed = true;
		if (active && longClickListener != null) {
			longClickListener.onLongClick(this);
		}
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}
	
	public void setMod(boolean value) {
		mod = value;
	}
	
	public void setMinValue(int value) {
		this.minValue = value;
	}
	
	public OnSeekBarChangeListener getOnSeekBarChangeListener() {
		return listener;
	}
	
	public void setColorFilter(int color) {
		Drawable backgroundDrawable = getBackground();
		if (backgroundDrawable != null) {
			backgroundDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * @param angle - in degrees
	 */
	public void setSweepable(boolean value, float angle, float range, float radius) {
		// range scales the angular span around angle that covers 0..max; radius is the pull length
		// past which a sweep becomes a free drag when an OnOutListener is set.
		this.sweepable = value;
		
		this.sweepAngle = angle;
		this.sweepRange = range;
		this.sweepRadius = radius;
	}
	
	public void setOnOutListener(OnOutListener value) {
		this.outListener = value;
	}
	
	public void setTrackColor(int color) {
		this.trackColor = color;
		if (fadePaint != null) {
			fadePaint.setColor(trackColor);
		}
		if (fadePaint2 != null) {
			// setColor replaces the alpha too, so the faint ring's 40 is set again after it.
			fadePaint2.setColor(trackColor);
			fadePaint2.setAlpha(40);
		}
		invalidate();
		if (textPaint != null) {
			textPaint.setColor(trackColor);
		}
	}
	
	@Override
	public int getThumbX() {
		float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, Main.res.getDisplayMetrics());
		// Last x that onTouchEvent handled itself, not adjusted further.
		return previousX;  
	}

	@Override
	public int getThumbY() {
		float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, Main.res.getDisplayMetrics());
		// Last handled touch y, raised by half of 28dp.
		return previousY - (int)(radius / 2);
	}
	
	public void setStartProgress(int value) {
		super.setProgress(value);
		// Moves add their offset to startProgress until the next press resets it.
		this.startProgress = value;
	}
	
	public void setScaleValue(float value) {
		// Cancelling first makes the new target start from whatever scale the previous animation
		// reached.
		if (animator != null) animator.cancel();
		float size = Math.min(getWidth(), getHeight());
		float padding = getPaddingLeft() * .5f;
		float max = size / (size - padding);
		// value 0 targets MIN_SCALE and 1 targets size / (size - paddingLeft / 2): a 100 px side
		// with 20 px padding gives 100 / 90, about 1.11, so 0.5 targets about 0.96.
		animator = ValueAnimator.ofObject(new FloatEvaluator(), scaleValue, MIN_SCALE + (max - MIN_SCALE) * value);
		animator.setDuration(100);
		animator.setInterpolator(new DecelerateInterpolator(1f));
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator a) {
				scaleValue = (Float) a.getAnimatedValue();
				postInvalidate();
			}
		});
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			@Override
			public void onAnimationEnd(Animator animation) {
				animator = null;
			}
			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		animator.start();
	}
	
	public void setDrawText(boolean value) {
		this.drawText = value;
	}
	
	//Find the difference angle between two angles, degrees
	private static float getDifferenceAngle(double a, double b) {
		// Result is b minus a wrapped into -180..180; for a = 350 and b = 10 it gives 20.
		double n = b - a;
		
		while (n < -180)
			n += 360;

		while (n > 180)
			n -= 360;
		
		return (float) n;
	}
	
}

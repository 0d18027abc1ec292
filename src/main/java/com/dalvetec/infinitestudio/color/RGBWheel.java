/*
 * Circular HSL picker: a hue ring around a center swatch, with a saturation arc across the top
 * half and a lightness arc across the bottom half, each with a knob. A touch is classified once on
 * ACTION_DOWN by its distance and angle from the view center, and later moves in that gesture edit
 * only that component of hsl. hsv is then rebuilt from hsl and the listener is told. onDraw
 * rebuilds the shaders through updatePaints every frame and places the knobs from hsl, so values
 * written by touches show on the next draw. A second finger restores the values saved at
 * ACTION_DOWN and reports the fingers' mean position instead.
 */
package com.dalvetec.infinitestudio.color;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

import com.dalvetec.infinitestudio.R;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

public class RGBWheel extends ColorPickerView {

	private Drawable wheel;
	private float radius;
	
	/**
	 * Both arcs start startAngle degrees past a horizontal and sweep 180 - 2 * startAngle, so with
	 * 26 they sweep 128 degrees and leave gaps at the left and right edges; in canvas angles the
	 * saturation arc spans 206° to 334° and the lightness arc 26° to 154°.
	 */
	private float startAngle = 26;
	private float sweep = 180 - (startAngle * 2);
	
	private boolean inCenter;

	/**
	 * Zone picked on ACTION_DOWN from the constants below; it stays NONE between gestures and when
	 * a down lands in no zone, and then moves change no component.
	 */
	private int in = NONE;
	private float[] downHSL = new float[3];
	private static final int NONE = -1;
	private static final int CENTER = 0;
	private static final int COLORS = 1;
	private static final int SATURATES = 2;
	private static final int BRIGHTNESS = 3;
	
	private Paint mColorPaint;
	private Paint mCenterPaint;
	
	private Paint mSatPaint;
	private Paint mBWPaint;
	private Paint prevPaint;
	
	private int[] mSatColors = new int[2];
	private int[] mWheelColors = new int[7];
	private int[] mBWColors = new int[3];
	/**
	 * Stops are fractions of a full turn clockwise from +x: 0.69444 is 250° and 0.88889 is 320°,
	 * so the saturation arc is flat gray until 250°, blends to the pure hue by 320°, then stays on
	 * it.
	 */
	private final float[] satPeriods = new float[] {0.69444f, 0.88889f};
	/**
	 * In the same way: white at 0°, pure hue at 70°, black from 140° on, across the lightness arc
	 * from 26° to 154°.
	 */
	private final float[] bwPeriods = new float[] {0.0f, 0.19444f, 0.38889f};

	private int satColor;
	
	private Line line = new Line(0, 0, 0, 0);

	public RGBWheel(Context context) {
		super(context);
	}

	public RGBWheel(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	@Override
	public void init() {
		wheel = getResources().getDrawable(R.drawable.color_wheel_hsb);
		
		mColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mColorPaint.setStyle(Paint.Style.STROKE);
		
		mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mCenterPaint.setStrokeWidth(5);
		
		mSatPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mSatPaint.setStyle(Paint.Style.STROKE);
		
		mBWPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBWPaint.setStyle(Paint.Style.STROKE);
		
		prevPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		prevPaint.setStyle(Paint.Style.STROKE);
		prevPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0f, getResources().getDisplayMetrics()));
		
		setFocusable(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		w = getWidth();
		h = getHeight();
		// A zero size before layout schedules another draw in 50 ms, but drawing still goes on in
		// this pass.
		if(w <= 0 || h <= 0){
			postInvalidateDelayed(50);
		}
		
		mColorPaint.setStrokeWidth(w/8);
		
		updatePaints();

		int cx = w/2;
		int cy = h/2;

		int size = Math.min(cx, cy);
		int strokeWidth = (int) (34f * 2f * size / 280f);

		radius = size;

		if (!set && w > 0 && h > 0) {
			set = true;
			updatePaints();
		}
		
		wheel.setBounds(cx - size, cy - size, cx + size, cy + size);
		wheel.draw(canvas);
		
		mSatPaint.setStrokeWidth(strokeWidth);
		mBWPaint.setStrokeWidth(strokeWidth);
		
		canvas.save();
		
		// From here (0,0) is the wheel center, which is also the center of every sweep gradient,
		// so shader angles line up with the arc angles.
		canvas.translate(getWidth()/2, getHeight()/2);
		
		float innerSize = radius * 0.8214286f;
		
		Path path = new Path();
		path.arcTo(new RectF(-innerSize, -innerSize, innerSize, innerSize), startAngle + 180, sweep, true);
		canvas.drawPath(path, mSatPaint);
		
		path.reset();
		path.arcTo(new RectF(-innerSize, -innerSize, innerSize, innerSize), startAngle, sweep, true);
		canvas.drawPath(path, mBWPaint);

		// Saturation knob: hsl[1] = 0 sits at 206° on the upper left and 1 at 334° on the upper
		// right, the mapping that onTouchEvent inverts.
		float angle = startAngle + 180 + (sweep * hsl[1]);
		canvas.save();
		canvas.translate((float)(Math.cos(Math.toRadians(angle)) * innerSize), (float)(Math.sin(Math.toRadians(angle)) * innerSize));
		hueControl.draw(canvas);
		canvas.restore();

		// Lightness runs the other way: hsl[2] = 1 sits at 26° on the lower right and 0 at 154° on
		// the lower left.
		angle = startAngle + (sweep * (1 - hsl[2]));
		canvas.save();
		canvas.translate((float)(Math.cos(Math.toRadians(angle)) * innerSize), (float)(Math.sin(Math.toRadians(angle)) * innerSize));
		hueControl.draw(canvas);
		canvas.restore();
		
		// Hue knob angle in radians is 2π(1 - hue); for example hue 0.75 gives π/2, straight below
		// the center because y grows downward.
		float hueAngle = (float) (2.0 * Math.PI * (1.0f - hsl[0]));
		canvas.save();
		canvas.translate((float)(Math.cos(hueAngle) * (radius * 0.55714285f)), (float)(Math.sin(hueAngle) * (radius * 0.55714285f)));
		hueControl.draw(canvas);
		canvas.restore();
		
		canvas.drawCircle(0, 0, radius * 0.2642857f, mCenterPaint);
		// Previous color drawn as a ring inset by half its stroke, so it stays inside the
		// current-color disc.
		canvas.drawCircle(0, 0, radius * 0.2642857f - 0.5f * prevPaint.getStrokeWidth(), prevPaint);
		
		canvas.restore();
	}

	@Override
	public void updatePaints() {
		int color = Color.HSVToColor(new float[] { hsv[0], 1.0f, 1.0f });
		
		satColor = interpColor(mWheelColors, 1 - hsl[0]);
		
		mSatColors[0] = Color.argb(255, 127, 127, 127);
		mSatColors[1] = color;
		SweepGradient satShader = new SweepGradient(0, 0, mSatColors, satPeriods);
		mSatPaint.setShader(satShader);
		
		// This simplifies to right = 255(1 - l)(1 + s) and left = right - 255s with s = hsl[1] and
		// l = hsl[2]; s = 1, l = 0.5 gives 255 and 0 (pure hues), while s = 0, l = 0.5 gives 127
		// and 127 (all gray).
		int right = (int) (hsl[1] * -128.0f + (1 - hsl[2]) * 255.0f + hsl[1] * (1 - hsl[2]) * 255.0f + hsl[1] * 128.0f);
		
		int left = (int) (-128.0f * hsl[1] + (1 - hsl[2]) * 255.0f + hsl[1] * (1 - hsl[2]) * 255.0f - hsl[1] * 127.0f);
		
		// For s and l in 0..1 only these two bounds can be crossed: right reaches 510 at s = 1, l
		// = 0, and left drops below zero as l grows.
		if(right > 255)
			right = 255;
		if(left < 0)
			left = 0;
		
		// Red, yellow, green, cyan, blue, magenta, then red again, so the sweep closes without a
		// seam at 0°.
		mWheelColors[0] = toneLock(Color.argb(255, right, left, left));
		mWheelColors[1] = toneLock(Color.argb(255, right, right, left));
		mWheelColors[2] = toneLock(Color.argb(255, left, right, left));
		mWheelColors[3] = toneLock(Color.argb(255, left, right, right));
		mWheelColors[4] = toneLock(Color.argb(255, left, left, right));
		mWheelColors[5] = toneLock(Color.argb(255, right, left, right));
		mWheelColors[6] = toneLock(Color.argb(255, right, left, left));
		
		SweepGradient wheelShader = new SweepGradient(0, 0, mWheelColors, null);
		mColorPaint.setShader(wheelShader);

		mBWColors[0] = Color.argb(255, 255, 255, 255);
		mBWColors[1] = color;
		mBWColors[2] = Color.argb(255, 0, 0, 0);
		SweepGradient wheelShader2 = new SweepGradient(0, 0, mBWColors, bwPeriods);
		mBWPaint.setShader(wheelShader2);

		int color2 = getColor();
		mCenterPaint.setColor(color2);
		prevPaint.setColor(prevColor);
		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		if(mDetector == null)
			mDetector = new GestureDetectorCompat(getContext(), this);
		
		if(mDetector.onTouchEvent(event))
			return true;
		
		// Every multi-pointer event is consumed here, even with no twoDownListener, so the
		// single-finger logic below never sees it.
		if(event.getPointerCount() >= 2){

			final int action = event.getAction();
			final int code = action & MotionEvent.ACTION_MASK;
			if(twoDownListener != null){
				if(code == MotionEvent.ACTION_POINTER_DOWN) {
					
					if(in != NONE){
						//undo changes made
						hsv[0] = downHSV[0];
						hsv[1] = downHSV[1];
						hsv[2] = downHSV[2];
						hsl[0] = downHSL[0];
						hsl[1] = downHSL[1];
						hsl[2] = downHSL[2];
						setGamma(getColor());
						invalidate();
						if(listener != null)
							listener.colorChanging(toneLock(getColor()));
						in = NONE;
					}
					
					int pointers = event.getPointerCount();

					// Mean of all pointer positions; for example fingers at (100,200) and
					// (300,400) give (200,300).
					float avgX = 0;
					float avgY = 0;

					for (int i = 0; i < pointers; i++) {
						avgX += event.getX(i);
						avgY += event.getY(i);
					}

					avgX /= (float) pointers;
					avgY /= (float) pointers;

					twoDownListener.onTwoDown(avgX, avgY);
				}
			}
			
			return true;
		}
		
		final float x = event.getX();
		final float y = event.getY();

		line.init((float) (w / 2), (float) (h / 2), x, y);
		float length = line.getLength();
		float angle = (float) Math.toDegrees(line.getAngle());
		// Negative angles move up a full turn, so the tests below work in 0..360 degrees clockwise
		// from +x.
		if (angle < 0)
			angle += 360f;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			requestFocus();
			// Up to 0.357 of the radius is the center, out to 0.714 is the hue ring; beyond that
			// 10°..170° (lower half) is lightness and 190°..350° (upper half) is saturation, and
			// near-horizontal touches leave in at NONE.
			if (length <= radius * 0.35714287f) {
				in = CENTER;
				inCenter = true;
			} else if (length <= radius * 0.71428573f) {
				in = COLORS;
			}else if(angle >= 10 && angle < 170){
				in = BRIGHTNESS;
			}else if(angle >= 190 && angle < 350){
				in = SATURATES;
			}

			downX = x;
			downY = y;
			moving = false;
			
			//save for undoing changes if two finger gesture detected
			downHSV[0] = hsv[0];
			downHSV[1] = hsv[1];
			downHSV[2] = hsv[2];
			downHSL[0] = hsl[0];
			downHSL[1] = hsl[1];
			downHSL[2] = hsl[2];
			
		// ACTION_DOWN falls through to here, so the touched point takes effect at once.
		case MotionEvent.ACTION_MOVE:
			
			if (!moving) {
				moving = UsefulMethods.dist(downX, downY, x, y) > 10;
			}
			if (in == BRIGHTNESS) {
				// Angles from 154° up to 270° pin to 154°, and angles below 26° or from 270° on
				// pin to 26°; then hsl[2] = 1 - (an - 26)/128, so straight down (90°) gives 0.5.
				if(angle > 180 - startAngle && angle < 270){
					angle = 180 - startAngle;
				}
				float an = startAngle;
				if(angle >= startAngle && angle < 270){
					an = angle;
				}
				an = an - startAngle;
				float a = an / sweep;
				hsl[2] = 1 - (a);

			} else if (in == SATURATES) {
				// Angles past 334° or below 90° pin to 334° (s = 1), and 90° up to 206° pins to
				// 206° (s = 0); straight up (270°) gives (270 - 206)/128 = 0.5.
				if(angle > 360 - startAngle || angle < 90){
					angle = 360  - startAngle;
				}
				float an = startAngle + 180;
				if(angle >= startAngle + 180 || angle < 90){
					an = angle;
				}
				an = an - (startAngle + 180);
				hsl[1] = an / sweep;
			} else if(in == COLORS){
				// Inverse of the hue knob placement in onDraw: 90° gives 0.75.
				hsl[0] = 1 - angle / 360;
			}

			// invalidate only schedules a redraw, so the hsv written below is in place when onDraw
			// runs.
			invalidate();
			Color.colorToHSV(HSLColor.toRGB(hsl), hsv);
			// Hue is copied from hsl rather than read back from RGB, where a gray carries no hue
			// to recover.
			hsv[0] = hsl[0] * 360;

			if(in != COLORS)
				setGamma(getColor());

			if(listener != null)
				listener.colorChanging(toneLock(getColor()));
			
			break;
		case MotionEvent.ACTION_UP:
			clearFocus();
			
			if(listener != null)
				listener.colorChanged(toneLock(getColor()));

			inCenter = false;
			in = NONE;
			break;
		}
		return true;
	}

}

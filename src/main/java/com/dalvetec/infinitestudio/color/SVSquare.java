/*
 * Saturation/value square with a hue slider beneath it, both editing the inherited hsv array.
 * onDraw lays out rect from the view size, then places the crosshair and knob from hsv and the
 * slider knob from the hue. onTouchEvent maps single-finger touches back into hsv, then calls
 * updatePaints and invalidate so the gradients and knob color follow. The first sized draw records
 * a start crosshair that stays drawn faintly, and a second finger restores the hsv saved at
 * ACTION_DOWN and reports the fingers' mean position.
 */
package com.dalvetec.infinitestudio.color;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

import com.dalvetec.infinitestudio.R;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

public class SVSquare extends ColorPickerView {
	
	RectF rect = new RectF();
	private Drawable wheel;
	
	private boolean drawComplimentary = true;
	private boolean drawSplitComplimentary;
	private boolean drawSplitAnalogous;
	private boolean drawTriadic;
	private boolean drawSquare;

	private float x;
	private float y;
	/**
	 * Crosshair position captured on the first sized draw and drawn faintly afterwards as the
	 * starting reference.
	 */
	private float startX;
	private float startY;
	
	/**
	 * Zone picked on ACTION_DOWN: HUE below rect, CENTER otherwise, NONE between gestures.
	 */
	private int in = NONE;
	private static final int NONE = -1;
	private static final int CENTER = 0;
	private static final int HUE = 1;
	
	private Paint mColorPaint;
	private Paint mBrightPaint;
	private Paint mPaint;
	private Paint prevPaint;
	private Paint strokePaint;
	private Paint softStrokePaint;
	private Paint mMarkerPaint;

	
	public SVSquare(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SVSquare(Context context){
		super(context);
	}

	@Override
	public void init() {
		wheel = getResources().getDrawable(R.drawable.color_wheel_square);
		
		mBrightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBrightPaint.setStyle(Paint.Style.FILL);
		
		mColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mColorPaint.setStyle(Paint.Style.FILL);
		
		mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mMarkerPaint.setStyle(Paint.Style.FILL);
		mMarkerPaint.setColor(Color.BLACK);
		mMarkerPaint.setAlpha(100);
		
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.FILL);
		
		prevPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		prevPaint.setStyle(Paint.Style.STROKE);
		prevPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0f, getResources().getDisplayMetrics()));
		
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setColor(Color.BLACK);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setStrokeWidth(1f);
		
		softStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		softStrokePaint.setColor(Color.BLACK);
		softStrokePaint.setStyle(Paint.Style.STROKE);
		softStrokePaint.setStrokeCap(Paint.Cap.ROUND);
		softStrokePaint.setStrokeWidth(1f);
		softStrokePaint.setAlpha(60);
		
		setFocusable(true);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		w = getWidth();
		h = getHeight();
		
		int cx = w/2;
		int cy = h/2;
		
		int size = (int) Math.min(cx, cy);
		
		//square margins are measured in 1/280ths of the square image size
		float imageSize = size * 2;
		// With size 140 the image is 280 pixels, giving a 13-pixel inset on the left, top and
		// right and a bottom edge 232 pixels below the image top, so rect runs from (cx-127,
		// cy-127) to (cx+127, cy+92).
		int buff = (int) (13f * imageSize / 280f);
		int bottom = (int) (232f * imageSize / 280f);
		
		rect.set(cx - size + buff, cy - size + buff, cx + size - buff, bottom + cy - size);
		
		// This local Point named in shadows the touch-zone field, just as the local x and y shadow
		// the touch fields.
		Point in = getXY();
		float x = in.x;
		float y = in.y;
		
		// Before layout this pass draws nothing and retries in 100 ms; the first sized pass fixes
		// the start crosshair and builds the shaders, which need rect.
		if (!set) {
			if(w <= 0 || h <= 0){
				postInvalidateDelayed(100);
				return;
			}
			
			set = true;
			startX = x;
			startY = y;
			updatePaints();
		}
		wheel.setBounds(cx - size, cy - size, cx + size, cy + size);
		wheel.draw(canvas);

		//draw square
		canvas.drawRect(rect, mColorPaint);
		// The transparent-to-black overlay darkens the white-to-hue fill downward, giving full
		// value at the top edge and zero at the bottom.
		canvas.drawRect(rect, mBrightPaint);

		//start position
		canvas.drawLine(rect.left, startY, rect.right, startY, softStrokePaint);
		canvas.drawLine(startX, rect.top, startX, rect.bottom, softStrokePaint);
		
		//end position
		canvas.drawLine(rect.left, y, rect.right, y, strokePaint);
		canvas.drawLine(x, rect.top, x, rect.bottom, strokePaint);

		// Knob takes the current color, which updatePaints stored in mPaint.
		control.setColor(mPaint.getColor());
		canvas.save();
		canvas.translate(x, y);
		control.draw(canvas);
		canvas.restore();
		
		float stroke = prevPaint.getStrokeWidth();
		canvas.drawCircle(in.x, in.y, knobSize - stroke * 1.5f, prevPaint);
		
		//draw hue slider control
		float hueX = rect.right - rect.width() * (hsv[0]/360.0f);
		control.setColor(Color.WHITE);
		canvas.save();
		canvas.translate(hueX, cy - size + imageSize * 259.0f / 280.0f);
		hueControl.draw(canvas);
		canvas.restore();
		
	}
	
	private Point getXY(){
		// Saturation runs left to right and value from 1 at the top to 0 at the bottom; the point
		// is clamped into rect for hsv values outside 0..1.
		Point point = new Point(rect.left + rect.width() * hsv[1], rect.top + rect.height()*(1 - hsv[2]));
		if(point.x < rect.left)
			point.x = rect.left;
		if(point.y < rect.top)
			point.y = rect.top;
		if(point.x > rect.left + rect.width())
			point.x = rect.left + rect.width();
		if(point.y > rect.top + rect.height())
			point.y = rect.top + rect.height();
		return point;
	}

	@Override
	public void updatePaints() {
		int color = Color.HSVToColor(new float[] {hsv[0], 1.0f, 1.0f});
		
		// Endpoints are view coordinates taken from rect, which onDraw fills; the shaders are
		// rebuilt on the first sized draw and after each single-finger touch.
		LinearGradient brightShader = new LinearGradient(rect.left, rect.top, rect.left, rect.bottom, new int[] {Color.TRANSPARENT, Color.BLACK}, new float[] {0.0f, 1.0f}, Shader.TileMode.CLAMP);
		mBrightPaint.setShader(brightShader);
		
		// Pure hue at the right edge fading to white at the left, so full saturation is on the
		// right.
		LinearGradient colorShader = new LinearGradient(rect.right, rect.top, rect.left, rect.top, color, Color.WHITE, Shader.TileMode.CLAMP);
		mColorPaint.setShader(colorShader);

		mPaint.setColor(getColor());

		prevPaint.setColor(prevColor);
	}
	
	private boolean inCenter;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		if(mDetector == null)
			mDetector = new GestureDetectorCompat(getContext(), this);
		
		if(mDetector.onTouchEvent(event))
			return true;
		
		// Every multi-pointer event is consumed here without reaching the updatePaints at the end;
		// a second finger rolls back hsv only.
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
						setGamma(getColor());
						invalidate();
						if(listener != null)
							listener.colorChanging(toneLock(getColor()));
						in = NONE;
					}
					
					int pointers = event.getPointerCount();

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
		
		float mx = event.getX();
		float my = event.getY();
		
		// x is held inside the square's width, but y only between rect.top and the view bottom, so
		// a touch below rect keeps its position and can drive the hue slider.
		if(mx < rect.left)
			mx = rect.left;
		if(my < rect.top)
			my = rect.top;
		if(mx > rect.right)
			mx = rect.right;
		if(my > getHeight())
			my = getHeight();
		
		x = mx;
		y = my;
		
		Line line = new Line(w / 2, h / 2, x, y);
		float length = line.getLength();
		float angle = (float) Math.toDegrees(line.getAngle());
		
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			// A down below the square's bottom edge picks the hue slider; anything else drives
			// saturation and value.
			if(my > rect.bottom)
				in = HUE;
			else
				in = CENTER;

			requestFocus();
			
			downX = x;
			downY = y;
			moving = false;
			
			//save for undoing changes if two finger gesture detected
			downHSV[0] = hsv[0];
			downHSV[1] = hsv[1];
			downHSV[2] = hsv[2];
			
		// ACTION_DOWN falls through to here, so the touched point applies at once.
		case MotionEvent.ACTION_MOVE:
			
			if(!moving){
				moving = UsefulMethods.dist(downX, downY, x, y) > 10;
			}
			if(in == CENTER){
				// A touch at the middle of rect gives saturation 0.5 and value 0.5; a touch below
				// rect clamps value to 0.
				hsv[1] = (mx - rect.left)/rect.width();
				if(hsv[1] < 0)
					hsv[1] = 0;
				if(hsv[1] > 1)
					hsv[1] = 1;
				hsv[2] = (my - rect.top)/rect.height();
				if(hsv[2] < 0)
					hsv[2] = 0;
				if(hsv[2] > 1)
					hsv[2] = 1;
				hsv[2] = 1 - hsv[2];
				setGamma(getColor());
				invalidate();
			}else if(in == HUE){
				// Left edge gives 360 and right edge 0, so dragging right lowers the hue.
				hsv[0] = (1 - (mx - rect.left)/rect.width()) * 360;
				if(hsv[0] < 0)
					hsv[0] = 0;
				if(hsv[0] > 360)
					hsv[0] = 360;
				invalidate();
			}
			
			if(listener != null)
				listener.colorChanging(toneLock(getColor()));
			
			break;
		case MotionEvent.ACTION_UP:
			clearFocus();

			inCenter = false;
			in = NONE;
			
			if(listener != null)
				listener.colorChanged(toneLock(getColor()));
			break;
		}
		
		// Runs for every single-finger event, ACTION_UP included, so the shaders and knob color
		// always reflect the latest hsv.
		updatePaints();
		invalidate();
		
		return true;
	}

}

/*
 * Turns the profile preview into a touch editor: after the base drawing it adds a knob over each
 * profile point, and it maps touches back into profile coordinates and forwards them to the
 * profile. Drawing and touch both build a Matrix between the padded content rect and the profile's
 * left/top/right/bottom bounds with FILL scaling, so x and y stretch independently and the two
 * mappings are inverses. Each down, move, up or cancel event also posts message 2 to Main.handler
 * and invalidates, and then the optional update listener is notified.
 */
package com.dalvetec.design.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.ui.KnobDrawable;
import com.dalvetec.infinitestudio.ui.ThemeManager;

public class ProfileEditorView extends ProfileView {
	
	/**
	 * Half the knob's side length in pixels, 14dp, so each knob is 28dp square.
	 */
	private float controlSize;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
	private KnobDrawable knob = new KnobDrawable();
	private View.OnClickListener listener;
	
	public ProfileEditorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));
		shadow.setStyle(Paint.Style.FILL);
		shadow.setColor(Color.argb(100, 0, 0, 0));
		controlSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if(profile == null) return;
		int left = getPaddingLeft();
		int top = getPaddingTop();
		int right = getWidth()-getPaddingRight();
		int bottom = getHeight()-getPaddingBottom();
		// Uses the larger content side, e.g. 200x100 content passes 200.
		profile.setTouchScaleFromViewWidth(Math.max(right-left, bottom-top));
		//draw the control points
		
		Matrix matrix = new Matrix();
		// Maps profile space onto the content rect; with bounds 0..1 and content 10..210, x 0.5
		// becomes 110.
		matrix.setRectToRect(new RectF(profile.left, profile.top, profile.right, profile.bottom), new RectF(left, top, right, bottom), Matrix.ScaleToFit.FILL);
		for(Point point : profile.points) {
			//transform the point based on where it was mapped to canvas size and such
			Point newP = point.copy();
			newP.transform(matrix);
			drawControl(canvas, point, newP.x, newP.y, false);
		}
	}
	
	void drawControl(Canvas canvas, Point profPoint, float x, float y, boolean selected) {
		float left = controlSize;
		knob.setColor(selected ? ThemeManager.getHighlightColor() : Color.WHITE);
		// Centres the knob on the point: x 100 with controlSize 14 gives 86..114, truncated by the
		// int casts.
		knob.setBounds((int) (x-left), (int) (y-left), (int) (x+left), (int) (y+left));
		knob.draw(canvas);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Events are consumed even with no profile, but the listener is not called.
		if(profile == null) return true;
		float x = event.getX();
		float y = event.getY();
		int left = getPaddingLeft();
		int top = getPaddingTop();
		int right = getWidth()-getPaddingRight();
		int bottom = getHeight()-getPaddingBottom();
		//map view coordinates into profile space
		Matrix matrix = new Matrix();
		// Inverse of the draw mapping: a touch at 110 in content 10..210 becomes 0.5 in bounds
		// 0..1; touches in the padding map outside the bounds, unclamped.
		matrix.setRectToRect(new RectF(left, top, right, bottom), new RectF(profile.left, profile.top, profile.right, profile.bottom), Matrix.ScaleToFit.FILL);
		Point touchPoint = new Point(x, y);
		touchPoint.transform(matrix);
		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				profile.down(touchPoint.x, touchPoint.y);
				Main.handler.sendEmptyMessage(2);
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				profile.move(touchPoint.x, touchPoint.y);
				Main.handler.sendEmptyMessage(2);
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				profile.up(touchPoint.x, touchPoint.y);
				Main.handler.sendEmptyMessage(2);
				invalidate();
				break;
			case MotionEvent.ACTION_CANCEL:
				profile.cancel();
				Main.handler.sendEmptyMessage(2);
				invalidate();
				break;
		}
		// Runs after every event, including actions the switch ignores.
		if(listener != null) listener.onClick(this);
		return true;
	}
	
	public void setUpdateListener(View.OnClickListener listener) {
		this.listener = listener;
	}
}

/*
 * Renders a profile's path scaled into the view's padded content area, over a boundary rectangle
 * and faint guides at thirds plus one diagonal. The profile bounds are mapped onto the content
 * rect with FILL scaling and drawing is clipped to that rect. Subclasses read the protected
 * profile and draw on top after calling this draw.
 */
package com.dalvetec.design.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.dalvetec.design.Profile;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.ui.ThemeManager;

public class ProfileView extends View {
	
	/**
	 * When null, nothing is drawn.
	 */
	protected Profile profile;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * 2dp in pixels, read from Main.res at construction.
	 */
	private float strokeSize = TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP, 2, Main.res.getDisplayMetrics());
	
	public ProfileView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeSize);
	}

	public void draw(Canvas canvas) {
		if(profile == null) return;
		// Colour and width are reset each frame because the guide section below lowers alpha and
		// width on this shared paint.
		paint.setColor(ThemeManager.getIconColor());
		paint.setStrokeWidth(strokeSize);
		//draw the profile
		int left = getPaddingLeft();
		int top = getPaddingTop();
		int right = getWidth()-getPaddingRight();
		int bottom = getHeight()-getPaddingBottom();
		//make sure to clip objects so that paths maybe out of bounds
		//don't go past this view
		canvas.save();
		canvas.clipRect(left, top, right, bottom);
		//draw a boundary line
		canvas.drawRect(left, top, right, bottom, paint);
		Path path = new Path();
		// Works on a copy so the transform leaves the profile's own path unchanged.
		path.set(profile.getPath());
		Matrix matrix = new Matrix();
		matrix.setRectToRect(new RectF(profile.left, profile.top, profile.right, profile.bottom), new RectF(left, top, right, bottom), Matrix.ScaleToFit.FILL);
		path.transform(matrix);
		canvas.drawPath(path, paint);
		
		//draw lines to indicate thirds
		paint.setAlpha(60);
		paint.setStrokeWidth(strokeSize*0.25f);
		float width = right-left;
		float height = bottom-top;
		path = new Path();
		path.moveTo(left+0.33f*width, top);
		path.lineTo(left+0.33f*width, bottom);
		path.moveTo(left+0.67f*width, top);
		path.lineTo(left+0.67f*width, bottom);
		path.moveTo(left, top+0.33f*height);
		path.lineTo(right, top+0.33f*height);
		path.moveTo(left, top+0.67f*height);
		path.lineTo(right, top+0.67f*height);
		// Diagonal from bottom-left to top-right.
		path.moveTo(left, bottom);
		path.lineTo(right, top);
		canvas.drawPath(path, paint);
		
		// Removes the clip, so controls a subclass draws afterwards can extend past the content
		// rect.
		canvas.restore();
	}
	
	/**
	 * postInvalidate lets this be called from any thread.
	 */
	public void setProfile(Profile profile) {
		this.profile = profile;
		postInvalidate();
	}
	
}

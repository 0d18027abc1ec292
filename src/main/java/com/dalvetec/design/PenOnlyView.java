/*
 * Consumes touches from tools other than stylus or eraser when penActive and penOnly are both set
 * on API 14 or later, unless they land inside penView's on-screen frame; every other event returns
 * false.
 */
package com.dalvetec.design;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class PenOnlyView extends View {
	
	public static boolean penActive = true;
	public static boolean penOnly = false;
	public static View penView;

	public PenOnlyView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With no penView the frame stays empty and contains nothing, so every non-pen touch is
		// consumed.
		Rect penFrame = new Rect();
		if(penView != null){
			int[] location = new int[2];
		    penView.getLocationOnScreen(location);
		    penFrame.set(location[0], location[1], location[0] + penView.getWidth(), location[1] + penView.getHeight());
		}
		// In pen-only mode, consume non-pen touches outside the pen view
		if(penActive && penOnly && Build.VERSION.SDK_INT >= 14){
			if(event.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS && event.getToolType(0) != MotionEvent.TOOL_TYPE_ERASER){//not a pen
				if(penFrame.contains((int)event.getRawX(), (int)event.getRawY()) == false){
					return true;
				}
			}
		}
		return false;
	}
	
}

/*
 * Turns volume-key presses and canvas gestures into app actions, mostly by posting message codes
 * to Main.handler. The constants are the option values for volume, stylus, finger, gesture,
 * long-press and double-tap settings. Only the volume and gesture values are acted on in this
 * class; a value with no case does nothing.
 */
package com.dalvetec.design;

import android.animation.ValueAnimator;
import android.content.Context;

import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.MainControls;
import com.dalvetec.infinitestudio.sketchbook.BitmapManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;

public class DesignMainControls extends MainControls
{
	public static final String PREF_SETUP_VOLUME = "PREF_SETUP_VOLUME";

	/**
	 * Value passed to the volume handlers as num; VOLUME_NONE matches no case.
	 */
	public final static int VOLUME_NONE = 0;
	public final static int VOLUME_UNDO = 1;
	public final static int VOLUME_LAYERS = 2;
	public final static int VOLUME_SIZE = 3;
	public final static int VOLUME_OPACITY = 4;

	public final static int STYLUS_1_NONE = 0;
	public final static int STYLUS_1_MENUS = 1;
	public final static int STYLUS_1_UNDO = 2;
	public final static int STYLUS_1_ERASER = 3;
	public final static int STYLUS_1_EYEDROPPER = 4;

	public final static int FINGER_NONE = 0;
	public final static int FINGER_ERASE = 1;
	public final static int FINGER_PICKER = 2;
	public final static int FINGER_TRANSLATE = 3;
	public final static int FINGER_DISABLE = 4;
	public final static int FINGER_REMOVE_SEGMENTS = 5;
	public final static int FINGER_ERASE_OBJECTS = 6;

	public final static int GESTURE_NONE = 0;
	public final static int GESTURE_FIT = 1;
	public final static int GESTURE_FLIP = 2;

	public final static int LONGPRESS_NONE = 0;
	public final static int LONGPRESS_EYEDROPPER = 1;
	public final static int LONGPRESS_FIT = 2;
	public final static int LONGPRESS_FLIP = 3;
	public final static int LONGPRESS_EDIT = 4;

	public final static int DOUBLE_TAP_NONE = 0;
	public final static int DOUBLE_TAP_FIT = 1;
	public final static int DOUBLE_TAP_FLIP = 2;
	public final static int DOUBLE_TAP_EDIT = 3;

	public DesignMainControls(Context context)
	{
		super(context);
	}

	@Override
	public void handleVolumeDown(int num)
	{
		if(setupVolumKeys(num))
			return;
		// Each option posts one code on volume down and the next code up on volume up: 4/5,
		// 219/220, 221/222 and 223/224.
		switch(num)
		{
			case VOLUME_UNDO:
			{
				Main.handler.sendEmptyMessage(4);
				break;
			}

			case VOLUME_LAYERS:
			{
				Main.handler.sendEmptyMessage(219);
				break;
			}

			case VOLUME_SIZE:
			{
				Main.handler.sendEmptyMessage(221);
				break;
			}

			case VOLUME_OPACITY:
			{
				Main.handler.sendEmptyMessage(223);
				break;
			}
		}
	}

	@Override
	public void handleVolumeUp(int num)
	{
		if(setupVolumKeys(num))
			return;
		switch(num)
		{
			case VOLUME_UNDO:
			{
				Main.handler.sendEmptyMessage(5);
				break;
			}

			case VOLUME_LAYERS:
			{
				Main.handler.sendEmptyMessage(220);
				break;
			}

			case VOLUME_SIZE:
			{
				Main.handler.sendEmptyMessage(222);
				break;
			}

			case VOLUME_OPACITY:
			{
				Main.handler.sendEmptyMessage(224);
				break;
			}
		}
	}

	/**
	 * Always returns false in this class, so both volume handlers always go on to their switch.
	 */
	private boolean setupVolumKeys(int num)
	{
		return false;
	}

	@Override
	protected void handleGestureEvent(int gesture)
	{
		switch(gesture)
		{
			case GESTURE_FIT:
				// The current stroke bitmap is cleared to transparent before the camera moves.
				BitmapManager.getCurrentStrokeBitmap().eraseColor(0);
				// The listener posts message 2 on every animation frame.
				Camera.animateCenter(new ValueAnimator.AnimatorUpdateListener()
				{
					@Override
					public void onAnimationUpdate(ValueAnimator animation)
					{
						Main.handler.sendEmptyMessage(2);
					}
				});
				break;

			case GESTURE_FLIP:
				BitmapManager.getCurrentStrokeBitmap().eraseColor(0);
				// Camera.flip receives true only when zoom exceeds 1: zoom 1.5 gives true, zoom
				// 1.0 gives false.
				boolean flipX = Camera.getZoom() > 1;
				Camera.flip((float) Camera.screen_w / 2, (float) Camera.screen_h / 2, flipX, new ValueAnimator.AnimatorUpdateListener()
				{
					@Override
					public void onAnimationUpdate(ValueAnimator animation)
					{
						Main.handler.sendEmptyMessage(2);
					}
				});
				break;
		}
	}
}

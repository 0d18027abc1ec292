package com.dalvetec.infinitestudio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView in the app's typeface (the roboto.ttf asset; the default typeface when the asset is
 * missing).
 */
public class TypefaceTextView extends TextView {

	public static final String TYPEFACE = "roboto.ttf";

	public TypefaceTextView(Context context) {
		super(context);
		setTypeface(TypefaceManager.getTypeface(context, TYPEFACE));
	}

	public TypefaceTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(TypefaceManager.getTypeface(context, TYPEFACE));
	}

}

package com.dalvetec.design.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * The text tool's editor: an EditText that hands back to its listener, which closes the editor and
 * its keyboard, so the same back press does not go on to the activity.
 */
public class FullscreenEditText extends EditText {

	public interface OnBackListener {
		void onBack();
	}

	private OnBackListener listener;

	public FullscreenEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(OnBackListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && listener != null) {
			listener.onBack();
			return true;
		}
		return super.onKeyPreIme(keyCode, event);
	}
}

/*
 * Adapts a fixed array of strings to a Spinner, one text view per row. getView and getDropDownView
 * both go through getTextView, which reuses a TextView it is given or builds a new one, then sets
 * the text color and the row's text. The two callers differ only in the background they set
 * afterwards.
 */
package com.dalvetec.infinitestudio.ui;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

/**
 * Spinner adapter for a list of names, in the theme's colors. The closed spinner shows the
 * selected name in the icon color; the drop-down lists the names on the panel color.
 */
public class SpinnerIconAdapter extends BaseAdapter implements SpinnerAdapter {

	private final Activity activity;
	private final String[] items;

	public SpinnerIconAdapter(Activity activity, String[] items) {
		this.activity = activity;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		// A position outside 0 to items.length - 1 throws ArrayIndexOutOfBoundsException, here and
		// in getTextView.
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the row index, so ids follow positions.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView text = getTextView(position, convertView);
		// Color 0 is fully transparent, so the spinner's own background shows behind the selected
		// name.
		text.setBackgroundColor(0);
		return text;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		TextView text = getTextView(position, convertView);
		text.setBackgroundColor(ThemeManager.getForegroundColor());
		return text;
	}

	private TextView getTextView(int position, View convertView) {
		TextView text;
		// A reused view keeps the padding, gravity, size and single-line settings it was built
		// with; only the text color and the text are set again below.
		if (convertView instanceof TextView) {
			text = (TextView) convertView;
		} else {
			text = new TypefaceTextView(activity);
			int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
					activity.getResources().getDisplayMetrics());
			text.setPadding(padding, padding, padding, padding);
			text.setGravity(Gravity.CENTER_VERTICAL);
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			text.setSingleLine(true);
		}
		// These two are set on every call, so a reused view picks up the current theme and its new
		// row.
		text.setTextColor(ThemeManager.getIconColor());
		text.setText(items[position]);
		return text;
	}

}

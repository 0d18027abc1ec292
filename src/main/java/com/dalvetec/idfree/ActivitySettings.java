/*
 * onCreate builds one labelled spinner or switch per preference inside a scroll view, and each
 * control writes its value to the default preferences as soon as it changes. A spinner stores the
 * selected position, so the order of each string array fixes what the stored integer means. The
 * interface scale is the exception: it is stored as its chosen entry parsed to a float. Dark theme
 * and scale changes set ThemeManager.refresh.
 */
package com.dalvetec.idfree;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.dalvetec.infinitestudio.ui.ThemeManager;

import java.util.Arrays;

/**
 * The app settings: what fingers, double taps, long presses, the volume keys, express keys and
 * the stylus buttons do, the colour picker, canvas rotation, the back key and the beta features.
 * Each is kept in the preferences under the key the app reads it by; ActivityMain reloads them
 * when this screen closes.
 */
public class ActivitySettings extends Activity {

	private SharedPreferences prefs;
	private LinearLayout list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		int pad = getResources().getDimensionPixelSize(R.dimen.store_padding);
		list.setPadding(pad, pad, pad, pad);
		// The last argument is the position shown when the key was never stored; for example, the
		// volume keys start on their second entry.
		addChoice(R.string.settings_finger_mode, R.array.settings_finger_modes, "PREF_FINGER_MODE", 0);
		addChoice(R.string.settings_double_tap_mode, R.array.settings_double_tap_modes, "PREF_DOUBLE_TAP_MODE", 0);
		addChoice(R.string.settings_longpress_mode, R.array.settings_longpress_modes, "PREF_LONGPRESS_MODE", 0);
		addChoice(R.string.settings_volume_mode, R.array.settings_volume_modes, "PREF_VOLUME_MODE", 1);
		addChoice(R.string.settings_express_keys_mode, R.array.settings_express_keys_modes, "PREF_WACOM_EXPRESS_KEYS_MODE", 2);
		addChoice(R.string.settings_stylus_button_1, R.array.settings_stylus_button_modes, "PREF_STYLUS_BUTTON_1_MODE", 1);
		addChoice(R.string.settings_stylus_button_2, R.array.settings_stylus_button_modes, "PREF_STYLUS_BUTTON_2_MODE", 2);
		addChoice(R.string.settings_color_picker, R.array.settings_color_picker_types, "PREF_COLOR_PICKER_TYPE", 2);
		addSwitch(R.string.settings_rotate_canvas, "PREF_ROTATE_CANVAS", true);
		addSwitch(R.string.settings_disable_back, "PREF_DISABLE_BACK", false);
		addSwitch(R.string.settings_dark_theme, ThemeManager.PREF_DARK_THEME, false);
		addScale();
		addSwitch(R.string.settings_beta_testing, BetaTesting.PREF_BETA_TESTING, false);
		addSwitch(R.string.settings_shape_detection, BetaTesting.PREF_SHAPE_DETECTION, false);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(list);
		setContentView(scroll);
		// The result is set before any change is made, so the caller gets RESULT_OK however the
		// screen is closed.
		setResult(RESULT_OK);
	}

	/**
	 * The key is final because the listener captures it and writes under it later.
	 */
	private void addChoice(int label, int entries, final String key, int defaultValue) {
		TextView text = new TextView(this);
		text.setText(label);
		list.addView(text);
		Spinner spinner = new Spinner(this, Spinner.MODE_DROPDOWN);
		spinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(entries)));
		spinner.setSelection(prefs.getInt(key, defaultValue));
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// commit writes at once, before the screen can close. The initial selection also
				// triggers this callback, which stores the default position too.
				prefs.edit().putInt(key, position).commit();
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		list.addView(spinner);
	}

	/** The interface scale, kept as a factor; a change re-inflates the editor's interface. */
	private void addScale() {
		TextView text = new TextView(this);
		text.setText(R.string.settings_ui_scale);
		list.addView(text);
		final String[] scales = getResources().getStringArray(R.array.settings_ui_scales);
		Spinner spinner = new Spinner(this, Spinner.MODE_DROPDOWN);
		spinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, scales));
		// The stored factor is looked up by its String.valueOf text, so 1.5f must match an entry
		// "1.5"; a factor with no matching entry shows the first entry.
		spinner.setSelection(Math.max(0, Arrays.asList(scales).indexOf(String.valueOf(prefs.getFloat(ThemeManager.PREF_UI_SCALE, 1f)))));
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				float scale = Float.parseFloat(scales[position]);
				// Returning on an unchanged factor keeps the initial selection callback from
				// forcing a refresh.
				if(scale == prefs.getFloat(ThemeManager.PREF_UI_SCALE, 1f)) return;
				prefs.edit().putFloat(ThemeManager.PREF_UI_SCALE, scale).commit();
				ThemeManager.refresh = true;
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		list.addView(spinner);
	}

	private void addSwitch(int label, final String key, boolean defaultValue) {
		Switch toggle = new Switch(this);
		toggle.setText(label);
		toggle.setChecked(prefs.getBoolean(key, defaultValue));
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				prefs.edit().putBoolean(key, checked).commit();
				if(key.equals(ThemeManager.PREF_DARK_THEME)) ThemeManager.refresh = true;
				// This runs after the commit on every switch, not only the beta ones, so the new
				// value is already stored when it runs.
				BetaTesting.init(ActivitySettings.this);
			}
		});
		list.addView(toggle);
	}
}

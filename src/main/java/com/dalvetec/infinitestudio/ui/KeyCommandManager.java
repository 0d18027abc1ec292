package com.dalvetec.infinitestudio.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvetec.infinitestudio.Main;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The shortcuts in effect. init takes a UI's default groups; load then applies the keys the user
 * gave to actions, saved in the preference PREF_SHORTCUTS as a JSON array of
 * {"id": action id, "key": key code, "ctrl", "alt", "shift"}.
 */
public class KeyCommandManager {

	public static final String PREF_SHORTCUTS = "PREF_SHORTCUTS";

	public static ArrayList<KeyCommandGroup> keyCommandGroups = new ArrayList<>();

	public static void init(List<KeyCommandGroup> groups) {
		keyCommandGroups = new ArrayList<>(groups);
	}

	/**
	 * Gives each command whose action has a saved shortcut that shortcut's key and modifiers. The
	 * groups are the ones ui's getDefaultKeyCommandGroups made, whose actions come from its
	 * getShortcutAction. Saved entries for actions the UI does not offer are left out, and broken
	 * saved data leaves the defaults.
	 */
	public static void load(UI ui) {
		String saved = Main.prefs.getString(PREF_SHORTCUTS, null);
		if (saved == null) return;
		try {
			JSONArray array = new JSONArray(saved);
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				int id = object.getInt("id");
				for (KeyCommandGroup group : keyCommandGroups) {
					for (KeyCommand command : group.commands) {
						if (command.action != null && command.action.id() == id) {
							command.keyCode = object.getInt("key");
							command.ctrl = object.optBoolean("ctrl");
							command.alt = object.optBoolean("alt");
							command.shift = object.optBoolean("shift");
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A panel that lists every titled group with its labelled shortcuts, each as "label  keys".
	 */
	public static View getShortcutListView(Activity activity) {
		float density = activity.getResources().getDisplayMetrics().density;
		int padding = (int) (12 * density);

		LinearLayout list = new LinearLayout(activity);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setBackgroundDrawable(new PanelDrawable());
		list.setPadding(padding * 2, padding * 2, padding * 2, padding * 2);

		for (KeyCommandGroup group : keyCommandGroups) {
			if (group.title == null) continue;
			TextView title = new TypefaceTextView(activity);
			title.setText(group.title);
			title.setTextColor(ThemeManager.getHighlightColor());
			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			title.setTypeface(title.getTypeface(), Typeface.BOLD);
			title.setPadding(0, padding, 0, padding / 2);
			list.addView(title);

			for (KeyCommand command : group.commands) {
				if (command.label == null) continue;
				LinearLayout row = new LinearLayout(activity);
				row.setOrientation(LinearLayout.HORIZONTAL);

				TextView label = new TypefaceTextView(activity);
				label.setText(command.label);
				label.setTextColor(ThemeManager.getIconColor());
				row.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

				TextView keys = new TypefaceTextView(activity);
				keys.setText(command.getKeyText());
				keys.setTextColor(ThemeManager.getInactiveColor());
				keys.setGravity(Gravity.END);
				keys.setPadding(padding * 2, 0, 0, 0);
				row.addView(keys);

				list.addView(row);
			}
		}
		return list;
	}

}

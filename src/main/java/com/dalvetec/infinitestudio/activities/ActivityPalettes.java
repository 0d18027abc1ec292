/*
 * Reads every ".json" file in the palettes folder into two parallel lists, names and palettes,
 * skipping files that fail to parse or hold no colours. Each palette is shown as a card with one
 * equal-width swatch per colour. A tap replaces the contents of ColorBook.colors with that
 * palette, calls the static listener and closes the screen.
 */
package com.dalvetec.infinitestudio.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.R;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.color.ColorBook;
import com.dalvetec.infinitestudio.ui.ThemeManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * The palettes saved from the swatch book, each a file "name.json" holding {"colors": [argb, ...]}
 * in the palettes folder. Picking one puts its colours in the swatch book, calls the listener
 * (with a null view) and closes the screen.
 */
public class ActivityPalettes extends ActivityMaster {

	/**
	 * Static and optional: it is called with a null view after a palette is applied so the swatch
	 * book can redraw, and skipped while null.
	 */
	public static View.OnClickListener listener;

	/**
	 * names and palettes are parallel: the same index gives a palette's name and its colours, so
	 * they are always appended together.
	 */
	private List<String> names = new ArrayList<String>();
	private List<List<Integer>> palettes = new ArrayList<List<Integer>>();

	@Override
	protected String getTitleText() {
		return Strings.get(R.string.palettes);
	}

	@Override
	protected int getMainContent() {
		return R.layout.activity_screen_grid;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String dir = FileManager.getColorPalettesPath();
		for (String file : FileManager.getFiles(dir, false)) {
			if (!file.endsWith(".json"))
				continue;
			List<Integer> colors = read(dir, file);
			// A file that cannot be read or holds no colours is left out.
			if (colors == null || colors.isEmpty())
				continue;
			// Drops the five characters of ".json", so "Warm.json" is named "Warm".
			names.add(file.substring(0, file.length() - 5));
			palettes.add(colors);
		}

		TextView emptyText = (TextView) findViewById(R.id.empty_text);
		emptyText.setText(R.string.palettes_empty);
		emptyText.setTextColor(ThemeManager.getIconColor());
		emptyText.setVisibility(palettes.isEmpty() ? View.VISIBLE : View.GONE);

		GridView grid = (GridView) findViewById(R.id.grid);
		grid.setAdapter(new PaletteAdapter());
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The shared list is cleared and refilled in place, so anything that holds
				// ColorBook.colors sees the new palette.
				ColorBook.colors.clear();
				ColorBook.colors.addAll(palettes.get(position));
				if (listener != null)
					listener.onClick(null);
				finish();
			}
		});
	}

	/**
	 * Returns null for a missing file, an unreadable one, or JSON without an integer "colors"
	 * array; onCreate then skips that file.
	 */
	private static List<Integer> read(String dir, String name) {
		FileInputStream stream = FileManager.getFile(dir, name);
		if (stream == null)
			return null;
		try {
			StringBuilder builder = new StringBuilder();
			Reader reader = new InputStreamReader(stream, "UTF-8");
			try {
				char[] buffer = new char[4096];
				int read;
				while ((read = reader.read(buffer)) != -1)
					builder.append(buffer, 0, read);
			} finally {
				reader.close();
			}
			JSONArray array = new JSONObject(builder.toString()).getJSONArray(ColorBook.JSON_COLORS);
			List<Integer> colors = new ArrayList<Integer>();
			for (int i = 0; i < array.length(); i++)
				colors.add(array.getInt(i));
			return colors;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	private class PaletteAdapter extends CardAdapter<List<Integer>> {

		PaletteAdapter() {
			super(palettes);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.palette_card, parent, false);
			convertView.setBackgroundColor(ThemeManager.getForegroundColor());

			LinearLayout swatches = (LinearLayout) convertView.findViewById(R.id.swatches);
			// A recycled card still holds the previous palette's swatches, so they are removed
			// before the new ones are added.
			swatches.removeAllViews();
			for (Integer color : palettes.get(position)) {
				View swatch = new View(ActivityPalettes.this);
				swatch.setBackgroundColor(color);
				// A width of 0 with weight 1 gives every swatch an equal share of the row: four
				// colours take a quarter each.
				swatches.addView(swatch, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
			}

			TextView name = (TextView) convertView.findViewById(R.id.name);
			name.setText(names.get(position));
			name.setTextColor(ThemeManager.getIconColor());
			return convertView;
		}
	}
}

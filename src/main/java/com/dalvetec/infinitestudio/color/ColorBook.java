package com.dalvetec.infinitestudio.color;

import android.graphics.Color;
import android.view.View;

import com.dalvetec.infinitestudio.FileManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The swatch book: the project's palette of colors, saved with the project (color-book.json in
 * the project folder) and, under a name, in the palettes folder. Named gradients are kept in
 * the gradients folder as "title.json". Files are UTF-8 JSON:
 * a palette is {"colors": [argb, ...]}, a gradient {"title": ..., "colors": ["AARRGGBB", ...],
 * "widths": [...]}.
 */
public class ColorBook {

	public static final String JSON_COLORS = "colors";
	public static final String JSON_TITLE = "title";
	public static final String JSON_WIDTHS = "widths";

	private static final String BOOK_FILE = "color-book.json";

	public static ArrayList<Integer> colors = new ArrayList<>();

	/**
	 * Called when the book's colors should be shown again, for example when ColorHistory adds
	 * a color.
	 */
	public static View.OnClickListener listener;

	/**
	 * A grey ramp from black to white followed by the hues of the wheel.
	 */
	public static void populateDefaultPalette() {
		colors.clear();
		colors.add(Color.BLACK);
		colors.add(Color.rgb(64, 64, 64));
		colors.add(Color.rgb(128, 128, 128));
		colors.add(Color.rgb(192, 192, 192));
		colors.add(Color.WHITE);
		colors.add(Color.rgb(244, 67, 54));
		colors.add(Color.rgb(255, 152, 0));
		colors.add(Color.rgb(255, 235, 59));
		colors.add(Color.rgb(76, 175, 80));
		colors.add(Color.rgb(0, 188, 212));
		colors.add(Color.rgb(33, 150, 243));
		colors.add(Color.rgb(63, 81, 181));
		colors.add(Color.rgb(156, 39, 176));
		colors.add(Color.rgb(233, 30, 99));
		colors.add(Color.rgb(121, 85, 72));
	}

	/**
	 * Loads the project's book. Without a saved book the default palette is used.
	 */
	public static void load() throws JSONException, IOException {
		JSONObject object = read(FileManager.getTempProjectPath(), BOOK_FILE);
		if (object == null) {
			populateDefaultPalette();
			return;
		}
		JSONArray array = object.getJSONArray(JSON_COLORS);
		ArrayList<Integer> loaded = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			loaded.add(array.getInt(i));
		}
		colors.clear();
		colors.addAll(loaded);
	}

	/**
	 * Saves the book with the project.
	 */
	public static void save() throws JSONException, IOException {
		write(FileManager.getTempProjectPath(), BOOK_FILE, getJSON());
	}

	/**
	 * Saves the book as a palette of that name.
	 */
	public static void save(String name) throws JSONException, IOException {
		write(FileManager.getColorPalettesPath(), name + ".json", getJSON());
	}

	public static void saveGradient(String title, ColourLovers.Palette palette) throws JSONException, IOException {
		JSONObject object = new JSONObject();
		object.put(JSON_TITLE, title);
		JSONArray colorArray = new JSONArray();
		for (ColourLovers.Colour colour : palette.colors) {
			colorArray.put(String.format(Locale.US, "%08X", colour.color));
		}
		object.put(JSON_COLORS, colorArray);
		JSONArray widthArray = new JSONArray();
		for (Float width : palette.widths) {
			widthArray.put((double) width);
		}
		object.put(JSON_WIDTHS, widthArray);
		write(FileManager.getColorGradientsPath(), title + ".json", object);
	}

	/**
	 * filename is the file's name in the gradients folder, such as "Sunset.json". The palette's
	 * title is the name without ".json", so deleting title + ".json" removes that file. Null when
	 * there is no such file.
	 */
	public static ColourLovers.Palette loadGradient(String filename) throws JSONException, IOException {
		JSONObject object = read(FileManager.getColorGradientsPath(), filename);
		if (object == null) return null;
		String title = filename.endsWith(".json") ? filename.substring(0, filename.length() - 5) : filename;
		ColourLovers.Palette palette = new ColourLovers.Palette(title);
		JSONArray colorArray = object.getJSONArray(JSON_COLORS);
		JSONArray widthArray = object.optJSONArray(JSON_WIDTHS);
		for (int i = 0; i < colorArray.length(); i++) {
			palette.addColor(new ColourLovers.Colour(colorArray.getString(i)));
			if (widthArray != null && i < widthArray.length())
				palette.addWidth((float) widthArray.getDouble(i));
			else
				palette.addWidth(1f / colorArray.length());
		}
		return palette;
	}

	private static JSONObject getJSON() throws JSONException {
		JSONObject object = new JSONObject();
		JSONArray array = new JSONArray();
		for (Integer color : colors) array.put(color);
		object.put(JSON_COLORS, array);
		return object;
	}

	private static void write(String dir, String name, JSONObject object) throws IOException {
		FileOutputStream stream = FileManager.getFileOutputStream(dir, name);
		Writer writer = new OutputStreamWriter(stream, "UTF-8");
		try {
			writer.write(object.toString());
		} finally {
			writer.close();
		}
	}

	private static JSONObject read(String dir, String name) throws JSONException, IOException {
		FileInputStream stream = FileManager.getFile(dir, name);
		if (stream == null) return null;
		StringBuilder sb = new StringBuilder();
		Reader reader = new InputStreamReader(stream, "UTF-8");
		try {
			char[] buffer = new char[4096];
			int read;
			while ((read = reader.read(buffer)) != -1) sb.append(buffer, 0, read);
		} finally {
			reader.close();
		}
		return (JSONObject) new JSONTokener(sb.toString()).nextValue();
	}

}

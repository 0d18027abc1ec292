/*
 * Lists the image files kept in the "Clipboard" folder of the extra files as a grid of cards,
 * newest first, and returns the one the user taps. getClippings builds the sorted path list.
 * onCreate stores that list in clippings before building the adapter, because the adapter and the
 * click listener both index the same list. A tap saves the chosen path under "FILE_PATH", sets
 * RESULT_OK and finishes, so the calling screen reads the path from the preferences.
 */
package com.dalvetec.infinitestudio.activities;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.R;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.ui.ThemeManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The clippings the app keeps: image files in the "Clipboard" folder of the extra files, newest
 * first. Picking one stores its path under the "FILE_PATH" preference, where the importer reads
 * it, and returns RESULT_OK.
 */
public class ActivityClipboard extends ActivityMaster {

	private static final String CLIPBOARD_FOLDER = "Clipboard";

	private List<String> clippings;

	/**
	 * The paths of the kept clippings, newest first; empty when there are none.
	 */
	public static List<String> getClippings() {
		// listFiles gives null when the folder is missing or cannot be read, so that case ends as
		// an empty list and not an exception; subfolders are skipped by the isFile test.
		File[] files = new File(FileManager.getExtraPath(CLIPBOARD_FOLDER)).listFiles();
		List<File> found = new ArrayList<File>();
		if (files != null) {
			for (File file : files) {
				if (file.isFile())
					found.add(file);
			}
		}
		// The arguments are reversed to sort newest first: with a modified at 200 and b at 100,
		// Long.compare(100, 200) is negative, so a comes before b.
		Collections.sort(found, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		List<String> paths = new ArrayList<String>();
		for (File file : found)
			paths.add(file.getPath());
		return paths;
	}

	@Override
	protected String getTitleText() {
		return Strings.get(R.string.clipboard);
	}

	@Override
	protected int getMainContent() {
		return R.layout.activity_screen_grid;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This must be set before ClippingAdapter is built below, because the adapter keeps this
		// list reference and would otherwise be given null.
		clippings = getClippings();

		TextView emptyText = (TextView) findViewById(R.id.empty_text);
		emptyText.setText(R.string.clipboard_empty);
		emptyText.setTextColor(ThemeManager.getIconColor());
		emptyText.setVisibility(clippings.isEmpty() ? View.VISIBLE : View.GONE);

		GridView grid = (GridView) findViewById(R.id.grid);
		grid.setAdapter(new ClippingAdapter());
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// commit writes the preference before returning, so the path is already stored
				// when finish hands RESULT_OK back to the caller.
				PreferenceManager.getDefaultSharedPreferences(ActivityClipboard.this).edit()
						.putString("FILE_PATH", clippings.get(position)).commit();
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	private class ClippingAdapter extends CardAdapter<String> {

		ClippingAdapter() {
			super(clippings);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.screen_card, parent, false);
			// Views are recycled, so the preview, colour and name are set again on every call.
			File file = new File(clippings.get(position));
			convertView.setBackgroundColor(ThemeManager.getForegroundColor());

			ImageView preview = (ImageView) convertView.findViewById(R.id.preview);
			Glide.with(ActivityClipboard.this).load(file).into(preview);

			TextView name = (TextView) convertView.findViewById(R.id.name);
			name.setText(file.getName());
			name.setTextColor(ThemeManager.getIconColor());
			return convertView;
		}
	}
}

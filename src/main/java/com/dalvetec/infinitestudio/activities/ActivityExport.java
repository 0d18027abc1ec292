/*
 * Shows the files in the exports folder as a grid of cards, newest first, and hands a tapped
 * file's path to a static listener. onCreate reads and sorts the folder into exports before
 * creating the adapter, which keeps that same list. The screen only offers the choice; what
 * happens with the path is up to whatever listener has been set.
 */
package com.dalvetec.infinitestudio.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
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
 * "Manage exports": the images saved in the exports folder, newest first. Tapping one hands its
 * path to the listener, which the app sets to share it.
 */
public class ActivityExport extends ActivityMaster {

	/**
	 * Static, so it is shared by every instance of this screen; while it is null, tapping a card
	 * does nothing.
	 */
	public static OnExportSelectedListener listener;

	public interface OnExportSelectedListener {
		public void shareExport(Activity activity, String path);
	}

	private List<File> exports = new ArrayList<File>();

	@Override
	protected String getTitleText() {
		return Strings.get(R.string.exports);
	}

	@Override
	protected int getMainContent() {
		return R.layout.activity_screen_grid;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing or unreadable folder gives null here, which leaves exports empty and shows the
		// empty notice.
		File[] files = new File(FileManager.getExportPath()).listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile())
					exports.add(file);
			}
		}
		// Comparing b to a orders by descending modification time, so the most recent export is
		// first.
		Collections.sort(exports, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});

		TextView emptyText = (TextView) findViewById(R.id.empty_text);
		emptyText.setText(R.string.exports_empty);
		emptyText.setTextColor(ThemeManager.getIconColor());
		emptyText.setVisibility(exports.isEmpty() ? View.VISIBLE : View.GONE);

		GridView grid = (GridView) findViewById(R.id.grid);
		// The adapter is built only after exports is filled and sorted, because it shows whatever
		// that list holds.
		grid.setAdapter(new ExportAdapter());
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The activity is passed along so the listener can start its share from this
				// screen.
				if (listener != null)
					listener.shareExport(ActivityExport.this, exports.get(position).getPath());
			}
		});
	}

	private class ExportAdapter extends CardAdapter<File> {

		ExportAdapter() {
			super(exports);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled card is refilled completely, including its background and text colours.
			if (convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.screen_card, parent, false);
			File file = exports.get(position);
			convertView.setBackgroundColor(ThemeManager.getForegroundColor());

			// An SVG export cannot be decoded as a picture, so it shows the image icon. The icon is
			// handed in as a drawable: Glide's own resource loading needs appcompat.
			ImageView preview = (ImageView) convertView.findViewById(R.id.preview);
			Glide.with(ActivityExport.this).load(file)
					.apply(RequestOptions.errorOf(getDrawable(R.drawable.image))).into(preview);

			TextView name = (TextView) convertView.findViewById(R.id.name);
			name.setText(file.getName());
			name.setTextColor(ThemeManager.getIconColor());
			return convertView;
		}
	}
}

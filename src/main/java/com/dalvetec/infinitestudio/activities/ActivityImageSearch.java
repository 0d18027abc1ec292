/*
 * A search field in the title bar sends the trimmed words to the search service on a background
 * task, which parses the JSON answer into ImageBeans. onPostExecute adds those beans to results,
 * which the grid's adapter shares. Tapping a card downloads its full image on a second task to the
 * file named by "FILE_PATH", creating and storing a new extra path if none is set. A download that
 * succeeds finishes the screen with RESULT_OK; one that fails shows a toast and leaves the screen
 * open for another pick. Both tasks show the progress spinner while they run.
 */
package com.dalvetec.infinitestudio.activities;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.R;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.image.ImageBean;
import com.dalvetec.infinitestudio.ui.ThemeManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Searches images on the web and returns the picked one: its full image is downloaded to the
 * path under the "FILE_PATH" preference (set by the importer before it starts this screen) and
 * the screen finishes with RESULT_OK.
 *
 * The search speaks the JSON image search API: GET SEARCH_URL?v=1.0&rsz=8&start=0&q=words answers
 * {"responseData": {"results": [{"tbUrl": thumbnail, "url": image, "title": ...}, ...]}}. The
 * system property "imagesearch.url" replaces SEARCH_URL, for example with the local stand-in
 * stubs/image_search_stub.py.
 */
public class ActivityImageSearch extends ActivityMaster {

	public static final String SEARCH_URL = "https://ajax.googleapis.com/ajax/services/search/images";
	public static final String SEARCH_URL_PROPERTY = "imagesearch.url";

	/**
	 * When false, results that are SVG files are left out, since the importer then takes every
	 * pick as a bitmap.
	 */
	public static boolean handlesVectorImages = true;

	/**
	 * Sent as rsz, so each search asks for up to 8 results; only the first page is requested
	 * (start=0).
	 */
	private static final int RESULTS = 8;
	/**
	 * In milliseconds, used as both the connect and the read timeout of a download, so a stalled
	 * server fails after about 15 seconds.
	 */
	private static final int TIMEOUT = 15000;

	private List<ImageBean> results = new ArrayList<ImageBean>();
	/**
	 * Declared after results on purpose: field initialisers run in order, so the adapter is given
	 * the already created list.
	 */
	private ResultAdapter adapter = new ResultAdapter();

	private EditText searchText;
	private TextView emptyText;
	private View progress;

	@Override
	protected String getTitleText() {
		return Strings.get(R.string.image_search);
	}

	@Override
	protected int getMainContent() {
		return R.layout.activity_screen_grid;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		emptyText = (TextView) findViewById(R.id.empty_text);
		emptyText.setTextColor(ThemeManager.getIconColor());
		progress = findViewById(R.id.progress);

		// The field is built in code and added to the title bar's content slot, sized to the
		// dialog inner width with a large right margin.
		searchText = new EditText(this);
		searchText.setTextColor(ThemeManager.getTopBarIconColor());
		searchText.setHintTextColor(ThemeManager.getTopBarIconColor());
		searchText.setHint(R.string.search_hint);
		searchText.setSingleLine(true);
		searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// Any editor action, not only the search key, hides the keyboard and starts a search;
		// returning true consumes the action.
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
				search(searchText.getText().toString().trim());
				return true;
			}
		});
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				(int) getResources().getDimension(R.dimen.dialog_inner_width), ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, (int) getResources().getDimension(R.dimen.margin_large), 0);
		((ViewGroup) findViewById(R.id.title_bar_content)).addView(searchText, params);

		GridView grid = (GridView) findViewById(R.id.grid);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The full image URL is downloaded here, not the thumbnail the card shows.
				new DownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, results.get(position).getImageUrl());
			}
		});
	}

	/**
	 * Words that are empty after trimming are ignored, so the previous results stay on screen.
	 */
	private void search(String words) {
		if (words.length() == 0)
			return;
		results.clear();
		// The old results are cleared and the grid notified before the new query runs, so stale
		// cards disappear at once.
		adapter.notifyDataSetChanged();
		emptyText.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);
		new SearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, words);
	}

	/**
	 * The query string is cut off first, so "a/pic.SVG?w=2" becomes "a/pic.SVG", and the lowercase
	 * check then finds ".svg" and returns true.
	 */
	private static boolean isVector(String url) {
		String path = url;
		int end = path.indexOf('?');
		if (end >= 0)
			path = path.substring(0, end);
		return path.toLowerCase().endsWith(".svg");
	}

	/**
	 * Runs the query; null when the search could not be reached or answered garbage.
	 */
	private class SearchTask extends AsyncTask<String, Void, List<ImageBean>> {

		@Override
		protected List<ImageBean> doInBackground(String... words) {
			try {
				String base = System.getProperty(SEARCH_URL_PROPERTY, SEARCH_URL);
				// URLEncoder turns "red car" into "red+car", so spaces and symbols in the words
				// cannot break the query string.
				URL url = new URL(base + "?v=1.0&rsz=" + RESULTS + "&start=0&q=" + URLEncoder.encode(words[0], "UTF-8"));
				JSONArray items = readResults(url);
				List<ImageBean> found = new ArrayList<ImageBean>();
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					// An item missing "tbUrl" or "url" throws JSONException, which fails the whole
					// search with null instead of skipping that item.
					if (!handlesVectorImages && isVector(item.getString("url")))
						continue;
					ImageBean bean = new ImageBean();
					bean.setThumbUrl(item.getString("tbUrl"));
					bean.setImageUrl(item.getString("url"));
					found.add(bean);
				}
				return found;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<ImageBean> found) {
			// A null list means the request or the parse failed and gets the failure text; an
			// empty list means the search worked but found nothing.
			progress.setVisibility(View.GONE);
			if (found == null) {
				emptyText.setText(R.string.search_failed);
				emptyText.setVisibility(View.VISIBLE);
				return;
			}
			results.addAll(found);
			adapter.notifyDataSetChanged();
			emptyText.setText(R.string.search_empty);
			emptyText.setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Saves the picked image where the importer looks for it; the path, or null on failure.
	 */
	private class DownloadTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			progress.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... urls) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ActivityImageSearch.this);
			// The importer normally sets this before starting the screen; otherwise a new extra
			// path is made and stored, so the caller can still find the file.
			String path = prefs.getString("FILE_PATH", null);
			if (path == null) {
				path = FileManager.getNewExtraPath(null);
				prefs.edit().putString("FILE_PATH", path).commit();
			}
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(urls[0]).openConnection();
				connection.setConnectTimeout(TIMEOUT);
				connection.setReadTimeout(TIMEOUT);
				// A response code of 400 or above counts as a failure and returns null before any
				// file is written.
				if (connection.getResponseCode() >= 400)
					return null;
				InputStream input = connection.getInputStream();
				OutputStream output = new FileOutputStream(new File(path));
				// The output is closed before the input, and both close even when copyStream
				// throws.
				try {
					FileManager.copyStream(input, output);
				} finally {
					output.close();
					input.close();
				}
				return path;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				if (connection != null)
					connection.disconnect();
			}
		}

		@Override
		protected void onPostExecute(String path) {
			progress.setVisibility(View.GONE);
			// After a failed download the screen stays open, so the user can try another result.
			if (path == null) {
				Toast.makeText(ActivityImageSearch.this, R.string.download_failed, Toast.LENGTH_LONG).show();
				return;
			}
			setResult(RESULT_OK);
			finish();
		}
	}

	private class ResultAdapter extends CardAdapter<ImageBean> {

		ResultAdapter() {
			super(results);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.screen_card, parent, false);
			convertView.setBackgroundColor(ThemeManager.getForegroundColor());
			// Search cards show only the thumbnail, so the name line is hidden.
			convertView.findViewById(R.id.name).setVisibility(View.GONE);
			ImageView preview = (ImageView) convertView.findViewById(R.id.preview);
			Glide.with(ActivityImageSearch.this).load(results.get(position).getThumbUrl()).into(preview);
			return convertView;
		}
	}
}

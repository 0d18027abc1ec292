/*
 * Fetches the community gallery once when the screen opens and shows each artwork as a card with
 * its artist and number of loves. GalleryTask reads the JSON in the background into PainterBeans,
 * marks the ones made by the signed-in account, and onPostExecute adds them to artworks, which the
 * adapter shares. The full_image view acts as an overlay: a card tap loads the full artwork into
 * it, and tapping it or pressing Back hides it before Back can leave the screen.
 */
package com.dalvetec.infinitestudio.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dalvetec.infinitestudio.R;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.account.AccountInfo;
import com.dalvetec.infinitestudio.image.ImageBean;
import com.dalvetec.infinitestudio.ui.ThemeManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The community's artworks: a grid of thumbnails with the artist and the number of loves.
 * Tapping one shows the full artwork over the grid; tapping it or Back closes it again.
 *
 * The list is JSON from GALLERY_URL: {"responseData": {"results": [{"id", "tbUrl", "url",
 * "source" (the artist), "loves": [{"user": name}, ...]}, ...]}}, the form the showcase of
 * ui.SlideshowView also uses. The system property "gallery.url" replaces GALLERY_URL, for example
 * with the local stand-in stubs/community_stub.py.
 */
public class ActivityOnlineGallery extends ActivityMaster {

	public static final String GALLERY_URL = "http://www.gallery-host.example/users/getgallery.php";
	/**
	 * When this system property is set, its value is used as the whole gallery address and
	 * GALLERY_URL is ignored.
	 */
	public static final String GALLERY_URL_PROPERTY = "gallery.url";


	/**
	 * Shared with ArtworkAdapter by reference; it is only filled when the single GalleryTask
	 * started in onCreate completes.
	 */
	private List<PainterBean> artworks = new ArrayList<PainterBean>();
	private ArtworkAdapter adapter = new ArtworkAdapter();

	private TextView emptyText;
	private View progress;
	private ImageView fullImage;

	/**
	 * One artwork of the gallery. owned is true when the signed-in account made it.
	 */
	public static class PainterBean extends ImageBean {

		public String id;
		public String artist;
		public boolean owned;
		public List<String> loves = new ArrayList<String>();

		public PainterBean() {
		}

		public void setId(String id) {
			this.id = id;
		}

		public void setArtist(String artist) {
			this.artist = artist;
		}

		public void addLove(String accountName) {
			loves.add(accountName);
		}
	}

	@Override
	protected String getTitleText() {
		return Strings.get(R.string.online_gallery);
	}

	@Override
	protected int getMainContent() {
		return R.layout.activity_online_gallery;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		emptyText = (TextView) findViewById(R.id.empty_text);
		emptyText.setTextColor(ThemeManager.getIconColor());
		progress = findViewById(R.id.progress);

		fullImage = (ImageView) findViewById(R.id.full_image);
		fullImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fullImage.setVisibility(View.GONE);
			}
		});

		GridView grid = (GridView) findViewById(R.id.grid);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The previous artwork is cleared first, so it does not show while the new one is
				// still loading.
				fullImage.setImageDrawable(null);
				fullImage.setVisibility(View.VISIBLE);
				Glide.with(ActivityOnlineGallery.this).load(artworks.get(position).getImageUrl()).into(fullImage);
			}
		});

		progress.setVisibility(View.VISIBLE);
		new GalleryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onBackPressed() {
		// While the overlay is showing, Back only hides it; a second Back then leaves the screen.
		if (fullImage.getVisibility() == View.VISIBLE) {
			fullImage.setVisibility(View.GONE);
			return;
		}
		super.onBackPressed();
	}

	/**
	 * Reads the list; null when the gallery could not be reached or answered garbage.
	 */
	private class GalleryTask extends AsyncTask<Void, Void, List<PainterBean>> {

		/**
		 * Created along with the task on the UI thread; doInBackground then asks it about the
		 * signed-in account for every item.
		 */
		private AccountInfo account = new AccountInfo(ActivityOnlineGallery.this);

		@Override
		protected List<PainterBean> doInBackground(Void... params) {
			try {
				URL url = new URL(System.getProperty(GALLERY_URL_PROPERTY, GALLERY_URL));
				JSONArray items = readResults(url);
				List<PainterBean> found = new ArrayList<PainterBean>();
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					PainterBean bean = new PainterBean();
					// "id" is optional, but a missing "tbUrl", "url" or "source" throws
					// JSONException, which turns the whole list into null and shows the failure
					// text.
					if (item.has("id"))
						bean.setId(item.getString("id"));
					bean.setThumbUrl(item.getString("tbUrl"));
					bean.setImageUrl(item.getString("url"));
					bean.setArtist(item.getString("source"));
					// compareTo is an exact, case-sensitive match, so only an artist name equal to
					// the account name marks the artwork as owned; signed-out users own nothing.
					bean.owned = account.isUserLoggedIn() && account.getName().compareTo(bean.artist) == 0;
					// optJSONArray gives null when "loves" is absent, which leaves the artwork
					// with zero loves.
					JSONArray loves = item.optJSONArray("loves");
					if (loves != null) {
						for (int j = 0; j < loves.length(); j++)
							bean.addLove(loves.getJSONObject(j).getString("user"));
					}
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
		protected void onPostExecute(List<PainterBean> found) {
			progress.setVisibility(View.GONE);
			if (found == null) {
				emptyText.setText(R.string.gallery_failed);
				emptyText.setVisibility(View.VISIBLE);
				return;
			}
			// Added only on success, so a failed load leaves the grid empty under the failure
			// notice.
			artworks.addAll(found);
			adapter.notifyDataSetChanged();
			emptyText.setText(R.string.gallery_empty);
			emptyText.setVisibility(artworks.isEmpty() ? View.VISIBLE : View.GONE);
		}
	}

	private class ArtworkAdapter extends CardAdapter<PainterBean> {

		ArtworkAdapter() {
			super(artworks);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.screen_card, parent, false);
			PainterBean bean = artworks.get(position);
			convertView.setBackgroundColor(ThemeManager.getForegroundColor());

			ImageView preview = (ImageView) convertView.findViewById(R.id.preview);
			Glide.with(ActivityOnlineGallery.this).load(bean.getThumbUrl()).into(preview);

			TextView name = (TextView) convertView.findViewById(R.id.name);
			// The artist and loves.size() fill the two arguments of the loves_count format string.
			name.setText(getString(R.string.loves_count, bean.artist, bean.loves.size()));
			// Artworks of the signed-in account are drawn in the highlight colour.
			name.setTextColor(bean.owned ? ThemeManager.getHighlightColor() : ThemeManager.getIconColor());
			return convertView;
		}
	}
}

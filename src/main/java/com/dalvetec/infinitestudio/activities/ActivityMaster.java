package com.dalvetec.infinitestudio.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.dalvetec.infinitestudio.R;
import com.dalvetec.infinitestudio.ui.ShadowImageView;
import com.dalvetec.infinitestudio.ui.ThemeManager;

/**
 * Base of the library's full screens: a title bar (back button, title text and a slot for the
 * screen's own buttons, optionally a tab strip under them) lying over the screen's main content.
 * The content fills the whole screen and passes under the title bar, so a list shows a blank row
 * as tall as getTitleBar() first.
 */
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class ActivityMaster extends FragmentActivity {

	private View titleBar;
	private PagerSlidingTabStrip titleStrip;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		ThemeManager.init(this);

		setContentView(R.layout.activity_master);

		ViewGroup content = (ViewGroup) findViewById(R.id.main_content);
		LayoutInflater.from(this).inflate(getMainContent(), content, true);
		content.setBackgroundColor(ThemeManager.getBackgroundColor());

		titleBar = findViewById(R.id.title_bar);
		titleBar.setBackgroundColor(ThemeManager.getTopBarColor());

		TextView titleText = (TextView) findViewById(R.id.title_text);
		titleText.setText(getTitleText());
		titleText.setTextColor(ThemeManager.getTopBarIconColor());

		ShadowImageView back = (ShadowImageView) findViewById(R.id.back);
		back.setColorFilter(ThemeManager.getTopBarIconColor());
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		titleStrip = (PagerSlidingTabStrip) findViewById(R.id.title_strip);
		titleStrip.setTextColor(ThemeManager.getTopBarIconColor());
		titleStrip.setIndicatorColor(ThemeManager.getHighlightColor());
		titleStrip.setShouldExpand(true);
		titleStrip.setVisibility(hasTitleStrip() ? View.VISIBLE : View.GONE);
	}

	/**
	 * The layout put under the title bar. The default is a tab pager (viewPager) with an empty
	 * notice (empty_text) and a progress spinner (progress).
	 */
	protected int getMainContent() {
		return R.layout.activity_master_pager;
	}

	protected String getTitleText() {
		return "";
	}

	/**
	 * Whether the tab strip under the title shows. The strip is there either way.
	 */
	protected boolean hasTitleStrip() {
		return false;
	}

	public View getTitleBar() {
		return titleBar;
	}

	public PagerSlidingTabStrip getTitleStrip() {
		return titleStrip;
	}

	/**
	 * Pages shrink and fade as they move off centre; at half a page away a page is drawn at 90 %
	 * of its size and 75 % opaque. Pages wholly off screen are hidden.
	 */
	/**
	 * Asks a search or gallery server at the address and returns the "results" list of its
	 * "responseData" answer.
	 */
	protected static JSONArray readResults(URL url) throws IOException, JSONException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			StringBuilder builder = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null)
				builder.append(line);
			reader.close();
			return new JSONObject(builder.toString()).getJSONObject("responseData").getJSONArray("results");
		} finally {
			connection.disconnect();
		}
	}

	/** The adapter of a screen's grid over a list of items; each screen makes the items' views. */
	public static abstract class CardAdapter<T> extends BaseAdapter {

		protected final List<T> items;

		public CardAdapter(List<T> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public T getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	public static class ZoomOutPageTransformer implements ViewPager.PageTransformer {

		private static final float SMALLEST = 0.8f;
		private static final float FAINTEST = 0.5f;

		@Override
		public void transformPage(View page, float position) {
			if (position <= -1 || position >= 1) {
				page.setAlpha(0);
				return;
			}
			float away = Math.abs(position);
			float scale = 1 - (1 - SMALLEST) * away;
			page.setScaleX(scale);
			page.setScaleY(scale);
			// The shrunken page is pulled back towards the centre by the room its scaling freed.
			page.setTranslationX(-position * page.getWidth() * (1 - scale) / 2);
			page.setAlpha(1 - (1 - FAINTEST) * away);
		}
	}
}

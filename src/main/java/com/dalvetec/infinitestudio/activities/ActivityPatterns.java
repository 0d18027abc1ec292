/*
 * Shows a grid of downloadable patterns fetched as JSON from a server and hands the chosen one, as
 * a file path, to a static listener before closing. onCreate wires up the grid and starts
 * getPatternsTask, whose result getImageList turns into PainterBean objects stored in the patterns
 * list that the adapter reads. The adapter shows nothing until a layout pass has fixed the column
 * count, and then it puts one row of blank spacers under the title bar. A tap on a local pattern
 * returns its URL directly, while a remote one is first saved into the patterns folder by
 * RetrieveImageTask.
 */
package com.dalvetec.infinitestudio.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.R;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.account.AccountInfo;
import com.dalvetec.infinitestudio.image.ImageBean;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.ui.UIManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPatterns extends ActivityMaster {

	public GridView grid;
	
	/**
	 * Static, so whichever listener was last assigned receives the chosen path; when it is null
	 * the screen still finishes after a choice.
	 */
	public static OnPatternSelectedListener listener;

	/**
	 * Shared with gridAdapter by reference, so filling or clearing it here changes what the grid
	 * shows once notifyDataSetChanged is called.
	 */
	protected List<PainterBean> patterns = new ArrayList<PainterBean>();

    private View progress;
    private TextView emptyText;

	protected PatternsAdapter gridAdapter;
    /**
     * Last tapped pattern; RetrieveImageTask reads its id and URL from this field on a background
     * thread.
     */
    protected PainterBean imageBean;

	public interface OnPatternSelectedListener {
		public void loadPattern(String path);
	}

	@Override
	protected String getTitleText() {
		return Strings.get(R.string.pattern);
	}

	@Override
	protected int getMainContent() {
		return R.layout.activity_patterns;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        emptyText = (TextView) findViewById(R.id.empty_text);
        progress = (View) findViewById(R.id.progress);

		gridAdapter = new PatternsAdapter(this, patterns);
		grid = (GridView) findViewById(R.id.grid);
		grid.setBackgroundColor(ThemeManager.getBackgroundColor());
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {

				// Positions in the first row are blank spacers for which the adapter returns null,
				// so taps on them stop at the next check.
				imageBean = (PainterBean) gridAdapter.getItem(position);
				
				if(imageBean == null)
					return;
	        	
	        	// A local pattern's image URL is already usable as a path; a remote one is
	        	// downloaded first, and the task then calls the listener and finishes.
	        	if(imageBean.isLocal()){
            		if(listener != null)
        				listener.loadPattern(imageBean.getImageUrl());
        			ActivityPatterns.this.finish();
	        	}else{
	        		new RetrieveImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	        	}
			}
		});

        int itemCardWidth = (int) getResources().getDimension(R.dimen.item_card_width);
        int itemCardHeight = (int) getResources().getDimension(R.dimen.item_card_height);

		int requestedHorizontalSpacing = grid.getRequestedHorizontalSpacing();
		grid.setColumnWidth(itemCardWidth);

		// The column count needs the grid's real width, which is known only after layout; until it
		// is set the adapter reports zero items.
		grid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Runs only until a positive column count is stored; later layout passes leave it
				// unchanged even if the width changes.
				if (gridAdapter.getNumColumns() == 0) {
					// Calculate the number of columns to be included
					// based on the available space and desired column width.
					final int numColumns = (int) Math.floor(grid.getWidth()
							/ (itemCardWidth + requestedHorizontalSpacing)
							/ 1f);
					// Integer division keeps whole columns: a 1080 px grid with 300 px cards and
					// 20 px spacing gives 1080 / 320 = 3, while a grid narrower than one card
					// gives 0 and is retried on the next layout.
					if (numColumns > 0) {
						gridAdapter.setNumColumns(numColumns);
                        // setItemHeight calls notifyDataSetChanged when the height differs from
                        // the stored one, which makes the grid pick up the new column count and
                        // show its items.
                        gridAdapter.setItemHeight(itemCardHeight);
					}
				}
			}
		});

		grid.setAdapter(gridAdapter);

		// Skips the fetch when the list already holds patterns.
		if(patterns.isEmpty())
			populatePatterns();
	}

    public void populatePatterns() {
        // Clearing before the task starts leaves the list empty while loading; getPatternsTask
        // clears it again before adding results.
        patterns.clear();
        new getPatternsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

	/**
	 * Builds one PainterBean per JSON object, where "id" and "loves" are optional; a missing
	 * "tbUrl", "url", "source" or "name" throws and makes the whole method return null, so one bad
	 * entry discards every result.
	 */
	public ArrayList<Object> getImageList(JSONArray jarray){
		ArrayList<Object> imageList = new ArrayList<Object>();
		PainterBean bean;
		JSONObject job;
		JSONArray jArray;

		AccountInfo accountInfo = new AccountInfo(this);

		try {
			for(int i=0;i<jarray.length();i++){
				job = jarray.getJSONObject(i);
				bean = new PainterBean();
				if(job.has("id"))
					bean.setId(job.getString("id"));
				bean.setThumbUrl(job.getString("tbUrl"));
				bean.setImageUrl(job.getString("url"));
				bean.setArtist(job.getString("source"));
				bean.name = job.getString("name");
				// Marks the pattern as owned only when a user is logged in and the account name
				// exactly equals the "source" value.
				bean.owned = accountInfo.isUserLoggedIn() && accountInfo.getName().compareTo(bean.artist) == 0;

				if(job.has("loves")){
					jArray = job.getJSONArray("loves");
					// Each "loves" entry is an object whose "user" string is recorded once per
					// entry, so repeated names are kept.
					for(int j=0;j<jArray.length();j++){
						JSONObject job2 = jArray.getJSONObject(j);
						bean.addLove(job2.getString("user"));
					}
				}

				imageList.add(bean);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return imageList;
	}

    /**
     * Downloads the pattern list and rebuilds patterns on the main thread; any failure leaves the
     * list as it was with the progress view hidden.
     */
    public class getPatternsTask extends AsyncTask<Void, Void, Void>{

        ProgressDialog dialog;
		JSONObject json1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Cancelable dialog shown over the screen while the list loads.
            dialog = ProgressDialog.show(ActivityPatterns.this, "", Strings.get(R.string.please_wait), false, true);
        }

        @Override
        protected Void doInBackground(Void... params) {
			try {
                URL url = null;

                // The endpoint comes from the "patterns.url" system property, falling back to the
                // built-in address when the property is unset.
                url = new URL(System.getProperty("patterns.url", "http://www.patterns.example/users/listPatterns.php"));
                URLConnection urlConnection1 = url.openConnection();

                StringBuilder builder1 = new StringBuilder();
                BufferedReader reader1 = new BufferedReader(
                        new InputStreamReader(urlConnection1.getInputStream()));

                try {
                    String line;
                    // Lines are joined without separators, which JSON tolerates since line breaks
                    // between tokens are only whitespace.
                    while ((line = reader1.readLine()) != null) {
                        builder1.append(line);
                    }
                } finally {
                    reader1.close();
                }

				// The response must be a JSON object; on any network or parse error json1 stays
				// null, which onPostExecute treats as nothing to show.
				json1 = new JSONObject(builder1.toString());

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if(dialog != null && dialog.isShowing())
                dialog.dismiss();
            progress.setVisibility(View.GONE);

			if(json1 == null) {
				return;
			}

			ArrayList<Object> imageList = null;
			try {
				// Expects the shape {"responseData": {"results": [...]}}; a missing key ends here
				// without touching the list.
				imageList = getImageList(json1.getJSONObject("responseData").getJSONArray("results"));
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}

			// Cleared before the null check, so a result that getImageList rejected leaves
			// patterns empty.
			patterns.clear();
			if(imageList == null)
				return;
			PainterBean bean;
            for(Object obj : imageList){
				bean = (PainterBean)obj;
				patterns.add(bean);
            }
			gridAdapter.notifyDataSetChanged();

            // hide progress and empty text
            progress.setVisibility(View.GONE);
            // The empty text is hidden only on this path, even when the results array had no
            // entries.
            emptyText.setVisibility(View.GONE);
        }
    }
	
	/**
	 * Pattern entry holding its artist, ownership, report and delete flags, and the account names
	 * that loved it.
	 */
	public class PainterBean extends ImageBean{
		
		public String id;
		public String artist;
		public boolean owned;
		public boolean reported = false;
		public boolean deleted = false;
		/**
		 * Holds account names in arrival order; addLove allows duplicates, and lookups match by
		 * exact string comparison.
		 */
		public List<String> loves = new ArrayList<String>();
		public String name;
		
		public PainterBean(){}
		
		public void addLove(String accountName){
			loves.add(accountName);
		}
		
		public int getNumberOfLoves(){
			return loves.size();
		}
		
		public boolean userLovesImage(String accountName){
			return getUserLove(accountName) != null;
		}
		
		private String getUserLove(String accountName){
			for(String account : loves){
				if(account.compareTo(accountName) == 0)
					return account;
			}
			return null;
		}
		
		//True if loved, False if unloved
		public boolean toggleLove(String accountName){
			// Removes one matching entry and returns false, otherwise appends the name and returns
			// true; for example loves ["a"] with toggleLove("a") becomes empty and returns false.
			String l = getUserLove(accountName);
			if(l != null) {
				loves.remove(l);
				return false;
			}else{
				loves.add(accountName);
				return true;
			}
		}
		
		public void setId(String id){
			this.id = id;
		}
		
		public void setArtist(String artist){
			this.artist = artist;
		}
		
		public void report(){
			this.reported = true;
		}
		
		public void delete(){
			this.deleted = true;
		}
	}

	/**
	 * Maps grid positions onto patterns, offset by one full row of spacers.
	 */
	private class PatternsAdapter extends BaseAdapter {

		private Context mContext;
		
		private List<PainterBean> list;

		private int mItemHeight = 0;
		private int mNumColumns = 0;
		private AbsListView.LayoutParams mImageViewLayoutParams;
		

		public PatternsAdapter(Context context, List<PainterBean> list) {
			mContext = context;
			this.list = list;
			mImageViewLayoutParams = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, 
					AbsListView.LayoutParams.MATCH_PARENT);
		}

		@Override
		public int getCount() {
			// Zero items until the column count is known, so no card is laid out before the spacer
			// row can be sized.
			if(getNumColumns() == 0){
				return 0;
			}
			
			// With 3 columns and 10 patterns the grid has 13 cells: positions 0 to 2 are spacers
			// and position 3 is patterns[0].
			return list.size() + mNumColumns;
		}

		@Override
		public Object getItem(int position) {
			return position < mNumColumns ? 
	                 null : (PainterBean) list.get(position - mNumColumns);
		}

		@Override
		public long getItemId(int position) {
			// Ids are the pattern index, so every spacer has id 0, as does the first pattern.
			return position < mNumColumns ? 0 : position - mNumColumns;
		}

		@Override
		public int getViewTypeCount() {
			// Two types of views, the normal ImageView and the top row of empty views
	        return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Type 1 for spacers and 0 for cards keeps recycled views from crossing between the
			// two layouts.
			return (position < mNumColumns) ? 1 : 0;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Spacers are plain views sized to the title bar's current height, so the first row of
			// cards starts below it.
			if (position < mNumColumns) {
	            if (convertView == null) {
	                convertView = new View(mContext);
	            }
	            // Set empty view with height of the title bar
	            convertView.setLayoutParams(new AbsListView.LayoutParams(
	                    	AbsListView.LayoutParams.MATCH_PARENT, ActivityPatterns.this.getTitleBar().getHeight()));
	            return convertView;
	        }
			
			PainterBean painterBean = list.get(position - mNumColumns);
			PainterBean imageBean = (PainterBean) painterBean;
			
			if(convertView == null){
				convertView = (View) getLayoutInflater().inflate(R.layout.pattern_card, null);
			}
			
			if(mNumColumns == 0 || imageBean == null)
				return convertView; 
			
			// All cards share one params object whose height comes from setItemHeight; before that
			// it is MATCH_PARENT.
			convertView.setLayoutParams(mImageViewLayoutParams);
			
			CardView cardView = (CardView) convertView.findViewById(R.id.pattern_card);
			cardView.setCardBackgroundColor(ThemeManager.getForegroundColor());
			
			final ImageView imageView = (ImageView) convertView.findViewById(R.id.preview);
			imageView.setBackgroundColor(Color.WHITE);
			// Glide loads the thumbnail asynchronously into the recycled ImageView and keeps the
			// downloaded original data in its disk cache.
			Glide.with(ActivityPatterns.this)
					.load(imageBean.getThumbUrl())
					.apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.DATA)).into(imageView);
			
			final TextView textView = (TextView) convertView.findViewById(R.id.name);
			textView.setText(imageBean.name);

			final View dragHandle = convertView.findViewById(R.id.drag_handle);
			UIManager.setPressAction(dragHandle);
			// Keeping the handle unfocusable lets taps on the card still reach the grid's
			// onItemClick.
			dragHandle.setFocusable(false);
			return convertView;
		}

		public void setItemHeight(int height) {
			// The same height is a no-op, so repeated layout callbacks don't refresh the grid
			// again.
			if (height == mItemHeight) {
				return;
			}
			mItemHeight = height;
			mImageViewLayoutParams =
					new AbsListView.LayoutParams(
							AbsListView.LayoutParams.MATCH_PARENT, 
							mItemHeight);
			notifyDataSetChanged();
		}

		/**
		 * Does not refresh the grid itself; onCreate follows it with setItemHeight, which does.
		 */
		public void setNumColumns(int numColumns) {
			mNumColumns = numColumns;
		}

		public int getNumColumns() {
			return mNumColumns;
		}
	}

	/**
	 * Saves the tapped remote pattern into the patterns folder under its id and returns the saved
	 * path.
	 */
	class RetrieveImageTask extends AsyncTask<Void, Void, String> {

        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = ProgressDialog.show(ActivityPatterns.this, null, Strings.get(R.string.please_wait));
        }

    	private Exception exception;

    	@Override
    	protected String doInBackground(Void... urls) {
    		
			String path = null;
        	
            FileOutputStream fos = null;
            InputStream is = null;
            File file = null;
            // Reads the shared imageBean, so a tap on another pattern before this line runs
            // changes which one is saved.
            String name = imageBean.id;

            file = new File(FileManager.getFilePath(FileManager.getPatternsPath(), name));

            try {
                // Both paths are resolved canonically, so an id such as "../x" that leads out of
                // the folder returns null before any network access.
                if (!isInsideFolder(file, String.valueOf(FileManager.getPatternsPath())))
                    return null;
                URL url = new URL(imageBean.getImageUrl());
                is = url.openStream();
                fos = new FileOutputStream(file);
                FileManager.copyStream(is, fos);
                // Closed here so the file is complete before its path is reported; the finally
                // block covers the error paths.
                fos.close();

                // Set only after the whole copy succeeded; any exception leaves path null.
                path = file.getPath();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (is != null)
                        is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (fos != null)
                        fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
    		
    		return path;
    	}

    	/**
    	 * Example: folder /data/patterns and target /data/patterns/42 pass with prefix
    	 * "/data/patterns/", while /data/patternsX/42 fails because the separator is part of the
    	 * prefix.
    	 */
    	private boolean isInsideFolder(File file, String folder) throws IOException {
    		String base = new File(folder).getCanonicalPath();
    		String target = file.getCanonicalPath();
    		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    		return target.startsWith(prefix);
    	}

    	@Override
    	protected void onPostExecute(String filePath) {
            dialog.dismiss();

    		// On failure the dialog closes and the screen stays open with no message.
    		if(filePath == null)
    			return;
    		
			if(listener != null)
				listener.loadPattern(filePath);
			ActivityPatterns.this.finish();
    	}
    }
}

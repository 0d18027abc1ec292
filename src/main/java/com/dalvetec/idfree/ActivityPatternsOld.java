/*
 * Shows pattern images in three swipeable tabs: files saved in the patterns folder, and the newest
 * and popular lists from the ColourLovers service. A search box in the title bar refills the two
 * web tabs. Static fields hold the activity, its views and the selected page so the static nested
 * fragments and grid adapter can reach them. Each fragment owns a pattern list shared with its
 * adapter: populatePatterns fills it, and refresh notifies the adapter and toggles the empty text
 * or progress view. Tapping a card gets the bitmap, saves it as a PNG, hands it to the pattern
 * tool, fires the static listener and finishes the activity.
 */
package com.dalvetec.idfree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvetec.design.tools.ToolManager;
import com.dalvetec.design.ui.TiledImageView;
import com.dalvetec.infinitestudio.CustomDialog;
import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.activities.ActivityMaster;
import com.dalvetec.infinitestudio.color.ColourLovers;
import com.astuetz.PagerSlidingTabStrip;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.ui.UIManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ActivityPatternsOld extends ActivityMaster {

	@Override
	protected String getTitleText() {
		return Strings.get(R.string.pattern);
	}
	
	/**
	 * Static so the static nested fragment and adapter classes can use them; each onCreate
	 * overwrites them with the newest instance's views.
	 */
	private static TextView emptyText;
	private static View progress;
	private static Activity activity;
	private static View topBar;

	/**
	 * Thumbnail size in pixels, used as each grid's column width and in its column count.
	 */
	private static int mImageThumbSize;
	
	/**
	 * Null means no active search; an empty search box is turned into null.
	 */
	private static String searchString = null;
	private EditText searchText;
	
	public static View.OnLongClickListener longListener;
	public static View.OnClickListener listener;
	
	/**
	 * Static, so the last selected tab outlives this activity instance and is restored at the end
	 * of onCreate. Each fragment's refresh compares it with its own tab index to decide whether it
	 * may drive the empty text or progress view.
	 */
	protected static int selectedPage = 0;
	
	@Override
	protected int getMainContent(){
		return R.layout.activity_patterns;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// Must run before the fragments are built below, because PatternsFragment's gridAdapter
		// field initialiser reads this static activity.
		activity = this;
		
		mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
		
		final TextView titleText = (TextView) findViewById(R.id.title_text);
		
		topBar = getTitleBar();
				
		emptyText = (TextView) findViewById(R.id.empty_text);
		progress = (View) findViewById(R.id.progress);

		// Order matters: index 0 is saved, 1 newest and 2 popular. The search handler, the page
		// listener and each refresh override address tabs by these indexes.
		final List<PatternsFragment> fragments = new ArrayList<PatternsFragment>();
		fragments.add(new LocalPatternsFragment());
		fragments.add(new NewestPatternsFragment());
		fragments.add(new PopularPatternsFragment());
		
		final ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
		
		ImageView searchButton = new ImageView(this);
		UIManager.setPressAction(searchButton);
		searchButton.setImageResource(R.drawable.search);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles between the search field and the title. The field is assigned further
				// down, but this listener only reads it on a click, after onCreate has finished.
				if(searchText.getVisibility() == View.GONE){
					searchText.setVisibility(View.VISIBLE);
					titleText.setVisibility(View.GONE);
					
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			        imm.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);
			        
			        searchText.selectAll();
				}else{
					searchText.setVisibility(View.GONE);
					titleText.setVisibility(View.VISIBLE);
				}
			}
		});
		searchButton.setColorFilter(ThemeManager.getTopBarIconColor());
		
		searchText = new EditText(this);
		searchText.setTextColor(ThemeManager.getTopBarIconColor());
		searchText.setHintTextColor(ThemeManager.getTopBarIconColor());
		searchText.setVisibility(View.GONE);
		searchText.setHint(R.string.search_hint);
		searchText.setSelectAllOnFocus(true);
		searchText.setSingleLine(true);
		
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.dialog_inner_width), LinearLayout.LayoutParams.WRAP_CONTENT);
		textParams.setMargins(0, 0, (int)getResources().getDimension(R.dimen.margin_large), 0);
		
		int size = (int)getResources().getDimension(R.dimen.button_size);
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(size, size);
		
		ViewGroup titleBarContent = (ViewGroup) findViewById(R.id.title_bar_content);
		// Replaces whatever the title bar holds with just the search button and the hidden search
		// field.
		titleBarContent.removeAllViews();
		titleBarContent.addView(searchButton, buttonParams);
		titleBarContent.addView(searchText, textParams);
	
		searchText.setOnKeyListener(new View.OnKeyListener() {
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        // Only Enter is handled; returning false for other keys lets the EditText process
		        // them normally.
		        if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
		        	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		            imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
		            
		            searchString = searchText.getText().toString();
		            // Submitting an empty box clears the search and restores the normal lists.
		            if(searchString.compareTo("") == 0){
		            	searchString = null;
		            }
		            
					if(searchString == null){
						// With no search, each tab reloads from its cache, the web or disk, and
						// the search field is hidden again.
						for(PatternsFragment fragment : fragments) {
							fragment.populatePatterns();
				        	fragment.refresh();
				        	
							searchText.setVisibility(View.GONE);
							titleText.setVisibility(View.VISIBLE);
				        }
						return true;
					}
					
					// clear fragments for new pattern population
					fragments.get(1).update(new ArrayList<ColourLovers.Pattern>());
					fragments.get(2).update(new ArrayList<ColourLovers.Pattern>());
					
					// populate new fragments from web search
					ColourLovers.getPatterns(ColourLovers.getPatternsSearchUrl("http://www.colourlovers.com/api//patterns/new", searchString, 50, 0), new ColourLovers.OnPatternsCompletionListener(){
						@Override
						public void onCompletion(List<ColourLovers.Pattern> patterns) {
							fragments.get(1).update(patterns);
						}
					});
					ColourLovers.getPatterns(ColourLovers.getPatternsSearchUrl("http://www.colourlovers.com/api//patterns/top", searchString, 50, 0), new ColourLovers.OnPatternsCompletionListener(){
						@Override
						public void onCompletion(List<ColourLovers.Pattern> patterns) {
							fragments.get(2).update(patterns);
						}
					});
		            
		            // The saved tab never shows search results, so the pager jumps to the newest
		            // tab.
		            if(viewPager.getCurrentItem() == 0){
		            	viewPager.setCurrentItem(1);
		            }
		            
		            return true;
		        }
		        return false;
		    }
		});
		
		
		PagerSlidingTabStrip tabs = getTitleStrip();
	    FragmentManager fm = getSupportFragmentManager();
	    
	    viewPager.setAdapter(new MyFragmentStatePager(fm, activity, fragments));
	    tabs.setViewPager(viewPager);
	    viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
	    // Set through the tab strip, which takes the pager's page listener and forwards page
	    // changes. Saved uses the empty text, since an empty disk list means nothing was saved;
	    // web tabs show progress while their list is still empty.
	    tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
	        @Override
            public void onPageSelected(int position) {
	        	selectedPage = position;
	        	if(selectedPage == 0){
	        		emptyText.setVisibility(fragments.get(0).gridAdapter.isEmpty() ? View.VISIBLE : View.GONE);
	        		progress.setVisibility(View.GONE);
	        	}else{
	        		progress.setVisibility(fragments.get(position).gridAdapter.isEmpty() ? View.VISIBLE : View.GONE);
	        		emptyText.setVisibility(View.GONE);
	        	}
            }
	    });
	    
	    viewPager.setCurrentItem(selectedPage);
	}
	
	/**
	 * Maps each pixel to the nearest allowed colour by CIE94 distance, then writes targetColors at
	 * that same index. Example: allowed black and white with targets red and blue turns a dark
	 * grey pixel red. targetColors needs at least as many entries as allowedColours. An empty
	 * allowedColours leaves the index at -1 and the lookup throws. Alpha is replaced along with
	 * the colour.
	 */
	protected Bitmap getIndexedPattern(Bitmap bitmap, List<Integer> allowedColours, List<Integer> targetColors) {
        int k = allowedColours.size();
        List<CCielab> labAllowedColors = new ArrayList<CCielab>();
        for (Integer color : allowedColours) {
            labAllowedColors.add(new CCielab(color));
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for(int i = 0; i < pixels.length; i++) {
            CCielab labPixel = new CCielab(pixels[i]);
            // -1 marks no candidate yet, so the first allowed colour always wins whatever delta
            // starts at.
            int closestAllowed = -1;
            float delta = 0;

            for (int j = 0; j < k; j++) {
                float distance = labPixel.deltaE(labAllowedColors.get(j));
                // Strict less-than means a tie keeps the earlier allowed colour.
                if (closestAllowed == -1 || distance < delta) {
                    delta = distance;
                    closestAllowed = j;
                }
            }
            pixels[i] = targetColors.get(closestAllowed);
        }
        return Bitmap.createBitmap(pixels, width, height, bitmap.getConfig());
    }
	
	/**
	 * Weighted RGB distance whose red and blue weights depend on the mean red value. That mean
	 * uses integer division before becoming a float, so red values 255 and 0 give 127, not 127.5.
	 * Black against white gives about 764.8.
	 */
	float colourDistance(int color1, int color2){
		float rmean = ( Color.red(color1) + Color.red(color2) )/2;
		int r = Color.red(color1) - Color.red(color2);
		int g = Color.green(color1) - Color.green(color2);
		int b = Color.blue(color1) - Color.blue(color2);
		return (float) Math.sqrt(((512+rmean)*r*r)/256 + 4*g*g + ((767-rmean)*b*b)/256);
	}
	
	/* Converts an sRGB colour to CIE L*a*b with D65 reference white */
	class CCielab
	{
		/**
		 * Lightness and the two opponent-colour axes; white comes out near 100, 0, 0.
		 */
		float L, a, b;
		/**
		 * Only the RGB channels are read, so alpha has no effect. For white each channel is 1,
		 * which linearises to 1. X, Y and Z each land near 1, their cube roots near 1, giving L
		 * 100 and a and b near 0.
		 */
		CCielab(int RGBColor) {
			float sR = Color.red(RGBColor) / 255.0f;
			float sG = Color.green(RGBColor) / 255.0f;
			float sB = Color.blue(RGBColor) / 255.0f;
			// Undoes the sRGB transfer curve: a power curve above 0.04045 and a straight line
			// below it.
			float pR = (float) ((sR > 0.04045) ? Math.pow((sR + 0.055) / 1.055, 2.4) : (sR / 12.92));
			float pG = (float) ((sG > 0.04045) ? Math.pow((sG + 0.055) / 1.055, 2.4) : (sG / 12.92));
			float pB = (float) ((sB > 0.04045) ? Math.pow((sB + 0.055) / 1.055, 2.4) : (sB / 12.92));

			// The channels are mixed into XYZ and each is divided by the reference white's
			// component, so pure white gives about 1 in all three.
			float Y = (float) ((0.2126*pR*100 + 0.7152*pG*100 + 0.0722*pB*100) / 100);
			float Z = (float) ((0.0193*pR*100 + 0.1192*pG*100 + 0.9505*pB*100) / 108.883);
			float X = (float) ((0.4124*pR*100 + 0.3576*pG*100 + 0.1805*pB*100) / 95.047);

			// Cube root above 0.008856, and a straight segment below it that keeps small values
			// finite.
			X = (float) ((X > 0.008856) ? Math.pow(X , 1.0/3.0) : ((7.787 * X) + (16.0f / 116.0f)));
			Y = (float) ((Y > 0.008856) ? Math.pow(Y , 1.0/3.0) : ((7.787 * Y) + (16.0f / 116.0f)));
			Z = (float) ((Z > 0.008856) ? Math.pow(Z , 1.0/3.0) : ((7.787 * Z) + (16.0f / 116.0f)));

			L = ( 116 * Y ) - 16;
			a = ( 500 * ( X - Y ));
			b = ( 200 * ( Y - Z ));
		}

		/* ΔE CIE 1994 */
		float deltaE( CCielab lab) {
			// This object is the reference and the argument the sample. The chroma weights below
			// use only the reference chroma, so a.deltaE(b) can differ from b.deltaE(a);
			// getIndexedPattern passes the pixel as reference.
			float Lstd = L;
			float astd = a;
			float bstd = b;
			float Cstd = (float) Math.sqrt(astd * astd + bstd * bstd);

			float Lbat = lab.L;
			float abat = lab.a;
			float bbat = lab.b;
			float Cbat = (float) Math.sqrt(abat * abat + bbat * bbat);

			float deltaL = Lbat - Lstd;
			float deltaC = Cbat - Cstd;
			// Starts as the plain Euclidean distance in Lab space, before being reduced to a hue
			// term.
			float deltaH = (float) Math.sqrt((Lstd - Lbat) * (Lstd - Lbat) + (astd - abat) * (astd - abat) + (bstd - bbat) * (bstd - bbat));

			// The hue difference is what remains of the squared total after removing the lightness
			// and chroma parts; when the guard fails it is set to zero.
			deltaH = (float) ((Math.sqrt(deltaH) > (Math.sqrt( Math.abs(deltaL)) + Math.sqrt( Math.abs(deltaC))))? Math.sqrt( deltaH * deltaH - deltaL * deltaL - deltaC * deltaC ) : 0);
			// Chroma and hue weights grow with the reference chroma, by 0.045 and 0.015 per unit.
			float sc = 1f + 0.045f * Cstd;
			float sh = 1f + 0.015f * Cstd;
			float kc = 1;
			float kh = 1;
			// kc and kh are 1, so the lightness term is used as is and only the chroma and hue
			// terms are scaled.
			float dE = (float) Math.sqrt((Math.pow((deltaL / kc), 2)+ Math.pow((deltaC / sc), 2) + Math.pow(deltaH / sh, 2)));
			return dE;
		}
	}
	
	/**
	 * Grid adapter that puts one row of blank spacer cells, one per column, before the cards so
	 * the first cards sit below the top bar. With 3 columns, positions 0 to 2 are spacers and
	 * position 3 shows list item 0.
	 */
	private static class PatternAdapter extends BaseAdapter {

		private Context mContext;
        private int mNumColumns = 0;
        boolean isLocal = false;
        /**
         * The same list object as the owning fragment's patterns, so in-place changes there appear
         * after notifyDataSetChanged.
         */
        List<ColourLovers.Pattern> list;

        // Constructor
        public PatternAdapter(Context c, List<ColourLovers.Pattern> list, boolean isLocal) {
            mContext = c;
            this.list = list;
            this.isLocal = isLocal;
        }

        @Override
        public int getCount() {
            // Reports no items until the column count is known, so the grid stays blank until the
            // fragment's layout listener sets it.
            if (mNumColumns == 0) {
                return 0;
            }
            return list.size() + mNumColumns;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public Object getItem(int position) {
            // Spacer positions return null, which click handlers use to ignore them.
            return position < mNumColumns ?
                    null : list.get(position - mNumColumns);
        }

        @Override
        public long getItemId(int position) {
            return position < mNumColumns ? 0 : position - mNumColumns;
        }

        @Override
        public int getViewTypeCount() {
            // Two types of views, the pattern card and the top row of empty views
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 is a spacer and 0 a card, so recycled views never cross between the two
            // layouts.
            return (position < mNumColumns) ? 1 : 0;
        }
        
        // set number of columns
        public void setNumColumns(int numColumns) {
            mNumColumns = numColumns;
            // Notifies so the grid asks for the new count, which includes the spacer row.
            notifyDataSetChanged();
        }
        
        public int getNumColumns() {
            return mNumColumns;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            if (position < mNumColumns) {
                if (convertView == null) {
                    convertView = new View(mContext);
                }
                // Set empty view with height of the top bar
                convertView.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        topBar.getHeight()));
                return convertView;
            }
            
            final ColourLovers.Pattern card = (ColourLovers.Pattern)getItem(position);

            // if it's not recycled, inflate a new card
            if (convertView == null) {
            	convertView = activity.getLayoutInflater().inflate(R.layout.pattern_card, null);
            }

            convertView.setBackgroundColor(ThemeManager.getForegroundColor());
            
            final TiledImageView preview = (TiledImageView) convertView.findViewById(R.id.preview);
            preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Clears the old picture so a recycled card shows blank until its own image arrives.
            preview.setBackgroundColor(0xffffffff);
            preview.setImageBitmap(null);
            // The tag holds the Glide target last bound to this view; clearing it cancels that
            // request so a late image for the previous card cannot overwrite this one.
            Object previous = preview.getTag();
            if (previous instanceof SimpleTarget) {
                Glide.with(activity).clear((SimpleTarget<?>) previous);
            }
            // Asks Glide for a 100 by 100 pixel bitmap and shows it when ready.
            SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap>(100, 100){
				@Override
				public void onResourceReady(@NonNull final Bitmap _bmp, @Nullable Transition<? super Bitmap> transition) {
					preview.setImageBitmap(_bmp);
				}
            };
            preview.setTag(target);
            // For saved patterns imageUrl holds a local file path rather than a web address.
            Glide.with(activity).asBitmap().load(card.imageUrl).into(target);
            
            TextView name = (TextView) convertView.findViewById(R.id.name);
            name.setText(card.title);
        	
            View dragHandle = convertView.findViewById(R.id.drag_handle);
            	UIManager.setPressAction(dragHandle);
            	// Focusable children in a GridView cell stop the cell's item click listener from
            	// firing, so the handle must not take focus.
            	dragHandle.setFocusable(false);

            return convertView;
        }
    }
	
	// pager adapter over the pattern fragments
	public static class MyFragmentStatePager extends FragmentStatePagerAdapter {

	    private Activity activity;
	    private List<PatternsFragment> fragments;
	    
	    public MyFragmentStatePager(FragmentManager fm, Activity activity, List<PatternsFragment> fragments) {
	        super(fm);
	        this.activity = activity;
	        this.fragments = fragments;
	    }

	    @Override
	    public Fragment getItem(int i) {
	        // Returns the same pre-built instances each time. The pager can destroy and recreate
	        // their views, so onCreateView may run more than once while the pattern list persists.
	        return fragments.get(i);
	    }

	    @Override
	    public int getCount() {
	        return fragments.size();
	    }

	    @Override
	    public String getPageTitle(int i) {
            return fragments.get(i).getTitle();
	    }
	    
	    @Override
	    public float getPageWidth (int i){
	    	// Each page fills the full pager width.
	    	return 1f;
	    }
	}
	
	// use to provide fragment component
	public static class PatternsFragment extends Fragment {
		private GridView grid;
        /**
         * The adapter holds this list, so it must be changed in place with clear and add, never
         * reassigned.
         */
        public List<ColourLovers.Pattern> patterns = new ArrayList<ColourLovers.Pattern>();
        /**
         * Runs during construction, reading the static activity. isLocal is dispatched to the
         * subclass even here, and LocalPatternsFragment's override returns a constant.
         */
        public PatternAdapter gridAdapter =	new PatternAdapter(activity, patterns, isLocal());
        
        /**
         * Copies the given patterns into the owned list so the adapter keeps its reference, then
         * calls refresh, which subclasses override to also set their indicator views.
         */
        public void update(List<ColourLovers.Pattern> patterns){
        	this.patterns.clear();
        	for(ColourLovers.Pattern pattern : patterns){
        		this.patterns.add(pattern);
        	}
        	
        	refresh();
        }
        
	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    	View v = inflater.inflate(R.layout.fragment_gallery, null);
	    	
	    	grid = (GridView) v.findViewById(R.id.grid);
            grid.setBackgroundColor(ThemeManager.getBackgroundColor());
	        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        	@Override
	            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	        		ColourLovers.Pattern pattern = (ColourLovers.Pattern)gridAdapter.getItem(position);
	        		// Spacer cells yield null and do nothing.
	        		if(pattern == null) return;
	        		
	        		List<Integer> colors = new ArrayList<Integer>();
	            	for(ColourLovers.Colour color : pattern.colors){
	            		colors.add(color.color);
	            	}
	            	
	            	List<Integer> ranks = new ArrayList<Integer>();
	            	int size = colors.size();
    	            for(int i = 0; i < size; i++){
    	            	int rank = (int) (255f * ((float)i / (float)size));
    	            	ranks.add(Color.rgb(rank, rank, rank));
    	            }
	        		
	        		// Downloads by default; the saved tab overrides this to read from disk.
	        		loadPattern(pattern);
	            }
	        });
	        
	        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	            @Override
	            public boolean onItemLongClick(AdapterView<?> parent, View v,int position, long id) {
	            	// The base handler does nothing; the saved tab overrides it to offer deletion.
	            	// Returning true consumes the press.
	            	handleLongPress(position);
	                return true;
	            }
	        });

	        // This listener is used to get the final width of the GridView and then calculate the
	        // number of columns.
	        final int itemWidth = mImageThumbSize;
	        final int spacing = grid.getRequestedHorizontalSpacing();
	        grid.setColumnWidth(itemWidth);
	        // Works out the column count after layout and stops once it is set. Example: width
	        // 1080, thumbnail 300 and spacing 24 give 1080 / 324 = 3 columns. If the grid is
	        // narrower than one cell the count stays 0 and the next layout retries.
	        grid.getViewTreeObserver().addOnGlobalLayoutListener(
	                new ViewTreeObserver.OnGlobalLayoutListener() {
	            @Override
	            public void onGlobalLayout() {
	                if (gridAdapter.getNumColumns() == 0) {
	                    final int span = grid.getWidth() / (itemWidth + spacing);
	                    float fnum = span / 1f;
	            		final int num = (int)(Math.floor(fnum));
	            		if (num > 0) {
	                        gridAdapter.setNumColumns(num);
	                    }
	                }
	            }
	        });

	        grid.setAdapter(gridAdapter);
	        
	        // Only loads when empty, so a recreated view reuses a list that is already filled.
	        if(patterns.isEmpty()){
        		populatePatterns();
        	}
    	
        	// Runs even when nothing was loaded, so the indicator views match the current list.
        	refresh();
        	
	    	return v;
        }
	    
	    /**
	     * The base class loads nothing; each tab subclass fills patterns.
	     */
	    public void populatePatterns(){
	    	
	    }
	    
	    protected void handleLongPress(int position){
	    }
	    
	    protected void loadPattern(ColourLovers.Pattern pattern){
	        // trigger load operation
            new LoadPatternTask(pattern).execute();
	    }
	    
	    public class LoadPatternTask extends AsyncTask<Void, Void, Bitmap> {

	        private ColourLovers.Pattern pattern;
	        ProgressDialog dialog;
	        
	        public LoadPatternTask(ColourLovers.Pattern pattern){
	            super();
	            this.pattern = pattern;
	            // The dialog is shown when the task is built, so it must be constructed on the UI
	            // thread while the fragment is attached. It is cancelable, but cancelling only
	            // closes the dialog; the task still finishes.
	            dialog = ProgressDialog.show(getContext(), null, Strings.get(R.string.please_wait), true, true);
	        }

	        @Override
	        protected Bitmap doInBackground(Void... voids) {
	            try {
	                InputStream in = new URL(pattern.imageUrl).openStream();
	                try {
	                    return BitmapFactory.decodeStream(in);
	                } finally {
	                    // Closes the stream even when decoding throws.
	                    in.close();
	                }
	            } catch (IOException e) {
	                e.printStackTrace();
	                return null;
	            }
	        }

	        @Override
	        protected void onPostExecute(Bitmap bitmap) {
	        	// Dismisses only while the host activity is alive, since its window may already be
	        	// gone.
	        	if(getActivity() != null && !getActivity().isFinishing())dialog.dismiss();
                // Called even with a null bitmap; finishLoadingPattern then skips saving but still
                // sends its message.
                finishLoadingPattern(pattern, bitmap);

                if(listener != null) listener.onClick(null);

                // Any pick closes the screen, even when nothing could be loaded.
                activity.finish();
	        }
	    }
	    
	    public void refresh(){
	    	gridAdapter.notifyDataSetChanged();
	    }
	    
	    /**
	     * Resolves both paths canonically so ".." segments and links are resolved before
	     * comparing. For example "../x.png" resolves outside the folder and yields false. Null
	     * names and I/O errors also yield false.
	     */
	    private static boolean isInsidePatternsFolder(String name) {
	        if (name == null) return false;
	        try {
	            String base = new File(String.valueOf(FileManager.getPatternsPath())).getCanonicalPath();
	            String target = new File(FileManager.getFilePath(FileManager.getPatternsPath(), name)).getCanonicalPath();
	            // The trailing separator stops a sibling folder whose name merely starts with the
	            // folder's name from matching, and makes a name resolving to the folder itself
	            // fail.
	            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
	            return target.startsWith(prefix);
	        } catch (IOException e) {
	            e.printStackTrace();
	            return false;
	        }
	    }
	    
	    public void finishLoadingPattern(ColourLovers.Pattern pattern, Bitmap bitmap) {
            // The pattern title becomes the file name. The file is written only when a bitmap was
            // decoded and the title stays inside the patterns folder, and the pattern tool is
            // updated only when the file was written.
            if (bitmap != null && isInsidePatternsFolder(pattern.title)) {
                FileOutputStream fos = null;
                boolean saved = false;
                try {
                    fos = FileManager.getFileOutputStream(FileManager.getPatternsPath(), pattern.title);
                    // PNG is lossless, so the quality value of 100 does not change the output; an
                    // exception leaves saved false.
                    saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e) {
                        // A failed close counts as unsaved because the data may not have been
                        // fully written.
                        saved = false;
                        e.printStackTrace();
                    }
                }

                if (saved) ToolManager.patternTool.setPattern(bitmap, Uri.fromFile(new File(FileManager.getFilePath(FileManager.getPatternsPath(), pattern.title))));
            }

            // Sent whether or not anything was saved.
            Main.handler.sendEmptyMessage(2);
	    }
	    
	    public String getTitle(){
	    	// The base title is empty; each tab subclass supplies its own.
	    	return "";
	    }
		
		public boolean isLocal(){
			return false;
		}
	}
	
	public static class PopularPatternsFragment extends PatternsFragment {
		private int page = 0;
		
		@Override
		public void populatePatterns(){
			// Copies the cached popular list when it is filled; otherwise requests it and copies
			// the cache in the callback.
			patterns.clear();
			if(!ColourLovers.popularPatterns.isEmpty()){
            	for(ColourLovers.Pattern pattern : ColourLovers.popularPatterns){
            		patterns.add(pattern);
            	}
            }else{
            	ColourLovers.populatePopularPatterns(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						patterns.clear();
		            	for(ColourLovers.Pattern pattern : ColourLovers.popularPatterns){
		            		patterns.add(pattern);
		            	}
		            	gridAdapter.notifyDataSetChanged();
		            	refresh();
					}
				});
            }
		}
		
		public void refresh(){
	    	gridAdapter.notifyDataSetChanged();
	    	// Only drives the progress view while the popular tab, index 2, is selected.
	    	if(selectedPage == 2){
	    		progress.setVisibility(patterns.isEmpty() ? View.VISIBLE : View.GONE);
	    	}
	    }
		
		@Override
		public String getTitle(){
			return Strings.get(R.string.popular);
		}
		
	}
	
	public static class NewestPatternsFragment extends PatternsFragment {
		private int page = 0;

		@Override
		public void populatePatterns(){
			// Same pattern as the popular tab, using the newest cache.
			patterns.clear();
			if(!ColourLovers.newestPatterns.isEmpty()){
            	for(ColourLovers.Pattern pattern : ColourLovers.newestPatterns){
            		patterns.add(pattern);
            	}
            }else{
            	ColourLovers.populateNewestPatterns(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						patterns.clear();
		            	for(ColourLovers.Pattern pattern : ColourLovers.newestPatterns){
		            		patterns.add(pattern);
		            	}
		            	gridAdapter.notifyDataSetChanged();
		            	refresh();
					}
				});
            }
		}
		
		public void refresh(){
	    	gridAdapter.notifyDataSetChanged();
	    	// Only drives the progress view while the newest tab, index 1, is selected.
	    	if(selectedPage == 1){
	    		progress.setVisibility(patterns.isEmpty() ? View.VISIBLE : View.GONE);
	    	}
	    }
		
		@Override
		public String getTitle(){
			return Strings.get(R.string.newest);
		}
	}
	
	public static class LocalPatternsFragment extends PatternsFragment {

		@Override
		public void populatePatterns(){
			patterns.clear();
			// Each file name in the patterns folder becomes a pattern title, with its full path as
			// imageUrl for Glide and BitmapFactory.
			String[] files = FileManager.getFiles(FileManager.getPatternsPath(), false);
            
            List<ColourLovers.Pattern> localPatterns = new ArrayList<ColourLovers.Pattern>();
            for(String file : files){
            	ColourLovers.Pattern pattern = new ColourLovers.Pattern(file);
            	pattern.imageUrl = FileManager.getFilePath(FileManager.getPatternsPath(), file);
            	localPatterns.add(pattern);
            }

            for (ColourLovers.Pattern pattern : localPatterns) {
                this.patterns.add(pattern);
            }
            
            gridAdapter.notifyDataSetChanged();
		}
		
		public void refresh(){
	    	gridAdapter.notifyDataSetChanged();
	    	// Shows the empty text only while this tab, index 0, is selected and has no patterns;
	    	// otherwise hides it.
	    	emptyText.setVisibility((selectedPage == 0 && patterns.isEmpty()) ? View.VISIBLE : View.GONE);
	    }
		
		@Override
		public boolean isLocal(){
			return true;
		}
		
		@Override
		public String getTitle(){
			return Strings.get(R.string.saved);
	    }
		
		protected void handleLongPress(int position){
			
			final ColourLovers.Pattern pattern = (ColourLovers.Pattern)gridAdapter.getItem(position);
			
    		// Long presses on spacer cells are ignored.
    		if(pattern == null) return;
    		
    		CustomDialog dialog = new CustomDialog(activity);
    		dialog.show();
    		dialog.setMessage(Strings.get(R.string.prompt_delete_item));
    		dialog.setPositiveButton(Strings.get(R.string.yes), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The title is the file name, so this deletes the file; the list entry is then
					// removed and the view refreshed.
					FileManager.delete(FileManager.getPatternsPath(), pattern.title);
					patterns.remove(pattern);
		        	refresh();
				}
			});
    		dialog.setNegativeButton(Strings.get(R.string.no), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		}
		
		@Override
		protected void loadPattern(ColourLovers.Pattern pattern){
			// Decodes on the UI thread with no progress dialog. Because the title is the file
			// name, the save step writes the PNG back over the same file before the tool is
			// updated.
			finishLoadingPattern(pattern, BitmapFactory.decodeFile(pattern.imageUrl));
			
			if(listener != null) listener.onClick(null);

            activity.finish();
		}
    }
}

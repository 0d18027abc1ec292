/*
 * Shows a tabbed picker of colour palettes and turns a tapped palette into the gradient tool's
 * colour stops. The tabs are saved gradients read from disk, plus newest and popular palettes from
 * ColourLovers. onCreate builds the three fragments in a fixed tab order, connects a pager to the
 * title strip, and adds a search field whose Enter key either reloads every tab or fills tabs 1
 * and 2 with search results. The nested fragments and the adapter are static, so they reach the
 * activity, selected page, thumbnail size, top bar and status views through static fields that
 * onCreate sets; onCreate must run before any fragment is constructed.
 */
package com.dalvetec.idfree;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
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
import com.dalvetec.design.ui.GradientView;
import com.dalvetec.infinitestudio.CustomDialog;
import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.activities.ActivityMaster;
import com.dalvetec.infinitestudio.color.ColorBook;
import com.dalvetec.infinitestudio.color.ColorPoint;
import com.dalvetec.infinitestudio.color.ColorUtils;
import com.dalvetec.infinitestudio.color.ColourLovers;
import com.astuetz.PagerSlidingTabStrip;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.ui.UIManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ActivityGradients extends ActivityMaster {
	
	/**
	 * Static reference read by the static fragments and the adapter; it must be assigned before
	 * the fragments are created, because each fragment builds its adapter from it in a field
	 * initializer.
	 */
	private static Activity activity;

	/**
	 * Static, so the last chosen tab survives into the next instance of this activity and is
	 * restored at the end of onCreate; the fragments' refresh methods also read it to decide who
	 * controls the shared status views.
	 */
	protected static int selectedPage;

	/**
	 * Thumbnail width in pixels, used as the grid column width when computing how many columns
	 * fit.
	 */
	private static int mImageThumbSize;
	
	/**
	 * Called with a null view after a palette has been applied, just before the activity finishes.
	 */
	public static View.OnClickListener listener;
	public static View.OnLongClickListener longListener;
	
	/**
	 * Its height sizes the blank header cells in the grid so the first real row starts below the
	 * overlapping title bar.
	 */
	private static View topBar;
	
	/**
	 * Shared status views: the empty text is only for the saved tab, the progress view only for
	 * the two online tabs.
	 */
	private static TextView emptyText;
	private static View progress;

	@Override
	protected String getTitleText() {
		return Strings.get(R.string.gradient);
	}

	@Override
	protected boolean hasTitleStrip() {
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set first, before the fragments below are constructed, since their adapters are created
		// from this static field.
		activity = this;
		
		final int w = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        mImageThumbSize = w;
        
        final TextView titleText = (TextView) findViewById(R.id.title_text);
		
		topBar = getTitleBar();
        
        emptyText = (TextView) findViewById(R.id.empty_text);
        progress = findViewById(R.id.progress);
		
		// List order is the tab order, and the code relies on it: index 0 is saved, 1 is newest, 2
		// is popular, in both the search handler and the page listener.
		final List<PalettesFragment> fragments = new ArrayList<PalettesFragment>();
		fragments.add(new LocalPalettesFragment());
		fragments.add(new NewestPalettesFragment());
		fragments.add(new PopularPalettesFragment());
		
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
		
		ImageView searchButton = new ImageView(this);
		UIManager.setPressAction(searchButton);
		searchButton.setImageResource(R.drawable.search);
		// Toggles between the search field and the title; opening the field also requests the soft
		// keyboard and selects any previous query so typing replaces it.
		searchButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if( searchText.getVisibility() == View.GONE ){
					searchText.setVisibility(View.VISIBLE);
					titleText.setVisibility(View.GONE);
					final InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			        imm.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);
			        searchText.selectAll();
				}else{
					searchText.setVisibility(View.GONE);
					titleText.setVisibility(View.VISIBLE);
				}
			}
		});
		searchButton.setColorFilter(ThemeManager.getTopBarIconColor());
        
        // Created after the click listener above is attached, but before any click can reach it,
        // so the field is set by the time the listener reads it.
        searchText = new EditText(this);
        searchText.setTextColor(ThemeManager.getTopBarIconColor());
        searchText.setHintTextColor(ThemeManager.getTopBarIconColor());
        searchText.setVisibility(View.GONE);
        searchText.setHint(R.string.search_hint);
        searchText.setSelectAllOnFocus(true);
        searchText.setSingleLine(true);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.dialog_inner_width), ViewGroup.LayoutParams.WRAP_CONTENT);
        llp.setMargins(0, 0, (int)getResources().getDimension(R.dimen.margin_large), 0);
		
		int size = (int)getResources().getDimension(R.dimen.button_size);
		LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(size, size);
		
		ViewGroup titleBar = (ViewGroup)findViewById(R.id.title_bar_content);
		// Replaces the title bar's content with just the search button and the search field.
		titleBar.removeAllViews();
		titleBar.addView(searchButton, llp2);
		titleBar.addView(searchText, llp);
		
		searchText.setOnKeyListener(new View.OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only Enter is handled; any other key returns false so the field still processes
				// it normally.
				if( keyCode == KeyEvent.KEYCODE_ENTER ){
					
					final InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			        imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
			        
					searchString = searchText.getText().toString();
					
					// An empty query is treated as null, which means clearing the search.
					if( searchString.compareTo("") == 0 )
						searchString = null;
					
					// Clearing the search reloads each tab from its usual source and hides the
					// search field again.
					if( searchString == null ){
						for(PalettesFragment f : fragments){
							f.populatePalettes();
							
							f.refresh();
							
							searchText.setVisibility(View.GONE);
							titleText.setVisibility(View.VISIBLE);
						}
					}else{
						((PalettesFragment)fragments.get(1)).update(new ArrayList<ColourLovers.Palette>());
						((PalettesFragment)fragments.get(2)).update(new ArrayList<ColourLovers.Palette>());
						
						// Newest and top search results are requested separately, and each
						// completion callback fills only its own tab.
						String url = ColourLovers.getPalettesSearchUrl("http://www.colourlovers.com/api//palettes/new", searchString, 50, 0);
						
						ColourLovers.getPalettes(url, new ColourLovers.OnPalettesCompletionListener(){
							@Override
							public void onCompletion(List<ColourLovers.Palette> palettes) {
								((PalettesFragment)fragments.get(1)).update(palettes);
							}
						});
						
						url = ColourLovers.getPalettesSearchUrl("http://www.colourlovers.com/api//palettes/top", searchString, 50, 0);
						
						ColourLovers.getPalettes(url, new ColourLovers.OnPalettesCompletionListener(){
							@Override
							public void onCompletion(List<ColourLovers.Palette> palettes) {
								((PalettesFragment)fragments.get(2)).update(palettes);
							}
						});
						
						// The saved tab is not searched, so the view moves to the newest tab so
						// the user sees results.
						if( viewPager.getCurrentItem() == 0 )
							viewPager.setCurrentItem(1);
					}
					// Consumes Enter so the single-line field does not act on it again.
					return true;
				}
				
				return false;
			}
		});
		
		PagerSlidingTabStrip tabs = getTitleStrip();
		
		MyFragmentStatePager myFragmentPagerAdapter = new MyFragmentStatePager(getSupportFragmentManager(), activity, fragments);
		
		viewPager.setAdapter(myFragmentPagerAdapter);
		tabs.setViewPager(viewPager);
		viewPager.setPageTransformer(true, new ActivityMaster.ZoomOutPageTransformer());
		
		tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {}
			@Override
			public void onPageSelected(int page) {
				// Stored statically so that each fragment's refresh can tell whether it is on
				// screen.
				selectedPage = page;
				// The saved tab shows the empty text when it has no palettes; online tabs treat an
				// empty list as still loading and show the progress view.
				if( selectedPage == 0 ){
					emptyText.setVisibility(fragments.get(0).palettes.isEmpty() ? View.VISIBLE : View.GONE);
					progress.setVisibility(View.GONE);
				}else{
					progress.setVisibility(fragments.get(selectedPage).palettes.isEmpty() ? View.VISIBLE : View.GONE);
					emptyText.setVisibility(View.GONE);
				}
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
		
		viewPager.setCurrentItem(selectedPage);
	}
	
	private static String searchString;
	
	private EditText searchText;
	
	/**
	 * Pager adapter that returns the fragment instances built in onCreate rather than creating new
	 * ones, and takes tab titles from each fragment.
	 */
	public static class MyFragmentStatePager extends FragmentStatePagerAdapter {
		
		private List<PalettesFragment> fragments;
		private Activity activity;
		
		public MyFragmentStatePager(FragmentManager supportFragmentManager, Activity activity, List<PalettesFragment> fragments) {
			super(supportFragmentManager);
			this.activity = activity;
			this.fragments = fragments;
		}
		
		@Override
		public Fragment getItem(int index) {
			return fragments.get(index);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
		
		@Override
		public String getPageTitle(int position) {
			return fragments.get(position).getTitle();
		}
		
		@Override
		public float getPageWidth(int position) {
			return 1f;
		}

	}
	
	/**
	 * Base grid page for one palette list; subclasses supply the title, the way the list is
	 * filled, the long-press action and how status views are updated.
	 */
	public static class PalettesFragment extends Fragment {
		
		/**
		 * The same list instance is handed to the adapter, so it must be changed in place and
		 * never reassigned.
		 */
		public List<ColourLovers.Palette> palettes = new ArrayList<ColourLovers.Palette>();
		
		/**
		 * Built when the fragment is constructed, reading the static activity field, which is why
		 * onCreate sets that field first.
		 */
		public PaletteAdapter gridAdapter = new PaletteAdapter(activity, palettes);
		
		/**
		 * Does nothing here; subclasses fill the list.
		 */
		public void populatePalettes(){
			
		}
		
		/**
		 * Copies into the existing list instead of replacing it, so the adapter sees the new
		 * contents.
		 */
		public void update(List<ColourLovers.Palette> list){
			palettes.clear();
			for(ColourLovers.Palette p : list)
				palettes.add(p);
			refresh();
		}
		
		public String getTitle(){
			return "";
		}
		
		private GridView grid;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.fragment_gallery, null);
			grid = ((GridView)v.findViewById(R.id.grid));
			
			grid.setBackgroundColor( ThemeManager.getBackgroundColor() );
			
			// Taps on header cells give a null item and are ignored.
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> arg0, View view,
						int pos, long arg3) {
					ColourLovers.Palette palette = ((ColourLovers.Palette)gridAdapter.getItem(pos));
					
					if( palette == null ){
						return;
					}
					
					List<ColorPoint> colors = new ArrayList<ColorPoint>();
					
					// Stop positions are the running width over the sum of all widths except the
					// last, so the first colour sits at 0 and the last at 1. Example: widths 1, 2,
					// 1 give total 3 and positions 0, 1/3, 1. With one colour the total is 0, and
					// the position is forced to 0 to avoid dividing by zero.
					float total = 0;
					float running = 0;
					for(int x = 0; x < palette.colors.size() - 1; x++)
						total += palette.widths.get(x);
					for(int x = 0; x < palette.colors.size(); x++){
						int p = palette.colors.get(x).color;
						// The palette must hold a width entry for every colour; widths are read by
						// the same index as colours.
						float w = palette.widths.get(x);
						
						ColorPoint c = new ColorPoint();
						float[] rgb = ColorUtils.getARGBArray(p);
						c.color = rgb;
						c.f = total == 0 ? 0 : (running / total);
						colors.add(c);
						
						running += w;
					}
					
					// A failed save is only logged; the gradient is still applied to the tool.
					try{
						ColorBook.saveGradient(palette.title, palette);
					}catch (JSONException e) {
						e.printStackTrace();
					}catch (IOException e) {
						e.printStackTrace();
					}
					
					ToolManager.gradientTool.setColors(colors);
					
					if( listener != null )
						listener.onClick(null);;
					
					activity.finish();
				}
			});
			grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
						int pos, long arg3) {
					// Negative positions are not handled; other positions go to the subclass, and
					// the event is consumed.
					if( pos < 0 )
						return false;
					
					handleLongPress(pos);
					
					return true;
				}
			});
			
			final int w = mImageThumbSize;
	        final int s = grid.getRequestedHorizontalSpacing();
	        grid.setColumnWidth(w);
	        
	        // The column count can only be worked out once the grid has a width, so it is set on
	        // the first layout pass that gives at least one column. Example: width 1080, thumbnail
	        // 300, spacing 20 gives 1080 / 320 = 3 in integer division, so 3 columns.
	        grid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	            @Override
	            public void onGlobalLayout() {
	            	if (gridAdapter.getNumColumns() == 0) {
	            		final int numColumns = (int) Math.floor(grid.getWidth() / (w + s) / (float) 1);
	            		if (numColumns > 0) {
	            			gridAdapter.setNumColumns(numColumns);
	            		}
	            	}
	            }
	        });
	        // Until the column count is set, the adapter reports no items, so the grid stays blank
	        // until that layout pass.
	        grid.setAdapter(gridAdapter);
			
	        // Fills the list only on the first view creation, or when it is empty, so recreated
	        // views reuse palettes already loaded.
	        if(palettes.isEmpty()){
	        	populatePalettes();
	        }
	        
	        refresh();
	        
			return v;
		}
		
		/**
		 * Base refresh only redraws the grid; subclasses also update the shared status views.
		 */
		public void refresh(){
			gridAdapter.notifyDataSetChanged();
		}
		
		/**
		 * No action by default; only the saved tab overrides it.
		 */
		protected void handleLongPress(int position){
			
		}
		
	}
	
	/**
	 * Saved-tab page: lists the gradients stored on disk and offers deletion on long press.
	 */
	public static class LocalPalettesFragment extends PalettesFragment {

		@Override
		public String getTitle(){
			return Strings.get(R.string.saved);
		}
		
		@Override
		public void populatePalettes(){
			palettes.clear();
			String[] files = FileManager.getFiles(FileManager.getColorGradientsPath(), false);
			
			List<ColourLovers.Palette> list = new ArrayList<ColourLovers.Palette>();
			
			// Files that fail to load, or that load with no colours, are skipped; load errors are
			// only logged.
			for(String filename : files){
				ColourLovers.Palette palette = null;
				try {
					palette = ColorBook.loadGradient(filename);
				}catch(JSONException e){
					e.printStackTrace();
				}catch(IOException e){
					e.printStackTrace();
				}
				
				if( palette != null && palette.colors.size() > 0 )
					list.add(palette);
			}
			
			for(ColourLovers.Palette p : list)
				palettes.add(p);
			
			gridAdapter.notifyDataSetChanged();
		}
		
		@Override
		protected void handleLongPress(int pos){
			// Header cells give a null item and produce no dialog.
			ColourLovers.Palette palette = ((ColourLovers.Palette)gridAdapter.getItem(pos));
			if( palette == null ){
				return;
			}
			
			CustomDialog dialog = new CustomDialog(activity);
			dialog.show();
			dialog.setMessage(Strings.get(R.string.prompt_delete_item));
			dialog.setPositiveButton(Strings.get(R.string.yes), new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The file to delete is located by the palette title plus .json; the palette
					// is then removed from the shared list and the grid redrawn.
					FileManager.delete(FileManager.getColorGradientsPath(), palette.title + ".json");
					palettes.remove(palette);
					refresh();
				}
			});
			dialog.setNegativeButton(Strings.get(R.string.no), new View.OnClickListener(){
				@Override
				public void onClick(View v) {}
			});
		}
		
		@Override
		public void refresh(){
			gridAdapter.notifyDataSetChanged();
			
			// Only the saved tab drives the empty text, and only while it is the selected page.
			emptyText.setVisibility(selectedPage == 0 && palettes.isEmpty() ? View.VISIBLE : View.GONE);
			if( selectedPage == 0 )
				progress.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Newest-tab page: reuses ColourLovers' cached newest palettes when present, otherwise
	 * requests them and copies them in when the callback runs.
	 */
	public static class NewestPalettesFragment extends PalettesFragment {

		@Override
		public String getTitle(){
			return Strings.get(R.string.newest);
		}
		
		@Override
		public void populatePalettes(){
			palettes.clear();
			// A non-empty cache is copied straight in, with no request.
			if( !ColourLovers.newestPalettes.isEmpty() ){
				for(ColourLovers.Palette p : ColourLovers.newestPalettes)
					palettes.add(p);
			}else{
				ColourLovers.populateNewestPalettes(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						palettes.clear();
						for(ColourLovers.Palette p : ColourLovers.newestPalettes)
							palettes.add(p);
						gridAdapter.notifyDataSetChanged();
						
						refresh();
					}
				});
			}
		}
		
		@Override
		public void refresh(){
			gridAdapter.notifyDataSetChanged();
			
			// Updates the progress view only while tab 1 is selected, so a background tab does not
			// affect what is on screen.
			if( selectedPage == 1 )
				progress.setVisibility(gridAdapter.isEmpty() ? View.VISIBLE : View.GONE);
		}
		
	}
	
	/**
	 * Popular-tab page: same pattern as the newest tab, using the cached popular palettes and tab
	 * index 2.
	 */
	public static class PopularPalettesFragment extends PalettesFragment {

		@Override
		public String getTitle(){
			return Strings.get(R.string.popular);
		}
		
		@Override
		public void populatePalettes(){
			palettes.clear();
			if( !ColourLovers.popularPalettes.isEmpty() ){
				for(ColourLovers.Palette p : ColourLovers.popularPalettes)
					palettes.add(p);
			}else{
				ColourLovers.populatePopularPalettes(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						palettes.clear();
						for(ColourLovers.Palette p : ColourLovers.popularPalettes)
							palettes.add(p);
						gridAdapter.notifyDataSetChanged();
						
						refresh();
					}
				});
			}
		}
		
		@Override
		public void refresh(){
			gridAdapter.notifyDataSetChanged();
			
			// Updates the progress view only while tab 2 is selected.
			if( selectedPage == 2 )
				progress.setVisibility(gridAdapter.isEmpty() ? View.VISIBLE : View.GONE);
		}
		
	}
	
	/**
	 * Grid adapter that places one row of blank header cells, one per column, before the palette
	 * cards, so positions below the column count are headers.
	 */
	private static class PaletteAdapter extends BaseAdapter {

		private Context mContext;

		List<ColourLovers.Palette> list;
		
		public PaletteAdapter(Context mContext, List<ColourLovers.Palette> list) {
			super();

			this.mContext = mContext;
			this.list = list;
		}

		/**
		 * Zero until the layout listener sets it; while zero, the grid has no items.
		 */
		private int mNumColumns = 0;

		/**
		 * The number of items is the number of palettes plus one blank
		 * header row (one item per column).
		 */
		@Override
		public int getCount() {
			// If columns have yet to be determined, return no items
			if (getNumColumns() == 0) {
				return 0;
			}

			return list.size() + mNumColumns;
		}

		@Override
		public Object getItem(int position) {
			// Header positions map to null; palette positions are shifted down by the column
			// count. Example: with 3 columns, position 5 is palette 2.
			return position < mNumColumns ?
					null : list.get(position - mNumColumns);
		}

		@Override
		public long getItemId(int position) {
			// Header cells share id 0; palette ids are their index in the list.
			return position < mNumColumns ? 0 : position - mNumColumns;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Type 1 is a header cell and type 0 is a card, so recycled views are never mixed
			// between the two.
			return (position < mNumColumns) ? 1 : 0;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		/**
		 * Redraws the grid, since the item count depends on the column count.
		 */
		public void setNumColumns(int numColumns) {
			mNumColumns = numColumns;
			notifyDataSetChanged();
		}

		public int getNumColumns() {
			return mNumColumns;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// First check if this is the top row
			if (position < mNumColumns) {
				if (convertView == null) {
					convertView = new View(mContext);
				}
				// Set empty view with the height of the topBar, which overlaps it
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, topBar.getHeight()));
				return convertView;
			}

			// Now handle the palette cards
			final ColourLovers.Palette item = (ColourLovers.Palette)getItem(position);

			if (convertView == null) { // if it's not recycled, instantiate and initialize
				// Cards are inflated from the activity, so this relies on the static activity
				// field.
				convertView = activity.getLayoutInflater().inflate(R.layout.gradient_card, null);
			}

			GradientView preview = (GradientView)convertView.findViewById(R.id.preview);
			preview.setPalette(item);
			
			((TextView)convertView.findViewById(R.id.name)).setText(item.title);
			
			// The drag handle is made non-focusable so the card still passes its tap and long
			// press to the grid's item listeners.
			View drag = convertView.findViewById(R.id.drag_handle);
            UIManager.setPressAction(drag);
            drag.setFocusable(false);
            
            // The theme's foreground colour is applied on every bind, including recycled views.
            convertView.setBackgroundColor(ThemeManager.getForegroundColor());
            
			return convertView;
		}

	}
	
}

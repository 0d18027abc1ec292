package com.dalvetec.design.ui;
import android.app.Activity;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.ViewTreeObserver.OnScrollChangedListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import com.dalvetec.design.DesignColorPickerDialog;
import com.dalvetec.design.GraphicsRenderer;
import com.dalvetec.design.text.TextManager;
import com.dalvetec.idfree.R;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.color.ColorPickerView.OnColorChangeListener;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;
import com.dalvetec.infinitestudio.sketchbook.guides.Guide;
import com.dalvetec.infinitestudio.sketchbook.symmetry.Symmetry;
import com.dalvetec.infinitestudio.ui.CustomSeekBar;
import com.dalvetec.infinitestudio.ui.RoundButton;
import com.dalvetec.infinitestudio.ui.RoundToggleButton;
import com.dalvetec.infinitestudio.ui.SpinnerIconAdapter;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.ui.TypefaceTextView;
import com.dalvetec.infinitestudio.ui.UI;
import com.dalvetec.infinitestudio.ui.UIManager;

public class SimpleUI extends UI {

	private ViewGroup hoverContainer;

	private View getSymmetrySettings(Activity activity)
	{
		View symmetry = activity.getLayoutInflater().inflate(R.layout.settings_symmetry, null);

		Symmetry.bindSettings(activity, symmetry, new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Main.handler.sendEmptyMessage(2);
			}
		});

		// The clip row is hidden in this panel.
		symmetry.findViewById(R.id.clip_row).setVisibility(View.GONE);

		return symmetry;
	}

	private View getPerspectiveSettings(Activity activity)
	{
		View perspective = activity.getLayoutInflater().inflate(R.layout.settings_perspective, null);
		// The guide is captured once, so these toggles keep writing to this instance even if
		// GuideLines.guide is later reassigned.
		final Guide guide = GuideLines.guide;

		RoundToggleButton lock = (RoundToggleButton) perspective.findViewById(R.id.lock_toggle);
		lock.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				guide.lock = isChecked;
				Main.handler.sendEmptyMessage(2);
			}
		});
		// Set after the listener, so a differing saved value runs the listener once: it writes the
		// same value back and posts message 2.
		lock.setChecked(guide.lock);

		RoundToggleButton snap = (RoundToggleButton) perspective.findViewById(R.id.snap_toggle);
		snap.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				guide.snap = isChecked;
				Main.handler.sendEmptyMessage(2);
			}
		});
		snap.setChecked(guide.snap);

		RoundToggleButton showGuidelines = (RoundToggleButton) perspective.findViewById(R.id.show_guidelines_toggle);
		showGuidelines.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				guide.showGrid = isChecked;
				Main.handler.sendEmptyMessage(2);
			}
		});
		showGuidelines.setChecked(guide.showGrid);

		RoundToggleButton showCursor = (RoundToggleButton) perspective.findViewById(R.id.show_cursor_toggle);
		showCursor.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				guide.showCursor = isChecked;
				Main.handler.sendEmptyMessage(2);
			}
		});
		showCursor.setChecked(guide.showCursor);

		return perspective;
	}

	/**
	 * Builds the background popup: swatch colour picker, grid toggle with its settings, grid type
	 * and grid opacity. Each change is written to static state and posts message 2 to
	 * Main.handler.
	 */
	public void showBackgroundOptions(final Activity activity, final View view)
	{
		final View layout = activity.getLayoutInflater().inflate(R.layout.options_background, null);

		final RoundButton background_color = (RoundButton) layout.findViewById(R.id.background_color);
		background_color.setBorder(true);
		background_color.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				final View colors = activity.getLayoutInflater().inflate(R.layout.colors, null);
				ViewParent parent = colors.getParent();
				if(parent != null) ((ViewGroup) parent).removeView(colors);

				DesignColorPickerDialog.setupView(activity, activity.getLayoutInflater(), colors, new OnColorChangeListener() {

					// While dragging, only the renderer colour is updated. The swatch and update()
					// are left to colorChanged.
					@Override
					public void colorChanging(int color) {
						GraphicsRenderer.background = color;
						Main.handler.sendEmptyMessage(2);
					}

					@Override
					public void colorChanged(int color) {
						GraphicsRenderer.background = color;
						background_color.setBackgroundColor(color);
						Main.handler.sendEmptyMessage(2);
						SimpleUI.this.update(activity);
					}
				}, new OnClickListener()
				{
					@Override
					public void onClick(View arg0) {
						SimpleUI.this.dismissPopup();
					}
				}, GraphicsRenderer.background, false);

				// Layout params for the eyedropper button: a square of button_size with medium
				// side margins.
				int size = Main.res.getDimensionPixelSize(R.dimen.button_size);
				int margin = Main.res.getDimensionPixelSize(R.dimen.margin_medium);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
				params.setMargins(margin, 0, margin, 0);
				bind(activity, params, colors.findViewById(R.id.eyedropper_button), (ImageView) colors.findViewById(R.id.eyedropper_button), getElement(180));

				popup(activity, colors, arg0);
			}
		});
		background_color.setBackgroundColor(GraphicsRenderer.background);

		final View gridSettings = layout.findViewById(R.id.grid_settings);

		RoundToggleButton gridToggle = (RoundToggleButton) layout.findViewById(R.id.grid_toggle);
		gridToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked)
				{
					GridView.grid = true;
					gridSettings.setVisibility(View.VISIBLE);
				}
				else
				{
					GridView.grid = false;
					gridSettings.setVisibility(View.GONE);
				}
				Main.handler.sendEmptyMessage(2);
			}
		});
		// The listener is attached first, so it fires here only if the saved state differs from
		// the layout's. If the two match, gridSettings keeps the visibility set in the layout.
		gridToggle.setChecked(GridView.grid);

		final Spinner grid_type_spinner = (Spinner) layout.findViewById(R.id.grid_type_spinner);
		grid_type_spinner.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Takes the newest view in hoverContainer and detaches the global-layout listener
				// kept under its tag key -2, so later layout passes no longer run it. Returning
				// false leaves the touch to the spinner.
				final View last = hoverContainer.getChildAt(hoverContainer.getChildCount() - 1);
				OnGlobalLayoutListener listener = (OnGlobalLayoutListener) last.getTag(-2);
				if(listener != null) last.getViewTreeObserver().removeOnGlobalLayoutListener(listener);

				return false;
			}
		});
		grid_type_spinner.setAdapter(new SpinnerIconAdapter(activity, activity.getResources().getStringArray(R.array.grid_types)));
		grid_type_spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				GridView.type = arg2;
				Main.handler.sendEmptyMessage(2);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		// Selection is set after the listener, so the spinner reports this index back and writes
		// the same value into GridView.type.
		grid_type_spinner.setSelection(GridView.type);

		final TextView grid_opacity_seek_value = (TextView) layout.findViewById(R.id.grid_opacity_seek_value);
		CustomSeekBar grid_opacity_seek = (CustomSeekBar) layout.findViewById(R.id.grid_opacity_seek);
		UIManager.setSliderControl(activity, grid_opacity_seek, null, new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Slider range 0–100 maps to opacity 0–1, so 35 gives 0.35.
				GridView.opacity = (float) progress / 100f;
				grid_opacity_seek_value.setText("" + progress);
				Main.handler.sendEmptyMessage(2);
			}
		});
		// The reverse conversion truncates, so an opacity that is not an exact hundredth shows the
		// hundredth below it.
		grid_opacity_seek.setProgress((int) (GridView.opacity * 100f));

		popup(activity, layout, view);
	}

	private void setupFonts(Activity activity)
	{
		final ViewGroup parent = (ViewGroup) activity.findViewById(R.id.fonts);
		// Clears earlier children first, since the spacer and index math assume exactly one spacer
		// at each end.
		parent.removeAllViews();

		final String[] assets = {
			"fonts/font_1.ttf",
			"fonts/font_2.ttf",
			"fonts/font_3.ttf",
			"fonts/font_4.ttf",
			"fonts/font_5.ttf",
			"fonts/font_6.ttf",
			"fonts/font_7.ttf",
			"fonts/font_8.ttf",
			"fonts/font_9.ttf",
			"fonts/font_10.ttf",
			"fonts/font_11.ttf",
			"fonts/font_12.ttf",
			"fonts/font_13.ttf",
			"fonts/font_14.ttf",
			"fonts/font_17.ttf",
			"fonts/font_18.ttf",
			"fonts/font_19.ttf",
			"fonts/font_20.ttf",
			"fonts/font_21.ttf",
			"fonts/font_22.ttf",
			"fonts/font_23.ttf",
			"fonts/font_24.ttf",
			"fonts/font_26.ttf",
			"fonts/font_27.ttf",
			"fonts/font_28.ttf",
			"fonts/font_29.ttf",
			"fonts/font_30.ttf",
			"fonts/font_31.ttf",
			"fonts/font_32.ttf",
			"fonts/font_33.ttf",
			"fonts/font_34.ttf",
			"fonts/font_36.ttf",
			"fonts/font_37.ttf",
			"fonts/font_39.ttf",
			"fonts/font_40.ttf",
			"fonts/font_41.ttf",
			"fonts/font_42.ttf",
			"fonts/font_45.ttf",
			"fonts/font_46.ttf",
			"fonts/font_47.ttf",
			"fonts/font_49.ttf",
			"fonts/font_50.ttf",
			"fonts/font_51.ttf",
			"fonts/font_52.ttf",
			"fonts/font_53.ttf",
			"fonts/font_54.ttf",
			"fonts/font_55.ttf",
			"fonts/font_56.ttf",
			"fonts/font_57.ttf",
			"fonts/font_58.ttf",
			"fonts/font_59.ttf",
			"fonts/font_60.ttf",
			"fonts/font_61.ttf",
			"fonts/font_62.ttf",
			"fonts/font_63.ttf",
			"fonts/font_64.ttf",
			"fonts/font_65.ttf",
			"fonts/font_66.ttf",
			"fonts/font_67.ttf",
			"fonts/font_68.ttf",
			"fonts/font_69.ttf",
			"fonts/font_70.ttf",
			"fonts/font_71.ttf",
			"fonts/font_72.ttf",
			"fonts/font_73.ttf",
			"fonts/font_74.ttf",
			"fonts/font_75.ttf",
			"fonts/font_76.ttf",
			"fonts/font_77.ttf",
			"fonts/font_78.ttf",
			"fonts/font_79.ttf",
			"fonts/font_80.ttf",
			"fonts/font_81.ttf",
			"fonts/font_82.ttf",
			"fonts/font_85.ttf",
			"fonts/font_87.ttf",
			"fonts/font_88.ttf",
			"fonts/font_90.ttf",
			"fonts/font_92.ttf",
			"fonts/font_93.ttf",
			"fonts/font_94.ttf",
			"fonts/font_95.ttf",
			"fonts/font_96.ttf",
			"fonts/font_98.ttf",
			"fonts/font_99.ttf",
			"fonts/alex_brush.ttf",
			"fonts/aller.ttf",
			"fonts/arial.ttf",
			"fonts/aspire.ttf",
			"fonts/buxton_sketch.ttf",
			"fonts/candara.ttf",
			"fonts/comic.ttf",
			"fonts/consola.ttf",
			"fonts/constan.ttf",
			"fonts/corbel.ttf",
			"fonts/cour.ttf",
			"fonts/deja_vu.ttf",
			"fonts/dymaxion_script.ttf",
			"fonts/framd.ttf",
			"fonts/georgia.ttf",
			"fonts/happy_campers.ttf",
			"fonts/hardman.ttf",
			"fonts/impact.ttf",
			"fonts/kreepy_krawly.ttf",
			"fonts/liberation.ttf",
			"fonts/lucida_typewriter.ttf",
			"fonts/lucida.ttf",
			"fonts/luzro.ttf",
			"fonts/micross.ttf",
			"fonts/milano.ttf",
			"fonts/newyorker.ttf",
			"fonts/old_stamper.ttf",
			"fonts/oxford.ttf",
			"fonts/respective.ttf",
			"fonts/roboto-light.ttf",
			"fonts/roboto-thin.ttf",
			"fonts/roboto.ttf",
			"fonts/segoepr.ttf",
			"fonts/segoesc.ttf",
			"fonts/segoeui.ttf",
			"fonts/sketch_flow.ttf",
			"fonts/tahoma.ttf",
			"fonts/times.ttf",
			"fonts/trebuc.ttf",
			"fonts/verdana.ttf",
			"fonts/zombie.ttf"
		};

		// Each font cell is 80dp wide, converted to pixels for the current screen density; the
		// scroll math below uses this same pixel width.
		final int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, Main.res.getDisplayMetrics());
		final int height = (int) Main.res.getDimension(R.dimen.button_size);
		final int text_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, Main.res.getDisplayMetrics());
		final int padding = 0;

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		params.setMargins(0, 0, 0, 0);

		// Spacer width that centres the first font on screen at scroll 0 and lets the last one
		// reach the centre too. With a 1080px screen and a 160px cell: 540 - 80 = 460px on each
		// side.
		final int sp = (int) ((Camera.screen_w / 2f) - (width / 2f) - padding);
		final HorizontalScrollView scroll = (HorizontalScrollView) activity.findViewById(R.id.fonts_scroll);
		// Children are [spacer, font 0 … font n-1, spacer], so asset i sits at child i+1. Both the
		// scroll listener and the click handler rely on that offset.
		parent.addView(new ImageView(activity), new RelativeLayout.LayoutParams(sp, height));
		scroll.setHorizontalScrollBarEnabled(false);
		scroll.getViewTreeObserver().addOnScrollChangedListener(new OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				// Maps the scroll offset to the font under the screen centre. Adding half a cell
				// rounds to the nearest cell: with a 160px cell, scrollX 240 gives (240+80)/160 =
				// 2, the third font. The result is clamped to a valid asset index.
				int pos = (int) ((scroll.getScrollX() + (width / 2f)) / (width + padding));
				if(pos < 0) pos = 0;
				if(pos > assets.length-1) pos = assets.length-1;

				// Starts at 1 and stops before the last child to skip the two spacers, which are
				// ImageViews and would fail the TextView cast.
				for(int c = 1; c < parent.getChildCount()-1; c++)
				{
					final TextView child = (TextView) parent.getChildAt(c);
					String tag = (String) child.getTag();
					if(c-1 == pos)
					{
						child.setTextColor(ThemeManager.getHighlightColor());

						// update font
						if(TextManager.asset.compareTo(tag) != 0)
						{
							TextManager.load(tag);
							Main.handler.sendEmptyMessage(2);
						}
					}
					else child.setTextColor(ThemeManager.getIconColor());
				}
			}
		});

		for(int a = 0; a < assets.length; a++)
		{
			final String asset = assets[a];

			TypefaceTextView font = new TypefaceTextView(activity);
			setPressAction(font);
			font.setLayoutParams(params);
			font.setText("Abc");
			font.setTextSize(text_height);
			font.setTag(asset);
			font.setLines(1);
			font.setMaxLines(1);
			font.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			// Every asset is loaded as a Typeface up front, so each cell can show "Abc" in its own
			// font.
			font.setTypeface(Typeface.createFromAsset(activity.getAssets(), asset));
			font.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Child index of the tapped cell. It starts at childCount, so a view that is
					// not found gives an index past the end.
					int position = parent.getChildCount();
					for(int c = 0; c < parent.getChildCount(); c++)
					{
						View child = parent.getChildAt(c);
						if(child == arg0)
						{
							position = c;
							break;
						}
					}

					// Child c holds asset c-1, so the target is (c-1)·(width+padding). That offset
					// places the cell at the screen centre. With a 160px cell, child 3 scrolls to
					// 320.
					scroll.smoothScrollTo(-width + position * (width + padding), 0);
				}
			});
			parent.addView(font, new RelativeLayout.LayoutParams(width, height));
		}
		parent.addView(new ImageView(activity), new RelativeLayout.LayoutParams(sp, height));

		// set initial states
		for(int c = 1; c < parent.getChildCount()-1; c++)
		{
			TextView child = (TextView) parent.getChildAt(c);
			String tag = (String) child.getTag();
			if(tag.compareTo(TextManager.asset) == 0)
			{
				child.setTextColor(ThemeManager.getHighlightColor());
			}
			else child.setTextColor(ThemeManager.getIconColor());
		}

	}
}

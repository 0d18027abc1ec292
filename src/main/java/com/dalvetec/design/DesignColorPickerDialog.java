/*
 * Builds a color panel: a picker view placed in a container, six gradient sliders for red, green,
 * blue, hue, saturation and brightness, and a swatch grid backed by ColorBook.colors. It also adds
 * buttons for palettes, the eyedropper, settings and adding swatches. The picker's colorChanged
 * callback fans out to the caller's listener, the preview button, the add-button tint, the sliders
 * and any floating wheel. Sliders write back to the picker only on user input. Picker, button and
 * drag state are static, so each setupView call replaces the references that update, setListener,
 * getColor and updateFloatingWheel act on. Swatch grid and add button share drag fields to reorder
 * or delete swatches.
 */
package com.dalvetec.design;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.DragShadowBuilder;
import android.view.View.OnDragListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.dalvetec.design.ui.SimpleUI;
import com.dalvetec.idfree.R;
import com.dalvetec.infinitestudio.CustomDialog;
import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.MenuOption;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.activities.ActivityPalettes;
import com.dalvetec.infinitestudio.color.ColorBook;
import com.dalvetec.infinitestudio.color.ColorPickerButton;
import com.dalvetec.infinitestudio.color.ColorPickerManager;
import com.dalvetec.infinitestudio.color.ColorPickerView;
import com.dalvetec.infinitestudio.color.ColorPickerView.OnColorChangeListener;
import com.dalvetec.infinitestudio.color.GradientSeek;
import com.dalvetec.infinitestudio.color.PaintManager;
import com.dalvetec.infinitestudio.sketchbook.tools.Eyedropper;
import com.dalvetec.infinitestudio.ui.CornerCircleDrawable;
import com.dalvetec.infinitestudio.ui.PanelDrawable;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.ui.UIManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Hosts the color panel inside a CustomDialog; because the panel state is static, every instance
 * method works on whichever panel setupView built last.
 */
public class DesignColorPickerDialog extends CustomDialog{

	/**
	 * Set by each setupView call; update, setListener and getColor use it without a null check, so
	 * setupView must have run before any of them.
	 */
	private static ColorPickerView colorPicker;
	/**
	 * Null when the inflated layout has no color_picker_button; every use is guarded by a null
	 * check.
	 */
	private static ColorPickerButton colorPickerButton;
	
	/**
	 * Tinted with the current color; during a swatch drag it shows the delete icon and acts as the
	 * drop zone that removes the swatch.
	 */
	private static ImageView addColor;
	/**
	 * Assigned in setupView and run with a null view by updateFloatingSwatch; it only looks up the
	 * floating swatch bar.
	 */
	private static View.OnClickListener floatSwatchListener;
	/**
	 * Assigned in setupView and run with a null view by updateFloatingWheel, which colorChanged
	 * calls on every committed change.
	 */
	private static View.OnClickListener floatWheelListener;

	/**
	 * Current list index of the swatch being dragged; the grid drag listener moves it as the
	 * swatch is reordered, so the add button removes and reinserts at the right place.
	 */
	private static int dragColorIndex;
	/**
	 * Value of the dragged swatch, kept so it can be reinserted when the drag leaves the add
	 * button.
	 */
	private static int dragColor;
	/**
	 * Non-null only while a swatch from the grid is being dragged; a null value marks a drag that
	 * started on the add button instead.
	 */
	private static View dragColorView;
	
	/**
	 * Key for SimpleUI float-view lookups; set to the main picker the first time a floating wheel
	 * is created, and later wheels are registered under the same key.
	 */
	private static ColorPickerView floatColorPicker;
	
	/**
	 * Each flag is true while the user's finger is on the matching slider; colorChanged then skips
	 * that slider so its progress is not reset under the finger.
	 */
	private static boolean inRed, inGreen, inBlue, inHue, inSat, inBright;

	/**
	 * Shows the dialog, builds the panel without floating support, and gives setupView a click
	 * listener that dismisses the dialog. The eyedropper and preview buttons call that listener,
	 * so either one closes the dialog.
	 */
	public DesignColorPickerDialog(Activity activity,
                                   final OnColorChangeListener listener, final OnColorChangeListener eyedropperListener,
                                   final int currentColor) {
		super(activity);
		show();

		View colorView = getLayoutInflater().inflate(R.layout.color_panel,
				null);

		DesignColorPickerDialog.setupView(activity, getLayoutInflater(),
                colorView, listener, eyedropperListener, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
					}
				}, currentColor, false);

		// Attaches the panel only after setupView has wired it, so no view is shown
		// half-configured.
		setView(colorView);

		setPositiveButton(Strings.get(R.string.ok),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
					};

				});
	}
	
	//sync the current instance with a selected color
	public void update(int color){
		if (colorPickerButton != null){
			colorPickerButton.setPreviousColor(color);
		}
		colorPicker.update(color);
	}

	//replaces the listener notified of color changes
	public void setListener(
			ColorPickerView.OnColorChangeListener listener) {
		// Replaces the listener that setupView installed, so after this call the preview button,
		// sliders, add-button tint and floating wheel no longer follow picker changes.
		colorPicker.setOnColorChangeListener(listener);
	}

	//just in case, you can get the selected color from here
	public int getColor() {
		return colorPicker.getColor();
	}

	/**
	 * Overload with no eyedropper listener; the eyedropper button then falls back to the main
	 * listener.
	 */
	public static void setupView(final Activity activity,
			final LayoutInflater inflater, View view,
			final OnColorChangeListener listener,
			final View.OnClickListener clickListener, final int currentColor, final boolean would_be_floatable_is_a_word) {
		setupView(activity, inflater, view, listener, null, clickListener, currentColor, would_be_floatable_is_a_word);
	}
	
	/**
	 * Wires every control of an inflated color_panel view. The picker goes in first, then its
	 * change listener, then the optional floating wheel, initial slider values, the palette,
	 * eyedropper and settings buttons, slider listeners, value dialogs, the swatch grid and the
	 * add button.
	 */
	public static void setupView(final Activity activity,
			final LayoutInflater inflater, View view,
			final OnColorChangeListener listener,
			final OnColorChangeListener eyedropperListener,
			final View.OnClickListener clickListener, final int currentColor, final boolean would_be_floatable_is_a_word) {

		final Activity context = activity;
		// A ClassCastException is thrown here if UIManager.ui holds another UI type.
		final SimpleUI ui_fancy = (SimpleUI) UIManager.ui;

		final ViewGroup colorContainer = (ViewGroup) view
				.findViewById(R.id.container);
		// Clears the container so a repeated setup on the same view does not stack a second
		// picker.
		colorContainer.removeAllViews();

		// Overwrites the static reference, so panels built earlier lose access through update,
		// getColor and the slider callbacks.
		colorPicker = (ColorPickerView) ColorPickerManager.getColorPickerView(activity);
		colorContainer.addView(colorPicker);

		final GradientSeek RHSeek = (GradientSeek) view.findViewById(R.id.rh_seek);
		final GradientSeek GSSeek = (GradientSeek) view.findViewById(R.id.gs_seek);
		final GradientSeek BBSeek = (GradientSeek) view.findViewById(R.id.bb_seek);
		final GradientSeek HSeek = (GradientSeek) view.findViewById(R.id.h_seek);
		final GradientSeek SSeek = (GradientSeek) view.findViewById(R.id.s_seek);
		final GradientSeek BSeek = (GradientSeek) view.findViewById(R.id.b_seek);
		addColor = (ImageView) view.findViewById(R.id.swatch_add_button);
		UIManager.setPressAction(addColor);

		// RGB slider progress is the channel value itself (0 to 255), so no scaling is needed when
		// reading or writing red, green and blue.
		RHSeek.setMax(255);
		GSSeek.setMax(255);
		BBSeek.setMax(255);

		colorPickerButton =  (ColorPickerButton) view.findViewById(R.id.color_picker_button);
		// The previous color lets the picker show the starting color next to the new one.
		colorPicker.setPreviousColor(currentColor);
		// colorChanging covers intermediate moves and only updates the preview button and the
		// caller; colorChanged does the full refresh of sliders, tint and floating wheel.
		colorPicker.setOnColorChangeListener(new OnColorChangeListener() {

			@Override
			public void colorChanging(int color) {
				if (colorPickerButton != null) colorPickerButton.setColor(color);
				if (listener != null)
					listener.colorChanging(color);
			}

			@Override
			public void colorChanged(int color) {
				if (listener != null)
					listener.colorChanged(color);
				if (colorPickerButton != null) colorPickerButton.setColor(color);

				// Keeps the add-swatch button tinted with the color it would add.
				addColor.setColorFilter(color);

				// Sliders are updated in progress and in gradient endpoints, so each track shows
				// the range reachable by moving only that channel.
				if (!inRed) {
					RHSeek.setProgress(colorPicker.getRed());
					RHSeek.update(new int[]{colorPicker.getStartRed(), colorPicker.getEndRed()});
				}
				if (!inGreen) {
					GSSeek.setProgress(colorPicker.getGreen());
					GSSeek.update(new int[]{colorPicker.getStartGreen(), colorPicker.getEndGreen()});
				}
				if (!inBlue) {
					BBSeek.setProgress(colorPicker.getBlue());
					BBSeek.update(new int[]{colorPicker.getStartBlue(), colorPicker.getEndBlue()});
				}

				if (!inHue){
					// Hue is a 0 to 1 fraction scaled to the 0 to 360 slider; for example hue 0.5
					// gives progress 180. Saturation and brightness scale to 0 to 100.
					HSeek.setProgress((int) (colorPicker.getHue() * 360));
					HSeek.update(colorPicker.getHueColors());
				}
				if (!inSat){
					SSeek.setProgress((int) (colorPicker.getSaturation() * 100));
					SSeek.update(colorPicker.getSaturationColors());
				}
				if (!inBright){
					BSeek.setProgress((int) (colorPicker.getBrightness() * 100));
					BSeek.update(colorPicker.getBrightnessColors());
				}

				// Keeps a floating wheel, if one exists, on the same color as the panel.
				updateFloatingWheel();
			}

		});
		// needed for initialization
		colorPicker.update(currentColor);
		if (colorPickerButton != null) colorPickerButton.setColor(currentColor);

		// Only floating-capable panels react to a two-finger press; the dialog constructor passes
		// false.
		if (would_be_floatable_is_a_word){

			// A two-finger press pops the wheel out: it reuses or creates a floating copy, hides
			// it, and starts a system drag that places a new floating wheel wherever it is
			// dropped.
			colorPicker.setOnTwoDownListener(new ColorPickerView.OnTwoDownListener() {

				@Override
				public void onTwoDown(float x, float y) {
					colorPicker.setFocusable(false);

					final SimpleUI ui = ui_fancy;
					// Returns null before any floating wheel exists, which is the case that
					// creates one.
					View target = ui.getFloatView(floatColorPicker);

					int[] position = new int[2];
					if (target == null){
						// On the first pop-out, the main picker becomes the float key and a small
						// wheel is registered at the origin. Its backing drawable is a panel for
						// picker type 0 and a rounded corner otherwise.
						floatColorPicker = colorPicker;
						 colorPicker.getLocationOnScreen(position);
						int width = colorPicker.getWidth();
						int height = colorPicker.getHeight();
						
						View colorView = inflater.inflate(R.layout.color_wheel_small, null);
						
						ViewGroup container = (ViewGroup) colorView.findViewById(R.id.container);
						View view1 = ColorPickerManager.getColorPickerView(activity);
						container.addView(view1);
						ui.addFloatView(activity, colorView, 0, 0, 0, 0, floatColorPicker, ColorPickerManager.type == 0 ? new PanelDrawable() : new CornerCircleDrawable());
						
						target = ui.getFloatView(floatColorPicker);
					}else{
						target.getLocationOnScreen(position);
						int width = target.getWidth();
						int height = target.getHeight();
					}

					// Location events move the floating view with the finger. On drag end, a new
					// wheel is added at the last position unless that point lies in the remove
					// area; either way the drag listener is cleared and the remove area hidden.
					ui.setDragFloatListener(new OnDragListener() {

						private float x;
						private float y;
						
						@Override
						public boolean onDrag(View v, DragEvent event) {
							if (event.getAction() == DragEvent.ACTION_DRAG_LOCATION) {
								x = event.getX();
								y = event.getY();
								//update the position of the thing
								ui.updateFloatView(x + 0, y + 0);
								
							} else if (event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
								//when the drag ends
								// add a new color picker on end
								
								if (!ui.inFloatRemove(x + 0, y + 0)){
									View dragColor = inflater.inflate(R.layout.color_wheel_small, null);
									ViewGroup container = (ViewGroup) dragColor.findViewById(R.id.container);
									View view1 = ColorPickerManager.getColorPickerView(activity);
									container.addView(view1);
									
									ColorPickerView colorPicker1 = (ColorPickerView) view1.findViewById(R.id.color_square);
									// Sharing the two-down listener lets the new floating wheel be
									// popped out and moved again in the same way.
									colorPicker1.setOnTwoDownListener(colorPicker.getOnTwoDownListener());
									// Floating wheels forward only to the caller's listener, not
									// to the panel's sliders or preview button.
									colorPicker1.setOnColorChangeListener(new OnColorChangeListener(){

										@Override
										public void colorChanged(int color) {
											if (listener != null)
												listener.colorChanged(color);
										}

										@Override
										public void colorChanging(int color) {
											if (listener != null)
												listener.colorChanging(color);
										}});
									// New wheels start on the global paint color instead of the
									// panel's picker color.
									colorPicker1.update(PaintManager.color);
									ui.addFloatView((Activity) activity, dragColor, (int) (x + 0), (int) (y + 0), 0, 0, floatColorPicker, ColorPickerManager.type == 0 ? new PanelDrawable() : new CornerCircleDrawable());
								}
								
								ui.setDragFloatListener(null);
								ui.hideFloatRemove();
							}

							return true;
						}
					});

					// The real view is hidden and unpadded while the drag shadow represents it.
					target.setVisibility(View.INVISIBLE);
					target.setPadding(0, 0, 0, 0);
					
					final View fv = target;
					// Posted so the drag begins after the current touch event finishes. The old
					// float view is then removed, because a drop creates a fresh one, and the
					// click listener is notified.
					fv.post(new Runnable(){

						@Override
						public void run() {
							ui.showFloatRemove();

							fv.startDrag(ClipData.newPlainText("name", "color")
                                    ,
									new View.DragShadowBuilder(fv), fv, 0);
							
							ui.removeFloatView(fv);
							clickListener.onClick(fv);
						}});
				}
			});
		}

		//need to update locally if program sends a color
		RHSeek.setProgress((int) ((float) colorPicker.getRed() / 255 * 100));
		RHSeek.update(new int[]{colorPicker.getStartRed(), colorPicker.getEndRed()});
		GSSeek.setProgress((int) ((float) colorPicker.getGreen() / 255 * 100));
		GSSeek.update(new int[]{colorPicker.getStartGreen(), colorPicker.getEndGreen()});
		BBSeek.setProgress((int) ((float) colorPicker.getBlue() / 255 * 100));
		BBSeek.update(new int[]{colorPicker.getStartBlue(), colorPicker.getEndBlue()});
		HSeek.setProgress((int) (colorPicker.getHue() * 360));
		HSeek.update(colorPicker.getHueColors());
		SSeek.setProgress((int) (colorPicker.getSaturation() * 100));
		SSeek.update(colorPicker.getSaturationColors());
		BSeek.setProgress((int) (colorPicker.getBrightness() * 100));
		BSeek.update(colorPicker.getBrightnessColors());

		final View swatchBar = view.findViewById(R.id.swatch_bar);
		ViewGroup colorBox = (ViewGroup) view.findViewById(R.id.color_container);

		final ImageView settings = (ImageView) view.findViewById(R.id.color_settings_button);
		final GridView swatchCollection = (GridView) view.findViewById(R.id.swatch_collection);
		// The adapter holds ColorBook.colors itself, so every add, remove or reorder of that list
		// appears in the grid after notifyDataSetChanged.
		final SwatchAdapter swatchAdapter = new SwatchAdapter(activity, ColorBook.colors);

		// open palettes button
		final ImageView swatches = (ImageView) view.findViewById(R.id.swatches_button);
		UIManager.setPressAction(swatches);

		final SimpleUI popupUI = ui_fancy;
		// Opens a drop-down with Save, which names and writes the current ColorBook, and Open,
		// which launches the palettes screen.
		swatches.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final CustomDialog d = new CustomDialog(activity);

				List<MenuOption> options = new ArrayList<MenuOption>();
				MenuOption save = new MenuOption(Strings.get(R.string.save), 0, R.drawable.save_thin){

					@Override
					public void onClicked() {
						d.dismiss();
						final CustomDialog dialog = new CustomDialog(activity);
						// Keeps the name dialog open on button clicks so the OK handler decides
						// when to dismiss it.
						dialog.setDismissOnClick(false);
						dialog.getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
						dialog.show();

						View view = activity.getLayoutInflater().inflate(
								R.layout.rename, null);
						final EditText edit = (EditText) view
								.findViewById(R.id.edit_name);
						// Proposes a name that does not collide with an existing palette file,
						// such as "Palette 2".
						edit.setText(getNewPaletteName(Strings.get(R.string.palette)));
						edit.selectAll();
						dialog.setView(view);

						dialog.setPositiveButton(Strings.get(R.string.ok),
								new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										String brushName = edit.getText().toString().trim();
										// A name containing an invalid path character is not
										// saved, and the dialog still closes. Save errors are
										// logged and leave the dialog open.
										if (!FileManager.containsInvalidPathCharacter(brushName)) {
											try {
												ColorBook.save(brushName);
												dialog.dismiss();
											} catch (JSONException e) {
												e.printStackTrace();
											} catch (IOException e) {
												e.printStackTrace();
											}
										} else {
											dialog.dismiss();
										}
									}
								});

						dialog.setNegativeButton(Strings.get(R.string.cancel),
								new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								});
					}};
				options.add(save);
				MenuOption open =
						new MenuOption(Strings.get(R.string.open), 0, R.drawable.folder) {
							@Override
							public void onClicked() {
								// Static callback read by the palettes screen; when it fires, the
								// swatch grid listeners and size are rebuilt for this panel.
								ActivityPalettes.listener = new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										populateSwatch(activity, popupUI, swatchCollection, swatchAdapter, swatchBar, clickListener, would_be_floatable_is_a_word);
									}
								};

								Intent intent = new Intent(context,
                                        ActivityPalettes.class);
								context.startActivity(intent);
								d.dismiss();
							}
						};
				options.add(open);

				d.showDropDown(activity, v, options);
			}
		});

		// eyedropper button
		final ImageView eyedropper = (ImageView) view.findViewById(R.id.eyedropper_button);
		UIManager.setPressAction(eyedropper);
		eyedropper.setColorFilter(ThemeManager.getIconColor());
		eyedropper.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Turns on global eyedropper mode and routes the sampled color to the eyedropper
				// listener, or the main listener if none was given. The click listener then runs,
				// which closes the dialog in the dialog case.
				GraphicsRenderer.eyedropper = true;
				Eyedropper.listener = eyedropperListener == null ? listener : eyedropperListener;
				if (clickListener != null) clickListener.onClick(v);
			}
		});

		final View bottomSpacing = view.findViewById(R.id.bottom_spacing);
		final View wheel = view.findViewById(R.id.color_wheel);
		final View settingsBox = view.findViewById(R.id.color_settings);

		UIManager.setPressAction(settings);
		// Toggles between the wheel and the slider box. When showing the sliders, the picker and
		// all six sliders are refreshed 100 ms later, once the box has become visible.
		settings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (settingsBox.getVisibility() == View.GONE) {
					settingsBox.setVisibility(View.VISIBLE);
					wheel.setVisibility(View.GONE);
					settings.setColorFilter(ThemeManager.getHighlightColor());
					bottomSpacing.setVisibility(View.GONE);

					colorPicker.postDelayed(new Runnable() {

						@Override
						public void run() {
							colorPicker.update(colorPicker.getColor());
							
							RHSeek.setProgress(colorPicker.getRed());
							RHSeek.update(new int[]{colorPicker.getStartRed(), colorPicker.getEndRed()});
							GSSeek.setProgress(colorPicker.getGreen());
							GSSeek.update(new int[]{colorPicker.getStartGreen(), colorPicker.getEndGreen()});
							BBSeek.setProgress(colorPicker.getBlue());
							BBSeek.update(new int[]{colorPicker.getStartBlue(), colorPicker.getEndBlue()});
							HSeek.setProgress((int) (colorPicker.getHue() * 360));
							HSeek.update(colorPicker.getHueColors());
							SSeek.setProgress((int) (colorPicker.getSaturation() * 100));
							SSeek.update(colorPicker.getSaturationColors());
							BSeek.setProgress((int) (colorPicker.getBrightness() * 100));
							BSeek.update(colorPicker.getBrightnessColors());
						}
					}, 100);
				} else {
					settingsBox.setVisibility(View.GONE);
					wheel.setVisibility(View.VISIBLE);
					settings.setColorFilter(ThemeManager.getIconColor());
					// Bottom spacing only appears under the wheel for picker type 0.
					if (ColorPickerManager.type == 0){
						bottomSpacing.setVisibility(View.VISIBLE);
					}else{
						bottomSpacing.setVisibility(View.GONE);
					}
				}
			}
		});

		settings.setColorFilter(ThemeManager.getIconColor());
		swatches.setColorFilter(ThemeManager.getIconColor());

		// initialize bottom spacing for non settings
		if (ColorPickerManager.type == 0){
			bottomSpacing.setVisibility(View.VISIBLE);
		}else{
			bottomSpacing.setVisibility(View.GONE);
		}

		// The layout may start with the settings box visible; the spacing and highlight must then
		// match the slider view.
		if (settingsBox.getVisibility() == View.VISIBLE) {
			bottomSpacing.setVisibility(View.GONE);
			settings.setColorFilter(ThemeManager.getHighlightColor());
		}

		//handle color settings and update labels
		final TextView rhValue = (TextView) view.findViewById(R.id.rh_value_text);
		final TextView gsValue = (TextView) view.findViewById(R.id.gs_value_text);
		final TextView bbValue = (TextView) view.findViewById(R.id.bb_value_text);
		UIManager.setPressAction(rhValue);
		UIManager.setPressAction(gsValue);
		UIManager.setPressAction(bbValue);

		// Only user moves write to the picker; programmatic setProgress calls from colorChanged
		// still update the label but do not feed back. Touch start and stop toggle inRed.
		OnSeekBarChangeListener RHSeekBarChangeListener = new OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Without this check, colorChanged setting the progress would call setRed again
				// and loop back into colorChanged.
				if (fromUser) {
					colorPicker.setRed(progress);
				}
				rhValue.setText("" + progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				inRed = true;
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				inRed = false;
			}
		};
		// initialize color values
		UIManager.setSliderControl(activity, RHSeek, null, RHSeekBarChangeListener);
		RHSeek.setProgress(colorPicker.getRed());
		rhValue.setText("" + RHSeek.getProgress());

		OnSeekBarChangeListener GSSeekBarChangeListener = new OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) {
					colorPicker.setGreen(progress);
				}
				gsValue.setText("" + progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				inGreen = true;
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				inGreen = false;
			}
		};
		// initialize color values
		UIManager.setSliderControl(activity, GSSeek, null, GSSeekBarChangeListener);
		GSSeek.setProgress(colorPicker.getGreen());
		gsValue.setText("" + GSSeek.getProgress());

		OnSeekBarChangeListener BBSeekBarChangeListener = new OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) {
					colorPicker.setBlue(progress);
				}
				bbValue.setText("" + progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				inBlue = true;
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				inBlue = false;
			}
		};
		// initialize color values
		UIManager.setSliderControl(activity, BBSeek, null, BBSeekBarChangeListener);
		BBSeek.setProgress(colorPicker.getBlue());
		bbValue.setText("" + BBSeek.getProgress());

		//handle color settings and update labels
		final TextView hValue = (TextView) view.findViewById(R.id.h_value_text);
		final TextView sValue = (TextView) view.findViewById(R.id.s_value_text);
		final TextView bValue = (TextView) view.findViewById(R.id.b_value_text);
		UIManager.setPressAction(hValue);
		UIManager.setPressAction(sValue);
		UIManager.setPressAction(bValue);

		// Hue uses whole degrees; saturation and brightness keep the default SeekBar maximum of
		// 100.
		HSeek.setMax(360);
		OnSeekBarChangeListener HSeekBarChangeListener = new OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Converts degrees to the picker's fraction: progress 90 becomes hue 0.25.
				float hue = progress / (float) 360;
				if (fromUser) {
					colorPicker.setHue(hue);
				}
				hValue.setText("" + progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				inHue = true;
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				inHue = false;
			}
		};
		// initialize color values
		UIManager.setSliderControl(activity, HSeek, null, HSeekBarChangeListener);
		HSeek.setProgress((int) (colorPicker.getHue() * 360));
		HSeek.update(colorPicker.getHueColors());
		hValue.setText("" + HSeek.getProgress());

		OnSeekBarChangeListener SSeekBarChangeListener = new OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Converts percent to a fraction: progress 50 becomes saturation 0.5.
				float sat = progress / (float) 100;
				if (fromUser) {
					colorPicker.setSaturation(sat);
				}
				sValue.setText("" + progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				inSat = true;
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				inSat = false;
			}
		};
		// initialize color values
		UIManager.setSliderControl(activity, SSeek, null, SSeekBarChangeListener);
		SSeek.setProgress((int) (colorPicker.getSaturation() * 100));
		SSeek.update(colorPicker.getSaturationColors());
		sValue.setText("" + SSeek.getProgress());

		OnSeekBarChangeListener BSeekBarChangeListener = new OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Converts percent to a fraction: progress 75 becomes brightness 0.75.
				float brightness = progress / (float) 100;
				if (fromUser) {
					colorPicker.setBrightness(brightness);
				}
				bValue.setText("" + progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				inBright = true;
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				inBright = false;
			}
		};
		// initialize color values
		UIManager.setSliderControl(activity, BSeek, null, BSeekBarChangeListener);
		BSeek.setProgress((int) (colorPicker.getBrightness() * 100));
		BSeek.update(colorPicker.getBrightnessColors());
		bValue.setText("" + BSeek.getProgress());

		// Tapping a value label opens a numeric entry dialog for that slider. Its callback pushes
		// the slider's final progress into the picker, whether confirmed or cancelled.
		rhValue.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				showEditText(activity, Strings.get(R.string.red), RHSeek, new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						colorPicker.setRed(RHSeek.getProgress());
					}});
			}});

		gsValue.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				showEditText(activity, Strings.get(R.string.green), GSSeek, new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						colorPicker.setGreen(GSSeek.getProgress());
					}});
			}});

		bbValue.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				showEditText(activity, Strings.get(R.string.blue), BBSeek, new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						colorPicker.setBlue(BBSeek.getProgress());
					}});
			}});

		hValue.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				showEditText(activity, Strings.get(R.string.hue), HSeek, new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						// The dialog edits degrees, so they are divided back to a fraction: 180
						// becomes 0.5.
						colorPicker.setHue(HSeek.getProgress() / (float) 360);
					}});
			}});

		sValue.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				showEditText(activity, Strings.get(R.string.saturation), SSeek, new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						colorPicker.setSaturation(SSeek.getProgress() / (float) 100);
					}});
			}});

		bValue.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				showEditText(activity, Strings.get(R.string.brightness), BSeek, new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						colorPicker.setBrightness(BSeek.getProgress() / (float) 100);
					}});
			}});

		// initialize swatch bar
		populateSwatch(activity, popupUI, swatchCollection, swatchAdapter, swatchBar, clickListener, would_be_floatable_is_a_word);

		// Inserts the current color at index 0, so the newest swatch is always first in the grid.
		addColor.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ColorBook.colors.add(0, colorPicker.getColor());
				swatchAdapter.notifyDataSetChanged();
			}
		});

		// Once a touch moves outside the button's bounds, a drag starts carrying the current color
		// as local state. The button is dimmed until ACTION_DRAG_ENDED restores its alpha.
		// Returning false leaves normal click handling intact.
		addColor.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				float x = event.getX(), y = event.getY();

				// dragging outside the button starts dragging the current color
				if (x < 0 || y < 0 || x > v.getWidth() || y > v.getHeight()) {
					v.setFocusable(false);
					v.startDrag(ClipData.newPlainText("name", "color")
							,
							new View.DragShadowBuilder(v), colorPicker.getColor(),
							0);
					v.setAlpha(0.1f);
				}

				return false;
			}
		});

		// Acts as the delete zone for swatch drags. Entering removes the dragged swatch at its
		// tracked index and tints the button red; exiting puts it back at that index. Ending the
		// drag while inside therefore leaves it deleted. Drags started from this button have a
		// null dragColorView and are ignored.
		addColor.setOnDragListener(new OnDragListener() {

			@Override
			public boolean onDrag(View v, DragEvent event) {
				int action = event.getAction();
				switch (action) {
				case DragEvent.ACTION_DRAG_STARTED:
					// do nothing
					return true;
				case DragEvent.ACTION_DRAG_ENTERED:

					if (dragColorView != null) {
						ColorBook.colors
								.remove(dragColorIndex);
						swatchAdapter.notifyDataSetChanged();
						addColor.setColorFilter(activity.getResources().getColor(R.color.holo_red));
					}

					return true;
				case DragEvent.ACTION_DRAG_EXITED:
					if (dragColorView != null) {
						ColorBook.colors.add(
								dragColorIndex, dragColor);
						swatchAdapter.notifyDataSetChanged();
						addColor.setColorFilter(ThemeManager.getIconColor());
					}

					return true;
				case DragEvent.ACTION_DRAG_ENDED:
					addColor.setAlpha(1.0f);
					return true;
				default:
					break;
				}
				return false;
			}
		});

		floatSwatchListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SimpleUI ui = popupUI;
				// Only looks up the floating swatch bar; the result is not used.
				ui.getFloatView(swatchBar);
			}
		};

		floatWheelListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SimpleUI ui = popupUI;
				// When a floating wheel exists, it is synced to the global paint color, and only
				// when that differs, so an unchanged wheel is not redrawn.
				View target = ui.getFloatView(floatColorPicker);

				if (target != null) {
					ColorPickerView source = (ColorPickerView) target
							.findViewById(R.id.color_square);
					int currentColor = PaintManager.color;
					if (source.getColor() != currentColor) {
						source.update(currentColor);
					}
				}
			}
		};

		// The preview button remembers the starting color and forwards clicks to the caller, which
		// closes the dialog in the dialog case.
		if (colorPickerButton != null){
			colorPickerButton.setPreviousColor(currentColor);
			colorPickerButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (clickListener != null) clickListener.onClick(v);
				}
			});
		}
	}

	/**
	 * Attaches tap, long-press, drag, layout and scroll handling to the swatch grid, sets its
	 * adapter and gives it a first size. It runs at setup and again whenever a palette is opened.
	 */
	private static void populateSwatch(final Activity context, final SimpleUI popupUI, final GridView swatchCollection, final SwatchAdapter swatchAdapter,
                                       final View swatchBar, final View.OnClickListener clickListener, final boolean would_be_floatable_is_a_word) {

		swatchCollection.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Padding cells past the end of the list return null, so tapping an empty cell
				// changes nothing.
				Object color = swatchAdapter.getItem(arg2);
				if (color != null) {
					colorPicker
							.update((Integer) swatchAdapter.getItem(arg2));
				}
			}
		});

		swatchCollection.setLongClickable(true);
		swatchCollection
				.setOnItemLongClickListener(new OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> arg0,
							View arg1, int arg2, long arg3) {
						// A long press on a real swatch starts a reorder-or-delete drag. The
						// adapter position is converted to a child index by subtracting the first
						// visible position: position 14 with 9 first visible gives child 5. The
						// add button shows the delete icon for the drag. The press is consumed
						// even on empty cells.
						Object color = swatchAdapter.getItem(arg2);
						if (color != null) {

							int firstColorPosition = arg2;
							firstColorPosition -= swatchCollection
									.getFirstVisiblePosition();
							View dragThing = swatchCollection
									.getChildAt(firstColorPosition);

							dragColorView = dragThing;
							dragColorIndex = arg2;
							dragColor = (Integer) color;

							addColor.setImageResource(R.drawable.delete);
							addColor.setColorFilter(ThemeManager.getIconColor());
							dragThing.setFocusable(false);
							dragThing.startDrag(ClipData.newPlainText("name",
									"color"), new DragShadowBuilder(dragThing),
									color, 0);
						}
						return true;
					}
				});

		swatchCollection.setOnDragListener(new OnDragListener() {

			@Override
			public boolean onDrag(View v, DragEvent event) {
				// pointToPosition returns -1 when the pointer is over no cell, which the range
				// checks below reject.
				int position = swatchCollection.pointToPosition(
						(int) event.getX(), (int) event.getY());
				int action = event.getAction();
				switch (action) {
				case DragEvent.ACTION_DRAG_STARTED:
					// do nothing
					return true;
				case DragEvent.ACTION_DRAG_LOCATION:
					// Reorders live as the pointer moves: the dragged swatch is removed from its
					// tracked index and reinserted under the pointer. For example, dragging index
					// 2 over cell 5 leaves it at 5, and dragColorIndex follows it there.
					if (position >= 0 && position < ColorBook.colors.size()) {
						if (dragColorView != null) {
							ColorBook.colors
									.remove(dragColorIndex);
							if (dragColorIndex > position) {
								ColorBook.colors.add(position,
										dragColor);
							} else {
								ColorBook.colors.add(position,
										dragColor);
							}
							dragColorIndex = position;
							swatchAdapter.notifyDataSetChanged();
						}
					}
					return true;
				// A color dragged from the add button (dragColorView null) replaces the swatch
				// under the drop point with the color carried as local state.
				case DragEvent.ACTION_DROP:
					if (position >= 0 && position < ColorBook.colors.size()) {
						if (dragColorView == null) {
							// insert spot here
							if (position >= ColorBook.colors.size()) {
								ColorBook.colors.add((Integer) event
										.getLocalState());
								swatchAdapter.notifyDataSetChanged();
							} else {
								ColorBook.colors.remove(position);
								ColorBook.colors.add(position,
										(Integer) event.getLocalState());
								swatchAdapter.notifyDataSetChanged();
							}
						}
					}
					return true;
				// Clears the swatch drag and restores the add button's icon and current-color
				// tint, so a later drag from the add button is not treated as a reorder.
				case DragEvent.ACTION_DRAG_ENDED:
					if (dragColorView != null) {
						dragColorView = null;
						addColor.setImageResource(R.drawable.add_color);
						addColor.setColorFilter(colorPicker.getColor());
					}
					return true;
				default:
					break;
				}
				return false;
			}
		});
		swatchCollection.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// Runs its sizing once per adapter: after the first layout with a usable
						// width, the column count is fixed and later layouts skip it.
						if (swatchAdapter.getNumColumns() == 0) {
							// Counts whole columns, allowing one extra pixel each: width 300 and
							// column width 49 give 300 / 50 = 6 columns. Each cell then becomes
							// 300 / 6 = 50 pixels square, and the grid is 3 rows of 50 plus 3
							// vertical spacings tall.
							final int numColumns = (int) Math.floor(swatchCollection
											.getWidth()
											/ ((float) swatchCollection
													.getColumnWidth() + 1)) / 1;
							if (numColumns > 0) {
								final int columnWidth = swatchCollection
										.getWidth()
										/ numColumns;
								swatchAdapter.setNumColumns(numColumns);
								swatchAdapter
										.setItemHeight(columnWidth);
								
								final int heightSize = (int) ((columnWidth * 3) + (3 * swatchCollection.getVerticalSpacing()));
								ViewGroup.LayoutParams lp = swatchCollection.getLayoutParams();
								lp.height = heightSize;
								swatchCollection.setLayoutParams(lp);
							}
						}
					}
				});

		//when scrolling it will attempt to put each color into a box perfectly
		swatchCollection.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Snaps only after scrolling settles, so the grid comes to rest on a row boundary.
				if (scrollState != SCROLL_STATE_IDLE)
					return;

				View firstVisibleView = view.getChildAt(0);
				int top = Math.abs(firstVisibleView.getTop());
				int bottom = Math.abs(firstVisibleView.getBottom());
				// Chooses the nearer row edge. With the first child spanning -10 to 40, it scrolls
				// by -10 to show that row fully; with -30 to 20, it scrolls by 20 to the next row.
				int scrollBy = top < bottom ? -top : bottom;
				if (scrollBy == 0)
					return;
				smoothScrollDeferred(scrollBy, (GridView) view);
			}

			private void smoothScrollDeferred(final int scrollBy, final GridView grid){
				// Posting defers the smooth scroll until the current scroll-state callback
				// returns; the snap takes 140 ms.
				new Handler().post(new Runnable() {

					@Override
					public void run() {
						grid.smoothScrollBy(scrollBy, 140);
					}
				});
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		swatchCollection.setAdapter(swatchAdapter);

		//set the height of the swatch display box
		final int heightSize = (int) ((swatchCollection.getRequestedColumnWidth() * 3) + (3 * swatchCollection.getVerticalSpacing()));
		ViewGroup.LayoutParams lp = swatchCollection.getLayoutParams();
		lp.height = heightSize;
		lp.width = context.getResources().getDimensionPixelSize(R.dimen.color_wheel_size);
		swatchCollection.setLayoutParams(lp);
	}

	/**
	 * Opens a numeric dialog bound to a slider. Typing moves the slider live, and OK or the Done
	 * key hand the slider to the callback. Cancel or back first restore the progress from when the
	 * dialog opened, then call the callback so the picker re-reads it.
	 */
	private static void showEditText(Activity activity, String title, SeekBar seek1, View.OnClickListener listener){
		final CustomDialog dialog2 = new CustomDialog(
                activity);
		dialog2.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog2.show();

		View view = activity.getLayoutInflater().inflate(
				R.layout.rename, null);
		dialog2.setView(view);

		TextView basicTextView = (TextView) view.findViewById(R.id.name);
		basicTextView.setText(title);
		
		final SeekBar seek = seek1;
		final EditText edit = (EditText) view
				.findViewById(R.id.edit_name);
		edit.setSelectAllOnFocus(true);
		// Plain number input without the signed flag, so no minus sign can be typed.
		edit.setInputType(InputType.TYPE_CLASS_NUMBER);
		edit.setText(seek.getProgress() + "");
		edit.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence sequence,
					int arg1, int arg2, int arg3) {
			}

			@Override
			public void beforeTextChanged(
                    CharSequence sequence, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				int progress = seek.getProgress();
				try{
					// Empty or unparsable text, including numbers too large for an int, keeps the
					// current progress. setProgress clamps to the slider range, so 300 typed for
					// red becomes 255.
					progress = Integer.valueOf(editable.toString());
				}catch (Exception parseException){
					
				}
				seek.setProgress(progress);
			}});
		final CustomDialog d = dialog2;
		edit.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v,
					int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// Routes the keyboard's Done action through the same path as the OK button.
					d.performPositiveClick();
					return true;
				}
				return false;
			}
		});
		
		final View.OnClickListener finalListener = listener;
		// Captured before any typing, because afterTextChanged changes the slider as the user
		// types.
		final int originalProgress = seek.getProgress();
		dialog2.setPositiveButton(Strings.get(R.string.ok),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finalListener.onClick(seek);
					}
				});

		dialog2.setNegativeButton(Strings.get(R.string.cancel),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						seek.setProgress(originalProgress);
						finalListener.onClick(seek);
					}
				});

		dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				seek.setProgress(originalProgress);
				finalListener.onClick(seek);
			}});
	}
	
	public static void updateFloatingSwatch(){
		// Lets other code refresh the floating swatch bar without a reference to the panel; it
		// does nothing before setupView has run.
		if (floatSwatchListener != null) floatSwatchListener.onClick(null);
	}

	public static void updateFloatingWheel(){
		// Lets other code resync a floating wheel to the global paint color; it does nothing
		// before setupView has run.
		if (floatWheelListener != null) floatWheelListener.onClick(null);
	}
	
	/**
	 * Supplies one plain colored View per cell. The count is padded to at least three full rows,
	 * and cells beyond the color list are drawn as translucent black, darker on the dark theme.
	 */
	private static class SwatchAdapter extends BaseAdapter {

		private final Context mContext;
		/**
		 * Zero until the grid's first layout sets the square cell size from the measured column
		 * width.
		 */
		private int mItemHeight = 0;
		/**
		 * Zero until the first layout; getCount pads to three rows of this value, so no padding
		 * cells exist before then.
		 */
		private int mNumColumns = 0;
		private AbsListView.LayoutParams mImageViewLayoutParams;
		/**
		 * The same list object that was passed in, so outside changes to it show on the next
		 * refresh.
		 */
		public List<Integer> colors;

		public SwatchAdapter(Context context, List<Integer> colors) {
			mContext = context;
			this.colors = colors;
			mImageViewLayoutParams = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so a reorder keeps ids by cell rather than by color.
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public Object getItem(int position) {
			// Null marks a padding cell; tap and long-press handlers check for it.
			return position < colors.size() ? colors.get(position) : null;
		}

		@Override
		public int getCount() {
			// always show at least three rows of cells
			return Math.max(colors.size(), getNumColumns() * 3);
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup container) {
			View view = convertView;

			if (view == null) {
				view = new View(mContext);
			}

			// Resets layout params on recycled views whose height no longer matches the current
			// square size.
			if (view.getLayoutParams() == null
					|| view.getLayoutParams().height != mItemHeight) {
				view.setLayoutParams(mImageViewLayoutParams);
			}

			if (position < colors.size()) {
				view.setBackgroundColor(colors.get(position));
			} else {
				view.setBackgroundColor(ThemeManager.isDark() ? Color.argb(80, 0, 0,
						0) : Color.argb(20, 0, 0, 0));
			}

			return view;
		}

		/**
		 * Sets the item height. Useful for when we know the column width so the
		 * height can be set to match.
		 */
		public void setItemHeight(int height) {
			// Skips the refresh when the size is unchanged; otherwise it builds square layout
			// params and redraws the grid so every cell uses them.
			if (height == mItemHeight) {
				return;
			}
			mItemHeight = height;
			mImageViewLayoutParams = new AbsListView.LayoutParams(mItemHeight,
					mItemHeight);
			notifyDataSetChanged();
		}

		public void setNumColumns(int numColumns) {
			mNumColumns = numColumns;
		}

		public int getNumColumns() {
			return mNumColumns;
		}
	}
	
	/**
	 * Removes a trailing space-separated number and trims the rest. It then appends 1, 2, and so
	 * on until no matching .json file exists in the palettes folder. For "Palette 3" with
	 * "Palette.json" and "Palette 1.json" present, it returns "Palette 2"; if "Palette.json" is
	 * absent, it returns "Palette".
	 */
	public static String getNewPaletteName(String name){
		final String[] nameSplit = name.split(" ");
		// Only names with more than one part are stripped, so a single token such as "7" is kept
		// as it is.
		if (nameSplit.length > 1){
			boolean tail_part_is_number = true;
			try{
				Integer.parseInt(nameSplit[nameSplit.length - 1]);
			}catch(Exception parseException){
				tail_part_is_number = false;
			}
			if (tail_part_is_number){
				final int last_index = name.lastIndexOf(" ");
				name = name.substring(0, last_index);
			}
		}
				
		name = name.trim();
		
		String newName = name;
		int original = 0;
		int number = original;
		// The bare name is tried first; the counter only starts when that file already exists.
		while (FileManager.fileExists(FileManager.getColorPalettesPath(), newName + ".json")){
			number++;
			newName = name;
			if (number > 0){
				newName = newName + " " + number;
			}
		}
		
		return newName;
	}
	
}

package com.dalvetec.design.ui;
import android.app.Activity;
import android.content.ClipDescription;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Message;
import android.support.v4.view.AsyncLayoutInflater;
import android.text.InputType;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.dalvetec.design.BooleanOp;
import com.dalvetec.design.CanvasView;
import com.dalvetec.design.DesignColorPickerDialog;
import com.dalvetec.design.GraphicsRenderer;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.PurchaseManager;
import com.dalvetec.design.SelectionManager;
import com.dalvetec.design.brushes.BrushPackManager;
import com.dalvetec.design.text.TextManager;
import com.dalvetec.design.tools.ToolManager;
import com.dalvetec.idfree.R;
import com.dalvetec.infinitestudio.CustomDialog;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.color.ColorPickerView;
import com.dalvetec.infinitestudio.color.PaintManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.tools.TransformFrame;
import com.dalvetec.infinitestudio.ui.BarDrawable;
import com.dalvetec.infinitestudio.ui.CustomSeekBar;
import com.dalvetec.infinitestudio.ui.RoundButton;
import com.dalvetec.infinitestudio.ui.ShadowImageView;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.ui.ToolTips;
import com.dalvetec.infinitestudio.ui.UI;
import com.dalvetec.infinitestudio.ui.UIManager;
import java.io.IOException;
import org.json.JSONException;

/**
 * Binds the editor activity's bars, buttons and popups to the shared tool, layer and text state.
 * Most actions change static state elsewhere and then call update and send handler messages to
 * redraw.
 */
public class SimpleUI extends UI {

	/**
	 * Toolbar anchor as fractions of the hover container's width and height, set from the drag
	 * position. 0.5 and 0.5 is the centre.
	 */
	protected float toolbarFloatX = 0.5f;
	protected float toolbarFloatY = 0.5f;
	/**
	 * Toolbar placement code, 0 to 5, as assigned by the toolbar drag listener in bind.
	 */
	protected int toolbarPosition = 0;

	/**
	 * Slot in the quick bar where a dragged element would land. It counts the children whose
	 * horizontal midpoint lies left of the pointer.
	 */
	protected int dropIndex;

	private View toolsAlign;
	private View toolsSpacing;
	private View toolsCombine;
	private View toolsText;
	private View toolsSimplify;
	private View toolsTransform;
	private ViewGroup toolsEdit;
	private View cropRatiosBar;
	private ViewGroup adjustmentOptions;
	private View fontBar;

	protected ViewGroup mainContainerLeft;
	protected ViewGroup mainContainerTop;
	protected ViewGroup mainContainerRight;
	protected ViewGroup mainContainerBottom;

	protected View dropView;
	private LinearLayout quickBar;
	private View quickBarContainer;

	protected View brushesView;
	/**
	 * Each loader is non-null only while its inflation is pending. It is cleared in the finish
	 * callback, so bind starts a new inflation only when none is running.
	 */
	AsyncLayoutInflater brushesViewLoader;
	protected View colorsView;
	AsyncLayoutInflater colorsViewLoader;
	protected View moreView;
	AsyncLayoutInflater moreViewLoader;

	private ShadowImageView undo;
	private ShadowImageView redo;
	private ShadowImageView menu;
	private ShadowImageView more;
	private ShadowImageView options;
	private ShadowImageView layers;

	private View topBarMain;
	private View topBar;

	private ImageView accept;
	private ImageView cancel;

	private RoundButton backgroundImage;
	private Bitmap checkeredBitmap;

	private ImageView transformFree;
	private ImageView transformScale;
	private ImageView transformRotate;
	private ImageView transformDistort;
	private ImageView cropLock;

	private ViewGroup layersBar;
	private ImageView layersAdd;

	private View acceptBar;

	private View bottomAcceptBar;

	private TextView simplifyText;
	private CustomSeekBar simplifySeek;

	private ImageView booleanCombine;
	private ImageView booleanUnion;
	private ImageView booleanIntersect;
	private ImageView booleanSubtract;
	private ImageView booleanSubtractReverse;
	private ImageView booleanDifference;
	private ImageView booleanCut;

	private ImageView textFormatHorizontal;
	private ImageView textFormatVertical;
	private ImageView textFormatCircle;
	private ImageView textFormatPath;

	private CustomSeekBar historySeek;
	private View historyBar;

	/**
	 * Static, so it is shared by every instance. It also decides whether the history bar swallows
	 * touches.
	 */
	public static boolean showHistoryBar;

	protected ViewGroup toolBar;
	protected ViewGroup floatingToolBar;
	protected View toolBarContent;
	ViewTreeObserver.OnGlobalLayoutListener toolBarListener;

	private boolean showLayers;

	private ViewGroup hintBar;

	/**
	 * These statics are reassigned by every bind, so they always refer to the views of the last
	 * bound activity.
	 */
	protected static ViewGroup seekPopupContainer;

	protected static ViewGroup floatContainer;
	protected static ImageView floatRemove;

	protected static LayoutInflater inflater;

	/**
	 * Stays true for the whole of bind and is cleared just before the final update call.
	 */
	boolean bindingInterface = true;

	private ViewGroup hoverContainer;

	/**
	 * Looks up every view, attaches its listeners and restores the toolbar placement for the
	 * current orientation. It may run more than once, so containers are emptied first and pending
	 * inflations are not restarted.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void bind(final Activity activity) {

		// Must be set before ToolTips.init below, which receives this inflater.
		inflater = activity.getLayoutInflater();

		layersBar = (ViewGroup) activity.findViewById(R.id.layers_bar);
		toolBar = (ViewGroup) activity.findViewById(R.id.tool_bar_container);
		floatingToolBar = (ViewGroup) activity.findViewById(R.id.floating_tool_bar);
		topBarMain = (View) activity.findViewById(R.id.top_bar_main);
		topBar = (View) activity.findViewById(R.id.top_bar);
		historyBar = (View) activity.findViewById(R.id.history_bar);
		hintBar = (ViewGroup) activity.findViewById(R.id.hint_bar);
		layersBar.setBackgroundDrawable(new BarDrawable(layersBar));

		seekPopupContainer = (ViewGroup) activity.findViewById(R.id.seek_popup_container);
		ToolTips.init(seekPopupContainer, inflater);
		floatContainer = (ViewGroup) activity.findViewById(R.id.float_container);
		floatRemove = (ImageView) activity.findViewById(R.id.float_remove);

		quickBar = (LinearLayout) activity.findViewById(R.id.quick_bar);
		quickBarContainer = activity.findViewById(R.id.quick_bar_container);

		acceptBar = activity.findViewById(R.id.accept_bar);

		bottomAcceptBar = activity.findViewById(R.id.bottom_accept_bar);
		bottomAcceptBar.setBackgroundDrawable(new BarDrawable(bottomAcceptBar));

		mainContainerLeft = (ViewGroup) activity.findViewById(R.id.main_left_container);
		mainContainerRight = (ViewGroup) activity.findViewById(R.id.main_right_container);
		mainContainerTop = (ViewGroup) activity.findViewById(R.id.main_top_container);
		mainContainerBottom = (ViewGroup) activity.findViewById(R.id.main_bottom_container);

		// Emptied so that a repeated bind does not stack old children alongside new ones.
		mainContainerLeft.removeAllViews();
		mainContainerRight.removeAllViews();
		mainContainerTop.removeAllViews();
		mainContainerBottom.removeAllViews();

		adjustmentOptions = (ViewGroup) activity.findViewById(R.id.adjustment_options_bar);
		toolsTransform = activity.findViewById(R.id.tools_transform_bar);
		toolsAlign = activity.findViewById(R.id.tools_align_bar);
		toolsSpacing = activity.findViewById(R.id.tools_spacing_bar);
		toolsCombine = activity.findViewById(R.id.tools_combine_bar);
		toolsText = activity.findViewById(R.id.tools_text_bar);
		toolsSimplify = activity.findViewById(R.id.tools_simplify_bar);
		toolsEdit = (ViewGroup) activity.findViewById(R.id.tools_edit_bar);
		cropRatiosBar = activity.findViewById(R.id.crop_ratios_bar);
		fontBar = activity.findViewById(R.id.font_bar);
		fontBar.setBackgroundColor(ThemeManager.getForegroundColor());

		// Landscape and portrait keep separate toolbar anchors and positions. A missing anchor
		// defaults to the centre, and a missing position to getDefaultToolBarPosition().
		if(Main.res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			toolbarFloatX = Main.prefs.getFloat("PREF_TOOL_BAR_FLOAT_X_LAND", 0.5f);
			toolbarFloatY = Main.prefs.getFloat("PREF_TOOL_BAR_FLOAT_Y_LAND", 0.5f);
			toolbarPosition = Main.prefs.getInt("PREF_TOOL_BAR_POSITION_LAND", getDefaultToolBarPosition());
		}
		else {
			toolbarFloatX = Main.prefs.getFloat("PREF_TOOL_BAR_FLOAT_X_PORT", 0.5f);
			toolbarFloatY = Main.prefs.getFloat("PREF_TOOL_BAR_FLOAT_Y_PORT", 0.5f);
			toolbarPosition = Main.prefs.getInt("PREF_TOOL_BAR_POSITION_PORT", getDefaultToolBarPosition());
		}

		undo = (ShadowImageView) activity.findViewById(R.id.bottom_undo);
		setPressAction(undo);
		undo.setColorFilter(Color.WHITE);

		redo = (ShadowImageView) activity.findViewById(R.id.bottom_redo);
		setPressAction(redo);
		redo.setColorFilter(Color.WHITE);

		menu = (ShadowImageView) activity.findViewById(R.id.bottom_menu);
		menu.setColorFilter(Color.WHITE);
		setPressAction(menu);
		menu.setImageResource(R.drawable.menu_hide_thin);
		menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleMenuBars(activity);
			}
		});

		more = (ShadowImageView) activity.findViewById(R.id.more_button);
		setPressAction(more);
		more.setColorFilter(Color.WHITE);
		more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without the essentials purchase, the purchase dialog is launched and update runs
				// right away, without waiting for the user's choice.
				if(PurchaseManager.hasEssentials()) {
					showMoreOptions(activity);
				}
				else {
					PurchaseManager.launchEssentialsDialog(activity);
					update(activity);
				}
			}
		});

		ImageView btn = (ImageView) activity.findViewById(R.id.text_edit_accept);
		setPressAction(btn);
		btn.setColorFilter(Color.DKGRAY);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Main.handler.sendEmptyMessage(233);
			}
		});

		hoverContainer = (ViewGroup) activity.findViewById(R.id.hover_container);
		// The touch is consumed only while a popup child is present, and then it closes the popup.
		// With no child the touch passes through to the views below.
		hoverContainer.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(hoverContainer.getChildCount() > 0) {
					dismissPopup();
					return true;
				}
				return false;
			}
		});

		hoverContainer.setOnDragListener(new View.OnDragListener() {
			public boolean onDrag(View v, DragEvent event) {
				ClipDescription clipDescription = event.getClipDescription();
				if(clipDescription != null) {

					// Only drags whose clip label is "toolbar" are handled. Returning false for
					// any other drag means this container gets no further events for it.
					String label = clipDescription.getLabel().toString();
					if(label != null && label.compareTo("toolbar") == 0) {
						int action = event.getAction();
						switch (action) {
							case DragEvent.ACTION_DRAG_STARTED:
								break;
							case DragEvent.ACTION_DRAG_ENTERED:
								break;
							case DragEvent.ACTION_DRAG_LOCATION:
								// ds is one button size in pixels, used as the edge band width. In
								// a 1000×600 container with ds 48: (20,580) gives 4, a bottom
								// corner; (500,580) gives 2, bottom; (20,300) gives 0, left;
								// (980,300) gives 1, right; (500,20) gives 3, top; (500,300) gives
								// 5, floating. The bottom band is tested before left and right.
								float ds = Main.res.getDimension(R.dimen.button_size);

								// Stored as fractions, so the anchor still fits after a size
								// change. For example, x 500 in a width of 1000 is 0.5.
								toolbarFloatX = event.getX() / hoverContainer.getWidth();
								toolbarFloatY = event.getY() / hoverContainer.getHeight();

								if(event.getY() > hoverContainer.getHeight() - ds) {
									if(event.getX() < ds || event.getX() > hoverContainer.getWidth() - ds) {
										toolbarPosition = 4;
									}
									else {
										toolbarPosition = 2;
									}
								}
								else {
									if(event.getX() < ds) {
										toolbarPosition = 0;
									}
									else if(event.getX() > hoverContainer.getWidth() - ds) {
										toolbarPosition = 1;
									}
									else {
										if(event.getY() < ds) {
											toolbarPosition = 3;
										}
										else {
											toolbarPosition = 5;
										}
									}
								}
								// Rebuilt on every location event so that the toolbar follows the
								// pointer while it is dragged.
								addToolBar(activity);

								// The anchor is written on every location event, under the key for
								// the current orientation. The keys match those read at the start
								// of bind.
								if(Main.res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
									Main.prefs.edit().putFloat("PREF_TOOL_BAR_FLOAT_X_LAND", toolbarFloatX).commit();
									Main.prefs.edit().putFloat("PREF_TOOL_BAR_FLOAT_Y_LAND", toolbarFloatY).commit();
								}
								else {
									Main.prefs.edit().putFloat("PREF_TOOL_BAR_FLOAT_X_PORT", toolbarFloatX).commit();
									Main.prefs.edit().putFloat("PREF_TOOL_BAR_FLOAT_Y_PORT", toolbarFloatY).commit();
								}
								break;
							case DragEvent.ACTION_DRAG_ENDED:
								addToolBar(activity);
								break;
							default:
								break;
						}
						// Returning true keeps this container receiving the remaining events of a
						// toolbar drag, up to ACTION_DRAG_ENDED.
						return true;
					}
				}
				return false;
			}
		});

		// The brushes, colors and more views are inflated off the UI thread. Until each callback
		// runs, the matching field is null.
		if(brushesViewLoader == null) {
			brushesView = null;
			brushesViewLoader = new AsyncLayoutInflater(activity);
			brushesViewLoader.inflate(R.layout.brushes3, null, new AsyncLayoutInflater.OnInflateFinishedListener() {
				@Override
				public void onInflateFinished (final View view, int i, final ViewGroup viewGroup){
					brushesView = view;
					BrushPackManager.show(activity, brushesView, null);

					// The view is attached invisibly so that it gets measured and laid out once.
					// Its first global layout detaches it again and makes it visible, ready to be
					// shown later. The listener removes itself, so this happens only once.
					brushesView.setVisibility(View.INVISIBLE);
					ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

							hoverContainer.removeView(brushesView);
							brushesView.setVisibility(View.VISIBLE);
						}
					};
					brushesView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
					// Calling removeView first means addView never receives a view that is already
					// a child here, which would throw.
					hoverContainer.removeView(brushesView);
					hoverContainer.addView(brushesView);
					brushesViewLoader = null;
				}
			});
		}
		if(colorsViewLoader == null) {
			colorsView = null;
			colorsViewLoader = new AsyncLayoutInflater(activity);
			colorsViewLoader.inflate(R.layout.colors, null, new AsyncLayoutInflater.OnInflateFinishedListener() {
				@Override
				public void onInflateFinished (final View view, int i, final ViewGroup viewGroup){
					colorsView = view;

					colorsView.setVisibility(View.INVISIBLE);
					ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

							hoverContainer.removeView(colorsView);
							colorsView.setVisibility(View.VISIBLE);
						}
					};
					colorsView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
					hoverContainer.removeView(colorsView);
					hoverContainer.addView(colorsView);
					colorsViewLoader = null;
				}
			});
		}
		if(moreViewLoader == null) {
			moreView = null;
			moreViewLoader = new AsyncLayoutInflater(activity);
			moreViewLoader.inflate(R.layout.options_more, null, new AsyncLayoutInflater.OnInflateFinishedListener() {
				@Override
				public void onInflateFinished (final View view, int i, final ViewGroup viewGroup){
					moreView = view;

					moreView.setVisibility(View.INVISIBLE);
					ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

							hoverContainer.removeView(moreView);
							moreView.setVisibility(View.VISIBLE);
						}
					};
					moreView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
					hoverContainer.removeView(moreView);
					hoverContainer.addView(moreView);
					moreViewLoader = null;
				}
			});
		}

		// One listener is shared by the floating, top and bottom bars. It does nothing until
		// toolBarContent exists.
		toolBarListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if(toolBarContent == null) {
					return;
				}

				adjustToolBar();
				toolBarContent.postInvalidate();
			}
		};
		activity.findViewById(R.id.floating_tool_bar).getViewTreeObserver().addOnGlobalLayoutListener(toolBarListener);
		activity.findViewById(R.id.top_tool_bar).getViewTreeObserver().addOnGlobalLayoutListener(toolBarListener);
		activity.findViewById(R.id.bottom_tool_bar).getViewTreeObserver().addOnGlobalLayoutListener(toolBarListener);

		floatRemove.setColorFilter(ThemeManager.getIconColor());

		// These bars consume every touch so that it does not fall through to the canvas beneath.
		bottomAcceptBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		layersBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		layersBar.setOnGenericMotionListener(new View.OnGenericMotionListener() {
			@Override
			public boolean onGenericMotion(View v, MotionEvent event) {
				return true;
			}
		});
		// The history bar takes touches only while it is showing. Otherwise they pass through.
		historyBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return showHistoryBar;
			}
		});
		toolBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		historySeek = (CustomSeekBar) activity.findViewById(R.id.history_seek);
		setupFonts(activity);

		undo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// After each step the seek bar is set to the remaining undo count. Message 234 is
				// then sent with a delay of 1000*3 = 3000 ms.
				if(ToolManager.tool.hasUndos()) {
					ToolManager.tool.undo();
					GraphicsRenderer.rebuildEditStack = true;
					Main.handler.sendEmptyMessage(2);
					LayersManager.getSelected().refreshThumb();

					showHistoryBar();
					historySeek.setProgress(ToolManager.tool.numberOfUndos());
					Main.handler.sendEmptyMessageDelayed(234,1000*3);

					update(activity);
				}
			}
		});
		undo.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				// The dialog is not modal to this code. The lines after it run at once, and only
				// the Yes button clears the selected layer.
				CustomDialog dialog = new CustomDialog(activity);
				dialog.show();
				dialog.setMessage(Strings.get(R.string.prompt_clear_layer));
				dialog.setPositiveButton(Strings.get(R.string.yes), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LayersManager.clear(LayersManager.getSelected(), false);
					}
				});
				dialog.setNegativeButton(Strings.get(R.string.no), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//do nothing
					}
				});
				showHistoryBar = false;
				update(activity);
				Main.handler.sendEmptyMessage(2);
				return true;
			}
		});
		redo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(ToolManager.tool.hasRedos()) {
					ToolManager.tool.redo();
					GraphicsRenderer.rebuildEditStack = true;
					Main.handler.sendEmptyMessage(2);
					LayersManager.getSelected().refreshThumb();

					showHistoryBar();
					historySeek.setProgress(ToolManager.tool.numberOfUndos());
					Main.handler.sendEmptyMessageDelayed(234,1000*3);

					update(activity);
				}
			}
		});
		options = (ShadowImageView) activity.findViewById(R.id.options_button);
		setPressAction(options);
		options.setColorFilter(Color.WHITE);
		options.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchOptionsDialog(activity, options);
				Main.handler.sendEmptyMessage(2);
			}
		});

		ShadowImageView system = (ShadowImageView) activity.findViewById(R.id.top_settings);
		setPressAction(system);
		system.setColorFilter(Color.WHITE);
		system.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchSettingsOptionsDialog(activity, v);
			}
		});

		layers = (ShadowImageView) activity.findViewById(R.id.layer_button);
		setPressAction(layers);
		layers.setColorFilter(Color.WHITE);
		OnClickListener onClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Showing or hiding the layers bar needs the essentials purchase. showLayers
				// follows its visibility.
				if(PurchaseManager.hasEssentials()) {
					if (layersBar.getVisibility() == View.VISIBLE) {
						Animation anim = AnimationUtils.loadAnimation(activity, R.anim.to_top);
						layersBar.startAnimation(anim);
						layersBar.setVisibility(View.GONE);
						showLayers = false;
						update(activity);
					} else {
						Animation anim = AnimationUtils.loadAnimation(activity, R.anim.from_top);
						layersBar.startAnimation(anim);
						layersBar.setVisibility(View.VISIBLE);
						Main.handler.sendEmptyMessage(11);
						showLayers = true;
						update(activity);
					}
				}
				else {
					PurchaseManager.launchEssentialsDialog(activity);
					update(activity);
				}
			}
		};
		layers.setOnClickListener(onClickListener);

		layersAdd = (ImageView) activity.findViewById(R.id.layers_add_button);
		setPressAction(layersAdd);
		layersAdd.setColorFilter(ThemeManager.getIconColor());
		layersAdd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LayersManager.addLayer();
			}
		});

		ImageView mergeDown = (ImageView) activity.findViewById(R.id.layers_add_merge_button);
		setPressAction(mergeDown);
		mergeDown.setColorFilter(ThemeManager.getIconColor());
		mergeDown.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LayersManager.mergeDown();
			}
		});
		ImageView clear = (ImageView) activity.findViewById(R.id.layers_add_clear_button);
		setPressAction(clear);
		clear.setColorFilter(ThemeManager.getIconColor());
		clear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The clear button reuses the click action of element 251.
				getElement(251).getOnClickListener(activity).onClick(v);
			}
		});
		ImageView duplicate = (ImageView) activity.findViewById(R.id.layers_add_duplicate_button);
		setPressAction(duplicate);
		duplicate.setColorFilter(ThemeManager.getIconColor());
		duplicate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LayersManager.duplicate();
			}
		});

		final ImageView traceImage = (ImageView) activity.findViewById(R.id.trace_image);
		ImageView traceAdd = (ImageView) activity.findViewById(R.id.trace_over_button);
		traceAdd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showTraceOptions(activity, traceImage);
			}
		});

		ImageView imageVisible = (ImageView) activity.findViewById(R.id.trace_tray_visibility);
		setPressAction(imageVisible);
		imageVisible.setColorFilter(ThemeManager.getIconColor());
		imageVisible.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the trace image's visibility, closes any popup and sends messages 2 and
				// 206.
				LayersManager.image.visible = !LayersManager.image.visible;
				dismissPopup();
				Main.handler.sendEmptyMessage(2);
				Main.handler.sendEmptyMessage(206);
			}
		});

		backgroundImage = (RoundButton) activity.findViewById(R.id.background_image);
		backgroundImage.setBorder(true);
		backgroundImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showBackgroundOptions(activity, v);
			}
		});
		checkeredBitmap = BitmapFactory.decodeResource(Main.res, R.drawable.transparent);

		ImageView backgroundVisible = (ImageView) activity.findViewById(R.id.background_tray_visibility);
		setPressAction(backgroundVisible);
		backgroundVisible.setColorFilter(ThemeManager.getIconColor());
		backgroundVisible.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips background visibility for the renderer, then sends messages 2 and 11 and
				// refreshes the UI.
				GraphicsRenderer.backgroundVisible = !GraphicsRenderer.backgroundVisible;
				dismissPopup();
				Main.handler.sendEmptyMessage(2);
				Main.handler.sendEmptyMessage(11);
				update(activity);
			}
		});

		accept = (ImageView) activity.findViewById(R.id.accept_image);
		setPressAction(accept);
		accept.setColorFilter(ThemeManager.getIconColor());
		accept.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Accept and cancel differ only in ToolManager.apply versus cancel. Both hide the
				// accept bar and restore the menu bars.
				ToolManager.apply();
				acceptBar.setVisibility(View.GONE);
				showMenuBars(activity, false);
				Main.handler.sendEmptyMessage(2);
				update(activity);
			}
		});

		cancel = (ImageView) activity.findViewById(R.id.cancel_image);
		setPressAction(cancel);
		cancel.setColorFilter(ThemeManager.getIconColor());
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ToolManager.cancel();
				acceptBar.setVisibility(View.GONE);
				showMenuBars(activity, false);
				Main.handler.sendEmptyMessage(2);
				update(activity);
			}
		});

		transformFree = (ImageView) activity.findViewById(R.id.transform_free_button);
		setPressAction(transformFree);
		transformFree.setColorFilter(ThemeManager.getIconColor());
		transformFree.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Transform modes are 0 free, 1 scale, 2 rotate and 3 distort. Message 8 carries
				// the mode's localized name as its obj.
				TransformFrame.mode = 0;
				update(activity);
				Main.handler.sendEmptyMessage(2);
				Message m = Main.handler.obtainMessage(8);
				m.obj = Strings.get(R.string.free);
				Main.handler.sendMessage(m);
			}
		});
		transformScale = (ImageView) activity.findViewById(R.id.transform_scale_button);
		setPressAction(transformScale);
		transformScale.setColorFilter(ThemeManager.getIconColor());
		transformScale.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TransformFrame.mode = 1;
				update(activity);
				Main.handler.sendEmptyMessage(2);
				Message m = Main.handler.obtainMessage(8);
				m.obj = Strings.get(R.string.scale);
				Main.handler.sendMessage(m);
			}
		});
		transformRotate = (ImageView) activity.findViewById(R.id.transform_rotate_button);
		setPressAction(transformRotate);
		transformRotate.setColorFilter(ThemeManager.getIconColor());
		transformRotate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TransformFrame.mode = 2;
				update(activity);
				Main.handler.sendEmptyMessage(2);
				Message m = Main.handler.obtainMessage(8);
				m.obj = Strings.get(R.string.rotate);
				Main.handler.sendMessage(m);
			}
		});
		transformDistort = (ImageView) activity.findViewById(R.id.transform_distort_button);
		setPressAction(transformDistort);
		transformDistort.setColorFilter(ThemeManager.getIconColor());
		transformDistort.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TransformFrame.mode = 3;
				update(activity);
				Main.handler.sendEmptyMessage(2);
				Message m = Main.handler.obtainMessage(8);
				m.obj = Strings.get(R.string.distort);
				Main.handler.sendMessage(m);
			}
		});

		ImageView transformOptions = (ImageView) activity.findViewById(R.id.transform_options_button);
		setPressAction(transformOptions);
		transformOptions.setColorFilter(ThemeManager.getIconColor());
		transformOptions.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				View view = activity.getLayoutInflater().inflate(R.layout.options_transforms, null);
				popup(activity, view, v);
				handleTransformOptions(activity, view);
			}
		});

		cropLock = (ImageView) activity.findViewById(R.id.crop_link_button);
		setPressAction(cropLock);
		cropLock.setColorFilter(ThemeManager.getIconColor());
		cropLock.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the crop tool's lock and refreshes, so the button reflects the new state.
				ToolManager.cropTool.setLock(!ToolManager.cropTool.isLocked());
				update(activity);
			}
		});
		ImageView cropRotate = (ImageView) activity.findViewById(R.id.crop_rotate_button);
		setPressAction(cropRotate);
		cropRotate.setColorFilter(ThemeManager.getIconColor());
		cropRotate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ToolManager.cropTool.rotate();
			}
		});

		TextView cropRatioText = (TextView) activity.findViewById(R.id.crop_ratio_text);
		setPressAction(cropRatioText);
		cropRatioText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				handleCropRatios(activity, v);
			}
		});

		TextView cropSizeWidthText = (TextView) activity.findViewById(R.id.crop_size_width_text);
		setPressAction(cropSizeWidthText);
		cropSizeWidthText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final CustomDialog d = new CustomDialog(activity);
				d.show();
				View view = activity.getLayoutInflater().inflate(R.layout.rename, null);
				((TextView) view.findViewById(R.id.name)).setText(Strings.get(R.string.width));
				final EditText edit = (EditText) view.findViewById(R.id.edit_name);
				edit.setInputType(InputType.TYPE_CLASS_NUMBER);
				// The crop width is shown multiplied by CanvasView.scale and divided back on OK.
				// With scale 2, a width of 200 shows as 400, and entering 300 sets 150. Both
				// directions truncate toward zero.
				edit.setText("" + (int) (ToolManager.cropTool.getWidth() * CanvasView.scale));
				edit.selectAll();
				d.setView(view);
				d.setPositiveButton(Strings.get(R.string.ok), new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog closes before parsing. Empty or non-numeric input throws,
						// which is caught, so the size stays unchanged while message 2 is still
						// sent.
						d.dismiss();
						String name = edit.getText().toString().trim();
						try {
							ToolManager.cropTool.setDimensions((int) (Integer.valueOf(name) / CanvasView.scale),
									ToolManager.cropTool.getHeight());
						} catch (Exception e) {
							// ignore
						}
						Main.handler.sendEmptyMessage(2);
					}
				});
				d.setNegativeButton(Strings.get(R.string.cancel), new OnClickListener() {
					@Override
					public void onClick(View v) {
						d.dismiss();
					}
				});
			}
		});
		TextView cropSizeHeightText = (TextView) activity.findViewById(R.id.crop_size_height_text);
		setPressAction(cropSizeHeightText);
		cropSizeHeightText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final CustomDialog d = new CustomDialog(activity);
				d.show();
				View view = activity.getLayoutInflater().inflate(R.layout.rename, null);
				((TextView) view.findViewById(R.id.name)).setText(Strings.get(R.string.height));
				final EditText edit = (EditText) view.findViewById(R.id.edit_name);
				edit.setInputType(InputType.TYPE_CLASS_NUMBER);
				// Same scaling as the width field, applied to the height. The width is passed
				// through unchanged.
				edit.setText("" + (int) (ToolManager.cropTool.getHeight() * CanvasView.scale));
				edit.selectAll();
				d.setView(view);
				d.setPositiveButton(Strings.get(R.string.ok), new OnClickListener() {
					@Override
					public void onClick(View v) {
						d.dismiss();
						String name = edit.getText().toString().trim();
						try {
							ToolManager.cropTool.setDimensions(ToolManager.cropTool.getWidth(),
									(int) (Integer.valueOf(name) / CanvasView.scale));
						} catch (Exception e) {
							// ignore
						}
						Main.handler.sendEmptyMessage(2);
					}
				});
				d.setNegativeButton(Strings.get(R.string.cancel), new OnClickListener() {
					@Override
					public void onClick(View v) {
						d.dismiss();
					}
				});
			}
		});

		simplifyText = (TextView) activity.findViewById(R.id.simplify_text);
		simplifySeek = (CustomSeekBar) activity.findViewById(R.id.simplify_seek);
		UIManager.setSliderControl(activity, simplifySeek, null, new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The slider works in tenths. Progress 25 gives an amount of 2.5, and the initial
				// setProgress below maps 2.5 back to 25.
				ToolManager.simplifyTool.amount = progress / 10f;
				ToolManager.simplifyTool.updateText(simplifyText);
				Main.handler.sendEmptyMessage(2);
			}
		});
		simplifySeek.setProgress((int) (ToolManager.simplifyTool.amount * 10));


		ImageView alignLeft = (ImageView) activity.findViewById(R.id.align_left_button);
		setPressAction(alignLeft);
		alignLeft.setColorFilter(ThemeManager.getIconColor());
		alignLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Align codes: left 0, centre X 1, right 2, top 3, centre Y 4, bottom 5,
				// distribute X 6, distribute Y 7.
				SelectionManager.align(0);
			}
		});
		ImageView alignRight = (ImageView) activity.findViewById(R.id.align_right_button);
		setPressAction(alignRight);
		alignRight.setColorFilter(ThemeManager.getIconColor());
		alignRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectionManager.align(2);
			}
		});
		ImageView alignTop = (ImageView) activity.findViewById(R.id.align_top_button);
		setPressAction(alignTop);
		alignTop.setColorFilter(ThemeManager.getIconColor());
		alignTop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectionManager.align(3);
			}
		});
		ImageView alignBottom = (ImageView) activity.findViewById(R.id.align_bottom_button);
		setPressAction(alignBottom);
		alignBottom.setColorFilter(ThemeManager.getIconColor());
		alignBottom.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectionManager.align(5);
			}
		});
		ImageView alignCenterX = (ImageView) activity.findViewById(R.id.align_center_x_button);
		setPressAction(alignCenterX);
		alignCenterX.setColorFilter(ThemeManager.getIconColor());
		alignCenterX.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectionManager.align(1);
			}
		});
		ImageView alignCenterY = (ImageView) activity.findViewById(R.id.align_center_y_button);
		setPressAction(alignCenterY);
		alignCenterY.setColorFilter(ThemeManager.getIconColor());
		alignCenterY.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectionManager.align(4);
			}
		});
		ImageView distributeX = (ImageView) activity.findViewById(R.id.distribute_x_button);
		setPressAction(distributeX);
		distributeX.setColorFilter(ThemeManager.getIconColor());
		distributeX.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectionManager.align(6);
			}
		});
		ImageView distributeY = (ImageView) activity.findViewById(R.id.distribute_y_button);
		setPressAction(distributeY);
		distributeY.setColorFilter(ThemeManager.getIconColor());
		distributeY.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectionManager.align(7);
			}
		});

		booleanCombine = (ImageView) activity.findViewById(R.id.boolean_combine_button);
		setPressAction(booleanCombine);
		booleanCombine.setColorFilter(ThemeManager.getIconColor());
		booleanCombine.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Boolean types: combine 0, union 1, intersect 2, subtract 3, reverse subtract 4,
				// difference 5, cut 6.
				BooleanOp.type = 0;
				update(activity);
				Main.handler.sendEmptyMessage(2);
			}
		});
		booleanUnion = (ImageView) activity.findViewById(R.id.boolean_union_button);
		setPressAction(booleanUnion);
		booleanUnion.setColorFilter(ThemeManager.getIconColor());
		booleanUnion.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				BooleanOp.type = 1;
				update(activity);
				Main.handler.sendEmptyMessage(2);
			}
		});
		booleanIntersect = (ImageView) activity.findViewById(R.id.boolean_intersect_button);
		setPressAction(booleanIntersect);
		booleanIntersect.setColorFilter(ThemeManager.getIconColor());
		booleanIntersect.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				BooleanOp.type = 2;
				update(activity);
				Main.handler.sendEmptyMessage(2);
			}
		});
		booleanSubtract = (ImageView) activity.findViewById(R.id.boolean_subtract_button);
		setPressAction(booleanSubtract);
		booleanSubtract.setColorFilter(ThemeManager.getIconColor());
		booleanSubtract.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				BooleanOp.type = 3;
				update(activity);
				Main.handler.sendEmptyMessage(2);
			}
		});
		booleanSubtractReverse = (ImageView) activity.findViewById(R.id.boolean_reverse_subtract_button);
		setPressAction(booleanSubtractReverse);
		booleanSubtractReverse.setColorFilter(ThemeManager.getIconColor());
		booleanSubtractReverse.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				BooleanOp.type = 4;
				update(activity);
				Main.handler.sendEmptyMessage(2);
			}
		});
		booleanDifference = (ImageView) activity.findViewById(R.id.boolean_difference_button);
		setPressAction(booleanDifference);
		booleanDifference.setColorFilter(ThemeManager.getIconColor());
		booleanDifference.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				BooleanOp.type = 5;
				update(activity);
				Main.handler.sendEmptyMessage(2);
			}
		});
		booleanCut = (ImageView) activity.findViewById(R.id.boolean_cut_button);
		setPressAction(booleanCut);
		booleanCut.setColorFilter(ThemeManager.getIconColor());
		booleanCut.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				BooleanOp.type = 6;
				update(activity);
				Main.handler.sendEmptyMessage(2);
			}
		});

		ImageView textKeyboard = (ImageView) activity.findViewById(R.id.text_keyboard_button);
		setPressAction(textKeyboard);
		textKeyboard.setColorFilter(ThemeManager.getIconColor());
		textKeyboard.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Main.handler.sendEmptyMessage(232);
			}
		});
		ImageView textSettings = (ImageView) activity.findViewById(R.id.text_settings_button);
		setPressAction(textSettings);
		textSettings.setColorFilter(ThemeManager.getIconColor());
		textSettings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final View view = activity.getLayoutInflater().inflate(R.layout.edit_text_settings, null);
				view.setBackgroundDrawable(new BarDrawable(view));
				view.findViewById(R.id.color_row).setVisibility(View.VISIBLE);

				RoundButton stroke = (RoundButton) view.findViewById(R.id.stroke_color);
				stroke.setBorder(true);
				stroke.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						int previousColor = GraphicsRenderer.background;
						// This reassigns the colorsView field to a freshly inflated copy. After
						// this, the field no longer refers to the view preloaded in bind.
						colorsView = activity.getLayoutInflater().inflate(R.layout.colors, null);
						final ViewParent parent = colorsView.getParent();
						if (parent != null) {
							((ViewGroup) parent).removeView(colorsView);
						}
						DesignColorPickerDialog.setupView(activity, activity.getLayoutInflater(), colorsView, new ColorPickerView.OnColorChangeListener() {
							@Override
							public void colorChanged(int color) {
								TextManager.color = color;
								Main.handler.sendEmptyMessage(2);
							}

							@Override
							public void colorChanging(int color) {
								TextManager.color = color;
								Main.handler.sendEmptyMessage(2);
							}
						}, new OnClickListener() {
							@Override
							public void onClick(View v) {
								dismissPopup();
							}
						}, TextManager.color, false);

						int w = Main.res.getDimensionPixelSize(R.dimen.button_size);
						int h = Main.res.getDimensionPixelSize(R.dimen.margin_medium);
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, w);
						params.setMargins(h, 0, h, 0);

						View ev = colorsView.findViewById(R.id.eyedropper_button);
						// The eyedropper button inside the picker is bound to element 180, sized
						// one button square with medium side margins.
						bind(activity, params, ev, (ImageView) ev, getElement(180));

						popup(activity, colorsView, v);
					}
				});

				stroke.setBackgroundColor(TextManager.color);

				CustomSeekBar bar;
				final TextView sizeSeekVal = (TextView) view.findViewById(R.id.stroke_size_seek_value);
				bar = (CustomSeekBar) view.findViewById(R.id.stroke_size_seek);
				// The size slider is relative. Progress 50 means no change from the size captured
				// at touch start. With a start of 40, zoom 2 and progress 70, the size becomes 40
				// + 20/2 = 50. Negative results are clamped to 0.
				bar.setMax(100);
				bar.setMiddlePivot(true);
				UIManager.setSliderControl(activity, bar, new UI.OnDisplayProgressValue() {
					@Override
					public String getDisplayValue(float progress) {
						return PaintManager.getSizeString(TextManager.textSize / Camera.globalMatrix.mapRadius(1)).toString();
					}
				}, new OnSeekBarChangeListener() {
					private float startSize;

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user moves change the size. The programmatic reset to 50 just
						// refreshes the label.
						if (fromUser) {
							TextManager.textSize = startSize + (progress - 50)/Camera.getGlobalZoom();
							if(TextManager.textSize < 0) {
								TextManager.textSize = 0;
							}

							Main.handler.sendEmptyMessage(2);
						}
						// The displayed size is divided by the global matrix's radius for 1, so
						// the label does not depend on zoom.
						float v = TextManager.textSize / Camera.globalMatrix.mapRadius(1);
						sizeSeekVal.setText(PaintManager.getSizeString(v).toString());
 					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						startSize = TextManager.textSize;
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Snapping back to 50 makes the next drag start from the size just set.
						seekBar.setProgress(50);
						Main.handler.sendEmptyMessage(2);
					}
				});
				bar.setProgress(50);

				final TextView opacitySeekVal = (TextView) view.findViewById(R.id.paint_opacity_seek_value);
				// Alpha runs from 0 to 255 and is shown as a percentage: 255 shows as 100, and 128
				// as 50 after truncation.
				opacitySeekVal.setText("" + (int) (TextManager.alpha / 2.55f));
				bar = (CustomSeekBar) view.findViewById(R.id.paint_opacity_seek);
				bar.setMax(255);
				UIManager.setSliderControl(activity, bar, new UI.OnDisplayProgressValue() {
					@Override
					public String getDisplayValue(float progress) {
						return "" + (int) (TextManager.alpha / 2.55f);
					}
				}, new OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						TextManager.alpha = progress;
						opacitySeekVal.setText("" + (int) (TextManager.alpha / 2.55f));
						Main.handler.sendEmptyMessage(2);
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				bar.setProgress(TextManager.alpha);

				final ImageView alignStart = (ImageView) view.findViewById(R.id.align_start_button);
				final ImageView alignCenter = (ImageView) view.findViewById(R.id.align_center_button);
				final ImageView alignEnd = (ImageView) view.findViewById(R.id.align_end_button);
				setPressAction(alignStart);
				alignStart.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The switch always takes the case just assigned, making that button
						// active and the other two inactive.
						TextManager.align = 0;
						Main.handler.sendEmptyMessage(2);
						switch (TextManager.align) {
							case 0:
								alignStart.setColorFilter(ThemeManager.getActiveColor());
								alignCenter.setColorFilter(ThemeManager.getInactiveColor());
								alignEnd.setColorFilter(ThemeManager.getInactiveColor());
								break;
							case 1:
								alignStart.setColorFilter(ThemeManager.getInactiveColor());
								alignCenter.setColorFilter(ThemeManager.getActiveColor());
								alignEnd.setColorFilter(ThemeManager.getInactiveColor());
								break;
							case 2:
								alignStart.setColorFilter(ThemeManager.getInactiveColor());
								alignCenter.setColorFilter(ThemeManager.getInactiveColor());
								alignEnd.setColorFilter(ThemeManager.getActiveColor());
								break;
						}
					}
				});
				setPressAction(alignCenter);
				alignCenter.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						TextManager.align = 1;
						Main.handler.sendEmptyMessage(2);
						switch (TextManager.align) {
							case 0:
								alignStart.setColorFilter(ThemeManager.getActiveColor());
								alignCenter.setColorFilter(ThemeManager.getInactiveColor());
								alignEnd.setColorFilter(ThemeManager.getInactiveColor());
								break;
							case 1:
								alignStart.setColorFilter(ThemeManager.getInactiveColor());
								alignCenter.setColorFilter(ThemeManager.getActiveColor());
								alignEnd.setColorFilter(ThemeManager.getInactiveColor());
								break;
							case 2:
								alignStart.setColorFilter(ThemeManager.getInactiveColor());
								alignCenter.setColorFilter(ThemeManager.getInactiveColor());
								alignEnd.setColorFilter(ThemeManager.getActiveColor());
								break;
						}
					}
				});
				setPressAction(alignEnd);
				alignEnd.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						TextManager.align = 2;
						Main.handler.sendEmptyMessage(2);
						switch (TextManager.align) {
							case 0:
								alignStart.setColorFilter(ThemeManager.getActiveColor());
								alignCenter.setColorFilter(ThemeManager.getInactiveColor());
								alignEnd.setColorFilter(ThemeManager.getInactiveColor());
								break;
							case 1:
								alignStart.setColorFilter(ThemeManager.getInactiveColor());
								alignCenter.setColorFilter(ThemeManager.getActiveColor());
								alignEnd.setColorFilter(ThemeManager.getInactiveColor());
								break;
							case 2:
								alignStart.setColorFilter(ThemeManager.getInactiveColor());
								alignCenter.setColorFilter(ThemeManager.getInactiveColor());
								alignEnd.setColorFilter(ThemeManager.getActiveColor());
								break;
						}
					}
				});
				// The initial highlight follows the current alignment. A value outside 0 to 2
				// leaves all three buttons unfiltered.
				switch (TextManager.align) {
					case 0:
						alignStart.setColorFilter(ThemeManager.getActiveColor());
						alignCenter.setColorFilter(ThemeManager.getInactiveColor());
						alignEnd.setColorFilter(ThemeManager.getInactiveColor());
						break;
					case 1:
						alignStart.setColorFilter(ThemeManager.getInactiveColor());
						alignCenter.setColorFilter(ThemeManager.getActiveColor());
						alignEnd.setColorFilter(ThemeManager.getInactiveColor());
						break;
					case 2:
						alignStart.setColorFilter(ThemeManager.getInactiveColor());
						alignCenter.setColorFilter(ThemeManager.getInactiveColor());
						alignEnd.setColorFilter(ThemeManager.getActiveColor());
						break;
				}

				SimpleUI.this.popup(activity, view, v);
			}
		});
		textFormatHorizontal = (ImageView) activity.findViewById(R.id.text_format_horizontal_button);
		setPressAction(textFormatHorizontal);
		textFormatHorizontal.setColorFilter(ThemeManager.getIconColor());
		textFormatHorizontal.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Format types: horizontal 0, vertical 1, circle 2, path 3. updateFormat runs
				// before update, so the refreshed UI sees the new format.
				TextManager.formatType = 0;
				TextManager.updateFormat();
				update(activity);
				Main.handler.sendEmptyMessage(2);
			}
		});
		textFormatCircle = (ImageView) activity.findViewById(R.id.text_format_circle_button);
		setPressAction(textFormatCircle);
		textFormatCircle.setColorFilter(ThemeManager.getIconColor());
		textFormatCircle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TextManager.formatType = 2;
				TextManager.updateFormat();
				update(activity);
				Main.handler.sendEmptyMessage(2);
			}
		});
		textFormatPath = (ImageView) activity.findViewById(R.id.text_format_path_button);
		setPressAction(textFormatPath);
		textFormatPath.setColorFilter(ThemeManager.getIconColor());
		textFormatPath.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TextManager.formatType = 3;
				TextManager.updateFormat();
				update(activity);
				Main.handler.sendEmptyMessage(2);
			}
		});
		textFormatVertical = (ImageView) activity.findViewById(R.id.text_format_vertical_button);
		setPressAction(textFormatVertical);
		textFormatVertical.setColorFilter(ThemeManager.getIconColor());
		textFormatVertical.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TextManager.formatType = 1;
				TextManager.updateFormat();
				update(activity);
				Main.handler.sendEmptyMessage(2);
			}
		});

		// These are the same ids looked up near the start of bind, so both fields end up pointing
		// at the same views.
		quickBar = (LinearLayout) activity.findViewById(R.id.quick_bar);
		quickBarContainer = activity.findViewById(R.id.quick_bar_container);
		quickBarContainer.setOnDragListener(new View.OnDragListener() {
			@Override
			public boolean onDrag(View v, DragEvent event) {
				LinearLayout layout = quickBar;
				Object object = event.getLocalState();
				// Only drags carrying a SimpleElement as local state are accepted. Anything else
				// returns false and gets no further events.
				if(!(object instanceof SimpleElement)) {
					return false;
				}
				SimpleElement element = (SimpleElement) object;
				switch (event.getAction()) {
					case DragEvent.ACTION_DRAG_STARTED:
						break;
					case DragEvent.ACTION_DRAG_LOCATION:
						float x = event.getX();

						// Skips the move until the placeholder is back in the bar, for example
						// after the pointer has exited.
						int index = layout.indexOfChild(dropView);
						if(index == -1) {
							break;
						}

						int count = layout.getChildCount();

						dropIndex = 0;
						View child;
						// Midpoints are in container coordinates, and count includes the
						// placeholder itself. For three 100-wide children at lefts 0, 100 and 200,
						// with the bar's left at 10, the midpoints are 60, 160 and 260, so x = 170
						// gives dropIndex 2.
						for(int i = 0; i < count; i++) {
							child = layout.getChildAt(i);
							float r = child.getLeft() + child.getWidth() / 2f + quickBar.getLeft();
							if(x >= r) {
								dropIndex = i + 1;
							}
						}

						if(index != dropIndex) {
							layout.removeView(dropView);
							int position = dropIndex;
							// Once the placeholder is removed, slots after its old index shift
							// left by one, so the target is reduced by one. With the placeholder
							// at 0 and dropIndex 2, it is reinserted at 1.
							if(dropIndex > index) {
								position -= 1;
							}
							// Only count - 1 children remain after the removal, so count - 1 is
							// the largest valid insert index.
							if(position > count - 1) {
								position = count - 1;
							}
							else if(position < 0) {
								position = 0;
							}
							layout.addView(dropView, position);
						}
						break;
					// The bar is saved when the drag ends. A save failure is printed and update
					// still runs.
					case DragEvent.ACTION_DRAG_ENDED:
						v.setBackgroundDrawable(null);
						try {
							saveQuickBar();
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						update(activity);
						break;
					// The placeholder is removed when the pointer leaves. A later ENTERED creates
					// a new one.
					case DragEvent.ACTION_DRAG_EXITED:
						layout.removeView(dropView);
						v.setBackgroundResource(R.drawable.tile);
						break;
					// A fresh view for the element is put first as a placeholder. The next
					// location event moves it under the pointer.
					case DragEvent.ACTION_DRAG_ENTERED:
						dropView = element.getView(activity);
						layout.addView(dropView, 0);
						v.setBackgroundResource(R.drawable.tile);
						break;
				}
				return true;
			}
		});
		quickBar.setBackgroundDrawable(new BarDrawable(quickBar));

		//setup tool bar
		addToolBar(activity);

		//load quick bar
		try {
			loadQuickBar(activity);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		setupKeyCommands(activity);

		// Cleared before the last update, so that call sees a completed bind.
		bindingInterface = false;
		update(activity);
	}


}

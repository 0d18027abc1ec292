/*
 * Builds and refreshes the editor's controls. bind looks up the bars and buttons, wires their
 * listeners, restores the toolbar placement from preferences, starts background inflation of the
 * brush, color and more panels, loads the saved quick bar and clears bindingInterface. update
 * reads static state in ToolManager, GraphicsRenderer, SelectionManager and PaintManager and
 * shows, hides or tints views to match; most click handlers change that state and then call it.
 * Popups stack as frames in hoverContainer, holding a relayout listener under tag -2 and a dismiss
 * listener under tag -1. Numbered SimpleElement subclasses from getElement back option buttons,
 * quick-bar icons and hints.
 */
package com.dalvetec.design.ui;

import android.graphics.Bitmap;
import android.support.v4.view.AsyncLayoutInflater;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.dalvetec.infinitestudio.ui.ColorFillButton;
import com.dalvetec.infinitestudio.ui.CustomSeekBar;
import com.dalvetec.infinitestudio.ui.RadialSeek;
import com.dalvetec.infinitestudio.ui.RoundButton;
import com.dalvetec.infinitestudio.ui.ShadowImageView;
import com.dalvetec.infinitestudio.ui.UI;
import android.app.Activity;
import android.content.ClipDescription;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Message;
import android.text.InputType;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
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
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.ui.ToolTips;
import com.dalvetec.infinitestudio.ui.UIManager;
import java.io.IOException;
import org.json.JSONException;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.ViewTreeObserver.OnScrollChangedListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.HorizontalScrollView;
import android.widget.Spinner;
import com.dalvetec.infinitestudio.color.ColorPickerView.OnColorChangeListener;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;
import com.dalvetec.infinitestudio.sketchbook.guides.Guide;
import com.dalvetec.infinitestudio.sketchbook.symmetry.Symmetry;
import com.dalvetec.infinitestudio.ui.RoundToggleButton;
import com.dalvetec.infinitestudio.ui.SpinnerIconAdapter;
import com.dalvetec.infinitestudio.ui.TypefaceTextView;
import com.dalvetec.infinitestudio.ui.CornerCircleDrawable;
import android.content.ClipData;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import com.dalvetec.infinitestudio.color.HSLColor;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.tools.Eyedropper;
import com.dalvetec.infinitestudio.ui.SweepView;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.design.paintstyles.SolidPaintStyle;
import com.dalvetec.infinitestudio.sketchbook.ActionManager;
import com.dalvetec.infinitestudio.sketchbook.CorrectionManager;
import java.util.ArrayList;
import java.util.List;
import android.view.animation.AlphaAnimation;
import com.dalvetec.design.ExportManager;
import com.dalvetec.infinitestudio.ui.HorizontalPager;
import com.dalvetec.design.Rewinder;
import com.dalvetec.design.shapes.ShapeManager;
import com.dalvetec.infinitestudio.sketchbook.cursors.LazyFinger;
import com.dalvetec.infinitestudio.sketchbook.tools.Hand;
import com.dalvetec.infinitestudio.ui.TileDrawable;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.widget.Button;
import android.widget.Switch;
import android.widget.Toast;
import com.dalvetec.design.Layer;
import com.dalvetec.design.ShareManager;
import com.dalvetec.design.objects.DesignStroke;
import com.dalvetec.design.tools.TransformTool;
import com.dalvetec.design.utils.TransformHelper;
import com.dalvetec.idfree.ActivityClassroom;
import com.dalvetec.idfree.ActivityStore;
import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.MenuOption;
import com.dalvetec.infinitestudio.activities.ActivityOnlineGallery;
import java.io.File;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.os.Handler;
import android.widget.FrameLayout;
import com.dalvetec.design.objects.Image;
import com.dalvetec.design.vectorization.ImageVectorizer;
import com.dalvetec.design.vectorization.Vectorizer;
import com.dalvetec.infinitestudio.color.ColorUtils;
import com.dalvetec.infinitestudio.color.Colors;
import com.dalvetec.infinitestudio.ui.PanelDrawable;
import com.dalvetec.infinitestudio.ui.RippleDrawable;
import android.animation.Animator;
import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.animation.AccelerateInterpolator;
import com.dalvetec.infinitestudio.ui.CircleDrawable;
import com.dalvetec.infinitestudio.ui.KnobDrawable;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import android.view.KeyEvent;
import com.dalvetec.design.ImageRetriever;
import com.dalvetec.infinitestudio.ui.KeyCommand;
import com.dalvetec.infinitestudio.ui.KeyCommandGroup;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.graphics.Matrix;
import com.dalvetec.design.DesignProjectGallery;
import com.dalvetec.design.NewProjectManager;
import com.dalvetec.design.SaveManager;



public class SimpleUI extends UI {
	
	/**
	 * Keyboard shortcut ids. getDefaultKeyCommandGroups and getShortcutAction write the same
	 * values as integer literals rather than these names, so renumbering a constant here without
	 * changing those literals leaves the key bound to the old id.
	 */
	private static final int SHORTCUT_OPTIONS_NEW = 0;
	private static final int SHORTCUT_OPTIONS_OPEN = 1;
	private static final int SHORTCUT_OPTIONS_SAVE = 2;
	
	private static final int SHORTCUT_TOOLS_TRANSFORM = 10;
	private static final int SHORTCUT_TOOLS_FILL = 11;
	private static final int SHORTCUT_TOOLS_GRADIENT = 12;
	private static final int SHORTCUT_TOOLS_PEN = 13;
	private static final int SHORTCUT_TOOLS_EYEDROPPER = 14;
	
	private static final int SHORTCUT_SELECTION_LASSO = 30;
	private static final int SHORTCUT_SELECTION_INVERT = 34;
	
	private static final int SHORTCUT_MENUS_COLOR = 40;
	private static final int SHORTCUT_MENUS_TOOLS = 41;
	private static final int SHORTCUT_MENUS_BRUSHES = 42;
	
	private static final int SHORTCUT_ACTIONS_UNDO = 50;
	private static final int SHORTCUT_ACTIONS_REDO = 51;
	private static final int SHORTCUT_ACTIONS_FIT_SCREEN = 52;
	
	private static final int SHORTCUT_ERASE = 62;
	private static final int SHORTCUT_PAINT = 60;
	private static final int SHORTCUT_LAYERS = 64;

	private static final int SHORTCUT_TOGGLE_INTERFACE = 72;
	private static final int SHORTCUT_ESC = 73;
	private static final int SHORTCUT_ENTER = 74;
	
	private static final int SHORTCUT_DECREASE_SIZE = 70;
	private static final int SHORTCUT_INCREASE_SIZE = 71;
	
	// JSON key for the element list
	private final String JSON_ELEMENTS = "elements";
	
	// Element ids
	private static final int ELEMENT_TRANSFORM = 100;
	/**
	 * Element ids. Each must equal the value its SimpleElement subclass returns from getId and its
	 * case in getElement, because the same integer is the view tag that saveQuickBar writes to
	 * interface.json and that updateHint searches for; renumbering one makes saved quick bars load
	 * it as NonExistentElement.
	 */
	private static final int ELEMENT_FILL_SOLID = 101;
	private static final int ELEMENT_SELECT = 102;
	private static final int ELEMENT_TEXT = 103;
	private static final int ELEMENT_FILL_GRADIENT = 105;
	private static final int ELEMENT_FILL_PATTERN = 106;
	private static final int ELEMENT_FILL_TRANSFER = 107;
	private static final int ELEMENT_SMOOTH_CURVE = 110;
	private static final int ELEMENT_REMOVE_SEGMENTS = 111;
	private static final int ELEMENT_ERASE_OBJECTS = 112;
	private static final int ELEMENT_EDIT = 113;
	private static final int ELEMENT_DUPLICATE = 114;
	private static final int ELEMENT_OFFSET = 115;
	private static final int ELEMENT_EDIT_CROP = 170;
	private static final int ELEMENT_MOVE = 116;
	private static final int ELEMENT_SYM_X = 120;
	private static final int ELEMENT_SYM_Y = 121;
	private static final int ELEMENT_SYM_RADIAL = 122;
	private static final int ELEMENT_SYM_KALEIDO = 123;
	private static final int ELEMENT_PEN = 130;
	private static final int ELEMENT_GUIDES_LAZY = 131;
	private static final int ELEMENT_SHAPE_LINE = 140;
	private static final int ELEMENT_SHAPE_CIRCLE = 141;
	private static final int ELEMENT_SHAPE_RECT = 142;
	private static final int ELEMENT_SHAPE_ARC = 143;
	private static final int ELEMENT_CAMERA_RESET = 160;
	private static final int ELEMENT_CAMERA_FLIP = 161;
	private static final int ELEMENT_CAMERA_LOCK = 162;
	private static final int ELEMENT_PERSPECTIVE_1 = 150;
	private static final int ELEMENT_PERSPECTIVE_2 = 151;
	private static final int ELEMENT_PERSPECTIVE_3 = 152;
	private static final int ELEMENT_PERSPECTIVE_5 = 153;
	private static final int ELEMENT_PERSPECTIVE_ISO = 154;
	private static final int ELEMENT_OPTIONS_NEW = 200;
	private static final int ELEMENT_OPTIONS_OPEN = 201;
	private static final int ELEMENT_OPTIONS_SAVE = 202;
	private static final int ELEMENT_OPTIONS_IMPORT = 203;
	private static final int ELEMENT_OPTIONS_SHARE = 204;
	private static final int ELEMENT_OPTIONS_EXPORT = 205;
	private static final int ELEMENT_OPTIONS_PASTE = 210;
	private static final int ELEMENT_SELECT_ALL = 300;
	private static final int ELEMENT_SELECT_INVERT = 301;
	private static final int ELEMENT_SELECT_CLEAR = 302;
	private static final int ELEMENT_ORDER_TOP = 303;
	private static final int ELEMENT_ORDER_BOTTOM = 304;
	private static final int ELEMENT_EYEDROPPER = 180;
	private static final int ELEMENT_LAYER_CLEAR = 251;

	
	/**
	 * Toolbar placements held in toolbarPosition. The drag handler, addToolBar, setupToolBar,
	 * adjustToolBar and update all compare against the literals 0 to 5 in this order: left, right,
	 * bottom, top, bottom corners and free floating.
	 */
	public static final int TOOLBAR_LEFT = 0;
	public static final int TOOLBAR_RIGHT = 1;
	public static final int TOOLBAR_BOTTOM = 2;
	public static final int TOOLBAR_TOP = 3;
	public static final int TOOLBAR_CORNERS = 4;
	public static final int TOOLBAR_FREE = 5;
	
	/**
	 * Preference keys for the toolbar placement, stored separately for portrait and landscape;
	 * bind and addToolBar use the same strings as literals, so a key change must be made in both
	 * places.
	 */
	public static final String PREF_TOOLBAR_POSITION_PORT = "PREF_TOOL_BAR_POSITION_PORT";
	public static final String PREF_TOOLBAR_FLOAT_X_PORT = "PREF_TOOL_BAR_FLOAT_X_PORT";
	public static final String PREF_TOOLBAR_FLOAT_Y_PORT = "PREF_TOOL_BAR_FLOAT_Y_PORT";
	public static final String PREF_TOOLBAR_POSITION_LAND = "PREF_TOOL_BAR_POSITION_LAND";
	public static final String PREF_TOOLBAR_FLOAT_X_LAND = "PREF_TOOL_BAR_FLOAT_X_LAND";
	public static final String PREF_TOOLBAR_FLOAT_Y_LAND = "PREF_TOOL_BAR_FLOAT_Y_LAND";
	
	/**
	 * Keys for View.setTag(int, Object) on popup frames: popup stores the frame's relayout
	 * listener under -2, and addPopupDismissListener stores a dismiss callback under -1 that
	 * dismissPopup calls before removing the frame.
	 */
	public static final int LAYOUT_LISTENER_TAG = -2;
	public static final int DISMISS_TAG = -1;
	
	/**
	 * Set by showHistoryBar and cleared by the fade runnable or the undo long-press; update shows
	 * historySeek only while it is true, and historyBar consumes touches only while it is true.
	 */
	public static boolean showHistoryBar = false;
		
	/**
	 * Toolbar centre as fractions of hoverContainer's width and height, written by the toolbar
	 * drag handler; adjustToolBar multiplies them back into pixels, and a free bar with x under
	 * 0.2 or over 0.8 is laid out vertically.
	 */
	protected float toolbarFloatX = 0.5f;
	protected float toolbarFloatY = 0.5f;
	/**
	 * Current placement code; addToolBar persists it for the current orientation on every call,
	 * and it decides which host container and layout the bar is inflated into.
	 */
	protected int toolbarPosition = TOOLBAR_LEFT;
	/**
	 * True until the end of bind; update, showMenuBars and hideMenuBars return at once while it is
	 * set, so listeners fired during binding cannot reach fields that are still unassigned.
	 */
	boolean bindingInterface = true;
	/**
	 * Static so they are shared by every instance; setSliderControl places its floating value
	 * bubble in seekPopupContainer, and the float-view methods work inside floatContainer and
	 * around floatRemove.
	 */
	protected static ViewGroup seekPopupContainer;
	protected static ImageView floatRemove;
	protected static ViewGroup floatContainer;
	
	/**
	 * Panels preloaded by AsyncLayoutInflater in bind; each stays null until its inflation
	 * finishes, and handleBrushPanel, handleColorPanel and showMoreOptions return without doing
	 * anything while theirs is null.
	 */
	protected View brushesView;
	protected View moreView;
	protected View colorsView;
	
    /**
     * Non-null only while an inflation is pending; the finish callback sets it back to null, so a
     * bind during a pending inflation starts no second one, while a later bind inflates a fresh
     * panel.
     */
    AsyncLayoutInflater brushesViewLoader;
    AsyncLayoutInflater moreViewLoader;
	AsyncLayoutInflater colorsViewLoader;
	
	/**
	 * Layout inflater taken from the activity in bind; setSliderControl uses it to inflate the
	 * value bubble above a dragged thumb.
	 */
	protected static LayoutInflater inflater;
	
    protected ViewGroup floatingToolBar;
    protected ViewGroup mainContainerLeft;
    protected ViewGroup mainContainerBottom;
    protected ViewGroup mainContainerTop;
    protected ViewGroup mainContainerRight;

	/**
	 * Quick-bar drag state: dropView is the placeholder icon inserted while an element is dragged
	 * over the bar, and dropIndex is the slot computed from the pointer position on each location
	 * event.
	 */
	protected int dropIndex;
	protected View dropView;
	protected View toolBarContent;
	protected ViewGroup toolBar;
	
	/**
	 * Hue, saturation and lightness captured when a drag on the color button starts; the drag
	 * changes only lightness, so hue and saturation are held fixed from here.
	 */
	protected float downHue;
	protected float downSat;
	protected float downBright;
	
    /**
     * One global-layout listener registered on the floating, top and bottom toolbar hosts; it
     * re-runs adjustToolBar after layout passes and is removed before a new one is made on the
     * next bind.
     */
    ViewTreeObserver.OnGlobalLayoutListener toolBarListener;

	private ImageView accept;
	private View acceptBar;
	private ViewGroup adjustmentOptions;
	private RoundButton backgroundImage;
	private ImageView booleanCombine;
	private ImageView booleanCut;
	private ImageView booleanDifference;
	private ImageView booleanIntersect;
	private ImageView booleanSubtract;
	private ImageView booleanSubtractReverse;
	private ImageView booleanUnion;
	private View bottomAcceptBar;
	private ImageView cancel;
	private Bitmap checkeredBitmap;
	private ColorFillButton colorButton;
	private ImageView cropLock;
	private View cropRatiosBar;
	private ImageView eraser;
	private View fontBar;
	private ViewGroup hintBar;
	private View historyBar;
	/**
	 * Fade runnable currently posted on historySeek, kept so showHistoryBar can remove it before
	 * posting a new one and restart the delay.
	 */
	private Runnable historyRunner;
	private CustomSeekBar historySeek;
	private ViewGroup hoverContainer;
	private ShadowImageView layers;
	private ImageView layersAdd;
	private ViewGroup layersBar;
	private ShadowImageView menu;
	private ShadowImageView more;
	private RadialSeek opacitySeek;
	private ShadowImageView options;
	private LinearLayout quickBar;
	private View quickBarContainer;
	private ShadowImageView redo;
	private ImageView select;
	/**
	 * Set by hideMenuBars when called with ignoreToggle, recording whether the bars were showing;
	 * showMenuBars with ignoreToggle brings them back only when it is true.
	 */
	private boolean showBars;
	/**
	 * Whether the layers bar was opened with the layers button, so showMenuBars can show it again
	 * after the bars were hidden.
	 */
	private boolean showLayers;
	private CustomSeekBar simplifySeek;
	private TextView simplifyText;
	private RadialSeek sizeSeek;
	private ImageView textFormatCircle;
	private ImageView textFormatHorizontal;
	private ImageView textFormatPath;
	private ImageView textFormatVertical;
	private ImageView tools;
	private View toolsAlign;
	private View toolsCombine;
	private ViewGroup toolsEdit;
	private View toolsSimplify;
	private View toolsSpacing;
	private View toolsText;
	private View toolsTransform;
	private View topBar;
	private View topBarMain;
	private ImageView transformDistort;
	private ImageView transformFree;
	private ImageView transformLock;
	private ImageView transformRotate;
	private ImageView transformScale;
	private ShadowImageView undo;

	/**
	 * Looks up and wires every control of the activity layout. It must run before update or any
	 * popup method, since those dereference the fields assigned here. The order matters at the
	 * end: the toolbar and quick bar are set up, bindingInterface is cleared, and only then does
	 * update run for the first time.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void bind(final Activity activity) {

		// Stored in the static field so setSliderControl can inflate value bubbles without an
		// activity reference.
		inflater = activity.getLayoutInflater();

		layersBar = (ViewGroup) activity.findViewById(R.id.layers_bar);
		toolBar = (ViewGroup) activity.findViewById(R.id.tool_bar_container);
		floatingToolBar = (ViewGroup) activity.findViewById(R.id.floating_tool_bar);
		topBarMain = (View) activity.findViewById(R.id.top_bar_main);
		topBar = (View) activity.findViewById(R.id.top_bar);
		historyBar = (View) activity.findViewById(R.id.history_bar);
		hintBar = (ViewGroup) activity.findViewById(R.id.hint_bar);
		layersBar.setBackgroundDrawable(new BarDrawable(layersBar));

		// ToolTips receives the same container that slider value bubbles use, so tooltips and
		// bubbles share one overlay.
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

		// Empties the four main containers so a repeated bind starts clean; update later inflates
		// the selection bar into mainContainerBottom only when that container has no children.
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

		// Placement is restored per orientation; getDefaultToolBarPosition is consulted only when
		// no position was saved for this orientation, and both fractions default to the centre
		// 0.5.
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
		// The menu button toggles the top bar, toolbar and layers bar together via toggleMenuBars.
		menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleMenuBars(activity);
			}
		});

		more = (ShadowImageView) activity.findViewById(R.id.more_button);
		setPressAction(more);
		more.setColorFilter(Color.WHITE);
		// More options are gated on the essentials purchase; without it the purchase dialog is
		// launched and update re-runs so dimmed buttons reflect the current purchase state.
		more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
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
				// The text-edit accept button only posts message 233 to the main handler; the work
				// happens wherever that message is handled.
				Main.handler.sendEmptyMessage(233);
			}
		});

		hoverContainer = (ViewGroup) activity.findViewById(R.id.hover_container);
		// Touches that reach the hover container itself close the top popup when one is open and
		// are consumed; with no popup the listener returns false so the touch is passed on.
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

		// Receives drags started by the toolbar's long-press. Only drags whose clip label is
		// toolbar are handled, and returning true for them keeps location events coming to this
		// container; any other drag returns false.
		hoverContainer.setOnDragListener(new View.OnDragListener() {
			public boolean onDrag(View v, DragEvent event) {
				ClipDescription clipDescription = event.getClipDescription();
				if(clipDescription != null) {

					String label = clipDescription.getLabel().toString();
					if(label != null && label.compareTo("toolbar") == 0) {
						int action = event.getAction();
						switch (action) {
							case DragEvent.ACTION_DRAG_STARTED:
								break;
							case DragEvent.ACTION_DRAG_ENTERED:
								break;
							case DragEvent.ACTION_DRAG_LOCATION:
								// ds, one button size, is the width of the edge bands used to
								// classify where the toolbar was dropped.
								float ds = Main.res.getDimension(R.dimen.button_size);

								// The pointer position becomes the stored toolbar centre, as
								// fractions of the container size.
								toolbarFloatX = event.getX() / hoverContainer.getWidth();
								toolbarFloatY = event.getY() / hoverContainer.getHeight();

								// Placement from the pointer, e.g. on a 1000 by 800 container with
								// ds 50: (20, 780) is in the bottom band at a corner, giving 4;
								// (500, 780) gives bottom 2; (20, 300) left 0; (980, 300) right 1;
								// (500, 30) top 3; (500, 300) free 5.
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
								// Every location event re-inflates the bar at its new placement,
								// which also saves the position, and the centre fractions are
								// committed to preferences for the current orientation.
								addToolBar(activity);

								if(Main.res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
									Main.prefs.edit().putFloat("PREF_TOOL_BAR_FLOAT_X_LAND", toolbarFloatX).commit();
									Main.prefs.edit().putFloat("PREF_TOOL_BAR_FLOAT_Y_LAND", toolbarFloatY).commit();
								}
								else {
									Main.prefs.edit().putFloat("PREF_TOOL_BAR_FLOAT_X_PORT", toolbarFloatX).commit();
									Main.prefs.edit().putFloat("PREF_TOOL_BAR_FLOAT_Y_PORT", toolbarFloatY).commit();
								}
								break;
							// The long-press that starts the drag empties toolBar, so the bar is
							// rebuilt when the drag ends wherever it was released.
							case DragEvent.ACTION_DRAG_ENDED:
								addToolBar(activity);
								break;
							default:
								break;
						}
						return true;
					}
				}
				return false;
			}
		});

		// Preloads the brushes panel: it is added invisible to hoverContainer so it is measured
		// and laid out once, then removed on its first layout and made visible, ready for
		// handleBrushPanel to pop it up without inflating on the click.
		if(brushesViewLoader == null) {
			brushesView = null;
			brushesViewLoader = new AsyncLayoutInflater(activity);
			brushesViewLoader.inflate(R.layout.brushes3, null, new AsyncLayoutInflater.OnInflateFinishedListener() {
				@Override
				public void onInflateFinished (final View view, int i, final ViewGroup viewGroup){
					brushesView = view;
					// BrushPackManager gets no dismiss listener at preload; handleBrushPanel calls
					// show again with one that closes the popup.
					BrushPackManager.show(activity, brushesView, null);

					brushesView.setVisibility(View.INVISIBLE);
					ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							// The listener removes itself so the preload removal runs only on the
							// first layout.
							view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

							hoverContainer.removeView(brushesView);
							brushesView.setVisibility(View.VISIBLE);
						}
					};
					brushesView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
					// For a freshly inflated view removeView does nothing; addView then attaches
					// it so the layout pass can happen.
					hoverContainer.removeView(brushesView);
					hoverContainer.addView(brushesView);
					// Clearing the loader lets a later bind preload the panel again.
					brushesViewLoader = null;
				}
			});
		}
		// Same invisible preload as the brushes panel, for the color panel that handleColorPanel
		// shows.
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
		// Same invisible preload, for the panel that showMoreOptions shows.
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

		// The old listener is detached from all three hosts before a new one replaces it, so
		// repeated binds do not stack listeners that each call adjustToolBar.
		if(toolBarListener != null) {
			activity.findViewById(R.id.floating_tool_bar).getViewTreeObserver().removeOnGlobalLayoutListener(toolBarListener);
			activity.findViewById(R.id.top_tool_bar).getViewTreeObserver().removeOnGlobalLayoutListener(toolBarListener);
			activity.findViewById(R.id.bottom_tool_bar).getViewTreeObserver().removeOnGlobalLayoutListener(toolBarListener);
		}
		// toolBarContent is null before the first toolbar inflation finishes and whenever the
		// corners layout is in use, so the listener skips positioning then.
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

		// The accept bar, layers bar and toolbar consume all touches so taps on their empty areas
		// do not fall through to the views underneath; the layers bar also consumes generic motion
		// such as mouse scroll and hover.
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
		// The history bar blocks touches only while it is shown; otherwise it lets them through.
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

		// Undo runs only when the current tool has undos. It flags the edit stack for rebuild,
		// refreshes the layer thumbnail, shows the history bar with progress equal to the
		// remaining undo count, and schedules message 234 three seconds later.
		undo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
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
		// Long-pressing undo asks whether to clear the selected layer; the history bar is hidden
		// and update runs immediately, without waiting for the answer.
		undo.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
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
		// Mirrors undo; after a redo the undo count has grown by one, so the history bar's
		// progress moves right by one step.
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
				// The options popup is anchored on the options button itself.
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

		// Toggles the layers bar with slide animations, gated on the essentials purchase.
		// showLayers records the choice so showMenuBars can restore the bar, and message 11 is
		// sent only when the bar opens.
		layers = (ShadowImageView) activity.findViewById(R.id.layer_button);
		setPressAction(layers);
		layers.setColorFilter(Color.WHITE);
		OnClickListener onClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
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
				// Reuses the click listener of element 251, so this button and the layer-options
				// clear entry behave identically: close the top popup and clear the selected
				// layer.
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
				// Flips the trace image's visibility; LayersManager.image is dereferenced
				// directly, so this path expects a trace image to be present.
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
		// Decoded once; update shows this checkerboard on the background button while the
		// background is hidden.
		checkeredBitmap = BitmapFactory.decodeResource(Main.res, R.drawable.transparent);

		ImageView backgroundVisible = (ImageView) activity.findViewById(R.id.background_tray_visibility);
		setPressAction(backgroundVisible);
		backgroundVisible.setColorFilter(ThemeManager.getIconColor());
		backgroundVisible.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips background visibility, closes the popup, and refreshes so the background
				// button switches between the color swatch and the checkerboard.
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
				// Applies the current tool, then hides the accept bar before calling showMenuBars,
				// because showMenuBars returns early while the accept bar is visible.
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
				// Same sequence as accept, but cancels the tool's pending change instead of
				// applying it.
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
				// Transform modes 0 to 3 are the values update uses to highlight free, scale,
				// rotate and distort; message 8 carries the mode's label string in obj.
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
				// The popup is opened before handleTransformOptions binds the buttons inside it.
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
				// Flips the crop lock; update then tints cropLock through updateCropBar.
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
				// Edits the crop width in scaled units. The field shows width times
				// CanvasView.scale, and OK divides the entered number by the scale: with scale 2 a
				// width of 300 shows 600, and entering 800 sets 400. Non-numeric text makes
				// Integer.valueOf throw, which is ignored, so the size stays as it was.
				final CustomDialog d = new CustomDialog(activity);
				d.show();
				View view = activity.getLayoutInflater().inflate(R.layout.rename, null);
				((TextView) view.findViewById(R.id.name)).setText(Strings.get(R.string.width));
				final EditText edit = (EditText) view.findViewById(R.id.edit_name);
				edit.setInputType(InputType.TYPE_CLASS_NUMBER);
				edit.setText("" + (int) (ToolManager.cropTool.getWidth() * CanvasView.scale));
				edit.selectAll();
				d.setView(view);
				d.setPositiveButton(Strings.get(R.string.ok), new OnClickListener() {
					@Override
					public void onClick(View v) {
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
				// Same dialog for the height, keeping the current width.
				final CustomDialog d = new CustomDialog(activity);
				d.show();
				View view = activity.getLayoutInflater().inflate(R.layout.rename, null);
				((TextView) view.findViewById(R.id.name)).setText(Strings.get(R.string.height));
				final EditText edit = (EditText) view.findViewById(R.id.edit_name);
				edit.setInputType(InputType.TYPE_CLASS_NUMBER);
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
		// The simplify slider works in tenths: progress 25 sets an amount of 2.5, and the slider
		// starts at amount times 10.
		UIManager.setSliderControl(activity, simplifySeek, null, new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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
				// Alignment codes passed to SelectionManager.align: left 0, horizontal centre 1,
				// right 2, top 3, vertical centre 4, bottom 5, and the distribute buttons 6 and 7.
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
				// Boolean operation codes 0 to 6; update highlights the button whose code equals
				// BooleanOp.type while the combine tool is active.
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
				// Builds a fresh text settings panel on every press: stroke color, relative size,
				// opacity and alignment.
				final View view = activity.getLayoutInflater().inflate(R.layout.edit_text_settings, null);
				view.setBackgroundDrawable(new BarDrawable(view));
				view.findViewById(R.id.color_row).setVisibility(View.VISIBLE);

				RoundButton stroke = (RoundButton) view.findViewById(R.id.stroke_color);
				stroke.setBorder(true);
				stroke.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						int previousColor = GraphicsRenderer.background;
						// This assigns the shared colorsView field, so later handleColorPanel
						// calls show this newly inflated panel instead of the preloaded one.
						colorsView = activity.getLayoutInflater().inflate(R.layout.colors, null);
						final ViewParent parent = colorsView.getParent();
						if (parent != null) {
							((ViewGroup) parent).removeView(colorsView);
						}
						// Text color follows both live changes and the final pick, each followed
						// by message 2.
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

						// The panel's eyedropper button is bound to element 180 with square
						// button-sized params.
						int w = Main.res.getDimensionPixelSize(R.dimen.button_size);
						int h = Main.res.getDimensionPixelSize(R.dimen.margin_medium);
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, w);
						params.setMargins(h, 0, h, 0);

						View ev = colorsView.findViewById(R.id.eyedropper_button);
						bind(activity, params, ev, (ImageView) ev, getElement(180));

						popup(activity, colorsView, v);
					}
				});

				stroke.setBackgroundColor(TextManager.color);

				// The size slider is relative around its midpoint: size equals the size at
				// touch-down plus (progress minus 50) over the global zoom, floored at 0, and the
				// slider snaps back to 50 on release. With a start of 100 and zoom 2, dragging to
				// 70 gives 110.
				CustomSeekBar bar;
				final TextView sizeSeekVal = (TextView) view.findViewById(R.id.stroke_size_seek_value);
				bar = (CustomSeekBar) view.findViewById(R.id.stroke_size_seek);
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
						if (fromUser) {
							TextManager.textSize = startSize + (progress - 50)/Camera.getGlobalZoom();
							if(TextManager.textSize < 0) {
								TextManager.textSize = 0;
							}

							Main.handler.sendEmptyMessage(2);
						}
						// The label divides by the radius one unit maps to under the global
						// matrix, so the shown size follows the zoom.
						float v = TextManager.textSize / Camera.globalMatrix.mapRadius(1);
						sizeSeekVal.setText(PaintManager.getSizeString(v).toString());
 					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						startSize = TextManager.textSize;
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						seekBar.setProgress(50);
						Main.handler.sendEmptyMessage(2);
					}
				});
				bar.setProgress(50);

				final TextView opacitySeekVal = (TextView) view.findViewById(R.id.paint_opacity_seek_value);
				// Alpha 0 to 255 is shown as a percentage: 128 divided by 2.55 truncates to 50.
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
				// Each alignment button stores its value and re-tints all three; since the value
				// was just set, only that button's case runs.
				alignStart.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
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
				// Sets the starting tint from the stored alignment before the popup opens.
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
				// Text format codes: horizontal 0, vertical 1, circle 2, path 3; update highlights
				// the matching button while the text tool is active.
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

		quickBar = (LinearLayout) activity.findViewById(R.id.quick_bar);
		quickBarContainer = activity.findViewById(R.id.quick_bar_container);
		// Reorders the quick bar during element drags. Only drags whose local state is a
		// SimpleElement, as started by setDragListener, are handled; entering inserts a
		// placeholder at index 0, moving repositions it, exiting removes it, and ending saves the
		// bar.
		quickBarContainer.setOnDragListener(new View.OnDragListener() {
			@Override
			public boolean onDrag(View v, DragEvent event) {
				LinearLayout layout = quickBar;
				Object object = event.getLocalState();
				if(!(object instanceof SimpleElement)) {
					return false;
				}
				SimpleElement element = (SimpleElement) object;
				switch (event.getAction()) {
					case DragEvent.ACTION_DRAG_STARTED:
						break;
					case DragEvent.ACTION_DRAG_LOCATION:
						float x = event.getX();

						// Location events are ignored once the placeholder has left the bar, as
						// after an exit.
						int index = layout.indexOfChild(dropView);
						if(index == -1) {
							break;
						}

						int count = layout.getChildCount();

						dropIndex = 0;
						View child;
						for(int i = 0; i < count; i++) {
							child = layout.getChildAt(i);
							// A child counts as passed when the pointer is past its centre: with
							// 40-pixel children at lefts 0, 40 and 80 and the bar at left 10,
							// centres are 30, 70 and 110, so x 75 gives dropIndex 2.
							float r = child.getLeft() + child.getWidth() / 2f + quickBar.getLeft();
							if(x >= r) {
								dropIndex = i + 1;
							}
						}

						if(index != dropIndex) {
							layout.removeView(dropView);
							int position = dropIndex;
							// Removing the placeholder shifts later children left by one, so a
							// target after the old index is reduced by one.
							if(dropIndex > index) {
								position -= 1;
							}
							// After the removal there are count minus 1 children, so count minus 1
							// is the append slot and larger values are cut to it.
							if(position > count - 1) {
								position = count - 1;
							}
							else if(position < 0) {
								position = 0;
							}
							layout.addView(dropView, position);
						}
						break;
					case DragEvent.ACTION_DRAG_ENDED:
						// The drag has ended, so the highlight goes and the new order is written
						// to interface.json before the refresh.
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
					case DragEvent.ACTION_DRAG_EXITED:
						layout.removeView(dropView);
						v.setBackgroundResource(R.drawable.tile);
						break;
					case DragEvent.ACTION_DRAG_ENTERED:
						// A fresh icon view for the dragged element becomes the placeholder.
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
			// Errors from reading interface.json are printed and the bar is left with whatever
			// loaded.
			loadQuickBar(activity);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		setupKeyCommands(activity);

		// Binding is complete, so update is now allowed to run and does its first full refresh.
		bindingInterface = false;
		update(activity);
	}

	/**
	 * Inflates the symmetry settings section for the settings popup; changes send message 2, and
	 * the clip row is hidden here.
	 */
	private View getSymmetrySettings(Activity activity)
	{
		View symmetry = activity.getLayoutInflater().inflate(R.layout.settings_symmetry, null);

		Symmetry.bindSettings(activity, symmetry, new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Main.handler.sendEmptyMessage(2);
			}
		});

		symmetry.findViewById(R.id.clip_row).setVisibility(View.GONE);

		return symmetry;
	}

	/**
	 * Inflates the perspective section bound to the current guide's lock, snap, grid and cursor
	 * flags. GuideLines.guide must be non-null; launchSettingsOptionsDialog checks that before
	 * calling.
	 */
	private View getPerspectiveSettings(Activity activity)
	{
		View perspective = activity.getLayoutInflater().inflate(R.layout.settings_perspective, null);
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
		// Each listener is attached before setChecked, so the toggles start from the guide's
		// stored values.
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
	 * Background popup: background color, grid toggle, grid type and grid opacity, all writing
	 * static renderer or grid state directly.
	 */
	public void showBackgroundOptions(final Activity activity, final View view)
	{
		final View layout = activity.getLayoutInflater().inflate(R.layout.options_background, null);

		final RoundButton background_color = (RoundButton) layout.findViewById(R.id.background_color);
		background_color.setBorder(true);
		background_color.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Each press inflates a new colors panel local to this handler, leaving the shared
				// colorsView untouched.
				final View colors = activity.getLayoutInflater().inflate(R.layout.colors, null);
				ViewParent parent = colors.getParent();
				if(parent != null) ((ViewGroup) parent).removeView(colors);

				DesignColorPickerDialog.setupView(activity, activity.getLayoutInflater(), colors, new OnColorChangeListener() {

					// Live changes only update the renderer; the final pick also repaints the
					// swatch and runs update.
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
				// The grid's own settings are visible only while the grid is on.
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
		gridToggle.setChecked(GridView.grid);

		final Spinner grid_type_spinner = (Spinner) layout.findViewById(R.id.grid_type_spinner);
		grid_type_spinner.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Before the spinner opens its list, the top popup's relayout listener under tag
				// -2 is detached, so later layout passes no longer move the popup; returning false
				// lets the spinner handle the touch.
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
				// The spinner position is stored directly as the grid type.
				GridView.type = arg2;
				Main.handler.sendEmptyMessage(2);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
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
				// Opacity is a percentage: progress 40 gives 0.4.
				GridView.opacity = (float) progress / 100f;
				grid_opacity_seek_value.setText("" + progress);
				Main.handler.sendEmptyMessage(2);
			}
		});
		grid_opacity_seek.setProgress((int) (GridView.opacity * 100f));

		popup(activity, layout, view);
	}

	/**
	 * Builds the horizontally scrolling font strip: a spacer, one sample per asset, and a closing
	 * spacer. The scroll listener treats whichever sample sits under the strip's centre as
	 * selected and loads its typeface; tapping a sample scrolls it to the centre.
	 */
	private void setupFonts(Activity activity)
	{
		final ViewGroup parent = (ViewGroup) activity.findViewById(R.id.fonts);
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

		// Each sample is 80 dp wide, and the text size reuses the same 80 dp value in pixels.
		final int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, Main.res.getDisplayMetrics());
		final int height = (int) Main.res.getDimension(R.dimen.button_size);
		final int text_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, Main.res.getDisplayMetrics());
		final int padding = 0;

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		params.setMargins(0, 0, 0, 0);

		// Spacer width sp puts the first sample in the middle at scroll 0: with a 1080-pixel
		// screen and 240-pixel samples, sp is 540 minus 120, or 420.
		final int sp = (int) ((Camera.screen_w / 2f) - (width / 2f) - padding);
		final HorizontalScrollView scroll = (HorizontalScrollView) activity.findViewById(R.id.fonts_scroll);
		parent.addView(new ImageView(activity), new RelativeLayout.LayoutParams(sp, height));
		scroll.setHorizontalScrollBarEnabled(false);
		scroll.getViewTreeObserver().addOnScrollChangedListener(new OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				// Index of the centred sample: with 240-pixel samples, scroll 360 gives (360 plus
				// 120) over 240, which is 2, the third font. Child c holds font c minus 1 because
				// child 0 is the leading spacer, and the loop skips both spacers.
				int pos = (int) ((scroll.getScrollX() + (width / 2f)) / (width + padding));
				if(pos < 0) pos = 0;
				if(pos > assets.length-1) pos = assets.length-1;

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
							// A font is loaded only when it differs from the current asset, so
							// small scrolls over the same sample do not reload it.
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
			font.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_height);
			font.setTag(asset);
			font.setLines(1);
			font.setMaxLines(1);
			font.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			font.setTypeface(Typeface.createFromAsset(activity.getAssets(), asset));
			font.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The loop finds the tapped child's index c, counting the leading spacer, and
					// scrolls to (c minus 1) widths: c 3 with 240-pixel samples scrolls to 480,
					// which the scroll listener maps back to index 2.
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

					scroll.smoothScrollTo(-width + position * (width + padding), 0);
				}
			});
			// The params given to addView replace those set by setLayoutParams above.
			parent.addView(font, new RelativeLayout.LayoutParams(width, height));
		}
		parent.addView(new ImageView(activity), new RelativeLayout.LayoutParams(sp, height));

		// set initial states
		for(int c = 1; c < parent.getChildCount()-1; c++)
		{
			// Starting highlight: only the sample whose tag equals TextManager.asset gets the
			// highlight color.
			TextView child = (TextView) parent.getChildAt(c);
			String tag = (String) child.getTag();
			if(tag.compareTo(TextManager.asset) == 0)
			{
				child.setTextColor(ThemeManager.getHighlightColor());
			}
			else child.setTextColor(ThemeManager.getIconColor());
		}

	}

    /**
     * Saves the placement for the current orientation, picks the host container and layout, and
     * inflates the bar asynchronously. Drag location events call this repeatedly, so several
     * inflations can be pending; each callback empties all four hosts first, then adds to whatever
     * toolBar holds when it runs, calls setupToolBar and positions the bar.
     */
    protected void addToolBar(final Activity activity) {

        if (Main.res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            Main.prefs.edit().putInt("PREF_TOOL_BAR_POSITION_LAND", toolbarPosition).commit();
        else
            Main.prefs.edit().putInt("PREF_TOOL_BAR_POSITION_PORT", toolbarPosition).commit();

        // This local inflater shadows the static field of the same name.
        AsyncLayoutInflater inflater = new AsyncLayoutInflater(activity);

        // Corners layout: toolBarContent is set to null, so the layout listener and adjustToolBar
        // leave it unpositioned, and its four stations get corner-circle backgrounds.
        if(toolbarPosition == 4) {
            toolBar = (ViewGroup) activity.findViewById(R.id.bottom_corners_tool_bar);
            inflater.inflate(R.layout.tool_bar_corners, null, new AsyncLayoutInflater.OnInflateFinishedListener() {
                @Override
                public void onInflateFinished(View view, int resid, ViewGroup parent) {
                    ((ViewGroup) activity.findViewById(R.id.bottom_corners_tool_bar)).removeAllViews();
                    ((ViewGroup) activity.findViewById(R.id.tool_bar_container)).removeAllViews();
                    ((ViewGroup) activity.findViewById(R.id.bottom_tool_bar)).removeAllViews();
                    ((ViewGroup) activity.findViewById(R.id.top_tool_bar)).removeAllViews();
                    toolBarContent = null;

                    toolBar.addView(view);
                    toolBar.setBackgroundDrawable(null);

                    view.findViewById(R.id.eraser_container).setBackgroundDrawable(new CornerCircleDrawable());
                    view.findViewById(R.id.tool_container).setBackgroundDrawable(new CornerCircleDrawable());
                    view.findViewById(R.id.color_container).setBackgroundDrawable(new CornerCircleDrawable());

                    View selectorContainer = view.findViewById(R.id.select_container);
                    selectorContainer.setBackgroundDrawable(new CornerCircleDrawable());
                    selectorContainer.setVisibility(View.VISIBLE);

                    setupToolBar(activity, view, false);
                    adjustToolBar();
                }
            });
            return;
        }

        // Vertical layout is the default; the free placement swaps in the horizontal one when the
        // bar is not near a side.
        int layoutRes = R.layout.tool_bar_vertical;

        // Left edge: vertical bar with its left padding halved.
        if(toolbarPosition == 0) {
            toolBar = (ViewGroup) activity.findViewById(R.id.tool_bar_container);
            inflater.inflate(R.layout.tool_bar_vertical, null, new AsyncLayoutInflater.OnInflateFinishedListener() {
                @Override
                public void onInflateFinished(View toolBarContent, int resid, ViewGroup parent) {
                    ((ViewGroup) activity.findViewById(R.id.bottom_corners_tool_bar)).removeAllViews();
                    ((ViewGroup) activity.findViewById(R.id.tool_bar_container)).removeAllViews();
                    ((ViewGroup) activity.findViewById(R.id.bottom_tool_bar)).removeAllViews();
                    ((ViewGroup) activity.findViewById(R.id.top_tool_bar)).removeAllViews();
                    SimpleUI.this.toolBarContent = toolBarContent;

                    SimpleUI.this.toolBarContent.setPadding(SimpleUI.this.toolBarContent.getPaddingLeft()/2,
                            SimpleUI.this.toolBarContent.getPaddingTop(), SimpleUI.this.toolBarContent.getPaddingRight(),
                            SimpleUI.this.toolBarContent.getPaddingBottom());
                    toolBar.addView(SimpleUI.this.toolBarContent);
                    SimpleUI.this.toolBarContent.setBackgroundDrawable(new BarDrawable(SimpleUI.this.toolBarContent));
                    SimpleUI.this.toolBarContent.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            return true;
                        }
                    });
                    setupToolBar(activity, toolBarContent, true);
                    adjustToolBar();
                }
            });
        } else if(toolbarPosition == 1){
            // Right edge: vertical bar with its padding kept.
            toolBar = (ViewGroup) activity.findViewById(R.id.tool_bar_container);
            inflater.inflate(R.layout.tool_bar_vertical, null, new AsyncLayoutInflater.OnInflateFinishedListener() {
                @Override
                public void onInflateFinished(View toolBarContent, int resid, ViewGroup parent) {
                    ((ViewGroup) activity.findViewById(R.id.bottom_corners_tool_bar)).removeAllViews();
                    ((ViewGroup) activity.findViewById(R.id.tool_bar_container)).removeAllViews();
                    ((ViewGroup) activity.findViewById(R.id.bottom_tool_bar)).removeAllViews();
                    ((ViewGroup) activity.findViewById(R.id.top_tool_bar)).removeAllViews();
                    SimpleUI.this.toolBarContent = toolBarContent;

                    toolBar.addView(SimpleUI.this.toolBarContent);
                    SimpleUI.this.toolBarContent.setBackgroundDrawable(new BarDrawable(SimpleUI.this.toolBarContent));
                    SimpleUI.this.toolBarContent.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            return true;
                        }
                    });
                    setupToolBar(activity, toolBarContent, true);
                    adjustToolBar();
                }
            });
        } else if(toolbarPosition == 2) {
            // Bottom edge: horizontal bar with its bottom padding halved.
            toolBar = (ViewGroup) activity.findViewById(R.id.bottom_tool_bar);
            inflater.inflate(R.layout.tool_bar_horizontal, null, new AsyncLayoutInflater.OnInflateFinishedListener() {
                @Override
                public void onInflateFinished(View toolBarContent, int resid, ViewGroup parent) {
                    ((ViewGroup) activity.findViewById(R.id.bottom_corners_tool_bar)).removeAllViews();
                    ((ViewGroup) activity.findViewById(R.id.tool_bar_container)).removeAllViews();
                    ((ViewGroup) activity.findViewById(R.id.bottom_tool_bar)).removeAllViews();
                    ((ViewGroup) activity.findViewById(R.id.top_tool_bar)).removeAllViews();
                    SimpleUI.this.toolBarContent = toolBarContent;

                    SimpleUI.this.toolBarContent.setPadding(SimpleUI.this.toolBarContent.getPaddingLeft(),
                            SimpleUI.this.toolBarContent.getPaddingTop(), SimpleUI.this.toolBarContent.getPaddingRight(),
                            SimpleUI.this.toolBarContent.getPaddingBottom()/2);
                    toolBar.addView(SimpleUI.this.toolBarContent);
                    SimpleUI.this.toolBarContent.setBackgroundDrawable(new BarDrawable(SimpleUI.this.toolBarContent));
                    SimpleUI.this.toolBarContent.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            return true;
                        }
                    });
                    setupToolBar(activity, toolBarContent, false);
                    adjustToolBar();
                }
            });
        } else if(toolbarPosition == 3) {
            // Top edge: in portrait the bar goes into tool_bar_container instead of top_tool_bar.
            toolBar = (ViewGroup) activity.findViewById(R.id.top_tool_bar);
            if(Main.res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                toolBar = (ViewGroup) activity.findViewById(R.id.tool_bar_container);

            inflater.inflate(R.layout.tool_bar_horizontal, null, new AsyncLayoutInflater.OnInflateFinishedListener() {
                @Override
                public void onInflateFinished(View toolBarContent, int resid, ViewGroup parent) {
                    ((ViewGroup) activity.findViewById(R.id.bottom_corners_tool_bar)).removeAllViews();
                    ((ViewGroup) activity.findViewById(R.id.tool_bar_container)).removeAllViews();
                    ((ViewGroup) activity.findViewById(R.id.bottom_tool_bar)).removeAllViews();
                    ((ViewGroup) activity.findViewById(R.id.top_tool_bar)).removeAllViews();
                    SimpleUI.this.toolBarContent = toolBarContent;

                    toolBar.addView(SimpleUI.this.toolBarContent);
                    SimpleUI.this.toolBarContent.setBackgroundDrawable(new BarDrawable(SimpleUI.this.toolBarContent));
                    SimpleUI.this.toolBarContent.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            return true;
                        }
                    });
                    setupToolBar(activity, toolBarContent, false);
                    adjustToolBar();
                }
            });
        } else if(toolbarPosition == 5) {
            toolBar = (ViewGroup) activity.findViewById(R.id.tool_bar_container);

            // A floating bar near the left or right edge is laid out vertically
            final boolean isVertical = toolbarFloatX < 0.2f || toolbarFloatX > 0.8f;
            // For example floatX 0.1 selects the vertical layout and 0.5 the horizontal one; the
            // same flag is passed to setupToolBar.
            layoutRes = !isVertical ? R.layout.tool_bar_horizontal : layoutRes;

            inflater.inflate(layoutRes, null, new AsyncLayoutInflater.OnInflateFinishedListener() {
                @Override
                public void onInflateFinished(View toolBarContent, int resid, ViewGroup parent) {
                    ((ViewGroup) activity.findViewById(R.id.bottom_corners_tool_bar)).removeAllViews();
                    ((ViewGroup) activity.findViewById(R.id.tool_bar_container)).removeAllViews();
                    ((ViewGroup) activity.findViewById(R.id.bottom_tool_bar)).removeAllViews();
                    ((ViewGroup) activity.findViewById(R.id.top_tool_bar)).removeAllViews();
                    SimpleUI.this.toolBarContent = toolBarContent;

                    toolBar.addView(SimpleUI.this.toolBarContent);
                    SimpleUI.this.toolBarContent.setBackgroundDrawable(new BarDrawable(SimpleUI.this.toolBarContent));
                    SimpleUI.this.toolBarContent.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            return true;
                        }
                    });
                    setupToolBar(activity, toolBarContent, isVertical);
                    adjustToolBar();
                }
            });
        }
    }

	/**
	 * Binds the controls of a freshly inflated toolbar, reassigning tools, select, eraser,
	 * sizeSeek, colorButton and opacitySeek each time. vertical decides which drag axis the color
	 * button ignores outside the corners layout, and toolbarPosition decides axes, sweeps and puck
	 * placement for the sliders. Ends with update.
	 */
	private void setupToolBar(final Activity activity, View inflated, boolean vertical) {

		final int cornerSweepSize = (int) Main.res.getDimension(R.dimen.corner_station_size);

		// The sweep views live in the activity layout and are shown only by the corners layout
		// while a size or color drag is in progress.
		final SweepView colorSweep = (SweepView) activity.findViewById(R.id.color_sweep_view);

		final SweepView sizeSweep = (SweepView) activity.findViewById(R.id.size_sweep_view);

		// long press on any toolbar control starts dragging the whole toolbar
		View.OnLongClickListener dragListener = new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// The clip label toolbar is what hoverContainer's drag listener checks; emptying
				// toolBar hides the bar during the drag, and the drag-ended event rebuilds it.
				toolBar.startDrag(ClipData.newPlainText("toolbar", "toolbar"), new View.DragShadowBuilder(v), toolBar, 0);
				toolBar.removeAllViews();
				return true;
			}

		};

		tools = (ImageView) inflated.findViewById(R.id.tool_button);
		setPressAction(tools);
		tools.setColorFilter(ThemeManager.getIconColor());
		tools.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Tool button cycle: from another tool it returns to the brush (type 0) without
				// erasing; while erasing it stops erasing; when already painting with the brush it
				// opens the brush panel, so a second tap shows brushes.
				if (ToolManager.getToolType() != 0) {
					ToolManager.setToolType(0);
					GraphicsRenderer.erase = false;
				} else if (GraphicsRenderer.erase) {
					GraphicsRenderer.erase = false;
				} else {
					handleBrushPanel(activity);
				}
				SimpleUI.this.update(activity);
				Main.handler.sendEmptyMessage(2);

			}
		});
		tools.setOnLongClickListener(dragListener);

		select = (ImageView) inflated.findViewById(R.id.select_button);
		setPressAction(select);
		select.setColorFilter(ThemeManager.getIconColor());
		select.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Switches to tool type 4, the one SelectElement toggles, when essentials are
				// owned; otherwise the purchase dialog opens.
				if (PurchaseManager.hasEssentials()) {
					ToolManager.setToolType(4);
					SimpleUI.this.update(activity);
					Main.handler.sendEmptyMessage(2);
				} else {
					PurchaseManager.launchEssentialsDialog(activity);
				}
			}
		});
		select.setOnLongClickListener(dragListener);

		eraser = (ImageView) inflated.findViewById(R.id.eraser_button);
		// In the corners layout the eraser gets no ripple background or press listeners.
		if (toolbarPosition != 4)
			setPressAction(eraser);
		eraser.setColorFilter(ThemeManager.getInactiveColor());
		eraser.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Eraser cycle: from another tool it switches to the brush in erase mode; while
				// erasing it opens the brush panel; when painting it turns erasing on.
				if (ToolManager.getToolType() != 0) {
					ToolManager.setToolType(0);
					GraphicsRenderer.erase = true;
				} else if (GraphicsRenderer.erase) {
					handleBrushPanel(activity);
				} else {
					GraphicsRenderer.erase = true;
				}
				Main.handler.sendEmptyMessage(2);
				SimpleUI.this.update(activity);
			}
		});
		eraser.setOnLongClickListener(dragListener);

		sizeSeek = (RadialSeek) inflated.findViewById(R.id.size_slider);
		sizeSeek.setColorFilter(ThemeManager.getIconColor());
		sizeSeek.setDrawText(false);
		UIManager.setSliderControl(activity, sizeSeek, new OnDisplayProgressValue() {

			@Override
			public String getDisplayValue(float value) {
				return PaintManager.getSizeString(PaintManager.width / Camera.globalMatrix.mapRadius(1f)).toString();
			}

		}, new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				// Corners layout: the sweep shows the value as a fraction of max and the puck is
				// placed at the sweep's screen location.
				if (toolbarPosition == 4) {
					sizeSweep.setValue((float) progress / seekBar.getMax());
					sizeSweep.update(sizeSeek.previousX, sizeSeek.previousY);
					int[] loc = new int[2];
					sizeSweep.getLocationOnScreen(loc);
					CanvasView.puckX = loc[0];
					CanvasView.puckY = loc[1];
					CanvasView.changingSize = fromUser;
					Main.handler.sendEmptyMessage(2);
				}

				// The puck sits away from the slider's centre by the larger of 70 and twice the
				// button size: with a 48-pixel button the radius is 96, so a left bar puts the
				// puck 96 right of and 96 above the centre. A top bar uses a quarter of the screen
				// width, and corners keep the sweep location set above.
				int[] loc = new int[2];
				sizeSeek.getLocationOnScreen(loc);
				float x = loc[0] + sizeSeek.getWidth() / 2f;
				float y = loc[1] + sizeSeek.getHeight() / 2f;

				float radius = 70f;
				float throwRadius = 2 * Main.res.getDimension(R.dimen.button_size);
				radius = (radius < throwRadius) ? throwRadius : radius;

				if (toolbarPosition == 0) {
					x += radius;
					y -= radius;
				} else if (toolbarPosition == 1) {
					x -= radius;
					y -= radius;
				} else if (toolbarPosition == 3) {
					x = Camera.screen_w / 4f;
					y += radius;
				} else if (toolbarPosition == 2) {
					y -= radius;
				} else if (toolbarPosition == 4) {
					x = CanvasView.puckX;
					y = CanvasView.puckY;
				}
				CanvasView.puckX = x;
				CanvasView.puckY = y;
				// Brush width equals the raw progress; the brush re-reads its settings when one
				// exists.
				PaintManager.width = progress;
				CanvasView.changingSize = fromUser;
				if (GraphicsRenderer.brush != null) {
					GraphicsRenderer.brush.updateStrict();
				}
				Main.handler.sendEmptyMessage(2);
				// The popup slider shares this listener, so its changes are mirrored onto
				// sizeSeek; the comparison keeps sizeSeek's own events from setting its progress
				// again.
				if (seekBar != sizeSeek) sizeSeek.setProgress(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
				sizeSeek.setScaleValue(1f);
				// Corners layout: the sweep is shown at the current width as a fraction of 100 and
				// grows in over 40 ms from a pivot derived from the corner station size.
				if (toolbarPosition == 4) {
					float percentage = PaintManager.width / 100f;
					sizeSweep.setVisibility(View.VISIBLE);
					sizeSweep.setPreviousValue(percentage);
					sizeSweep.setValue(percentage);
					int[] loc = new int[2];
					sizeSeek.getLocationOnScreen(loc);
					int cx = cornerSweepSize - sizeSeek.getWidth() / 2;
					int cy = cornerSweepSize - sizeSeek.getHeight() / 2;

					ScaleAnimation anim = new ScaleAnimation(0, 1, 0, 1, cx, cy);
					anim.setInterpolator(new DecelerateInterpolator(2));
					anim.setDuration(40);
					sizeSweep.startAnimation(anim);
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				sizeSeek.setScaleValue(0f);
				if (toolbarPosition == 4) {
					sizeSweep.setVisibility(View.GONE);
				}
				// The brush is saved when the drag ends; save errors are printed and otherwise
				// ignored.
				try {
					GraphicsRenderer.brush.save();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				CanvasView.changingSize = false;
				Main.handler.sendEmptyMessage(2);
			}

		});
		// Side bars turn off horizontal dragging and top or bottom bars turn off vertical
		// dragging; the corners layout drags along a sweep instead.
		if (toolbarPosition == 0 || toolbarPosition == 1) {
			sizeSeek.setHorizontalable(false);
		} else if (toolbarPosition == 2 || toolbarPosition == 3) {
			sizeSeek.setVerticalable(false);
		} else if (toolbarPosition == 4) {
			sizeSeek.setSweepable(true, 225, .5f, 0);
		}
		// Initial progress only; update overwrites it with PaintManager.width.
		sizeSeek.setProgress(10);
		sizeSeek.setTrackColor(ThemeManager.getTrackColor());
		sizeSeek.setOnLongClickListener(dragListener);

		sizeSeek.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// In the corners layout a tap acts like the tool button; elsewhere it opens a
				// popup slider that shares sizeSeek's max, progress and change listener, laid out
				// wide for top and bottom bars and tall for side bars.
				if (toolbarPosition == 4) {
					tools.performClick();
				} else {
					CustomSeekBar slider = new CustomSeekBar(activity);
					RelativeLayout wrapper = new RelativeLayout(activity);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					wrapper.setLayoutParams(params);
					int padding = Main.res.getDimensionPixelSize(R.dimen.padding_very_large);
					wrapper.setPadding(padding, padding, padding, padding);

					wrapper.addView(slider);

					slider.setThumb(Main.res.getDrawable(R.drawable.indent));
					slider.setProgressDrawable(Main.res.getDrawable(R.drawable.progress));
					if (toolbarPosition == 2 || toolbarPosition == 3) {
						slider.setLayoutParams(new RelativeLayout.LayoutParams(Main.res.getDimensionPixelSize(R.dimen.dialog_inner_width), Main.res
								.getDimensionPixelSize(R.dimen.button_size)));
					} else {
						slider.setLayoutParams(new RelativeLayout.LayoutParams(Main.res.getDimensionPixelSize(R.dimen.button_size), Main.res
								.getDimensionPixelSize(R.dimen.dialog_inner_width)));
					}
					int barPadding = (int) (.8f * padding);
					slider.setPadding(barPadding, barPadding, barPadding, barPadding);
					slider.setMax(sizeSeek.getMax());
					UIManager.setSliderControl(activity, slider, new OnDisplayProgressValue() {

						@Override
						public String getDisplayValue(float progress) {
							return PaintManager.getSizeString(PaintManager.width / Camera.globalMatrix.mapRadius(1f)).toString();
						}

					}, sizeSeek.getOnSeekBarChangeListener());
					slider.setProgress(sizeSeek.getProgress());
					popup(activity, wrapper, v);
				}

			}

		});

		sizeSeek.setColorFilter(ThemeManager.getIconColor());

		colorButton = (ColorFillButton) inflated.findViewById(R.id.color_button);
		UIManager.setSliderControl(activity, colorButton, new OnDisplayProgressValue() {

			@Override
			public String getDisplayValue(float progress) {
				// Shows the lightness change since touch-down in percentage points, with progress
				// on the same scale as downBright: 0.55 against 0.40 gives +15, and a change under
				// 10, such as 0.45, keeps one decimal as +5.0.
				float diff = (progress - downBright) * 100;
				String prefix = "";
				if (diff > 0) prefix = "+";
				if (Math.abs(diff) < 10)
					return prefix + String.format("%.1f", diff);
				else
					return prefix + (int) diff;
			}

		}, new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (toolbarPosition == 4) {
					colorSweep.setValue((float) progress / seekBar.getMax());
					colorSweep.update(colorButton.previousX, colorButton.previousY);
				}
				// The new color keeps the held hue and saturation and takes lightness from
				// progress over 100, so progress 50 gives lightness 0.5.
				int color = HSLColor.toRGB(new float[] { downHue, downSat, progress / 100f });
				colorButton.setBackgroundColor(color);
				PaintManager.color = color;
				if (GraphicsRenderer.brush != null) {
					GraphicsRenderer.brush.updateStrict();
					Main.handler.sendEmptyMessage(2);
				}
				DesignColorPickerDialog.updateFloatingWheel();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// The held hue and saturation are replaced only when they no longer reproduce the
				// current color, so a color dragged to black or white, where HSL loses hue,
				// regains its hue when dragged back.
				colorButton.setScaleValue(1);
				float[] hsl = new float[3];
				HSLColor.fromRGB(PaintManager.color, hsl);
				if (HSLColor.toRGB(downHue, downSat, hsl[2]) != PaintManager.color) {
					downHue = hsl[0];
					downSat = hsl[1];
				}

				downBright = hsl[2];
				// Corners layout: the paint color is first moved to mid lightness and the sweep
				// grows in from a pivot at the button's centre.
				if (toolbarPosition == 4) {
					float percentage = downBright;
					PaintManager.color = HSLColor.toRGB(downHue, downSat, .5f);
					colorSweep.setVisibility(View.VISIBLE);
					colorSweep.setPreviousValue(percentage);
					colorSweep.setValue(percentage);
					int[] loc = new int[2];
					colorButton.getLocationOnScreen(loc);
					int cx = colorButton.getWidth() / 2;
					int cy = cornerSweepSize - colorButton.getHeight() / 2;
					ScaleAnimation anim = new ScaleAnimation(0, 1, 0, 1, cx, cy);
					anim.setInterpolator(new DecelerateInterpolator(2));
					anim.setDuration(40);
					colorSweep.startAnimation(anim);
				}
				colorButton.setPreviousColor(true);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				colorButton.setScaleValue(0);
				if (toolbarPosition == 4) {
					colorSweep.setVisibility(View.GONE);
				}
				colorButton.setPreviousColor(false);
				DesignColorPickerDialog.updateFloatingWheel();
			}

		});
		colorButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the color button leaves erase mode before opening the color panel.
				if (GraphicsRenderer.erase) {
					GraphicsRenderer.erase = false;
				}
				handleColorPanel(activity, colorButton);
			}

		});
		colorButton.setOnLongClickListener(dragListener);
		// dragging out of the color button picks a color with the eyedropper
		colorButton.setOnOutListener(new RadialSeek.OnOutListener() {

			@Override
			public void onOutStarted(float x, float y) {
				// Dragging off the color button samples the canvas with the eyedropper: start
				// initialises it at the pointer, each move updates it and sends message 231, and
				// the end finishes sampling, sends message 10 and lets the brush re-read its
				// settings.
				colorButton.setScaleValue(1);
				if (toolbarPosition == 4) {
					colorSweep.setVisibility(View.GONE);
				}
				Point p = new Point(x, y);
				colorButton.setPreviousColor(false);

				Eyedropper.init();
				Eyedropper.update((int) p.x, (int) p.y);
				Main.handler.sendEmptyMessage(231);
				GraphicsRenderer.eyedropper = true;
				Main.handler.sendEmptyMessage(2);
			}

			@Override
			public void onOutMove(float x, float y) {
				Point p = new Point(x, y);
				Eyedropper.update((int) p.x, (int) p.y);
				Main.handler.sendEmptyMessage(231);
				GraphicsRenderer.eyedropper = true;
				Main.handler.sendEmptyMessage(2);
			}

			@Override
			public void onOutEnded() {
				colorButton.setScaleValue(0);
				Eyedropper.onUp();
				GraphicsRenderer.eyedropper = false;
				Main.handler.sendEmptyMessage(10);
				if (GraphicsRenderer.brush != null) {
					GraphicsRenderer.brush.updateStrict();
				}
				Main.handler.sendEmptyMessage(2);
				colorButton.setPreviousColor(false);
				DesignColorPickerDialog.updateFloatingWheel();
			}

		});
		// Corners layout drags the color button along a sweep; otherwise vertical bars turn off
		// horizontal drags and horizontal bars turn off vertical ones.
		if (toolbarPosition == 4) {
			colorButton.setSweepable(true, 315, -.5f, cornerSweepSize - Main.res.getDimension(R.dimen.button_size));
		} else if (vertical) {
			colorButton.setHorizontalable(false);
		} else
			colorButton.setVerticalable(false);

		opacitySeek = (RadialSeek) inflated.findViewById(R.id.opacity_slider);
		opacitySeek.setColorFilter(ThemeManager.getIconColor());
		opacitySeek.setOnLongClickListener(dragListener);
		// Opacity runs 0 to 255 and is shown as a percentage, so 204 reads 80.
		opacitySeek.setMax(255);
		UIManager.setSliderControl(activity, opacitySeek, new OnDisplayProgressValue() {

			@Override
			public String getDisplayValue(float progress) {
				return "" + (int) (PaintManager.alpha / 2.55f);
			}

		}, new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int[] loc = new int[2];
				opacitySeek.getLocationOnScreen(loc);
				// Same puck placement as the size slider, except a top bar uses three quarters of
				// the screen width and there is no corners case.
				float x = loc[0] + opacitySeek.getWidth() / 2f;
				float y = loc[1] + opacitySeek.getHeight() / 2f;
				float radius = 70f;
				float throwRadius = 2 * Main.res.getDimension(R.dimen.button_size);
				radius = (radius < throwRadius) ? throwRadius : radius;
				if (toolbarPosition == 0) {
					x += radius;
					y -= radius;
				} else if (toolbarPosition == 1) {
					x -= radius;
					y -= radius;
				} else if (toolbarPosition == 3) {
					x = 3 * Camera.screen_w / 4f;
					y += radius;
				} else if (toolbarPosition == 2) {
					y -= radius;
				}
				CanvasView.puckX = x;
				CanvasView.puckY = y;
				PaintManager.alpha = progress;
				CanvasView.changingOpacity = fromUser;
				if (GraphicsRenderer.brush != null) {
					GraphicsRenderer.brush.updateStrict();
				}
				Main.handler.sendEmptyMessage(2);
				if (seekBar != opacitySeek) opacitySeek.setProgress(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				opacitySeek.setScaleValue(1f);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				opacitySeek.setScaleValue(0f);
				try {
					// On release the brush stores alpha as a 0 to 1 fraction, 204 becoming 0.8,
					// and is saved.
					GraphicsRenderer.brush.opacity = (float) PaintManager.alpha / 255;
					GraphicsRenderer.brush.save();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				CanvasView.changingOpacity = false;
				Main.handler.sendEmptyMessage(2);
			}

		});
		opacitySeek.setTrackColor(ThemeManager.getTrackColor());
		// Initial value only; update overwrites it with PaintManager.alpha.
		opacitySeek.setProgress(255);
		if (toolbarPosition == 0 || toolbarPosition == 1) {
			opacitySeek.setHorizontalable(false);
		} else if (toolbarPosition == 2 || toolbarPosition == 3) {
			opacitySeek.setVerticalable(false);
		}

		// Opens the same kind of popup slider as sizeSeek, sharing opacitySeek's max, progress and
		// listener.
		opacitySeek.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				CustomSeekBar slider = new CustomSeekBar(activity);
				RelativeLayout wrapper = new RelativeLayout(activity);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				wrapper.setLayoutParams(params);
				int padding = Main.res.getDimensionPixelSize(R.dimen.padding_very_large);
				wrapper.setPadding(padding, padding, padding, padding);

				wrapper.addView(slider);

				slider.setThumb(Main.res.getDrawable(R.drawable.indent));
				slider.setProgressDrawable(Main.res.getDrawable(R.drawable.progress));
				if (toolbarPosition == 2 || toolbarPosition == 3) {
					slider.setLayoutParams(new RelativeLayout.LayoutParams(Main.res.getDimensionPixelSize(R.dimen.dialog_inner_width), Main.res
							.getDimensionPixelSize(R.dimen.button_size)));
				} else {
					slider.setLayoutParams(new RelativeLayout.LayoutParams(Main.res.getDimensionPixelSize(R.dimen.button_size), Main.res
							.getDimensionPixelSize(R.dimen.dialog_inner_width)));
				}
				int barPadding = (int) (.8f * padding);
				slider.setPadding(barPadding, barPadding, barPadding, barPadding);
				slider.setMax(opacitySeek.getMax());
				UIManager.setSliderControl(activity, slider, new OnDisplayProgressValue() {

					@Override
					public String getDisplayValue(float progress) {
						return "" + (int) (PaintManager.alpha / 2.55f);
					}

				}, opacitySeek.getOnSeekBarChangeListener());
				slider.setProgress(opacitySeek.getProgress());
				popup(activity, wrapper, v);

			}

		});
		opacitySeek.setColorFilter(ThemeManager.getIconColor());

		update(activity);

	}

	/**
	 * Tablets always default to the top bar; phones use the top bar in landscape and the bottom
	 * bar in portrait.
	 */
	protected int getDefaultToolBarPosition() {
		boolean landscape = Main.res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		if(Main.res.getBoolean(R.bool.isTablet)){
			return 3;
		}
		if(landscape){
			return 3;
		} else {
			return 2;
		}
	}
	
	/**
	 * Positions the bar by translation from the stored centre fractions. Bottom and top bars move
	 * only horizontally, clamped to their parent; free bars move on both axes within
	 * floatingToolBar and are pushed down past the hint bar; corners are left alone.
	 * toolBarContent must be set for every placement but corners.
	 */
	protected void adjustToolBar(){
		if(toolbarPosition == 2){
			toolBarContent.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			int w = toolBarContent.getMeasuredWidth();
			// Example on a 1000-pixel container with a 400-pixel bar: floatX 0.3 gives x 100;
			// floatX 0.9 gives 700, the 100 pixels past the right edge are taken off, leaving 600
			// so the bar ends flush.
			float x = toolbarFloatX*hoverContainer.getWidth() - 0.5f*w;
			View parent = (View) toolBar.getParent();
			x -= parent.getLeft();
			float offset = w + x - parent.getWidth();
			if(offset < 0) offset = 0;
			x -= offset;
			if(x < 0) x = 0;
			toolBar.setTranslationX(x);
		} else if(toolbarPosition == 3){
			toolBarContent.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			int w = toolBarContent.getMeasuredWidth();
			// Same as the bottom bar, but the parent's left is taken from its screen location.
			float x = toolbarFloatX*hoverContainer.getWidth() - 0.5f*w;
			View parent = (View) toolBar.getParent();
			int[] out = new int[2];
			parent.getLocationOnScreen(out);
			x -= out[0];
			float offset = w + x - parent.getWidth();
			if(offset < 0) offset = 0;
			x -= offset;
			if(x < 0) x = 0;
			toolBar.setTranslationX(x);
		} else if(toolbarPosition != 4){
			toolBarContent.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			int w = toolBarContent.getMeasuredWidth();
			int h = toolBarContent.getMeasuredHeight();
			// Free bar: the centre point becomes a top-left corner inside floatingToolBar, and the
			// right and bottom overhangs are subtracted as for the bottom bar.
			float x = toolbarFloatX*hoverContainer.getWidth() - 0.5f*w;
			float y = toolbarFloatY*hoverContainer.getHeight() - 0.5f*h;
			x -= floatingToolBar.getLeft();
			y -= floatingToolBar.getTop();
			float offset = w + x - floatingToolBar.getWidth();
			if(offset < 0) offset = 0;
			x -= offset;
			offset = h + y - floatingToolBar.getHeight();
			if(offset < 0) offset = 0;
			y -= offset;
			// keep the floating toolbar from covering the hint bar
			offset = hintBar.getBottom()-floatingToolBar.getTop();
			// When the bar reaches past the hint bar's left edge and y minus its height is above
			// the hint bar's bottom, y is moved down to that bottom.
			if(w + x > hintBar.getLeft() && y - h < offset){
				y = offset;
			}
			if(x < 0) x = 0;
			if(y < 0) y = 0;
			toolBar.setTranslationX(x);
			toolBar.setTranslationY(y);
		}
	}

	/**
	 * The popup is shown before its buttons are bound.
	 */
	protected void handleSelectionOptionsPanel(Activity activity, View v){
		View view = activity.getLayoutInflater().inflate(R.layout.options_selection, null);
		
		popup(activity, view, v);

		bindSelectionOptions(activity, view);
	}

	/**
	 * Wires the selection options inside the given root, which is either a popup or the selection
	 * bar in mainContainerBottom that update rebinds on every refresh. Element buttons use ids
	 * 300, 301, 302 and 100; the rest get direct listeners, and the last block enables or fades
	 * each button by selection size.
	 */
	protected void bindSelectionOptions(Activity activity, View options){
		int size = Main.res.getDimensionPixelSize(R.dimen.button_size);
		int margin = Main.res.getDimensionPixelSize(R.dimen.margin_medium);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				size, size);
		params.setMargins(margin, 0, margin, 0);

		bind(activity, params, 
				options.findViewById(R.id.select_all_button), 
				(ImageView)options.findViewById(R.id.select_all_image), 
				getElement(300));

		bind(activity, params, 
				options.findViewById(R.id.select_invert_button), 
				(ImageView)options.findViewById(R.id.select_invert_image), 
				getElement(301));

		bind(activity, params, 
				options.findViewById(R.id.select_clear_button), 
				(ImageView)options.findViewById(R.id.select_clear_image), 
				getElement(302));

		bind(activity, params, 
				options.findViewById(R.id.select_transform_button), 
				(ImageView)options.findViewById(R.id.select_transform_image), 
				getElement(100));
		((ImageView)options.findViewById(R.id.select_transform_image)).setColorFilter(ThemeManager.getIconColor());

		View properties = options.findViewById(R.id.select_properties_button);
		properties.setOnClickListener(new View.OnClickListener() {
			// objects holds the live selected objects and prevObjects a copy of each taken before
			// editing, filled in the same loop so index i refers to the same object in both; they
			// are fields of this listener, not locals of onClick.
			private List<DesignObject> objects = new ArrayList<DesignObject>(), prevObjects = new ArrayList<DesignObject>();
			@Override
			public void onClick(View v) {

				for(DesignObject o : SelectionManager.selection){
					objects.add(o);
					prevObjects.add(o.copy());
				}

				// The selection is cleared so the edit popup works on the stored list rather than
				// a live selection.
				SelectionManager.clear();

				GraphicsRenderer.rebuildEditStack = true;
				Main.handler.sendEmptyMessage(2);
				update(activity);
				dismissPopup();

				View view = activity.getLayoutInflater().inflate(R.layout.edit_strokes, null);
				view.setBackgroundDrawable(new BarDrawable(view));
				view.findViewById(R.id.color_row).setVisibility(View.VISIBLE);

				final RoundButton paintColor = (RoundButton)view.findViewById(R.id.stroke_color);
				paintColor.setBorder(true);
				paintColor.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(final View view) {
						// Assigns the shared colorsView field, which later handleColorPanel calls
						// will show.
						colorsView = activity.getLayoutInflater().inflate(R.layout.colors, null);
						ViewParent parent = colorsView.getParent();
						if(parent != null){
							((ViewGroup)parent).removeView(colorsView);
						}

						DesignColorPickerDialog.setupView(activity, 
								activity.getLayoutInflater(),
								colorsView, 
								new ColorPickerView.OnColorChangeListener() {
									@Override
									public void colorChanging(int c) {
									}

									// Only the final pick is applied; each object gets a new solid
									// paint style carrying its old alpha.
									@Override
									public void colorChanged(int c) {
										setColor(c);
										paintColor.setBackgroundColor(c);

										GraphicsRenderer.redraw = true;
										Main.handler.sendEmptyMessage(2);
									}
								}, 
								new View.OnClickListener(){
									@Override
									public void onClick(View v) {
										dismissPopup();									
									}},
								getAverageColor(),
								false);

						int size = Main.res.getDimensionPixelSize(R.dimen.button_size);
						int margin = Main.res.getDimensionPixelSize(R.dimen.margin_medium);
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								size, size);
						params.setMargins(margin, 0, margin, 0);

						bind(activity, params, 
								colorsView.findViewById(R.id.eyedropper_button), 
								(ImageView)colorsView.findViewById(R.id.eyedropper_button), 
								getElement(180));

						popup(activity, colorsView, view);

					}
				});
				paintColor.setBackgroundColor(getAverageColor());

				// the size slider is relative: 50 is the pivot and it snaps back on release
				final TextView sizeSeekVal = (TextView)view.findViewById(R.id.stroke_size_seek_value);
				final CustomSeekBar sizeSeek = (CustomSeekBar)view.findViewById(R.id.stroke_size_seek);
				sizeSeek.setMax(100);
				sizeSeek.setMiddlePivot(true);
				UIManager.setSliderControl(
						activity, 
						sizeSeek, 
						new OnDisplayProgressValue(){
							@Override
							public String getDisplayValue(float progress) {
								return PaintManager.getSizeString(getAverageSize()/Camera.globalMatrix.mapRadius(1)).toString();
							}
						}, 
						new SeekBar.OnSeekBarChangeListener(){
							private float startSize;

							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								if(fromUser){
									// Relative size, as in the text settings: start 4, zoom 2 and
									// progress 60 give 9, floored at 0.
									float size = startSize+(progress-50)/Camera.getGlobalZoom();
									if(size < 0) size = 0;
									setSize(size);
									GraphicsRenderer.redraw = true;
									Main.handler.sendEmptyMessage(2);
								}
								sizeSeekVal.setText(PaintManager.getSizeString(getAverageSize()/Camera.globalMatrix.mapRadius(1)).toString());
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
								startSize = getAverageSize();
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
								seekBar.setProgress(50);
								Main.handler.sendEmptyMessage(2);
							}

						});
				sizeSeek.setProgress(50);

				final TextView opacitySeekVal = (TextView)view.findViewById(R.id.paint_opacity_seek_value);
				final CustomSeekBar opacitySeek = (CustomSeekBar)view.findViewById(R.id.paint_opacity_seek);
				opacitySeek.setMax(255);
				UIManager.setSliderControl(
						activity, 
						opacitySeek, 
						new OnDisplayProgressValue(){
							@Override
							public String getDisplayValue(float progress) {
								return ((int)(getAverageOpacity()/2.55f)+"");
							}
						},
						new SeekBar.OnSeekBarChangeListener(){
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								// Opacity is absolute, 0 to 255, and applied to every object's
								// paint only for user changes.
								if(fromUser){
									setOpacity(progress);
									opacitySeekVal.setText((int)(progress/2.55f)+"");
									GraphicsRenderer.redraw = true;
									Main.handler.sendEmptyMessage(2);
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {}

						});
				opacitySeek.setProgress(getAverageOpacity());

				// The dismiss listener is attached right after popup, so it lands on this popup's
				// frame.
				popup(activity, view, v);

				addPopupDismissListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// On close, the edited state is copied and one undo action is recorded
						// that swaps each object between its before and after copies with set,
						// sending message 203 afterwards.
						final List<DesignObject> newObjects = new ArrayList<DesignObject>();
						for(DesignObject o : objects){
							newObjects.add(o.copy());
						}

						CorrectionManager.add(new ActionManager.Action(0){
							@Override
							public void redo() {
								for(int i = 0; i < objects.size(); i++){
									objects.get(i).set(newObjects.get(i));
								}
								Main.handler.sendEmptyMessage(203);
							}

							@Override
							public void undo() {
								for(int i = 0; i < objects.size(); i++){
									objects.get(i).set(prevObjects.get(i));
								}
								Main.handler.sendEmptyMessage(203);
							}

						});

					}
				});

			}

			// Channel-wise integer mean, alpha dropped: pure red and pure blue give (127, 0, 127).
			private int getAverageColor(){
				int red = 0, green = 0, blue = 0;

				for(DesignObject o : objects){
					int c = o.getPaintStyle().getColor();
					red += Color.red(c);
					green += Color.green(c);
					blue += Color.blue(c);
				}

				int size = objects.size();
				red /= size;
				green /= size;
				blue /= size;
				return Color.rgb(red, green, blue);
			}

			// total is an int, so each addition is truncated: sizes 2.5 and 3.5 give 2 then 5, and
			// 5 over 2 in integer division gives 2.
			private float getAverageSize(){
				int total = 0;
				for(DesignObject o : objects){
					total += o.getSize();
				}
				return total/objects.size();
			}

			private int getAverageOpacity(){
				int total = 0;
				for(DesignObject o : objects){
					total += o.getPaintStyle().paint.getAlpha();
				}
				return total/objects.size();
			}

			// Replaces every object's paint style with a new solid style of the chosen color and
			// the object's previous alpha.
			private void setColor(int color){
				for(DesignObject o : objects){
					int opacity = o.getPaintStyle().paint.getAlpha();
					SolidPaintStyle pstyle = new SolidPaintStyle();
					pstyle.paint.setColor(color);
					pstyle.paint.setAlpha(opacity);
					o.setPaintStyle(pstyle);
				}
			}

			private void setSize(float size){
				for(DesignObject o : objects){
					o.setSize(size);
				}
			}

			private void setOpacity(int opacity){
				for(DesignObject o : objects){
					o.getPaintStyle().paint.setAlpha(opacity);
				}
			}

		});
		setPressAction(properties);
		((ImageView)options.findViewById(R.id.select_properties_image)).setColorFilter(ThemeManager.getIconColor());

		View editGeometry = options.findViewById(R.id.select_edit_button);
		editGeometry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the first selected object in the geometry editor (tool type 3); the button
				// is disabled below when nothing is selected.
				DesignObject object = SelectionManager.selection.get(0);
				ToolManager.setToolType(3);
				ToolManager.objectPickerTool.edit(object);

				SelectionManager.clear();
				GraphicsRenderer.rebuildEditStack = true;
				Main.handler.sendEmptyMessage(2);
				update(activity);
				dismissPopup();
			}
		});
		setPressAction(editGeometry);
		((ImageView)options.findViewById(R.id.select_edit_image)).setColorFilter(ThemeManager.getIconColor());

		View group = options.findViewById(R.id.select_group_button);
		group.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label below reads ungroup when the selection already is a group, group
				// otherwise.
				SelectionManager.group();

				SelectionManager.clear();
				GraphicsRenderer.rebuildEditStack = true;
				Main.handler.sendEmptyMessage(2);
				update(activity);
				dismissPopup();
			}
		});
		setPressAction(group);
		ImageView groupImage = ((ImageView)options.findViewById(R.id.select_group_image));
		groupImage.setColorFilter(ThemeManager.getIconColor());
		TextView groupText = (TextView)options.findViewById(R.id.select_group_text);
		if(SelectionManager.isGroup()){
			groupImage.setImageResource(R.drawable.ungroup);
			groupText.setText(Strings.get(R.string.ungroup));
		} else {
			groupImage.setImageResource(R.drawable.group);
			groupText.setText(Strings.get(R.string.group));
		}

		View delete = options.findViewById(R.id.select_delete_button);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectionManager.delete();

				SelectionManager.clear();
				GraphicsRenderer.rebuildEditStack = true;
				Main.handler.sendEmptyMessage(2);
				update(activity);
				dismissPopup();
			}
		});
		setPressAction(delete);
		((ImageView)options.findViewById(R.id.select_delete_image)).setColorFilter(ThemeManager.getIconColor());

		View combine = options.findViewById(R.id.select_combine_button);
		combine.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tool types 18, 16 and 17 are the combine, align and spacing modes whose bars
				// update shows.
				ToolManager.setToolType(18);
				update(activity);
				dismissPopup();
			}
		});
		setPressAction(combine);
		((ImageView)options.findViewById(R.id.select_combine_image)).setColorFilter(ThemeManager.getIconColor());

		View align = options.findViewById(R.id.align_button);
		align.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ToolManager.setToolType(16);
				update(activity);
				dismissPopup();
			}
		});
		setPressAction(align);
		((ImageView)options.findViewById(R.id.align_image)).setColorFilter(ThemeManager.getIconColor());

		View spacing = options.findViewById(R.id.spacing_button);
		spacing.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ToolManager.setToolType(17);
				update(activity);
				dismissPopup();
			}
		});
		setPressAction(spacing);
		((ImageView)options.findViewById(R.id.spacing_image)).setColorFilter(ThemeManager.getIconColor());

		View copy = options.findViewById(R.id.copy_button);
		copy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectionManager.copy();
				update(activity);
				dismissPopup();
			}
		});
		setPressAction(copy);
		((ImageView)options.findViewById(R.id.copy_image)).setColorFilter(ThemeManager.getIconColor());

		View cut = options.findViewById(R.id.cut_button);
		cut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectionManager.cut();
				update(activity);
				dismissPopup();
			}
		});
		setPressAction(cut);
		((ImageView)options.findViewById(R.id.cut_image)).setColorFilter(ThemeManager.getIconColor());

		View orderTop = options.findViewById(R.id.order_top_button);
		orderTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectionManager.moveToTop();
				update(activity);
				dismissPopup();
			}
		});
		setPressAction(orderTop);
		((ImageView)options.findViewById(R.id.order_top_image)).setColorFilter(ThemeManager.getIconColor());

		View orderBottom = options.findViewById(R.id.order_bottom_button);
		orderBottom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectionManager.moveToBottom();
				update(activity);
				dismissPopup();
			}
		});
		setPressAction(orderBottom);
		((ImageView)options.findViewById(R.id.order_bottom_image)).setColorFilter(ThemeManager.getIconColor());

		View transformButton = options.findViewById(R.id.select_transform_button);
		View transformTile = options.findViewById(R.id.select_transform_tile);
		View propertiesTile = options.findViewById(R.id.select_properties_tile);
		View groupTile = options.findViewById(R.id.select_group_tile);
		View editTile = options.findViewById(R.id.select_edit_tile);
		View deleteTile = options.findViewById(R.id.select_delete_tile);
		View combineTile = options.findViewById(R.id.select_combine_tile);
		View spacingTile = options.findViewById(R.id.spacing_tile);
		View alignTile = options.findViewById(R.id.align_tile);
		View copyTile = options.findViewById(R.id.copy_tile);
		View cutTile = options.findViewById(R.id.cut_tile);
		View orderTopTile = options.findViewById(R.id.order_top_tile);
		View orderBottomTile = options.findViewById(R.id.order_bottom_tile);

		// Spacing needs at least three objects; group, combine and align need two, except that
		// group stays enabled for a selected group; everything else needs one. A single selected
		// group thus has spacing, combine and align faded and the rest enabled.
		int selectionSize = SelectionManager.selection.size();
		if(selectionSize < 3){
			spacing.setEnabled(false);
			spacingTile.setAlpha(0.25f);
		} else {
			spacing.setEnabled(true);
			spacingTile.setAlpha(1);
		}
		if(selectionSize < 2){
			if(!SelectionManager.isGroup()){
				group.setEnabled(false);
				groupTile.setAlpha(0.25f);
			}

			combine.setEnabled(false);
			combineTile.setAlpha(0.25f);

			align.setEnabled(false);
			alignTile.setAlpha(0.25f);
		} else {
			if(!SelectionManager.isGroup()){
				group.setEnabled(true);
				groupTile.setAlpha(1);
			}

			combine.setEnabled(true);
			combineTile.setAlpha(1);

			align.setEnabled(true);
			alignTile.setAlpha(1);
		}
		if(selectionSize < 1){
			if(SelectionManager.isGroup()){
				group.setEnabled(false);
				groupTile.setAlpha(0.25f);
			}

			transformButton.setEnabled(false);
			transformTile.setAlpha(0.25f);

			properties.setEnabled(false);
			propertiesTile.setAlpha(0.25f);

			editGeometry.setEnabled(false);
			editTile.setAlpha(0.25f);

			delete.setEnabled(false);
			deleteTile.setAlpha(0.25f);

			copy.setEnabled(false);
			copyTile.setAlpha(0.25f);

			cut.setEnabled(false);
			cutTile.setAlpha(0.25f);

			orderTop.setEnabled(false);
			orderTopTile.setAlpha(0.25f);

			orderBottom.setEnabled(false);
			orderBottomTile.setAlpha(0.25f);
		} else {
			if(SelectionManager.isGroup()){
				group.setEnabled(true);
				groupTile.setAlpha(1);
			}

			transformButton.setEnabled(true);
			transformTile.setAlpha(1);

			editGeometry.setEnabled(true);
			editTile.setAlpha(1);

			properties.setEnabled(true);
			propertiesTile.setAlpha(1);

			delete.setEnabled(true);
			deleteTile.setAlpha(1);

			copy.setEnabled(true);
			copyTile.setAlpha(1);

			cut.setEnabled(true);
			cutTile.setAlpha(1);

			orderTop.setEnabled(true);
			orderTopTile.setAlpha(1);

			orderBottom.setEnabled(true);
			orderBottomTile.setAlpha(1);
		}

	}

	/**
	 * Shows the history bar only when undos plus redos reach 5; 3 undos and 1 redo total 4, so
	 * nothing happens. A pending fade and any running fade animation are cancelled first so the
	 * bar stays opaque, and the caller must run update for it to appear.
	 */
	protected void showHistoryBar() {

		if (ToolManager.tool.numberOfUndos() + ToolManager.tool.numberOfRedos() < 5) {
			return;
		}

		showHistoryBar = true;

		if (historyRunner != null) {
			historySeek.removeCallbacks(historyRunner);
		}

		Animation animation = historySeek.getAnimation();
		if (animation != null) {
			animation.cancel();
		}
		historySeek.setAlpha(1.0f);

		// Fades the history bar out once it has been idle for a while
		historyRunner = new Runnable() {
			@Override
			public void run() {
				if (showHistoryBar) {
					// While a rewind drag is in progress the bar stays shown; the runnable does
					// not repost itself, but releasing the history slider calls showHistoryBar
					// again.
					if (!GraphicsRenderer.rewind) {
						showHistoryBar = false;

						Animation fadeOut = new AlphaAnimation(1, 0);
						fadeOut.setDuration(800);
						fadeOut.setInterpolator(new DecelerateInterpolator(1));
						historySeek.startAnimation(fadeOut);

						Main.handler.sendEmptyMessage(10);
					}
				}
			}
		};

		historySeek.postDelayed(historyRunner, 2000);
	}

	/**
	 * Pops up the preloaded brushes panel anchored on the tool button. A view can have only one
	 * parent, so the panel is detached from any previous popup frame first; nothing happens until
	 * the preload has finished.
	 */
	private void handleBrushPanel(Activity activity) {
		if (brushesView == null) {
			return;
		}

		final View dialogView = brushesView;
		ViewParent parent = dialogView.getParent();
		if (parent != null) {
			((ViewGroup) parent).removeView(dialogView);
		}

		popup(activity, dialogView, tools);
		BrushPackManager.show(activity, dialogView, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissPopup();
			}
		});

	}

	/**
	 * Pops up the preloaded color panel anchored on the given view. The picker starts at the
	 * opaque form of the current paint color; live changes update paint and brush, and the final
	 * pick also repaints the color button. Nothing happens before the panel exists.
	 */
	protected void handleColorPanel(Activity activity, View view) {
		int initialColor = PaintManager.color;

		if (colorsView == null) {
			return;
		}

		final View dialogView = colorsView;
		ViewParent parent = dialogView.getParent();
		if (parent != null) {
			((ViewGroup) parent).removeView(dialogView);
		}

		DesignColorPickerDialog.setupView(activity, activity.getLayoutInflater(), dialogView,
				new ColorPickerView.OnColorChangeListener() {
			@Override
			public void colorChanged(int color) {
				PaintManager.color = color;

				colorButton.setBackgroundColor(PaintManager.color);

				if (GraphicsRenderer.brush != null) {
					GraphicsRenderer.brush.updateStrict();
					Main.handler.sendEmptyMessage(10);
				}

			}
			@Override
			public void colorChanging(int color) {
				PaintManager.color = color;
				if (GraphicsRenderer.brush != null) {
					GraphicsRenderer.brush.updateStrict();
					Main.handler.sendEmptyMessage(10);
				}

			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissPopup();
			}
		}, PaintManager.getOpaqueColor(initialColor), true);


		int size = Main.res.getDimensionPixelSize(R.dimen.button_size);
		int margin = Main.res.getDimensionPixelSize(R.dimen.margin_medium);
		RelativeLayout.LayoutParams candidateParams = new RelativeLayout.LayoutParams(size, size);
		candidateParams.setMargins(margin, 0, margin, 0);
		
		View candidateView = dialogView.findViewById(R.id.eyedropper_button);
		ImageView candidateImageView = (ImageView) dialogView.findViewById(R.id.eyedropper_button);
		// A new eyedropper element is created for each opening, so its active state is read at
		// bind time.
		SimpleElement element = getElement(180);

		bind(activity, candidateParams, candidateView, candidateImageView, element);

		popup(activity, dialogView, view);

	}

	/**
	 * Binds the transform options popup: the flips close it, while the 90-degree rotations leave
	 * it open for repeated presses.
	 */
	public void handleTransformOptions(Activity activity, View view) {

		View paramView = view.findViewById(R.id.transform_flip_vertical_button);
		setPressAction(paramView);
		paramView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				TransformFrame.flipVertical();
				dismissPopup();
				Main.handler.sendEmptyMessage(2);
			}
		});
		ImageView imageView = (ImageView)view.findViewById(R.id.transform_flip_vertical_image);
		imageView.setColorFilter(ThemeManager.getIconColor());

		paramView = view.findViewById(R.id.transform_flip_horizontal_button);
		setPressAction(paramView);
		paramView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				TransformFrame.flipHorizontal();
				dismissPopup();
				Main.handler.sendEmptyMessage(2);
			}
		});
		imageView = (ImageView)view.findViewById(R.id.transform_flip_horizontal_image);
		imageView.setColorFilter(ThemeManager.getIconColor());


		paramView = view.findViewById(R.id.transform_rotate_ccw_button);
		setPressAction(paramView);
		paramView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				TransformFrame.rotate90CCW();
				Main.handler.sendEmptyMessage(2);
			}
		});
		imageView = (ImageView)view.findViewById(R.id.transform_rotate_ccw_image);
		imageView.setColorFilter(ThemeManager.getIconColor());


		paramView = view.findViewById(R.id.transform_rotate_cw_button);
		setPressAction(paramView);
		paramView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				TransformFrame.rotate90CW();
				Main.handler.sendEmptyMessage(2);
			}
		});
		imageView = (ImageView)view.findViewById(R.id.transform_rotate_cw_image);
		imageView.setColorFilter(ThemeManager.getIconColor());

	}
	
	private void launchExportDialog(Activity activity) {
		ExportManager.export(activity);

	}

	/**
	 * Pops up the preloaded more panel anchored on the more button, then binds each element
	 * button; bind gives active elements a tile background, so the panel reflects current state
	 * each time it opens.
	 */
	protected void showMoreOptions(Activity activity) {
		final View container = moreView;
		if (moreView == null) {
			return;
		}

		final ShadowImageView anchor = more;
		ViewParent parent = container.getParent();
		if (parent != null) {
			((ViewGroup) parent).removeView(container);
		}

		popup(activity, container, anchor);

		int size = Main.res.getDimensionPixelSize(R.dimen.button_size);
		int margin = Main.res.getDimensionPixelSize(R.dimen.margin_medium);
		RelativeLayout.LayoutParams candidateParams = new RelativeLayout.LayoutParams(size, size);
		candidateParams.setMargins(margin, 0, margin, 0);

		// Shape tools
		bind(activity, candidateParams, container.findViewById(R.id.move_button),
				(ImageView) container.findViewById(R.id.move_image), getElement(116));
		bind(activity, candidateParams, container.findViewById(R.id.fill_button),
				(ImageView) container.findViewById(R.id.fill_image), getElement(101));
		bind(activity, candidateParams, container.findViewById(R.id.fill_gradient_button),
				(ImageView) container.findViewById(R.id.fill_gradient_image), getElement(105));
		bind(activity, candidateParams, container.findViewById(R.id.fill_pattern_button),
				(ImageView) container.findViewById(R.id.fill_pattern_image), getElement(106));
		bind(activity, candidateParams, container.findViewById(R.id.fill_transfer_button),
				(ImageView) container.findViewById(R.id.fill_transfer_image), getElement(107));
		bind(activity, candidateParams, container.findViewById(R.id.duplicate_button),
				(ImageView) container.findViewById(R.id.duplicate_image), getElement(114));
		bind(activity, candidateParams, container.findViewById(R.id.offset_button),
				(ImageView) container.findViewById(R.id.offset_image), getElement(115));
		bind(activity, candidateParams, container.findViewById(R.id.remove_segs_button),
				(ImageView) container.findViewById(R.id.remove_segs_image), getElement(111));
		bind(activity, candidateParams, container.findViewById(R.id.erase_objects_button),
				(ImageView) container.findViewById(R.id.erase_objects_image), getElement(112));
		bind(activity, candidateParams, container.findViewById(R.id.edit_button),
				(ImageView) container.findViewById(R.id.edit_image), getElement(113));
		bind(activity, candidateParams, container.findViewById(R.id.select_button),
				(ImageView) container.findViewById(R.id.select_image), getElement(102));
		bind(activity, candidateParams, container.findViewById(R.id.text_button),
				(ImageView) container.findViewById(R.id.text_image), getElement(103));

		// Symmetry
		bind(activity, candidateParams, container.findViewById(R.id.sym_x_button),
				(ImageView) container.findViewById(R.id.sym_x_image), getElement(120));
		bind(activity, candidateParams, container.findViewById(R.id.sym_y_button),
				(ImageView) container.findViewById(R.id.sym_y_image), getElement(121));
		bind(activity, candidateParams, container.findViewById(R.id.sym_r_button),
				(ImageView) container.findViewById(R.id.sym_r_image), getElement(122));
		bind(activity, candidateParams, container.findViewById(R.id.sym_k_button),
				(ImageView) container.findViewById(R.id.sym_k_image), getElement(123));

		// Guides
		bind(activity, candidateParams, container.findViewById(R.id.guide_lazy_button),
				(ImageView) container.findViewById(R.id.guide_lazy_image), getElement(131));
		bind(activity, candidateParams, container.findViewById(R.id.pen_button),
				(ImageView) container.findViewById(R.id.pen_image), getElement(130));

		// Drawing modes
		bind(activity, candidateParams, container.findViewById(R.id.mode_line_button),
				(ImageView) container.findViewById(R.id.mode_line_image), getElement(140));
		bind(activity, candidateParams, container.findViewById(R.id.mode_circle_button),
				(ImageView) container.findViewById(R.id.mode_circle_image), getElement(141));
		bind(activity, candidateParams, container.findViewById(R.id.mode_rect_button),
				(ImageView) container.findViewById(R.id.mode_rect_image), getElement(142));
		bind(activity, candidateParams, container.findViewById(R.id.mode_arc_button),
				(ImageView) container.findViewById(R.id.mode_arc_image), getElement(143));

		// Perspectives
		bind(activity, candidateParams, container.findViewById(R.id.perspective_one_button),
				(ImageView) container.findViewById(R.id.perspective_one_image), getElement(150));
		bind(activity, candidateParams, container.findViewById(R.id.perspective_two_button),
				(ImageView) container.findViewById(R.id.perspective_two_image), getElement(151));
		bind(activity, candidateParams, container.findViewById(R.id.perspective_three_button),
				(ImageView) container.findViewById(R.id.perspective_three_image), getElement(152));
		bind(activity, candidateParams, container.findViewById(R.id.perspective_five_button),
				(ImageView) container.findViewById(R.id.perspective_five_image), getElement(153));
		bind(activity, candidateParams, container.findViewById(R.id.perspective_iso_button),
				(ImageView) container.findViewById(R.id.perspective_iso_image), getElement(154));

		// Camera
		bind(activity, candidateParams, container.findViewById(R.id.crop_button),
				(ImageView) container.findViewById(R.id.crop_image), getElement(170));
		bind(activity, candidateParams, container.findViewById(R.id.reset_button),
				(ImageView) container.findViewById(R.id.reset_image), getElement(160));
		bind(activity, candidateParams, container.findViewById(R.id.flip_button),
				(ImageView) container.findViewById(R.id.flip_image), getElement(161));
		bind(activity, candidateParams, container.findViewById(R.id.camera_lock_button),
				(ImageView) container.findViewById(R.id.camera_lock_image), getElement(162));

		int iconColor = ThemeManager.getIconColor();
		ImageView left = (ImageView) container.findViewById(R.id.shapes_pager_hint_left);
		left.setColorFilter(iconColor);
		ImageView right = (ImageView) container.findViewById(R.id.shapes_pager_hint_right);
		right.setColorFilter(iconColor);
		HorizontalPager pager = (HorizontalPager) container.findViewById(R.id.shapes_pager);
		pager.setHintArrows(left, right);

		left = (ImageView) container.findViewById(R.id.perspectives_pager_hint_left);
		left.setColorFilter(iconColor);
		right = (ImageView) container.findViewById(R.id.perspectives_pager_hint_right);
		right.setColorFilter(iconColor);
		pager = (HorizontalPager) container.findViewById(R.id.perspectives_pager);
		pager.setHintArrows(left, right);
		
		// The reset icon is rotated to match the current camera orientation.
		ImageView resetIcon = (ImageView) container.findViewById(R.id.reset_image);
		if (resetIcon != null) {
			updateCameraResetIcon(resetIcon);
		}

	}
	
	/**
	 * Visibility of the top bar decides the direction of the toggle.
	 */
	public void toggleMenuBars(Activity activity) {
		if (topBar.getVisibility() == View.VISIBLE) {
			hideMenuBars(activity, false);
		} else {
			showMenuBars(activity, false);
		}
	}

	/**
	 * Shows the bars unless binding is in progress or the accept bar is visible. With ignoreToggle
	 * it only restores bars that hideMenuBars found showing. The toolbar appears only when
	 * useTools allows it, and the layers bar only if it was opened with the layers button.
	 */
	public void showMenuBars(Activity activity, boolean ignoreToggle) {
		if (bindingInterface == true) {
			return;
		}

		if (ignoreToggle) {
			if (!showBars) {
				return;
			}
		}

		if (acceptBar.getVisibility() == View.VISIBLE) {
			return;
		}

		if(useTools())toolBar.setVisibility(View.VISIBLE);
		if (showLayers) {

			layersBar.setVisibility(View.VISIBLE);
		}

		topBar.setVisibility(View.VISIBLE);
		historyBar.setVisibility(View.VISIBLE);
		menu.setVisibility(View.VISIBLE);
		menu.setImageResource(R.drawable.menu_hide_thin);

	}

	/**
	 * Hides the top bar, toolbar and layers bar, leaving the menu button to bring them back. With
	 * ignoreToggle it first records in showBars whether they were showing; nothing changes while
	 * the bars are already hidden or the accept bar is visible.
	 */
	public void hideMenuBars(Activity activity, boolean ignoreToggle) {
		if (bindingInterface == true) {
			return;
		}
		if (ignoreToggle) {
			// Remember whether the bars were showing so they can be restored later
			showBars = topBar.getVisibility() == View.VISIBLE;

			if (!showBars) {
				return;
			}
		}

		if (topBar.getVisibility() == View.GONE) {
			return;
		}

		if (acceptBar.getVisibility() == View.VISIBLE) {
			return;
		}

		topBar.setVisibility(View.GONE);
		toolBar.setVisibility(View.GONE);

		layersBar.setVisibility(View.GONE);

		menu.setVisibility(View.VISIBLE);
		menu.setImageResource(R.drawable.menu_show_thin);
	}

    /**
     * The central refresh, safe to call after any state change once bind has finished. It reads
     * tool type, selection, paint, history, purchase and guide state and sets visibility and tints
     * of the bars and buttons; showAcceptBar calls back into it, which ends because the accept bar
     * is then visible.
     */
    @Override
    public void update(Activity context) {
        if(bindingInterface) return;

        layers.setVisibility(View.VISIBLE);
        more.setVisibility(View.VISIBLE);

        // Visible background shows its color; hidden background shows the checkerboard on white.
        if (GraphicsRenderer.backgroundVisible) {
            backgroundImage.setImageBitmap(null);
            backgroundImage.setBackgroundColor(GraphicsRenderer.background);
        } else {
            backgroundImage.setImageBitmap(checkeredBitmap);
            backgroundImage.setBackgroundColor(Color.WHITE);
        }

        if(layersBar.getVisibility() == View.GONE) {
            layers.setImageResource(R.drawable.simple_layers);
        } else {
            layers.setImageResource(R.drawable.simple_layers_thin);
        }

        // Undo and redo become INVISIBLE rather than GONE, so the surrounding layout keeps its
        // space.
        if(!ToolManager.tool.hasUndos()) {
            undo.setVisibility(View.INVISIBLE);
        } else {
            undo.setVisibility(View.VISIBLE);
        }
        if(!ToolManager.tool.hasRedos()) {
            redo.setVisibility(View.INVISIBLE);
        } else {
            redo.setVisibility(View.VISIBLE);
        }
        // Their words come and go with them.
        ((View) undo.getParent()).setVisibility(undo.getVisibility());
        ((View) redo.getParent()).setVisibility(redo.getVisibility());

        int toolType = ToolManager.getToolType();
        // The selection bar shows for tool types 4 and 2 or any selection while no accept bar is
        // up; it is inflated once and rebound each refresh so enabled states follow the selection
        // size.
        if((toolType == 4 || !SelectionManager.isEmpty() || toolType == 2) && acceptBar.getVisibility() != View.VISIBLE) {
            if(mainContainerBottom.getChildCount() == 0) {
                View test = context.getLayoutInflater().inflate(R.layout.tools_selection, null);
                test.setBackgroundDrawable(new BarDrawable(test));
                mainContainerBottom.addView(test);

                HorizontalPager pager = (HorizontalPager) test.findViewById(R.id.selection_pager);
                ImageView left = (ImageView) test.findViewById(R.id.selection_pager_hint_left);
                left.setColorFilter(ThemeManager.getIconColor());
                ImageView right = (ImageView) test.findViewById(R.id.selection_pager_hint_right);
                right.setColorFilter(ThemeManager.getIconColor());
                pager.setHintArrows(left, right);
            }
            bindSelectionOptions(context, mainContainerBottom);
        } else {
            mainContainerBottom.removeAllViews();
        }

        // setupHistoryBar runs only when the slider was hidden, so its range reflects the history
        // at the moment it appears.
        if(showHistoryBar) {
            if(historySeek.getVisibility() == View.INVISIBLE) {
                setupHistoryBar(context);
            }
            historySeek.setVisibility(View.VISIBLE);
        } else {
            historySeek.setVisibility(View.INVISIBLE);
        }

        if(useTools() && topBar.getVisibility() == View.VISIBLE) {
            toolBar.setVisibility(View.VISIBLE);
        } else {
            toolBar.setVisibility(View.GONE);
        }

        // These tool types, or any object under edit, need the accept bar; it is opened through
        // showAcceptBar only when not already visible.
        if(toolType == 1 ||
                toolType == 16 ||
                toolType == 17 ||
                toolType == 18 ||
                toolType == 19 ||
                toolType == 12 ||
                toolType == 5 ||
                toolType == 13 ||
                toolType == 15 ||
                toolType == 22 ||
                ToolManager.tool.editObject != null) {
            if(acceptBar.getVisibility() != View.VISIBLE) {
                showAcceptBar(context);
            }
        } else {
            acceptBar.setVisibility(View.GONE);
        }

        if(acceptBar.getVisibility() == View.VISIBLE) {
            bottomAcceptBar.setVisibility(View.VISIBLE);
            accept.setVisibility(View.VISIBLE);
            cancel.setVisibility(View.VISIBLE);
        } else {
            accept.setVisibility(View.GONE);
            cancel.setVisibility(View.GONE);
            bottomAcceptBar.setVisibility(View.GONE);
        }

        // Crop is tool type 15; its bar shows the ratio and size text.
        if(toolType == 15) {
            cropRatiosBar.setVisibility(View.VISIBLE);
            updateCropBar(context);
        } else {
            cropRatiosBar.setVisibility(View.GONE);
        }

        // Without the essentials purchase the layers and more buttons are half transparent but
        // stay clickable.
        if(!PurchaseManager.hasEssentials()) {
            layers.setAlpha(0.5f);
            more.setAlpha(0.5f);
        } else {
            layers.setAlpha(1.0f);
            more.setAlpha(1.0f);
        }

        // Highlights the active transform mode; any mode other than 0, 1 or 2 highlights distort.
        if(toolType == 1) {
            toolsTransform.setVisibility(View.VISIBLE);
            if(TransformFrame.mode == 0) {
                transformFree.setColorFilter(ThemeManager.getActiveColor());
                transformScale.setColorFilter(ThemeManager.getInactiveColor());
                transformRotate.setColorFilter(ThemeManager.getInactiveColor());
                transformDistort.setColorFilter(ThemeManager.getInactiveColor());
            } else if(TransformFrame.mode == 1) {
                transformScale.setColorFilter(ThemeManager.getActiveColor());
                transformFree.setColorFilter(ThemeManager.getInactiveColor());
                transformRotate.setColorFilter(ThemeManager.getInactiveColor());
                transformDistort.setColorFilter(ThemeManager.getInactiveColor());
            } else if(TransformFrame.mode == 2) {
                transformRotate.setColorFilter(ThemeManager.getActiveColor());
                transformFree.setColorFilter(ThemeManager.getInactiveColor());
                transformScale.setColorFilter(ThemeManager.getInactiveColor());
                transformDistort.setColorFilter(ThemeManager.getInactiveColor());
            } else {
                transformDistort.setColorFilter(ThemeManager.getActiveColor());
                transformFree.setColorFilter(ThemeManager.getInactiveColor());
                transformScale.setColorFilter(ThemeManager.getInactiveColor());
                transformRotate.setColorFilter(ThemeManager.getInactiveColor());
            }
        } else {
            toolsTransform.setVisibility(View.GONE);
        }

        if(toolType == 16) {
            toolsAlign.setVisibility(View.VISIBLE);
        } else {
            toolsAlign.setVisibility(View.GONE);
        }

        if(toolType == 17) {
            toolsSpacing.setVisibility(View.VISIBLE);
        } else {
            toolsSpacing.setVisibility(View.GONE);
        }

        if(toolType == 18) {
            toolsCombine.setVisibility(View.VISIBLE);
            booleanCombine.setColorFilter(ThemeManager.getInactiveColor());
            booleanUnion.setColorFilter(ThemeManager.getInactiveColor());
            booleanIntersect.setColorFilter(ThemeManager.getInactiveColor());
            booleanSubtract.setColorFilter(ThemeManager.getInactiveColor());
            booleanSubtractReverse.setColorFilter(ThemeManager.getInactiveColor());
            booleanDifference.setColorFilter(ThemeManager.getInactiveColor());
            booleanCut.setColorFilter(ThemeManager.getInactiveColor());
            if(BooleanOp.type == 0) {
                booleanCombine.setColorFilter(ThemeManager.getActiveColor());
            } else if(BooleanOp.type == 1) {
                booleanUnion.setColorFilter(ThemeManager.getActiveColor());
            } else if(BooleanOp.type == 2) {
                booleanIntersect.setColorFilter(ThemeManager.getActiveColor());
            } else if(BooleanOp.type == 3) {
                booleanSubtract.setColorFilter(ThemeManager.getActiveColor());
            } else if(BooleanOp.type == 4) {
                booleanSubtractReverse.setColorFilter(ThemeManager.getActiveColor());
            } else if(BooleanOp.type == 5) {
                booleanDifference.setColorFilter(ThemeManager.getActiveColor());
            } else if(BooleanOp.type == 6) {
                booleanCut.setColorFilter(ThemeManager.getActiveColor());
            }
        } else {
            toolsCombine.setVisibility(View.GONE);
        }

        if(toolType == 19) {
            toolsText.setVisibility(View.VISIBLE);
            fontBar.setVisibility(View.VISIBLE);
            textFormatHorizontal.setColorFilter(ThemeManager.getInactiveColor());
            textFormatCircle.setColorFilter(ThemeManager.getInactiveColor());
            textFormatPath.setColorFilter(ThemeManager.getInactiveColor());
            textFormatVertical.setColorFilter(ThemeManager.getInactiveColor());
            if(TextManager.formatType == 0) {
                textFormatHorizontal.setColorFilter(ThemeManager.getActiveColor());
            } else if(TextManager.formatType == 2) {
                textFormatCircle.setColorFilter(ThemeManager.getActiveColor());
            } else if(TextManager.formatType == 3) {
                textFormatPath.setColorFilter(ThemeManager.getActiveColor());
            } else if(TextManager.formatType == 1) {
                textFormatVertical.setColorFilter(ThemeManager.getActiveColor());
            }
        } else {
            toolsText.setVisibility(View.GONE);
            fontBar.setVisibility(View.GONE);
        }

        // With tool type 21 the simplify bar appears only when an object is under edit; without
        // one its visibility is left unchanged.
        if(toolType == 21) {
            if(ToolManager.tool.editObject != null) {
                toolsSimplify.setVisibility(View.VISIBLE);
                simplifySeek.setProgress((int) (ToolManager.simplifyTool.amount*10));
                ToolManager.simplifyTool.updateText(simplifyText);
            }
        } else {
            toolsSimplify.setVisibility(View.GONE);
        }

        if(toolType == 21 || toolType == 1 || ToolManager.tool.editObject == null) {
            toolsEdit.setVisibility(View.GONE);
        } else {
            toolsEdit.setVisibility(View.VISIBLE);
        }

        // opacitySeek is null until the first toolbar inflation finishes; after that the toolbar
        // controls are synced from PaintManager, and the icons show select, erase or paint state.
        if(opacitySeek != null) {
            colorButton.setBackgroundColor(PaintManager.color);
            sizeSeek.setProgress((int) PaintManager.width);
            opacitySeek.setProgress(PaintManager.alpha);
            if (ToolManager.getToolType() == 4) {
                colorButton.setDrawable(null);
                colorButton.setBackgroundColor(PaintManager.color);
                tools.setColorFilter(ThemeManager.getInactiveColor());
                select.setColorFilter(ThemeManager.getActiveColor());
                eraser.setColorFilter(ThemeManager.getInactiveColor());
            } else if (GraphicsRenderer.erase) {
                colorButton.setDrawable(Main.res.getDrawable(R.drawable.paint_erase));
                // In the corners layout the main tool station always looks active and the two
                // icons swap, so it shows the eraser icon while erasing and the pen otherwise.
                if (toolbarPosition == 4) {
                    tools.setColorFilter(ThemeManager.getActiveColor());
                    eraser.setColorFilter(ThemeManager.getInactiveColor());

                    tools.setImageResource(R.drawable.brush_erase);
                    eraser.setImageResource(R.drawable.pen);
                } else {
                    tools.setColorFilter(ThemeManager.getInactiveColor());
                    select.setColorFilter(ThemeManager.getInactiveColor());
                    eraser.setColorFilter(ThemeManager.getActiveColor());
                }
            } else {
                colorButton.setDrawable(null);
                colorButton.setBackgroundColor(PaintManager.color);
                if (toolbarPosition == 4) {
                    tools.setColorFilter(ThemeManager.getActiveColor());
                    eraser.setColorFilter(ThemeManager.getInactiveColor());

                    tools.setImageResource(R.drawable.pen);
                    eraser.setImageResource(R.drawable.brush_erase);
                } else {
                    tools.setColorFilter(ThemeManager.getActiveColor());
                    select.setColorFilter(ThemeManager.getInactiveColor());
                    eraser.setColorFilter(ThemeManager.getInactiveColor());
                }
            }
        }

        // Adjustment options show for tool types 12, 13 and 5.
        if(toolType == 12 ||
                toolType == 13 ||
                toolType == 5) {
            adjustmentOptions.setVisibility(View.VISIBLE);
        } else {
            adjustmentOptions.setVisibility(View.GONE);
        }

        if(quickBar.getChildCount() == 0) {
            quickBar.setVisibility(View.GONE);
            quickBarContainer.setVisibility(View.GONE);
        } else {
            quickBar.setVisibility(View.VISIBLE);
            quickBarContainer.setVisibility(View.VISIBLE);
        }

        // Float views are shown only while both the toolbar and its color button are visible.
        if(toolBar != null && colorButton != null &&
                toolBar.getVisibility() == View.VISIBLE &&
                colorButton.getVisibility() == View.VISIBLE) {
            floatContainer.setVisibility(View.VISIBLE);
        } else {
            floatContainer.setVisibility(View.GONE);
        }

        LayersManager.rotateThumbs();

        updateHints(context);
    }

    /**
     * Rebuilds the edit bar from the object under edit, if any.
     */
    private void populateEditBar(Activity context) {
        if(ToolManager.tool.editObject != null) {
            toolsEdit.removeAllViews();
            ToolManager.tool.editObject.populateEditBar(context, toolsEdit, this);
        }
    }

    /**
     * Pairs each state test with an element id and icon: an active element is highlighted in the
     * quick bar or shown in the hint bar, and an inactive one is reset or removed. Ids match
     * getElement, so tapping a hint runs that element's action.
     */
    protected void updateHints(Activity context) {
        updateHint(context, SelectionManager.canPaste(), 210, R.drawable.clipboard);
        int toolType = ToolManager.getToolType();
        updateHint(context, toolType == 11, 101, R.drawable.bucket);
        updateHint(context, toolType == 14, 107, R.drawable.fill_transfer);
        updateHint(context, toolType == 10, 112, R.drawable.erase_objects);
        updateHint(context, toolType == 9, 111, R.drawable.remove_segments);
        updateHint(context, toolType == 3 || ToolManager.tool.editObject != null, 113, R.drawable.edit_path);
        updateHint(context, toolType == 2, 116, R.drawable.move);
        updateHint(context, toolType == 7, 114, R.drawable.edit_duplicate);
        updateHint(context, toolType == 8, 115, R.drawable.offset);

        updateHint(context, LazyFinger.active, 131, R.drawable.lazy_finger);

        updateHint(context, Symmetry.getType() == 2, 121, R.drawable.sym_y);
        updateHint(context, Symmetry.getType() == 1, 120, R.drawable.sym_x);
        updateHint(context, Symmetry.getType() == 4, 122, R.drawable.sym_r);
        updateHint(context, Symmetry.getType() == 5, 123, R.drawable.sym_k);

        updateHint(context, toolType == 0 &&
                ShapeManager.type == 1, 140, R.drawable.line);
        updateHint(context, toolType == 0 &&
                ShapeManager.type == 4, 141, R.drawable.shapes_circle);
        updateHint(context, toolType == 0 &&
                ShapeManager.type == 3, 142, R.drawable.rect);
        updateHint(context, toolType == 0 &&
                ShapeManager.type == 5, 130, R.drawable.quick_curve);
        updateHint(context, toolType == 0 &&
                ShapeManager.type == 6, 143, R.drawable.arc);

        // Perspective hints require a guide to exist and GuideLines.type 5 to 9, the values the
        // perspective elements set.
        updateHint(context, GuideLines.guide != null && GuideLines.type == 5, 150, R.drawable.perspective_1);
        updateHint(context, GuideLines.guide != null && GuideLines.type == 6, 151, R.drawable.perspective_2);
        updateHint(context, GuideLines.guide != null && GuideLines.type == 7, 152, R.drawable.perspective_3);
        updateHint(context, GuideLines.guide != null && GuideLines.type == 8, 153, R.drawable.perspective_5);
        updateHint(context, GuideLines.guide != null && GuideLines.type == 9, 154, R.drawable.perspective_iso);

        updateHint(context, Hand.lock, 162, R.drawable.camera_lock);

        updateHint(context, GraphicsRenderer.eyedropper, 180, R.drawable.eyedropper);

        updateCameraResetIcon();
    }

    /**
     * Rotate the icon to show the global rotation and camera rotation/flipping
     */
    public void updateCameraResetIcon() {
        // Tag 160 is the camera reset element's id; the icon is rotated only when that element is
        // in the quick bar.
        ImageView hint = (ImageView) quickBar.findViewWithTag(160);
        if( hint != null) {
            updateCameraResetIcon(hint);
        }
    }

    private void updateCameraResetIcon(View view) {
        // When the view is flipped the rotation is mirrored: global rotation 30 becomes -210, and
        // a camera rotation of 10 then gives -200.
        float rotation = Camera.getGlobalRotation();
        if(Camera.isGlobalFlipped()) rotation = -(rotation + 180);
        view.setRotation(rotation + Camera.getRotation());
    }

    /**
     * Highlights a hint icon in the quick bar.  If the quick bar doesn't hold it,
     * the icon is added to or removed from the hint bar instead
     */
    protected void updateHint(Activity context, boolean show, int id, int resource) {
        // Shown: a quick-bar icon gets the highlight color; otherwise a white tiled icon tagged
        // with the id is created once in the hint bar, its tap running the element's listener.
        // Hidden: a quick-bar icon returns to the icon color, or the hint is removed.
        if(show) {
            ImageView hint = (ImageView) quickBar.findViewWithTag(id);

            if(hint == null) {
                //Check the hint bar instead
                hint = (ImageView) hintBar.findViewWithTag(id);
                if(hint == null) {
                    hint = new ImageView(context);
                    hint.setImageResource(resource);
                    hint.setColorFilter(Color.WHITE);
                    hint.setTag(id);
                    hint.setBackgroundDrawable(new TileDrawable());

                    int buttonSize = (int) context.getResources().getDimension(R.dimen.button_size);
                    int margin = (int) context.getResources().getDimension(R.dimen.margin_small);
                    LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(buttonSize, buttonSize);
                    llparams.setMargins(margin, margin, margin, margin);

                    hint.setOnClickListener(getElement(id).getOnClickListener(context));

                    hintBar.addView(hint, llparams);
                }
            } else {
                hint.setColorFilter(ThemeManager.getHighlightColor());
            }
        } else {
            ImageView hint = (ImageView) quickBar.findViewWithTag(id);
            if(hint == null) {
                hint = (ImageView) hintBar.findViewWithTag(id);
                if(hint != null) {
                    hintBar.removeView(hint);
                }
            } else {
                hint.setColorFilter(ThemeManager.getIconColor());
            }
        }
    }

    /**
     * The toolbar shows only for tool types not in this list and only while no object is under
     * edit; the brush 0, select 4 and fill 11 keep it.
     */
    private boolean useTools() {
        int toolType = ToolManager.getToolType();
        return !(
                toolType == 1 ||
                        toolType == 19 ||
                        toolType == 12 ||
                        toolType == 13 ||
                        toolType == 5 ||
                        toolType == 3 ||
                        toolType == 7 ||
                        toolType == 9 ||
                        toolType == 10 ||
                        toolType == 14 ||
                        toolType == 15 ||
                        toolType == 2 ||
                        toolType == 16 ||
                        toolType == 17 ||
                        toolType == 18 ||
                        toolType == 21 ||
                        ToolManager.tool.editObject != null
        );
    }

    /**
     * Set the crop bar textviews to the current settings
     */
    private void updateCropBar(Activity context) {
        ((TextView) context.findViewById(R.id.crop_ratio_text)).setText(ToolManager.cropTool.getRatioString());
        // Width and height are shown as raw crop sizes, without the scale the edit dialogs apply;
        // both fields are disabled for an infinite crop, and the lock icon is tinted by the lock
        // state.
        TextView widthText = ((TextView) context.findViewById(R.id.crop_size_width_text));
        widthText.setText(((int) ToolManager.cropTool.getWidth())+"");
        TextView heightText = ((TextView) context.findViewById(R.id.crop_size_height_text));
        heightText.setText(((int) ToolManager.cropTool.getHeight())+"");
        widthText.setEnabled(!ToolManager.cropTool.infinite);
        heightText.setEnabled(!ToolManager.cropTool.infinite);
        if(ToolManager.cropTool.isLocked()) {
            cropLock.setColorFilter(ThemeManager.getActiveColor());
        } else {
            cropLock.setColorFilter(ThemeManager.getInactiveColor());
        }
    }

    /**
     * Shows the accept bar (cancel and accept buttons) and hides the layers bar and tool bar
     */
    protected void showAcceptBar(Activity context) {
        // The accept bar is made visible before update runs, so update keeps it and shows the
        // accept and cancel buttons; the edit bar is filled first for any object under edit.
        acceptBar.setVisibility(View.VISIBLE);
        layersBar.setVisibility(View.GONE);
        toolBar.setVisibility(View.GONE);
        populateEditBar(context);
        update(context);
    }

    /**
     * Updates the history seek bar with the correct values
     */
    private void setupHistoryBar(Activity context) {
        // Range equals all history steps and progress the undo count: 7 undos and 3 redos give max
        // 10 at 7, and dragging to 4 asks Rewinder for four steps. Touch-down sets the rewind
        // flag, which holds off the fade; release clears it, refreshes, restarts the fade and
        // schedules message 234.
        int redos = ToolManager.tool.numberOfRedos();
        int undos = ToolManager.tool.numberOfUndos();
        Rewinder.reset(undos);
        historySeek.setMax(redos+undos);
        historySeek.setProgress(undos);
        UIManager.setSliderControl(context, historySeek, null, new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    Rewinder.update(progress);
                    GraphicsRenderer.rewind = true;
                    Main.handler.sendEmptyMessage(2);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                GraphicsRenderer.rewind = true;
                Main.handler.sendEmptyMessage(2);
                showHistoryBar();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                GraphicsRenderer.rewind = false;
                update(context);
                Main.handler.sendEmptyMessage(2);
                showHistoryBar();
                LayersManager.getSelected().refreshThumb();
                Main.handler.sendEmptyMessageDelayed(234, 3000L);
            }
        });
    }
	
	/**
	 * Counts a layer's points on a background thread and writes the number into the given TextView
	 * on the main thread.
	 */
	private class GetLayerPointsTask extends AsyncTask<Void, Void, Integer>{
		
		private Layer layer;
		private TextView textView;

		public GetLayerPointsTask(Layer layer, TextView textView){
			this.layer = layer;
			this.textView = textView;
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			return layer.getNumberOfPoints();
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			textView.setText(""+result);
		}
	}
	
	/**
	 * Builds the options popup: file element buttons with ids 200 to 205, settings, help,
	 * community and store. The store button is relabelled during a trial and hidden when the
	 * master purchase is owned.
	 */
	protected void launchOptionsDialog(final Activity activity, View view){
		View options = activity.getLayoutInflater().inflate(R.layout.options_menu, null);
		
		int fullSize = Main.res.getDimensionPixelSize(R.dimen.button_size);
		int margin = Main.res.getDimensionPixelSize(R.dimen.margin_medium);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(fullSize, fullSize);
		params.setMargins(margin, 0, margin, 0);
		
		bind(activity, params,
			options.findViewById(R.id.new_project_button),
			(ImageView)options.findViewById(R.id.new_project_image),
			getElement(200));
		
		bind(activity, params,
			options.findViewById(R.id.import_button),
			(ImageView)options.findViewById(R.id.import_image),
			getElement(203));
		
		bind(activity, params,
			options.findViewById(R.id.share_button),
			(ImageView)options.findViewById(R.id.share_image),
			getElement(204));
		
		bind(activity, params,
			options.findViewById(R.id.export_button),
			(ImageView)options.findViewById(R.id.export_image),
			getElement(205));
		
		bind(activity, params,
			options.findViewById(R.id.save_button),
			(ImageView)options.findViewById(R.id.save_image),
			getElement(202));
		
		bind(activity, params,
			options.findViewById(R.id.open_button),
			(ImageView)options.findViewById(R.id.open_image),
			getElement(201));
		
		View settingsButton = options.findViewById(R.id.settings_button);
		setPressAction(settingsButton);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissPopup();
				Main.handler.sendEmptyMessage(204);
			}
		});
		settingsButton.setBackgroundResource(R.drawable.tile_button);
		((ImageView)options.findViewById(R.id.settings_image)).setColorFilter(ThemeManager.getIconColor());
		
		View helpButton = options.findViewById(R.id.help_button);
		setPressAction(helpButton);
		helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissPopup();
				Intent intent = new Intent(activity, ActivityClassroom.class);
				activity.startActivity(intent);
			}
		});
		helpButton.setBackgroundResource(R.drawable.tile_button);
		((ImageView)options.findViewById(R.id.help_image)).setColorFilter(ThemeManager.getIconColor());
		
		View commmunityButton = options.findViewById(R.id.community_button);
		setPressAction(commmunityButton);
		commmunityButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Demo users get the demo prompt; others get a two-entry menu to share the current
				// preview or view the online gallery.
				if(PurchaseManager.isDemoUser()){
					PurchaseManager.promptDemo(activity);
				}else {
					dismissPopup();
					
					List<MenuOption> options = new ArrayList<MenuOption>();
					
					final CustomDialog dialog = new CustomDialog(activity);
					
					options.add(new MenuOption(Strings.get(R.string.share_artwork), 0, R.drawable.image){
						@Override
						public void onClicked() {
							ShareManager.sendToInfiniteStudioAccount(activity,
								new File(FileManager.getFilePath(FileManager.getTempProjectPath(), "preview_full")));
							
							Main.handler.sendEmptyMessage(2);
							dialog.dismiss();
						}
					});
					
					options.add(new MenuOption(Strings.get(R.string.view_artwork), 1, R.drawable.uploads){
						@Override
						public void onClicked() {
							dialog.dismiss();
							Intent intent = new Intent(activity, ActivityOnlineGallery.class);
							activity.startActivity(intent);
						}
					});
					
					dialog.show();
					dialog.setOptions(options);
				}
				
			}
		});
		((ImageView)options.findViewById(R.id.community_image)).setColorFilter(ThemeManager.getIconColor());
		
		Button storeButton = (Button)options.findViewById(R.id.store_button);
		storeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissPopup();
				Intent intent = new Intent(activity, ActivityStore.class);
				activity.startActivity(intent);
			}
		});
		// The store button's background is tinted by multiplying with the theme blue.
		storeButton.getBackground().setColorFilter(
			activity.getResources().getColor(R.color.holo_blue), PorterDuff.Mode.MULTIPLY);
		
		if(PurchaseManager.inTrial()){
			storeButton.setText(Strings.get(R.string.trial_button));
		}else if(PurchaseManager.hasMaster()){
			storeButton.setVisibility(View.GONE);
		}
		
		popup(activity, options, view);
	}
	
	/**
	 * Builds the settings popup from sections that apply now: symmetry when a symmetry type is
	 * set, lazy finger when active, perspective when a perspective guide exists, the current
	 * tool's own settings, grid snap when the grid is on, and always the display section.
	 */
	protected void launchSettingsOptionsDialog(Activity activity, View view){
		View settings = activity.getLayoutInflater().inflate(R.layout.options_settings, null);
		
		ViewGroup container = (ViewGroup)settings.findViewById(R.id.settings_container);
		
		if(Symmetry.getType() != 0){
			container.addView(getSymmetrySettings(activity));
		}
		
		if(LazyFinger.active){
			View view2 = activity.getLayoutInflater().inflate(R.layout.settings_lazy, null);
			container.addView(view2);
			
			final TextView textView = (TextView)view2.findViewById(R.id.lazy_seek_value);
			textView.setText(""+LazyFinger.radius+"px");
			
			CustomSeekBar seekBar = (CustomSeekBar)view2.findViewById(R.id.lazy_seek);
			seekBar.setMax(100);
			UIManager.setSliderControl(activity, seekBar, null, new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Lazy radius is the raw progress, 0 to 100, shown in px.
					LazyFinger.radius = progress;
					textView.setText(""+LazyFinger.radius+"px");
				}
			});
			seekBar.setProgress(LazyFinger.radius);
			
			Switch toggleButton = (Switch)view2.findViewById(R.id.lazy_elastic_toggle);
			toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					LazyFinger.elastic = isChecked;
				}
			});
			toggleButton.setChecked(LazyFinger.elastic);
		}
		
		if(GuideLines.guide != null && GuideLines.isPerspectiveGuide()){
			container.addView(getPerspectiveSettings(activity));
		}
		
		ToolManager.populateSettings(activity, container);
		
		if(GridView.grid){
			View view2 = activity.getLayoutInflater().inflate(R.layout.settings_grid, null);
			container.addView(view2);
			
			RoundToggleButton toggleButton = (RoundToggleButton)view2.findViewById(R.id.grid_snap_toggle);
			toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					GridView.snap = isChecked;
				}
			});
			toggleButton.setChecked(GridView.snap);
		}
		
		View view3 = activity.getLayoutInflater().inflate(R.layout.settings_display, null);
		container.addView(view3);
		
		RoundToggleButton toggleButton = (RoundToggleButton)view3.findViewById(R.id.display_outlines_toggle);
		toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Outline mode turns off paint and turns on outlines and paths together, and the
				// reverse when unchecked.
				if(isChecked){
					DesignStroke.drawPaint = false;
					DesignStroke.drawOutlines = true;
					DesignStroke.drawPaths = true;
				}else {
					DesignStroke.drawPaint = true;
					DesignStroke.drawOutlines = false;
					DesignStroke.drawPaths = false;
				}
				GraphicsRenderer.redraw = true;
				Main.handler.sendEmptyMessage(2);
			}
		});
		toggleButton.setChecked(DesignStroke.drawOutlines);
		
		popup(activity, settings, view);
	}
	
	/**
	 * Layer options for the selected layer; nothing opens without one. The popup is shown first,
	 * the stroke count is filled in directly, and the point count arrives later from
	 * GetLayerPointsTask.
	 */
	public void showLayerOptions(final Activity activity, View view){
		final Layer layer = LayersManager.getSelected();
		if(layer==null) return;
		
		final View options = activity.getLayoutInflater().inflate(R.layout.options_layer, null);
		
		popup(activity, options, view);
		
		((TextView)options.findViewById(R.id.info_strokes)).setText(""+LayersManager.getSelected().objects.size());
		
		// counting points may be slow, so it runs off the UI thread
		TextView textView = (TextView)options.findViewById(R.id.info_points);
		// Runs on the thread pool executor so the count does not wait behind other AsyncTasks.
		new GetLayerPointsTask(layer, textView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		
		final TextView textView2 = (TextView)options.findViewById(R.id.opacity_seek_value);
		CustomSeekBar seekBar = (CustomSeekBar)options.findViewById(R.id.opacity_seek);
		UIManager.setSliderControl(activity, seekBar, null, new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				Main.handler.sendEmptyMessage(2);
				Main.handler.sendEmptyMessage(11);
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Layer opacity is a percentage: progress 75 gives 0.75.
				layer.opacity = progress/100f;
				textView2.setText(""+progress);
				Main.handler.sendEmptyMessage(2);
			}
		});
		seekBar.setProgress((int)(layer.opacity*100));
		
		int fullSize = Main.res.getDimensionPixelSize(R.dimen.button_size);
		int margin = Main.res.getDimensionPixelSize(R.dimen.margin_medium);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(fullSize, fullSize);
		params.setMargins(margin, 0, margin, 0);

		View visibilityButton = options.findViewById(R.id.visibility_button);
		visibilityButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				layer.visible = !layer.visible;
				updateVisibilityButton(activity, options, layer.visible);
				
				dismissPopup();
				Main.handler.sendEmptyMessage(2);
				Main.handler.sendEmptyMessage(11);
			}
		});
		setPressAction(visibilityButton);
		updateVisibilityButton(activity, options, layer.visible);
		((ImageView)options.findViewById(R.id.visibility_button_image)).setColorFilter(ThemeManager.getIconColor());
		
		View duplicateButton = options.findViewById(R.id.duplicate_button);
		duplicateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissPopup();
				LayersManager.duplicate();
				Main.handler.sendEmptyMessage(2);
			}
		});
		setPressAction(duplicateButton);
		((ImageView)options.findViewById(R.id.duplicate_button_image)).setColorFilter(ThemeManager.getIconColor());
		
		// The clear entry is element 251, the same action as the layers bar's clear button.
		bind(activity, params,
			options.findViewById(R.id.clear_button),
			(ImageView)options.findViewById(R.id.clear_button_image),
			getElement(251));
		
		View mergeDownButton = options.findViewById(R.id.merge_down_button);
		mergeDownButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LayersManager.mergeDown();
				dismissPopup();
				Main.handler.sendEmptyMessage(2);
			}
		});
		setPressAction(mergeDownButton);
		((ImageView)options.findViewById(R.id.merge_down_button_image)).setColorFilter(ThemeManager.getIconColor());
		
		View deleteButton = options.findViewById(R.id.delete_button);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissPopup();
				layer.promptDelete(activity);
			}
		});
		setPressAction(deleteButton);
		((ImageView)options.findViewById(R.id.delete_button_image)).setColorFilter(ThemeManager.getIconColor());
		
		ImageView moreButton = (ImageView)options.findViewById(R.id.layer_options_more);
		setPressAction(moreButton);
		moreButton.setColorFilter(ThemeManager.getIconColor());
		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(activity, "Not implemented", Toast.LENGTH_LONG).show();
			}
		});
		
	}
	
	/**
	 * Trace image options: opacity, visibility, transform, delete and vectorize.
	 * LayersManager.image is read directly, so a trace image must exist.
	 */
	public void showTraceOptions(final Activity activity, View view){
		final View options = activity.getLayoutInflater().inflate(R.layout.options_trace, null);
		
		final TextView textView = (TextView)options.findViewById(R.id.opacity_seek_value);
		CustomSeekBar seekBar = (CustomSeekBar)options.findViewById(R.id.opacity_seek);
		UIManager.setSliderControl(activity, seekBar, null, new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				Main.handler.sendEmptyMessage(2);
				Main.handler.sendEmptyMessage(206);
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				LayersManager.image.opacity = progress/100f;
				textView.setText(""+progress);
				Main.handler.sendEmptyMessage(2);
			}
		});
		seekBar.setProgress((int)(LayersManager.image.opacity*100));
		
		View visibilityButton = options.findViewById(R.id.visibility_button);
		visibilityButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LayersManager.image.visible = !LayersManager.image.visible;
				updateVisibilityButton(activity, options, LayersManager.image.visible);
				
				dismissPopup();
				Main.handler.sendEmptyMessage(2);
				Main.handler.sendEmptyMessage(206);
			}
		});
		setPressAction(visibilityButton);
		updateVisibilityButton(activity, options, LayersManager.image.visible);
		((ImageView)options.findViewById(R.id.visibility_button_image)).setColorFilter(ThemeManager.getIconColor());
		
		View transformButton = options.findViewById(R.id.transform_button);
		transformButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The trace image's points become the transform frame and the transform tool (type
				// 1) is switched on with transformImage set, so the frame applies to the image.
				ArrayList<Point> points = new ArrayList<Point>();
				LayersManager.image.populatePoints(points);
				TransformHelper.createFrame(points);
				ToolManager.setToolType(1);
				TransformTool.transformImage = true;
				
				dismissPopup();
				update(activity);
				Main.handler.sendEmptyMessage(2);
			}
		});
		setPressAction(transformButton);
		((ImageView)options.findViewById(R.id.transform_button_image)).setColorFilter(ThemeManager.getIconColor());
		
		View deleteButton = options.findViewById(R.id.delete_button);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The confirmation dialog is shown and the popup closes at once; only a yes clears
				// the trace image.
				final CustomDialog dialog = new CustomDialog(activity);
				dialog.show();
				dialog.setMessage(Strings.get(R.string.prompt_delete_photo));
				dialog.setPositiveButton(Strings.get(R.string.yes), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LayersManager.image = null;
						Main.handler.sendEmptyMessage(2);
						Main.handler.sendEmptyMessage(10);
						Main.handler.sendEmptyMessage(206);
					}
				});
				dialog.setNegativeButton(Strings.get(R.string.no), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
				
				dismissPopup();
			}
		});
		setPressAction(deleteButton);
		((ImageView)options.findViewById(R.id.delete_button_image)).setColorFilter(ThemeManager.getIconColor());
		
		Button vectorizeButton = (Button)options.findViewById(R.id.vectorize_button);
		vectorizeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showVectorizeOptions(activity, v);
			}
		});
		
		popup(activity, options, view);
	}
	
	/**
	 * Vectorize settings, gated on a purchase. Sliders map linearly: size 200 plus 100 per step up
	 * to 800, colors 2 plus progress up to 32, filter 1 plus progress up to 24, min points 0 to
	 * 16, expand 0 to 4, simplify tenths up to 5.0; each starts from the inverse mapping.
	 */
	public void showVectorizeOptions(Activity activity, View view) {
		if(PurchaseManager.hasVectorizeImage()) {
			View content = activity.getLayoutInflater().inflate(R.layout.options_vectorize, null);
			final TextView size_value = (TextView) content.findViewById(R.id.size_seek_value);
			CustomSeekBar size_bar = (CustomSeekBar) content.findViewById(R.id.size_seek);
			size_bar.setMax(6);
			UIManager.setSliderControl(activity, size_bar, null, new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					ImageVectorizer.targetSize = 200 + progress * 100;
					size_value.setText(""+ImageVectorizer.targetSize);
				}
			});
			size_bar.setProgress((ImageVectorizer.targetSize - 200)/100);
			
			final TextView colors_value = (TextView) content.findViewById(R.id.colors_seek_value);
			CustomSeekBar colors_bar = (CustomSeekBar) content.findViewById(R.id.colors_seek);
			colors_bar.setMax(30);
			UIManager.setSliderControl(activity, colors_bar, null, new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					ImageVectorizer.colors = 2 + progress;
					colors_value.setText(""+ImageVectorizer.colors);
				}
			});
			colors_bar.setProgress(ImageVectorizer.colors - 2);
			
			final TextView filter_points_value = (TextView) content.findViewById(R.id.filter_points_seek_value);
			CustomSeekBar filter_points_bar = (CustomSeekBar) content.findViewById(R.id.filter_points_seek);
			filter_points_bar.setMax(23);
			UIManager.setSliderControl(activity, filter_points_bar, null, new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					ImageVectorizer.filter = 1 + progress;
					filter_points_value.setText(""+ImageVectorizer.filter);
				}
			});
			filter_points_bar.setProgress(ImageVectorizer.filter - 1);
			
			final TextView min_points_value = (TextView) content.findViewById(R.id.min_points_seek_value);
			CustomSeekBar min_points_bar = (CustomSeekBar) content.findViewById(R.id.min_points_seek);
			min_points_bar.setMax(16);
			UIManager.setSliderControl(activity, min_points_bar, null, new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					ImageVectorizer.minPoints = progress;
					min_points_value.setText(""+ImageVectorizer.minPoints);
				}
			});
			min_points_bar.setProgress(ImageVectorizer.minPoints);
			
			final TextView expand_points_value = (TextView) content.findViewById(R.id.expand_points_seek_value);
			CustomSeekBar expand_points_bar = (CustomSeekBar) content.findViewById(R.id.expand_points_seek);
			expand_points_bar.setMax(4);
			UIManager.setSliderControl(activity, expand_points_bar, null, new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					ImageVectorizer.expand = progress;
					expand_points_value.setText(""+ImageVectorizer.expand);
				}
			});
			expand_points_bar.setProgress(ImageVectorizer.expand);
			
			final TextView simplify_value = (TextView) content.findViewById(R.id.simplify_seek_value);
			CustomSeekBar simplify_bar = (CustomSeekBar) content.findViewById(R.id.simplify_seek);
			simplify_bar.setMax(50);
			UIManager.setSliderControl(activity, simplify_bar, null, new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					ImageVectorizer.simplify = progress/10f;
					simplify_value.setText(""+ImageVectorizer.simplify);
				}
			});
			simplify_bar.setProgress((int)(ImageVectorizer.simplify*10));
			
			RoundToggleButton palette_toggle = (RoundToggleButton) content.findViewById(R.id.palette_toggle);
			palette_toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Vectorizer.addPalette = isChecked;
				}
			});
			palette_toggle.setChecked(Vectorizer.addPalette);

			final Spinner group_spinner = (Spinner) content.findViewById(R.id.group_spinner);
			// Same detach of the top popup's relayout listener as in the grid type spinner.
			group_spinner.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					final ViewGroup vg = hoverContainer;
					View view = vg.getChildAt(vg.getChildCount() - 1);
					Object object = view.getTag(-2);
					if(object != null) {
						ViewTreeObserver.OnGlobalLayoutListener listener = (ViewTreeObserver.OnGlobalLayoutListener) object;
						view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
					}
					return false;
				}
			});
			final String[] spinnerStrings = activity.getResources().
					getStringArray(R.array.vectorize_groups);
			group_spinner.setAdapter(new SpinnerIconAdapter(activity, spinnerStrings));
			group_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					Image.vectorizeGroupStyle = position;
					Main.handler.sendEmptyMessage(2);
				}
				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {}
			});
			group_spinner.setSelection(Image.vectorizeGroupStyle);
			
			Button vectorize_button = (Button) content.findViewById(R.id.vectorize_button);
			vectorize_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// All popups close before the trace layer's first object is cast to Image and
					// vectorized.
					dismissPopups();
					((Image) LayersManager.image.objects.get(0)).vectorize();
				}
			});
			
			popup(activity, content, view);
		} else {
			PurchaseManager.launchVectorizeImageDialog(activity);
		}
	}
	
	/**
	 * Visible shows the on icon, a hide label and a ripple; hidden shows the off icon, a show
	 * label and a plain tile background.
	 */
	protected void updateVisibilityButton(Activity activity, View visibility_button, boolean image_visibility) {
		View visibility_button_button = visibility_button.findViewById(R.id.visibility_button);
		ImageView visibility_button_image = (ImageView) visibility_button.findViewById(R.id.visibility_button_image);
		TextView visibility_button_text = (TextView) visibility_button.findViewById(R.id.visibility_button_text);
		if(image_visibility) {
			visibility_button_image.setImageResource(R.drawable.visibility_on);
			visibility_button_text.setText(Strings.get(R.string.hide));
			setPressAction(visibility_button_button);
		} else {
			visibility_button_image.setImageResource(R.drawable.visibility_off);
			visibility_button_text.setText(Strings.get(R.string.show));
			visibility_button_button.setBackgroundDrawable(new TileDrawable());
		}
	}
	
	/**
	 * Restricted popup anchored on a view.
	 */
	public void popup(Activity activity, View content, View source) {
		popup(activity, content, source, true);
	}

	/**
	 * A null source centres the popup on the screen with a zero-size anchor; otherwise the anchor
	 * is the source's screen rectangle.
	 */
	public void popup(Activity activity, final View content, View source, boolean restrict) {
		if(source == null) {
			popup(activity, content, Camera.screen_w/2, Camera.screen_h/2, 0, 0, new PanelDrawable(), restrict);
		} else {
			int[] location = new int[2];
			source.getLocationOnScreen(location);
			popup(activity, content, location[0], location[1], source.getWidth(), source.getHeight(), new PanelDrawable(), restrict);
		}
	}
	
	/**
	 * Wraps content in a full-size frame stacked on hoverContainer. A touch-down on the frame
	 * outside the content closes the top popup, while the content swallows its own touches. The
	 * frame keeps its relayout listener under tag -2 so dismissPopup can detach it, and
	 * restrictPopup runs once now and again after layout passes.
	 */
	public void popup(Activity activity, final View content, int x, int y, int width, int height, Drawable background, boolean restrict) {
		final FrameLayout faux_container = new FrameLayout(activity);
		faux_container.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));

		// From API 21 the content gets a rounded opaque theme background and elevation, and
		// clipping is turned off so the shadow is not cut; older versions use the given drawable.
		if(Build.VERSION.SDK_INT >= 21) {
			float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, Main.res.getDisplayMetrics());
			RoundRectShape shape = new RoundRectShape(new float[]{
					radius, radius, radius, radius,
					radius, radius, radius, radius
			}, null, null);
			ShapeDrawable shapeDrawable = new ShapeDrawable(shape);
			shapeDrawable.setTint(ColorUtils.getOpaqueColor(ThemeManager.getForegroundColor()));
			content.setBackgroundDrawable(shapeDrawable);

			content.setClipToOutline(false);
			content.setElevation(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, Main.res.getDisplayMetrics()));

			faux_container.setClipToPadding(false);
			faux_container.setClipChildren(false);
		} else {
			content.setBackgroundDrawable(background);
		}

		faux_container.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					dismissPopup();
					return true;
				}
				return false;
			}
		});
		content.setOnGenericMotionListener(new View.OnGenericMotionListener() {
			@Override
			public boolean onGenericMotion(View v, MotionEvent event) {
				return true;
			}
		});
		content.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		content.requestFocus();
		final ViewTreeObserver.OnGlobalLayoutListener layout = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				restrictPopup(faux_container, content, x, y, width, height, true);
			}
		};
		faux_container.setTag(-2, layout);
		faux_container.getViewTreeObserver().addOnGlobalLayoutListener(layout);
		faux_container.addView(content);
		
		//opens up on the view
		restrictPopup(faux_container, content, x, y, width, height, false);
		
		hoverContainer.addView(faux_container);
	}
	
	/**
	 * Places content centred on the anchor and kept inside hoverContainer. Container at the origin
	 * 1000 by 800, anchor at (900, 100) sized 100 by 50, content 300 by 200: the centre (950, 125)
	 * gives a corner of (800, 25), pulled left to 700 so it fits, final (700, 25).
	 */
	public void restrictPopup(View faux_container, final View content, final int x, final int y, final int width, final int height, boolean animate) {
		faux_container.measure( 
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT);
		
		int[] tmp = new int[2];
		hoverContainer.getLocationOnScreen(tmp);
		int view_x = tmp[0];
		int view_y = tmp[1];
		
		int cx = x + width/2 - view_x;
		int cy = y + height/2 - view_y;
		int content_width = content.getMeasuredWidth();
		int content_height = content.getMeasuredHeight();
		int hover_width = hoverContainer.getWidth();
		int hover_height = hoverContainer.getHeight();
		
		ViewGroup.LayoutParams params = content.getLayoutParams();
		int adj_width = Math.min(content_width, hover_width);
		int adj_height = Math.min(content_height, hover_height);
		// The content is capped to the container, and params are reassigned only when the size
		// changes, since setLayoutParams requests a new layout that would run this listener again.
		if(adj_width != params.width || adj_height != params.height) {
			params.width = adj_width;
			params.height = adj_height;
			content.setLayoutParams(params);
		}
		
		cx = -content_width/2 + cx;
		cy = -content_height/2 + cy;
		if(cx + content_width > hover_width) {
			cx = hover_width - content_width;
		} else if(x + cx < 0) {
			cx = -x;
		}
		if(cy + content_height > hover_height) {
			cy = hover_height - content_height;
		} else if(y + cy < 0) {
			cy = -y;
		}
		// Negative offsets are clamped to zero, so oversized content aligns to the container's top
		// left.
		cx = (cx < 0) ? 0 : cx;
		cy = (cy < 0) ? 0 : cy;
		
		if(content.getTranslationX() != cx || content.getTranslationY() != cy){
			content.setTranslationX(cx);
			content.setTranslationY(cy);
		}
	}
	
	/**
	 * Replaces the top popup: the new one is added before the old frame is removed directly, so
	 * the old frame's dismiss listener is not called.
	 */
	public void transformPopup(Activity activity, View content, View anchor) {
		//if popup exists pop off that level
		if(hoverContainer.getChildCount() > 0) {
			ViewGroup vg = (ViewGroup) hoverContainer.getChildAt(hoverContainer.getChildCount() - 1);
			popup(activity, content, anchor);
			hoverContainer.removeView(vg);
		} else {
			popup(activity, content, anchor);
		}
	}
	
	/**
	 * Attaches a callback to the current top popup, so call it right after popup; dismissPopup
	 * calls it with a null view.
	 */
	public void addPopupDismissListener(View.OnClickListener listener) {
		if(hoverContainer.getChildCount() > 0) {
			View view = hoverContainer.getChildAt(hoverContainer.getChildCount() - 1);
			view.setTag(-1, listener);
		}
	}
	
	public void removePopupDismissListener() {
		if(hoverContainer.getChildCount() > 0) {
			View view = hoverContainer.getChildAt(hoverContainer.getChildCount() - 1);
			view.setTag(-1, null);
		}
	}
	
	public void addFloatView(Activity activity, View view, int x, int y, int width, int height, Object tag) {
		addFloatView(activity, view, x, y, width, height, tag, new PanelDrawable());
	}

	/**
	 * Adds a non-modal view to floatContainer, positioned by the wrapper's padding around the
	 * anchor's centre and tagged for getFloatView; unlike restrictPopup the offsets are not
	 * clamped at zero.
	 */
	public void addFloatView(Activity activity, View view, int x, int y, int width, int height, Object tag, Drawable background) {
		final FrameLayout faux_container = new FrameLayout(activity);
		faux_container.setLayoutParams(new RelativeLayout.LayoutParams(-2, -2));
		
		view.setBackgroundDrawable(background);

		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		faux_container.addView(view);
		faux_container.measure( 
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT);
		
		int[] tmp = new int[2];
		floatContainer.getLocationOnScreen(tmp);
		int view_x = tmp[0];
		int view_y = tmp[1];
		
		int cx = x + width/2 - view_x;
		int cy = y + height/2 - view_y;
		int content_width = view.getMeasuredWidth();
		int content_height = view.getMeasuredHeight();
		int hover_width = floatContainer.getWidth();
		int hover_height = floatContainer.getHeight();
		
		cx = -content_width/2 + cx;
		cy = -content_height/2 + cy;
		if(cx + content_width > hover_width) {
			cx = hover_width - content_width;
		} else if(x + cx < 0) {
			cx = -x;
		}
		if(cy + content_height > hover_height) {
			cy = hover_height - content_height;
		} else if(y + cy < 0) {
			cy = -y;
		}
		faux_container.setPadding(cx, cy, 0, 0);
		
		faux_container.setTag(tag);
		floatContainer.addView(faux_container);
	}
	
	/**
	 * Both lookups return quietly before floatContainer is bound.
	 */
	public View getFloatView(Object tag) {
		if(floatContainer == null) return null;
		return floatContainer.findViewWithTag(tag);
	}
	
	public void removeFloatView(View view) {
		if(floatContainer == null) return;
		floatContainer.removeView(view);
	}
	
	/**
	 * A new corner-circle background is made on each show; updateFloatView casts floatRemove's
	 * background to that type, so showFloatRemove must run first.
	 */
	public void showFloatRemove() {
		floatRemove.setBackgroundDrawable(new CornerCircleDrawable(ThemeManager.getForegroundColor()));
		floatRemove.setVisibility(View.VISIBLE);
		((View) floatRemove.getParent()).setVisibility(View.VISIBLE);
	}

	public void hideFloatRemove() {
		floatRemove.setVisibility(View.GONE);
		((View) floatRemove.getParent()).setVisibility(View.GONE);
	}
	
	/**
	 * The remove target turns red while the point is over it and returns to the foreground color
	 * otherwise.
	 */
	public void updateFloatView(float x, float y) {
		CornerCircleDrawable d = (CornerCircleDrawable) floatRemove.getBackground();
		if(inFloatRemove(x, y)) {
			d.setColor(Colors.HOLO_RED);
		} else {
			d.setColor(ThemeManager.getForegroundColor());
		}
		d.invalidateSelf();
	}
	
	public boolean inFloatRemove(float x, float y) {
		Rect r = new Rect();
		floatRemove.getGlobalVisibleRect(r);
		// Screen coordinates, since getGlobalVisibleRect reports the visible area on screen.
		return r.contains((int)x, (int)y);
	}
	
	public void setDragFloatListener(View.OnDragListener listener) {
		floatContainer.setOnDragListener(listener);
	}
	
	/**
	 * Closes only the top popup: its relayout listener is detached, its dismiss callback runs with
	 * a null view, so callbacks must not use that argument, and the frame is removed.
	 */
	public void dismissPopup() {
		if(hoverContainer.getChildCount() > 0) {
			final ViewGroup vg = hoverContainer;
			View view = vg.getChildAt(vg.getChildCount() - 1);
			Object object = view.getTag(-2);
			ViewTreeObserver.OnGlobalLayoutListener listener = (ViewTreeObserver.OnGlobalLayoutListener) object;
			view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
					
			Object dismiss = view.getTag(-1);
			if(dismiss != null) {
				View.OnClickListener on_dismiss_listener = (View.OnClickListener) dismiss;
				on_dismiss_listener.onClick(null);
			}
			
			vg.removeView(view);
		}
	}
	
	/**
	 * Same steps as dismissPopup, repeated from the top until hoverContainer is empty.
	 */
	public void dismissPopups() {
		while(hoverContainer.getChildCount() > 0) {
			final ViewGroup vg = hoverContainer;
			View view = vg.getChildAt(vg.getChildCount() - 1);
			Object object = view.getTag(-2);
			ViewTreeObserver.OnGlobalLayoutListener listener = (ViewTreeObserver.OnGlobalLayoutListener) object;
			view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
					
			Object dismiss = view.getTag(-1);
			if(dismiss != null) {
				View.OnClickListener on_dismiss_listener = (View.OnClickListener) dismiss;
				on_dismiss_listener.onClick(null);
			}
			
			vg.removeView(view);
		}
	}

    /**
     * Gives a view the ripple background, focusability and hover tooltip. The ripple is set in a
     * posted runnable, so it replaces any background assigned later in the same main-thread pass,
     * and this touch listener replaces any touch listener set earlier; it returns false, so clicks
     * still fire.
     */
    @Override
    public void setPressAction(final View view) {
        view.getAlpha();
        view.setFocusable(true);
        final RippleDrawable ripple = new RippleDrawable();
        view.post(new Runnable() {
            @Override
            public void run() {
                view.setBackgroundDrawable(ripple);
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    ripple.setHotSpot(event.getX(), event.getY());
                }
                return false;
            }
        });
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    // On focus the ripple is centred on the view's pivot.
                    ripple.setHotSpot(v.getPivotX(), v.getPivotY());
                }
            }
        });
        view.setOnHoverListener(new View.OnHoverListener() {
            private static final int SHOW_TOOL_TIP = 5555;
            private Handler handler;
            @Override
            public boolean onHover(View v, MotionEvent event) {
                int[] state = ripple.getState();
                switch (event.getAction()) {
                    // Hover enter adds the hovered state and, when the view has a content
                    // description, schedules its tooltip 800 ms later.
                    case MotionEvent.ACTION_HOVER_ENTER:
                        int[] newState = new int[state.length + 1];
                        for(int i = 0; i < state.length; i++) {
                            newState[i] = state[i];
                        }
                        newState[state.length] = android.R.attr.state_hovered;
                        ripple.setHotSpot(view.getWidth() * 0.5f, view.getHeight() * 0.5f);
                        ripple.setState(newState);

                        if(view.getContentDescription() != null) {
                            handler = new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    if(msg.what == SHOW_TOOL_TIP) {
                                        ToolTips.show(view, view.getContentDescription());
                                    }
                                }
                            };
                            handler.sendEmptyMessageDelayed(SHOW_TOOL_TIP, 800);
                        }

                        break;
                    case MotionEvent.ACTION_HOVER_EXIT:
                        // Hover exit copies the entries before the last one, writing 0 in place of
                        // any hovered state among them, so [pressed, hovered] becomes [pressed];
                        // the pending tooltip is cancelled.
                        if(state.length > 0) {
                            newState = new int[state.length - 1];
                            for (int i = 0; i < state.length; i++) {
                                if (i == state.length - 1) {
                                    break;
                                }
                                if (state[i] != android.R.attr.state_hovered) {
                                    newState[i] = state[i];
                                }
                            }
                            ripple.setState(newState);
                        }
                        if(handler != null) {
                            handler.removeMessages(SHOW_TOOL_TIP);
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Styles a slider and wraps its listener. Every event is forwarded first; user changes then
     * show a value bubble above the thumb in seekPopupContainer, tagged with the bar so later
     * events move the same bubble, and release fades it out over 400 ms and removes it.
     */
    @Override
    public void setSliderControl(final Context context, final CustomSeekBar ctrl, final OnDisplayProgressValue displayProgressListener, final SeekBar.OnSeekBarChangeListener listener) {
        ctrl.setThumb(new KnobDrawable());

        // Padding on every side is half of 28 dp.
        int padding = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, Main.res.getDisplayMetrics()) / 2f);
        ctrl.setPadding(padding, padding, padding, padding);

        ctrl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        ctrl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(final SeekBar bar) {
                listener.onStopTrackingTouch(bar);
                final ViewGroup container = seekPopupContainer;
                final View controller = container.findViewWithTag(bar);
                if (controller != null) {
                    ValueAnimator animator = ValueAnimator.ofObject(new FloatEvaluator(), 1, 0);
                    animator.setDuration(400);
                    animator.setInterpolator(new AccelerateInterpolator(2f));
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float alpha = (Float) animation.getAnimatedValue();
                            controller.setAlpha(alpha);
                        }
                    });
                    animator.addListener(new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator animation) {
                        }
                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            container.removeView(controller);
                        }
                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }
                    });
                    animator.start();
                }
            }

            public void onStartTrackingTouch(SeekBar bar) {
                listener.onStartTrackingTouch(bar);
            }

            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                listener.onProgressChanged(bar, progress, fromUser);
                if(fromUser) {
                    final ViewGroup container = seekPopupContainer;
                    View controller = container.findViewWithTag(bar);

                    int[] location = new int[2];
                    bar.getLocationOnScreen(location);
                    boolean create = controller == null;
                    int buttonSize = Main.res.getDimensionPixelSize(R.dimen.button_size);
                    // The bubble is centred on the thumb, one button plus 10 percent above it,
                    // less the title bar: with a 48-pixel button, a thumb at y 200 and a 60-pixel
                    // title bar, y is 123 minus 60, 63. When that is negative the bubble goes
                    // below the thumb.
                    int x = ((int) (location[0] + ctrl.getThumbX())) - buttonSize/2;
                    int y = (int) ((int) (location[1] + ctrl.getThumbY() - buttonSize/2 - buttonSize*1.1f) - Camera.titleBarHeight);
                    if(y < 0) {
                        y = (int) (location[1] + ctrl.getThumbY() + buttonSize*1.1f);
                    }
                    if(create) {
                        controller = inflater.inflate(R.layout.seek_thumb_control, null);
                    }
                    controller.setTag(bar);
                    controller.setX(x);
                    controller.setY(y);

                    TextView text = (TextView) controller.findViewById(R.id.value);
                    if(displayProgressListener != null) {
                        // The display callback gets progress as a fraction of max. Without one, a
                        // middle-pivot slider with max 100 shows 75 as 50 and 25 as -50, and a
                        // plain slider shows the raw progress.
                        text.setText(displayProgressListener.getDisplayValue(ctrl.getProgress() / (float)ctrl.getMax()));
                    }
                    else {
                        float percent = ctrl.getProgress() / (float)ctrl.getMax();
                        if(ctrl.isMiddlePivot()) {
                            text.setText(((int)(2*(percent - 0.5) * ctrl.getMax())) + "");
                        }
                        else {
                            text.setText(((int)(percent * ctrl.getMax())) + "");
                        }
                    }
                    // The container is emptied when a new bubble is created, so only one slider's
                    // bubble shows at a time.
                    if(create) {
                        text.setBackgroundDrawable(new CircleDrawable(ThemeManager.getActiveColor()));
                        text.setTextColor(ThemeManager.getForegroundColor());
                        container.removeAllViews();
                        container.addView(controller);
                    }
                }
            }
        });
    }

    /**
     * Binds an element button in a popup: its click runs the element's action, a long-press can
     * drag it to the quick bar, and active elements get a tile background instead of the ripple.
     */
    private void bind(Activity activity, RelativeLayout.LayoutParams params, View button, ImageView icon, SimpleElement element) {
        button.setOnClickListener(element.getOnClickListener(activity));
        setDragListener(activity, button, element, params);
        icon.setColorFilter(ThemeManager.getIconColor());
        if (element.isElementActive())
            button.setBackgroundDrawable(new TileDrawable());
        else {
            setPressAction(button);
        }
    }
    /**
     * On tablets only, and only when the element is not already in the quick bar, a long-press
     * shows the bar, tags the button with the element id and starts a drag carrying the element as
     * local state, which quickBarContainer's drag listener accepts; the popup then closes.
     */
    private void setDragListener(final Activity activity, final View v, final SimpleElement element, final RelativeLayout.LayoutParams params) {
        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if(quickBar.findViewWithTag(element.getId()) == null && Main.res.getBoolean(R.bool.isTablet)) {
                    quickBar.setVisibility(View.VISIBLE);
                    quickBarContainer.setVisibility(View.VISIBLE);
                    Main.handler.sendEmptyMessage(2);
                    v.setTag(element.getId());
                    v.setBackgroundResource(R.drawable.tile);
                    ClipData data = ClipData.newPlainText("name", "fill");
                    v.startDrag(data, new View.DragShadowBuilder(v), element, 0);
                    quickBar.removeView(v);
                    dismissPopup();
                }
                return false;
            }
        });
    }
    /**
     * Long-press on a quick-bar icon. Because of operator precedence the first branch runs when
     * the icon is in the bar and its element is active, or on any non-tablet, and it only forwards
     * the long-press to an active element. Otherwise the icon is dragged out, removed and the bar
     * saved; a tablet icon of an inactive tool is thus dragged.
     */
    private void setDragListener(final Activity activity, final View v, final SimpleElement element, final ToolListener listener, final RelativeLayout.LayoutParams params) {
        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (quickBar.findViewWithTag(v.getTag()) != null && listener != null && listener.isActive() || !Main.res.getBoolean(R.bool.isTablet)) {
                    if (listener != null && listener.isActive())
                        listener.onLongClick(view);
                } else {
                    v.setBackgroundResource(R.drawable.tile);
                    ClipData data = ClipData.newPlainText("name", "fill");
                    v.startDrag(data, new View.DragShadowBuilder(v), element, 0);
                    quickBar.removeView(v);
                    try {
                        saveQuickBar();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }
        });
    }

    /**
     * Crop ratio popup: infinite sets the flag and sends message 2; the other buttons pass ratio
     * codes to the crop tool: custom -1, 1:1 0, 4:3 1, 3:2 2, 16:9 3 and 5:7 4.
     */
    protected void handleCropRatios(final Activity activity, View v) {
        View view = activity.getLayoutInflater().inflate(R.layout.options_crop_ratios, null);
        popup(activity, view, v);

        ImageView infiniteImage = (ImageView) view.findViewById(R.id.ratio_infinite_image);
        infiniteImage.setColorFilter(ThemeManager.getIconColor());
        View infiniteButton = view.findViewById(R.id.ratio_infinite_button);
        setPressAction(infiniteButton);
        infiniteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ToolManager.cropTool.infinite = true;
                updateCropBar(activity);
                Main.handler.sendEmptyMessage(2);
                dismissPopup();
            }
        });

        ImageView customImage = (ImageView) view.findViewById(R.id.ratio_custom_image);
        customImage.setColorFilter(ThemeManager.getIconColor());
        View customButton = view.findViewById(R.id.ratio_custom_button);
        setPressAction(customButton);
        customButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ToolManager.cropTool.setRatio(-1);
                updateCropBar(activity);
                dismissPopup();
            }
        });

        ImageView ratio_1_1_image = (ImageView) view.findViewById(R.id.ratio_1_1_image);
        ratio_1_1_image.setColorFilter(ThemeManager.getIconColor());
        View ratio_1_1_button = view.findViewById(R.id.ratio_1_1_button);
        setPressAction(ratio_1_1_button);
        ratio_1_1_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ToolManager.cropTool.setRatio(0);
                updateCropBar(activity);
                dismissPopup();
            }
        });

        ImageView ratio_4_3_image = (ImageView) view.findViewById(R.id.ratio_4_3_image);
        ratio_4_3_image.setColorFilter(ThemeManager.getIconColor());
        View ratio_4_3_button = view.findViewById(R.id.ratio_4_3_button);
        setPressAction(ratio_4_3_button);
        ratio_4_3_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ToolManager.cropTool.setRatio(1);
                updateCropBar(activity);
                dismissPopup();
            }
        });

        ImageView ratio_3_2_image = (ImageView) view.findViewById(R.id.ratio_3_2_image);
        ratio_3_2_image.setColorFilter(ThemeManager.getIconColor());
        View ratio_3_2_button = view.findViewById(R.id.ratio_3_2_button);
        setPressAction(ratio_3_2_button);
        ratio_3_2_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ToolManager.cropTool.setRatio(2);
                updateCropBar(activity);
                dismissPopup();
            }
        });

        ImageView ratio_5_7_image = (ImageView) view.findViewById(R.id.ratio_5_7_image);
        ratio_5_7_image.setColorFilter(ThemeManager.getIconColor());
        View ratio_5_7_button = view.findViewById(R.id.ratio_5_7_button);
        setPressAction(ratio_5_7_button);
        ratio_5_7_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ToolManager.cropTool.setRatio(4);
                updateCropBar(activity);
                dismissPopup();
            }
        });

        ImageView ratio_16_9_image = (ImageView) view.findViewById(R.id.ratio_16_9_image);
        ratio_16_9_image.setColorFilter(ThemeManager.getIconColor());
        View ratio_16_9_button = view.findViewById(R.id.ratio_16_9_button);
        setPressAction(ratio_16_9_button);
        ratio_16_9_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ToolManager.cropTool.setRatio(3);
                updateCropBar(activity);
                dismissPopup();
            }
        });
    }

    /**
     * Lets a quick-bar icon ask its element whether it is active and forward a long-press to it.
     */
    private interface ToolListener {
        void onLongClick(View view);
        boolean isActive();
    }

    /**
     * Returns true when the back press was handled. An open popup is closed first; otherwise a
     * tool other than the brush is cancelled through the cancel button, after which the accept bar
     * is hidden again and the bars restored. With the brush and no popup it returns false for the
     * caller to handle.
     */
    public boolean back(Activity activity) {
        //Dismiss Popup windows
        if(hoverContainer != null && hoverContainer.getChildCount() > 0) {
            dismissPopup();
            return true;
        }
        else if (ToolManager.getToolType() != 0) {
            cancel.callOnClick();
        }
        else return false;

        acceptBar.setVisibility(View.GONE);
        showMenuBars(activity, false);
        Main.handler.sendEmptyMessage(2);
        update(activity);
        return true;
    }

    /**
     * Returns a new element instance for each call, so elements hold no shared state; any id
     * without a case becomes NonExistentElement, which shows an error icon and a toast when
     * tapped.
     */
    private SimpleElement getElement(int id) {
        switch (id) {
            case 170:
                return new EditCropElement();
            case 180:
                return new EyedropperElement();
            case 140:
                return new ShapeLineElement();
            case 141:
                return new ShapeCircleElement();
            case 142:
                return new ShapeRectElement();
            case 143:
                return new ShapeArcElement();
            case 130:
                return new PenElement();
            case 131:
                return new GuideLazyElement();
            case 123:
                return new SymKaleidoElement();
            case 122:
                return new SymRadialElement();
            case 121:
                return new SymYElement();
            case 120:
                return new SymXElement();
            case 116:
                return new MoveElement();
            case 115:
                return new OffsetElement();
            case 114:
                return new DuplicateElement();
            case 113:
                return new EditElement();
            case 112:
                return new EraseObjectsElement();
            case 111:
                return new RemoveSegmentsElement();
            case 102:
                return new SelectElement();
            case 107:
                return new FillTransferElement();
            case 106:
                return new FillPatternElement();
            case 105:
                return new FillGradientElement();
            case 103:
                return new TextElement();
            case 101:
                return new FillElement();
            case 100:
                return new TransformElement();
            case 200:
                return new OptionsNewElement();
            case 201:
                return new OptionsOpenElement();
            case 202:
                return new OptionsSaveElement();
            case 203:
                return new OptionsImportElement();
            case 204:
                return new OptionsShareElement();
            case 205:
                return new OptionsExportElement();
            case 210:
                return new OptionsPasteElement();
            case 150:
                return new Perpective1Element();
            case 151:
                return new Perpective2Element();
            case 152:
                return new Perpective3Element();
            case 153:
                return new Perpective5Element();
            case 154:
                return new PerpectiveIsoElement();
            case 162:
                return new CameraLockElement();
            case 161:
                return new CameraFlipElement();
            case 160:
                return new CameraResetElement();
            case 251:
                return new LayerClearElement();
            case 300:
                return new SelectAllElement();
            case 301:
                return new SelectInvertElement();
            case 302:
                return new SelectClearElement();
        }
        return new NonExistentElement();
    }

    /**
     * Writes the quick bar's element ids to interface.json in the projects folder; the writer
     * wraps the stream and is closed in finally.
     */
    private void saveQuickBar() throws JSONException, IOException {
        JSONObject json = getQuickBarJSON();
        Writer writer = null;
        try {
            FileOutputStream stream = FileManager.getFileOutputStream(FileManager.getProjectsPath(), "interface.json");
            writer = new OutputStreamWriter(stream);
            writer.write(json.toString());
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Rebuilds the quick bar from interface.json, e.g. {"elements":[101,180]} gives fill then
     * eyedropper. A missing file leaves the bar empty; when getFile returns null the method
     * returns before the visibility step at its end.
     */
    private void loadQuickBar(Activity activity) throws JSONException, IOException {
        quickBar.removeAllViews();
        BufferedReader reader = null;
        try {
            FileInputStream stream = FileManager.getFile(FileManager.getProjectsPath(), "interface.json");
            if(stream == null) return;
            reader = new BufferedReader(new InputStreamReader(stream));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            JSONTokener tokener = new JSONTokener(builder.toString());
            JSONObject json = (JSONObject) tokener.nextValue();
            JSONArray array = json.getJSONArray("elements");
            for(int i = 0; i < array.length(); i++) {
                int id = array.getInt(i);
                View element = getElement(id).getView(activity);
                quickBar.addView(element);
            }
        } catch (FileNotFoundException e) {
            // no saved quick bar yet
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        if(quickBar.getChildCount() > 0) {
            quickBar.setVisibility(View.VISIBLE);
            quickBarContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Selects all objects after closing the top popup.
     */
    private class SelectAllElement extends SimpleElement {
        @Override
        public int getId() {
            return 300;
        }

        @Override
        public String getToolTip() {
            return Strings.get(R.string.select_all);
        }

        @Override
        public View.OnClickListener getOnClickListener(final Activity activity) {
            return new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismissPopup();
                    SelectionManager.selectAll();
                }
            };
        }
        @Override
        public int getResourceId() {
            return R.drawable.selection_all2;
        }
    }

    /**
     * Inverts the selection after closing the top popup.
     */
    private class SelectInvertElement extends SimpleElement {
        @Override
        public int getId() {
            return 301;
        }

        @Override
        public String getToolTip() {
            return Strings.get(R.string.invert);
        }
        @Override
        public View.OnClickListener getOnClickListener(final Activity activity) {
            return new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismissPopup();
                    SelectionManager.invert();
                }
            };
        }
        @Override
        public int getResourceId() {
            return R.drawable.selection_invert3;
        }
    }

    /**
     * Clears the selection after closing the top popup.
     */
    private class SelectClearElement extends SimpleElement {
        @Override
        public int getId() {
            return 302;
        }

        @Override
        public String getToolTip() {
            return Strings.get(R.string.clear);
        }
        @Override
        public View.OnClickListener getOnClickListener(final Activity activity) {
            return new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismissPopup();
                    SelectionManager.clear();
                }
            };
        }
        @Override
        public int getResourceId() {
            return R.drawable.selection_clear2;
        }
    }

    /**
     * Clears the selected layer, passing true as LayersManager.clear's flag; the undo long-press
     * path passes false.
     */
    private class LayerClearElement extends SimpleElement {
        @Override
        public int getId() {
            return 251;
        }

        @Override
        public String getToolTip() {
            return Strings.get(R.string.clear);
        }

        @Override
        public View.OnClickListener getOnClickListener(final Activity activity) {
            return new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismissPopup();
                    LayersManager.clear(LayersManager.getSelected(), true);
                    Main.handler.sendEmptyMessage(2);
                }
            };
        }

        @Override
        public int getResourceId() {
            return R.drawable.clear;
        }
    }

    /**
     * Pastes from SelectionManager and refreshes; update shows this element as a hint while a
     * paste is possible.
     */
    private class OptionsPasteElement extends SimpleElement {

        @Override
        public int getId() {
            return 210;
        }

        @Override
        public String getToolTip() {
            return Strings.get(R.string.paste);
        }

        @Override
        public View.OnClickListener getOnClickListener(final Activity activity) {
            return new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    SelectionManager.paste();
                    SimpleUI.this.update(activity);
                    Main.handler.sendEmptyMessage(2);
                }
            };
        }

        @Override
        public int getResourceId() {
            return R.drawable.export;
        }
    }

    /**
     * Closes the popup and starts the export.
     */
    private class OptionsExportElement extends SimpleElement {

        @Override
        public int getId() {
            return 205;
        }

        @Override
        public String getToolTip() {
            return Strings.get(R.string.export);
        }

        @Override
        public View.OnClickListener getOnClickListener(final Activity activity) {
            return new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismissPopup();
                    launchExportDialog(activity);
                }
            };
        }

        @Override
        public int getResourceId() {
            return R.drawable.export;
        }
    }

    private class OptionsShareElement extends SimpleElement {

        @Override
        public int getId() {
            return 204;
        }

        @Override
        public String getToolTip() {
            return Strings.get(R.string.share);
        }

        @Override
        public View.OnClickListener getOnClickListener(final Activity activity) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Demo users get the demo prompt; others share the project and the popup
                    // closes.
                    if(!PurchaseManager.isDemoUser()) {
                        ExportManager.share(activity);
                        dismissPopup();
                    }
                    else {
                        PurchaseManager.promptDemo(activity);
                    }
                }
            };
        }

        @Override
        public int getResourceId() {
            return R.drawable.share;
        }
    }
	private class OptionsOpenElement extends SimpleElement {

		@Override
		public int getId() {
			return 201;
		}

        @Override
        public int getResourceId() {
            return R.drawable.folder;
        }

        @Override
		public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Demo users get the demo prompt; others close the popup and send message 207.
					if (PurchaseManager.isDemoUser()) {
						PurchaseManager.promptDemo(activity);
					} else {
						dismissPopup();
						Main.handler.sendEmptyMessage(207);
					}
				}
            };
		}

		@Override
		public String getToolTip() {
			return Strings.get(R.string.open);
		}
    }

	/**
	 * Toggles the selection tool between type 4 and the brush.
	 */
	private class SelectElement extends SimpleElement {

		@Override
		public void handleLongClick(View view) {

		}

		public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				public void onClick(View v) {
					if(ToolManager.getToolType() == 4) {
						ToolManager.setToolType(0);
					} else {
						ToolManager.setToolType(4);
					}
					update(activity);
					dismissPopup();
				}
			};
		}

		public boolean isElementActive() {
			return ToolManager.getToolType() == 4;
		}

		public int getId() {
			return 102;
		}

		public String getToolTip() {
			return Strings.get(R.string.selection);
		}

		public int getResourceId() {
			return R.drawable.selection_tools;
		}

	}

	/**
	 * Toggles the bucket fill between tool type 11 and the brush.
	 */
	private class FillElement extends SimpleElement {

		@Override
		public void handleLongClick(View view) {

		}

		public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				public void onClick(View v) {
					if(ToolManager.getToolType() == 11) {
						ToolManager.setToolType(0);
					} else {
						ToolManager.setToolType(11);
					}
					dismissPopup();
					update(activity);
				}
			};
		}

		public boolean isElementActive() {
			return ToolManager.getToolType() == 11;
		}

		public int getId() {
			return 101;
		}

		public String getToolTip() {
			return Strings.get(R.string.fill);
		}

		public int getResourceId() {
			return R.drawable.bucket;
		}

	}

    /**
     * Collects each quick-bar child's tag, the integer id set by SimpleElement.getView, in bar
     * order; three icons give {"elements":[101,180,116]}.
     */
    private JSONObject getQuickBarJSON() throws JSONException {
		JSONObject result = new JSONObject();
		JSONArray items = new JSONArray();
		for (int i = 0; i < quickBar.getChildCount(); i++) {
			View child = quickBar.getChildAt(i);
			items.put(child.getTag());
		}
		result.put("elements", items);
		return result;
	}

    /**
     * A popup is showing whenever hoverContainer has any child.
     */
    @Override
    public boolean isPopupShowing() {
        return hoverContainer != null && hoverContainer.getChildCount() > 0;
    }

    @Override
    public ViewGroup getHoverContainer() {
        return hoverContainer;
    }

    @Override
    public List<KeyCommandGroup> getDefaultKeyCommandGroups(final Activity activity) {
        List<KeyCommandGroup> groups = new ArrayList<>();

        KeyCommandGroup options = new KeyCommandGroup(Strings.get(R.string.options));
        groups.add(options);
        options.add(new KeyCommand(KeyEvent.KEYCODE_N, true, false, false, getShortcutAction(activity, 0), Strings.get(R.string.new_string)));
        options.add(new KeyCommand(KeyEvent.KEYCODE_O, true, false, false, getShortcutAction(activity, 1), Strings.get(R.string.open)));
        options.add(new KeyCommand(KeyEvent.KEYCODE_S, true, false, false, getShortcutAction(activity, 2), Strings.get(R.string.save)));

        KeyCommandGroup tools = new KeyCommandGroup(Strings.get(R.string.tools));
        groups.add(tools);
        tools.add(new KeyCommand(KeyEvent.KEYCODE_V, false, false, false, getShortcutAction(activity, 10), Strings.get(R.string.transform)));
        tools.add(new KeyCommand(KeyEvent.KEYCODE_F, false, false, false, getShortcutAction(activity, 11), Strings.get(R.string.fill)));
        tools.add(new KeyCommand(KeyEvent.KEYCODE_G, false, false, false, getShortcutAction(activity, 12), Strings.get(R.string.gradient)));
        tools.add(new KeyCommand(KeyEvent.KEYCODE_P, false, false, false, getShortcutAction(activity, 13), Strings.get(R.string.pen)));
        tools.add(new KeyCommand(KeyEvent.KEYCODE_I, false, false, false, getShortcutAction(activity, 14), Strings.get(R.string.eyedropper)));

        KeyCommandGroup selection = new KeyCommandGroup(Strings.get(R.string.selection));
        groups.add(selection);
        selection.add(new KeyCommand(KeyEvent.KEYCODE_L, false, false, false, getShortcutAction(activity, 30), Strings.get(R.string.selection)));
        selection.add(new KeyCommand(KeyEvent.KEYCODE_I, true, false, true, getShortcutAction(activity, 34), Strings.get(R.string.invert)));

        KeyCommandGroup menus = new KeyCommandGroup(Strings.get(R.string.menus));
        groups.add(menus);
        menus.add(new KeyCommand(KeyEvent.KEYCODE_C, false, false, false, getShortcutAction(activity, 40), Strings.get(R.string.color)));
        menus.add(new KeyCommand(KeyEvent.KEYCODE_T, false, false, false, getShortcutAction(activity, 41), Strings.get(R.string.tools)));

        KeyCommandGroup actions = new KeyCommandGroup(Strings.get(R.string.actions));
        groups.add(actions);
        actions.add(new KeyCommand(KeyEvent.KEYCODE_Z, true, false, false, getShortcutAction(activity, 50), Strings.get(R.string.undo)));
        actions.add(new KeyCommand(KeyEvent.KEYCODE_Z, true, false, true, getShortcutAction(activity, 51), Strings.get(R.string.redo)));
        actions.add(new KeyCommand(KeyEvent.KEYCODE_0, true, false, true, getShortcutAction(activity, 52), Strings.get(R.string.fit_screen)));

        KeyCommandGroup paint = new KeyCommandGroup(Strings.get(R.string.paint));
        groups.add(paint);
        paint.add(new KeyCommand(KeyEvent.KEYCODE_B, false, false, false, getShortcutAction(activity, 60), Strings.get(R.string.brush)));
        paint.add(new KeyCommand(KeyEvent.KEYCODE_E, false, false, false, getShortcutAction(activity, 62), Strings.get(R.string.erase)));
        paint.add(new KeyCommand(KeyEvent.KEYCODE_F7, false, false, false, getShortcutAction(activity, 64), Strings.get(R.string.layers)));

        KeyCommandGroup quickAccess = new KeyCommandGroup(null);
        groups.add(quickAccess);
        quickAccess.add(new KeyCommand(KeyEvent.KEYCODE_LEFT_BRACKET, false, false, false, getShortcutAction(activity, 70), null));
        quickAccess.add(new KeyCommand(KeyEvent.KEYCODE_RIGHT_BRACKET, false, false, false, getShortcutAction(activity, 71), null));
        quickAccess.add(new KeyCommand(KeyEvent.KEYCODE_TAB, false, false, false, getShortcutAction(activity, 72), null));
        quickAccess.add(new KeyCommand(KeyEvent.KEYCODE_ESCAPE, false, false, false, getShortcutAction(activity, 73), null));
        quickAccess.add(new KeyCommand(KeyEvent.KEYCODE_ENTER, false, false, false, getShortcutAction(activity, 74), null));

        return groups;
    }

    @Override
    protected KeyCommand.Action getShortcutAction(final Activity activity, final int id) {
        switch (id) {
            case 0: {
                return new KeyCommand.Action() {
                    @Override
                    public int id() {
                        return id;
                    }

                    @Override
                    public void fire() {
                        new SimpleUI.OptionsNewElement().getOnClickListener(activity).onClick(options);
                    }
                };
            }
            case 1: {
                return new KeyCommand.Action() {
                    @Override
                    public int id() {
                        return id;
                    }

                    @Override
                    public void fire() {
                        new SimpleUI.OptionsOpenElement().getOnClickListener(activity).onClick(options);
                    }
                };
            }
            case 2: {
                return new KeyCommand.Action() {
                    @Override
                    public int id() {
                        return id;
                    }

                    @Override
                    public void fire() {
                        new SimpleUI.OptionsSaveElement().getOnClickListener(activity).onClick(options);
                    }
                };
            }
            case 10: {
                return new KeyCommand.Action() {
                    @Override
                    public int id() {
                        return id;
                    }

                    @Override
                    public void fire() {
                        new SimpleUI.TransformElement().getOnClickListener(activity).onClick(hoverContainer);
                    }
                };
            }
            case 11: {
                return new KeyCommand.Action() {
                    @Override
                    public int id() {
                        return id;
                    }

                    @Override
                    public void fire() {
                        new SimpleUI.FillElement().getOnClickListener(activity).onClick(hoverContainer);
                    }
                };
            }
            case 12: {
                return new KeyCommand.Action() {
                    @Override
                    public int id() {
                        return id;
                    }

                    @Override
                    public void fire() {
                        new SimpleUI.FillGradientElement().getOnClickListener(activity).onClick(hoverContainer);
                    }
                };
            }
            case 13: {
                return new KeyCommand.Action() {
                    @Override
                    public int id() {
                        return id;
                    }

                    @Override
                    public void fire() {
                        new SimpleUI.PenElement().getOnClickListener(activity).onClick(hoverContainer);
                    }
                };
            }
            case 14: {
                return new KeyCommand.Action() {
                    @Override
                    public int id() {
                        return id;
                    }

                    @Override
                    public void fire() {
                        new SimpleUI.EyedropperElement().getOnClickListener(activity).onClick(hoverContainer);
                    }
                };
            }
            case 30: {
                return new KeyCommand.Action() {
                    @Override
                    public int id() {
                        return id;
                    }

                    @Override
                    public void fire() {
                        new SimpleUI.SelectElement().getOnClickListener(activity).onClick(hoverContainer);
                    }
                };
            }
            case 34: {
                return new KeyCommand.Action() {
                    @Override
                    public int id() {
                        return id;
                    }

                    @Override
                    public void fire() {
                        new SimpleUI.SelectInvertElement().getOnClickListener(activity).onClick(hoverContainer);
                    }
                };
            }
            case 40: {
                return new KeyCommand.Action() {
                    @Override
                    public int id() {
                        return id;
                    }

                    @Override
                    public void fire() {
                        // switch back to the brush and leave erase mode before opening the color panel
                        if (ToolManager.getToolType() != 0) {
                            // Clears erase mode before the color panel, like tapping the color
                            // button, and also returns another tool to the brush.
                            ToolManager.setToolType(0);
                            GraphicsRenderer.erase = false;
                        } else if (GraphicsRenderer.erase) {
                            GraphicsRenderer.erase = false;
                        }
                        handleColorPanel(activity, colorButton);
                    }
                };
            }
            case 41: {
                return new KeyCommand.Action() {
                    @Override
                    public int id() {
                        return id;
                    }

                    @Override
                    public void fire() {
                        // Clicks the more button, so the essentials check applies exactly as for a
                        // tap.
                        more.performClick();
                    }
                };
            }
            case 42: {
                return new KeyCommand.Action() {
                    @Override
                    public int id() {
                        return id;
                    }

                    @Override
                    public void fire() {
                        more.callOnClick();
                    }
                };
            }
            case 50: {
                return new KeyCommand.Action() {
                    @Override
                    public int id() {
                        return id;
                    }

                    @Override
                    public void fire() {
                        // Undo and redo reuse the buttons' click listeners, so history checks and
                        // the history bar behave as for taps.
                        undo.callOnClick();
                    }
                };
            }
            case 51: {
                return new KeyCommand.Action() {
                    @Override
                    public int id() {
                        return id;
                    }

                    @Override
                    public void fire() {
                        redo.callOnClick();
                    }
                };
            }
            case 52: {
                return new KeyCommand.Action() {
                    @Override
                    public int id() {
                        return id;
                    }

                    @Override
                    public void fire() {
                        new SimpleUI.CameraResetElement().getOnClickListener(activity).onClick(hoverContainer);
                    }
                };
            }
            case 60: {
                return new KeyCommand.Action() {
                    @Override
                    public int id() {
                        return id;
                    }

                    @Override
                    public void fire() {
                        tools.callOnClick();
                    }
                };
            }
            case 62: {
                return new KeyCommand.Action() {
                    @Override
                    public int id() {
                        return id;
                    }

                    @Override
                    public void fire() {
                        eraser.callOnClick();
                    }
                };
            }
            case 64: {
                return new KeyCommand.Action() {
                    @Override
                    public int id() {
                        return id;
                    }

                    @Override
                    public void fire() {
                        layers.callOnClick();
                    }
                };
            }
            case 70: {
                return new KeyCommand.Action() {
                    @Override
                    public int id() {
                        return id;
                    }

                    @Override
                    public void fire() {
                        // The bracket keys only send messages 221 and 222; the size change happens
                        // wherever those are handled.
                        Main.handler.sendEmptyMessage(221);
                    }
                };
            }
            case 71: {
                return new KeyCommand.Action() {
                    @Override
                    public int id() {
                        return id;
                    }

                    @Override
                    public void fire() {
                        Main.handler.sendEmptyMessage(222);
                    }
                };
            }
            case 72: {
                return new KeyCommand.Action() {
                    @Override
                    public int id() {
                        return id;
                    }

                    @Override
                    public void fire() {
                        menu.callOnClick();
                    }
                };
            }
            case 73: {
                return new KeyCommand.Action() {
                    @Override
                    public int id() {
                        return id;
                    }

                    @Override
                    public void fire() {
                        // Escape first tries back; when that returns false, message 205 is sent.
                        if (!back(activity)) {
                            Main.handler.sendEmptyMessage(205);
                        }
                    }
                };
            }
            case 74: {
                return new KeyCommand.Action() {
                    @Override
                    public int id() {
                        return id;
                    }

                    @Override
                    public void fire() {
                        // Enter clicks accept, applying the current tool.
                        accept.callOnClick();
                    }
                };
            }
        }
        return null;
    }

    /**
     * The activity layout this interface binds to.
     */
    @Override
    public int getContentId() {
        return R.layout.activity_main;
    }

    /**
     * Sends the selection to the bottom, returns to the brush tool and closes the popup.
     */
    private class OrderBottomElement extends SimpleElement {
		@Override
		public int getId() {
			return 304;
		}

        @Override
        public int getResourceId() {
            return R.drawable.order_bottom;
        }

        @Override
		public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SelectionManager.moveToBottom();
					ToolManager.setToolType(0);
                    update(activity);
                    dismissPopup();
				}
            };
		}
		@Override
		public String getToolTip() {
			return Strings.get(R.string.order_bottom);
		}
    }

    /**
     * Brings the selection to the top, returns to the brush tool and closes the popup.
     */
    private class OrderTopElement extends SimpleElement {
		@Override
		public int getId() {
			return 303;
		}

        @Override
        public int getResourceId() {
            return R.drawable.order_top;
        }


        @Override
		public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SelectionManager.moveToTop();
					ToolManager.setToolType(0);
                    update(activity);
                    dismissPopup();
				}
            };
		}
		@Override
		public String getToolTip() {
			return Strings.get(R.string.order_top);
		}
    }

    private class OptionsImportElement extends SimpleElement {
		@Override
		public int getId() {
			return 203;
		}

        @Override
        public int getResourceId() {
            return R.drawable.image;
        }

        @Override
		public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Import options are anchored on the clicked view before the popup closes.
					ImageRetriever.showOptions(activity, v);
					dismissPopup();
				}
            };
		}
		@Override
		public String getToolTip() {
			return Strings.get(R.string.import_string);
		}
    }

	/**
	 * Save menu with two entries: save under the current name, or save a copy under a new gallery
	 * name.
	 */
	private class OptionsSaveElement extends SimpleElement {

		@Override
		public String getToolTip() {
			return Strings.get(R.string.save);
		}

		@Override
		public OnClickListener getOnClickListener(final Activity activity) {
			return new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (PurchaseManager.isDemoUser()) {
						PurchaseManager.promptDemo(activity);
					} else {
						dismissPopup();
						final CustomDialog d = new CustomDialog(activity);
						d.show();
						List<MenuOption> list = new ArrayList<MenuOption>();
						list.add(new MenuOption(Strings.get(R.string.save), 0, R.drawable.save_thin) {
							@Override
							public void onClicked() {
								d.dismiss();
								// Layers are stored before the project is zipped, so the zip step
								// that follows works from the current layers. A failed store
								// leaves the older archive as it was.
								SaveManager.saveAs(activity, Main.projectName);
								Main.handler.sendEmptyMessage(2);
							}
						});
						list.add(new MenuOption(Strings.get(R.string.save_copy), 0, R.drawable.save_as) {
							@Override
							public void onClicked() {
								d.dismiss();
								// Save copy derives a new name from the project name, or Project
								// when there is none; the current name and the stored preference
								// switch to it only when saveAs returns true.
								String name = Main.projectName;
								if (name == null)
									name = "Project";
								final String newName = DesignProjectGallery.getNewProjectName(name, false);
								if (!SaveManager.saveAs(activity, newName))
									return;
								Main.projectName = newName;
								Main.prefs.edit().putString("PREF_PROJECT_NAME", newName).commit();
								Main.handler.sendEmptyMessage(2);
							}
						});
						d.setOptions(list);
					}
				}
			};
		}

		@Override
		public int getResourceId() {
			return R.drawable.save_thin;
		}

		@Override
		public int getId() {
			return 202;
		}

	}

	/**
	 * The click builds a listener and hands it to the main handler as obj of message 205 instead
	 * of running it here; when run it opens the new-project panel anchored at the clicked view and
	 * closes the top popup.
	 */
	private class OptionsNewElement extends SimpleElement {

		@Override
		public String getToolTip() {
			return Strings.get(R.string.new_string);
		}

		@Override
		public OnClickListener getOnClickListener(final Activity activity) {
			return new OnClickListener() {
				@Override
				public void onClick(final View v) {
					OnClickListener o = new OnClickListener() {
						@Override
						public void onClick(View view) {
							NewProjectManager.show(activity, v, new OnClickListener() {
								@Override
								public void onClick(View v) {
									// new wipes out all layers
									LayersManager.clear();
									// Besides the layers, the trace image is dropped and both
									// camera matrices reset to identity.
									LayersManager.image = null;
									Camera.globalMatrix = new Matrix();
									Camera.setMatrix(new Matrix());
								}
							});
							dismissPopup();
						}
					};
					Message message = Main.handler.obtainMessage(205);
					message.obj = o;
					Main.handler.sendMessage(message);
				}
			};
		}

		@Override
		public int getResourceId() {
			return R.drawable.add;
		}

		@Override
		public int getId() {
			return 200;
		}

	}

	/**
	 * Each click installs an eyedropper listener that copies the picked color into the paint and
	 * sends messages 2 and 10, then flips the eyedropper flag.
	 */
	private class EyedropperElement extends SimpleElement {

		@Override
		public String getToolTip() {
			return Strings.get(R.string.eyedropper);
		}

		@Override
		public boolean isElementActive() {
			return GraphicsRenderer.eyedropper;
		}

		@Override
		public OnClickListener getOnClickListener(final Activity activity) {
			return new OnClickListener() {
				@Override
				public void onClick(View v) {
					Eyedropper.listener = new ColorPickerView.OnColorChangeListener() {
						public void colorChanged(int color) {
							PaintManager.color = color;
							Main.handler.sendEmptyMessage(2);
							Main.handler.sendEmptyMessage(10);
						}

						public void colorChanging(int color) {
						}
					};
					GraphicsRenderer.eyedropper = !GraphicsRenderer.eyedropper;
					dismissPopup();
					update(activity);
				}
			};
		}

		@Override
		public int getResourceId() {
			return R.drawable.eyedropper;
		}

		@Override
		public int getId() {
			return 180;
		}

	}

	/**
	 * Resets the crop frame and toggles tool type 15. showAcceptBar runs either way; after
	 * toggling off, its update call finds the brush and hides the accept bar again.
	 */
	private class EditCropElement extends SimpleElement {

		@Override
		public String getToolTip() {
			return Strings.get(R.string.crop);
		}

		@Override
		public boolean isElementActive() {
			return ToolManager.getToolType() == 15;
		}

		@Override
		public OnClickListener getOnClickListener(final Activity activity) {
			return new OnClickListener() {
				@Override
				public void onClick(View v) {
					ToolManager.cropTool.reset();
					if (ToolManager.getToolType() == 15)
						ToolManager.setToolType(0);
					else
						ToolManager.setToolType(15);
					showAcceptBar(activity);
					dismissPopup();
					update(activity);
				}
			};
		}

		@Override
		public int getResourceId() {
			return R.drawable.crop;
		}

		@Override
		public int getId() {
			return 170;
		}

	}

	/**
	 * Flips the hand tool's lock; updateHints shows the camera lock hint while it is on.
	 */
	private class CameraLockElement extends SimpleElement {

		@Override
		public String getToolTip() {
			return Strings.get(R.string.lock);
		}

		@Override
		public boolean isElementActive() {
			return Hand.lock;
		}

		@Override
		public OnClickListener getOnClickListener(final Activity activity) {
			return new OnClickListener() {
				@Override
				public void onClick(View v) {
					Hand.lock = !Hand.lock;
					dismissPopup();
					update(activity);
				}
			};
		}

		@Override
		public int getResourceId() {
			return R.drawable.camera_lock;
		}

		@Override
		public int getId() {
			return 162;
		}

	}

	/**
	 * Flips the canvas about the screen centre with animation, sending message 2 on each frame and
	 * message 203 on the final one.
	 */
	private class CameraFlipElement extends SimpleElement {

		@Override
		public String getToolTip() {
			return Strings.get(R.string.flip_canvas);
		}

		@Override
		public OnClickListener getOnClickListener(final Activity activity) {
			return new OnClickListener() {
				@Override
				public void onClick(View v) {
					Point point = new Point(Camera.screen_w / 2f, Camera.screen_h / 2f);
					Camera.flip(point.x, point.y, true, new AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							Main.handler.sendEmptyMessage(2);
							if (animation.getAnimatedFraction() == 1f) {
								Main.handler.sendEmptyMessage(203);
							}
						}
					});
					Main.handler.sendEmptyMessage(2);
					dismissPopup();
					update(activity);
				}
			};
		}

		@Override
		public int getResourceId() {
			return R.drawable.flip_horizontal_thin;
		}

		@Override
		public int getId() {
			return 161;
		}

	}

	/**
	 * Re-centres the canvas with animation, sending message 2 each frame and message 203 on the
	 * final one; the updated camera also rotates the reset icon through updateHints.
	 */
	private class CameraResetElement extends SimpleElement {

		@Override
		public String getToolTip() {
			return Strings.get(R.string.reset);
		}

		@Override
		public OnClickListener getOnClickListener(final Activity activity) {
			return new OnClickListener() {
				@Override
				public void onClick(View v) {
					CanvasView.center(360, new AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							Main.handler.sendEmptyMessage(2);
							if (animation.getAnimatedFraction() == 1f) {
								Main.handler.sendEmptyMessage(203);
							}
						}
					});
					Main.handler.sendEmptyMessage(2);
					dismissPopup();
					update(activity);
				}
			};
		}

		@Override
		public int getResourceId() {
			return R.drawable.camera_reset;
		}

		@Override
		public int getId() {
			return 160;
		}

	}

	/**
	 * Toggles the lazy finger; it counts as active only while no guide type is set.
	 */
	private class GuideLazyElement extends SimpleElement {

		@Override
		public String getToolTip() {
			return Strings.get(R.string.guide_lazy);
		}

		@Override
		public boolean isElementActive() {
			return LazyFinger.active && GuideLines.type == 0;
		}

		@Override
		public OnClickListener getOnClickListener(final Activity activity) {
			return new OnClickListener() {
				@Override
				public void onClick(View v) {
					LazyFinger.active = !LazyFinger.active;
					Main.handler.sendEmptyMessage(2);
					dismissPopup();
					update(activity);
				}
			};
		}

		@Override
		public void handleLongClick(View v) {
		}

		@Override
		public int getResourceId() {
			return R.drawable.lazy_finger;
		}

		@Override
		public int getId() {
			return 131;
		}

	}

	/**
	 * Perspective element for guide type 9, gated on the perspective purchase. Turning it on
	 * switches the lazy finger off, a second click returns to type 0, and setGuide rebuilds the
	 * guide for the new type.
	 */
	private class PerpectiveIsoElement extends SimpleElement {

		@Override
		public String getToolTip() {
			return Strings.get(R.string.perspective_iso);
		}

		@Override
		public boolean isElementActive() {
			return GuideLines.guide != null && GuideLines.type == 9;
		}

		@Override
		public OnClickListener getOnClickListener(final Activity activity) {
			return new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (PurchaseManager.hasPerspectiveGuides()) {
						LazyFinger.active = false;
						if (GuideLines.type == 9)
							GuideLines.type = 0;
						else
							GuideLines.type = 9;
						GuideLines.setGuide();
						Main.handler.sendEmptyMessage(2);
						dismissPopup();
						update(activity);
					} else {
						PurchaseManager.launchPerspectiveGuidesDialog(activity);
					}
				}
			};
		}

		@Override
		public void handleLongClick(View v) {
		}

		@Override
		public int getResourceId() {
			return R.drawable.perspective_iso;
		}

		@Override
		public int getId() {
			return 154;
		}

	}

	/**
	 * Same as the isometric element, for guide type 8.
	 */
	private class Perpective5Element extends SimpleElement {

		@Override
		public String getToolTip() {
			return Strings.get(R.string.perspective_5);
		}

		@Override
		public boolean isElementActive() {
			return GuideLines.guide != null && GuideLines.type == 8;
		}

		@Override
		public OnClickListener getOnClickListener(final Activity activity) {
			return new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (PurchaseManager.hasPerspectiveGuides()) {
						LazyFinger.active = false;
						if (GuideLines.type == 8)
							GuideLines.type = 0;
						else
							GuideLines.type = 8;
						GuideLines.setGuide();
						Main.handler.sendEmptyMessage(2);
						dismissPopup();
						update(activity);
					} else {
						PurchaseManager.launchPerspectiveGuidesDialog(activity);
					}
				}
			};
		}

		@Override
		public void handleLongClick(View v) {
		}

		@Override
		public int getResourceId() {
			return R.drawable.perspective_5;
		}

		@Override
		public int getId() {
			return 153;
		}

	}

	/**
	 * Same pattern, for guide type 7.
	 */
	private class Perpective3Element extends SimpleElement {

		@Override
		public String getToolTip() {
			return Strings.get(R.string.perspective_3);
		}

		@Override
		public boolean isElementActive() {
			return GuideLines.guide != null && GuideLines.type == 7;
		}

		@Override
		public OnClickListener getOnClickListener(final Activity activity) {
			return new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (PurchaseManager.hasPerspectiveGuides()) {
						LazyFinger.active = false;
						if (GuideLines.type == 7)
							GuideLines.type = 0;
						else
							GuideLines.type = 7;
						GuideLines.setGuide();
						Main.handler.sendEmptyMessage(2);
						dismissPopup();
						update(activity);
					} else {
						PurchaseManager.launchPerspectiveGuidesDialog(activity);
					}
				}
			};
		}

		@Override
		public void handleLongClick(View v) {
		}

		@Override
		public int getResourceId() {
			return R.drawable.perspective_3;
		}

		@Override
		public int getId() {
			return 152;
		}

	}

	/**
	 * Same pattern, for guide type 6.
	 */
	private class Perpective2Element extends SimpleElement {

		@Override
		public String getToolTip() {
			return Strings.get(R.string.perspective_2);
		}

		@Override
		public boolean isElementActive() {
			return GuideLines.guide != null && GuideLines.type == 6;
		}

		@Override
		public OnClickListener getOnClickListener(final Activity activity) {
			return new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (PurchaseManager.hasPerspectiveGuides()) {
						LazyFinger.active = false;
						if (GuideLines.type == 6)
							GuideLines.type = 0;
						else
							GuideLines.type = 6;
						GuideLines.setGuide();
						Main.handler.sendEmptyMessage(2);
						dismissPopup();
						update(activity);
					} else {
						PurchaseManager.launchPerspectiveGuidesDialog(activity);
					}
				}
			};
		}

		@Override
		public void handleLongClick(View v) {
		}

		@Override
		public int getResourceId() {
			return R.drawable.perspective_2;
		}

		@Override
		public int getId() {
			return 151;
		}

	}

	/**
	 * Same pattern, for guide type 5.
	 */
	private class Perpective1Element extends SimpleElement {

		@Override
		public String getToolTip() {
			return Strings.get(R.string.perspective_1);
		}

		@Override
		public boolean isElementActive() {
			return GuideLines.guide != null && GuideLines.type == 5;
		}

		@Override
		public OnClickListener getOnClickListener(final Activity activity) {
			return new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (PurchaseManager.hasPerspectiveGuides()) {
						LazyFinger.active = false;
						if (GuideLines.type == 5)
							GuideLines.type = 0;
						else
							GuideLines.type = 5;
						GuideLines.setGuide();
						Main.handler.sendEmptyMessage(2);
						dismissPopup();
						update(activity);
					} else {
						PurchaseManager.launchPerspectiveGuidesDialog(activity);
					}
				}
			};
		}

		@Override
		public void handleLongClick(View v) {
		}

		@Override
		public int getResourceId() {
			return R.drawable.perspective_1;
		}

		@Override
		public int getId() {
			return 150;
		}

	}

	/**
	 * Toggles arc mode, ShapeManager type 6, always returning to the brush tool with the lazy
	 * finger off and addStroke set.
	 */
	private class ShapeArcElement extends SimpleElement {

		@Override
		public String getToolTip() {
			return Strings.get(R.string.mode_arc);
		}

		@Override
		public boolean isElementActive() {
			return ToolManager.getToolType() == 0 && ShapeManager.type == 6;
		}

		@Override
		public OnClickListener getOnClickListener(final Activity activity) {
			return new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isElementActive())
						ShapeManager.type = 0;
					else
						ShapeManager.type = 6;
					ToolManager.setToolType(0);
					LazyFinger.active = false;
					GraphicsRenderer.addStroke = true;
					Main.handler.sendEmptyMessage(2);
					dismissPopup();
					update(activity);
				}
			};
		}

		@Override
		public int getResourceId() {
			return R.drawable.arc;
		}

		@Override
		public int getId() {
			return 143;
		}

	}

	/**
	 * Same shape toggle, for rectangle type 3.
	 */
	private class ShapeRectElement extends SimpleElement {

		@Override
		public String getToolTip() {
			return Strings.get(R.string.mode_rectangle);
		}

		@Override
		public boolean isElementActive() {
			return ToolManager.getToolType() == 0 && ShapeManager.type == 3;
		}

		@Override
		public OnClickListener getOnClickListener(final Activity activity) {
			return new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isElementActive())
						ShapeManager.type = 0;
					else
						ShapeManager.type = 3;
					ToolManager.setToolType(0);
					LazyFinger.active = false;
					GraphicsRenderer.addStroke = true;
					Main.handler.sendEmptyMessage(2);
					dismissPopup();
					update(activity);
				}
			};
		}

		@Override
		public int getResourceId() {
			return R.drawable.rect;
		}

		@Override
		public int getId() {
			return 142;
		}

	}

	/**
	 * Same shape toggle, for oval type 4.
	 */
	private class ShapeCircleElement extends SimpleElement {

		@Override
		public String getToolTip() {
			return Strings.get(R.string.mode_oval);
		}

		@Override
		public boolean isElementActive() {
			return ToolManager.getToolType() == 0 && ShapeManager.type == 4;
		}

		@Override
		public OnClickListener getOnClickListener(final Activity activity) {
			return new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isElementActive())
						ShapeManager.type = 0;
					else
						ShapeManager.type = 4;
					ToolManager.setToolType(0);
					LazyFinger.active = false;
					GraphicsRenderer.addStroke = true;
					Main.handler.sendEmptyMessage(2);
					dismissPopup();
					update(activity);
				}
			};
		}

		@Override
		public int getResourceId() {
			return R.drawable.shapes_circle;
		}

		@Override
		public int getId() {
			return 141;
		}

	}

	/**
	 * Same shape toggle, for the pen curve type 5.
	 */
	private class PenElement extends SimpleElement {

		@Override
		public String getToolTip() {
			return Strings.get(R.string.pen);
		}

		@Override
		public boolean isElementActive() {
			return ToolManager.getToolType() == 0 && ShapeManager.type == 5;
		}

		@Override
		public OnClickListener getOnClickListener(final Activity activity) {
			return new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isElementActive())
						ShapeManager.type = 0;
					else
						ShapeManager.type = 5;
					ToolManager.setToolType(0);
					LazyFinger.active = false;
					GraphicsRenderer.addStroke = true;
					Main.handler.sendEmptyMessage(2);
					dismissPopup();
					update(activity);
				}
			};
		}

		@Override
		public int getResourceId() {
			return R.drawable.quick_curve;
		}

		@Override
		public int getId() {
			return 130;
		}

	}

	/**
	 * Same shape toggle, for line type 1.
	 */
	private class ShapeLineElement extends SimpleElement {

		@Override
		public String getToolTip() {
			return Strings.get(R.string.mode_line);
		}

		@Override
		public boolean isElementActive() {
			return ToolManager.getToolType() == 0 && ShapeManager.type == 1;
		}

		@Override
		public OnClickListener getOnClickListener(final Activity activity) {
			return new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isElementActive())
						ShapeManager.type = 0;
					else
						ShapeManager.type = 1;
					ToolManager.setToolType(0);
					LazyFinger.active = false;
					GraphicsRenderer.addStroke = true;
					Main.handler.sendEmptyMessage(2);
					dismissPopup();
					update(activity);
				}
			};
		}

		@Override
		public int getResourceId() {
			return R.drawable.line;
		}

		@Override
		public int getId() {
			return 140;
		}

	}

	/**
	 * Base for anything that can become a quick-bar view with a click action.
	 */
	private abstract class MoveableElement {
		public abstract View getView(Activity activity);
		public abstract View.OnClickListener getOnClickListener(final Activity activity);

		public void bind(Activity activity, View v) {
			v.setOnClickListener(getOnClickListener(activity));
		}
	}

	/**
	 * Element base: getView builds a quick-bar icon tagged with getId, described by the tooltip
	 * that hover shows, and wired with the quick-bar drag listener. Subclasses supply id, tooltip
	 * and icon, and may override isElementActive and handleLongClick.
	 */
	private abstract class SimpleElement extends MoveableElement {
		public View getView(final Activity activity) {
			int buttonSize = Main.res.getDimensionPixelSize(R.dimen.button_size);
			int margin = Main.res.getDimensionPixelSize(R.dimen.margin_medium);

			final RelativeLayout.LayoutParams paramsSquare = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
			paramsSquare.setMargins(margin, 0, margin, 0);

			ImageView imageView = new ImageView(activity);
			imageView.setTag(getId());
			imageView.setColorFilter(ThemeManager.getIconColor());
			imageView.setContentDescription(getToolTip());
			// This uses UIManager's static press action rather than this class's override.
			UIManager.setPressAction(imageView);
			imageView.setLayoutParams(paramsSquare);
			imageView.setImageResource(getResourceId());
			imageView.setOnClickListener(getOnClickListener(activity));

			setDragListener(activity, imageView, this, getToolListener(), paramsSquare);

			return imageView;
		}

		/**
		 * By default an element never counts as active, so bind gives it a ripple rather than a
		 * tile background.
		 */
		protected boolean isElementActive() {
			return false;
		}

		protected void handleLongClick(View view) {
		}

		public abstract String getToolTip();

		public abstract int getId();

		public int getResourceId() {
			return 0;
		}

		/**
		 * Adapts this element to ToolListener so the quick-bar long-press can query and forward to
		 * it.
		 */
		public ToolListener getToolListener() {
			return new ToolListener() {
				public boolean isActive() {
					return isElementActive();
				}

				@Override
				public void onLongClick(View view) {
					handleLongClick(view);
				}
			};
		}
	}

	/**
	 * Builds a transform frame from the selection's points, or the selected layer's when nothing
	 * is selected, and switches to tool type 1 with addStroke set.
	 */
	private class TransformElement extends SimpleElement {
		public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				public void onClick(View v) {
					ArrayList<Point> points = new ArrayList<Point>();
					if(!SelectionManager.isEmpty()) {
						SelectionManager.populatePoints(points);
					} else {
						LayersManager.getSelected().populatePoints(points);
					}
					TransformHelper.createFrame(points);
					ToolManager.setToolType(1);
					Main.handler.sendEmptyMessage(10);
					GraphicsRenderer.addStroke = true;
					Main.handler.sendEmptyMessage(2);
					dismissPopup();
					update(activity);
				}
			};
		}

		public int getId() {
			return 100;
		}

		public int getResourceId() {
			return R.drawable.transform;
		}

		public String getToolTip() {
			return Strings.get(R.string.transform);
		}
	}

	/**
	 * Toggles gradient fill, type 12, gated on a purchase; switching it on rebuilds the adjustment
	 * bar with the gradient tool's controls.
	 */
	private class FillGradientElement extends SimpleElement {

		@Override
		public void handleLongClick(View view) {

		}

		public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				public void onClick(View v) {
					if(PurchaseManager.hasGradientFills()) {
						if(ToolManager.getToolType() == 12) {
							ToolManager.setToolType(0);
						} else {
							ToolManager.setToolType(12);
							adjustmentOptions.removeAllViews();
							ToolManager.gradientTool.populateControls(activity, adjustmentOptions, SimpleUI.this);
						}
						dismissPopup();
						update(activity);
					} else {
						PurchaseManager.launchGradientFillsDialog(activity);
					}
				}
			};
		}

		public boolean isElementActive() {
			return ToolManager.getToolType() == 12;
		}

		public int getId() {
			return 105;
		}

		public String getToolTip() {
			return Strings.get(R.string.gradient);
		}

		public int getResourceId() {
			return R.drawable.fill_gradient;
		}

	}

	/**
	 * Toggles pattern fill, type 13, gated on a purchase; switching it on rebuilds the adjustment
	 * bar with the pattern tool's controls.
	 */
	private class FillPatternElement extends SimpleElement {

		@Override
		public void handleLongClick(View view) {

		}

		public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				public void onClick(View v) {
					if(PurchaseManager.hasPatternTools()) {
						if(ToolManager.getToolType() == 13) {
							ToolManager.setToolType(0);
						} else {
							ToolManager.setToolType(13);
							adjustmentOptions.removeAllViews();
							ToolManager.patternTool.populateControls(activity, adjustmentOptions, SimpleUI.this);
						}
						dismissPopup();
						update(activity);
					} else {
						PurchaseManager.launchPatternToolsDialog(activity);
					}
				}
			};
		}

		public boolean isElementActive() {
			return ToolManager.getToolType() == 13;
		}

		public int getId() {
			return 106;
		}

		public String getToolTip() {
			return Strings.get(R.string.pattern);
		}

		public int getResourceId() {
			return R.drawable.fill_dynamic;
		}

	}

	/**
	 * Toggles fill transfer, tool type 14.
	 */
	private class FillTransferElement extends SimpleElement {

		@Override
		public void handleLongClick(View view) {

		}

		public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				public void onClick(View v) {
					if(ToolManager.getToolType() == 14) {
						ToolManager.setToolType(0);
					} else {
						ToolManager.setToolType(14);
					}
					dismissPopup();
					update(activity);
				}
			};
		}

		public boolean isElementActive() {
			return ToolManager.getToolType() == 14;
		}

		public int getId() {
			return 107;
		}

		public String getToolTip() {
			return Strings.get(R.string.transfer);
		}

		public int getResourceId() {
			return R.drawable.fill_transfer;
		}

	}

	/**
	 * Selects the text tool, type 19, when purchased. The type is checked again after setToolType,
	 * so the default size 100 and message 232 apply only if the switch took effect.
	 */
	private class TextElement extends SimpleElement {

		@Override
		public void handleLongClick(View view) {

		}

		public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				public void onClick(View v) {
					if(PurchaseManager.hasText()) {
						ToolManager.setToolType(19);
						TextManager.updateFormat();
						if(ToolManager.getToolType() == 19) {
							TextManager.textSize = 100;
							Main.handler.sendEmptyMessage(232);
						}
						Main.handler.sendEmptyMessage(2);
						update(activity);
						dismissPopup();
					} else {
						PurchaseManager.launchTextDialog(activity);
					}
				}
			};
		}

		public boolean isElementActive() {
			return ToolManager.getToolType() == 19;
		}

		public int getId() {
			return 103;
		}

		public String getToolTip() {
			return Strings.get(R.string.text);
		}

		public int getResourceId() {
			return R.drawable.text;
		}

	}

	/**
	 * Placeholder for unknown ids: tag 0, error icon, no tooltip, and a toast when tapped.
	 */
	private class NonExistentElement extends SimpleElement {

		@Override
		public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				public void onClick(View v) {
					Toast.makeText(activity, "Error loading element", Toast.LENGTH_LONG).show();
				}
			};
		}

		public int getId() {
			return 0;
		}

		public String getToolTip() {
			return null;
		}

		public int getResourceId() {
			return R.drawable.error;
		}

	}

	/**
	 * Toggles object erasing, tool type 10.
	 */
	private class EraseObjectsElement extends SimpleElement {

		@Override
		public void handleLongClick(View view) {

		}

		public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				public void onClick(View v) {
					if(ToolManager.getToolType() == 10) {
						ToolManager.setToolType(0);
					} else {
						ToolManager.setToolType(10);
					}
					dismissPopup();
					update(activity);
				}
			};
		}

		public boolean isElementActive() {
			return ToolManager.getToolType() == 10;
		}

		public int getId() {
			return 112;
		}

		public String getToolTip() {
			return Strings.get(R.string.remove);
		}

		public int getResourceId() {
			return R.drawable.erase_objects;
		}

	}

	/**
	 * Toggles segment removal, tool type 9.
	 */
	private class RemoveSegmentsElement extends SimpleElement {

		@Override
		public void handleLongClick(View view) {

		}

		public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				public void onClick(View v) {
					if(ToolManager.getToolType() == 9) {
						ToolManager.setToolType(0);
					} else {
						ToolManager.setToolType(9);
					}
					dismissPopup();
					update(activity);
				}
			};
		}

		public boolean isElementActive() {
			return ToolManager.getToolType() == 9;
		}

		public int getId() {
			return 111;
		}

		public String getToolTip() {
			return Strings.get(R.string.remove_segs);
		}

		public int getResourceId() {
			return R.drawable.remove_segments;
		}

	}

	/**
	 * Toggles path editing, tool type 3; updateHints also shows its hint while any object is under
	 * edit.
	 */
	private class EditElement extends SimpleElement {

		@Override
		public void handleLongClick(View view) {

		}

		public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				public void onClick(View v) {
					if(ToolManager.getToolType() == 3) {
						ToolManager.setToolType(0);
					} else {
						ToolManager.setToolType(3);
					}
					dismissPopup();
					update(activity);
				}
			};
		}

		public boolean isElementActive() {
			return ToolManager.getToolType() == 3;
		}

		public int getId() {
			return 113;
		}

		public String getToolTip() {
			return Strings.get(R.string.enhance);
		}

		public int getResourceId() {
			return R.drawable.edit_path;
		}

	}

	/**
	 * Toggles moving, tool type 2, which also makes update show the selection bar.
	 */
	private class MoveElement extends SimpleElement {

		@Override
		public void handleLongClick(View view) {

		}

		public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				public void onClick(View v) {
					if(ToolManager.getToolType() == 2) {
						ToolManager.setToolType(0);
					} else {
						ToolManager.setToolType(2);
					}
					dismissPopup();
					update(activity);
				}
			};
		}

		public boolean isElementActive() {
			return ToolManager.getToolType() == 2;
		}

		public int getId() {
			return 116;
		}

		public String getToolTip() {
			return Strings.get(R.string.move);
		}

		public int getResourceId() {
			return R.drawable.move;
		}

	}

	/**
	 * Toggles duplicating, tool type 7.
	 */
	private class DuplicateElement extends SimpleElement {

		@Override
		public void handleLongClick(View view) {

		}

		public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				public void onClick(View v) {
					if(ToolManager.getToolType() == 7) {
						ToolManager.setToolType(0);
					} else {
						ToolManager.setToolType(7);
					}
					dismissPopup();
					update(activity);
				}
			};
		}

		public boolean isElementActive() {
			return ToolManager.getToolType() == 7;
		}

		public int getId() {
			return 114;
		}

		public String getToolTip() {
			return Strings.get(R.string.duplicate);
		}

		public int getResourceId() {
			return R.drawable.edit_duplicate;
		}

	}

	/**
	 * Toggles offsetting, tool type 8.
	 */
	private class OffsetElement extends SimpleElement {

		@Override
		public void handleLongClick(View view) {

		}

		public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				public void onClick(View v) {
					if(ToolManager.getToolType() == 8) {
						ToolManager.setToolType(0);
					} else {
						ToolManager.setToolType(8);
					}
					dismissPopup();

					update(activity);
				}
			};
		}

		public boolean isElementActive() {
			return ToolManager.getToolType() == 8;
		}

		public int getId() {
			return 115;
		}

		public String getToolTip() {
			return Strings.get(R.string.offset);
		}

		public int getResourceId() {
			return R.drawable.offset;
		}

	}

	/**
	 * Toggles symmetry type 1; symmetry types replace each other, so choosing one clears any
	 * other.
	 */
	private class SymXElement extends SimpleElement {

		@Override
		public void handleLongClick(View view) {

		}

		public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				public void onClick(View v) {
					if(Symmetry.getType() == 1) {
						Symmetry.setType(0);
					} else {
						Symmetry.setType(1);
					}
					Main.handler.sendEmptyMessage(2);
					dismissPopup();
					update(activity);
				}
			};
		}

		public boolean isElementActive() {
			return Symmetry.getType() == 1;
		}

		public int getId() {
			return 120;
		}

		public String getToolTip() {
			return Strings.get(R.string.symmetry);
		}

		public int getResourceId() {
			return R.drawable.sym_x;
		}

	}

	/**
	 * Toggles symmetry type 2.
	 */
	private class SymYElement extends SimpleElement {

		@Override
		public void handleLongClick(View view) {

		}

		public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				public void onClick(View v) {
					if(Symmetry.getType() == 2) {
						Symmetry.setType(0);
					} else {
						Symmetry.setType(2);
					}
					Main.handler.sendEmptyMessage(2);
					dismissPopup();
					update(activity);
				}
			};
		}

		public boolean isElementActive() {
			return Symmetry.getType() == 2;
		}

		public int getId() {
			return 121;
		}

		public String getToolTip() {
			return Strings.get(R.string.symmetry);
		}

		public int getResourceId() {
			return R.drawable.sym_y;
		}

	}

	/**
	 * Toggles symmetry type 4.
	 */
	private class SymRadialElement extends SimpleElement {

		@Override
		public void handleLongClick(View view) {

		}

		public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				public void onClick(View v) {
					if(Symmetry.getType() == 4) {
						Symmetry.setType(0);
					} else {
						Symmetry.setType(4);
					}
					Main.handler.sendEmptyMessage(2);
					dismissPopup();
					update(activity);
				}
			};
		}

		public boolean isElementActive() {
			return Symmetry.getType() == 4;
		}

		public int getId() {
			return 122;
		}

		public String getToolTip() {
			return Strings.get(R.string.symmetry);
		}

		public int getResourceId() {
			return R.drawable.sym_r;
		}
	}

	/**
	 * Toggles symmetry type 5.
	 */
	private class SymKaleidoElement extends SimpleElement {

		@Override
		public void handleLongClick(View view) {

		}

		public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				public void onClick(View v) {
					if(Symmetry.getType() == 5) {
						Symmetry.setType(0);
					} else {
						Symmetry.setType(5);
					}
					Main.handler.sendEmptyMessage(2);
					dismissPopup();
					update(activity);
				}
			};
		}

		public boolean isElementActive() {
			return Symmetry.getType() == 5;
		}

		public int getId() {
			return 123;
		}

		public String getToolTip() {
			return Strings.get(R.string.symmetry);
		}

		public int getResourceId() {
			return R.drawable.sym_k;
		}
	}
}

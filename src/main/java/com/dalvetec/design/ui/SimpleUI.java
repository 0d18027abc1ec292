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

/**
 * Ids, stored keys, defaults and view references for the simple interface built on UI. Each group
 * of ids below needs distinct values within its group.
 */
public class SimpleUI extends UI {
	
	/**
	 * Shortcut ids are grouped by tens: options 0-2, tools 10-14, selection 30s, menus 40s,
	 * actions 50s, paint, erase and layers 60s. A new id has to avoid every value already used,
	 * not just its own group's.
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
	
	/**
	 * Declared out of numeric order; only the values matter, so PAINT stays 60 and ERASE 62.
	 */
	private static final int SHORTCUT_ERASE = 62;
	private static final int SHORTCUT_PAINT = 60;
	private static final int SHORTCUT_LAYERS = 64;

	/**
	 * These share the 70s with the size shortcuts at 70 and 71, so this group starts at 72.
	 */
	private static final int SHORTCUT_TOGGLE_INTERFACE = 72;
	private static final int SHORTCUT_ESC = 73;
	private static final int SHORTCUT_ENTER = 74;
	
	private static final int SHORTCUT_DECREASE_SIZE = 70;
	private static final int SHORTCUT_INCREASE_SIZE = 71;
	
	// JSON key for the element list
	private final String JSON_ELEMENTS = "elements";
	
	// Element ids
	private static final int ELEMENT_TRANSFORM = 100;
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
	/**
	 * Its value sits in the 170s although it is declared among the 110s; its neighbours' values
	 * don't predict it.
	 */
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
	/**
	 * The values run 150-154 in order, and the digit in each name is not part of the value;
	 * PERSPECTIVE_5 is 153.
	 */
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
	 * Toolbar placements from 0 to 5; toolbarPosition starts at TOOLBAR_LEFT.
	 */
	public static final int TOOLBAR_LEFT = 0;
	public static final int TOOLBAR_RIGHT = 1;
	public static final int TOOLBAR_BOTTOM = 2;
	public static final int TOOLBAR_TOP = 3;
	public static final int TOOLBAR_CORNERS = 4;
	public static final int TOOLBAR_FREE = 5;
	
	/**
	 * Portrait and landscape each have their own position and X/Y keys, so the two orientations
	 * keep separate settings. The stored strings spell TOOL_BAR while the constant names spell
	 * TOOLBAR. Anything saved under the old strings is only found while they stay unchanged.
	 */
	public static final String PREF_TOOLBAR_POSITION_PORT = "PREF_TOOL_BAR_POSITION_PORT";
	public static final String PREF_TOOLBAR_FLOAT_X_PORT = "PREF_TOOL_BAR_FLOAT_X_PORT";
	public static final String PREF_TOOLBAR_FLOAT_Y_PORT = "PREF_TOOL_BAR_FLOAT_Y_PORT";
	public static final String PREF_TOOLBAR_POSITION_LAND = "PREF_TOOL_BAR_POSITION_LAND";
	public static final String PREF_TOOLBAR_FLOAT_X_LAND = "PREF_TOOL_BAR_FLOAT_X_LAND";
	public static final String PREF_TOOLBAR_FLOAT_Y_LAND = "PREF_TOOL_BAR_FLOAT_Y_LAND";
	
	/**
	 * Both are negative, below every shortcut and element id declared here.
	 */
	public static final int LAYOUT_LISTENER_TAG = -2;
	public static final int DISMISS_TAG = -1;
	
	/**
	 * Static, so one value is shared by every SimpleUI instance.
	 */
	public static boolean showHistoryBar = false;
		
	protected float toolbarFloatX = 0.5f;
	protected float toolbarFloatY = 0.5f;
	protected int toolbarPosition = TOOLBAR_LEFT;
	boolean bindingInterface = true;
	/**
	 * These static views and the inflater are shared across instances; the last assignment
	 * replaces them for all.
	 */
	protected static ViewGroup seekPopupContainer;
	protected static ImageView floatRemove;
	protected static ViewGroup floatContainer;
	
	protected View brushesView;
	protected View moreView;
	protected View colorsView;
	
    /**
     * AsyncLayoutInflater inflates off the UI thread and hands the view back later on it, so a
     * view it fills stays null until that callback runs.
     */
    AsyncLayoutInflater brushesViewLoader;
    AsyncLayoutInflater moreViewLoader;
	AsyncLayoutInflater colorsViewLoader;
	
	protected static LayoutInflater inflater;
	
    protected ViewGroup floatingToolBar;
    protected ViewGroup mainContainerLeft;
    protected ViewGroup mainContainerBottom;
    protected ViewGroup mainContainerTop;
    protected ViewGroup mainContainerRight;

	protected int dropIndex;
	protected View dropView;
	protected View toolBarContent;
	protected ViewGroup toolBar;
	
	protected float downHue;
	protected float downSat;
	protected float downBright;
	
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
	private boolean showBars;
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

}

/*
 * Hosts the drawing editor. onCreate sets up shared static managers and wires the canvas views
 * together, then inflates the tool interface off the main thread once the splash screen has drawn;
 * after that it reopens the temp session or shows the project gallery. Most UI work goes through
 * the inherited handler: code anywhere posts a message code, and handleMessageCall runs it on the
 * main thread. The common codes are redraw (2), UI refresh (10) and layer-list refresh (11);
 * others cover dialogs, layer selection, brush steps, saving and loading. The layers panel is a
 * drag-sort list that shows LayersManager.layers in reverse, so list positions are turned into
 * layer indices as size-1-position. Shared, viewed, dropped and returned files all end in
 * ImportManager.handleImport.
 */
package com.dalvetec.idfree;

import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.AsyncLayoutInflater;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvetec.design.BitmapCache;
import com.dalvetec.design.CanvasView;
import com.dalvetec.design.DesignColorPickerDialog;
import com.dalvetec.design.DesignMainControls;
import com.dalvetec.design.DesignProjectGallery;
import com.dalvetec.design.GraphicsRenderer;
import com.dalvetec.design.ImageLayerView;
import com.dalvetec.design.ImageRetriever;
import com.dalvetec.design.ImportManager;
import com.dalvetec.design.Layer;
import com.dalvetec.design.LayerView;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.MainView;
import com.dalvetec.design.PathManager;
import com.dalvetec.design.PurchaseManager;
import com.dalvetec.design.RenderManager;
import com.dalvetec.design.SaveManager;
import com.dalvetec.design.ShareManager;
import com.dalvetec.design.geom.ShapeDetector;
import com.dalvetec.design.text.TextManager;
import com.dalvetec.design.tools.ToolManager;
import com.dalvetec.design.ui.FullscreenEditText;
import com.dalvetec.design.ui.GridView;
import com.dalvetec.design.ui.SimpleUI;
import com.dalvetec.infinitestudio.AppRater;
import com.dalvetec.infinitestudio.CustomDialog;
import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.MainControls;
import com.dalvetec.infinitestudio.MenuOption;
import com.dalvetec.infinitestudio.ProjectGallery;
import com.dalvetec.infinitestudio.ProjectZip;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.activities.ActivityExport;
import com.dalvetec.infinitestudio.activities.ActivityImageSearch;
import com.dalvetec.infinitestudio.color.ColorPickerManager;
import com.dalvetec.infinitestudio.color.ColorPickerView;
import com.dalvetec.infinitestudio.color.PaintManager;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.image.ImageManager;
import com.dalvetec.infinitestudio.sketchbook.BitmapManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.CorrectionManager;
import com.dalvetec.infinitestudio.sketchbook.Pressure;
import com.dalvetec.infinitestudio.sketchbook.tools.Eyedropper;
import com.dalvetec.infinitestudio.ui.CustomSeekBar;
import com.dalvetec.infinitestudio.ui.PanelDrawable;
import com.dalvetec.infinitestudio.ui.SlideshowView;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.ui.TileDrawable;
import com.dalvetec.infinitestudio.ui.UIManager;
import com.dalvetec.infinitestudio.ui.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.dalvetec.infinitestudio.utils.Debugger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Uses handler, prefs, res, controls and zoom, which are inherited rather than declared here.
 * Several of them are assigned during onCreate, so code that runs before that point cannot rely on
 * them.
 */
public class ActivityMain extends Main {

	/**
	 * Whether the gallery is showing decides how back, shortcut keys, incoming shares, activity
	 * results and the default exit action behave.
	 */
	private DesignProjectGallery gallery = new DesignProjectGallery();
	private MainView inkingCanvas;
	private CanvasView canvasView;
	private View background;
	private SimpleUI ui = new SimpleUI();
	/**
	 * Created in setupLayersPanel once the interface is bound. invalidateLayerList and the drop
	 * and remove listeners go through it, so they are only usable after binding.
	 */
	LayersAdapter adapter;
	private View progress;
	private View editText;
	private DragSortListView container;
	
	/**
	 * Named handler codes. Unnamed codes are also posted with these meanings: 2 redraws the
	 * background and canvases, 3 toggles menu bars, 4 and 5 undo and redo, 6 and 7 show and hide
	 * the progress view, 10 refreshes the tool UI and 11 refreshes the layers panel. Code 8
	 * carries a short status text in obj.
	 */
	public final static int LAUNCH_PROGRESS_DIALOG = 200;
	public final static int DISMISS_PROGRESS_DIALOG = 201;
	public final static int RUN_ASYNCTASK = 202;
	public final static int REDRAW_LAYERS = 203;
	public final static int LAUNCH_SETTINGS = 204;
	public final static int EXIT = 205;
	public final static int UPDATE_SOURCE = 206;
	public final static int OPEN = 207;
	public final static int UPDATE_PROGRESS_DIALOG = 208;
	
	/**
	 * Posted by CleanProjectsFolderTask after a successful move, so the next unused project folder
	 * gets archived.
	 */
	public final static int CLEAN_PROJECTS = 300;
	
	public final static int LAYER_DOWN_PRESSED = 219;
	public final static int LAYER_UP_PRESSED = 220;
	public final static int DECREASE_SIZE_PRESSED = 221;
	public final static int INCREASE_SIZE_PRESSED = 222;
	public final static int DECREASE_OPACITY_PRESSED = 223;
	public final static int INCREASE_OPACITY_PRESSED = 224;
	
	public final static int LAUNCH_SAVE_DIALOG = 227;
	public final static int UPDATE_SAVE_DIALOG = 228;
	public final static int DISMISS_SAVE_DIALOG = 229;
	
	public final static int LAUNCH_COLOR_PICKER = 230;
	public final static int UPDATE_EYEDROPPER = 231;
	
	public final static int SHOW_EDIT_TEXT = 232;
	public final static int HIDE_EDIT_TEXT = 233;
	
	public final static int SAVE_PROJECT = 234;
	public final static int LOAD_PROJECT = 235;
	
	public final static int SHOW_GALLERY = 248;
	
	public final static int UPDATE_CAMERA_ICON = 249;
	
	public final static int HIDE_SPLASH_SCREEN = 255;
	
	public final static String PREF_LONGPRESS_TRANSLATION_PROMPT = "PREF_LONGPRESS_TRANSLATION_PROMPT";
	/**
	 * Bundle key whose string, when present, becomes the message of the save progress dialog.
	 */
	public final static String PROGRESS_KEY = "progress";
	
	/**
	 * Static, so it outlives a recreated activity; onCreate resets it to false.
	 */
	public static boolean saving;
	/**
	 * Pending share or view intent. Every consumer nulls it before handling, so each intent is
	 * imported once.
	 */
	public static Intent shareIn;
	
	private LayerView bottomLayers;
	private LayerView topLayers;
	private ImageLayerView imageLayer;
	private LayerView bottomEdit;
	private GridView gridView;
	
	private ViewGroup mainContainer;
	
	private AsyncLayoutInflater interfaceLoader;
	
	private ProgressDialog progressBar;
	private FullscreenEditText textEdit;
	
	private ProgressDialog progressDialog;
	
	private ProgressDialog redrawingDialog;
	
	/**
	 * Loaded from PREF_DISABLE_BACK. When true, back() reports the key as handled, so the exit
	 * dialog does not open.
	 */
	private boolean disableBack;

	private TextView fps;
	
	/**
	 * Time in milliseconds of the splash screen's first pre-draw. Zero means it has not been drawn
	 * yet. HIDE_SPLASH_SCREEN measures its one-second minimum display from this time.
	 */
	private long splashDrawn;

	/**
	 * The order of steps matters. FileManager comes before super.onCreate; prefs come before
	 * ImageRetriever and updateFromPreferences; controls come before any key handling. The temp
	 * project is loaded only after the views are bound to the canvas.
	 */
	public void onCreate(Bundle savedInstanceState){
		Debugger.startTracking();

		// super.onCreate inflates the canvas, whose renderer reads guides and brushes from the
		// app's folders, so their root is set first.
		FileManager.init(this, "Design");
		super.onCreate(savedInstanceState);
		ActivityImageSearch.handlesVectorImages = false;

		SlideshowView.showcaseURL = "http://www.showcase.example/users/getshowcase_design.php";
		
		ProjectZip.suffix = ".dsgn";
		
		Pressure.init(this);
		PathManager.init(this);
		
		ShapeDetector.init();
		
		RenderManager.init(getResources());
		
		TextManager.init(this);
		
		// Beta testing
		BetaTesting.init(this);
		
		BitmapCache.init(this);

		UIManager.ui = new SimpleUI();

		// The camera's screen and view sizes start equal to the display. onConfigurationChanged
		// later rescales the camera matrix relative to screen_w and screen_h.
		DisplayMetrics out = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(out);
		Camera.screen_w = out.widthPixels;
		Camera.screen_h = out.heightPixels;
		Camera.w = out.widthPixels;
		Camera.h = out.heightPixels;
		
		PurchaseManager.init(this);

		// The splash may be missing from the layout. In that case neither the splash timing nor
		// the asynchronous interface inflation below runs.
		final View splash = findViewById(R.id.splash_screen);
		if(splash != null){
			// Records only the first frame, because later pre-draws find splashDrawn non-zero.
			// Returning true lets the frame draw.
			splash.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener(){
				public boolean onPreDraw(){
					if(splashDrawn == 0) splashDrawn = System.currentTimeMillis();
					return true;
				}
			});

			TextView splashVersionText = (TextView) findViewById(R.id.splash_version_text);
			try{
				// Concatenating with an empty string turns a null versionName into the text "null"
				// rather than passing null to setText.
				String versionString = ""+getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				splashVersionText.setText(BetaTesting.isTestVersion ? versionString+" Beta" : versionString);
			}
			catch (PackageManager.NameNotFoundException e){
				e.printStackTrace();
			}
		}

		// Static flag, so it is cleared on every creation in case an earlier instance left it set.
		saving = false;

		this.background = (View) findViewById(R.id.background);
		mainContainer = (ViewGroup) findViewById(R.id.main_container);
		imageLayer = (ImageLayerView) findViewById(R.id.image_layer);
		bottomLayers = (LayerView) findViewById(R.id.bottom_layers);
		topLayers = (LayerView) findViewById(R.id.top_layers);
		bottomEdit = (LayerView) findViewById(R.id.bottom_edit_stack);
		gridView = (GridView) findViewById(R.id.grid_view);
		inkingCanvas = (MainView) findViewById(R.id.inkingCanvas);
		canvasView = (CanvasView) findViewById(R.id.canvasView);
		// The inking view gets references to the canvas, the layer stacks, the edit stack and the
		// grid. Later redraws and the eyedropper work through these same views.
		inkingCanvas.setCanvasView(canvasView);
		inkingCanvas.setLayerViews(imageLayer, bottomLayers, topLayers);
		inkingCanvas.setEditView(bottomEdit);
		inkingCanvas.setGridView(gridView);
		inkingCanvas.setOnDragListener(new DropListener());

		progress = (View) findViewById(R.id.progress);
		editText = (View) findViewById(R.id.edit_text);
		textEdit = (FullscreenEditText) findViewById(R.id.text_edit);

		// The back key inside the full-screen editor goes through the handler, so it is hidden
		// exactly as a HIDE_EDIT_TEXT message would hide it.
		textEdit.setListener(new FullscreenEditText.OnBackListener(){
			public void onBack(){
				handler.sendEmptyMessage(HIDE_EDIT_TEXT);
			}
		});

		// Every edit copies the whole text into TextManager.text and posts a redraw.
		// SHOW_EDIT_TEXT's setText also passes through here.
		textEdit.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s){
				TextManager.text = s.toString();
				handler.sendEmptyMessage(2);
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			public void onTextChanged(CharSequence s, int start, int before, int count){}
		});

		// While the editor overlay is visible, each layout pass focuses the field and asks for the
		// soft keyboard. The keyboard request therefore happens after the view has been laid out.
		textEdit.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
			public void onGlobalLayout(){
				if(editText.getVisibility() == View.VISIBLE){
					textEdit.requestFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(textEdit, 0);
				}
			}
		});
		
		// The interface is inflated only once: no inflation is in flight and the container is
		// still empty. This keeps a second creation path from adding a duplicate copy.
		if(interfaceLoader == null && mainContainer.getChildCount() == 0){
			final ViewGroup mainContainer = (ViewGroup) findViewById(R.id.main_container);
		
			if(splash != null){
				ThemeManager.init(this);
				// The listener removes itself on its first call. Inflation therefore starts only
				// after the splash has drawn a frame, and is not started again on later frames.
				final ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
					
					@Override
					public boolean onPreDraw() {
						splash.getViewTreeObserver().removeOnPreDrawListener(this);
						interfaceLoader = new AsyncLayoutInflater(ActivityMain.this);
						// AsyncLayoutInflater builds the view hierarchy on a background thread and
						// delivers it to this callback on the main thread.
						interfaceLoader.inflate(R.layout.activity_main_interface, null, new AsyncLayoutInflater.OnInflateFinishedListener() {
							public void onInflateFinished(View view, int resid, ViewGroup parent) {
								// Scaling runs before the view is attached so the first layout
								// already uses the theme's scale.
								ThemeManager.rescaleUI(ActivityMain.this, ThemeManager.uiScale);
								
								mainContainer.addView(view);
								
								// bindInterface looks views up through the activity, so it has to
								// run after the inflated view is added to mainContainer.
								bindInterface();
								
								// These messages run in the order they are posted: redraw, layer
								// list, UI, trace source and layer stacks. The splash is hidden
								// last, after everything else is queued.
								GraphicsRenderer.redraw = true;
								handler.sendEmptyMessage(2);
								handler.sendEmptyMessage(11);
								handler.sendEmptyMessage(UPDATE_SOURCE);
								handler.sendEmptyMessage(REDRAW_LAYERS);
								handler.sendEmptyMessage(HIDE_SPLASH_SCREEN);
								
								// Clearing the loader lets message 10 refresh the UI; until then
								// that case does nothing.
								interfaceLoader = null;
							}
						});
						return true;
					}
				};
				splash.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
			}
		}
		
		PaintManager.init(this);
		
		res = getResources();
		ImageManager.contentResolver = getContentResolver();
		
		// prefs must exist before ImageRetriever.init and updateFromPreferences read from it.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		ImageRetriever.init(prefs);
		
		// controls must be set before volume keys reach onKeyUp.
		controls = getMainControls();
		updateFromPreferences();
		// A start from a shared or viewed file imports it as a later share does through onNewIntent.
		String action = getIntent().getAction();
		// Only a fresh start adopts the launch intent. A recreated activity has a saved state and
		// does not import the same file again.
		if(savedInstanceState == null && (Intent.ACTION_SEND.equals(action) || Intent.ACTION_VIEW.equals(action))) shareIn = getIntent();
		// For demo users the temp folder is deleted before loading, so earlier work is not
		// restored, and no pending share is imported on this path.
		if(PurchaseManager.isDemoUser()){
			FileManager.delete(FileManager.getProjectsPath(), "temp");
			LayersManager.loadProject(this);
		}else{
			// A temp folder means an unfinished session: it is reopened, and any pending share is
			// then imported into it.
			if(ProjectGallery.hasTemp()){
				LayersManager.loadProject(this);
				
				if(shareIn != null){
					Intent tmp = shareIn;
					shareIn = null;
					handleShareIn(tmp);
				}
			}else{
				// With no temp session there is no open project, so the stored name is cleared.
				// shareIn stays pending, and the LOAD_PROJECT case imports it once a project is
				// loaded.
				Main.projectName = null;
				Main.prefs.edit().putString("PREF_PROJECT_NAME", null).commit();
				DesignProjectGallery.showSplash = true;
				gallery.show(this, null, (ViewGroup) findViewById(R.id.projects_gallery));
			}
		}

		// The rating prompt is skipped for demo users.
		if(!PurchaseManager.isDemoUser()) AppRater.launch(this);
		// Starts the chain that archives unused project folders one at a time in the background.
		cleanProjectsFolder();
		
		// A finished export is handed to the share options for the exported file.
		ActivityExport.listener = new ActivityExport.OnExportSelectedListener(){
			public void shareExport(Activity context, String path){
				File file = new File(path);
				ShareManager.launchShareOptions(context, file);
			}
		};
	}

	/**
	 * This finds the first project folder that is neither the open project nor "temp" and archives
	 * it in the background. The task posts CLEAN_PROJECTS when done, which calls this method
	 * again. Folders are handled one at a time until none qualify or one cannot be moved.
	 */
	private void cleanProjectsFolder(){
		String path = FileManager.getProjectsPath();
		List<String> projects = FileManager.getDirectories(path);
		String unusedProject = null;
		for(String project : projects){
			// compareTo equal to zero is a plain string equality test. With no open project, every
			// folder except "temp" qualifies.
			boolean isOpenedProject = (Main.projectName != null) ? (project.compareTo(Main.projectName) == 0) : false;
			if((isOpenedProject == false) && (project.compareTo("temp") != 0)){
				unusedProject = project;
				break;
			}
		}
		// Only the first qualifying folder is considered. If that folder is named "null", no task
		// starts, and any later folders wait for another call.
		if(unusedProject != null && unusedProject.compareTo("null") != 0){
			CleanProjectsFolderTask task = new CleanProjectsFolderTask(unusedProject);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Archives one project folder off the main thread, then reports back through the handler.
	 */
	private class CleanProjectsFolderTask extends AsyncTask<Void, Void, Void>{
		String dir;
		boolean moved = true;
		public CleanProjectsFolderTask(String dir){
			this.dir = dir;
		}
		protected Void doInBackground(Void... arg0){
			// Checks again in the background, because a project may have been opened after the
			// task was queued. If it was, nothing moves and moved stays true. The follow-up call
			// then skips the folder because it is now the open project.
			if(Main.projectName == null || dir.compareTo(Main.projectName) != 0){
				// The folder is zipped first, then renamed into the old-projects path. renameTo
				// returns false on failure, which stops the chain; otherwise the next pass would
				// pick the same folder again.
				ProjectZip.save(dir, dir);
				String ogPath = FileManager.getFilePath(FileManager.getProjectsPath(), dir);
				File originalFolder = new File(ogPath);
				String newPath = FileManager.getFilePath(FileManager.getOldProjectsPath(), dir);
				File newFolder = new File(newPath);
				moved = originalFolder.renameTo(newFolder);
			}
			return null;
		}
		/**
		 * Runs on the main thread and posts CLEAN_PROJECTS only after a move, so the next folder
		 * is picked from the updated directory list.
		 */
		protected void onPostExecute(Void result){
			if(moved) handler.sendEmptyMessage(CLEAN_PROJECTS);
		}
	}

	/**
	 * Static, so it holds no reference to the activity. It runs the listener's first half on a
	 * pool thread and its second half on the main thread.
	 */
	private static class Tasker extends AsyncTask<Void, Void, Void>{

		AsyncTaskListener task;
		public Tasker(AsyncTaskListener task){
			this.task=task;
		}
		@Override
		protected Void doInBackground(Void... params){
			task.doInBackground();  
			return null;
		}
		@Override
		protected void onPostExecute(Void result){
			task.onPostExecute();  
		}
	}

	/**
	 * Work posted with RUN_ASYNCTASK. doInBackground runs off the main thread and must not touch
	 * views; onPostExecute runs on the main thread after it returns.
	 */
	public interface AsyncTaskListener{
		public void doInBackground();  
		public void onPostExecute();
	}

	/**
	 * Runs after the interface view is attached, both after the first inflation and after a theme
	 * change re-inflates it. It rebinds the zoom label, the layers panel and the SimpleUI.
	 */
	private void bindInterface(){
		
		zoom = (TextView) findViewById(R.id.zoom_text);
		zoom.setBackgroundDrawable(new TileDrawable());

		layersBar = (View) findViewById(R.id.layers_bar);
		setupLayersPanel(layersBar);

		ui.bind(this);
	}
	
	@Override
	public void handleMessageCall(Message msg){
		switch (msg.what) {
			// Keeps the splash up for at least one second from its first frame. Example: drawn at
			// t and handled at t+300 gives a 700 ms start offset; handled at t+1500 gives -500,
			// which is clamped to 0. The view is removed from the background container when the
			// fade ends.
			case HIDE_SPLASH_SCREEN: {
				final View splash = findViewById(R.id.splash_screen);
				if(splash != null){
					if(splashDrawn == 0) splashDrawn = System.currentTimeMillis();
					long timeDiff = 1000 - (System.currentTimeMillis() - splashDrawn);
					if(timeDiff < 0) timeDiff = 0;
					Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
					fadeOut.setStartOffset(timeDiff);
					fadeOut.setAnimationListener(new Animation.AnimationListener(){
				        public void onAnimationEnd(Animation animation){
				        	((ViewGroup) findViewById(R.id.background)).removeView(splash);
				        }
				        public void onAnimationRepeat(Animation animation){}
						public void onAnimationStart(Animation animation){}
				    });
				    splash.startAnimation(fadeOut);
				    splash.setVisibility(View.GONE);
				}
				break;
			}
			case CLEAN_PROJECTS:
				cleanProjectsFolder();
				break;
			// Skipped while the interface is still inflating, because the views it updates may not
			// exist yet.
			case 10:
				if(interfaceLoader == null){
					ui.update(ActivityMain.this);
				}
				break;
			// Does nothing unless the layers bar is bound and visible. Otherwise it refreshes the
			// list, the background visibility icon and whether the trace row shows.
			case 11: {
				if(layersBar == null || layersBar.getVisibility() != View.VISIBLE) break;
				invalidateLayerList();
				ImageView backVisibility = (ImageView) findViewById(R.id.background_tray_visibility);
				if(GraphicsRenderer.backgroundVisible){
					backVisibility.setImageResource(R.drawable.visibility_on);
					backVisibility.setContentDescription(Strings.get(R.string.hide));
				}else{
					backVisibility.setImageResource(R.drawable.visibility_off);
					backVisibility.setContentDescription(Strings.get(R.string.show));
				}
				View traceContainer = (View) findViewById(R.id.trace_container);
				if(LayersManager.image != null){
					traceContainer.setVisibility(View.VISIBLE);
				}else{
					traceContainer.setVisibility(View.GONE);
				}
				break;
			}
			// A visible background shows the animated color when animating and the plain color
			// otherwise. A hidden background shows a checker pattern.
			case 2:{
				if(GraphicsRenderer.backgroundVisible){
					if(GraphicsRenderer.animateBackground){
						int c = GraphicsRenderer.animateBackgroundColor;
						background.setBackgroundColor(c);
					}else{
						int c = GraphicsRenderer.background;
						background.setBackgroundColor(c);
					}
				}else{
					background.setBackgroundResource(R.drawable.checker_pattern);
				}
				if(canvasView != null) canvasView.invalidate();
				if(inkingCanvas != null){
					Layer layer = LayersManager.getSelected();
					// Layer alpha runs from 0 to 255 and view alpha from 0 to 1. Example: 128
					// becomes about 0.502, so the inking view takes on the selected layer's
					// opacity.
					float alpha = layer.getAlpha()*1f/255;
					inkingCanvas.setAlpha(alpha);
					inkingCanvas.invalidate();
					imageLayer.invalidate();
					gridView.invalidate();
					bottomLayers.invalidate();
					topLayers.invalidate();
					bottomEdit.invalidate();
				}
				break;
			}
			case 3:{
				ui.toggleMenuBars(this);
				break;
			}
			// Undo and redo run only when the current tool has history. Each one queues its own
			// save three seconds later.
			case 4:{
				if(ToolManager.tool.hasUndos()){
					ToolManager.tool.undo();
			        handler.sendEmptyMessageDelayed(SAVE_PROJECT, 3000);
				}
				break;
			}
			case 5:{
				if(ToolManager.tool.hasRedos()){
					ToolManager.tool.redo();
			        handler.sendEmptyMessageDelayed(SAVE_PROJECT, 3000);
				}
				break;
			}
			case 6:{
				// Does nothing if the view is missing or already visible.
				if(progress == null || progress.getVisibility() == View.VISIBLE) break;
				progress.setVisibility(View.VISIBLE);
				break;
			}
			case 7:{
				if(progress == null) break;
				progress.setVisibility(View.GONE);
				break;
			}
			// A dialog that is already showing only gets its text replaced. Otherwise a new
			// non-cancelable indeterminate dialog shows the text from obj.
			case LAUNCH_PROGRESS_DIALOG:{
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.setMessage((String) msg.obj);
				}else{
					progressDialog = new ProgressDialog(this);
					progressDialog.setMessage((String) msg.obj);
					progressDialog.setCancelable(false);
					progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
						public void onDismiss(DialogInterface dialog){}
					});
					progressDialog.show();
				}
				break;
			}
			// arg1 is the progress and arg2 the maximum; for example 3 and 10 fill the bar to 30%.
			// On the first update an indeterminate dialog is replaced by a horizontal one, which
			// has no message.
			case UPDATE_PROGRESS_DIALOG:{
				if(progressDialog != null && progressDialog.isShowing()){
					if(progressDialog.isIndeterminate()){
						progressDialog.dismiss();
						progressDialog = new ProgressDialog(this);
						progressDialog.setIndeterminate(false);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						progressDialog.show();
					}
					progressDialog.setMax(msg.arg2);
					progressDialog.setProgress(msg.arg1);
				}
				break;
			}
			case DISMISS_PROGRESS_DIALOG:{
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				break;
			}
			// msg.obj must be an AsyncTaskListener. Tasks run on the thread pool, so several can
			// run at the same time.
			case RUN_ASYNCTASK:{
				final AsyncTaskListener task = (AsyncTaskListener) msg.obj;
				Tasker asyncTask = new Tasker(task);
				asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				break;
			}
			// The bottom and top layer views get fresh lists from LayersManager, and the renderer
			// is flagged to redraw before code 2 invalidates the views.
			case REDRAW_LAYERS:{
				bottomLayers.setLayers(LayersManager.getBottomLayers());
				topLayers.setLayers(LayersManager.getTopLayers());
				GraphicsRenderer.redraw = true;
				handler.sendEmptyMessage(2);
                break;
			}
			// Request code 8 tells onActivityResult that the user is back from settings.
			case LAUNCH_SETTINGS:{
				 Intent intent = new Intent(this, ActivitySettings.class);
				 startActivityForResult(intent, 8);
				 break;
			}
			// Does nothing until the interface is bound. With a trace image it shows the row, the
			// visibility icon, the thumbnail and the lock stripes. The stripes appear when the
			// image is hidden or its opacity is at most zero.
			case UPDATE_SOURCE:{
				View view = findViewById(R.id.trace_container);
				if(view == null) break;
				if(LayersManager.image != null){
					view.setVisibility(View.VISIBLE);
					// Visibility
					ImageView iv = (ImageView) findViewById(R.id.trace_tray_visibility);
					if(LayersManager.image.visible){
						iv.setImageResource(R.drawable.visibility_on);
						iv.setContentDescription(Strings.get(R.string.hide));
					}else{
						iv.setImageResource(R.drawable.visibility_off);
						iv.setContentDescription(Strings.get(R.string.show));
					}

					// Thumb
					iv = (ImageView) findViewById(R.id.trace_image);
					iv.setImageBitmap(LayersManager.image.thumb);

					handler.sendEmptyMessage(11);
					
					// Lock
					View lock = findViewById(R.id.trace_lock_stripes);
					if(!LayersManager.image.visible || LayersManager.image.opacity <= 0){
						lock.setVisibility(View.VISIBLE);
					}else{
						lock.setVisibility(View.GONE);
					}
				}else{
					view.setVisibility(View.GONE);
					LayersManager.image = null;
				}
				break;
			}
			// obj may carry the action to run after the chosen exit option. By default, the app
			// finishes from the gallery and goes to the gallery from the editor.
			case EXIT:{
				View.OnClickListener listener = (View.OnClickListener)  msg.obj;
				if(listener == null){
					listener = new View.OnClickListener(){
						public void onClick(View v){
							if(gallery.isShowing()){
								finish();
							}else{
				        		handler.sendEmptyMessage(SHOW_GALLERY);
							}
						}
					};
				}
				launchExitOptions(listener);
				break;
			}
			// Demo users have no gallery, so the activity finishes. obj optionally carries the
			// screen point the gallery opens from.
			case SHOW_GALLERY: {
				if(PurchaseManager.isDemoUser()){
					finish();
				}else{
					Point raw = null;
					if(msg.obj != null){
						raw = (Point) msg.obj;
					}
					gallery.show(this, raw, (ViewGroup) findViewById(R.id.projects_gallery));
				}
				break;
			}
			// Uses the same save-or-discard dialog as EXIT, but its default follow-up always shows
			// the gallery.
			case OPEN:{
				Object obj = msg.obj;
				View.OnClickListener listener = obj != null ? (View.OnClickListener) obj :
					new View.OnClickListener(){
						public void onClick(View v){
							handler.sendEmptyMessage(SHOW_GALLERY);
						}
					};
				launchExitOptions(listener);
				break;
			}
			// Moves the selection to the layer below and saves. At the bottom it only reports
			// that. Either way the canvas and the list are refreshed.
			case LAYER_DOWN_PRESSED:{
				if(LayersManager.selected > 0){
					LayersManager.selected--;
					ui.update(this);
					Message message = handler.obtainMessage(8);
					message.obj = Strings.get(R.string.moved_down);
					handler.sendMessage(message);
					handler.sendEmptyMessage(SAVE_PROJECT);
				}else{
					Message message = handler.obtainMessage(8);
					message.obj = Strings.get(R.string.at_bottom);
					handler.sendMessage(message);
				}
				handler.sendEmptyMessage(2);
				handler.sendEmptyMessage(11);
				break;
			}
			case LAYER_UP_PRESSED:{
				// The upper bound is the last index; for example, with 4 layers the selection
				// stops at 3.
				if(LayersManager.selected < LayersManager.layers.size()-1){
					LayersManager.selected++;
					ui.update(this);
					Message message = handler.obtainMessage(8);
					message.obj = Strings.get(R.string.moved_up);
					handler.sendMessage(message);
					handler.sendEmptyMessage(SAVE_PROJECT);
				}else{
					Message message = handler.obtainMessage(8);
					message.obj = Strings.get(R.string.at_top);
					handler.sendMessage(message);
				}
				handler.sendEmptyMessage(2);
				handler.sendEmptyMessage(11);
				break;
			}
			// Brush width moves in steps of 5 within 1 to 100. Example: 3 becomes -2 and is
			// clamped to 1; 98 becomes 103 and is clamped to 100.
			case DECREASE_SIZE_PRESSED:{
				PaintManager.width -= 5;
				if(PaintManager.width < 1) PaintManager.width = 1;
				PaintManager.create();
				Message message = handler.obtainMessage(8);
				message.obj = Strings.get(R.string.size)+" = "+(int)(PaintManager.width)+"%";
				handler.sendMessage(message);
				handler.sendEmptyMessage(10);
				break;
			}
			case INCREASE_SIZE_PRESSED:{
				PaintManager.width += 5;
				if(PaintManager.width > 100) PaintManager.width = 100;
				PaintManager.create();
				Message message = handler.obtainMessage(8);
				message.obj = Strings.get(R.string.size)+" = "+(int)(PaintManager.width)+"%";
				handler.sendMessage(message);
				handler.sendEmptyMessage(10);
				break;
			}
			// Opacity moves in steps of 5 within 0 to 255 and is shown as a truncated percentage.
			// Example: 128 shows 128/2.55 = 50.19, so "50%"; 255 shows "100%".
			case DECREASE_OPACITY_PRESSED:{
				PaintManager.alpha -= 5;
				if(PaintManager.alpha < 0) PaintManager.alpha = 0;
				PaintManager.create();
				Message message = handler.obtainMessage(8);
				message.obj = Strings.get(R.string.opacity)+" = "+(int)(PaintManager.alpha/2.55f)+"%";
				handler.sendMessage(message);
				handler.sendEmptyMessage(10);
				break;
			}
			case INCREASE_OPACITY_PRESSED:{
				PaintManager.alpha += 5;
				if(PaintManager.alpha > 255) PaintManager.alpha = 255;
				PaintManager.create();
				Message message = handler.obtainMessage(8);
				message.obj = Strings.get(R.string.opacity)+" = "+(int)(PaintManager.alpha/2.55f)+"%";
				handler.sendMessage(message);
				handler.sendEmptyMessage(10);
				break;
			}
			// Horizontal dialog with a range of 0 to 100. UPDATE_SAVE_DIALOG's arg1 is therefore a
			// percentage.
			case LAUNCH_SAVE_DIALOG:{
				progressBar = new ProgressDialog(this);
				progressBar.setCancelable(false);
				Bundle strings = msg.getData();
		        String message = strings.getString(PROGRESS_KEY);
		        if(message != null){
		        	progressBar.setMessage(message);
		        }
				progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressBar.setProgress(0);
				progressBar.setMax(100);
				progressBar.show();
				break;
			}
			case UPDATE_SAVE_DIALOG:{
				// Updates that arrive with no dialog open are dropped.
				if(progressBar != null){
					Bundle strings = msg.getData();
			        String message = strings.getString(PROGRESS_KEY);
			        if(message != null){
			        	progressBar.setMessage(message);
			        }
					progressBar.setProgress(msg.arg1);
				}
				break;
			}
			case DISMISS_SAVE_DIALOG:{
				if(progressBar != null){
					progressBar.dismiss();
					// Nulled so later updates and dismissals are ignored rather than sent to a
					// dismissed dialog.
					progressBar = null;
				}
				break;
			}
			// arg1 is the starting color and obj the screen point for the popup. The picker edits
			// the gradient tool's color, with a slider for opacity.
			case LAUNCH_COLOR_PICKER:{
				final LayoutInflater inflater = getLayoutInflater();
				View view = inflater.inflate(R.layout.colors_fill, null);
				final TextView opacityValue = (TextView) view.findViewById(R.id.opacity_value);
				final int c = msg.arg1;

				final Point raw = (Point) msg.obj;
				final CustomSeekBar opacitySeek = (CustomSeekBar) view.findViewById(R.id.opacity_seek);
				UIManager.setSliderControl(this, opacitySeek, null, new SeekBar.OnSeekBarChangeListener(){
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
						int color = ToolManager.gradientTool.getColor();
						// The slider keeps the RGB and replaces the alpha. Example: progress 50
						// gives 255 × 0.5 = 127.5, truncated to 127.
						ToolManager.gradientTool.setColor(Color.argb((int) (255 * (progress / 100f)), Color.red(color), Color.green(color), Color.blue(color)));
						
						handler.sendEmptyMessage(2);
						opacityValue.setText(""+progress);
						
						handler.sendEmptyMessage(2);
					}
					public void onStartTrackingTouch(SeekBar seekBar){}
					public void onStopTrackingTouch(SeekBar seekBar){}
				});
				int alpha =  Color.alpha(c);
				// Alpha is converted back to a slider percentage. Example: 128 gives 50.19, which
				// shows as 50; the round trip from 128 lands on 127.
				opacitySeek.setProgress((int) (alpha / 2.55f));
				
				DesignColorPickerDialog.setupView(ActivityMain.this, inflater, view, new ColorPickerView.OnColorChangeListener(){
			          public void colorChanged(int newColor){
			        	  // A picked color takes its alpha from the current slider, so choosing a
			        	  // hue does not reset the opacity.
			        	  int alpha = (int) ((opacitySeek.getProgress() / 100f) * 255);
			        	  newColor = Color.argb(alpha, Color.red(newColor), Color.green(newColor), Color.blue(newColor));
			        	  ToolManager.gradientTool.setColor(newColor);
			        	  handler.sendEmptyMessage(2);
			          }
			          public void colorChanging(int color){
	        	    	  int alpha = (int) ((opacitySeek.getProgress() / 100f) * 255);
	        	    	  color = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
	        	    	  ToolManager.gradientTool.setColor(color);
	        	          handler.sendEmptyMessage(2);
			          }
				}, new View.OnClickListener(){
					public void onClick(View v){
						ui.dismissPopup();
					}
				}, c, false);
				// The popup is anchored at the point passed in obj.
				ui.popup(this, view, (int) raw.x, (int) raw.y, 0, 0, new PanelDrawable(), true);
				break;
			}
			case UPDATE_EYEDROPPER:{
				// Builds the color under the eyedropper. The sample bitmap is cleared to the
				// background color, then the canvas is shifted so the eyedropper point lands at
				// pixel 0,0. Example: a point at (200,150) gives translate(-200,-150).
				BitmapManager.getSampleBitmap().eraseColor(GraphicsRenderer.background);
				Canvas sampleCanvas = BitmapManager.getSampleCanvas();
				sampleCanvas.save();
				sampleCanvas.translate(-Eyedropper.x, -Eyedropper.y);
				// Drawn bottom to top: image, bottom layers, edit stack, inking view, then top
				// layers. The sampled pixel is the blended result.
				imageLayer.draw(sampleCanvas);
				bottomLayers.draw(sampleCanvas);
				bottomEdit.draw(sampleCanvas);
				inkingCanvas.draw(sampleCanvas);
				topLayers.draw(sampleCanvas);
				sampleCanvas.restore();
				Eyedropper.updateColor(BitmapManager.getSampleBitmap().getPixel(0, 0));
				break;
			}
			
			
			/* Text Options */
			
			case SHOW_EDIT_TEXT:{
				// setText also goes through the TextWatcher, which writes TextManager.text and
				// posts a redraw.
				textEdit.setText(TextManager.text);
				editText.setVisibility(View.VISIBLE);
				textEdit.setVisibility(View.VISIBLE);
				break;
			}
			case HIDE_EDIT_TEXT:{
				textEdit.setVisibility(View.GONE);
				editText.setVisibility(View.GONE);
				// The keyboard is closed explicitly, because hiding the field does not close it.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(textEdit.getWindowToken(), 0);
				break;
			}
			case SAVE_PROJECT:{
				SaveManager.saveLayers(LayersManager.layers);
				break;
			}
			// After loading, a pending share is consumed and imported with request code 10.
			case LOAD_PROJECT:{
				LayersManager.loadProject(this);
				if(shareIn != null){
					Intent tmp = shareIn;
					shareIn = null;
					ImportManager.handleImport(this, ui, tmp, 10, new View.OnClickListener(){
						public void onClick(View v){
							handler.sendEmptyMessage(2);
						}
					}, false);
				}
				break;
			}
			case UPDATE_CAMERA_ICON:
				ui.updateCameraResetIcon();
				break;
		}
	}

	public void onAttachFragment(Fragment fragment){
		super.onAttachFragment(fragment);
	}
	public void onAttachedToWindow(){
		super.onAttachedToWindow();
	}
	public void onContentChanged(){
		super.onContentChanged();
	}
	/**
	 * Releases PurchaseManager, which onCreate and the settings result initialize.
	 */
	protected void onDestroy(){
		super.onDestroy();
		PurchaseManager.destroy();
		Debugger.print("Lifecycle Event: DESTROY");
	}
	public void onDetachedFromWindow(){
		super.onDetachedFromWindow();
	}
	public void onPause(){
		super.onPause();
		// The gallery saves here and reloads in onRestart.
		gallery.save();
		handler.sendEmptyMessage(2);
	}
	protected void onRestart(){
		super.onRestart();
		gallery.load();
	}
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		try{
			super.onRestoreInstanceState(savedInstanceState);
		}catch(Exception e){}
	}
	protected void onResume(){
		super.onResume();
		
		// The theme is reloaded on every resume, so changes made while away are applied.
		ThemeManager.init(this);

		// Guarded because the handler may not exist yet.
		if(handler != null) {
			handler.sendEmptyMessage(2);
		}
	}
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		Debugger.print("Lifecycle Event: SAVE INSTANCE STATE");
	}
	protected void onStart(){
		super.onStart();
		Debugger.print("Lifecycle Event: START");
	}
	protected void onStop(){
		super.onStop();
		Debugger.print("Lifecycle Event: STOP");
	}
	public void onTrimMemory(int level){
		super.onTrimMemory(level);
		Debugger.print("Lifecycle Event: TRIM MEMORY "+level);
	}

	/**
	 * Keeps the view centered and scaled when the window size changes. Example: 1080x1920 rotated
	 * to 1920x1080 shifts by (420, -420), which moves the old center to the new one. The scale is
	 * max(1920,1080)/max(1080,1920) = 1. A growth from 1920 to 2400 on the long side would scale
	 * by 1.25 about the new center.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		DisplayMetrics out = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(out);
		int newW = out.widthPixels;
		int newH = out.heightPixels;
		float resize = Math.max(newW, newH) / (float) Math.max(Camera.screen_w, Camera.screen_h);
		Point pivot = new Point(newW * 0.5f, newH * 0.5f);
		Matrix correction = Camera.getMatrix();
		correction.postTranslate((newW - Camera.screen_w) / 2f, (newH - Camera.screen_h) / 2f);
		correction.postScale(resize, resize, pivot.x, pivot.y);	
		Camera.setMatrix(correction);
		Camera.screen_w = newW;
		Camera.screen_h = newH;
		
		// Strings are reloaded against the new configuration.
		Strings.init(this);

		// Reset all the objects that rely on the sizes calculated at onCreate
		GraphicsRenderer.redraw = true;
		handler.sendEmptyMessage(2);
		handler.sendEmptyMessage(REDRAW_LAYERS);
	}	
	
	/**
	 * A pending intent takes precedence. The new one is adopted only when none is pending, and
	 * whichever is taken is cleared before it is handled.
	 */
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		
		if(shareIn == null) shareIn = intent;
		
		if(shareIn != null){
			Intent tmp = shareIn;
			shareIn = null;
			handleShareIn(tmp);
		}
	}
	
	/**
	 * Returns true for SEND and VIEW actions and false for anything else. When the gallery is
	 * showing, it gets the intent first; otherwise the import goes into the open project and a
	 * redraw follows. Request code 10 marks these imports.
	 */
	private boolean handleShareIn(Intent intent){
		String action = intent.getAction();

		if(Intent.ACTION_SEND.equals(action)){
			
			if(gallery.isShowing()){
				gallery.handleResult(intent);
				ImportManager.handleImport(this, ui, intent, 10, new View.OnClickListener(){
					public void onClick(View v){
						handler.sendEmptyMessage(2);
					}
				}, false);
			}else{
				ImportManager.handleImport(this, ui, intent, 10, new View.OnClickListener(){
					public void onClick(View v){
						handler.sendEmptyMessage(2);
					}
				}, false);
				
				handler.sendEmptyMessage(2);
			}
			return true;
			
		}else if(Intent.ACTION_VIEW.equals(action)){
			
			if(gallery.isShowing()){
				gallery.handleResult(intent);
				ImportManager.handleImport(this, ui, intent, 10, new View.OnClickListener(){
					public void onClick(View v){
						handler.sendEmptyMessage(2);
					}
				}, false);
			}else{
				ImportManager.handleImport(this, ui, intent, 10, new View.OnClickListener(){
					public void onClick(View v){
						handler.sendEmptyMessage(2);
					}
				}, false);
				
				handler.sendEmptyMessage(2);
			}
			
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * PurchaseManager handles results first; anything it consumes goes no further. Every result
	 * ends with a UI refresh and a redraw.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent){
		super.onActivityResult(requestCode, resultCode, intent);
		if(!PurchaseManager.onActivityResult(requestCode, resultCode, intent)){
			// Back from settings: purchases and preferences are reloaded. If the theme changed,
			// the interface is inflated again on the main thread and rebound.
			if(requestCode == 8){
				PurchaseManager.init(this);
				updateFromPreferences();
				if(ThemeManager.refresh){
					ThemeManager.refresh = false;
					ThemeManager.init(this);
					LayoutInflater inflater = getLayoutInflater();
					View v = inflater.inflate(R.layout.activity_main_interface, null);
					ViewGroup main = (ViewGroup) findViewById(R.id.main_container);
					main.removeAllViews();
					main.addView(v);
					
					bindInterface();
					
					handler.sendEmptyMessage(2);
					handler.sendEmptyMessage(10);
					handler.sendEmptyMessage(11);
				}
			}else if(resultCode != RESULT_CANCELED){
				if(gallery.isShowing()){
					gallery.handleResult(intent);
					if(requestCode > 0){
						shareIn = null;
						ImportManager.handleImport(this, ui, intent, requestCode, new View.OnClickListener(){
							public void onClick(View v){
								handler.sendEmptyMessage(2);
							}
						}, false);
					}
				}else{
					ImportManager.handleImport(this, ui, intent, requestCode, new View.OnClickListener(){
						public void onClick(View v){
							handler.sendEmptyMessage(2);
						}
					}, false);
					
					handler.sendEmptyMessage(2);
				}
			}
		}
		
	    Main.handler.sendEmptyMessage(10);
	    Main.handler.sendEmptyMessage(2);
	}
	
	/**
	 * Reads input modes, the picker type, canvas rotation, back-key blocking and tool settings
	 * from preferences, using the default shown when a key is unset.
	 */
	public void updateFromPreferences(){
		Strings.init(this);
		ColorPickerManager.type = prefs.getInt("PREF_COLOR_PICKER_TYPE", 2);
		MainView.doubleTapMode = prefs.getInt("PREF_DOUBLE_TAP_MODE", 0);
		MainView.longPressMode = prefs.getInt("PREF_LONGPRESS_MODE", 0);
		MainView.fingerMode = prefs.getInt("PREF_FINGER_MODE", 0);
        MainView.volumeMode = prefs.getInt("PREF_VOLUME_MODE", 1);
        MainView.expressKeysMode = prefs.getInt("PREF_WACOM_EXPRESS_KEYS_MODE", 2);
        MainView.stylusButton1 = prefs.getInt("PREF_STYLUS_BUTTON_1_MODE", 1);
        MainView.stylusButton2 = prefs.getInt("PREF_STYLUS_BUTTON_2_MODE", 2);
        Camera.rotate = prefs.getBoolean("PREF_ROTATE_CANVAS", true);
        // With rotation off, the screen center is mapped back through the reverse global matrix
        // and then the reverse camera matrix. The camera then snaps to an orthogonal angle about
        // that point, so the view stays centered.
        if(Camera.rotate == false){
			Point center = new Point((float)Camera.screen_w/2f, (float)Camera.screen_h/2f);
			center.transform(Camera.getReverseGlobalMatrix());
			center.transform(Camera.getReverseMatrix());
			Camera.snapToOrthagonalDirection(center.x, center.y);
			Main.handler.sendEmptyMessage(2);
        }
        disableBack = prefs.getBoolean("PREF_DISABLE_BACK", false);
        ToolManager.loadPrefs(prefs);
	}
	
	/**
	 * ui is created in its field initializer, so it exists before any lifecycle call asks for the
	 * layout.
	 */
	public int getLayout(){
		return ui.getContentId();
	}
	
	/**
	 * onCreate stores this object in controls; the volume keys use it in onKeyUp.
	 */
	public MainControls getMainControls(){
    	return new DesignMainControls(this);
    }
    
    public void setup(){
    }

	/**
	 * These keys are consumed on key down so the framework's default handling does not run for
	 * them. Their actions happen in onKeyUp.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
		switch(keyCode){
	        case KeyEvent.KEYCODE_SEARCH: return true;
	        case KeyEvent.KEYCODE_MENU: return true;
	        case KeyEvent.KEYCODE_HOME: return true;
	        case KeyEvent.KEYCODE_VOLUME_DOWN: return true;
	        case KeyEvent.KEYCODE_VOLUME_UP: return true;
	        case KeyEvent.KEYCODE_BACK: return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Menu toggles the bars and the volume keys go to the controls in the current mode. Back first
	 * closes the text editor, then tries back(). The exit dialog opens only if nothing handled it.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event){
		switch(keyCode){
			case KeyEvent.KEYCODE_SEARCH: {
				return true;
			}
			case KeyEvent.KEYCODE_MENU: {
				handler.sendEmptyMessage(3);
				return true;
			}
			case KeyEvent.KEYCODE_VOLUME_DOWN: {
				controls.handleVolumeDown(MainView.volumeMode);
				return true;
			}
			case KeyEvent.KEYCODE_VOLUME_UP: {
				controls.handleVolumeUp(MainView.volumeMode);
				return true;
			}
			case KeyEvent.KEYCODE_BACK: {
				if(textEdit.getVisibility() == View.VISIBLE){
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(textEdit.getWindowToken(), 0);
					textEdit.setVisibility(View.GONE);
				}else{
					boolean result = back();
					if(!result){
						launchExitOptions();
					}
				}
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}
	
	public boolean dispatchKeyEvent(KeyEvent event){
	    int keyCode = event.getKeyCode();
	    // When volume mode is 0, volume keys skip the shortcut handling below.
	    if((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) && MainView.volumeMode == 0){
	        return super.dispatchKeyEvent(event);
	    }
		// Shortcut keys are checked only while the gallery is hidden. Keys they consume do not
		// reach onKeyDown or onKeyUp.
		if(!gallery.isShowing()){
			boolean result = ui.handleShortcutKeys(this, event);
			if(result){
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
 	}
	
	/**
	 * The gallery gets back first, then the UI. With disableBack set, back reports as handled even
	 * when neither used it.
	 */
	public boolean back(){
		if(gallery.back()){
			return true;
		}else if(ui.back(this) || disableBack){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Posts EXIT with no listener, so the default follow-up runs.
	 */
	public void launchExitOptions(){
		handler.sendEmptyMessage(EXIT);
	}
	
	/**
	 * The three options dismiss the dialog and then run the listener. No dialog is built once the
	 * activity is finishing.
	 */
	public void launchExitOptions(final View.OnClickListener listener){
		if(isFinishing()) return;
		final CustomDialog dialog = new CustomDialog(this);
		dialog.show();
		
		List<MenuOption> options = new ArrayList<MenuOption>();
		options.add(new MenuOption(Strings.get(R.string.save), 0, R.drawable.save_thin){
			public void onClicked(){
				dialog.dismiss();

        		// The layers are saved as a copy first, then the temp folder is zipped under the
        		// current project name.
        		// A failed save keeps the editor open, so nothing unsaved is left behind.
        		if (!SaveManager.saveAs(ActivityMain.this, Main.projectName))
        			return;

				// Runs the caller's follow-up, for example finishing or showing the gallery.
				listener.onClick(null);

				handler.sendEmptyMessage(2);
			}
		});
		options.add(new MenuOption(Strings.get(R.string.save_copy), 0, R.drawable.save_as){
			public void onClicked(){
				dialog.dismiss();

				// The copy is named after the open project, or "Project" when there is none, and
				// made unique. Only after a successful save does the new name become the open
				// project and get stored in preferences.
				String newName = (Main.projectName != null) ? Main.projectName : "Project";
				newName = DesignProjectGallery.getNewProjectName(newName, false);
				if (!SaveManager.saveAs(ActivityMain.this, newName))
					return;
				Main.projectName = newName;
				Main.prefs.edit().putString("PREF_PROJECT_NAME", newName).commit();

				listener.onClick(null);
				
				handler.sendEmptyMessage(2);
			}
		});
		// Drops the correction history and deletes the temp folder without saving, then runs the
		// follow-up.
		options.add(new MenuOption(Strings.get(R.string.discard_changes), 0, R.drawable.reset){
			public void onClicked(){
				CorrectionManager.destroy();
				FileManager.delete(FileManager.getProjectsPath(), "temp");
				dialog.dismiss();
				
				listener.onClick(null);
			}
		});
		dialog.setOptions(options);
	}
	
	/**
	 * Keeps the scroll position when the list is rebuilt. Example: first visible row 3 with its
	 * top at -20 goes back to row 3 at -20.
	 */
	private void invalidateLayerList(){
		int index = container.getFirstVisiblePosition();
		View v = container.getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		adapter.notifyDataSetInvalidated();
		container.setSelectionFromTop(index, top);
	}
	
	/**
	 * Rows are shown in reverse, so the top layer comes first.
	 */
	public class LayersAdapter extends ArrayAdapter<Layer>{
		public LayersAdapter(Context context, List<Layer> layers){
			super(context, R.layout.thumb_layer, layers);
		}
		public synchronized View getView(int position, View view, ViewGroup parent){
			// Example: with 4 rows, list position 0 becomes layer 3 and position 3 becomes layer
			// 0.
			position = getCount() - 1 - position;
			// Locked on the layers list so it is not changed while a row is built. With no layers,
			// a placeholder row from a new Layer is shown.
			synchronized(LayersManager.layers){
				if(LayersManager.layers.isEmpty()){
					Layer layer = new Layer();
					if(view == null) view = getLayoutInflater().inflate(R.layout.thumb_layer, null);
					layer.refreshView(ActivityMain.this, view, true, layerController);
					return view;
				}
				int layerIndex = position;
				// The position comes from the adapter's count, but the layer is read from
				// LayersManager.layers. Clamping keeps the index inside that list even when the
				// two sizes differ.
				if(layerIndex < 0) layerIndex = 0;
				if(layerIndex >= LayersManager.layers.size()) layerIndex = LayersManager.layers.size()-1;
				Layer layer = LayersManager.layers.get(layerIndex);
				if(view == null) view = getLayoutInflater().inflate(R.layout.thumb_layer, null);
				// The row is highlighted when its reversed position equals the selected index.
				layer.refreshView(ActivityMain.this, view, LayersManager.selected == position, layerController);
				return view;
            }
		}
	}
	
	/**
	 * Null until the interface is bound; case 11 checks it.
	 */
	private View layersBar;
	private void setupLayersPanel(View view){

		// The adapter is backed by LayersManager.adapterList and is also stored in LayersManager.
		adapter = new LayersAdapter(this, LayersManager.adapterList);
		LayersManager.adapter = adapter;
		
		container = (DragSortListView) view.findViewById(R.id.container);
		container.setAdapter(adapter);
		
		// One controller handles drag, sort, click, double tap and expand gestures for the list.
		layerController = buildController(container);
		container.setFloatViewManager(layerController);
		container.setOnTouchListener(layerController);
		container.setDragEnabled(true);

		layerController.setClickListener(new DragSortController.ClickListener(){
			@Override
			public void onClick(int position){
				clickLayer(position);
			}
		});
		layerController.setDoubleTapListener(new DragSortController.DoubleClickListener(){
			@Override
			public boolean confirmTap(int position){
				// A double tap counts only on the row of the selected layer. Example: with 5
				// layers and 2 selected, that is list position 5-2-1 = 2.
				return (LayersManager.layers.size() - position - 1) == LayersManager.selected;
			}
			@Override
			public void onClick(int position){
				clickLayer(position);
			}
		});

		View traceOver = findViewById(R.id.trace_over_button);
		layerController.bindExpandListener(traceOver);
		
		container.setDropListener(onDrop);
		container.setRemoveListener(onRemove);

		final View layersAddMerge = (View) view.findViewById(R.id.layers_add_merge_button);
		final View layersAddClear = (View) view.findViewById(R.id.layers_add_clear_button);
		final View layersAddDuplicate = (View) view.findViewById(R.id.layers_add_duplicate_button);
		final View layerPhotoText = (View) view.findViewById(R.id.layer_photo_text);

		View layerAdd = (View) findViewById(R.id.layers_add_button);
		layerController.bindExpandListener(layerAdd);
		layerController.bindExpandListener(layersAddMerge);
		layerController.bindExpandListener(layersAddClear);
		layerController.bindExpandListener(layersAddDuplicate);
		View traceButton = (View) view.findViewById(R.id.background_tray_container);
		layerController.bindExpandListener(traceButton);
		View traceVisibility = (View) view.findViewById(R.id.background_tray_visibility);
		layerController.bindExpandListener(traceVisibility);
	
		// Opens or closes the extra layer buttons with a horizontal swipe. The expanded flag,
		// reset when each gesture starts, lets the swipe act once. source is the row index the
		// gesture began on.
		layerController.setExpandListener(new DragSortController.ExpandListener(){
			
			private boolean expanded;
			private int index;
			@Override
			public void onExpandStarted(int position, int source){
				expanded = false;
				index = source;
			}
			@Override
			public void onExpand(int timeDiff){
				int buttonSize = res.getDimensionPixelSize(R.dimen.button_size_small);
				// Nothing happens until the swipe passes one small button size. Example: with a 48
				// px button, -30 is ignored and -60 acts.
				if(expanded || Math.abs(timeDiff) <= buttonSize) return;
				expanded = true;
					final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layersBar.getLayoutParams();
					final int duration = 200;	
					int open = (int)  res.getDimension(R.dimen.layer_panel_collapse_margin);
					final int start = params.rightMargin;
					int end = 0;
			        // A negative swipe shows the merge, clear and duplicate buttons and animates
			        // the right margin to 0. A positive one hides them and animates to the
			        // collapse margin.
			        if(timeDiff < 0){
			        	layersAddMerge.setVisibility(View.VISIBLE);
			        	layersAddClear.setVisibility(View.VISIBLE);
			        	layersAddDuplicate.setVisibility(View.VISIBLE);
			        	layerPhotoText.setVisibility(View.GONE);
			        }else{
			        	end = open;
			        	layersAddMerge.setVisibility(View.GONE);
			        	layersAddClear.setVisibility(View.GONE);
			        	layersAddDuplicate.setVisibility(View.GONE);
			        	layerPhotoText.setVisibility(View.VISIBLE);
			        	// Already collapsed and started on a row, so only a redraw and a list
			        	// refresh are posted.
			        	if(end == start && index != -1){
							Layer layer = LayersManager.layers.get(LayersManager.layers.size() - 1 - index);
			        		Main.handler.sendEmptyMessage(2);
			        		Main.handler.sendEmptyMessage(11);
			        	}
			        }
			        // The words under the extra buttons come and go with them.
			        for(View button : new View[]{layersAddMerge, layersAddClear, layersAddDuplicate})
			        	((View) button.getParent()).setVisibility(button.getVisibility());
					// Animates only when the margin has to change. It eases over 200 ms from start
					// to target. Example: start 0, target 120, interpolated fraction 0.5 gives a
					// margin of 60.
					if(end != start){
						final int target = end;
						ValueAnimator valueAnimator = ValueAnimator.ofObject(new FloatEvaluator(), 0, 1);
						valueAnimator.setDuration(duration);
						valueAnimator.setInterpolator(new DecelerateInterpolator(2));
						valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
							@Override
							public void onAnimationUpdate(ValueAnimator animation){
								Float progress = (Float) animation.getAnimatedValue();
								int change = target-start;
								int expand = (int) (start + change*progress);
								params.rightMargin = expand;
								layersBar.setLayoutParams(params);
							}
						});
						valueAnimator.start();
					}
			}
			@Override
			public void onExpandFinished(){}
			@Override
			public boolean willExpand(int timeDiff){
				// Only a leftward swipe, with a negative value, opens the panel.
				return timeDiff < 0;
			}
			@Override
			public boolean isExpanded(){
				// The duplicate button is visible exactly when the panel is open, so it stands in
				// for the panel's open state.
				return layersAddDuplicate.getVisibility() == View.VISIBLE;
			}
		});

	}

	/**
	 * position is the list position. Rows scrolled off screen have no child view, so clicks on
	 * them are ignored.
	 */
	private void clickLayer(int position){
		final View rowView = (View) container.getChildAt(position - container.getFirstVisiblePosition());
		if(rowView == null) return;
		
		// Tool type 1 selects layers for the transform tool
		if(ToolManager.getToolType() == 1){
   		 	// The transform tool toggles a tapped layer in or out of its set. The selected layer
   		 	// cannot be toggled.
   		 	int actualPosition = LayersManager.layers.size() - position - 1;
			final Layer layer = LayersManager.layers.get(actualPosition);
			boolean sameLayer = actualPosition == LayersManager.selected;
			if(!sameLayer){
				if(ToolManager.transformTool.transformLayers.contains(layer)){
					ToolManager.transformTool.transformLayers.remove(layer);
				}else{
					ToolManager.transformTool.transformLayers.add(layer);
				}
			}
			invalidateLayerList();
			handler.sendEmptyMessage(2);
		}else{
			int[] location = new int[2];
		     if(rowView != null) rowView.getLocationOnScreen(location);
			
		     int actualPosition = LayersManager.layers.size() - position - 1;
		     // Tapping the selected layer opens its options. Tapping another layer selects it and
		     // refreshes the list, the canvas, the stacks and the tool UI.
		     if(LayersManager.selected == actualPosition){
		    	 // Layer is selected
		    	 ui.showLayerOptions(this, rowView);
		     }else{
		    	 LayersManager.selected = actualPosition;
		    	 // The handler is created here if it does not exist yet, because the posts below
		    	 // need it.
		    	 if(handler == null) setupHandler();
		    	 invalidateLayerList();
		 		 handler.sendEmptyMessage(2);
		 		 handler.sendEmptyMessage(REDRAW_LAYERS);
		    	 ui.update(this);
		     }
		}
	}
	
	/**
	 * Rows are dragged by their drag handle, and sorting and swipe expansion are both enabled.
	 */
	public DragSortController buildController(DragSortListView dslv){
		DragSortController controller = new DragSortController(dslv);
		controller.setDragHandleId(R.id.drag_handle);
		controller.setExpandEnabled(true);
		controller.setSortEnabled(true);
		controller.setDragInitMode(2);
		return controller;
	}
	
	private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener(){
        @Override
        public void remove(int which) {
        	// Reverses the list index. Example: with 5 rows, row 1 is layer 3. promptDelete
        	// decides whether the layer is removed.
        	int actualPosition = adapter.getCount()-1;
            LayersManager.layers.get(actualPosition-which).promptDelete(ActivityMain.this);
        }
    };
    
    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener(){
        @Override
        public void drop(int from, int to){ 
      	  	// Keep the selected layer selected after the reorder
      	  	int actualPosition = adapter.getCount()-1;
      	  	
      	  	// The selected layer object is saved before the move so its new index can be found by
      	  	// identity afterwards.
      	  	Layer drop = LayersManager.getSelected();

        	// Both indices are reversed. Example: with 5 rows, a drag from 0 to 2 moves the item
        	// at adapter index 4 to index 2, and LayersManager.reorder gets 4 and 2.
        	Layer item = adapter.getItem(actualPosition - from);
      	  	adapter.remove(item);
      	  	adapter.insert(item, actualPosition - to);
      	  	
      	  	LayersManager.selected = LayersManager.layers.indexOf(drop);
            LayersManager.reorder(actualPosition - from, actualPosition - to);
      	  	Main.handler.sendEmptyMessage(2);
        }
        
    };
    
    private DragSortController layerController;
    
    /**
     * Accepts dragged content from other apps onto the canvas when its description has the listed
     * MIME type, and imports it as a share.
     */
    private class DropListener implements View.OnDragListener{
    	public boolean onDrag(View view, DragEvent event){
    		switch(event.getAction()){
	            case DragEvent.ACTION_DRAG_STARTED:
	               // Returning false at drag start turns down the whole drag, so no further
	               // events, including the drop, arrive for it.
	               if (event.getClipDescription().hasMimeType("application/x-arc-uri-list")) {
	                  return true;
	               }
	               return false;
	            case DragEvent.ACTION_DRAG_ENTERED:
	               return true;
	            case DragEvent.ACTION_DRAG_LOCATION:
	               return true;
	            case DragEvent.ACTION_DRAG_ENDED:
	            	return true;
	            case DragEvent.ACTION_DRAG_EXITED:
	               return true;
	            case DragEvent.ACTION_DROP:           // Gets the item containing the dropped data
	            	// requestDragAndDropPermissions exists from API 24 (N) onward and is needed to
	            	// read the dropped URI there.
	            	if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
	            		requestDragAndDropPermissions(event);
	            	}
	            	// Only the first clip item is used. Its URI goes into a SEND intent and is
	            	// imported the same way a share is.
	            	ClipData.Item item = event.getClipData().getItemAt(0);
	                if(event.getClipDescription().hasMimeType("application/x-arc-uri-list")){
	                	Uri data = item.getUri();
	                	Intent intent = new Intent();
	                	intent.setAction(Intent.ACTION_SEND);
	                	intent.setData(data);
	                	handleShareIn(intent);
	                }
	               return true;
               default:
	            	return false;
    			}
	      }
	}
}

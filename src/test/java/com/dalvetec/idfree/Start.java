package com.dalvetec.idfree;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.dalvetec.design.LayersManager;
import com.dalvetec.design.tools.ToolManager;
import com.dalvetec.infinitestudio.Main;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher would: the launcher intent is resolved to the activity the
 * manifest names, which is created, started and resumed on a landscape tablet screen. The main
 * looper then runs until the splash has given way and the editor's interface is inflated and
 * bound. A first start shows the project gallery (target/screenshot-gallery.png); "New project"
 * is pressed as a user would, and the editor is drawn into target/screenshot.png.
 *
 * mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class Start {

	@Test
	public void start() throws Exception {
		ActivityMain activity = launch();
		// A first start has no project yet, so the project gallery shows over the editor.
		File gallery = new File("target/screenshot-gallery.png");
		screenshot(activity, gallery);
		System.out.println("Screenshot: " + gallery.getAbsolutePath());
		// As a user would: "New project", then OK in its dialog; the editor comes up.
		View newProject = activity.findViewById(R.id.gallery_new);
		if(newProject != null) {
			newProject.performClick();
			shadowOf(Looper.getMainLooper()).idle();
			ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
			for(int i = 0; i < 40; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				Thread.sleep(20);
			}
		}
		File file = new File("target/screenshot.png");
		screenshot(activity, file);
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	/** Resolves the launcher intent and runs the activity until its interface is up. */
	static ActivityMain launch() throws Exception {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg));
	}

	/** Resolves the intent, as the launcher's or another app's, and runs the activity it starts until its interface is up. */
	static ActivityMain launch(Intent intent) throws Exception {
		// A new process has no layers and draws with the brush; earlier tests in this JVM leave
		// theirs behind. The tools are made with the app's resources, so only a JVM that has
		// them already can have a tool left over.
		LayersManager.layers.clear();
		if(Main.res != null) ToolManager.setToolType(0);
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
		if(found.isEmpty()) throw new IllegalStateException("no activity in the manifest takes " + intent);
		String name = found.get(0).activityInfo.name;
		if(!name.equals(ActivityMain.class.getName())) throw new IllegalStateException("the intent starts " + name);
		intent.setClassName(pkg, name);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class, intent);
		controller.setup();
		ActivityMain activity = controller.get();

		// The interface is inflated on AsyncLayoutInflater's thread and the splash fades after
		// a second. The looper runs with the clock moving and a frame is drawn each step, as the
		// display would, so the fade animates and ends, until both have happened; then a few
		// more steps let the tool bar and the preloaded panels come in.
		Bitmap frame = Bitmap.createBitmap(activity.getResources().getDisplayMetrics().widthPixels,
				activity.getResources().getDisplayMetrics().heightPixels, Bitmap.Config.ARGB_8888);
		long end = System.currentTimeMillis() + 60000;
		int after = 40;
		while(System.currentTimeMillis() < end && after > 0) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			frame(activity.getWindow().getDecorView(), new Canvas(frame));
			Thread.sleep(20);
			if(ready(activity)) after--;
		}
		if(!ready(activity)) throw new IllegalStateException("the editor's interface did not come up");
		return activity;
	}

	/** "New project" in the gallery a first start shows, and OK in its dialog, as a user would: the editor. */
	static ActivityMain newProject(ActivityMain activity) throws Exception {
		activity.findViewById(R.id.gallery_new).performClick();
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		idle();
		return activity;
	}

	/** A finger put down on the canvas at the first point, moved through the others a frame apart, lifted at the last. */
	static void drag(ActivityMain activity, float... xy) throws Exception {
		View canvas = activity.findViewById(R.id.inkingCanvas);
		long down = SystemClock.uptimeMillis();
		canvas.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		for(int i = 2; i < xy.length; i += 2) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			int action = i + 2 < xy.length ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
			canvas.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xy[i], xy[i + 1], 0));
		}
		idle();
	}

	/** The points of a straight drag from one point to another in twenty moves. */
	static float[] line(float x0, float y0, float x1, float y1) {
		float[] xy = new float[44];
		for(int i = 0; i <= 20; i++) {
			xy[2 * i] = x0 + (x1 - x0) * i / 20;
			xy[2 * i + 1] = y0 + (y1 - y0) * i / 20;
		}
		xy[42] = x1;
		xy[43] = y1;
		return xy;
	}

	/** A key pressed and let go. */
	static void key(Activity activity, int keyCode) throws Exception {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		idle();
	}

	/** Half a second of the main looper with the clock moving. */
	static void idle() throws Exception {
		for(int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}

	/** The billing stand-in's owned products: only a test may mark one paid. */
	@SuppressWarnings("unchecked")
	static Set<String> owned() throws Exception {
		Field f = billing.StoreBilling.class.getDeclaredField("owned");
		f.setAccessible(true);
		return (Set<String>) f.get(null);
	}

	private static boolean ready(Activity activity) {
		return activity.findViewById(R.id.top_bar) != null && activity.findViewById(R.id.splash_screen) == null;
	}

	/**
	 * Draws one frame of the window at the current clock time. The window's drawing time is set
	 * first, as the display's frame callback does, since view animations (the splash's fade)
	 * are timed by it.
	 */
	static void frame(View decor, Canvas canvas) throws Exception {
		Field attachInfo = View.class.getDeclaredField("mAttachInfo");
		attachInfo.setAccessible(true);
		Object info = attachInfo.get(decor);
		if(info != null) {
			Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
			drawingTime.setAccessible(true);
			drawingTime.setLong(info, SystemClock.uptimeMillis());
		}
		decor.draw(canvas);
	}

	/** Measures, lays out and draws the whole window at the screen's size into a PNG. */
	static Bitmap screenshot(Activity activity, File file) throws Exception {
		View decor = activity.getWindow().getDecorView();
		int w = activity.getResources().getDisplayMetrics().widthPixels;
		int h = activity.getResources().getDisplayMetrics().heightPixels;
		decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		frame(decor, new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try(OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return bitmap;
	}
}

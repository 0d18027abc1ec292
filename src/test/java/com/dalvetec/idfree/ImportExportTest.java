/*
 * Checks images entering the app, through a share intent or the document picker's result, and
 * exports leaving it, through the Export dialog and the manage-exports screen. Pictures are
 * written to the files folder and handed out as content URIs by FileProvider. The setup first
 * clears FileProvider's private static cache by reflection, so each test reads its roots again.
 * The helper option() taps a named row in the latest dialog; EmptySearchTest uses it too.
 */
package com.dalvetec.idfree;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvetec.design.ExportManager;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.design.paintstyles.ImagePaintStyle;
import com.dalvetec.infinitestudio.activities.ActivityExport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Images coming into the app (a share, the document picker) and exports going out of it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ImportExportTest {

	/** A new process has no file provider roots yet; each test here has its own files folder. */
	@Before
	public void freshProcess() throws Exception {
		// getDeclaredField throws if the library has no private field of this name, which fails
		// the setup.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
	}

	@Test
	public void anImageSharedToTheAppIsImportedWhenItStartsTheApp() throws Exception {
		// A send intent carrying the picture's URI, limited to this app's package so it reaches
		// this app.
		Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, picture())
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ActivityMain activity = Start.launch(share);
		// A first start shows the project gallery; the share goes into the new project.
		Start.newProject(activity);
		assertImportedAsImage();
	}

	@Test
	public void anImagePickedThroughTheDocumentPickerIsImported() throws Exception {
		ActivityMain activity = Start.newProject(Start.launch());
		activity.findViewById(R.id.options_button).performClick();
		Start.idle();
		activity.findViewById(R.id.import_button).performClick();
		Start.idle();
		option(R.string.gallery);
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		// The import must start the system document picker.
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
		// Delivers an OK result carrying the picture's URI, as the picker would after a choice.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picture()));
		Start.idle();
		assertImportedAsImage();
	}

	@Test
	public void manageExportsListsAnSvgAndAPngExport() throws Exception {
		ActivityMain activity = Start.newProject(Start.launch());
		// An SVG export is saved and its "file saved" dialog cancelled.
		export(activity, ExportManager.SVG).cancel();
		Start.idle();
		Dialog saved = export(activity, ExportManager.PNG);
		// The neutral button of the PNG's "file saved" dialog opens the list of exports.
		saved.findViewById(R.id.dialog_neutral).performClick();

		ActivityExport exports = Robolectric.buildActivity(ActivityExport.class,
				shadowOf(activity).getNextStartedActivity()).setup().visible().get();
		Start.idle();
		GridView grid = (GridView) exports.findViewById(R.id.grid);
		// The adapter holds both exports, and both rows were laid out as child views.
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals(2, grid.getChildCount());
	}

	/** Export in the options menu, the type picked, Save: the "file saved" dialog. */
	private static Dialog export(ActivityMain activity, int type) throws Exception {
		activity.findViewById(R.id.options_button).performClick();
		Start.idle();
		activity.findViewById(R.id.export_button).performClick();
		Start.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((Spinner) dialog.findViewById(R.id.type_spinner)).setSelection(type);
		Start.idle();
		dialog.findViewById(R.id.dialog_positive).performClick();
		Start.idle();
		// After Save, the latest dialog is the "file saved" one.
		return ShadowDialog.getLatestDialog();
	}

	/** A 40 x 30 PNG in the app's files, as the file provider hands it to another app. */
	private static Uri picture() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picture.png");
		try(OutputStream out = new FileOutputStream(file)) {
			// A new 40 by 30 bitmap, written out as PNG.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The authority must be the one the app's provider is declared with, or getUriForFile
		// throws.
		return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.dalvetec.idfree.provider", file);
	}

	/** "Import as": Image; the picture becomes the new project's one object. */
	private static void assertImportedAsImage() throws Exception {
		option(R.string.image);
		List<DesignObject> objects = LayersManager.getSelected().objects;
		assertEquals(1, objects.size());
		// A width of 40 shows the imported object is this picture.
		assertEquals(40, ((ImagePaintStyle) objects.get(0).getPaintStyle()).getImageWidth());
	}

	/** Taps the option of that name in the dialog on top. */
	static void option(int name) throws Exception {
		ViewGroup options = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_options);
		for(int i = 0; i < options.getChildCount(); i++) {
			View row = options.getChildAt(i);
			// Every row whose label matches the text of the given string resource is clicked,
			// because the loop does not stop at the first match.
			if(((TextView) row.findViewById(R.id.menu_option_name)).getText().toString().equals(RuntimeEnvironment.getApplication().getString(name)))
				row.performClick();
		}
		// Lets the work the tap posted run before the caller checks its result.
		Start.idle();
	}
}

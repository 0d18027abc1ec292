/*
 * Lets the user pick an image source from a menu, launches the matching activity for a result, and
 * later turns the returned data into an image for the caller. For the gallery, camera and search
 * options, showOptions first commits a fresh file path under the "FILE_PATH" preference, and
 * handleReturn reads that path back when the result arrives, so init must have stored the
 * preferences before either runs. Gallery results with a content URI are first copied into the
 * cache. SVG files are then parsed into vector objects on the selected layer by loadSVG. Other
 * images are copied into the project's resources unless linked, published through
 * ImageManager.imageUri and signalled through the press listener.
 */
package com.dalvetec.design;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Toast;

import com.dalvetec.design.objects.DesignGroup;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.design.tools.ToolManager;
import com.dalvetec.design.tools.TransformTool;
import com.dalvetec.design.utils.TransformHelper;
import com.dalvetec.idfree.ActivityMain;
import com.dalvetec.idfree.BetaTesting;
import com.dalvetec.idfree.R;
import com.dalvetec.infinitestudio.CustomDialog;
import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.MenuOption;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.activities.ActivityClipboard;
import com.dalvetec.infinitestudio.activities.ActivityImageSearch;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.image.ImageManager;
import com.dalvetec.infinitestudio.image.svg.SVG;
import com.dalvetec.infinitestudio.image.svg.SVGParser;
import com.dalvetec.infinitestudio.image.svg.Stroke;
import com.dalvetec.infinitestudio.sketchbook.Camera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImageRetriever {

	/**
	 * Request codes handed to startActivityForResult and matched again in handleReturn to tell
	 * which source a result came from.
	 */
	public static final int RETURNING_IMAGE_FOR_BACKGROUND=9;
	public static final int RETURNING_IMAGE_FROM_GALLERY=10;
	public static final int RETURNING_IMAGE_FROM_CAMERA=11;
	public static final int RETURNING_IMAGE_FROM_WEB_SEARCH=12;
	public static final int RETURNING_IMAGE_FROM_CLIPBOARD=13;

	/**
	 * Carries the pending output path under "FILE_PATH" from the moment a picker is launched until
	 * its result is handled; it is null until init runs.
	 */
	private static SharedPreferences prefs;

	public static void init(SharedPreferences prefs) {
		ImageRetriever.prefs = prefs;
	}

	public static void showOptions(Activity activity, View view) {
		showOptions(activity, view, null);
	}

	/**
	 * Builds the option list, adding community only when a class is given, clipboard only when
	 * clippings exist and files only in beta testing, then shows it anchored to the view or, when
	 * the view is null, as a plain dialog.
	 */
	public static void showOptions(Activity activity, View view, Class communityClass) {
		List<MenuOption> options = new ArrayList<>();

		final CustomDialog d = new CustomDialog(activity);

		options.add(new MenuOption(Strings.get(R.string.gallery), 1, R.drawable.gallery) {
			@Override
			public void onClicked() {
				d.dismiss();

				// The path is committed synchronously before launching, so handleReturn can read
				// it back when the result comes in.
				String path = FileManager.getNewExtraPath(null);
				prefs.edit().putString("FILE_PATH", path).commit();
				Intent intent = new Intent();
				// Offers the new file through the FileProvider authority; if the picker returns no
				// URI, handleReturn falls back to this same path.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, "com.dalvetec.idfree.provider", new File(path)));

				intent.setType("image/*");
				// ACTION_OPEN_DOCUMENT on API 19 and up lets handleReturn take a persistable read
				// permission; older systems get ACTION_GET_CONTENT.
				if(Build.VERSION.SDK_INT >= 19) {
					intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
				}else{
					intent.setAction(Intent.ACTION_GET_CONTENT);
				}

				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
				// If no app can handle the intent, the exception is swallowed and the menu simply
				// closes.
				try {
					activity.startActivityForResult(intent, RETURNING_IMAGE_FROM_GALLERY);
				}catch (ActivityNotFoundException e){}
			}
		});

		options.add(new MenuOption(Strings.get(R.string.camera), 2, R.drawable.camera_2) {
			@Override
			public void onClicked() {
				d.dismiss();
				String path = FileManager.getNewExtraPath(null);
				prefs.edit().putString("FILE_PATH", path).commit();
				// The camera writes the photo straight to the recorded path, which handleReturn
				// then loads without any copying.
				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, "com.dalvetec.idfree.provider", new File(path)));
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				activity.startActivityForResult(intent, RETURNING_IMAGE_FROM_CAMERA);
			}
		});

		options.add(new MenuOption(Strings.get(R.string.search), 3, R.drawable.search) {
			@Override
			public void onClicked() {
				d.dismiss();
				// The search result is read back from this same FILE_PATH in handleReturn.
				String path = FileManager.getNewExtraPath(null);
				prefs.edit().putString("FILE_PATH", path).commit();
				launchGoogleSearch(activity, null);
			}
		});

		if(communityClass != null) {
			options.add(new MenuOption(Strings.get(R.string.community), 4, R.drawable.uploads) {
				@Override
				public void onClicked() {
					d.dismiss();
					Intent intent = new Intent(activity, communityClass);
					activity.startActivity(intent);
				}
			});
		}

		// Shown only while ActivityClipboard holds at least one clipping.
		if(!ActivityClipboard.getClippings().isEmpty()) {
			options.add(new MenuOption(Strings.get(R.string.clipboard), 2, R.drawable.clipboard) {
				@Override
				public void onClicked() {
					d.dismiss();
					Intent intent = new Intent(activity, ActivityClipboard.class);
					activity.startActivityForResult(intent, RETURNING_IMAGE_FROM_CLIPBOARD);

				}
			});
		}

		if(BetaTesting.isBetaTesting()) {
			options.add(new MenuOption(Strings.get(R.string.files), 4, R.drawable.folder) {
				@Override
				public void onClicked() {
					d.dismiss();
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("*/*");
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					// If some activity resolves the custom PICK_DATA action, the chooser opens on
					// it and offers the generic picker as an extra initial choice; otherwise the
					// chooser wraps only the generic picker. Either way the result comes back
					// under the gallery code.
					Intent files = new Intent("com.sec.android.app.myfiles.PICK_DATA");
					files.addCategory(Intent.CATEGORY_DEFAULT);
					Intent chooser;
					if (activity.getPackageManager().resolveActivity(files, 0) != null) {
						chooser = Intent.createChooser(files, "Open file");
						chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intent});
					} else {
						chooser = Intent.createChooser(intent, "Open file");
					}
					try {
						activity.startActivityForResult(chooser, RETURNING_IMAGE_FROM_GALLERY);
					}catch (ActivityNotFoundException e){}
				}
			});
		}

		Collections.sort(options);
		if(view != null) {
			d.showDropDown(activity, view, options);
		}else {
			d.show();
			d.setOptions(options);
		}
	}

	public static void launchGoogleSearch(final Activity activity, String url) {
		Intent i = new Intent(activity, ActivityImageSearch.class);
		activity.startActivityForResult(i, RETURNING_IMAGE_FROM_WEB_SEARCH);
	}

	/**
	 * Dispatches on the request code. Every raster path ends by setting ImageManager.imageUri and
	 * calling press, while SVG files go to loadSVG and never call press. isLinked keeps the source
	 * URI instead of copying the file into the project.
	 */
	public static void handleReturn(Activity activity, Intent intent, int requestCode, View.OnClickListener press, boolean isLinked) {
		if (requestCode == RETURNING_IMAGE_FROM_GALLERY) {
			String path = prefs.getString("FILE_PATH", null);
			Uri uri = intent.getData();
			// Some pickers hand the item back as EXTRA_STREAM rather than as the intent data.
			if(uri == null) uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

			try {
				// Keeps read access to the URI after this call; a SecurityException from a
				// provider that doesn't allow persisting is ignored.
				if (Build.VERSION.SDK_INT >= 19 && uri != null) {
					final int takeFlags = intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION;
					ContentResolver resolver = activity.getContentResolver();
					resolver.takePersistableUriPermission(uri, takeFlags);
				}
			} catch (SecurityException ex) {}

			// A missing or empty URI falls back to the recorded path; if there is neither, nothing
			// happens.
			if(uri == null || uri.toString().length() == 0){
				if(path != null){
					uri = Uri.fromFile(new File(path));
				}
			}
			if(uri == null) return;

			boolean temp = false;
			// Content URIs are copied into the cache under their display name's extension, so the
			// extension check below sees a real file path. For example, "Photo.JPG" gives "jpg",
			// and a name with no dot yields the whole name, lowercased.
			if(uri.getScheme().equals("content")){
				InputStream inputStream = null;
				FileOutputStream fileOutputStream = null;
				try{
					ContentResolver cr = activity.getContentResolver();
					Cursor c = cr.query(uri, null, null, null, null);
					String name;
					try {
						int nameIndex = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
						c.moveToFirst();
						name = c.getString(nameIndex);
					} finally {
						c.close();
					}

					String extension = name.substring(name.lastIndexOf(".") + 1).toLowerCase();

					String directory = FileManager.getCachePath();
					inputStream = activity.getContentResolver().openInputStream(uri);

					String filename = FileManager.getNewFileName(directory, "temp", "." + extension);
					fileOutputStream = FileManager.getFileOutputStream(directory, filename);

					// If the input stream is null, uri stays the content URI but temp is still set.
					if (inputStream != null && fileOutputStream != null) {
						byte[] buffer = new byte[16384];
						int bytesRead;
						while ((bytesRead = inputStream.read(buffer)) > 0) {
							fileOutputStream.write(buffer, 0, bytesRead);
						}
						inputStream.close();
						fileOutputStream.close();
						uri = Uri.fromFile(new File(FileManager.getFilePath(directory, filename)));
					}
					// Marks the URI as a cache copy, so the cache is cleared once it has been
					// used.
					temp = true;
				}catch(Exception e){
					Toast.makeText(activity, "File could not load", Toast.LENGTH_LONG).show();
					return;
				}finally{
					FileManager.closeQuietly(inputStream, fileOutputStream);
				}
			}

			path = uri.getPath();
			// The text after the last dot picks the branch, so a path ending in ".SVG" gives "svg"
			// and is imported as vectors.
			String ext = path.substring(path.lastIndexOf(".") + 1).toLowerCase();
			if(ext.compareTo("svg") == 0){
				try {
					loadSVG(activity, uri);
				}catch(IOException e){
					e.printStackTrace();
					// Undoes the flag loadSVG raises at its start.
					GraphicsRenderer.addStroke = false;
					Toast.makeText(activity, "File could not load", Toast.LENGTH_LONG).show();
				}
				if(temp) FileManager.clearCache();
			}else{
				// Unlinked images are copied into the temporary project's Resources folder with an
				// empty suffix, so the project holds its own copy.
				if(!isLinked) {
					InputStream inputStream = null;
					FileOutputStream fileOutputStream = null;
					try {
						String directory = FileManager.getTempProjectPath() + File.separator + "Resources";
						String name = "";

						inputStream = activity.getContentResolver().openInputStream(uri);
						String filename = FileManager.getNewFileName(directory, "temp", name);
						fileOutputStream = FileManager.getFileOutputStream(directory, filename);


						if (inputStream != null && fileOutputStream != null) {
							byte[] buffer = new byte[16384];
							int bytesRead;
							while ((bytesRead = inputStream.read(buffer)) > 0) {
								fileOutputStream.write(buffer, 0, bytesRead);
							}
							inputStream.close();
							fileOutputStream.close();
							ImageManager.imageUri = Uri.fromFile(new File(FileManager.getFilePath(directory, filename)));
						} else {
							Toast.makeText(activity, "File could not load", Toast.LENGTH_LONG).show();
							return;
						}
					}catch(IOException e){
						Toast.makeText(activity, "File could not load", Toast.LENGTH_LONG).show();
						return;
					}finally{
						FileManager.closeQuietly(inputStream, fileOutputStream);
					}
				}else{
					// Linked images point at the source URI, or at its cache copy when it came
					// from a content URI.
					ImageManager.imageUri = uri;
				}
				press.onClick(null);
				// The cache is kept when linked because imageUri may point into it.
				if(temp && !isLinked){
					FileManager.clearCache();
				}
			}
		} else if (requestCode == RETURNING_IMAGE_FROM_CAMERA) {
			// Camera, web search and clipboard all load the recorded path, and return quietly if
			// none was recorded.
			String path = prefs.getString("FILE_PATH", null);
			if(path == null) return;

			ImageManager.imageUri = Uri.fromFile(new File(path));
			press.onClick(null);
		} else if (requestCode == RETURNING_IMAGE_FROM_WEB_SEARCH) {
			String path = prefs.getString("FILE_PATH", null);
			if(path == null) return;

			ImageManager.imageUri = Uri.fromFile(new File(path));
			press.onClick(null);
		}else if (requestCode == RETURNING_IMAGE_FROM_CLIPBOARD) {
			String path = prefs.getString("FILE_PATH", null);
			if(path == null) return;

			ImageManager.imageUri = Uri.fromFile(new File(path));
			press.onClick(null);
		}
	}

	/**
	 * Parses the SVG and collects the strokes of all its layers into one DesignGroup on the
	 * selected layer. It then fits the drawing into the middle of the view, builds a transform
	 * frame around it and posts refresh messages to the handlers.
	 */
	private static void loadSVG(Activity activity, Uri uri)throws IOException {
		GraphicsRenderer.addStroke = true;
		InputStream inputStream = activity.getContentResolver().openInputStream(uri);
		SVG svg;
		try {
			svg = SVGParser.getSVGFromInputStream(inputStream, true);
		} finally {
			FileManager.closeQuietly(inputStream);
		}

		// Opens a fresh layer when the selected one already has objects, so the import doesn't mix
		// with existing drawing.
		if(!LayersManager.getSelected().objects.isEmpty()) {
			LayersManager.addLayer();
		}
		Layer layer = LayersManager.getSelected();
		DesignGroup group = new DesignGroup();
		for(com.dalvetec.infinitestudio.sketchbook.Layer l : svg.layers) {
			List<Stroke> strokes = l.getStrokes();
			for (Stroke s : strokes) {
				DesignObject object = DesignObject.fromStroke(s);
				group.objects.add(object);
			}
		}
		if(!svg.layers.isEmpty()) {
			layer.objects.add(group);
		}
		layer.refreshThumb();
		Main.handler.sendEmptyMessageDelayed(234, 3000);
		// Selecting all gives SelectionManager.getBounds the box that the fit matrix maps from.
		SelectionManager.selectAll();

		// fit the imported drawing into the middle half of the view
		RectF bounds = SelectionManager.getBounds();
		Matrix matrix = new Matrix();
		// With Camera.w=1000 and Camera.h=800 the target is 250,200 to 750,600, and CENTER keeps
		// the aspect ratio. A 100×50 drawing therefore scales by min(5, 8)=5 to 500×250 and sits
		// at y 275 to 525.
		matrix.setRectToRect(bounds, new RectF(
					Camera.w * 0.25f,
					Camera.h * 0.25f,
					Camera.w * 0.75f,
					Camera.h * 0.75f),
				Matrix.ScaleToFit.CENTER);
		layer.transform(matrix);
		ArrayList<Point> points = new ArrayList<>();
		// The transformed layer's points define the frame the transform tool will show.
		layer.populatePoints(points);
		TransformHelper.createFrame(points);

		TransformTool.setMatrix(Camera.getReverseGlobalMatrix());
		ToolManager.setToolType(1);
		ActivityMain.handler.sendEmptyMessage(203);
		Main.handler.sendEmptyMessage(10);
		Main.handler.sendEmptyMessage(2);
	}

}

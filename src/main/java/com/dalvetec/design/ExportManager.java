/*
 * Shows an export dialog and writes the current design to the export folder as a JPEG, PNG or SVG
 * file, or renders a fixed-size JPEG for sharing. The static fields hold the chosen name, format,
 * output size and background flag; the dialog's controls update them, and they persist between
 * openings. On save, raster formats render every layer through LayersManager.redraw onto a scaled
 * bitmap, while SVG streams each layer's objects through DesignObject.toSVG. Both paths then open
 * a finish dialog that offers sharing or the export manager screen and send message 2 to
 * Main.handler.
 */
package com.dalvetec.design;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.idfree.R;
import com.dalvetec.infinitestudio.CustomDialog;
import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.activities.ActivityExport;
import com.dalvetec.infinitestudio.image.svg.SVGDef;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.ui.CustomSeekBar;
import com.dalvetec.infinitestudio.ui.RoundToggleButton;
import com.dalvetec.infinitestudio.ui.SpinnerIconAdapter;
import com.dalvetec.infinitestudio.ui.UIManager;
import com.dalvetec.infinitestudio.utils.Debugger;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ExportManager {

	/**
	 * Base file name; export overwrites it with the project name, and the save button replaces it
	 * with the text field's contents.
	 */
	public static String name = "untitled";
	/**
	 * One of JPEG, PNG or SVG below, defaulting to PNG; it doubles as the spinner position, so the
	 * order of the image_save_types array must match these constants.
	 */
	public static int saveType = 1;
	/**
	 * Length in pixels of the longer side of a raster export; the other side is derived from the
	 * drawing's aspect ratio.
	 */
	public static float size = 1000.0f;
	/**
	 * Only PNG and SVG honour this flag; JPEG always gets the background colour.
	 */
	public static boolean saveBackground = true;

	public static final int JPEG = 0;
	public static final int PNG = 1;
	public static final int SVG = 2;

	public static void export(final Activity activity) {

		// The name is reset before getNewImageName runs, so the suggested file name comes from the
		// project rather than the last export.
		name = Main.projectName;

		final CustomDialog dialog = new CustomDialog(activity);
		// The dialog stays open on button clicks so the demo prompt can appear without losing the
		// dialog; each button dismisses it explicitly.
		dialog.setDismissOnClick(false);
		dialog.show();

		LayoutInflater inflater = (LayoutInflater) activity.getLayoutInflater();
		View view = inflater.inflate(R.layout.export, null);
		dialog.setView(view);

		final EditText nameEdit = (EditText) view.findViewById(R.id.edit_name);
		nameEdit.setText(getNewImageName(getSuffix(saveType), false));

		final TableRow backRow = (TableRow) view.findViewById(R.id.back_row);
		final RoundToggleButton button = (RoundToggleButton) view.findViewById(R.id.back_toggle);
		button.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				saveBackground = isChecked;
			}
		});
		button.setChecked(saveBackground);

		final TableRow sizeTextRow = (TableRow) view.findViewById(R.id.size_seek_text_row);
		final TableRow sizeSeekRow = (TableRow) view.findViewById(R.id.size_seek_row);

		// The initial size is the longer side of the drawing bounds, or of the screen when there
		// are no bounds.
		if (CanvasView.bounds != null) {
			size = Math.max(CanvasView.bounds.width(), CanvasView.bounds.height());
		} else {
			size = Math.max(Camera.screen_w, Camera.screen_h);
		}

		final TextView sizeSeekVal = (TextView) view.findViewById(R.id.size_seek_value);
		CustomSeekBar sizeSeek = (CustomSeekBar) view.findViewById(R.id.size_seek);
		// The seek bar covers sizes from 10 up to four times the longer screen side, because
		// progress is offset by 10. For example, a 1080x1920 screen gives max 7680, seek max 7670,
		// and a size range of 10 to 7680.
		int max = Math.max(Camera.screen_w, Camera.screen_h) * 4;
		sizeSeek.setMax(max - 10);
		UIManager.setSliderControl(activity, sizeSeek, null, new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The label shows the longer side as size and the shorter side as computed by
				// UsefulMethods.getAdjustedValue from the same orientation test the save path
				// uses.
				size = (int) (10 + progress);
				if (CanvasView.bounds != null) {
					if (CanvasView.bounds.width() > CanvasView.bounds.height()) {
						float w = size;
						float h = UsefulMethods.getAdjustedValue(CanvasView.bounds.width(), size, CanvasView.bounds.height());
						sizeSeekVal.setText((int) w + " x " + (int) h);
					} else {
						float w = UsefulMethods.getAdjustedValue(CanvasView.bounds.height(), size, CanvasView.bounds.width());
						float h = size;
						sizeSeekVal.setText((int) w + " x " + (int) h);
					}
				} else {
					if (Camera.screen_w > Camera.screen_h) {
						float w = size;
						float h = UsefulMethods.getAdjustedValue(Camera.screen_w, size, Camera.screen_h);
						sizeSeekVal.setText((int) w + " x " + (int) h);
					} else {
						float w = UsefulMethods.getAdjustedValue(Camera.screen_h, size, Camera.screen_w);
						float h = size;
						sizeSeekVal.setText((int) w + " x " + (int) h);
					}
				}
			}
		});
		// This is set after the listener is attached, so the label reflects the starting size.
		sizeSeek.setProgress((int) size - 10);

		Spinner typeSpinner = (Spinner) view.findViewById(R.id.type_spinner);
		String[] items = activity.getResources().getStringArray(R.array.image_save_types);
		SpinnerIconAdapter adapter = new SpinnerIconAdapter(activity, items);
		typeSpinner.setAdapter(adapter);
		typeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Changing the format re-suggests a free name for that format's suffix. It also
				// shows the size controls only for raster formats and the background toggle only
				// for PNG and SVG.
				nameEdit.setText(getNewImageName(getSuffix(position), false));
				saveType = position;
				if (saveType == PNG) {
					sizeTextRow.setVisibility(View.VISIBLE);
					sizeSeekRow.setVisibility(View.VISIBLE);
					backRow.setVisibility(View.VISIBLE);
				} else if (saveType == SVG) {
					sizeTextRow.setVisibility(View.GONE);
					sizeSeekRow.setVisibility(View.GONE);
					backRow.setVisibility(View.VISIBLE);
				} else {
					sizeTextRow.setVisibility(View.VISIBLE);
					sizeSeekRow.setVisibility(View.VISIBLE);
					backRow.setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Restores the last used format; the visibility below is set directly so the background
		// row is correct before any selection callback runs.
		typeSpinner.setSelection(saveType);

		if (saveType == PNG || saveType == SVG) {
			backRow.setVisibility(View.VISIBLE);
		} else {
			backRow.setVisibility(View.GONE);
		}

		dialog.setPositiveButton(Strings.get(R.string.save), new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Demo users get the purchase prompt and the dialog stays open; nothing is
				// written.
				if (PurchaseManager.isDemoUser()) {
					PurchaseManager.promptDemo(activity);
				} else {
					dialog.dismiss();
					name = nameEdit.getText().toString();

					if (saveType == SVG) {
						boolean saved = saveAsSVG(activity);
						// This path is built from the same name and suffix that saveAsSVG writes
						// to, so the finish dialog points at the file just created. It is only
						// shown when saving succeeded.
						String path = FileManager.getFilePath(FileManager.getExportPath(), name + ".svg");
						if (saved) {
							showFinishDialog(activity, path);
						}
						Main.handler.sendEmptyMessage(2);
					} else {
						Rect bounds = CanvasView.getBounds();
						int w = Camera.screen_w;
						int h = Camera.screen_h;
						if (bounds != null) {
							w = bounds.width();
							h = bounds.height();
						}

						float width = w;
						float height = h;
						float scale = 1.0f;
						// The longer side becomes size and the scale is the ratio to the original
						// width. For example, bounds of 2000x1000 with size 1000 give width 1000
						// and scale 0.5.
						if (w > h) {
							height = UsefulMethods.getAdjustedValue(width, size, height);
							width = size;
						} else {
							width = UsefulMethods.getAdjustedValue(height, size, width);
							height = size;
						}
						scale = width / w;

						Bitmap b = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
						Canvas c = new DesignCanvas(b);

						// JPEG has no alpha channel, so it always gets the background; PNG leaves
						// transparent pixels unless saveBackground is set.
						if (saveType == JPEG || saveBackground) {
							c.drawColor(GraphicsRenderer.background);
						}

						Matrix matrix = new Matrix();
						// Without bounds the camera's global and view matrices reproduce the
						// on-screen view. With bounds, the bounds' top-left corner moves to the
						// origin. Either way, the scale is post-applied last so it shrinks or
						// enlarges the already positioned drawing.
						if (bounds == null) {
							matrix.preConcat(Camera.globalMatrix);
							matrix.postConcat(Camera.getMatrix());
						} else {
							matrix.setTranslate(-bounds.left, -bounds.top);
						}
						matrix.postScale(scale, scale);
						LayersManager.redraw(c, matrix);

						String suffix = getSuffix(saveType);
						CompressFormat compressFormat = getCompressFormat(saveType);

						ByteArrayOutputStream out = new ByteArrayOutputStream();
						// A quality of 100 is passed for both formats; PNG compression ignores the
						// quality value.
						b.compress(compressFormat, 100, out);
						String path = FileManager.save(FileManager.getExportPath(), name + suffix, out.toByteArray());
						FileManager.updateGallery(activity, path);

						showFinishDialog(activity, path);
						Main.handler.sendEmptyMessage(2);
					}

				}

			}
		});

		dialog.setNegativeButton(Strings.get(R.string.cancel), new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.setNeutralButton(Strings.get(R.string.manage_exports), new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.startActivity(new Intent(activity, ActivityExport.class));
				dialog.dismiss();
			}
		});

		dialog.setCancelable(true);
	}

	/**
	 * Unlike the export dialog, this one has no dismiss handlers on its buttons, so it stays open
	 * after sharing or opening the export manager.
	 */
	protected static void showFinishDialog(final Activity activity, final String fileName) {
		final CustomDialog dialog = new CustomDialog(activity);
		dialog.setDismissOnClick(false);
		dialog.show();

		dialog.setMessage("File saved to: \n\n" + fileName);

		dialog.setPositiveButton(Strings.get(R.string.share), new OnClickListener() {
			@Override
			public void onClick(View v) {
				ShareManager.launchShareOptions(activity, new File(fileName));
			}
		});

		dialog.setNeutralButton(Strings.get(R.string.manage_exports), new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.startActivity(new Intent(activity, ActivityExport.class));
			}
		});
	}

	/**
	 * Only JPEG maps to JPEG compression; PNG and any other type, including SVG, fall back to PNG.
	 */
	protected static CompressFormat getCompressFormat(int type) {
		if (type == JPEG) {
			return CompressFormat.JPEG;
		}
		return CompressFormat.PNG;
	}

	/**
	 * Tries the base name, then name_1, name_2 and so on, until no file with that name and suffix
	 * exists in the export folder. For example, if untitled.png exists but untitled_1.png does
	 * not, it returns untitled_1, or untitled_1.png when fullPath is true.
	 */
	private static CharSequence getNewImageName(String suffix, boolean fullPath) {
		int i = 0;
		String name;
		while (true) {
			name = ExportManager.name + (i == 0 ? "" : "_" + i);
			String fullName = name + suffix;
			if (!FileManager.fileExists(FileManager.getExportPath(), fullName)) {
				if (fullPath) {
					name = fullName;
				}
				break;
			}
			i++;
		}
		return name;
	}

	/**
	 * Only sends message 227 to Main.handler; no tiles are produced here.
	 */
	public static void exportHDTiles(Context context) {
		Main.handler.sendEmptyMessage(227);

	}

	public static boolean saveAsSVG(Activity activity) {
		// Message 227 is sent before writing and 229 after, whether or not the write succeeded.
		Main.handler.sendEmptyMessage(227);
		boolean saved = true;
		FileOutputStream fileOutputStream = null;
		try {
			// create output streams
			fileOutputStream = FileManager.getFileOutputStream(FileManager.getExportPath(), name + ".svg");
			FileWriter fileWriter = new FileWriter(fileOutputStream.getFD());
			BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);

			StringBuilder commandBuffer = new StringBuilder();
			commandBuffer.append("<?xml version=");
			commandBuffer.append('"');
			commandBuffer.append(1.0);
			commandBuffer.append('"');
			commandBuffer.append(" encoding=");
			commandBuffer.append('"');
			commandBuffer.append("utf-8");
			commandBuffer.append('"');
			commandBuffer.append("?>");
			commandBuffer.append("\n");

			commandBuffer.append("<svg xmlns=");
			commandBuffer.append('"');
			commandBuffer.append("http://www.w3.org/2000/svg");
			commandBuffer.append('"');
			commandBuffer.append(" xmlns:xlink=");
			commandBuffer.append('"');
			commandBuffer.append("http://www.w3.org/1999/xlink");
			commandBuffer.append('"');
			commandBuffer.append(" version= ");
			commandBuffer.append('"');
			commandBuffer.append(1.1);
			commandBuffer.append('"');
			commandBuffer.append(" width=");
			commandBuffer.append('"');
			// The SVG canvas and viewBox always use the screen size, not the drawing bounds.
			commandBuffer.append(Camera.screen_w);
			commandBuffer.append("px");
			commandBuffer.append('"');
			commandBuffer.append(" height=");
			commandBuffer.append('"');
			commandBuffer.append(Camera.screen_h);
			commandBuffer.append("px");
			commandBuffer.append('"');
			commandBuffer.append(" viewBox=");
			commandBuffer.append('"');
			commandBuffer.append("0 0 ");
			commandBuffer.append(Camera.screen_w);
			commandBuffer.append(" ");
			commandBuffer.append(Camera.screen_h);
			commandBuffer.append('"');
			commandBuffer.append(">");
			commandBuffer.append("\n");

			// The background rectangle is only written when saveBackground is set and drawing
			// bounds exist. Its fill is the background colour's RGB channels without alpha.
			if (saveBackground && CanvasView.bounds != null) {
				commandBuffer.append("<rect ");
				commandBuffer.append("x=");
				commandBuffer.append('"');
				commandBuffer.append(0);
				commandBuffer.append('"');
				commandBuffer.append(" y=");
				commandBuffer.append('"');
				commandBuffer.append(0);
				commandBuffer.append('"');
				commandBuffer.append(" width=");
				commandBuffer.append('"');
				commandBuffer.append(Camera.screen_w);
				commandBuffer.append('"');
				commandBuffer.append(" height=");
				commandBuffer.append('"');
				commandBuffer.append(Camera.screen_h);
				commandBuffer.append('"');
				commandBuffer.append(" fill=");
				commandBuffer.append('"');
				commandBuffer.append("rgb(");
				commandBuffer.append(Color.red(GraphicsRenderer.background));
				commandBuffer.append(",");
				commandBuffer.append(Color.green(GraphicsRenderer.background));
				commandBuffer.append(",");
				commandBuffer.append(Color.blue(GraphicsRenderer.background));
				commandBuffer.append(")");
				commandBuffer.append('"');
				commandBuffer.append("/>");
				commandBuffer.append("\n");
			}

			// Objects register shared definitions here by string key, so entries under the same
			// key are written once.
			Map<String, SVGDef> svgDefs = new HashMap<String, SVGDef>();
			List<Layer> layers = LayersManager.layers;

			// the header is written once, before the layers and their objects
			bufferedWriter.write(commandBuffer.toString());

			// track total objects for progress
			int total = 0;
			// The object total is counted first so each written object can report its share of the
			// whole.
			for (int i = 0; i < layers.size(); i++) {
				total += layers.get(i).objects.size();
			}
			int count = 0;

			for (int i = 0; i < layers.size(); i++) {
				Layer l = layers.get(i);

				bufferedWriter.write("<g id=\"");
				// Layer groups are numbered from 1 in list order, so later layers are drawn on
				// top. Opacity is only written when below full; for example, alpha 128 gives
				// 0.5019608.
				bufferedWriter.write("layer" + (i + 1) + "\"");
				float alpha = l.getAlpha() / 255f;
				if (alpha < 1) {
					bufferedWriter.write(" opacity=\"" + alpha + "\"");
				}
				bufferedWriter.write(">\n");

				List<DesignObject> objects = l.objects;
				for (int j = 0; j < objects.size(); j++) {
					DesignObject p = objects.get(j);
					// The index passed is the object's position within its layer, not across the
					// whole document.
					p.toSVG(j, bufferedWriter, svgDefs);
					count++;
					Message message = Main.handler.obtainMessage(228);
					// This is the percentage of all objects written so far; with no objects at
					// all, this loop never runs, so there is no division by zero.
					message.arg1 = (int) (((float) count / (float) total) * 100);
					Main.handler.sendMessage(message);
				}

				bufferedWriter.write("</g>\n");
			}

			// The definitions are written after every layer, so all objects have had the chance to
			// add theirs before the defs block is emitted.
			if (!svgDefs.isEmpty()) {
				bufferedWriter.write("<defs>\n");

				Collection<SVGDef> ds = svgDefs.values();
				Iterator<SVGDef> itr = ds.iterator();
				while (itr.hasNext()) {
					SVGDef d = itr.next();
					bufferedWriter.write(d.text);
					bufferedWriter.write("\n");
				}

				bufferedWriter.write("</defs>\n");
			}

			bufferedWriter.write("</svg>");
			bufferedWriter.flush();
			fileWriter.flush();
			bufferedWriter.close();

			fileWriter.close();

			fileOutputStream.flush();
			fileOutputStream.close();
		} catch (IOException e) {
			// Any IOException, including one from opening the file, makes the method return false;
			// the stream is closed again in finally if it was opened.
			saved = false;
			Debugger.print("save svg error: " + e.getMessage());
			e.printStackTrace();
		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		Main.handler.sendEmptyMessage(229);
		return saved;
	}

	/**
	 * Renders the whole drawing at a fixed longer side of 1024 with the background always drawn,
	 * using the same scaling and matrix steps as the raster export. It saves the result as
	 * share.jpg and hands it to the share options.
	 */
	public static void share(Activity activity) {
		Rect bounds = CanvasView.getBounds();
		int w = Camera.screen_w;
		int h = Camera.screen_h;
		if (bounds != null) {
			w = bounds.width();
			h = bounds.height();
		}

		float size = 1024.0f;
		float width = w;
		float height = h;
		float scale = 1.0f;
		if (w > h) {
			height = UsefulMethods.getAdjustedValue(width, size, height);
			width = size;
		} else {
			width = UsefulMethods.getAdjustedValue(height, size, width);
			height = size;
		}
		scale = width / w;

		Bitmap b = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
		Canvas c = new DesignCanvas(b);

		c.drawColor(GraphicsRenderer.background);

		Matrix matrix = new Matrix();
		if (bounds == null) {
			matrix.preConcat(Camera.globalMatrix);
			matrix.postConcat(Camera.getMatrix());
		} else {
			matrix.setTranslate(-bounds.left, -bounds.top);
		}
		matrix.postScale(scale, scale);
		LayersManager.redraw(c, matrix);

		// Type 0 is JPEG, so the suffix is .jpg and the compression is JPEG.
		String suffix = getSuffix(0);
		CompressFormat compressFormat = getCompressFormat(0);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(compressFormat, 100, out);
		String path = FileManager.save(FileManager.getExportPath(), "share" + suffix, out.toByteArray());
		FileManager.updateGallery(activity, path);

		ShareManager.launchShareOptions(activity, new File(path));
	}

	/**
	 * JPEG gives .jpg and SVG gives .svg; any other value, including out-of-range ones, gives
	 * .png.
	 */
	protected static String getSuffix(int type) {
		if (type == JPEG) {
			return ".jpg";
		} else if (type == SVG) {
			return ".svg";
		}
		return ".png";
	}
}

/*
 * Bitmap fill that turns a bitmap, its two tile modes and an accumulated local matrix into a
 * BitmapShader on the inherited paint, rebuilding it after each change. Transforms are folded into
 * the local matrix instead of touching the bitmap. Saving records the Uri, tile modes and all
 * matrix values, and loading decodes the bitmap again from that Uri. SVG export embeds the picture
 * as a PNG pattern that styles with the same bitmap and matrix share.
 */
package com.dalvetec.design.paintstyles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Shader;
import android.net.Uri;
import android.util.Base64;

import com.dalvetec.design.utils.SafePathRenderer;
import com.dalvetec.infinitestudio.image.ImageManager;
import com.dalvetec.infinitestudio.image.svg.SVGDef;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills with a bitmap. Image pixel (0,0) starts at the document origin and the local matrix follows
 * every transform of the object, so the picture stays fixed to it. The bitmap is saved by its Uri
 * and read again through the content resolver on load.
 */
public class ImagePaintStyle extends PaintStyle {

	private static final String JSON_URI = "uri";
	private static final String JSON_TILE_X = "tile-x";
	private static final String JSON_TILE_Y = "tile-y";
	private static final String JSON_MATRIX = "matrix";

	protected Bitmap bitmap;
	protected Uri uri;
	protected Shader.TileMode tileX = Shader.TileMode.CLAMP, tileY = Shader.TileMode.CLAMP;
	protected Matrix localMatrix = new Matrix();

	public ImagePaintStyle() {
		super();
		// Bitmap filtering smooths the image when the local matrix scales or rotates it.
		paint.setFilterBitmap(true);
	}

	/**
	 * A null bitmap is decoded from uri.
	 */
	public void setData(Bitmap bitmap, Uri uri, Shader.TileMode tileX, Shader.TileMode tileY) {
		this.uri = uri;
		this.tileX = tileX;
		this.tileY = tileY;
		// A supplied bitmap wins over uri, but the uri is still kept so the style can be saved and
		// reloaded.
		if(bitmap == null && uri != null)
			bitmap = decode(uri);
		this.bitmap = bitmap;
		updateShader();
	}

	private static Bitmap decode(Uri uri) {
		try {
			InputStream is = ImageManager.contentResolver.openInputStream(uri);
			// A provider that gives no stream, or any caught failure, yields null, which
			// updateShader turns into a paint with no shader.
			if(is == null)
				return null;
			Bitmap b = BitmapFactory.decodeStream(is);
			is.close();
			return b;
		} catch(IOException | SecurityException e) {
			e.printStackTrace();
			return null;
		}
	}

	protected void updateShader() {
		if(bitmap == null) {
			paint.setShader(null);
			return;
		}
		BitmapShader shader = new BitmapShader(bitmap, tileX, tileY);
		// All transforms so far live in localMatrix, so rebuilding the shader here reapplies every
		// one of them.
		shader.setLocalMatrix(localMatrix);
		paint.setShader(shader);
	}

	public int getImageWidth() {
		return bitmap == null ? 0 : bitmap.getWidth();
	}

	public int getImageHeight() {
		return bitmap == null ? 0 : bitmap.getHeight();
	}

	@Override
	public void drawPath(Canvas canvas, Path path) {
		SafePathRenderer.drawPath(canvas, path, paint);
	}

	protected void copyInto(ImagePaintStyle s) {
		s.paint.set(paint);
		// The bitmap object is shared with the copy, while the matrix is copied by value so each
		// copy transforms on its own.
		s.bitmap = bitmap;
		s.uri = uri;
		s.tileX = tileX;
		s.tileY = tileY;
		s.localMatrix.set(localMatrix);
		s.updateShader();
	}

	@Override
	public PaintStyle copy() {
		ImagePaintStyle s = new ImagePaintStyle();
		copyInto(s);
		return s;
	}

	@Override
	public void transform(Matrix matrix) {
		// postConcat applies the new matrix after all earlier ones, e.g. a scale by 2 followed by
		// a move of 10 maps pixel (1,0) to (12,0).
		localMatrix.postConcat(matrix);
		updateShader();
	}

	@Override
	protected int getType() {
		return IMAGE;
	}

	@Override
	protected void populateJSON(JSONObject json) throws JSONException {
		// Without a uri no image reference is saved, and loading such JSON leaves the bitmap as it
		// was.
		if(uri != null)
			json.put(JSON_URI, uri.toString());
		json.put(JSON_TILE_X, tileX.ordinal());
		json.put(JSON_TILE_Y, tileY.ordinal());
		float[] values = new float[9];
		// All nine values are saved, perspective included, in the order Matrix.getValues gives
		// them.
		localMatrix.getValues(values);
		JSONArray m = new JSONArray();
		for(float v : values)
			m.put(v);
		json.put(JSON_MATRIX, m);
	}

	@Override
	protected void loadJSON(JSONObject json) throws JSONException {
		tileX = Shader.TileMode.values()[json.optInt(JSON_TILE_X, 0)];
		tileY = Shader.TileMode.values()[json.optInt(JSON_TILE_Y, 0)];
		if(json.has(JSON_MATRIX)) {
			JSONArray m = json.getJSONArray(JSON_MATRIX);
			float[] values = new float[9];
			for(int i = 0; i < 9; i++)
				values[i] = (float) m.getDouble(i);
			// The matrix is restored before updateShader so the rebuilt shader uses it; a missing
			// entry keeps the current matrix.
			localMatrix.setValues(values);
		}
		if(json.has(JSON_URI)) {
			uri = Uri.parse(json.getString(JSON_URI));
			bitmap = decode(uri);
		}
		updateShader();
	}

	/**
	 * The bitmap goes into the definitions as an embedded PNG inside a pattern in user space, with
	 * the local matrix as its transform.
	 */
	@Override
	public String toSVG(Map<String, SVGDef> definitions) {
		if(bitmap == null)
			return "fill:none;stroke:none";
		// Identity hash plus matrix text lets copies that share one bitmap and matrix reuse one
		// pattern, while the same picture under another matrix gets its own.
		String key = "image" + System.identityHashCode(bitmap) + localMatrix.toShortString();
		SVGDef def = definitions.get(key);
		String id;
		if(def == null) {
			// The id counts all shared definitions, so it continues after any gradients already
			// added.
			id = "pattern" + (definitions.size() + 1);
			float[] v = new float[9];
			localMatrix.getValues(v);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			String data = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
			int w = bitmap.getWidth(), h = bitmap.getHeight();
			def = new SVGDef();
			// SVG matrix(a b c d e f) takes scale-x, skew-y, skew-x, scale-y, translate-x and
			// translate-y, which are v[0], v[3], v[1], v[4], v[2] and v[5]; the perspective row is
			// not written.
			def.text = "<pattern id=\"" + id + "\" patternUnits=\"userSpaceOnUse\" width=\"" + w + "\" height=\"" + h
					+ "\" patternTransform=\"matrix(" + format(v[0]) + " " + format(v[3]) + " " + format(v[1]) + " "
					+ format(v[4]) + " " + format(v[2]) + " " + format(v[5]) + ")\">\n"
					+ "<image width=\"" + w + "\" height=\"" + h + "\" xlink:href=\"data:image/png;base64," + data + "\"/>\n"
					+ "</pattern>";
			definitions.put(key, def);
		}else {
			int start = def.text.indexOf("id=\"") + 4;
			id = def.text.substring(start, def.text.indexOf('"', start));
		}
		// The paint alpha becomes the fill opacity, apart from any transparency inside the image
		// itself.
		return getSVGStyle("url(#" + id + ")", paint.getAlpha() / 255f);
	}
}

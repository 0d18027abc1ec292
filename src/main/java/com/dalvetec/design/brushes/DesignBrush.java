package com.dalvetec.design.brushes;

import android.app.Activity;
import android.util.TypedValue;
import android.view.ViewGroup;

import com.dalvetec.design.objects.DesignStroke;
import com.dalvetec.design.pathstyles.PathStyle;
import com.dalvetec.design.ui.BrushPreviewView;
import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.color.PaintManager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The live stroke of a brush type. Each subclass picks its path style, paint style and width
 * profile by overriding the DesignStroke factories, and reports its BrushTypes id in getBrushId.
 *
 * A brush remembers its settings in the brushes folder, one JSON file per brush name: the path
 * style (taper, caps, dashes ...), the opacity (0 to 1), the global brush width it was last used
 * with and whether it follows pressure.
 */
public abstract class DesignBrush extends DesignStroke {

	public static final String JSON_PATH_STYLE = "path-style";
	public static final String JSON_OPACITY = "opacity";
	public static final String JSON_WIDTH = "width";
	public static final String JSON_PRESSURE = "pressure";

	public float opacity = 1;

	public DesignBrush() {
		super();
	}

	@Override
	public abstract int getBrushId();

	@Override
	public abstract String getName();

	protected String getSettingsFileName() {
		return "brush_" + getName() + ".json";
	}

	public void save() throws JSONException, IOException {
		JSONObject json = new JSONObject();
		JSONObject style = pathStyle.getJSON();
		if(style != null)
			json.put(JSON_PATH_STYLE, style);
		json.put(JSON_OPACITY, opacity);
		json.put(JSON_WIDTH, PaintManager.width);
		json.put(JSON_PRESSURE, dynamicsSettings.pressure);
		if(FileManager.save(FileManager.getBrushesPath(), getSettingsFileName(), json.toString().getBytes(StandardCharsets.UTF_8)) == null)
			throw new IOException("Could not save " + getSettingsFileName());
	}

	/**
	 * Reads the saved settings, if any, over the freshly reset brush. The stroke keeps the size it
	 * got from the global width unless applyGlobals is set; then the saved width and opacity become
	 * the global width and alpha and the brush takes them up.
	 */
	public void load(boolean applyGlobals) throws IOException {
		String dir = FileManager.getBrushesPath();
		String name = getSettingsFileName();
		if(!FileManager.fileExists(dir, name))
			return;
		FileInputStream in = FileManager.getFile(dir, name);
		if(in == null)
			return;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			int read;
			while((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
		} finally {
			in.close();
		}
		try {
			JSONObject json = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
			if(json.has(JSON_PATH_STYLE)) {
				float size = pathStyle.size;
				pathStyle = PathStyle.fromJSON(json.getJSONObject(JSON_PATH_STYLE));
				pathStyle.size = size;
			}
			opacity = (float) json.optDouble(JSON_OPACITY, opacity);
			dynamicsSettings.pressure = json.optBoolean(JSON_PRESSURE, dynamicsSettings.pressure);
			if(applyGlobals) {
				PaintManager.width = (float) json.optDouble(JSON_WIDTH, PaintManager.width);
				PaintManager.alpha = Math.round(opacity * 255);
				updateStrict();
			}
		} catch(JSONException e) {
			throw new IOException(e);
		}
		cachedPath = null;
	}

	/**
	 * A live preview on top, then the path style's own settings below it.
	 */
	@Override
	public void addBrushSettings(Activity activity, ViewGroup container, ViewGroup frame) {
		BrushPreviewView preview = new BrushPreviewView(activity);
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, activity.getResources().getDisplayMetrics());
		frame.addView(preview, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		preview.setPathStyle(pathStyle);
		pathStyle.addBrushSettings(activity, preview, container, frame);
	}
}

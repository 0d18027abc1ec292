/*
 * Static holder of one Sym per symmetry type plus the active one, sym, to which drawing,
 * transforms, touch events and settings are forwarded. setType chooses sym from the stored
 * instances, while center and load replace those instances without touching sym, so setType must
 * run afterwards for the new ones to take effect. save writes all four types to symmetry.json in
 * the temp project folder; load reads either that per-type layout or a layout with one shared
 * pivot.
 */
package com.dalvetec.infinitestudio.sketchbook.symmetry;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;
import android.widget.CompoundButton;

import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.R;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.ui.RoundToggleButton;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Symmetry {

	/**
	 * Codes given to setType; SymRadial also writes RADIAL as its JSON type field.
	 */
	public static final int NONE = 0, X = 1, Y = 2, RADIAL = 4, KALEIDO = 5;
	public static boolean lock = false;
	/**
	 * Set by the clip toggle; when false getClippingPlane reports 0 for every point.
	 */
	public static boolean clip = true;

	public static final String JSON_SYM_X = "sym-x";
	public static final String JSON_SYM_Y = "sym-y";
	public static final String JSON_SYM_RADIAL = "sym-radial";
	public static final String JSON_SYM_KALEIDO = "sym-kaleido";
	public static final String JSON_PIVOT_X = "pivot-x";
	public static final String JSON_PIVOT_Y = "pivot-y";
	public static final String JSON_PLANES = "planes";
	public static final String JSON_STEMS = "stems";
	public static final String JSON_SWEEP = "sweep";

	/**
	 * Changed only by setType and reset by load, so after load it can disagree with sym until
	 * setType runs.
	 */
	private static int type = NONE;

	private static Sym symNone = new SymNone();
	private static Sym symX = new SymLine(0, 0, 0, 0);
	private static Sym symY = new SymLine(0, 0, 0, 0);
	private static Sym symRadial = new SymRadial(0, 0, 6, (float) (2*Math.PI));
	private static Sym symKaleido = new SymKaleido(0,0,2,0);

	/**
	 * Starts as symNone so every forwarder has a target before a type is picked.
	 */
	private static Sym sym = symNone;

	public synchronized static void drawControls(Canvas canvas){
		sym.draw(canvas);
	}

	public static void transform(Matrix m){
		sym.transform(m);
	}

	/**
	 * Rebuilds every type around the middle of the Camera.w by Camera.h view, with the line axes
	 * spanning it, radial reset to 6 copies over a full turn and kaleidoscope to 2.
	 */
	public static void center() {
		symX = new SymLine(0, Camera.h/2f, Camera.w, Camera.h/2f);
		symY = new SymLine(Camera.w/2f, 0, Camera.w/2f, Camera.h);
		symRadial = new SymRadial(Camera.w/2f, Camera.h/2f, 6, (float) (2*Math.PI));
		symKaleido = new SymKaleido(Camera.w/2f, Camera.h/2f, 2, 0);
	}

	/**
	 * Returns a list of transforms that will map points to their symmetrical counterparts
	 */
	public static List<Matrix> getSymmetries(){
		return sym.getMatrices();
	}

	public static List<Matrix> getMatricesFromAttributes(SymmetryAttributes attrs){
		return attrs.getSymmetries();
	}

	/**
	 * Returns the side of the current symmetry's clipping plane a point lies on,
	 * or 0 when clipping is turned off.
	 */
	public static int getClippingPlane(float x, float y){
		if(clip) return sym.getClippingPlane(x, y);
		else return 0;
	}

	/**
	 * Closing the writer also closes fos; if opening the stream throws, out is still null and
	 * nothing is closed.
	 */
	public static void save() throws JSONException, IOException {
		JSONObject json = getJSON();
		FileOutputStream fos = null;
		OutputStreamWriter out = null;
		try{
			fos =  FileManager.getFileOutputStream(FileManager.getTempProjectPath(),"symmetry.json");
			out = new OutputStreamWriter(fos);
			out.write(json.toString());
		}finally{
			if(out!=null) out.close();
		}
	}

	public static JSONObject getJSON() throws JSONException {
		JSONObject object = new JSONObject();
		object.put(JSON_SYM_X, symX.getJSON());
		object.put(JSON_SYM_Y, symY.getJSON());
		object.put(JSON_SYM_RADIAL, symRadial.getJSON());
		object.put(JSON_SYM_KALEIDO, symKaleido.getJSON());
		return object;
	}

	public static void load() throws IOException, JSONException {
		type = NONE;
		BufferedReader reader = null;
		try{
			FileInputStream fis = FileManager.getFile(FileManager.getTempProjectPath(), "symmetry.json");
			// A null stream means no saved file: type is already NONE and the stored instances
			// stay as they were.
			if(fis == null) return;
			reader = new BufferedReader(new InputStreamReader(fis));
			StringBuilder sb = new StringBuilder();
			String line;
			// Lines are joined without separators, which is harmless because valid JSON has no
			// line breaks inside its tokens.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			JSONObject object = (JSONObject) new JSONTokener(sb.toString()).nextValue();

			// A pivot-x key selects the shared layout: every type is centred on one pivot, stems
			// gives the radial copy count, planes the kaleidoscope count, and the line axes span
			// the full camera width or height.
			if(object.has(JSON_PIVOT_X)){
				// shared pivot format
				float px = (float) object.getDouble(JSON_PIVOT_X);
				float py = (float) object.getDouble(JSON_PIVOT_Y);
				int planes = object.getInt(JSON_PLANES);
				int stems = object.getInt(JSON_STEMS);
				float sweep = (float) object.getDouble(JSON_SWEEP);

				symX = new SymLine(0, py, Camera.w, py);
				symY = new SymLine(px, 0, px, Camera.h);
				symRadial = new SymRadial(px, py, stems, sweep);
				symKaleido = new SymKaleido(px, py, planes, 0);

			}else{
				// one object per symmetry type
				SymmetryAttributes attrs = new SymmetryAttributes();
				attrs.loadJSON(object.getJSONObject(JSON_SYM_X));
				symX = attrs.getSymmetry();

				attrs.loadJSON(object.getJSONObject(JSON_SYM_Y));
				symY = attrs.getSymmetry();

				attrs.loadJSON(object.getJSONObject(JSON_SYM_RADIAL));
				symRadial = attrs.getSymmetry();

				attrs.loadJSON(object.getJSONObject(JSON_SYM_KALEIDO));
				symKaleido = attrs.getSymmetry();
			}

		}catch(FileNotFoundException e){
			// no saved symmetry; keep the current settings
		}finally{
			if(reader!=null) reader.close();
		}
	}

	public static int getType(){ return type; }

	/**
	 * A code outside the five listed still updates type but leaves sym unchanged.
	 */
	public static void setType(int t){
		Symmetry.type = t;
		switch(Symmetry.type){
		case NONE: sym = symNone; break;
		case X: sym = symX; break;
		case Y: sym = symY; break;
		case RADIAL: sym = symRadial; break;
		case KALEIDO: sym = symKaleido; break;
		}
	}

	public static boolean onTap(float x, float y){
		return sym.onTap(x, y);
	}

	public static boolean onLongpress(float x, float y){
		return sym.onLongpress(x, y);
	}

	public static boolean onDown(float x, float y){
		return sym.onDown(x, y);
	}

	public static boolean onMove(float x, float y){
		return sym.onMove(x, y);
	}

	public static boolean onUp(){
		return sym.onUp();
	}

	public static Sym getSymmetry(){
		return sym;
	}

	/**
	 * The lock toggle is the inverse of adjust, so checked hides the handles; both toggles post
	 * message 2 to Main.handler after changing state.
	 */
	public static void bindSettings(Activity activity, View view,
			final View.OnClickListener listener) {
		sym.bindSettings(activity, view, listener);

		RoundToggleButton lock = (RoundToggleButton) view.findViewById(R.id.lock_toggle);
		lock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton b, boolean v) {
				sym.adjust = !v;
				Main.handler.sendEmptyMessage(2);
			}
		});
		lock.setChecked(!sym.adjust);

		RoundToggleButton clip = (RoundToggleButton) view.findViewById(R.id.clip_toggle);
		clip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton b, boolean v) {
				Symmetry.clip = v;
				Main.handler.sendEmptyMessage(2);
			}
		});
		clip.setChecked(Symmetry.clip);
	}

}

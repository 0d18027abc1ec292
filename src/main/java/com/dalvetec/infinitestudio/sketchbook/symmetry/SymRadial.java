/*
 * Radial symmetry around a pivot point: getMatrices turns the pivot, the copy count and the sweep
 * angle into rotation matrices, and draw, close and getLockControl render and hit-test the pivot
 * and lock handles. The pivot is kept in canvas coordinates, so transform moves it there, and draw
 * maps it through Camera.globalMatrix and then the camera matrix into screen space. bindSettings
 * wires two sliders that write rCount and sweep directly, so the next getMatrices call sees the
 * new values.
 */
package com.dalvetec.infinitestudio.sketchbook.symmetry;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvetec.infinitestudio.R;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;
import com.dalvetec.infinitestudio.ui.CustomSeekBar;
import com.dalvetec.infinitestudio.ui.UI;
import com.dalvetec.infinitestudio.ui.UIManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SymRadial extends Sym{

	float px,py;
	/**
	 * Total angle in radians shared out over rCount copies; 2π spreads them over a full turn.
	 */
	float sweep = (float) (2*Math.PI);
	/**
	 * Number of copies including the original stroke; the slider keeps it between 2 and 18.
	 */
	int rCount = 6;

	public SymRadial(float px, float py, int rCount, float sweep) {
		this.px = px;
		this.py = py;
		this.rCount = rCount;
		this.sweep = sweep;
	}

	/**
	 * For a positive rCount, builds exactly rCount rotations about the pivot, turning forward and
	 * backward from 0 so a partial sweep fans out evenly on both sides. With rCount 6 and sweep 2π
	 * the step is 60°: the first loop adds 0, 60, 120 and 180, and the second adds -60 and -120.
	 */
	@Override
	public List<Matrix> getMatrices() {
		List<Matrix> list = new ArrayList<Matrix>(2);
		float startAngle = 0;
		float deltaAngle = sweep/rCount;
		int t = (rCount/2);
		for(int i=0; i <= t; i++){
			Matrix matrix = new Matrix();
			float angle = (float) Math.toDegrees(startAngle + i*deltaAngle);
			matrix.setRotate(angle, px, py);
			list.add(matrix);
		}
		// An odd count needs one more backward step: for 5 over 2π the first loop gives 0, 72 and
		// 144, and this makes the second add -72 and -144.
		if(rCount%2!=0) t++;
		for(int i=1; i < t; i++){
			Matrix matrix = new Matrix();
			float angle = (float) Math.toDegrees(startAngle - i*deltaAngle);
			matrix.setRotate(angle, px, py);
			list.add(matrix);
		}
		return list;
	}

	/**
	 * touchCase is compared with the codes close returns, 1 for the pivot and 3 for the lock
	 * handle, to highlight the one being dragged.
	 */
	@Override
	public void draw(Canvas canvas) {
		float[] values = new float[]{px,py};
		Camera.globalMatrix.mapPoints(values);
		Camera.getMatrix().mapPoints(values);
		float px = values[0];
		float py = values[1];

		float halfTouch = GuideLines.TOUCH_SIZE/2;
		canvas.drawLine(px-halfTouch, py, px+halfTouch, py, GuideLines.paint);
		canvas.drawLine(px, py-halfTouch, px, py+halfTouch, GuideLines.paint);

		if(adjust){
			drawControl(canvas, moveDrawable, px, py, touchCase == 1);

			// getLockControl works in canvas coordinates, so the handle goes through the same two
			// matrices as the pivot.
			Point p = getLockControl();
			p.transform(Camera.globalMatrix);
			p.transform(Camera.getMatrix());

			drawControl(canvas, lockDrawable, p.x, p.y, touchCase == 3);
		}
	}

	@Override
	public void transform(Matrix m) {
		float values[] = new float[2];
		values[0] = px;
		values[1] = py;
		m.mapPoints(values);
		px = values[0];
		py = values[1];
	}

	/**
	 * The pivot is tested first, so it wins where both handles are in range; the lock handle only
	 * counts while adjust is on.
	 */
	@Override
	public int close(float x, float y) {
		float size = getTouchSize();
		if(!adjust) return Line.length(x, y, px, py) < size ? 1 : 0;
		else{
			Point lockControl = getLockControl();
			if(Line.length(x, y, px, py) < size) return 1;
			if(Line.length(x, y, lockControl.x, lockControl.y) < size) return 3;
		}
		return 0;
	}

	@Override
	public Sym copy() {
		return new SymRadial(px,py,rCount,sweep);
	}

	@Override
	public JSONObject getJSON() throws JSONException {
		JSONObject object = new JSONObject();
		JSONArray array = new JSONArray();
		array.put(px);
		array.put(py);
		object.put("type", Symmetry.RADIAL);
		object.put("data", array);
		object.put("r-count", rCount);
		object.put("sweep",sweep);
		return object;
	}

	/**
	 * Line.project gets the pivot, a distance of three touch sizes and an angle of π/2 minus the
	 * camera rotation, negated when the camera is flipped.
	 */
	public Point getLockControl() {
		float rotation = (float) (Math.PI/2f - Camera.getRotationInRadians());
		if(Camera.isFlipped()) rotation *= -1;
		return Line.project(new Point(px,py), 3*getTouchSize(), rotation);
	}

	@Override
	public Point getCenterPoint() {
		return new Point(px,py);
	}

	@Override
	public void bindSettings(Activity activity, View view,
			View.OnClickListener listener) {
		final TextView planesValue = (TextView) view.findViewById(R.id.planes_seek_value);
		CustomSeekBar planeSeek = (CustomSeekBar) view.findViewById(R.id.planes_seek);
		// Progress 0 to 16 maps to rCount 2 to 18 in both the label and onProgressChanged.
		planeSeek.setMax(16);
		UIManager.setSliderControl(activity, planeSeek, new UI.OnDisplayProgressValue() {

			@Override
			public String getDisplayValue(float v) {
				return "" + (int)(2 + v);
			}
		}, new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The outer listener hears only the end of a drag, not every step.
				if(listener != null) listener.onClick(seekBar);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				rCount = 2 + progress;
				planesValue.setText("" + rCount);
			}
		});
		// Progress is rCount minus 2, the reverse of onProgressChanged.
		planeSeek.setProgress(rCount - 2);
		planesValue.setText("" + rCount);

		final TextView fanValue = (TextView) view.findViewById(R.id.fan_seek_value);
		CustomSeekBar fanSeek = (CustomSeekBar) view.findViewById(R.id.fan_seek);
		UIManager.setSliderControl(activity, fanSeek, null, new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress is a percentage of a full turn, so 50 gives π. The reverse mapping
				// below rounds, so 2π reads back as 100.
				sweep = (float) ((float)progress/100f * 2 * Math.PI);
				fanValue.setText(progress + "%");
			}
		});
		fanSeek.setProgress((int)Math.round(sweep/(2*Math.PI)*100));

		// Radial symmetry offers no clip toggle, so its row is hidden.
		view.findViewById(R.id.clip_row).setVisibility(View.GONE);
	}

	@Override
	public float getAngle() { return 0; }

	@Override
	public int getType() { return Symmetry.RADIAL; }

}

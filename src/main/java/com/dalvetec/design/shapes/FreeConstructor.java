/*
 * Records a freehand stroke as raw points fed into a spline, and lets the finished stroke be
 * reshaped through a ChainEdit editor. In draw mode onDown clears the old stroke, onMove appends a
 * point once the finger has moved more than 2 units, and onUp bakes the spline into path. With
 * strict set, the stroke then switches to edit mode. In edit mode the editor's anchor/control
 * pairs are thinned and rebuilt into the spline, and getPath returns editPath instead of path.
 */
package com.dalvetec.design.shapes;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.dalvetec.design.GraphicsRenderer;
import com.dalvetec.design.SplineConstructor;
import com.dalvetec.design.editors.ChainEdit;
import com.dalvetec.design.geom.APath;
import com.dalvetec.design.geom.PathSimplifier;
import com.dalvetec.design.geom.ShapeDetector;
import com.dalvetec.idfree.R;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.ui.RoundToggleButton;
import com.dalvetec.infinitestudio.utils.Debugger;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FreeConstructor extends Constructor {

	public float simplify = 0;
	private boolean moving;
	private float prevX;
	private float prevY;

    /**
     * Raw sampled stroke. getControlPoints and getPoints return this same list, and JSON, copy,
     * transform and shape detection work from it.
     */
    List<Point> points = new ArrayList<Point>();
    /**
     * Spline rebuilt from either the raw points or the editor's pairs whenever they change.
     */
    SplineConstructor constructor = new SplineConstructor();

    private ChainEdit editor = new ChainEdit(0);
	/**
	 * Edited outline. In edit mode getPath returns this object itself.
	 */
	private APath editPath = new APath();
	
	public FreeConstructor() {
	}

	public void onDown(float x, float y) {
		// In draw mode points and the spline are cleared, so each stroke starts from
		// nothing.
		if (!edit) {
			destroy();
			constructor.add(new Point(x, y));
			points.add(new Point(x, y));
		} else {
			// adjust mirrors the editor's grabbed handle, so onMove knows whether a drag is
			// active.
			editor.onDown(x, y);
			adjust = editor.adjust;
		}
		prevX = x;
		prevY = y;
		moving = false;
	}

	public void onMove(float x, float y) {
		if (edit) {
			if (adjust != null) {
				editor.onMove(x, y);
				// The whole spline is rebuilt from scratch on every edit move.
				constructor.reset();
				ArrayList<Point> editPoints = new ArrayList<Point>();
				List<Point> rawPoints = editor.getPoints();
				Point lastPoint = null;
				// The editor list alternates anchor and control. Stepping by two up to size()-1
				// drops a trailing unpaired point; with 5 points the pairs are (0,1) and (2,3),
				// and index 4 is skipped.
				for (int i = 0; i < rawPoints.size()-1; i+=2) {
					Point point = rawPoints.get(i);
					Point control = rawPoints.get(i+1);
					// lastPoint is the anchor of the last kept pair. Later pairs are kept only if
					// their anchor is more than 5 screen pixels from that anchor.
					if (lastPoint != null) {
						// The threshold scales with zoom: at zoom 2 anchors must be more than 2.5
						// world units apart.
						if (new Line(lastPoint, point).getLength() > 5/Camera.getGlobalZoom()) {
							editPoints.add(point);
							editPoints.add(control);
							lastPoint = point;
						}
					} else {
						editPoints.add(point);
						editPoints.add(control);
						lastPoint = point;
					}
				}

				for (Point point : editPoints) {
					constructor.add(point);
				}
				
				editPath.set(constructor.getPath(true));
			}
		} else {
			// The draw-mode spacing of 2 is compared in input units and is not divided by the
			// zoom, unlike the edit threshold.
			if (UsefulMethods.dist(prevX, prevY, x, y) > 2) {
				Point point = new Point(x, y);
				// Separate copies go to the spline and to the list, so they never share a Point.
				constructor.add(point.copy());
				points.add(point.copy());
				prevX = x;
				prevY = y;
			}
            path.set(constructor.getPath(false));
		}
	}

	public void onUp() {
		if (edit) {
			editor.onUp();
		}
        // After the stroke the path is baked with modify=true, while draw-mode moves use false.
        APath path = constructor.getPath(true);
        this.path.set(path);
		
		if (strict) edit = true;

	}

	public APath getPath(boolean modify) {
		if (edit) return editPath;
		// After loadJSON, which fills only points and the spline, path is empty, so the outline is
		// built from the spline.
		if (path.isEmpty()) return constructor.getPath(modify);
        return path;
	}

    public List<Point> getControlPoints() {
        return points;
    }

	public List<Point> getPoints() {
		return points;
	}

    /**
     * Unlike onMove, the caller's Point objects are stored as-is in both the list and the spline,
     * so all three share them.
     */
    public void setPoints(List<Point> points) {
        this.points.clear();
        constructor.reset();
        for (Point point : points) {
            this.points.add(point);
            constructor.add(point);
        }
        path.set(constructor.getPath(false));
    }

	public boolean isRigid() {
		return false;
	}

    @Override
    public void onShowPressed(float x, float y) {
    }

	/**
	 * Clears the stroke, spline, path, editor and grab together; a draw-mode onDown relies on this
	 * to start a fresh stroke.
	 */
	public void destroy() {
        points.clear();
        constructor.reset();
        path.reset();
		editor.destroy();
		adjust = null;
	}

	public void drawControls(Canvas canvas) {
		if (edit) {
			editor.draw(canvas);
		}
	}

	/**
	 * The copy gets copied points and path, but its spline is not refilled.
	 */
	public Constructor copy() {
		FreeConstructor copy = new FreeConstructor();
		copy.anchor = anchor;
        for (Point point : points) {
            copy.points.add(point.copy());
        }
        copy.path.set(getPath());
		copy.edit = edit;
		return copy;
	}

	/**
	 * Points are transformed in place, then copies are re-added to a reset spline, so the list and
	 * the spline stay in step.
	 */
	public void transform(Matrix transform) {
        constructor.reset();
        for (Point point : points) {
            point.transform(transform);
            constructor.add(point.copy());
        }
        path.set(constructor.getPath(true));
    }

    @Override
    public void edit(boolean edit) {
        // The editor is reloaded from the current points and editPath is seeded from path, so
        // editing starts from the baked stroke.
        super.edit(edit);
        editor.set(points);
        editPath.set(path);
    }

    @Override
    public float calculateComplexity() {
        PathSimplifier simplifier = new PathSimplifier();
        APath simplePath = new APath();
        simplifier.simplify(getPath(true), simplePath, 1);
        int controlPointCount = simplePath.getPoints().size();
        // Share of raw points removed by simplifying with tolerance 1. Example: 100 raw points
        // reduced to 20 give 0.8. With no raw points the float division gives NaN or infinity
        // instead of throwing.
        float complexity = 1 - (float)controlPointCount / points.size();
        Debugger.print("complexity = " + complexity + " " + controlPointCount + " " + points.size());
        return complexity;
    }

    public Constructor convert() {
		return null;
	}

	@Override
	public int getType() {
		return 0;
	}

    @Override
    protected void populateJSON(JSONObject object) throws JSONException {
        JSONArray data = new JSONArray();
        for (Point point : points) {
            data.put(point.x);
            data.put(point.y);
        }
        object.put("data", data);
    }

    @Override
    protected void loadJSON(JSONObject object) throws JSONException {
        // Values are read as x,y pairs; an odd count makes getDouble throw JSONException. path is
        // not rebuilt here.
        JSONArray data = object.getJSONArray("data");
        List<Point> parsedPoints = new ArrayList<Point>();
        for (int i = 0; i < data.length(); i+=2) {
            parsedPoints.add(new Point((float)data.getDouble(i), (float)data.getDouble(i+1)));
        }
        constructor.reset();
        points.clear();
        for (Point point : parsedPoints) {
            points.add(point);
            constructor.add(point);
        }
    }

    @Override
    public Constructor detectShape() {
        return ShapeDetector.detectShape(getControlPoints());
    }

    @Override
    public void populateSettings(Activity activity, ViewGroup container) {
        View view = activity.getLayoutInflater().inflate(R.layout.settings_constructor_free, null);
        container.addView(view);
        RoundToggleButton autoShapes = (RoundToggleButton)view.findViewById(R.id.auto_shapes_toggle);
        // Toggling writes the global auto-shape flag, posts message 2 to Main.handler and calls
        // ShapeDetector.save().
        autoShapes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                GraphicsRenderer.shapeAuto = b;
                Main.handler.sendEmptyMessage(2);
                ShapeDetector.save();
            }
        });
        autoShapes.setChecked(GraphicsRenderer.shapeAuto);
    }

}

/*
 * Turns a shape's centre line into a filled outline by stroking it with the Marlin rendering
 * engine, using the stroke size, cap, join, miter limit and optional dash pattern held in this
 * style. getPath takes the constructor's path, simplifies it only for previews with a positive
 * tolerance, scales the dashes by the size and stretches them to fit the path length, then strokes
 * it. The same fields are written to and read from JSON, copied, scaled by a matrix, and edited
 * live by a settings popup whose listeners write the fields and ask the preview to redraw.
 */
package com.dalvetec.design.pathstyles;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.PathMeasure;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvetec.design.geom.APath;
import com.dalvetec.design.geom.Path2D;
import com.dalvetec.design.geom.PathSimplifier;
import com.dalvetec.design.geom.marlin.MarlinRenderingEngine;
import com.dalvetec.design.profiles.WidthProfile;
import com.dalvetec.design.shapes.Constructor;
import com.dalvetec.design.ui.BrushPreviewView;
import com.dalvetec.idfree.R;
import com.dalvetec.infinitestudio.ui.CustomSeekBar;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.ui.UIManager;
import com.dalvetec.infinitestudio.utils.Debugger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StrokePathStyle extends PathStyle {

    /**
     * JSON keys for the optional stroke settings; populateJSON leaves out any value equal to its
     * default, so loadJSON keeps the field's current value when a key is absent.
     */
    private static final String JSON_CAP = "cap";
    private static final String JSON_JOIN = "join";
    private static final String JSON_MITER_LIMIT = "miter-limit";
    private static final String JSON_DASHES = "dashes";
    private static final String JSON_DASH_PHASE = "dash-phase";

    // cap: 0 = butt, 1 = round, 2 = square; join: 0 = miter, 1 = round, 2 = bevel
    protected int cap = 1;
    /**
     * Defaults to a round join; miterLimit only matters, and is only saved, when join is 0.
     */
    private int join = 1;
    private float miterLimit = 10;
    /**
     * Dash lengths are multiples of the stroke size rather than absolute lengths; null means a
     * solid stroke.
     */
    protected float dashes[] = null;
    /**
     * Passed to the stroker as is, not scaled by size like the dashes.
     */
    private float dashPhase = 0;

    public StrokePathStyle() {
        super();
    }

    @Override
    protected int getType() {
        return 5;
    }

    @Override
    public APath getPath(Constructor constructor, WidthProfile widthProfile, boolean preview) {
        // A zero size returns an empty path without touching the constructor or the stroker.
        if(this.size == 0) {
            return new APath();
        }

        APath path01 = constructor.getPath(true);

        // The simplified path replaces path01 in place, so dash fitting and stroking below both
        // use the reduced curve; the debug prints show the curve count before and after.
        if(preview && this.simplify > 0) {
            PathSimplifier simplifier = new PathSimplifier();
            Debugger.print("path-simplifier: before = " + path01.getPath2D().getNumberOfCurves());
            APath simplifiedPath = new APath();
            simplifier.simplify(path01, simplifiedPath, simplify);
            path01.set(simplifiedPath);
            Debugger.print("path-simplifier: after = " + path01.getPath2D().getNumberOfCurves());
        }

        APath path = new APath();

        constructor.getPoints();

        MarlinRenderingEngine ren = (MarlinRenderingEngine) MarlinRenderingEngine.getInstance();

        float drawnDashes[] = null;
        boolean adjustDash = true;
        if(dashes != null) {
            //Scale dashes by the stroke size, then resize them so they fit evenly over the whole length
            drawnDashes = new float[dashes.length];
            for(int i = 0; i < dashes.length; i++) {
                drawnDashes[i] = dashes[i] * size;
            }

            // For constructor types 0 and -1 the scaled dashes are used without being fitted to
            // the length.
            if(constructor.getType() == 0 || constructor.getType() == -1) {
                adjustDash = false;
            }

            if(adjustDash) {
                // PathMeasure reports the length of the current contour only, so on a path with
                // several contours only the first sets the fit.
                PathMeasure pm = new PathMeasure(path01, false);
                float length = pm.getLength();
                float dashLength = 0;
                for (int i = 0; i < drawnDashes.length; i++) {
                    dashLength += drawnDashes[i];
                }

                // Example: length 100 and a pattern totalling 15 give 6 repeats and a ratio of 100
                // / 90, so {10, 5} becomes about {11.11, 5.56} and the pattern ends exactly at the
                // path's end; a path shorter than one pattern gives 0 repeats and leaves the
                // dashes unscaled.
                int repeats = (int)(length / dashLength);
                if (repeats > 0) {
                    float ratio = length / (dashLength * repeats);
                    for (int i = 0; i < drawnDashes.length; i++) {
                        drawnDashes[i] *= ratio;
                    }
                }
            }
        }

        // A null drawnDashes makes the stroker draw a solid line; the stroked shape is cast to
        // Path2D.Float to fill the result path.
        path.set((Path2D.Float) ren.createStrokedShape(path01.getPath2D(), size, cap, join, miterLimit, drawnDashes, dashPhase));

        return path;
    }

    @Override
    public PathStyle copy() {
        // The dash array is shared with the copy by reference, not duplicated.
        StrokePathStyle pathStyle = new StrokePathStyle();
        pathStyle.size = this.size;
        pathStyle.cap = cap;
        pathStyle.join = join;
        pathStyle.miterLimit = miterLimit;
        pathStyle.dashes = dashes;
        pathStyle.dashPhase = dashPhase;
        pathStyle.simplify = simplify;
        return pathStyle;
    }

    @Override
    public void transform(Matrix trans) {
        // mapRadius gives the mean scale of the matrix, so a non-uniform scale yields a single
        // averaged width.
        size = trans.mapRadius(size);
    }

    @Override
    public boolean simplifyOutlinePath() {
        return false;
    }

    @Override
    protected void populateJSON(JSONObject jobj) throws JSONException {
        // Size is always written; cap and join only when not round, the miter limit only for a
        // miter join, and the dash phase only alongside dashes.
        jobj.put("size", this.size);
        if(cap != 1) jobj.put(JSON_CAP, cap);
        if(join != 1) jobj.put(JSON_JOIN, join);
        if(join == 0) jobj.put(JSON_MITER_LIMIT, miterLimit);
        if(dashes != null) {
            JSONArray jarr = new JSONArray();
            for(int i = 0; i < dashes.length; i++) {
                jarr.put(dashes[i]);
            }
            jobj.put(JSON_DASHES, jarr);
            jobj.put(JSON_DASH_PHASE, dashPhase);
        }
    }

    @Override
    protected void loadJSON(JSONObject json) throws JSONException {
        // Size is required, since getDouble throws when the key is missing; every other setting is
        // optional.
        this.size = (float) json.getDouble("size");
        if(json.has(JSON_CAP)) cap = json.getInt(JSON_CAP);
        if(json.has(JSON_JOIN)) join = json.getInt(JSON_JOIN);
        if(json.has(JSON_MITER_LIMIT)) miterLimit = (float) json.getDouble(JSON_MITER_LIMIT);
        if(json.has(JSON_DASHES)) {
            JSONArray jarr = json.getJSONArray(JSON_DASHES);
            dashes = new float[jarr.length()];
            for(int i = 0; i < jarr.length(); i++) {
                dashes[i] = (float) jarr.getDouble(i);
            }
        }
        if(json.has(JSON_DASH_PHASE)) dashPhase = (float) json.getDouble(JSON_DASH_PHASE);
    }

    @Override
    public void addBrushSettings(final Activity activity, final BrushPreviewView preview, final ViewGroup dblTapPopup, final ViewGroup targetPopup) {

        LayoutInflater inflater = activity.getLayoutInflater();
        // The layout is appended to targetPopup; the listeners below capture this style and the
        // preview, so edits take effect on this instance right away.
        View layout = inflater.inflate(R.layout.settings_brush_simple, null);
        targetPopup.addView(layout);

        //Line caps
        final ImageView capButt = (ImageView) layout.findViewById(R.id.stroke_cap_butt);
        final ImageView capRound = (ImageView) layout.findViewById(R.id.stroke_cap_round);
        final ImageView capSquare = (ImageView) layout.findViewById(R.id.stroke_cap_square);
        // Each cap button sets its value, recolours all three buttons so only one looks selected,
        // and asks the preview to redraw.
        UIManager.setPressAction(capButt);
        capButt.setColorFilter(ThemeManager.getIconColor());
        capButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cap = 0;
                updateCaps(capButt, capRound, capSquare);
                preview.postInvalidate();
            }
        });
        UIManager.setPressAction(capRound);
        capRound.setColorFilter(ThemeManager.getIconColor());
        capRound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cap = 1;
                updateCaps(capButt, capRound, capSquare);
                preview.postInvalidate();
            }
        });
        UIManager.setPressAction(capSquare);
        capSquare.setColorFilter(ThemeManager.getIconColor());
        capSquare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cap = 2;
                updateCaps(capButt, capRound, capSquare);
                preview.postInvalidate();
            }
        });
        // Highlights the cap currently set before any click happens.
        updateCaps(capButt, capRound, capSquare);

        //Line joins
        final ImageView joinMiter = (ImageView) layout.findViewById(R.id.stroke_join_miter);
        final ImageView joinRound = (ImageView) layout.findViewById(R.id.stroke_join_round);
        final ImageView joinBevel= (ImageView) layout.findViewById(R.id.stroke_join_bevel);
        // The join buttons follow the same pattern as the caps, writing 0, 1 or 2 into join.
        UIManager.setPressAction(joinMiter);
        joinMiter.setColorFilter(ThemeManager.getIconColor());
        joinMiter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                join = 0;
                updateJoins(joinMiter, joinRound, joinBevel);
                preview.postInvalidate();
            }
        });
        UIManager.setPressAction(joinRound);
        joinRound.setColorFilter(ThemeManager.getIconColor());
        joinRound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                join = 1;
                updateJoins(joinMiter, joinRound, joinBevel);
                preview.postInvalidate();
            }
        });
        UIManager.setPressAction(joinBevel);
        joinBevel.setColorFilter(ThemeManager.getIconColor());
        joinBevel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                join = 2;
                updateJoins(joinMiter, joinRound, joinBevel);
                preview.postInvalidate();
            }
        });
        // Highlights the join currently set before any click happens.
        updateJoins(joinMiter, joinRound, joinBevel);

        //Miter limit
        final TextView miterSeekVal = (TextView) layout.findViewById(R.id.miter_seek_value);
        final CustomSeekBar bar = (CustomSeekBar) layout.findViewById(R.id.miter_seek);
        // Progress runs from 0 to 256; miterLimit and the label both take progress + 1.
        bar.setMax(256);
        UIManager.setSliderControl(activity, bar, null, new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Gives a limit from 1 to 257, so it can never reach zero.
                miterLimit = progress + 1;
                miterSeekVal.setText("" + (progress + 1));
                preview.postInvalidate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // The cast drops any fraction of a loaded limit, e.g. 10.5 sets progress 9, which shows as
        // 10.
        bar.setProgress((int) miterLimit - 1);

    }

    /**
     * The icon matching cap gets the active colour and the rest the inactive one; a cap value
     * outside 0 to 2 leaves all three inactive.
     */
    private void updateCaps(ImageView capButt, ImageView capRound, ImageView capSquare) {
        capButt.setColorFilter(cap == 0 ? ThemeManager.getActiveColor() : ThemeManager.getInactiveColor());
        capRound.setColorFilter(cap == 1 ? ThemeManager.getActiveColor() : ThemeManager.getInactiveColor());
        capSquare.setColorFilter(cap == 2 ? ThemeManager.getActiveColor() : ThemeManager.getInactiveColor());
    }

    /**
     * Same scheme as updateCaps, keyed on join.
     */
    private void updateJoins(ImageView joinMiter, ImageView joinRound, ImageView joinBevel) {
        joinMiter.setColorFilter(join == 0 ? ThemeManager.getActiveColor() : ThemeManager.getInactiveColor());
        joinRound.setColorFilter(join == 1 ? ThemeManager.getActiveColor() : ThemeManager.getInactiveColor());
        joinBevel.setColorFilter(join == 2 ? ThemeManager.getActiveColor() : ThemeManager.getInactiveColor());
    }

}

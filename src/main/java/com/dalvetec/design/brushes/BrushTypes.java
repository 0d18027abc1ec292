/*
 * Maps integer brush type ids to brush instances and to preview drawable ids. getBrush builds a
 * new DesignBrush for the id, calls reset and load(false) on it and returns it, while getPreview
 * is a static lookup into drawable resources. Ids unknown to getBrush fall back to SharpTapered,
 * and ids unknown to getPreview fall back to preview_tapered. brushName is shared mutable state
 * that BrushPackManager overwrites whenever a brush is picked and that the TEST_BRUSH case reads.
 */
package com.dalvetec.design.brushes;

import com.dalvetec.design.brushes.dash.BeadedPen;
import com.dalvetec.design.brushes.dash.BrokenSeamDashPen;
import com.dalvetec.design.brushes.dash.DoilyDashPen;
import com.dalvetec.design.brushes.dash.LongDashPen;
import com.dalvetec.design.brushes.dash.MorseDashPen;
import com.dalvetec.design.brushes.dash.SeamDashPen;
import com.dalvetec.design.brushes.dash.ShortDashPen;
import com.dalvetec.design.brushes.fills.GradientFill;
import com.dalvetec.design.brushes.fills.LassoFill;
import com.dalvetec.design.brushes.pens.BallpointPen;
import com.dalvetec.design.brushes.pens.Calligraphy;
import com.dalvetec.design.brushes.pens.FountainPen;
import com.dalvetec.design.brushes.pens.HairlinePen;
import com.dalvetec.design.brushes.pens.RoundMarker;
import com.dalvetec.design.brushes.pens.SharpTapered;
import com.dalvetec.design.brushes.pens.WritingPen;
import com.dalvetec.design.brushes.rollers.Totem;
import com.dalvetec.design.brushes.sprayers.Stars;
import com.dalvetec.design.brushes.warp.Brush1;
import com.dalvetec.design.brushes.warp.Brush2;
import com.dalvetec.design.brushes.warp.Brush3;
import com.dalvetec.design.brushes.warp.Brush4;
import com.dalvetec.design.brushes.warp.Brush5;
import com.dalvetec.design.brushes.warp.Brush6;
import com.dalvetec.design.brushes.warp.Brush7;
import com.dalvetec.design.brushes.warp.ImageWarpBrush;
import com.dalvetec.design.brushes.warp.Sketch1;
import com.dalvetec.design.brushes.warp.Sketch2;
import com.dalvetec.design.brushes.warp.Sketch3;
import com.dalvetec.design.brushes.warp.Sketch4;
import com.dalvetec.design.brushes.warp.Sketch5;
import com.dalvetec.design.brushes.warp.Sketch6;
import com.dalvetec.design.brushes.warp.Sketch7;
import com.dalvetec.design.brushes.warp.Sketch8;
import com.dalvetec.design.brushes.warp.Sketch9;
import com.dalvetec.design.brushes.warp.Techno1;
import com.dalvetec.design.brushes.warp.Techno2;
import com.dalvetec.design.brushes.warp.Techno3;
import com.dalvetec.design.brushes.warp.Techno4;
import com.dalvetec.design.brushes.warp.Techno5;
import com.dalvetec.design.brushes.warp.Techno6;
import com.dalvetec.design.brushes.warp.TestBrush;
import com.dalvetec.idfree.R;

import java.io.IOException;

public class BrushTypes {
	
    /**
     * Ids are grouped by family: fills 0 and 800, simple pens 1 to 3, shaped pens 100 to 103, warp
     * brushes 200s, sketches 250s, techno 300s, sprayer 400, roller 500, dashes 600s, test brushes
     * 700s and -1. Every value must stay distinct, because both switch statements below use them
     * as case labels and a duplicate label does not compile.
     */
    public static final int LASSO_FILL = 0;

    public static final int PEN_SIMPLE = 1;
    public static final int PEN_HAIRLINE = 2;
    public static final int PEN_ROUND = 3;

    public static final int PEN_TAPERED = 100;
    public static final int PEN_FOUNTAIN = 101;
    public static final int PEN_CALLIGRAPHY = 102;
    public static final int PEN_WRITING = 103;

	public static final int SPRAYER_STARS = 400;
	public static final int ROLLER_TOTEM = 500;
    public static final int GRADIENT_FILL = 800;

    public static final int WARP_BRUSH_1 = 200;
    public static final int WARP_BRUSH_2 = 201;
    public static final int WARP_BRUSH_3 = 202;
    public static final int WARP_BRUSH_4 = 203;
    public static final int WARP_BRUSH_5 = 204;
    public static final int WARP_BRUSH_6 = 205;
    public static final int WARP_BRUSH_7 = 206;

    public static final int WARP_SKETCH_1 = 250;
    public static final int WARP_SKETCH_2 = 251;
    public static final int WARP_SKETCH_3 = 252;
    public static final int WARP_SKETCH_4 = 253;
    public static final int WARP_SKETCH_5 = 254;
    public static final int WARP_SKETCH_6 = 255;
    public static final int WARP_SKETCH_7 = 256;
    public static final int WARP_SKETCH_8 = 257;
    public static final int WARP_SKETCH_9 = 258;

    public static final int WARP_TECHNO_1 = 300;
    public static final int WARP_TECHNO_2 = 301;
    public static final int WARP_TECHNO_3 = 302;
    public static final int WARP_TECHNO_4 = 303;
    public static final int WARP_TECHNO_5 = 304;
    public static final int WARP_TECHNO_6 = 305;

    public static final int DASH_LONG_LINES = 600;
    public static final int DASH_BEADS = 601;
    public static final int DASH_SHORT = 602;
    public static final int DASH_MORSE = 603;
    public static final int DASH_SEAM = 604;
    public static final int DASH_BROKEN_SEAM = 605;
    public static final int DASH_DOILY = 606;

    public static final int TEST_IMAGE_WARP = 700;
    public static final int TESTER = 701;

    /**
     * Read only when building a TEST_BRUSH. BrushPackManager assigns the picked brush's name here
     * on every selection, so a TestBrush is built with the name of the last brush picked, or this
     * initial value if none was.
     */
    public static String brushName = "brush_1.svg";

    /**
     * Lies outside every family range; getPreview has no case for it, so it shows the default
     * preview.
     */
    public static final int TEST_BRUSH = -1;

    /**
     * Each call returns a new instance, so callers never share brush state through this method.
     * The size argument is not read in this body. Example: getBrush(999, 0) matches no case and
     * returns a SharpTapered, the same class as PEN_TAPERED (100).
     */
    public DesignBrush getBrush(int brushType, int size) {
        // Default for ids that no case matches; the switch only replaces it on a match.
        DesignBrush brush = new SharpTapered();

        switch (brushType) {
            case LASSO_FILL: brush = new LassoFill(); break;

            case PEN_SIMPLE: brush = new BallpointPen(); break;
            case PEN_HAIRLINE: brush = new HairlinePen(); break;
            case PEN_ROUND: brush = new RoundMarker(); break;

            case PEN_TAPERED: brush = new SharpTapered(); break;
            case PEN_FOUNTAIN: brush = new FountainPen(); break;
            case PEN_CALLIGRAPHY: brush = new Calligraphy(); break;
            case PEN_WRITING: brush = new WritingPen(); break;

            case WARP_BRUSH_1: brush = new Brush1(); break;
            case WARP_BRUSH_2: brush = new Brush2(); break;
            case WARP_BRUSH_3: brush = new Brush3(); break;
            case WARP_BRUSH_4: brush = new Brush4(); break;
            case WARP_BRUSH_5: brush = new Brush5(); break;
            case WARP_BRUSH_6: brush = new Brush6(); break;
            case WARP_BRUSH_7: brush = new Brush7(); break;

            case TEST_BRUSH: brush = new TestBrush(brushName); break;

            case WARP_SKETCH_1: brush = new Sketch1(); break;
            case WARP_SKETCH_2: brush = new Sketch2(); break;
            case WARP_SKETCH_3: brush = new Sketch3(); break;
            case WARP_SKETCH_4: brush = new Sketch4(); break;
            case WARP_SKETCH_5: brush = new Sketch5(); break;
            case WARP_SKETCH_6: brush = new Sketch6(); break;
            case WARP_SKETCH_7: brush = new Sketch7(); break;
            case WARP_SKETCH_8: brush = new Sketch8(); break;
            case WARP_SKETCH_9: brush = new Sketch9(); break;

            case WARP_TECHNO_1: brush = new Techno1(); break;
            case WARP_TECHNO_2: brush = new Techno2(); break;
            case WARP_TECHNO_3: brush = new Techno3(); break;
            case WARP_TECHNO_4: brush = new Techno4(); break;
            case WARP_TECHNO_5: brush = new Techno5(); break;
            case WARP_TECHNO_6: brush = new Techno6(); break;

            case SPRAYER_STARS: brush = new Stars(); break;
            case ROLLER_TOTEM: brush = new Totem(); break;

            case GRADIENT_FILL: brush = new GradientFill(); break;

            case TEST_IMAGE_WARP: brush = new ImageWarpBrush(); break;
            case TESTER: brush = new TesterBrush(); break;

            case DASH_LONG_LINES: brush = new LongDashPen(); break;
            case DASH_BEADS: brush = new BeadedPen(); break;
            case DASH_SHORT: brush = new ShortDashPen(); break;
            case DASH_MORSE: brush = new MorseDashPen(); break;
            case DASH_SEAM: brush = new SeamDashPen(); break;
            case DASH_BROKEN_SEAM: brush = new BrokenSeamDashPen(); break;
            case DASH_DOILY: brush = new DoilyDashPen(); break;
        }

        try {
            // Every brush is reset, then loaded with false, before it is returned. An IOException
            // from load is printed and the brush is still returned in whatever state reset and the
            // partial load left it.
            brush.reset();
            brush.load(false);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return brush;
    }

    /**
     * Has no case for GRADIENT_FILL, TEST_IMAGE_WARP, TESTER or TEST_BRUSH, so those ids fall
     * through to preview_tapered; for example, getPreview(800) returns the tapered preview. A new
     * type listed in getBrush needs its own case here to get its own image.
     */
    public static int getPreview(int brushType) {
        switch (brushType) {
            case LASSO_FILL: return R.drawable.preview_lasso;

            case PEN_SIMPLE: return R.drawable.preview_simple;
            case PEN_HAIRLINE: return R.drawable.preview_hairline;
            case PEN_ROUND: return R.drawable.preview_fat_marker;

            case PEN_TAPERED: return R.drawable.preview_tapered;
            case PEN_FOUNTAIN: return R.drawable.preview_fountain;
            case PEN_CALLIGRAPHY: return R.drawable.preview_calligraphy;
            case PEN_WRITING: return R.drawable.preview_writing;

            case WARP_BRUSH_1: return R.drawable.preview_brush_1;
            case WARP_BRUSH_2: return R.drawable.preview_brush_2;
            case WARP_BRUSH_3: return R.drawable.preview_brush_3;
            case WARP_BRUSH_4: return R.drawable.preview_brush_4;
            case WARP_BRUSH_5: return R.drawable.preview_brush_5;
            case WARP_BRUSH_6: return R.drawable.preview_brush_6;
            case WARP_BRUSH_7: return R.drawable.preview_brush_7;

            case WARP_SKETCH_1: return R.drawable.preview_sketch_1;
            case WARP_SKETCH_2: return R.drawable.preview_sketch_2;
            case WARP_SKETCH_3: return R.drawable.preview_sketch_3;
            case WARP_SKETCH_4: return R.drawable.preview_sketch_4;
            case WARP_SKETCH_5: return R.drawable.preview_sketch_5;
            case WARP_SKETCH_6: return R.drawable.preview_sketch_6;
            case WARP_SKETCH_7: return R.drawable.preview_sketch_7;
            case WARP_SKETCH_8: return R.drawable.preview_sketch_8;
            case WARP_SKETCH_9: return R.drawable.preview_sketch_9;

            case WARP_TECHNO_1: return R.drawable.preview_techno_1;
            case WARP_TECHNO_2: return R.drawable.preview_techno_2;
            case WARP_TECHNO_3: return R.drawable.preview_techno_3;
            case WARP_TECHNO_4: return R.drawable.preview_techno_4;
            case WARP_TECHNO_5: return R.drawable.preview_techno_5;
            case WARP_TECHNO_6: return R.drawable.preview_techno_6;

            case SPRAYER_STARS: return R.drawable.preview_stars;
            case ROLLER_TOTEM: return R.drawable.preview_totema;

            case DASH_LONG_LINES: return R.drawable.preview_long_lines;
            case DASH_BEADS: return R.drawable.preview_beaded_pen;
            case DASH_SHORT: return R.drawable.preview_short_dash;
            case DASH_MORSE: return R.drawable.preview_morse;
            case DASH_SEAM: return R.drawable.preview_seam;
            case DASH_BROKEN_SEAM: return R.drawable.preview_broken_seam;
            case DASH_DOILY: return R.drawable.preview_doily;

            // Unknown ids share the tapered preview, matching getBrush's SharpTapered fallback.
            default: return R.drawable.preview_tapered;
        }
    }

}

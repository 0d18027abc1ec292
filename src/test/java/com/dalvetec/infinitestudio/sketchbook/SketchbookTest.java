/*
 * Robolectric tests with native graphics for the sketchbook. They cover the undo and redo history,
 * pressure scaling that is remembered for each kind of input, and touches sent through GestureView
 * to one-finger and two-finger listeners that drive the camera zoom. They also cover symmetry
 * attributes written to and read from JSON, with their mirror matrices, and guides that snap
 * points. Camera, Main.res and GuideLines.guide are static and shared by all tests, so setUp and
 * the guide test reset them.
 */
package com.dalvetec.infinitestudio.sketchbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.guides.EllipticalGuide;
import com.dalvetec.infinitestudio.sketchbook.guides.FocalGuide;
import com.dalvetec.infinitestudio.sketchbook.guides.LinearGuide;
import com.dalvetec.infinitestudio.sketchbook.symmetry.SymLine;
import com.dalvetec.infinitestudio.sketchbook.symmetry.SymRadial;
import com.dalvetec.infinitestudio.sketchbook.symmetry.Symmetry;
import com.dalvetec.infinitestudio.sketchbook.symmetry.SymmetryAttributes;
import com.dalvetec.infinitestudio.sketchbook.tools.Hand;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SketchbookTest {

    /**
     * Event clock: each built event adds 16 ms, so successive events carry increasing times.
     */
    private long time;

    @Before
    public void setUp() {
        // The static camera state carries over between tests, so it is reset each time; otherwise
        // the zoom check that expects 1 would see an earlier pinch.
        Main.res = RuntimeEnvironment.getApplication().getResources();
        Camera.matrix.reset();
        Camera.hardwareScale = 1;
    }

    /**
     * Builds an action that only records which of undo or redo was called, so the test can check
     * the order of calls.
     */
    private static ActionManager.Action logged(final List<String> log, final String name) {
        return new ActionManager.Action(0) {
            @Override
            public void undo() { log.add("undo " + name); }

            @Override
            public void redo() { log.add("redo " + name); }
        };
    }

    @Test
    public void undoAndRedoGoNewestFirstAndANewActionDropsRedos() {
        List<String> log = new ArrayList<>();
        ActionManager history = new ActionManager();
        history.add(logged(log, "a"));
        history.add(logged(log, "b"));
        history.add(logged(log, "c"));
        // After a, b and c, two undos and a redo leave a and b in undos (2) and c in redos (1).
        history.undo();
        history.undo();
        history.redo();
        assertEquals("[undo c, undo b, redo b]", log.toString());
        assertEquals(2, history.undos.size());
        assertEquals(1, history.redos.size());

        // Adding d drops the pending redo of c. The redo that follows then finds nothing and logs
        // nothing, so the next undo takes d.
        history.add(logged(log, "d"));
        assertTrue(history.redosIsEmpty());
        history.redo();
        history.undo();
        assertEquals("undo d", log.get(log.size() - 1));

        // These undos take b and then a. The third undo on the empty history adds nothing to the
        // log.
        history.undo();
        history.undo();
        assertTrue(history.undosIsEmpty());
        history.undo();
        assertEquals("[undo c, undo b, redo b, undo d, undo b, undo a]", log.toString());
    }

    @Test
    public void pressureCookerScalesToTheHardestPressKeptInPreferences() {
        // The first press, 0.6, is the hardest seen so far, so it maps to 1, and 0.3 then maps to
        // 0.3 / 0.6 = 0.5. A new cooker with the same "STYLUS" key still gives 0.5, so the maximum
        // was stored. The "FINGER" key keeps its own maximum, so 0.3 is its hardest press and maps
        // to 1.
        PressureCooker cooker = new PressureCooker(RuntimeEnvironment.getApplication(), "STYLUS");
        assertEquals(1f, cooker.getAdjustedPressure(0.6f), 1e-5f);
        assertEquals(0.5f, cooker.getAdjustedPressure(0.3f), 1e-5f);
        PressureCooker again = new PressureCooker(RuntimeEnvironment.getApplication(), "STYLUS");
        assertEquals(0.5f, again.getAdjustedPressure(0.3f), 1e-5f);
        PressureCooker other = new PressureCooker(RuntimeEnvironment.getApplication(), "FINGER");
        assertEquals(1f, other.getAdjustedPressure(0.3f), 1e-5f);
    }

    /**
     * Takes x,y pairs, one pair per pointer, and builds a touchscreen event. Pointer ids run 0, 1
     * and so on, every pointer is a finger, and every pointer has pressure 1.
     */
    private MotionEvent event(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
        }
        time += 16;
        // The arguments are down time 0, the advancing event time, the action, the pointer count,
        // the pointer properties and coordinates, then zero meta and button state, x and y
        // precision 1, device 0, edge flags 0, the source and flags 0.
        return MotionEvent.obtain(0, time, action, n, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void oneFingerStrokeReachesTheFingerListener() {
        GestureView view = new GestureView(RuntimeEnvironment.getApplication(), null);
        final List<String> log = new ArrayList<>();
        view.setFingerListener(new GestureViewController.OnFingerListener() {
            public void onDown(Pointer p) { log.add("down " + (int) p.x + "," + (int) p.y); }
            public void onMove(Pointer p) { log.add("move " + (int) p.x + "," + (int) p.y); }
            public void onUp(Pointer p) { log.add("up " + (int) p.x + "," + (int) p.y); }
            public void onCancel() { log.add("cancel"); }
        });
        // The listener logs coordinates cast to int, so these whole-pixel positions come back
        // unchanged.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 200));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 130, 240));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 160, 280));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 160, 280));
        assertEquals("[down 100,200, move 130,240, move 160,280, up 160,280]", log.toString());
    }

    @Test
    public void twoFingerPinchZoomsTheCamera() {
        GestureView view = new GestureView(RuntimeEnvironment.getApplication(), null);
        final List<String> log = new ArrayList<>();
        view.setFingerListener(new GestureViewController.OnFingerListener() {
            public void onDown(Pointer p) { log.add("down"); }
            public void onMove(Pointer p) { log.add("move"); }
            public void onUp(Pointer p) { log.add("up"); }
            public void onCancel() { log.add("cancel"); }
        });
        view.setTwoFingerListener(new GestureViewController.OnTwoFingerListener() {
            public void onDown(List<Pointer> p) {
                Hand.onMultiDown(p.get(0).x, p.get(0).y, p.get(1).x, p.get(1).y);
            }
            public void onMove(List<Pointer> p) {
                Hand.onMultiMove(p.get(0).x, p.get(0).y, p.get(1).x, p.get(1).y);
            }
            public void onUp(List<Pointer> p) { }
            public void onCancel() { }
            public void onClick(List<Pointer> p) { }
        });
        assertEquals(1f, Camera.getZoom(), 1e-4f);
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 300, 300));
        // The second finger goes down as pointer index 1, which is shifted into the action's
        // pointer-index bits.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 300, 500, 300));
        // The first move past the slop starts the pinch, the next one scales 200 px apart to 300.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 250, 300, 550, 300));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 175, 300, 625, 300));
        assertEquals(1.5f, Camera.getZoom(), 1e-3f);
        // The second finger ended the one-finger stroke, so nothing was drawn with it.
        assertEquals("[down, cancel]", log.toString());
    }

    /**
     * Copies the point into an array and runs it through the matrix, returning the mapped x and y.
     */
    private static float[] map(Matrix m, float x, float y) {
        float[] p = new float[]{x, y};
        m.mapPoints(p);
        return p;
    }

    @Test
    public void symmetryAttributesSurviveJsonAndMirrorPoints() throws Exception {
        // The default attributes have no symmetry and a single matrix.
        SymmetryAttributes line = new SymmetryAttributes();
        assertEquals(Symmetry.NONE, line.getType());
        assertEquals(1, line.getSymmetries().size());

        // The horizontal mirror line is y = 50, so (10, 20) maps to (10, 50 + (50 − 20)) = (10,
        // 80). The JSON text written back after loading must match the text that was saved.
        line.setSymmetry(new SymLine(0, 50, 100, 50));
        SymmetryAttributes loaded = new SymmetryAttributes();
        loaded.loadJSON(new JSONObject(line.getJSON().toString()));
        assertEquals(Symmetry.X, loaded.getType());
        assertEquals(line.getJSON().toString(), loaded.getJSON().toString());
        List<Matrix> mirror = loaded.getSymmetries();
        assertEquals(2, mirror.size());
        float[] p = map(mirror.get(1), 10, 20);
        assertEquals(10, p[0], 1e-3);
        assertEquals(80, p[1], 1e-3);

        // A slanted mirror line y = x swaps the coordinates.
        SymmetryAttributes diagonal = new SymmetryAttributes();
        diagonal.setSymmetry(new SymLine(0, 0, 100, 100));
        p = map(diagonal.getSymmetries().get(1), 30, 70);
        assertEquals(70, p[0], 0.05);
        assertEquals(30, p[1], 0.05);

        SymmetryAttributes radial = new SymmetryAttributes();
        // Four turns about (50, 50). The point (60, 50), 10 to the right of the centre, goes to
        // each quarter position in turn, starting with the unrotated one.
        radial.setSymmetry(new SymRadial(50, 50, 4, (float) (2 * Math.PI)));
        // Only the copy is shifted 100 to the right. The final checks show its centre at 150 while
        // the original's stays at 50, so the two are independent.
        SymmetryAttributes copy = radial.copy();
        Matrix shift = new Matrix();
        shift.setTranslate(100, 0);
        copy.transform(shift);
        SymmetryAttributes back = new SymmetryAttributes();
        // Loads straight from the JSONObject, without the string round trip used for the line.
        back.loadJSON(radial.getJSON());
        assertEquals(Symmetry.RADIAL, back.getType());
        List<Matrix> turns = back.getSymmetries();
        assertEquals(4, turns.size());
        float[][] expected = {{60, 50}, {50, 60}, {40, 50}, {50, 40}};
        for (int i = 0; i < 4; i++) {
            p = map(turns.get(i), 60, 50);
            assertEquals(expected[i][0], p[0], 1e-3);
            assertEquals(expected[i][1], p[1], 1e-3);
        }
        // The copy was moved, the original was not.
        assertEquals(150, copy.getSymmetry().getCenterPoint().x, 1e-3);
        assertEquals(50, radial.getSymmetry().getCenterPoint().x, 1e-3);

        SymmetryAttributes none = new SymmetryAttributes();
        // An empty JSON object falls back to no symmetry.
        none.loadJSON(new JSONObject("{}"));
        assertEquals(Symmetry.NONE, none.getType());
    }

    @Test
    public void linearGuideSnapsPointsOntoItself() throws Exception {
        LinearGuide guide = new LinearGuide();
        guide.load(new JSONObject("{\"x1\":0,\"y1\":0,\"x2\":100,\"y2\":100}"));
        guide.set = false;
        GuideLines.guide = guide;
        // GuideLines.guide is static, so the finally block clears it even when an assertion fails,
        // keeping the guide out of other tests.
        try {
            // Touch-down at (50, 50) lies on the line y = x. Snapping (0, 100) drops it onto that
            // line at ((0 + 100) / 2, (0 + 100) / 2) = (50, 50).
            GuideLines.onDown(50, 50);
            Point p = new Point(0, 100);
            GuideLines.snap(p);
            assertEquals(50, p.x, 0.01);
            assertEquals(50, p.y, 0.01);

            // Away from a stroke the guide leaves points alone.
            guide.onUp();
            // Once the stroke has ended, snap reports false and does not move the point.
            Point free = new Point(0, 100);
            assertFalse(guide.snap(free));
            assertEquals(0, free.x, 0);
        } finally {
            GuideLines.guide = null;
        }
    }

    @Test
    public void loadingTheFocalGuideLeavesTheEllipseWhereItWasSaved() throws Exception {
        // The ellipse is loaded before the focal guide. Its saved x1 and y1 are still 10 and 20
        // afterwards, so loading the second guide did not move the first.
        EllipticalGuide ellipse = new EllipticalGuide();
        FocalGuide focal = new FocalGuide();
        ellipse.load(new JSONObject("{\"x1\":10,\"y1\":20,\"x2\":60,\"y2\":0,\"angle\":30}"));
        focal.load(new JSONObject("{\"x1\":300,\"y1\":400}"));
        JSONObject saved = ellipse.getJSON();
        assertEquals(10, saved.getDouble("x1"), 0);
        assertEquals(20, saved.getDouble("y1"), 0);
        assertEquals(300, focal.getJSON().getDouble("x1"), 0);
    }

    @Test
    public void verticalLinearGuideKeepsTheStrokeAtTheTouchDownX() throws Exception {
        LinearGuide guide = new LinearGuide();
        guide.load(new JSONObject("{\"x1\":100,\"y1\":0,\"x2\":100,\"y2\":400}"));
        guide.set = false;
        // The guide is the line x = 100, but touch-down is at x = 130. The expected point keeps x
        // at 130 and y at 260, so the stroke follows a line parallel to the guide through the
        // touch-down point, as in the diagonal case.
        guide.onDown(130, 200);
        Point p = new Point(150, 260);
        guide.snap(p);
        assertEquals(130, p.x, 0.01);
        assertEquals(260, p.y, 0.01);
    }
}

/*
 * Holds an editable response curve as control points sorted by x inside the box
 * left/top/right/bottom, where y grows downward so the bottom edge is output 0. Touch calls down,
 * move and up add, drag and delete points, and each edit sets needsRefresh. getValue then rebuilds
 * the 256-entry textureData table before reading from it. getPath draws the same curve for
 * display: straight for two points, otherwise a cubic Bezier spline whose control points come from
 * computeControlPoints. getJSON and loadJSON store the points as a flat x,y array without the
 * bounds.
 */
package com.dalvetec.design;

import android.graphics.Path;

import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Profile {

    /**
     * Key of the flat x,y coordinate array written by getJSON and read by loadJSON.
     */
    public static final String JSON_DATA = "data";

    /**
     * Control points in profile coordinates, kept in ascending x order by sortPoints after each
     * change; reset starts with two.
     */
    public List<Point> points = new ArrayList<>();

    /**
     * Point grabbed by the current touch, or null when down grabbed none; move changes this very
     * object.
     */
    private Point adjust;

    /**
     * Lookup table of curve output per input column 0..255, values 0..255, filled by reset or
     * generateCurveData.
     */
    short[] textureData = new short[256];
    public Path path = new Path();

    /**
     * Bounds of the editing box; reset and set replace them, and move clamps points into them.
     */
    public float left = 0, top = 0, right = 1, bottom = 1;

    /**
     * Set by move when a dragged interior point comes within touch range of a neighbour; up then
     * deletes that point.
     */
    private boolean removing;

    /**
     * Profile units per view unit, set by setTouchScaleFromViewWidth so that GuideLines.TOUCH_SIZE
     * keeps the same size on screen.
     */
    float scale = 1f;

    /**
     * Marks textureData as stale; getValue regenerates it lazily.
     */
    boolean needsRefresh;

    public Profile() {
        reset(0, 0, 1, 1);
    }

    /**
     * Starts a touch by grabbing the nearest point within touch radius d, or else by adding a new
     * point. A new point snaps onto the curve when a table sample within ten columns of the touch
     * lies closer than d.
     */
    public void down(float x, float y) {
        removing = false;
        adjust = null;

        // Touch radius converted into profile units.
        float d = GuideLines.TOUCH_SIZE * scale;

        // Touches farther than d outside the box are ignored.
        if (x < left - d || x > right + d || y < top - d || y > bottom + d) {
            return;
        }

        float dist = 0;
        for (int a = 0; a < points.size(); a++) {
            Point pt = points.get(a);

            float dis = Line.dist(x, y, pt.x, pt.y);
            // The first point always seeds the search, so adjust is non-null after this loop
            // whenever points is non-empty.
            if (adjust == null || dis < dist) {
                adjust = pt;
                dist = dis;
            }
        }
        if (dist > d) {
            adjust = null;
        }
        if (adjust == null) {
            float w = right - left;
            float h = bottom - top;
            // Touch x as a fractional table column; e.g. with left 0 and width 1, x 0.5 gives
            // 127.5, so columns 117 to 136 are scanned.
            float px = (x - left) / w * 255f;

            //Scan the texture for a closer point
            int start = (int) (px - 10);
            int end = (int) (px + 10);
            if (start < 0) start = 0;
            if (end > 256) end = 256;
            // Only samples closer than the touch radius can win.
            dist = d;
            float cx = 0, cy = 0;
            for (int a = start; a < end; a++) {
                float v = textureData[a] / 255f;
                // The scan maps table index 0 to the left edge and 255 to the right edge.
                float aX = left + w * (a / 255f);
                // Table values count up from the bottom edge, so they are flipped into the
                // downward y axis.
                float aY = top + (1 - v) * h;
                float ad = Line.dist(x, y, aX, aY);
                if (ad < dist) {
                    dist = ad;
                    cx = aX;
                    cy = aY;
                }
            }
            if (dist < d) {
                x = cx;
                y = cy;
            }
            // Unlike the padded test above, a new point must lie inside the box itself.
            if (x < left || x > right || y < top || y > bottom) return;
            Point newAddition = new Point();
            newAddition.set(x, y);
            points.add(newAddition);
            adjust = newAddition;
            // Sorting moves the new point into place between its neighbours.
            sortPoints();
            needsRefresh = true;
        }
    }

    /**
     * Drags the grabbed point, clamped into the box and between the x of its neighbours so the
     * order is kept. It then flags the point for removal if it lands within touch range of a
     * neighbour.
     */
    public void move(float x, float y) {
        if (adjust != null) {
            float d = GuideLines.TOUCH_SIZE * scale;

            // An endpoint clears the removal flag here and is not flagged again below, since that
            // check only covers interior indexes.
            if (adjust == points.get(0)) {
                if (x < left) {
                    x = left;
                }
                if (y < top) {
                    y = top;
                }
                if (y > bottom) {
                    y = bottom;
                }
                removing = false;
            } else if (adjust == points.get(points.size() - 1)) {
                if (x > right) {
                    x = right;
                }
                if (y < top) {
                    y = top;
                }
                if (y > bottom) {
                    y = bottom;
                }
                removing = false;
            }

            if (x < left) {
                x = left;
            }
            if (x > right) {
                x = right;
            }
            if (y < top) {
                y = top;
            }
            if (y > bottom) {
                y = bottom;
            }

            int atIndex = -1;
            for (int a = 0; a < points.size(); a++) {
                Point pt = points.get(a);
                if (adjust == pt) {
                    atIndex = a;
                    break;
                }
            }
            Point behind = null;
            Point ahead = null;
            // behind and ahead stay null at the ends of the list.
            if (atIndex != 0) {
                behind = points.get(atIndex - 1);
            }
            if (atIndex != points.size() - 1) {
                ahead = points.get(atIndex + 1);
            }

            if (behind != null && x < behind.x) {
                x = behind.x;
            }
            if (ahead != null && x > ahead.x) {
                x = ahead.x;
            }

            adjust.set(x, y);
            // Because x was clamped between the neighbours and the sort keeps equal-x points in
            // order, the point keeps its index.
            sortPoints();

            atIndex = -1;
            for (int a = 0; a < points.size(); a++) {
                Point pt = points.get(a);
                if (adjust == pt) {
                    atIndex = a;
                    break;
                }
            }

            // Only interior points can be flagged; e.g. with d 0.05, a point dragged to 0.03 from
            // its left neighbour is marked and deleted on release.
            if (atIndex > 0 && atIndex < points.size() - 1) {
                behind = points.get(atIndex - 1);
                ahead = points.get(atIndex + 1);
                removing = Line.dist(adjust.x, adjust.y, behind.x, behind.y) < d
                        || Line.dist(adjust.x, adjust.y, ahead.x, ahead.y) < d;
            }

            needsRefresh = true;
        }
    }

    /**
     * Ends a touch: if move flagged the grabbed point, it is removed here. The coordinates are not
     * used.
     */
    public void up(float x, float y) {
        if (adjust != null && removing) {
            removing = false;
            int atIndex = -1;
            for (int a = 0; a < points.size(); a++) {
                Point pt = points.get(a);
                if (pt == adjust) {
                    atIndex = a;
                    break;
                }
            }
            if (atIndex != -1) {
                points.remove(atIndex);
                sortPoints();
                needsRefresh = true;
            }
        }
    }

    public void cancel() {

    }

    /**
     * Replaces the box and restores the default curve: two points from bottom-left to top-right
     * and an identity table.
     */
    public void reset(float left, float top, float right, float bottom) {
        points.clear();
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        path.reset();
        Point first = new Point();
        first.set(left, bottom);
        Point last = new Point();
        last.set(right, top);
        points.add(first);
        points.add(last);

        // Entry a holds a, e.g. entry 128 holds 128, so getValue returns its input.
        for (int a = 0; a < 256; a++) {
            textureData[a] = (short) ((a / 255f) * 255);
        }
    }

    /**
     * Maps each x to right - x, and re-sorts because the mapping reverses the order.
     */
    public void invert() {
        for (int a = 0; a < points.size(); a++) {
            Point pt = points.get(a);
            pt.x = right - pt.x;
        }
        sortPoints();
        needsRefresh = true;
    }

    /**
     * Selection sort by x: each pass takes the first point with the smallest remaining x, so
     * points with equal x keep their relative order.
     */
    private void sortPoints() {
        List<Point> newList = new ArrayList<>();
        while (!points.isEmpty()) {
            int smallestIndex = -1;
            float smallest = 0;
            for (int a = 0; a < points.size(); a++) {
                Point pt = points.get(a);
                if (smallestIndex == -1 || pt.x < smallest) {
                    smallest = pt.x;
                    smallestIndex = a;
                }
            }
            newList.add(points.get(smallestIndex));
            points.remove(smallestIndex);
        }
        for (int a = 0; a < newList.size(); a++) {
            points.add(newList.get(a));
        }
    }

    /**
     * Rebuilds the reused path field in box coordinates, extending the curve flat from the left
     * edge to the first point and from the last point to the right edge.
     */
    public Path getPath() {
        path.reset();

        int n = points.size();

        if (n == 2) {
            Point a = points.get(0);
            Point b = points.get(1);

            path.moveTo(left, a.y);
            if (a.x > left) {
                path.lineTo(a.x, a.y);
            }
            path.lineTo(b.x, b.y);
            if (b.x < right) {
                path.lineTo(right, b.y);
            }

        } else if (n > 2) {
            float[] xs = new float[n], ys = new float[n];

            // Create coordinate arrays
            for (int i = 0; i < n; i++) {
                Point pt = points.get(i);
                xs[i] = pt.x;
                ys[i] = pt.y;
            }

            // Compute Bezier control points
            float[] xc1 = new float[n - 1], xc2 = new float[n - 1];
            // x and y control points are solved separately, each as a one-dimensional spline
            // through the knots.
            computeControlPoints(xs, n, xc1, xc2);

            float[] yc1 = new float[n - 1], yc2 = new float[n - 1];
            computeControlPoints(ys, n, yc1, yc2);

            for (int i = 0; i < n-1; i++ ) {
                // Crossed x controls are merged at their midpoint, then clamped into [xs[i],
                // xs[i+1]]. With ordered controls inside the endpoints, each segment's x is
                // non-decreasing, so the curve never folds back in x.
                if (xc2[i] < xc1[i]) {
                    xc1[i] = xc2[i] = (xc1[i] + xc2[i]) * .5f;
                }
                if (xc1[i] < xs[i]) {
                    xc1[i] = xs[i];
                }
                if (xc1[i] > xs[i + 1]) {
                    xc1[i] = xs[i + 1];
                }
                if (xc2[i] < xs[i]) {
                    xc2[i] = xs[i];
                }
                if (xc2[i] > xs[i + 1]) {
                    xc2[i] = xs[i + 1];
                }
            }

            // Draw
            for (int i = 0; i < n - 1; i++) {
                if (i == 0) {
                    path.moveTo(left, ys[i]);
                    if (xs[i] > left) {
                        path.lineTo(xs[i], ys[i]);
                    }
                }
                path.cubicTo(xc1[i], yc1[i], xc2[i], yc2[i], xs[i + 1], ys[i + 1]);
                if (i == n - 2 && xs[i + 1] < right) {
                    path.lineTo(right, ys[i + 1]);
                }
            }
        }
        return path;
    }

    /**
     * Builds a three-point curve from values whose y points up in a unit box: each y becomes 1 -
     * y, e.g. y0 0.2 is stored as 0.8.
     */
    public void setTemplate(float x0, float y0, float x1, float y1, float x2, float y2) {
        List<Point> list = new ArrayList<>();
        Point a = new Point();
        a.set(x0, 1.0F - y0);
        list.add(a);
        Point b = new Point();
        b.set(x1, 1.0F - y1);
        list.add(b);
        Point c = new Point();
        c.set(x2, 1.0F - y2);
        list.add(c);
        setTemplate(list);
    }

    /**
     * Replaces the points with the list's own Point objects and sorts after each add. An empty
     * list leaves no points and leaves needsRefresh unchanged.
     */
    public void setTemplate(List<Point> pointList) {
        points.clear();
        for (int a = 0 ; a<pointList.size() ; a++) {
            points.add(pointList.get(a));
            sortPoints();
            needsRefresh = true;
        }
    }

    /**
     * Solves for the first Bezier control coordinate of each segment of a C2 cubic spline through
     * inputX, a tridiagonal system with rows 2,1 then 1,4,1 then 2,7. inputN is the knot count;
     * both callers pass at least 3.
     */
    private void computeControlPoints(float[] inputX, float inputN, float[] outputC1, float[] outputC2) {
        int n = (int) (inputN - 1);

        float[] a = new float[n];
        float[] b = new float[n];
        float[] c = new float[n];
        float[] r = new float[n];

        // Left most segment
        a[0] = 0;
        b[0] = 2;
        c[0] = 1;
        r[0] = inputX[0] + 2 * inputX[1];

        // Internal segments
        for (int i = 1; i < n - 1; i++) {
            a[i] = 1;
            b[i] = 4;
            c[i] = 1;
            r[i] = 4 * inputX[i] + 2 * inputX[i + 1];
        }

        // Right segment
        a[n - 1] = 2;
        b[n - 1] = 7;
        c[n - 1] = 0;
        r[n - 1] = 8 * inputX[n - 1] + inputX[n];

        // Solves Ax=b with the Thomas algorithm
        for (int i = 1; i < n; i++) {
            // The forward sweep removes the sub-diagonal; back substitution below then yields each
            // first control coordinate.
            float m = a[i] / b[i - 1];
            b[i] = b[i] - m * c[i - 1];
            r[i] = r[i] - m * r[i - 1];
        }

        outputC1[n - 1] = r[n - 1] / b[n - 1];
        for (int i = n - 2; i >= 0; --i) {
            outputC1[i] = (r[i] - c[i] * outputC1[i + 1]) / b[i];
        }

        // Compute output C2 based on C1
        for (int i = 0; i < n - 1; i++) {
            // Tangent continuity at knot i+1: the second control of segment i mirrors the next
            // segment's first control through that knot.
            outputC2[i] = 2 * inputX[i + 1] - outputC1[i + 1];
        }

        // For the last segment, the second control is the average of the end knot and that
        // segment's first control.
        outputC2[n - 1] = (float) (0.5 * (inputX[n] + outputC1[n - 1]));
    }


    /**
     * Rebuilds textureData from the points, with point coordinates scaled by 255 to compare
     * against columns. Two points give a linear ramp, and more give samples of the same spline
     * getPath draws. Columns before the first point and after the last hold the endpoint levels.
     */
    private void generateCurveData() {
        needsRefresh = false;

        if (points.isEmpty()) {
            reset(left, top, right, bottom);
        }

        // Shallow copy: the list is new but the Point objects are shared.
        List<Point> pointList = points;
        List<Point> pointList1 = new ArrayList<>();
        for (int a = 0; a < pointList.size(); a++) {
            pointList1.add(pointList.get(a));
        }
        pointList = pointList1;
        int n = pointList.size();

        float w = right - left;
        float h = bottom - top;

        if (n == 2) {
            Point a = pointList.get(0);
            Point b = pointList.get(1);

            float aPercent = (a.y - top) / h;
            float bPercent = (b.y - top) / h;

            float range = b.x - a.x;
            for (int x = 0; x < 256; x++) {
                // Fraction along the span from a to b in whole steps of 1/255; e.g. a.x 0 and
                // range 1 make column 128 give 128/255.
                float per = (int) ((x - a.x * 255f) / range) / 255f;
                if (x < a.x * 255) {
                    per = 0;
                } else if (x > b.x * 255) {
                    per = 1;
                }
                if (per < 0) per = 0;
                if (per > 1) per = 1;
                short value = (short) (255 * (per * (bPercent - aPercent) + aPercent));
                // y grows downward, so the stored value is flipped; the default reset curve yields
                // entries close to their own column.
                textureData[x] = (short) (255 - value);
            }
        } else if (n > 2) {
            Point a = pointList.get(0);
            Point b = pointList.get(pointList.size() - 1);

            float[] xs = new float[n], ys = new float[n];

            // Create coordinate arrays
            for (int i = 0; i < n; i++) {
                Point pt = pointList.get(i);
                xs[i] = pt.x;
                ys[i] = pt.y;
            }

            // Compute Bezier control points
            float[] xc1 = new float[n - 1], xc2 = new float[n - 1];
            computeControlPoints(xs, n, xc1, xc2);

            float[] yc1 = new float[n - 1], yc2 = new float[n - 1];
            computeControlPoints(ys, n, yc1, yc2);

            // Prefill: flat endpoint levels outside the spline's span and zero inside it, until
            // the loop below overwrites those columns.
            for (int x = 0; x < 256; x++) {
                if (x < a.x * 255f) {
                    textureData[x] = (short) (255 - (a.y * 255));
                } else if (x > b.x * 255f) {
                    textureData[x] = (short) (255 - (b.y * 255));
                } else {
                    textureData[x] = 0;
                }
            }

            for (int i = 0; i < n-1; i++ ) {
                if (xc2[i] < xc1[i]) {
                    xc1[i] = xc2[i] = (xc1[i] + xc2[i]) * .5f;
                }
                if (xc1[i] < xs[i]) {
                    xc1[i] = xs[i];
                }
                if (xc1[i] > xs[i + 1]) {
                    xc1[i] = xs[i + 1];
                }
                if (xc2[i] < xs[i]) {
                    xc2[i] = xs[i];
                }
                if (xc2[i] > xs[i + 1]) {
                    xc2[i] = xs[i + 1];
                }
            }

            // Starting one column before the first point makes the first sample also write that
            // point's own column.
            int lineStart = (int) ((a.x * 255f) - 1);
            for (int i = 0; i < n - 1; i++) {
                float ax = xs[i];
                float ac1 = xc1[i];
                float ac2 = xc2[i];
                float bx = xs[i + 1];
                float ay = ys[i];
                float say = yc1[i];
                float bay = yc2[i];
                float by = ys[i + 1];

                // Evaluates each segment at 256 parameter steps in cubic Bernstein form, for x and
                // y alike.
                for (int step = 0; step < 256; step++) {
                    float per = step / 255f;
                    float x = (float) (ax * Math.pow(1 - per, 3) +
                            3 * per * ac1 * Math.pow(1 - per, 2) +
                            3 * (1 - per) * ac2 * Math.pow(per, 2) + Math.pow(per, 3) * bx);
                    float y = (float) (ay * Math.pow(1 - per, 3) +
                            3 * per * say * Math.pow(1 - per, 2) +
                            3 * (1 - per) * bay * Math.pow(per, 2) + Math.pow(per, 3) * by);
                    // Normalizes into the unit box, with y flipped to count up from the bottom.
                    x = (x - left) / w;
                    y = 1 - (y - top) / h;
                    if (x < 0) x = 0;
                    if (x > 1) x = 1;
                    if (y < 0) y = 0;
                    if (y > 1) y = 1;
                    int lineEnd = (int) (x * 255f);
                    // Fills each column passed since the previous sample with the current y, so
                    // jumps leave no gaps. When x did not advance, the loop is skipped and only
                    // lineEnd is rewritten.
                    for (int a1 = lineStart + 1; a1 <= lineEnd; a1++) {
                        float per0 = a1;
                        if (per0 < a.x * 255) {
                            y = 1 - a.y;
                        } else if (per0 > b.x * 255) {
                            y = 1 - b.y;
                        }
                        textureData[a1] = (short) (255 * y);
                    }
                    float per0 = lineEnd;
                    if (per0 < a.x * 255) {
                        y = 1 - a.y;
                    } else if (per0 > b.x * 255) {
                        y = 1 - b.y;
                    }
                    textureData[lineEnd] = (short) (255 * y);
                    lineStart = lineEnd;
                }
            }
        }
    }

    /**
     * Returns the curve output in 0..1 for input x clamped to 0..1, interpolating linearly between
     * the two nearest table entries. per is the fractional part of x*255 in both branches, since m
     * is 0 whenever x*255 is below 1. E.g. with the identity table, 0.5 maps to column 127.5 and
     * returns 127.5/255, which is 0.5.
     */
    public float getValue(float x) {
        if (needsRefresh) {
            generateCurveData();
        }

        if (x < 0) {
            x = 0;
        }
        if (x > 1) {
            x = 1;
        }
        x = x * 255;
        int m = (int) x;
        int n = (int) Math.ceil(x);
        if (m == n) {
            return textureData[m] / 255f;
        }
        float per = x;
        if (per > 1) {
            per = (x - m);
        }
        float value1 = textureData[m] / 255f;
        float value2 = textureData[n] / 255f;

        return value1 + (value2 - value1) * per;
    }

    /**
     * Copies the points deeply, plus the bounds and table, from other; scale, path and touch state
     * are not copied. It marks a refresh so the table is rebuilt from the copied points.
     */
    public void set(Profile other) {
        points.clear();
        for (int a = 0 ; a<other.points.size() ; a++) {
            Point pt = other.points.get(a);
            Point newPoint = new Point();
            newPoint.set(pt.x, pt.y);
            points.add(newPoint);
        }
        left = other.left;
        top = other.top;
        right = other.right;
        bottom = other.bottom;
        for (int a = 0; a < 256; a++) {
            textureData[a] = other.textureData[a];
        }
        needsRefresh = true;
    }

    public Profile copy() {
        Profile pro = new Profile();
        pro.set(this);
        return pro;
    }

    /**
     * E.g. a unit box shown 500 view units wide gives scale 0.002, so the touch radius becomes
     * TOUCH_SIZE/500 in profile units.
     */
    public void setTouchScaleFromViewWidth(float width) {
        float realWidth = Math.max(right - left, bottom - top);
        this.scale = realWidth / width;
    }

    /**
     * Writes the points as x0,y0,x1,y1 and so on under JSON_DATA; the bounds are not included.
     */
    public JSONObject getJSON() throws JSONException {
        JSONObject data = new JSONObject();
        JSONArray array = new JSONArray();
        for (Point pt : points) {
            array.put(pt.x);
            array.put(pt.y);
        }
        data.put(JSON_DATA, array);
        return data;
    }

    /**
     * Reads the pairs back through setTemplate; an odd-length array makes getDouble throw
     * JSONException on the missing y.
     */
    public void loadJSON(JSONObject json) throws JSONException {
        JSONArray array = json.getJSONArray(JSON_DATA);
        List<Point> list = new ArrayList<>();
        for (int i=0 ; i<array.length() ; i+=2) {
            list.add(new Point((float)array.getDouble(i), (float)array.getDouble(i + 1)));
        }
        setTemplate(list);
    }
}

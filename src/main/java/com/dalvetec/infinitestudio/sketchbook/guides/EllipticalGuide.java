/*
 * Draws and edits a rotatable ellipse guide on the sketchbook canvas, and pulls pen strokes onto
 * ellipses that share its centre. The geometry is kept in world coordinates as a centre (close), a
 * corner point (scale) whose offsets give the semi-axes, and an angle in degrees about the centre;
 * most calculations rotate points by -angle into the unrotated frame and rotate results back.
 * onDown either picks a handle or records startDistance, the touch's distance ratio to the
 * ellipse. onMove then edits the held handle, or, once a stroke leaves the touch radius, decides
 * between snapping to this ellipse and FocalGuide's focal snapping. snap, draw and drawHint read
 * the state those calls leave, and onUp clears it. In set mode one touch places the centre and the
 * drag sets size and angle.
 */
package com.dalvetec.infinitestudio.sketchbook.guides;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.R;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherits close, adjust, type, set, setting, snapping, downX/downY, startDistance and the focal
 * snap and hint that this class falls back to when focal is true.
 */
public class EllipticalGuide extends FocalGuide {

    /**
     * Handle icons, tinted white in the constructor and drawn by drawControl at the minor, major
     * and rotate points.
     */
    private Drawable rotateDrawable;
    private Drawable scaleXDrawable;
    private Drawable scaleYDrawable;
    /**
     * Values kept in type: 0 after every onDown, 1 once a centre drag is under way (a bare literal
     * in onMove), and these three for the handles.
     */
    private static final int SCALE_X = 2;
    private static final int SCALE_Y = 3;
    private static final int ROTATE = 4;
    /**
     * scaleX and scaleY are static, so every instance shares them and each
     * constructor resets them.
     */
    float angle;
    /**
     * Its offsets from close give the semi-axes in the unrotated frame: a = |scale.x - close.x|
     * and b = |scale.y - close.y|.
     */
    Point scale;
    /**
     * onDown puts these objects into adjust only as markers; onMove and draw compare adjust to
     * them by reference to tell which handle is held, and their coordinates are never read here.
     */
    static Point scaleX;
    static Point scaleY;
    /**
     * Axis line that a centre drag slides along when the drag starts within 30 degrees of the
     * ellipse's angle; null means the centre moves freely.
     */
    private Line slideLine;
    /**
     * Polar offset of scale from close, taken when a centre drag starts, so the scale point can be
     * rebuilt at the same distance and direction as the centre moves.
     */
    private float scaleR;
    private float scaleAngle;
    /**
     * Chosen once per stroke in onMove: true hands snapping and the hint to FocalGuide, false
     * snaps to a concentric ellipse.
     */
    private boolean focal;
    Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * size is the smaller screen side in world units. The centre starts at the screen centre and
     * the scale point a third of size right of and above it. Both then go through the reverse
     * camera matrix into world coordinates.
     */
    public EllipticalGuide() {
        int size = (int) Math.min(Camera.screen_w / Camera.getZoom(), Camera.screen_h / Camera.getZoom());
        angle = 0;
        close = new Point(Camera.screen_w / 2, Camera.screen_h / 2);
        scale = new Point(Camera.screen_w / 2 + size / 3, Camera.screen_h / 2 - size / 3);
        scaleX = new Point(0, 0);
        scaleY = new Point(0, 0);
        Matrix matrix = Camera.getReverseMatrix();
        close.transform(matrix);
        scale.transform(matrix);
        rotateDrawable = Main.res.getDrawable(R.drawable.guide_rotate);
        // Bounds centred on the origin let drawControl place and turn each icon about its handle
        // position.
        rotateDrawable.setBounds(-knobSize, -knobSize, knobSize, knobSize);
        scaleXDrawable = Main.res.getDrawable(R.drawable.scale_in);
        scaleXDrawable.setBounds(-knobSize, -knobSize, knobSize, knobSize);
        scaleYDrawable = Main.res.getDrawable(R.drawable.scale);
        scaleYDrawable.setBounds(-knobSize, -knobSize, knobSize, knobSize);
        // SRC_IN keeps each icon's shape but paints it solid white.
        rotateDrawable.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
        scaleXDrawable.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
        scaleYDrawable.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
    }

    @Override
    public boolean onDown(float startX, float startY) {
        // Each touch starts with no mode; type is set below only when a handle is hit.
        type = 0;
        snapping = false;
        // In placement mode the touch drops the centre here, and onMove then sizes and turns the
        // ellipse from it.
        if(set) {
            close.x = startX;
            close.y = startY;
            setting = true;
            return true;
        }
        // Handle positions are computed unrotated, so each one is rotated by angle about the
        // centre before it is compared with the touch.
        Matrix test = new Matrix();
        test.setRotate(angle, close.x, close.y);
        float[] sc = new float[]{scale.x, scale.y};
        test.mapPoints(sc);
        float scx = sc[0];
        float scy = sc[1];
        adjust = null;

        //Is the touch is over a control point?
        Point mEl = getScaleMinorPoint();
        sc = new float[]{mEl.x, mEl.y};
        test.mapPoints(sc);
        int mx = (int) sc[0];
        int my = (int) sc[1];
        Point sEl = getScalePoint();
        sc = new float[]{sEl.x, sEl.y};
        test.mapPoints(sc);
        int sx = (int) sc[0];
        int sy = (int) sc[1];
        Point rEl = getRotatePoint();
        sc = new float[]{rEl.x, rEl.y};
        test.mapPoints(sc);
        int rx = (int) sc[0];
        int ry = (int) sc[1];

        // The hit radius is TOUCH_SIZE divided by zoom, so it stays the same size on screen. Where
        // handles overlap, the major-axis handle wins, then the minor, then the centre, then the
        // rotate knob.
        if (UsefulMethods.dist(startX, startY, sx, sy) < GuideLines.TOUCH_SIZE / Camera.getZoom()) {
            adjust = scaleY;
            type = SCALE_Y;
        } else if (UsefulMethods.dist(startX, startY, mx, my) < GuideLines.TOUCH_SIZE / Camera.getZoom()) {
            adjust = scaleX;
            type = SCALE_X;
        } else if (UsefulMethods.dist(startX, startY, close.x, close.y) < GuideLines.TOUCH_SIZE / Camera.getZoom()) {
            adjust = close;
        } else if (UsefulMethods.dist(startX, startY, rx, ry) < GuideLines.TOUCH_SIZE / Camera.getZoom()) {
            // rEl is a fresh point, so no later reference comparison matches it; onMove recognises
            // this drag by type ROTATE instead.
            adjust = rEl;
            type = ROTATE;
        }

        // Taken for every touch, hit or not, so a stroke that follows already has its ratio to the
        // ellipse for snap.
        setStartDistance(new Point(startX, startY));

        downX = startX;
        downY = startY;
        snapX = downX;
        snapY = downY;

        // Returning false leaves the touch to ordinary drawing.
        return adjust != null;
    }

    @Override
    public boolean onMove(float offsetX, float offsetY) {
        // Kept for draw and drawHint, which place the hint at the latest finger position.
        snapX = offsetX;
        snapY = offsetY;
        if(set) {
            // The centre-to-finger drag gives the major semi-axis b = h and minor a = h/2, and
            // angle is the line's angle plus 90 degrees; e.g. a line angle of 0 and h = 100 give
            // angle 90 and scale = centre + (50, -100).
            Line line = new Line(close, new Point(offsetX, offsetY));
            float h = line.getLength();
            float angle = line.getAngle();
            this.angle = (float) Math.toDegrees(angle + Math.PI / 2);
            scale.x = close.x + 0.5f * h;
            scale.y = close.y - h;
            return true;
        }
        if (adjust != null)//Movement extending from a touch point
        {
            // A centre drag waits until the finger has moved half a touch radius, then decides
            // once whether to lock to the axis; setting type to 1 stops this block from running
            // again in the same drag.
            if (adjust == close && type != 1) {
                if (UsefulMethods.dist(offsetX, offsetY, downX, downY) > GuideLines.TOUCH_SIZE / 2 / Camera.getZoom()) {
                    Line vertLine = new Line(close, new Point(close.x + (float) Math.cos(Math.toRadians(angle)) * 10000,
                            close.y + (float) Math.sin(Math.toRadians(angle)) * 10000));
                    Line dragLine = new Line(downX, downY, offsetX, offsetY);
                    // Difference between the axis and drag directions, folded into 0..180; e.g.
                    // 170 is above 150, so the drag slides along the axis, as it would in either
                    // direction.
                    float deg = Math.abs((float) Math.toDegrees(vertLine.getAngle()) - (float) Math.toDegrees(dragLine.getAngle())) % 360;
                    if (deg > 180)
                        deg = 360 - deg;
                    if (deg < 30 || deg > 150)//polarized
                    {
                        slideLine = vertLine;
                    } else
                        slideLine = null;

                    // Taken once here and reused on every later move, so the ellipse keeps its
                    // size while the centre follows the finger.
                    Line scaleLine = new Line(close, scale);
                    scaleR = (float) scaleLine.getLength();
                    scaleAngle = (float) scaleLine.getAngle();

                    type = 1;
                }
            }
            if (adjust == scale) { // Adjusting via some control point
                Matrix matrix = new Matrix();
                matrix.setRotate(-angle, close.x, close.y);
                float[] sc = new float[]{offsetX, offsetY};
                matrix.mapPoints(sc);
                int x = (int) sc[0];
                int y = (int) sc[1];
                adjust.x = x;
                adjust.y = y;
            } else if (adjust == scaleX)//movePoint
            {
                Matrix matrix = new Matrix();
                matrix.setRotate(-angle, close.x, close.y);
                float[] sc = new float[]{offsetX, offsetY};
                matrix.mapPoints(sc);
                int x = (int) sc[0];
                scale.x = x;
                float r = scale.y - close.y;
                // Keeps the minor semi-axis within the major: with r = -100, an offset of -130
                // becomes -100 and 130 becomes 100.
                if (scale.x - close.x < r) {
                    scale.x = close.x + r;
                } else if (scale.x - close.x > -r) {
                    scale.x = close.x - r;
                }
            } else if (adjust == scaleY)//movePoint
            {
                // The old offsets are kept before scale.y moves, so UsefulMethods.getAdjustedValue
                // can recompute the horizontal offset from the old and new vertical offsets.
                float r = scale.y - close.y;
                float x = scale.x - close.x;
                Matrix matrix = new Matrix();
                matrix.setRotate(-angle, close.x, close.y);
                float[] sc = new float[]{offsetX, offsetY};
                matrix.mapPoints(sc);
                int y = (int) sc[1];
                scale.y = y;
                float re = scale.y - close.y;
                x = close.x + UsefulMethods.getAdjustedValue(r, re, x);
                scale.x = x;
            } else if (type == 1)//move
            {
                // With an axis lock, Line.snap projects the finger onto slideLine before the
                // centre moves.
                if (slideLine != null) {
                    Point p = new Point(offsetX, offsetY);
                    Line.snap(slideLine, p);
                    offsetX = p.x;
                    offsetY = p.y;
                }

                close.x = offsetX;
                close.y = offsetY;
                // Rebuilds the scale point from the polar offset stored when the drag began.
                scale.x = (float) (close.x + scaleR * Math.cos(scaleAngle));
                scale.y = (float) (close.y + scaleR * Math.sin(scaleAngle));
            } else if (type == ROTATE) {
                //get angle the point makes with close
                Line a = new Line(close, getRotatePoint());
                // angle becomes the finger's direction from the centre minus the knob's unrotated
                // direction, in degrees; the knob's unrotated position does not depend on the
                // current angle.
                float a1 = (float) Math.toDegrees(a.getAngle());
                Line b = new Line(close, new Point(offsetX, offsetY));
                float b1 = (float) Math.toDegrees(b.getAngle());
                angle = b1 - a1;
            }
            // A held handle consumes the move, even a centre drag that hasn't reached its
            // threshold yet.
            return true;
        } else if (!snapping
                && UsefulMethods.dist(downX, downY, offsetX, offsetY) > GuideLines.TOUCH_SIZE / Camera.getZoom()) {

            //In order to draw the 'snap' line that goes out along the focal axis through the centroid
            //We need to convert the location of the touch point (offsetX offsetY)
            //into the ellipse's unrotated coordinates

            //unrotate the touch point
            snapping = true;
            // Runs once per stroke, when the finger first leaves the touch radius with no handle
            // held; snapping stays true until onUp.
            Matrix matrix = new Matrix();
            matrix.setRotate(-angle, close.x, close.y);
            float[] sc = new float[]{offsetX, offsetY};
            matrix.mapPoints(sc);
            // crit is the finger in the unrotated frame. centroid is where the ray from the centre
            // through crit meets the ellipse, so radius is how far the ellipse reaches in that
            // direction.
            Point crit = new Point(sc[0], sc[1]);
            Point centroid = getCentroidIntersect(crit);
            Line a2a = new Line(centroid, crit);
            float y3y2 = (float) a2a.getLength();

            Line h = new Line(close, centroid);
            float radius = (float) h.getLength();
            // The distance is taken from the rotated finger position, which is fine because
            // rotating about the centre doesn't change it.
            Line toPoint = new Line(close, new Point(offsetX, offsetY));
            float pointDistance = (float) toPoint.getLength();
            // This local scale shadows the field. Focal mode holds while the touch stays
            // within TOUCH_SIZE*2*scale of the line through the center and the down point.
            float scale = (float) Math.abs(pointDistance / radius - startDistance);
            Line yline = new Line(close.x, close.y, downX, downY);
            focal = Line.distanceFromLine(yline, new Point(offsetX, offsetY)) < GuideLines.TOUCH_SIZE * 2 * scale;
            if(focal) {
                // In focal mode FocalGuide's own rule resets startDistance from the down point,
                // replacing the ellipse ratio set in onDown.
                super.setStartDistance(new Point(downX, downY));
            }
        }
        // Free strokes are not consumed, so the drawing code still receives the move.
        return false;
    }

    @Override
    public boolean onUp() {
        // Every lift ends the stroke and placement mode, so set covers only one placement gesture.
        snapping = false;
        set = false;
        setting = false;
        if (adjust != null) {
            adjust = null;
            return true;
        }
        return false;
    }

    @Override
    public void draw(Canvas canvas) {
        // In placement mode nothing is drawn until the touch has placed the centre.
        if (set && !setting) {
            return;
        }
        // While a stroke is snapping, only the hint is drawn, at the finger's last position in
        // screen coordinates.
        if (snapping) {
            Point point = new Point(snapX, snapY);
            point.transform(Camera.getMatrix());
            drawHint(canvas, point.x, point.y);
            return;
        }

        //if the scale point is missing then put it to the right 1 point
        if(Float.isNaN(scale.x)) {
            // A NaN x would turn every size below into NaN, so it becomes a one-unit offset.
            scale.x = close.x + 1;
        }

        float r = Camera.getRotationInDegrees();
        float zm = Camera.getZoom();

        Point tempClose = new Point(close.x, close.y);
        Point tempM = new Point(scale.x, scale.y);

        // This local close shadows the field and holds the centre in screen coordinates, while
        // this.close stays in world coordinates.
        Point close = new Point(this.close.x, this.close.y);
        close.transform(Camera.getMatrix());

        // 40 dp expressed in world units, so the outline is inset by the same screen distance at
        // any zoom.
        float shrink = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                Main.res.getDisplayMetrics()) / zm;
        // steve and arfi are the major and minor semi-axes b and a, in world units.
        float steve = Math.abs(tempM.y - tempClose.y);
        float arfi = Math.abs(tempM.x - tempClose.x);
        // draw itself enforces a <= b by moving the stored scale point to close.x + b, so a minor
        // axis made longer elsewhere is cut back on the next frame.
        if (arfi > steve) {
            scale.x = this.close.x + steve;
            arfi = steve;
        }
        // The minor axis shrinks in proportion, so a = 100, b = 200 and shrink = 40 give a = 80
        // and b = 160. The drawn outline therefore sits inside the handles and inside the ellipse
        // that snapping uses.
        if (steve > 0) {
            arfi -= arfi / steve * shrink;
        }
        steve -= shrink;

        if (arfi < 0) {
            arfi = 0;
        }
        if (steve < 0) {
            steve = 0;
        }

        // The oval's box is laid out axis-aligned around the screen-space centre and scaled by
        // zoom; the canvas rotation below turns it.
        float left = close.x - arfi * zm;
        float top = close.y + steve * zm;
        float right = close.x + arfi * zm;
        float bottom = close.y - steve * zm;


        tempClose.transform(Camera.getMatrix());
        tempM.transform(Camera.getMatrix());
        if (right < left) {
            float temp = left;
            left = right;
            right = temp;
        }
        if (bottom < top) {
            float temp = top;
            top = bottom;
            bottom = temp;
        }

        // When Camera.isFlipped() is true, the guide angle is negated for screen drawing.
        float delta = angle;
        if(Camera.isFlipped()) {
            delta = -delta;
        }

        // Handle screen positions go from world to screen through the camera matrix, then are
        // rotated by delta about the screen-space centre.
        Matrix matrix = new Matrix();
        matrix.setRotate(delta, tempClose.x, tempClose.y);
        float sc[] = new float[]{getScaleMinorPoint().x, getScaleMinorPoint().y};
        Camera.getMatrix().mapPoints(sc);
        matrix.mapPoints(sc);
        int mx = (int) sc[0];
        int my = (int) sc[1];

        sc = new float[]{getRotatePoint().x, getRotatePoint().y};
        Camera.getMatrix().mapPoints(sc);
        matrix.mapPoints(sc);
        int rx = (int) sc[0];
        int ry = (int) sc[1];

        // Axis line through the minor handle and the centre, extended by a screen width past each
        // end so it crosses the whole view.
        Line l1 = new Line(mx, my, close.x, close.y);
        float rot = (float) l1.getAngle();
        Point lp = new Point((float) (mx - Camera.screen_w * Math.cos(rot)),
                (float) (my - Camera.screen_w * Math.sin(rot)));
        Point rp = new Point((float) (close.x + Camera.screen_w * Math.cos(rot)),
                (float) (close.y + Camera.screen_w * Math.sin(rot)));
        canvas.drawLine(lp.x, lp.y, rp.x, rp.y, guideStroke);

        canvas.save();
        // Camera rotation plus delta turns the axis-aligned box to the guide's orientation; save
        // and restore keep that rotation off the handles.
        canvas.rotate(r + delta, tempClose.x, tempClose.y);
        canvas.drawOval(new RectF(left, top, right, bottom), GuideLines.shadowPaint);
        canvas.drawOval(new RectF(left, top, right, bottom), GuideLines.paint);
        canvas.restore();

        // A handle is highlighted while it is the one held; the scale icons turn with the ellipse,
        // while the move and rotate icons stay upright.
        drawControl(canvas, moveDrawable, tempClose.x, tempClose.y, 0, adjust == this.close);
        Point mEl = getScaleMinorPoint();
        mEl.transform(Camera.getMatrix());
        sc = new float[]{mEl.x, mEl.y};
        matrix.mapPoints(sc);
        float mpx = sc[0];
        float mpy = sc[1];
        drawControl(canvas, scaleXDrawable, mpx, mpy, r + delta, adjust == scaleX);
        Point sEl = getScalePoint();
        sEl.transform(Camera.getMatrix());
        sc = new float[]{sEl.x, sEl.y};
        matrix.mapPoints(sc);
        float spx = sc[0];
        float spy = sc[1];
        drawControl(canvas, scaleYDrawable, spx, spy, r + delta, adjust == scaleY);
        // The rotate knob is highlighted by type, because adjust holds a fresh point for it.
        drawControl(canvas, rotateDrawable, rx, ry, 0, adjust != null && type == ROTATE);
    }

    /**
     * Applies an outside matrix to the guide. The centre, the rotated scale point and the rotated
     * minor-axis point are mapped through test, and angle grows by however far the
     * centre-to-reference direction turned. The mapped scale point is then unrotated by the new
     * angle, so it stays in the ellipse's own frame.
     */
    @Override
    public void transform(Matrix test) {
        int scx, scy, el2x, el2y;
        Matrix matrix = new Matrix();
        matrix.setRotate(this.angle, close.x, close.y);
        float[] sc = new float[]{scale.x, scale.y};
        matrix.mapPoints(sc);
        scx = (int) sc[0];
        scy = (int) sc[1];
        Point el2 = getEllipticalPoint(0);//reference point for the rotation
        sc = new float[]{el2.x, el2.y};
        matrix.mapPoints(sc);
        el2x = (int) sc[0];
        el2y = (int) sc[1];
        float el2xf = el2x;
        float el2yf = el2y;
        //---------- Get the current angle to the reference point
        Line l = new Line(close, new Point(el2xf, el2yf));
        float la = l.getAngle();

        //---------- Apply the transformation
        float arrTrue[] = {close.x, close.y, scx, scy, el2xf, el2yf};
        test.mapPoints(arrTrue);
        close.x = arrTrue[0];
        close.y = arrTrue[1];
        float rx = arrTrue[4];
        float ry = arrTrue[5];
        Point pTrue = new Point(rx, ry);

        //---------- Get the new angle
        Line l2 = new Line(close, pTrue);
        float la2 = l2.getAngle();

        //---------- Rotate the ellipse by the difference
        this.angle = (float) (this.angle + Math.toDegrees(la2 - la));

        // Unrotating about the new centre keeps the rule that scale is stored in the unrotated
        // frame.
        Matrix returnMatrix = new Matrix();
        returnMatrix.setRotate(-this.angle, close.x, close.y);
        float sc2[] = new float[]{arrTrue[2], arrTrue[3]};
        returnMatrix.mapPoints(sc2);
        scx = (int) sc2[0];
        scy = (int) sc2[1];
        scale.x = scx;
        scale.y = scy;
    }

    /**
     * The argument is a fraction of a full turn, since the code multiplies it by 2π: 0 gives
     * (close.x + a, close.y), -0.25 gives (close.x, close.y - b) and -0.5 gives (close.x - a,
     * close.y), all unrotated.
     */
    public Point getEllipticalPoint(double radians) {
        float x, y;
        x = (float) (close.x + getA() * Math.cos(2 * Math.PI * radians));
        y = (float) (close.y + getB() * Math.sin(2 * Math.PI * radians));
        return new Point(x, y);
    }

    public Point getRotatePoint() {
        return getEllipticalPoint(-.5);
    }

    public Point getScalePoint() {
        return getEllipticalPoint(-.25);
    }

    public Point getScaleMinorPoint() {
        return getEllipticalPoint(0);
    }

    /**
     * abs makes each semi-axis independent of which side of the centre the scale point lies on.
     */
    private float getB() {
        float pt[] = new float[]{scale.x, scale.y};
        float b = Math.abs(pt[1] - close.y);
        return b;
    }

    private float getA() {
        float pt[] = new float[]{scale.x, scale.y};
        float a = Math.abs(pt[0] - close.x);
        return a;
    }

    /**
     * Changes the stroke point p in place and reports whether it did.
     */
    @Override
    public boolean snap(Point p) {
        // Before the stroke leaves the touch radius, a guide with snap set holds the point at the
        // touch-down position.
        if (snap && !snapping) {
            p.x = downX;
            p.y = downY;
            return true;
        } else if (snapping) {
            if(focal) {
                return super.snap(p);
            }
            //unrotate the point into the ellipse's frame
            Matrix matrix = new Matrix();
            matrix.setRotate(-angle, close.x, close.y);
            float[] sc = new float[]{p.x, p.y};
            matrix.mapPoints(sc);
            Point point = new Point(sc[0], sc[1]);
            Point centroid = getCentroidIntersect(point);
            Line cLine = new Line(close, centroid);
            // Projects onto the concentric ellipse at startDistance times this one's size; e.g.
            // with a = 200, b = 100, startDistance 0.5 and an unrotated point (0, -80), the edge
            // is (0, -100), f = 50, and the point becomes (0, -50) before it is rotated back.
            float f = (float) (startDistance * cLine.getLength());
            Point point1 = new Point((float) (close.x + f * Math.cos(cLine.getAngle())), (float) (close.y + f * Math.sin(cLine.getAngle())));
            matrix = new Matrix();
            matrix.setRotate(angle, close.x, close.y);
            sc = new float[]{point1.x, point1.y};
            matrix.mapPoints(sc);
            p.x = sc[0];
            p.y = sc[1];
            return true;
        } else {
            return false;
        }
    }

    /**
     * Scales p's offset from the centre by ab / sqrt(a²y² + b²x²), which lands it on x²/a² + y²/b²
     * = 1 in the same direction; e.g. a = 200, b = 100 and offset (100, 0) give f1 = 10000 and
     * (200, 0). It works in the unrotated frame, so callers unrotate p first. A p at the centre
     * gives 0/0 and NaN coordinates.
     */
    public Point getCentroidIntersect(Point p) {

        float x = p.x - close.x;
        float y = p.y - close.y;

        // theta is zero, so both rotations leave the offset unchanged.
        float theta = (float) Math.toRadians(-0);

        float x2 = (float) (x * Math.cos(theta) + y * Math.sin(theta));
        float y2 = (float) (-x * Math.sin(theta) + y * Math.cos(theta));

        float a = getA();
        float b = getB();
        float f1 = (float) (Math.sqrt( a * a * y2 * y2 + b * b * x2 * x2));
        x2 = a * b * x2 / f1;
        y2 = a * b * y2 / f1;

        theta = (float) Math.toRadians(0);
        float x3 = (float) (x2 * Math.cos(theta) + y2 * Math.sin(theta));
        float y3 = (float) (-x2 * Math.sin(theta) + y2 * Math.cos(theta));

        Point out = new Point(-x3 + close.x, -y3 + close.y);
        Point in = new Point(x3 + close.x, y3 + close.y);

        float d1 = UsefulMethods.dist(out.x, p.y, out.y, p.y);
        float d2 = UsefulMethods.dist(in.x, p.y, in.y, p.y);

        int side =  d1 < d2 ? -1 : d1 == d2 ? 0 : 1;
        // Only the intersection on p's side of the centre is returned.
        return in;
    }

    /**
     * startDistance is the point's distance from the centre over the ellipse's reach in the same
     * direction: 1 on the outline, 0.5 halfway in, above 1 outside. snap later holds this ratio
     * constant.
     */
    @Override
    public void setStartDistance(Point point) {
        Matrix matrix = new Matrix();
        matrix.setRotate(-angle, close.x, close.y);
        float sc[] = new float[]{point.x, point.y};
        matrix.mapPoints(sc);
        Point point3 = new Point(sc[0], sc[1]);

        Point point2 = getCentroidIntersect(point3);
        Line line = new Line(point2, point3);
        float length = (float) line.getLength();

        Line toPoint = new Line(close, point);

        Line h = new Line(close, point2);

        startDistance = toPoint.getLength() / h.getLength();
    }

    /**
     * Moves point onto the outline when it is within SNAP_DISTANCE of it and the edge-to-point
     * direction differs from the centre-to-edge direction by more than 0.01. A point just inside
     * gives a difference of about π, because the two directions are opposite.
     */
    public void snapOut(Point point) {
        Matrix matrix = new Matrix();
        matrix.setRotate(-angle, close.x, close.y);
        float sc[] = new float[]{point.x, point.y};
        matrix.mapPoints(sc);
        Point point3 = new Point(sc[0], sc[1]);

        Point critE = getCentroidIntersect(point3);
        Line li = new Line(critE, point3);
        float edgeDistance = (float) li.getLength();
        Line l = new Line(new Point(close.x, close.y), critE);

        float difference = (float) Math.abs(l.getAngle() - li.getAngle());
        if (difference > 0.01f && edgeDistance < GuideLines.SNAP_DISTANCE) //not directly on centroidIntersect/centroid
        {
            Matrix matrix2 = new Matrix();
            matrix2.setRotate(angle, close.x, close.y);
            float sc2[] = new float[]{critE.x, critE.y};
            matrix2.mapPoints(sc2);
            point.x = sc2[0];
            point.y = sc2[1];
        }
    }

    /**
     * Counterpart of snapOut: it snaps only when the two directions agree within 0.01, as they do
     * for a point just outside the outline on the ray from the centre.
     */
    public void snapIn(Point point) {
        Matrix matrix = new Matrix();
        matrix.setRotate(-angle, close.x, close.y);
        float sc[] = new float[]{point.x, point.y};
        matrix.mapPoints(sc);
        Point point3 = new Point(sc[0], sc[1]);

        Point critE = getCentroidIntersect(point3);
        Line li = new Line(critE, point3);
        float edgeDistance = (float) li.getLength();
        Line l = new Line(new Point(close.x, close.y), critE);

        float difference = (float) Math.abs(l.getAngle() - li.getAngle());
        if (difference < 0.01f && edgeDistance < GuideLines.SNAP_DISTANCE) //directly in line with centroid/centroidIntersect
        {
            Matrix matrix2 = new Matrix();
            matrix2.setRotate(angle, close.x, close.y);
            float sc2[] = new float[]{critE.x, critE.y};
            matrix2.mapPoints(sc2);
            point.x = sc2[0];
            point.y = sc2[1];
        }
    }

    /**
     * Draws FocalGuide's hint and an outline concentric with the guide through whichever point is
     * left in snapX/snapY.
     */
    @Override
    public void drawHint(Canvas canvas, float snapX, float snapY) {
        // Nothing is drawn during placement.
        if (set) {
            return;
        } else if (snapping) {
            Point point = new Point(downX, downY);
            point.transform(Camera.getMatrix());
            // When not focal, FocalGuide draws at the finger and the preview moves to the down
            // point, where the stroke's ratio was measured.
            if(snapping && !focal) {
                super.drawHint(canvas, snapX, snapY);
                snapX = point.x;
                snapY = point.y;
            } else
                super.drawHint(canvas, point.x, point.y);
        } else {
            super.drawHint(canvas, snapX, snapY);
        }

        // snapX/snapY arrive in screen coordinates and go back to world to be measured against the
        // ellipse.
        Point point = new Point(snapX, snapY);
        point.transform(Camera.getReverseMatrix());

        float delta = angle;
        if(Camera.isFlipped()) {
            delta = -delta;
        }

        Matrix matrix = new Matrix();
        matrix.setRotate(-angle, close.x, close.y);
        float sc[] = new float[]{point.x, point.y};
        matrix.mapPoints(sc);
        Point critE = getCentroidIntersect(new Point(sc[0], sc[1]));

        Line h = new Line(close, critE);
        float radius = (float) h.getLength();
        Line toPoint = new Line(close, point);
        // mu2 is the same kind of ratio as startDistance, so scaling both semi-axes by it gives
        // the concentric ellipse through the point.
        float mu2 = toPoint.getLength() / radius;

        Point tempClose = new Point(close.x, close.y);

        Point tempM = new Point(scale.x, scale.y);

        // screen-space center of the ellipse
        Point center = new Point(close.x, close.y);
        center.transform(Camera.getMatrix());

        // The unshrunk semi-axes are used, so this preview matches what snap produces rather than
        // the inset outline that draw shows.
        float L = center.x - Math.abs(tempM.x - tempClose.x) * Camera.getZoom() * mu2;
        float T = center.y + Math.abs(tempM.y - tempClose.y) * Camera.getZoom() * mu2;
        float R = center.x + Math.abs(tempM.x - tempClose.x) * Camera.getZoom() * mu2;
        float B = center.y - Math.abs(tempM.y - tempClose.y) * Camera.getZoom() * mu2;

        tempClose.transform(Camera.getMatrix());
        tempM.transform(Camera.getMatrix());

        if (R < L) {
            float temp = L;
            L = R;
            R = temp;
        }
        // The RectF below is built as (L, B, R, T), so B must be the smaller y, and the swap runs
        // when it is not.
        if (!(B < T)) {
            float temp = T;
            T = B;
            B = temp;
        }

        canvas.save();
        canvas.rotate(Camera.getRotationInDegrees() + delta, tempClose.x, tempClose.y);
        canvas.drawOval(new RectF(L, B, R, T), cursorStroke);
        canvas.restore();

        Line l1 = new Line(close.x, close.y, point.x, point.y);
    }

    /**
     * Saves the five numbers in world coordinates, with the scale point in the unrotated frame;
     * load reads the same keys.
     */
    @Override
    public JSONObject getJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("x1", close.x);
        json.put("y1", close.y);
        json.put("x2", scale.x);
        json.put("y2", scale.y);
        json.put("angle", angle);
        return json;
    }

    /**
     * Values are written into the existing close and scale points; the semi-axes and handles are
     * derived from them on demand, so nothing else needs rebuilding.
     */
    @Override
    public void load(JSONObject json) throws JSONException {
        // Every key must be present, or getDouble throws JSONException.
        close.x = (float) json.getDouble("x1");
        close.y = (float) json.getDouble("y1");
        scale.x = (float) json.getDouble("x2");
        scale.y = (float) json.getDouble("y2");
        angle = (float) json.getDouble("angle");
    }
}

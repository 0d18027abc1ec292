/*
 * Isometric drawing guide with no stored geometry: it tiles a tinted pattern over the canvas and
 * locks each stroke to one of three directions through its starting point, 30°, −30° or vertical.
 * onDown records the start and turns snapping on, and onMove picks the direction once the finger
 * has travelled far enough. snap then pins or projects stroke points and remembers the result, and
 * draw shows the grid plus cursor lines at that remembered point. The chosen direction lives in
 * snapCase and snapAngle and is cleared on the next down.
 */
package com.dalvetec.infinitestudio.sketchbook.guides;

import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Shader;

import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.R;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

import org.json.JSONException;
import org.json.JSONObject;

public class IsometricGuide extends Guide {

    /**
     * Reused as a marker: snap tests snapCase against this object by identity to recognise the
     * vertical case.
     */
    private Point vertical = new Point(0f, 0f);

    private Paint paint = new Paint();

    public IsometricGuide(){
        super();

        this.showGrid = false;

        BitmapShader shader = new BitmapShader(
                BitmapFactory.decodeResource(Main.res,
                        R.drawable.iso_pattern),
                Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        paint.setShader(shader);
        // The pattern repeats in both directions; SRC_IN recolours it with the guide line colour
        // while keeping the bitmap's alpha.
        paint.setColorFilter(new PorterDuffColorFilter(guideStroke.getColor(), PorterDuff.Mode.SRC_IN));
    }

    @Override
    public boolean onDown(float x, float y) {
        snapCase = null;
        adjust = null;
        move = false;
        snapping = true;
        downX = x;
        downY = y;
        snapX = x;
        snapY = y;

        // adjust was just cleared, so this returns false and the touch is not consumed by the
        // guide.
        return adjust != null;
    }

    @Override
    public boolean onMove(float x, float y) {
        // Runs only until a direction is chosen; the threshold is half the touch size on screen,
        // divided by zoom to get canvas units.
        if (snapCase == null &&
                UsefulMethods.dist(downX, downY, x, y) > GuideLines.TOUCH_SIZE / 2f / Camera.getZoom()){
            Point axisA = new Point(-10000, 0);
            Point axisB = new Point(10000, 0);
            axisA.transform(Camera.getReverseMatrix());
            axisB.transform(Camera.getReverseMatrix());

            double angle = 30f * (float)(Math.PI / 180);
            Point left = new Line((float)(downX - 10000*Math.cos(angle)), (float)(downY - 10000*Math.sin(angle)), (float)(downX + 10000*Math.cos(angle)), (float)(downY + 10000*Math.sin(angle))).getClosestPoint(new Point(x, y), 5);
            angle = -30f * (float)(Math.PI / 180);
            Point right = new Line((float)(downX - 10000*Math.cos(angle)), (float)(downY - 10000*Math.sin(angle)), (float)(downX + 10000*Math.cos(angle)), (float)(downY + 10000*Math.sin(angle))).getClosestPoint(new Point(x, y), 5);

            float leftDist = UsefulMethods.dist(x, y, left.x, left.y);
            float rightDist = UsefulMethods.dist(x, y, right.x, right.y);
            // The horizontal offset is the distance to the vertical line through the down point;
            // from (0,0), a move to (1,20) gives 1 here.
            float verticalDist = Math.abs(downX - x);

            // Vertical must be strictly nearest; otherwise the right line wins only when strictly
            // nearer than the left, and ties go to the left line.
            if (verticalDist < rightDist && verticalDist < leftDist){
                snapCase = vertical;
                vertical.x = downX;
                vertical.y = downY;
                // snapAngle is kept in radians; 90° is about 1.571.
                snapAngle = 90f * (float)(Math.PI / 180);
            } else if (rightDist < leftDist){
                snapCase = new Point(downX, downY);
                snapAngle = -30f * (float)(Math.PI / 180);
            } else {
                snapCase = new Point(downX, downY);
                snapAngle = 30f * (float)(Math.PI / 180);
            }
        }
        // Always false: choosing a direction never consumes the move.
        return false;
    }

    @Override
    public boolean onUp() {
        snapping = false;
        if (adjust  != null){
            adjust = null;
            return true;
        }
        return false;
    }

    @Override
    public void draw(Canvas canvas) {
        // The grid is hidden only while a snapped stroke is in progress; it is drawn through the
        // camera matrix so it pans and zooms with the drawing.
        if (showGrid && (snap && !snapping || !snap)){
            canvas.save();
            canvas.concat(Camera.getMatrix());
            canvas.drawPaint(paint);
            canvas.restore();
        }
        if (snapping){
            // The last snapped point is in canvas space and is mapped to the screen before the
            // hint is drawn there.
            Point drawPoint = new Point(snapX, snapY);
            drawPoint.transform(Camera.getMatrix());
            drawHint(canvas, drawPoint.x, drawPoint.y);
        }
    }

    @Override
    public boolean snap(Point point) {
        if (snap && snapping){
            // Before a direction is chosen, the point is pinned to the down position, so the
            // stroke can't wander while the finger is still inside the threshold.
            if (snapCase == null){
                point.x = downX;
                point.y = downY;
                return true;
            } else if (snapCase == vertical){
                // Vertical locks only x; y follows the finger.
                point.x = snapCase.x;
                updateSnapPoint(point);
                return true;
            }
            Point dup = snapCase;
            Point far = new Point((float)(dup.x + 1000000*Math.cos(snapAngle)), (float)(dup.y + 1000000*Math.sin(snapAngle)));
            Line line = new Line(dup, far);
            closestPoint(line, point);
            float perp = (float)(line.getAngle() + (Math.PI * 0.5f));
            float perpx = (float)(point.x + 1000000*Math.cos(perp));
            float perpy = (float)(point.y + 1000000*Math.sin(perp));

            // Projects the point onto the line at snapAngle through the start: with start (0,0) at
            // 30°, (10,0) lands near (7.5, 4.33).
            Point snap = line.intersectsAt(new Line(point.x,point.y,perpx,perpy));

            if (snap != null){
                float dx = snap.x - point.x;
                float dy = snap.y - point.y;
                point.x = point.x + dx;
                point.y = point.y + dy;
            }

            // Remembered so that draw places the hint where the stroke actually is.
            updateSnapPoint(point);

            return true;
        }
        return false;
    }

    /**
     * Same perpendicular-distance formula as FocalGuide.closestPoint.
     */
    public static float closestPoint(Line line, Point p){
        float x1 = line.x1, y1 = line.y1, x2 = line.x2, y2 = line.y2;
        float px = p.x, py = p.y;

        float xDelta = x2 - x1;
        float yDelta = y2 - y1;
        float pxLength = px - x1;
        float pyLength = py - y1;

        float mag = (float)(Math.pow(pxLength, 2) + Math.pow(pyLength, 2));

        float pointTmp = (float)(Math.pow(xDelta, 2) + Math.pow(yDelta, 2));

        return (float)Math.sqrt(mag - Math.pow((xDelta*pxLength + yDelta*pyLength), 2)/pointTmp);
    }

    @Override
    public void drawHint(Canvas canvas, float x, float y) {
        if (!showCursor) return;
        float size = 10000;

        // Two distant screen points mapped into canvas space; the angle of the line between them
        // measures the camera's rotation.
        Point axisA = new Point(-size, 0);
        Point axisB = new Point(size, 0);
        axisA.transform(Camera.getReverseMatrix());
        axisB.transform(Camera.getReverseMatrix());

        float angle = 30f * (float)(Math.PI / 180);
        boolean flipped = Camera.isFlipped();

        // Negated so hint lines drawn in screen space match the canvas axes; a flipped camera
        // mirrors the rotation, so the sign is reversed back.
        float turn = -new Line(axisA, axisB).getAngle();
        if (flipped){
            turn = -turn;
        }

        float angle2 = -30f * (float)(Math.PI / 180) + turn;
        float angle3 = 90f * (float)(Math.PI / 180) + turn;
        angle += turn;

        // All three hint lines pass through (x, y) and run 10000 units each way so they cross the
        // whole screen.
        Point left = new Point(x, y);
        Point leftA = new Point((float)(left.x - size*Math.cos(angle)), (float)(left.y - size*Math.sin(angle)));
        Point leftB = new Point((float)(left.x + size*Math.cos(angle)), (float)(left.y + size*Math.sin(angle)));

        Point right = new Point(x, y);
        Point rightA = new Point((float)(right.x - size*Math.cos(angle2)), (float)(right.y - size*Math.sin(angle2)));
        Point rightB = new Point((float)(right.x + size*Math.cos(angle2)), (float)(right.y + size*Math.sin(angle2)));

        Point vertical = new Point(x, y);
        Point verticalA = new Point((float)(vertical.x - size*Math.cos(angle3)), (float)(vertical.y - size*Math.sin(angle3)));
        Point verticalB = new Point((float)(vertical.x + size*Math.cos(angle3)), (float)(vertical.y + size*Math.sin(angle3)));

        canvas.drawLine(leftA.x, leftA.y, leftB.x, leftB.y, cursorStroke);
        canvas.drawLine(rightA.x, rightA.y, rightB.x, rightB.y, cursorStroke);
        canvas.drawLine(verticalA.x, verticalA.y, verticalB.x, verticalB.y, cursorStroke);
    }

    /**
     * Nothing is stored to move; the pattern is placed by the camera matrix in draw.
     */
    @Override
    public void transform(Matrix matrix) {
    }

    @Override
    public JSONObject getJSON() throws JSONException {
        return null;
    }

    @Override
    public void load(JSONObject json) throws JSONException {

    }

    public void setStartDistance(Point start){

    }

}

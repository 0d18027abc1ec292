/*
 * Turns touch gestures into camera moves. One finger pans; two fingers pan, rotate and zoom; a
 * fast two-finger spread or squeeze fires a pinch callback instead of settling the view. All state
 * is static, so only one gesture is tracked at a time. Each down call snapshots the camera matrix
 * and finger positions, and each move rebuilds the matrix from that snapshot rather than adding
 * increments. onMultiUp clears the stored points so the next move re-captures them through the
 * lazy down calls, and lock makes the down and move calls do nothing.
 */
package com.dalvetec.infinitestudio.sketchbook.tools;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.util.TypedValue;

import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;

public class Hand {

    private static Point downPoint1;
    private static Point downPoint2;
    private static Point prevPoint1;
    private static Point prevPoint2;
    /**
     * Camera matrix at gesture start. Moves compose onto it, so rounding does not build up over
     * many events.
     */
    private static Matrix downMatrix = new Matrix();
    private static boolean multi;
    public static OnPinchListener pinchListener = null;
    private static float startLength;
    private static long startTime;

    private boolean down = false;
    public static boolean lock = false;

    public static void onDown(float touchX, float touchY) {
        if(lock) return;

        multi = false;
        // While the camera animates, the down point and matrix are not recaptured.
        if(Camera.isAnimating()) {
            return;
        }

        downPoint1 = new Point(touchX, touchY);
        downMatrix.set(Camera.getMatrix());
    }

    public static void onMove(float touchX, float touchY) {
        if(lock) return;

        // A move with no down point, such as after onMultiUp cleared it, starts the gesture here.
        if(downPoint1 == null) onDown(touchX, touchY);
        if(downPoint1 == null) return;

        if(!multi) {
            Matrix trans = new Matrix();
            // Translation from the down point to the finger, followed by a scale of
            // Camera.hardwareScale, applied after the stored matrix.
            trans.setTranslate(touchX - downPoint1.x, touchY - downPoint1.y);
            trans.postScale(Camera.hardwareScale, Camera.hardwareScale);
            Matrix mat = new Matrix();
            mat.set(downMatrix);
            mat.postConcat(trans);

            Camera.setMatrix(mat);
        }
    }

    public static void onUp() {
    }

    public static void onMultiDown(float touchX1, float touchY1, float touchX2, float touchY2) {
        if(lock) return;

        // Time and finger spacing are stored before the animation check, so onMultiUp measures the
        // pinch from this moment even when the points are not captured.
        startTime = System.currentTimeMillis();
        startLength = (float) Math.sqrt(Math.pow(touchX2 - touchX1, 2) + Math.pow(touchY2 - touchY1, 2));
        multi = true;
        Point p1 = new Point(touchX1, touchY1);
        Point p2 = new Point(touchX2, touchY2);
        float x1 = p1.x;
        float y1 = p1.y;
        float x2 = p2.x;
        float y2 = p2.y;

        if(Camera.isAnimating()) {
            return;
        }

        downPoint1 = new Point(x1, y1);
        downPoint2 = new Point(x2, y2);
        prevPoint1 = new Point(x1, y1);
        prevPoint2 = new Point(x2, y2);
        downMatrix.set(Camera.getMatrix());
    }

    public static void onMultiMove(float touchX1, float touchY1, float touchX2, float touchY2) {
        if(lock) return;

        //If for some reason down points aren't set, get them
        if(downPoint1 == null || downPoint2 == null) {
            onMultiDown(touchX1, touchY1, touchX2, touchY2);
        }

        Point dp1 = downPoint1;
        Point dp2 = downPoint2;

        if(dp1 == null || dp2 == null) return;

        prevPoint1.set(touchX1, touchY1);
        prevPoint2.set(touchX2, touchY2);

        Matrix m = new Matrix();
        // With two point pairs, setPolyToPoly builds the translate, rotate and uniform scale that
        // carries the down fingers onto the current ones.
        m.setPolyToPoly(new float[]{dp1.x, dp1.y, dp2.x, dp2.y}, 0,
                new float[]{touchX1, touchY1, touchX2, touchY2}, 0, 2);
        m.postScale(Camera.hardwareScale, Camera.hardwareScale);
        Matrix mat = new Matrix();
        mat.set(downMatrix);
        mat.postConcat(m);

        Camera.setMatrix(mat);

        // Without free rotation, the camera snaps to an orthogonal direction about the current
        // midpoint of the fingers.
        if(!Camera.rotate) {
            float cx = (prevPoint1.x + prevPoint2.x)/2f;
            float cy = (prevPoint1.y + prevPoint2.y)/2f;
            Camera.snapToOrthagonalDirection(cx, cy);
        }
    }

    /**
     * Ends a two-finger gesture; unlike the other handlers it runs even when lock is set.
     */
    public static void onMultiUp(Animator.AnimatorListener orientListener) {
        Point prev1 = prevPoint1;
        Point prev2 = prevPoint2;

        if(prev1 == null || prev2 == null) return;

        Point p1_ = new Point(prev1.x, prev1.y);
        Point p2_ = new Point(prev2.x, prev2.y);

        //For pinch function
        float length = (float) Math.sqrt(Math.pow(p2_.x - p1_.x, 2) + Math.pow(p2_.y - p1_.y, 2));

        // Converts the last finger positions in place through the reverse matrix to find the
        // centre the orientation settles around.
        prev1.transform(Camera.getReverseMatrix());
        prev2.transform(Camera.getReverseMatrix());
        float cx = .5f*(prev1.x + prev2.x);
        float cy = .5f*(prev1.y + prev2.y);

        // Pixels per dp, so the spacing change is in density-independent units. On a 3x screen,
        // spreading from 300 to 1200 px is 900/3 = 300 dp, which is above 280 and counts as a
        // pinch if the gesture lasted between 10 and 100 ms.
        float disp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, Main.res.getDisplayMetrics());
        float dist = Math.abs(length - startLength) / disp;
        float time = System.currentTimeMillis() - startTime;
        if(pinchListener != null && dist > 280 && time > 10 && time < 100) {
            pinchListener.onPinch();
        } else {
            Camera.settleOrientation(cx, cy, new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Main.handler.sendEmptyMessage(2);
                }
            }, orientListener);
        }

        // Clearing the points makes the next move recapture a fresh gesture.
        downPoint1 = null;
        downPoint2 = null;
        prevPoint1 = null;
        prevPoint2 = null;
    }

    /**
     * Wraps angle2 - angle1 into the range -180 to 180 degrees: from 170 to -170 gives -340, plus
     * 360, so 20.
     */
    private static float getDifferenceAngle(double angle1, double angle2) {
        double diff = angle2 - angle1;
        while(diff < -180) diff += 360;
        while(diff > 180) diff -= 360;
        return (float) diff;
    }

    public static interface OnPinchListener {
        public void onPinch();
    }
}

/*
 * Holds the sketchbook's view transform as static state, together with the animations that change
 * it. The live `matrix` is the transform concatenated onto the drawing canvas, and hardwareScale
 * is folded into it. getMatrix divides that scale back out, and the zoom, inverse, preview and
 * rotation readers all work from that copy. Each animated move (centering, corner-to-corner,
 * rotate, flip, settle, reset) captures the starting matrix, rebuilds `matrix` from it and an
 * interpolated transform on every ValueAnimator frame, then forwards the frame to the caller's
 * listener. A single shared animator acts as a lock: while it is non-null, every animated method
 * and setMatrix return without effect. A separate set of scalar fields drives applyMatrix(Point)
 * and is cleared by reset().
 */
package com.dalvetec.infinitestudio.sketchbook;

import android.animation.Animator;
import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.animation.DecelerateInterpolator;

import com.dalvetec.infinitestudio.color.PaintManager;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;

public class Camera {

    public static int w;
    public static int h; //canvas dimensions

    public static float startX, startY;

    public static float tx; //x translation
    public static float ty; //y translation
    public static float px; //x focus
    public static float py; //y focus
    public static float zoom = 1; //zoom level
    public static float deg; //number of degrees to rotate
    /**
     * Either 1 or -1 in practice; it multiplies the x scale in applyMatrix(Point), so -1 mirrors
     * horizontally around (px, py). fullscreen sets it back to 1.
     */
    public static int mirror = 1;
    /**
     * Gates the rotation step in applyMatrix(Point), and picks which snap parameters
     * snapToOrthagonalDirection uses.
     */
    public static boolean rotate = true;

    /**
     * View size in screen pixels; its four corners are what the centering, preview and reset code
     * map through the matrices.
     */
    public static int screen_w;
    public static int screen_h;

    /**
     * Uniform scale that center and the animations post-apply to `matrix`; getMatrix(true) divides
     * it out again, so readers see the transform without it.
     */
    public static float hardwareScale = 1;
    public static float titleBarHeight;

    public static final float TEST_SCREEN_W = 854;
    public static final float TEST_SCREEN_H = 480;

    /**
     * Second transform, combined with `matrix` only when reporting global zoom and rotation.
     */
    public static Matrix globalMatrix = new Matrix();

    /**
     * Live view transform, stored with hardwareScale included; read it through getMatrix to get it
     * without that scale.
     */
    public static Matrix matrix = new Matrix();

    public static Matrix getMatrix() {
        return getMatrix(true);
    }

    /**
     * Returns a copy, so callers may modify the result without touching `matrix`. With rescale, a
     * post-scale of 1/hardwareScale undoes the scale the setters append; for example, a
     * hardwareScale of 2 gives a factor of 0.5.
     */
    public static Matrix getMatrix(boolean rescale) {
        Matrix matrixCopy = new Matrix();
        matrixCopy.set(matrix);
        if (rescale)
            matrixCopy.postScale(1f / hardwareScale, 1f / hardwareScale); //remove the hardware scaling
        return matrixCopy;
    }

    /**
     * If the matrix is singular, invert returns false and leaves `reverse` as the identity, so
     * callers get an identity rather than an error.
     */
    public static Matrix getReverseMatrix() {
        Matrix reverse = new Matrix();
        getMatrix().invert(reverse);
        return reverse;
    }

    /**
     * Ignored while an animation runs, because the next animation frame would overwrite `matrix`
     * anyway.
     */
    public static void setMatrix(Matrix input) {
        if (isAnimating()) return;
        matrix.set(input);
    }

    /**
     * mapRadius(1) gives the average scale factor of the rescaled matrix, so rotation and
     * mirroring don't change the result.
     */
    public static float getZoom() {
        return getMatrix().mapRadius(1);
    }

    /**
     * Runs at once, without the animation lock. It maps the screen corners through the rescaled
     * matrix, builds a perspective map from them to a screen-sized rectangle offset by half the
     * size difference, and scales that about the screen centre. It then appends hardwareScale and
     * post-concatenates the result onto `matrix`.
     */
    public static void center() {
        Point tl = new Point(0, 0);
        Point tr = new Point(screen_w, 0);
        Point br = new Point(screen_w, screen_h);
        Point bl = new Point(0, screen_h);

        Matrix matrixCopy = getMatrix();
        tl.transform(matrixCopy);
        tr.transform(matrixCopy);
        br.transform(matrixCopy);
        bl.transform(matrixCopy);

        // Half the difference between view and canvas size; for example, a screen of 1000x500 with
        // a 500x500 canvas gives dx = 250 and dy = 0.
        float dx = (screen_w - w) / 2f;
        float dy = (screen_h - h) / 2f;

        float dpx = w / (float) screen_w;
        float dpy = h / (float) screen_h;
        // The test screen_h * dpx < h is the same as dpx < dpy, so zoom ends up as the larger of
        // the two ratios; for the 1000x500 screen and 500x500 canvas, dpx = 0.5 and dpy = 1, so
        // zoom = 1.
        float zoom = dpx;
        if (screen_h * dpx < h)
            zoom = dpy;

        Point ntl = new Point(dx, dy);
        Point ntr = new Point(screen_w + dx, dy);
        Point nbr = new Point(screen_w + dx, screen_h + dy);
        Point nbl = new Point(dx, screen_h + dy);

        Matrix skewMatrix = new Matrix();
        // setPolyToPoly with 4 points fits a perspective transform that sends each current corner
        // onto its matching target corner, tl to ntl and so on.
        skewMatrix.setPolyToPoly(
                new float[]{tl.x, tl.y,
                        tr.x, tr.y,
                        br.x, br.y,
                        bl.x, bl.y}, 0,
                new float[]{ntl.x, ntl.y,
                        ntr.x, ntr.y,
                        nbr.x, nbr.y,
                        nbl.x, nbl.y}, 0, 4);

        if (zoom > 0)
            skewMatrix.postScale(zoom, zoom, screen_w / 2f, screen_h / 2f);

        skewMatrix.postScale(hardwareScale, hardwareScale); //apply hardware scaling

        // postConcat applies skewMatrix after the existing transform, so it works on the
        // screen-side output of `matrix`.
        matrix.postConcat(skewMatrix);
    }

    /**
     * Animated form of center, taking 400 ms with a decelerating curve. The target corners and the
     * zoom rule are the same, but the source corners come from the matrix with hardwareScale still
     * in it.
     */
    public static void animateCenter(ValueAnimator.AnimatorUpdateListener updateListener) {
        if (isAnimating()) return;
        Point otl = new Point(0, 0);
        Point otr = new Point(screen_w, 0);
        Point obr = new Point(screen_w, screen_h);
        Point obl = new Point(0, screen_h);

        Matrix toMatrix = getMatrix(false);
        otl.transform(toMatrix);
        otr.transform(toMatrix);
        obr.transform(toMatrix);
        obl.transform(toMatrix);

        float dx = (screen_w - w) / 2f;
        float dy = (screen_h - h) / 2f;

        float dpx = w / (float) screen_w;
        float dpy = h / (float) screen_h;
        float zoom = dpx;
        if (screen_h * dpx < h)
            zoom = dpy;

        Point ntl = new Point(dx, dy);
        Point ntr = new Point(screen_w + dx, dy);
        Point nbr = new Point(screen_w + dx, screen_h + dy);
        Point nbl = new Point(dx, screen_h + dy);

        // Starting zoom is read from the rescaled matrix, so the per-frame zoom blends from the
        // zoom without hardware scale to finalZoom.
        float beginZoom = getMatrix().mapRadius(1);

        Matrix fromMatrix = new Matrix();
        fromMatrix.set(getMatrix(false));

        // Assigning the shared animator here sets the lock that makes isAnimating true until
        // onAnimationEnd clears it.
        animator = ValueAnimator.ofObject(new FloatEvaluator(), 0, 1);
        animator.setDuration(400);
        animator.setInterpolator(new DecelerateInterpolator(1));
        final float finalZoom = zoom;
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {

                float t = ((Float) animation.getAnimatedValue()).floatValue();

                Matrix skewMatrix = new Matrix();
                skewMatrix.setPolyToPoly(
                        new float[]{otl.x, otl.y,
                                otr.x, otr.y,
                                obr.x, obr.y,
                                obl.x, obl.y}, 0,
                        new float[]{
                                otl.x + ((ntl.x - otl.x) * t), otl.y + ((ntl.y - otl.y) * t),
                                otr.x + ((ntr.x - otr.x) * t), otr.y + ((ntr.y - otr.y) * t),
                                obr.x + ((nbr.x - obr.x) * t), obr.y + ((nbr.y - obr.y) * t),
                                obl.x + ((nbl.x - obl.x) * t), obl.y + ((nbl.y - obl.y) * t)}, 0, 4);

                // Each frame restarts from the captured fromMatrix, so the transforms never pile
                // up across frames; each frame's result depends only on t.
                matrix.set(fromMatrix);

                // Zoom is blended linearly; for example, with beginZoom 1, finalZoom 2 and t 0.25,
                // the scale is 1.25 about the screen centre.
                if (finalZoom > 0)
                    skewMatrix.postScale(beginZoom + (finalZoom - beginZoom) * t, beginZoom + (finalZoom - beginZoom) * t, screen_w / 2f, screen_h / 2f);

                skewMatrix.postScale(hardwareScale, hardwareScale); //apply hardware scaling

                matrix.postConcat(skewMatrix);

                if (updateListener != null) updateListener.onAnimationUpdate(animation);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final Animator animation) {
            }

            @Override
            public void onAnimationRepeat(final Animator animation) {
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                // Releases the lock; until this runs, every animated method and setMatrix stay
                // blocked.
                animator = null;
            }

            @Override
            public void onAnimationCancel(final Animator animation) {
            }
        });
        animator.start();
    }

    /**
     * Both arrays must hold at least 8 floats, the tl, tr, br, bl corners as x,y pairs; shorter
     * arrays throw ArrayIndexOutOfBoundsException. Over 400 ms it morphs the `from` quad toward
     * the `to` quad and applies that, plus hardwareScale, after the starting matrix.
     */
    public static void animate(float[] from, float[] to, ValueAnimator.AnimatorUpdateListener updateListener) {
        if (isAnimating()) return;
        Point otl = new Point(from[0], from[1]);
        Point otr = new Point(from[2], from[3]);
        Point obr = new Point(from[4], from[5]);
        Point obl = new Point(from[6], from[7]);

        Point ntl = new Point(to[0], to[1]);
        Point ntr = new Point(to[2], to[3]);
        Point nbr = new Point(to[4], to[5]);
        Point nbl = new Point(to[6], to[7]);

        Matrix fromMatrix = new Matrix();
        fromMatrix.set(getMatrix(false));

        animator = ValueAnimator.ofObject(new FloatEvaluator(), 0, 1);
        animator.setDuration(400);
        animator.setInterpolator(new DecelerateInterpolator(1));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {

                float t = ((Float) animation.getAnimatedValue()).floatValue();

                Matrix skewMatrix = new Matrix();
                // Each target corner is a linear blend, so ntl.x = 100 with otl.x = 0 at t = 0.5
                // gives 50. At t = 0 the map is the identity, and at t = 1 it sends from-corners
                // exactly onto to-corners.
                skewMatrix.setPolyToPoly(
                        new float[]{otl.x, otl.y,
                                otr.x, otr.y,
                                obr.x, obr.y,
                                obl.x, obl.y}, 0,
                        new float[]{
                                otl.x + ((ntl.x - otl.x) * t), otl.y + ((ntl.y - otl.y) * t),
                                otr.x + ((ntr.x - otr.x) * t), otr.y + ((ntr.y - otr.y) * t),
                                obr.x + ((nbr.x - obr.x) * t), obr.y + ((nbr.y - obr.y) * t),
                                obl.x + ((nbl.x - obl.x) * t), obl.y + ((nbl.y - obl.y) * t)}, 0, 4);

                skewMatrix.postScale(hardwareScale, hardwareScale); //apply hardware scaling

                // fromMatrix still includes hardwareScale, so the frame's own hardwareScale
                // post-scale is applied on top of it.
                matrix.set(fromMatrix);

                matrix.postConcat(skewMatrix);

                if (updateListener != null) updateListener.onAnimationUpdate(animation);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final Animator animation) {
            }

            @Override
            public void onAnimationRepeat(final Animator animation) {
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                animator = null;
            }

            @Override
            public void onAnimationCancel(final Animator animation) {
            }
        });
        animator.start();

    }

    /**
     * Uses the raw matrix, hardwareScale included, so drawing lands at device scale.
     */
    public static void applyMatrix(Canvas canvas) {
        canvas.concat(matrix);
    }

    /**
     * Does not read `matrix`. It builds a transform from the scalar fields: translate by (tx, ty),
     * then scale about (px, py) with x times mirror, then rotate by deg if rotate is set. The
     * point is overwritten in place.
     */
    public static void applyMatrix(Point point) {
        Matrix rmatrix = new Matrix();
        rmatrix.setTranslate(tx, ty);
        rmatrix.postScale(Camera.mirror * zoom, zoom, px, py);
        if (rotate) rmatrix.postRotate(deg, px, py);
        float[] floats = new float[]{point.x, point.y};
        rmatrix.mapPoints(floats);
        point.x = floats[0];
        point.y = floats[1];
    }

    /**
     * Clears only the scalar fields used by applyMatrix(Point); mirror, rotate and `matrix` keep
     * their values.
     */
    public static void reset() {
        tx = 0;
        ty = 0;
        px = 0;
        py = 0;
        zoom = 1;
        deg = 0;
    }

    /**
     * Calls center, which changes `matrix`, and then sets the scalar zoom, deg and mirror fields.
     */
    public static void fullscreen() {
        center();
        float sh = screen_h / (float) h;
        float sw = screen_w / (float) w;
        // Because h * sh and w * sw work out to screen_h and screen_w apart from float rounding,
        // the inner tests normally fail, and each branch takes the other ratio, the smaller one.
        if (sh > sw) {
            if (h * sh < screen_h)
                zoom = sh;
            else
                zoom = sw;
        } else {
            if (w * sw < screen_w)
                zoom = sw;
            else
                zoom = sh;
        }
        deg = 0;
        PaintManager.create();
        mirror = 1;
    }

    /**
     * Maps screen corners back through the inverse rescaled matrix, giving the part of the canvas
     * the view shows.
     */
    public static RectF getPreview() {
        Point tl = new Point(0, 0);
        Point br = new Point(screen_w, screen_h);

        Matrix matrixCopy = getReverseMatrix();

        // Only the top-left and bottom-right corners are mapped, so under rotation or mirroring
        // the rect is spanned by those two points alone and can come out with left > right or top
        // > bottom.
        tl.transform(matrixCopy);
        br.transform(matrixCopy);

        return new RectF(tl.x, tl.y, br.x, br.y);
    }

    /**
     * Inverts a copy of globalMatrix; if it can't be inverted, the identity is returned.
     */
    public static Matrix getReverseGlobalMatrix() {
        Matrix reverse = new Matrix();
        getGlobalMatrix().invert(reverse);
        return reverse;
    }

    private static Matrix getGlobalMatrix() {
        Matrix newGlobalMatrix = new Matrix();
        newGlobalMatrix.set(globalMatrix);
        return newGlobalMatrix;
    }

    /**
     * Multiplies the view zoom by globalMatrix's average scale; the null check only matters if
     * globalMatrix has been set to null.
     */
    public static float getGlobalZoom() {
        if(globalMatrix == null)
            return 1;
        return getZoom() * globalMatrix.mapRadius(1);
    }

    /**
     * A long horizontal segment through the origin is passed through globalMatrix and then the
     * rescaled view matrix; its angle afterwards gives the combined rotation, and the length keeps
     * translation from skewing it much.
     */
    public static float getRotationInRadians() {
        Line line = new Line(-100000, 0, 100000, 0);
        line.transform(globalMatrix);
        line.transform(getMatrix());
        return line.getAngle();
    }

    public static float getRotationInDegrees() {
        return (float) Math.toDegrees(getRotationInRadians());
    }

    /**
     * Shared lock for all camera animations: non-null from the start call until onAnimationEnd.
     */
    private static ValueAnimator animator;

    /**
     * Rotates by `degrees` over 400 ms. The `local` flag chooses whether the turn happens on the
     * output side of `matrix` about (px, py), or on its input side about the canvas centre (w/2,
     * h/2).
     */
    public static void rotate(final float degrees, final float px, final float py, final boolean local,
                              ValueAnimator.AnimatorUpdateListener updateListener) {

        if (isAnimating()) return;

        Matrix fromMatrix = new Matrix();
        fromMatrix.set(matrix);

        animator = ValueAnimator.ofObject(new FloatEvaluator(), 0, 1);
        animator.setDuration(400);
        animator.setInterpolator(new DecelerateInterpolator(1));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {

                float t = ((Float) animation.getAnimatedValue()).floatValue();

                // This local `matrix` shadows the field, which is why the result is written back
                // through Camera.matrix.
                Matrix matrix = new Matrix();
                // preConcat makes the result rotate * fromMatrix: fromMatrix maps first and the
                // rotation follows, so (px, py) is a screen-side point.
                if (local) {
                    matrix.setRotate(degrees * t, px, py);
                    matrix.preConcat(fromMatrix);
                } else {
                    // postConcat makes the result fromMatrix * rotate: the rotation maps first, so
                    // it turns the canvas about its own centre before the view transform.
                    matrix.setRotate(degrees * t, w / 2f, h / 2f);
                    matrix.postConcat(fromMatrix);
                }

                Camera.matrix.set(matrix);

                if (updateListener != null) updateListener.onAnimationUpdate(animation);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final Animator animation) {
            }

            @Override
            public void onAnimationRepeat(final Animator animation) {
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                animator = null;
            }

            @Override
            public void onAnimationCancel(final Animator animation) {
            }
        });
        animator.start();

    }

    /**
     * Mirrors horizontally over 400 ms by moving the x scale from 1 to -1. Its `local` flag sets
     * the pivot and which side of `matrix` the flip works on, as in rotate.
     */
    public static void flip(final float px, final float py, final boolean local,
                            ValueAnimator.AnimatorUpdateListener updateListener) {

        if (isAnimating()) return;

        Matrix fromMatrix = new Matrix();
        fromMatrix.set(matrix);

        animator = ValueAnimator.ofObject(new FloatEvaluator(), 0, 1);
        animator.setDuration(400);
        animator.setInterpolator(new DecelerateInterpolator(1));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {

                float t = ((Float) animation.getAnimatedValue()).floatValue();

                Matrix matrix = new Matrix();
                if (local) {
                    // The x scale is 1 - 2t: 1 at t = 0, 0 at t = 0.5 and -1 at t = 1. Around the
                    // midpoint the matrix is singular, so inverting it in that frame yields the
                    // identity.
                    matrix.setScale(1 + (-2 * t), 1, px, py);
                    matrix.preConcat(fromMatrix);
                } else {
                    // The pivot here is the screen centre, but postConcat applies the flip before
                    // fromMatrix, on the input side.
                    matrix.setScale(1 + (-2 * t), 1, screen_w / 2f, screen_h / 2f);
                    matrix.postConcat(fromMatrix);
                }

                Camera.matrix.set(matrix);

                if (updateListener != null) updateListener.onAnimationUpdate(animation);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final Animator animation) {
            }

            @Override
            public void onAnimationRepeat(final Animator animation) {
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                animator = null;
            }

            @Override
            public void onAnimationCancel(final Animator animation) {
            }
        });
        animator.start();
    }

    /**
     * A 200 ms animation whose update does nothing; its only effect is to hold the lock, blocking
     * setMatrix and other animations for that time.
     */
    public static void animate() {
        if (isAnimating()) return;
        animator = ValueAnimator.ofObject(new FloatEvaluator(), 0, 1);
        animator.setDuration(200);
        animator.setInterpolator(new DecelerateInterpolator(1));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final Animator animation) {
            }

            @Override
            public void onAnimationRepeat(final Animator animation) {
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                animator = null;
            }

            @Override
            public void onAnimationCancel(final Animator animation) {
            }
        });
        animator.start();
    }

    /**
     * Snaps the combined rotation toward the nearest orthogonal angle over 100 ms, when the
     * correction is small. animatorListener gets the animation's own callbacks, but the call
     * returns silently, with no callbacks, if another animation is running.
     */
    public static void settleOrientation(float px, float py,
                                         ValueAnimator.AnimatorUpdateListener updateListener, Animator.AnimatorListener animatorListener) {
        if (isAnimating()) return;
        final float degrees = Line.snapAngle(getRotationInDegrees(), 1, 4, 1);

        // A correction larger than 2 degrees is skipped; the listener is still told start and end
        // so the caller's flow continues.
        if(Math.abs(degrees) > 2) {
            if(animatorListener != null) {
                // These calls pass null as the Animator, so listeners must not rely on the
                // argument.
                animatorListener.onAnimationStart(null);
                animatorListener.onAnimationEnd(null);
            }
            return;
        }

        Matrix fromMatrix = new Matrix();
        fromMatrix.set(matrix);

        animator = ValueAnimator.ofObject(new FloatEvaluator(), 0, 1);
        animator.setDuration(100);
        animator.setInterpolator(new DecelerateInterpolator(1));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {

                float t = ((Float) animation.getAnimatedValue()).floatValue();

                Matrix matrix = new Matrix();
                // Applied before fromMatrix, so the pivot is in the coordinates fromMatrix takes
                // as input. A mirrored fromMatrix reverses the turn on screen, so it is negated.
                matrix.setRotate(isFlipped(fromMatrix) ? -degrees * t : degrees * t, px, py);
                matrix.postConcat(fromMatrix);

                Camera.matrix.set(matrix);

                if (updateListener != null) updateListener.onAnimationUpdate(animation);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final Animator animation) {
                if(animatorListener != null)
                    animatorListener.onAnimationStart(animation);
            }

            @Override
            public void onAnimationRepeat(final Animator animation) {
                if(animatorListener != null)
                    animatorListener.onAnimationRepeat(animation);
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                animator = null;
                if(animatorListener != null)
                    animatorListener.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationCancel(final Animator animation) {
                if(animatorListener != null)
                    animatorListener.onAnimationCancel(animation);
            }
        });
        animator.start();
    }

    /**
     * Builds a target matrix that fits the rectangle (screenLeft, screenTop)-(screenRight, bottom)
     * inside the screen, with orthogonal rotation and mirroring taken from the current matrix. It
     * applies that at once if updateListener is null, or else animates to it; `clear` is not read.
     */
    public static void reset(float screenLeft, float screenTop, float screenRight, float srceenBottom, boolean clear,
                             ValueAnimator.AnimatorUpdateListener updateListener) {

        if (isAnimating()) return;

        Point otl = new Point(0, 0);
        Point otr = new Point(screen_w, 0);
        Point obr = new Point(screen_w, screen_h);
        Point obl = new Point(0, screen_h);

        Matrix toMatrix = getMatrix(false);
        otl.transform(toMatrix);
        otr.transform(toMatrix);
        obr.transform(toMatrix);
        obl.transform(toMatrix);

        // Current corners are already captured in otl..obl, so toMatrix can now be reused as the
        // target, starting from the identity.
        toMatrix.reset();

        float degree = getRotation();
        boolean mirror = isFlipped();

        float distance = degree + Line.snapAngle(degree, 1, 4, 1);

        // Integer sizes of the rectangle; casting drops fractions, so 100.9 becomes 100.
        int w = (int) Math.abs(screenRight - screenLeft);
        int h = (int) Math.abs(srceenBottom - screenTop);

        // Rounded quarter turns pick the fit; for example, distance 90 gives 1 (odd), so the
        // screen width and height are swapped for fitting, while 180 gives 2 (even).
        float quarters = distance / 90;
        int round = Math.round(quarters);
        if (Math.abs(round) % 2 == 0) {
            Camera.centerFit(toMatrix, screen_w, screen_h, w, h);
        } else {
            Camera.centerFit(toMatrix, screen_h, screen_w, w, h);
            if (!mirror) {
                distance += 180;
            }
        }

        //calculate rotation
        if (mirror) distance += 180;
        // The mirror case adds 180, and the odd quarter case adds 180 when not mirrored; the
        // negated total undoes the current turn.
        float rotation = -distance;

        //do rotation where neccessary
        toMatrix.preRotate(rotation, w / 2, h / 2);
        // w / 2 and h / 2 are integer divisions, so a width of 101 pivots at 50. A mirrored view
        // is also flipped on x about the same point.
        if (mirror) toMatrix.preScale(-1, 1, w / 2, h / 2);

        //center on screen
        float[] wh = new float[]{w * .5f, h * .5f};
        // The rect centre is mapped through the fit, rotation and mirror, then translated so it
        // lands on the screen centre.
        toMatrix.mapPoints(wh);
        toMatrix.postTranslate((screen_w * .5f) - wh[0], (screen_h * .5f) - wh[1]);

        //offset by the passed-in screen origin
        toMatrix.preTranslate(-screenLeft, -screenTop);

        // With no listener the target is applied at once; the preTranslate just above makes
        // (screenLeft, screenTop) the rect's origin.
        if (updateListener == null) {
            matrix.set(toMatrix);
            return;
        }

            // These are target corners: screen corners mapped through toMatrix, passed as `to` for
            // animate, with the captured current corners as `from`.
            Point fromtl = new Point(0, 0);
            Point fromtr = new Point(screen_w, 0);
            Point frombr = new Point(screen_w, screen_h);
            Point frombl = new Point(0, screen_h);

            fromtl.transform(toMatrix);
            fromtr.transform(toMatrix);
            frombr.transform(toMatrix);
            frombl.transform(toMatrix);

            //animate from the current corners to the target corners
            animate(new float[]{otl.x, otl.y,
                            otr.x, otr.y,
                            obr.x, obr.y,
                            obl.x, obl.y},
                    new float[]{fromtl.x, fromtl.y,
                            fromtr.x, fromtr.y,
                            frombr.x, frombr.y,
                            frombl.x, frombl.y},
                    updateListener);

    }

    /**
     * Scales to cover the view box, centring the overflow; the transforms are appended to whatever
     * `matrix` holds. With vw 1000, vh 500, w 400, h 100: 200000 > 100000, so scale = 5 and dx =
     * (1000 - 2000) / 2 = -500.
     */
    private static void centerCrop(Matrix matrix, int vw, int vh, final int w, final int h) {
        float scale;
        float dx = 0, dy = 0;

        if (w * vh > vw * h) {
            scale = (float) vh / (float) h;
            dx = (vw - w * scale) * 0.5f;
        } else {
            scale = (float) vw / (float) w;
            dy = (vh - h * scale) * 0.5f;
        }

        matrix.postScale(scale, scale);
        // Adding 0.5 before the int cast rounds non-negative offsets to the nearest pixel;
        // negative ones are cast toward zero.
        matrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
    }

    /**
     * Scales w x h to fit inside vw x vh by the smaller ratio and centres it, appending to the
     * given matrix. A zero w or h gives an infinite ratio.
     */
    public static void centerFit(Matrix matrix, int vw, int vh, final int w, final int h) {
        final float scale;
        final float dx, dy;

        final float scaleX = vw / (float) w;
        final float scaleY = vh / (float) h;
        scale = (scaleX < scaleY ? scaleX : scaleY);

        // Example: vw 1000, vh 500, w = h = 400 gives scale 1.25, dx = 250.5 and dy = 0.5, which
        // the int casts below turn into 250 and 0.
        dx = (vw - (w * scale)) * 0.5f + 0.5f;
        dy = (vh - (h * scale)) * 0.5f + 0.5f;

        matrix.postScale(scale, scale);
        matrix.postTranslate((int) dx, (int) dy);
    }

    public static boolean isAnimating() {
        return animator != null;
    }

    /**
     * Snaps `matrix` toward an orthogonal direction at once, with no animation or lock check,
     * rotating about the screen point (x, y).
     */
    public static void snapToOrthagonalDirection(final float x, final float y) {

        float sensitivity = .6f;
        float zoom = getZoom();

        // Higher zoom narrows the sensitivity, down to a floor of 0.3; for example, zoom 1.5 gives
        // 0.4, and zoom 4 gives 0.15, which is raised to 0.3.
        if (zoom > 1) sensitivity = sensitivity / zoom;
        if (sensitivity < .3f) sensitivity = .3f;

        float rotate;
        if(!Camera.rotate) {
            rotate = Line.snapAngle(getRotationInDegrees(), 1f, 4, 1f);
        } else {
            rotate = Line.snapAngle(getRotationInDegrees(), .35f, 4, sensitivity);
        }

        // postRotate turns on the output side, so (x, y) is in screen coordinates.
        if (rotate != 0)
            matrix.postRotate(rotate, x, y);

    }

    public static float getRotation() {
        return getRotation(matrix);
    }

    public static float getGlobalRotation() {
        return getRotation(globalMatrix);
    }

    public static boolean isFlipped() {
        return isFlipped(matrix);
    }

    public static boolean isGlobalFlipped() {
        return isFlipped(globalMatrix);
    }

    /**
     * Maps a far point on the x axis; at 10^7 units, translation barely shifts the angle atan2
     * reads. The sign is negated for a mirrored matrix, so a mirror doesn't read as an opposite
     * turn.
     */
    public static float getRotation(Matrix matrix){
        float[] floats = new float[]{10000000, 0};
        matrix.mapPoints(floats);
        float angle = (float) Math.toDegrees(Math.atan2(floats[1] - 0, floats[0] - 0));

        if(isFlipped(matrix))
            return -angle;
        else
            return angle;
    }

    /**
     * Reads only the signs of the two diagonal scale entries. A plain 180 degree turn makes both
     * negative, so XOR reports it as not flipped, while a single negative entry counts as flipped.
     */
    private static boolean isFlipped(Matrix matrix){
        float[] floats = new float[9];
        matrix.getValues(floats);
        boolean x = floats[Matrix.MSCALE_X] < 0;
        boolean y = floats[Matrix.MSCALE_Y] < 0;
        boolean flipped = (x ^ y);
        return flipped;
    }

}

/*
 * Lets two fingers pan, zoom and rotate a preview whose matrix is held by the parent
 * PreviewContainer, then eases the preview back after release. onDown stores the touch-down points
 * and matrix. onMove maps those points onto the current fingers and applies that mapping on top of
 * the stored matrix. onUp starts an animation that blends from the current matrix toward one where
 * the gesture is undone. The animator field is shared: touch-down cancels a running animation, and
 * a release is ignored while one runs.
 */
package com.dalvetec.infinitestudio.ui;

import android.animation.Animator;
import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;

import com.dalvetec.infinitestudio.sketchbook.GestureImageView;
import com.dalvetec.infinitestudio.sketchbook.GestureViewController;
import com.dalvetec.infinitestudio.sketchbook.Pointer;

import java.util.List;

public class PreviewView extends GestureImageView {

    /**
     * Touch-down finger positions and preview matrix; every move and the release measure from
     * these.
     */
    Pointer downPointer1, downPointer2;
    Matrix downMatrix = new Matrix();

    ValueAnimator animator;

    public PreviewView(Context context, AttributeSet attrs){
        super(context, attrs);
        setTwoFingerListener(new GestureViewController.OnTwoFingerListener(){

            @Override
            public void onDown(final List<Pointer> pointers) {
                // Cancelling a running return animation lets a new gesture start from wherever
                // that animation stopped.
                if(animator != null){
                    animator.cancel();
                    animator = null;
                }
                // The view must be a direct child of a PreviewContainer, or this cast fails.
                PreviewContainer pc = (PreviewContainer) getParent();
                downMatrix.set(pc.getPreviewMatrix());
                downPointer1 = pointers.get(0).copy();
                downPointer2 = pointers.get(1).copy();
            }

            @Override
            public void onClick(List<Pointer> pointers) {

            }

            @Override
            public void onMove(final List<Pointer> pointers) {
                Pointer touch1 = pointers.get(0);
                Pointer touch2 = pointers.get(1);

                float[] src = {downPointer1.x, downPointer1.y, downPointer2.x, downPointer2.y}; //origin poly
                float[] dst = {touch1.x, touch1.y, touch2.x, touch2.y}; //destination poly
                Matrix matrix = new Matrix();
                // Two point pairs fix translation, uniform scale and rotation, mapping the down
                // positions onto the current ones. The result is applied on top of the preview
                // matrix saved at touch-down.
                matrix.setPolyToPoly(src, 0, dst, 0, 2); //transform from src poly to dst poly
                matrix.preConcat(downMatrix);

                PreviewContainer pc = (PreviewContainer) getParent();
                pc.setPreviewMatrix(matrix);

                invalidate();
            }

            @Override
            public void onUp(final List<Pointer> pointers) {
                //reset
                if(animator != null) {
                    // An animation is already running, so a second release starts no new one.
                    return;
                }

                // The animation starts from the touch-down positions, not from where the fingers
                // lifted.
                final float[] src = { downPointer1.x, downPointer1.y, downPointer2.x, downPointer2.y }; //origin poly
                final PreviewContainer pc = (PreviewContainer) getParent();
                final Matrix baseMatrix = new Matrix();
                baseMatrix.set(pc.getPreviewMatrix());
                Matrix baseInverse = new Matrix();
                baseMatrix.invert(baseInverse);

                Pointer point1 = downPointer1.copy();
                Pointer point2 = downPointer2.copy();
                // The targets are the touch-down points mapped through baseInverse, and at the end
                // the step matrix sends the points there. For a base of only translation, scale
                // and rotation, that makes the step the base's inverse, so the preview returns to
                // identity.
                point1.transform(baseInverse);
                point2.transform(baseInverse);

                final float[] dst = { point1.x, point1.y, point2.x, point2.y }; //destination poly

                animator = ValueAnimator.ofObject(new FloatEvaluator(), 0, 1);
                animator.setDuration(400);
                animator.setStartDelay(200);
                animator.setInterpolator(new DecelerateInterpolator(1f));
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // Progress p runs from 0 to 1; at p = 0.5 each target point sits halfway
                        // between src and dst.
                        float p = (Float) animation.getAnimatedValue();

                        Matrix matrix = new Matrix();
                        matrix.setPolyToPoly(src, 0, new float[]{
                                src[0] + (dst[0] - src[0])*p,
                                src[1] + (dst[1] - src[1])*p,
                                src[2] + (dst[2] - src[2])*p,
                                src[3] + (dst[3] - src[3])*p
                        }, 0, 2);
                        // At p = 0 the step is identity, so the first frame equals the release
                        // matrix and nothing jumps.
                        matrix.preConcat(baseMatrix);
                        pc.setPreviewMatrix(matrix);

                        invalidate();
                    }
                });
                animator.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Clearing the field lets the next release animate again.
                        animator = null;
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {}

                    @Override
                    public void onAnimationCancel(Animator animation) {}

                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                });
                animator.start();
            }

            @Override
            public void onCancel() {

            }
        });
    }

}

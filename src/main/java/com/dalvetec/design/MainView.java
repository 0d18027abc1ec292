/*
 * Turns touch, stylus, mouse-wheel and hover input on the design canvas into strokes, navigation,
 * undo/redo and brush-setting changes. init registers one listener per gesture kind with the
 * GestureView base. Most single-pointer paths end in down, move and up, which adjust the point
 * (grid snap, finger cursors, guides, path snapping), map it out of camera space and hand it to
 * ToolManager.tool and the GraphicsRenderer. The public static mode fields choose how each gesture
 * behaves, and state is shared through statics of ToolManager, GraphicsRenderer, Camera,
 * CanvasView and PaintManager. The view setters must run before input arrives, because the
 * listeners repaint those views directly; drawing itself is delegated to the renderer.
 */
package com.dalvetec.design;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dalvetec.design.geom.APath;
import com.dalvetec.design.geom.PathSnap;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.design.shapes.ShapeManager;
import com.dalvetec.design.tools.ToolManager;
import com.dalvetec.design.tools.TransformTool;
import com.dalvetec.design.ui.GridView;
import com.dalvetec.idfree.R;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.color.PaintManager;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.GestureView;
import com.dalvetec.infinitestudio.sketchbook.GestureViewController;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;
import com.dalvetec.infinitestudio.sketchbook.Pointer;
import com.dalvetec.infinitestudio.sketchbook.PressureCooker;
import com.dalvetec.infinitestudio.sketchbook.cursors.FatFinger;
import com.dalvetec.infinitestudio.sketchbook.cursors.LazyFinger;
import com.dalvetec.infinitestudio.sketchbook.symmetry.Symmetry;
import com.dalvetec.infinitestudio.sketchbook.tools.Eyedropper;
import com.dalvetec.infinitestudio.sketchbook.tools.Hand;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-gesture data lives in instance fields, while behavior switches and the recenter matrices are
 * static, so every MainView instance shares the same modes and reset matrices.
 */
public class MainView extends GestureView {

    private CanvasView canvasView;
    private ImageLayerView imageLayerView;
    private LayerView bottomLayersView;
    private LayerView topLayersView;
    private LayerView bottomEditView;
    private GridView gridView;
    private GraphicsRenderer renderer;
    /**
     * Smoothed pressure carried between the events of one stroke. getPressure sets it outright on
     * down and eases it toward each new reading on move and up.
     */
    private float pressure;
    /**
     * Raw pressure is adjusted by separate cookers for stylus and finger readings. The tilt cooker
     * adjusts the normalized tilt computed in getTiltAngleFromPointer.
     */
    private PressureCooker stylusCooker;
    private PressureCooker fingerCooker;
    private PressureCooker tiltCooker;
    /**
     * When true, snapToPaths pulls the working point toward nearby object paths, but only while an
     * edit is active or a shape type other than 0 is chosen.
     */
    public static boolean snapToPaths = false;
    /**
     * Mode switches that the listeners read at each event rather than capturing once per gesture.
     * fingerMode routes single-finger input, doubleTapMode and longPressMode pick the tap actions,
     * and stylusButton1 and stylusButton2 are passed to handleStylusButton.
     */
    public static int fingerMode = 0;
    public static int volumeMode = 0;
    public static int expressKeysMode = 0;
    public static int stylusButton1 = 0;
    public static int stylusButton2 = 0;
    public static int doubleTapMode = 0;
    public static int longPressMode = 0;

    /**
     * Last three-finger slide position. Each move overwrites it, so size and opacity change by the
     * step since the previous event rather than since the gesture began.
     */
    protected float startX;
    protected float startY;

    /**
     * Camera matrices for the long-press recenter. The old one is saved before centering, the new
     * one is refreshed on every animation frame, and the second long-press-move listener's onUp
     * animates from new back to old.
     */
    private static Matrix prevOldResetMatrix = new Matrix();
    private static Matrix prevNewResetMatrix = new Matrix();

    /**
     * Counted in quarter turns, because getTiltOrientationFromPointer multiplies it by π/2.
     */
    private float screenRotation;

    /**
     * init creates the cookers and the renderer before any listener can use them. The view
     * references stay null until setCanvasView, setLayerViews, setEditView and setGridView are
     * called.
     */
    public MainView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        setHistorySize(2);
    }

    /**
     * Registers every gesture listener. Each one closes over this view and over shared statics, so
     * the mode fields take effect on the next event without re-registering.
     */
    private void init(Context context) {

        stylusCooker = new PressureCooker(context, "STYLUS-COOKER");
        fingerCooker = new PressureCooker(context, "FINGER-COOKER");
        tiltCooker = new PressureCooker(context, "TILT-COOKER");
        renderer = new GraphicsRenderer();

        setTopEdgePullListener(new GestureViewController.OnPullListener() {
            @Override
            public void onPullStart() {

            }

            @Override
            public void onPull(float x0, float y0, float x1, float y1, float rotationDegrees) {

            }

            @Override
            public void onPullFinish() {

            }
        });

        setMouseScrollListener(new GestureViewController.OnMouseScrollListener() {

            @Override
            public void onScroll(Pointer p, float vScroll, float hScroll) {
                // Only vertical wheel motion zooms. The scale is 1 + vScroll/64, so vScroll 8
                // gives 1.125 and -8 gives 0.875, applied around the screen center. The renderer
                // then redraws and every layer view repaints with the new camera.
                if (vScroll != 0) {
                    float scale = 1f + vScroll / 64f;
                    Camera.matrix.postScale(scale, scale, Camera.screen_w * 0.5f, Camera.screen_h * 0.5f);
                    renderer.redraw();
                    requestRender();
                    canvasView.postInvalidate();
                    imageLayerView.postInvalidate();
                    gridView.postInvalidate();
                    bottomLayersView.postInvalidate();
                    bottomEditView.postInvalidate();
                    topLayersView.postInvalidate();
                    Main.handler.sendEmptyMessage(2);
                }
            }

            @Override
            public void onPan(Pointer extraParams, float dX, float dY) {
                // A pan adds the delta straight to the camera matrix, then repaints exactly like
                // the zoom path.
                Camera.matrix.postTranslate(dX, dY);
                renderer.redraw();
                requestRender();
                canvasView.postInvalidate();
                imageLayerView.postInvalidate();
                gridView.postInvalidate();
                bottomLayersView.postInvalidate();
                bottomEditView.postInvalidate();
                topLayersView.postInvalidate();
                Main.handler.sendEmptyMessage(2);
            }
        });

        // For the length of one stroke, switches a pointer into erasing or into an alternate tool,
        // and remembers what to restore afterwards. The finger listener, the two- and three-finger
        // downs and the object-pick actions also call into it, so its fields always describe the
        // most recent down.
        final GestureViewController.OnEraserListener eraserListener = new GestureViewController.OnEraserListener() {
            // Erase flag captured at the last down and restored on up or cancel. resetOnCancel
            // makes sure a cancel restores it only once per down, however many times cancel is
            // called.
            boolean prevErase = false;
            boolean resetOnCancel = false;
            private boolean resetTool;
            private int previousToolType;

            @Override
            public void onDown(Pointer p) {
                // The snapshot is taken first, so onUp and onCancel can restore the previous erase
                // state whatever this down changes.
                prevErase = GraphicsRenderer.erase;
                resetOnCancel = true;
                resetTool = false;
                Main.handler.removeMessages(234);
                // A finger outside fingerMode 1 never sets erase here. With essentials and tool
                // type 0, it swaps to tool 9 in fingerMode 5 or tool 10 in fingerMode 6. A stylus
                // eraser end, or a finger in fingerMode 1, sets erase, clears the brush and
                // refreshes the renderer's tool instead.
                if (p.isFinger() && fingerMode != 1) {
                    if (PurchaseManager.hasEssentials()) {
                        previousToolType = ToolManager.getToolType();
                        if (previousToolType == 0) {
                            switch (fingerMode) {
                                case 5:
                                    ToolManager.setToolType(9);
                                    resetTool = true;
                                    break;
                                case 6:
                                    ToolManager.setToolType(10);
                                    resetTool = true;
                                    break;
                            }
                        }
                    }
                } else {
                    GraphicsRenderer.erase = true;
                    GraphicsRenderer.brush = null;
                    renderer.refreshTool();
                }
                // The stroke pipeline runs after the switch, so the first point already goes to
                // the swapped tool or eraser state.
                MainView.this.down(p);
                Main.handler.sendEmptyMessage(10);
            }

            @Override
            public void onMove(Pointer p) {
                MainView.this.move(p);
                Main.handler.sendEmptyMessage(10);
            }

            @Override
            public void onUp(Pointer p) {
                MainView.this.up(p);
                // This repeats the onDown test to pick which change to undo. fingerMode is read
                // again here, so it must not change between down and up for the restore to match.
                if (p.isFinger() && fingerMode != 1) {
                    if (resetTool) {
                        ToolManager.setToolType(previousToolType);
                        resetTool = false;
                    }
                } else {
                    GraphicsRenderer.erase = prevErase;
                }
                Main.handler.sendEmptyMessage(10);
            }

            @Override
            public void onCancel() {
                // Cancels the stroke first, then restores erase and any tool swap, but only if
                // this down has not already been cancelled. Other listeners call this to drop a
                // one-finger stroke when more fingers land.
                MainView.this.cancel();
                if (resetOnCancel) {
                    resetOnCancel = false;
                    GraphicsRenderer.erase = prevErase;
                    if (resetTool && fingerMode != 1) {
                        ToolManager.setToolType(previousToolType);
                        resetTool = false;
                    }
                    requestRender();
                    Main.handler.sendEmptyMessage(10);
                }
            }
        };
        setEraserListener(eraserListener);

        setFingerListener(new GestureViewController.OnFingerListener() {
            // Tool type at finger down. It is captured before eraserListener.onDown can switch to
            // tool 9 or 10, so move, up and cancel route to the same handler that down used.
            private int downToolType;

            @Override
            public void onDown(Pointer p) {
                Main.handler.removeMessages(234);
                downToolType = ToolManager.getToolType();
                float x = p.x;
                float y = p.y;
                // The guide receives the raw screen point before any mode handling, in every
                // fingerMode, including 4.
                if (GuideLines.guide != null) {
                    GuideLines.guide.onDown(x, y);
                }
                // fingerMode 0 draws normally. Modes 1, 5 and 6 go through eraserListener when the
                // tool type is 0. Mode 2 arms the eyedropper, mode 3 pans with Hand, and mode 4
                // ignores the finger and returns before message 10 is posted.
                switch (fingerMode) {
                    case 0:
                        MainView.this.down(p);
                        break;
                    case 1:
                    case 5:
                    case 6:
                        if (downToolType != 0) {
                            MainView.this.down(p);
                        } else {
                            eraserListener.onDown(p);
                        }
                        break;
                    case 2://color picker
                        GraphicsRenderer.eyedropper = true;
                        Eyedropper.init();
                        MainView.this.down(p);
                        break;
                    // Panning is fed through Hand, and message 2 is posted so listeners of that
                    // message see the change.
                    case 3://pan
                        Point point = new Point(x, y);
                        point.transform(new Matrix());
                        Hand.onDown(point.x, point.y);
                        Main.handler.sendEmptyMessage(2);
                        break;
                    case 4:
                        return;
                }
                Main.handler.sendEmptyMessage(10);
            }

            @Override
            public void onMove(Pointer p) {
                float x = p.x;
                float y = p.y;
                // The routing mirrors onDown: modes 0 and 2 share the plain move, and 1, 5 and 6
                // use the tool type captured at down.
                switch (fingerMode) {
                    case 0:
                    case 2://color picker
                        MainView.this.move(p);
                        break;
                    case 1:
                    case 5:
                    case 6:
                        if (downToolType != 0) {
                            MainView.this.move(p);
                        } else {
                            eraserListener.onMove(p);
                        }
                        break;
                    // Each pan step repaints every view, because Hand has just processed the drag.
                    case 3://pan
                        Point point = new Point(x, y);
                        point.transform(new Matrix());
                        Hand.onMove(point.x, point.y);
                        Main.handler.sendEmptyMessage(2);
                        requestRender();
                        canvasView.postInvalidate();
                        imageLayerView.postInvalidate();
                        gridView.postInvalidate();
                        bottomLayersView.postInvalidate();
                        bottomEditView.postInvalidate();
                        topLayersView.postInvalidate();
                        break;
                    case 4:
                        break;
                }
            }

            @Override
            public void onUp(Pointer p) {
                // Mode 2 ends through up, which finishes the eyedropper sample and disarms it.
                switch (fingerMode) {
                    case 0:
                    case 2://color picker
                        MainView.this.up(p);
                        break;
                    case 1:
                    case 5:
                    case 6:
                        if (downToolType != 0) {
                            MainView.this.up(p);
                        } else {
                            eraserListener.onUp(p);
                        }
                        break;
                    // Finishing a pan redraws the renderer once, then repaints all views and posts
                    // messages 9 and 2.
                    case 3://pan
                        Hand.onUp();
                        renderer.redraw();
                        Main.handler.sendEmptyMessage(9);
                        requestRender();
                        canvasView.postInvalidate();
                        imageLayerView.postInvalidate();
                        gridView.postInvalidate();
                        bottomLayersView.postInvalidate();
                        bottomEditView.postInvalidate();
                        topLayersView.postInvalidate();
                        Main.handler.sendEmptyMessage(2);
                        break;
                    case 4:
                        return;
                }
                Main.handler.sendEmptyMessage(10);
            }

            @Override
            public void onCancel() {
                // Cancel only undoes what down set up: the eraser state for modes 1, 5 and 6 with
                // tool 0, the eyedropper flag for mode 2, and Hand for mode 3. Mode 0 does nothing
                // here.
                switch (fingerMode) {
                    case 1:
                    case 5:
                    case 6:
                        if (downToolType == 0) {
                            eraserListener.onCancel();
                        }
                        break;
                    case 2://color picker
                        GraphicsRenderer.eyedropper = false;
                        break;
                    case 3://pan
                        Hand.onUp();
                        renderer.redraw();
                        Main.handler.sendEmptyMessage(9);
                        requestRender();
                        canvasView.postInvalidate();
                        imageLayerView.postInvalidate();
                        gridView.postInvalidate();
                        bottomLayersView.postInvalidate();
                        bottomEditView.postInvalidate();
                        topLayersView.postInvalidate();
                        break;
                    case 4:
                        break;
                }
            }
        });

        // Stylus tip input, hovering or not, goes straight into the stroke pipeline, and the hover
        // flag is not consulted. The barrel buttons are mapped through stylusButton1 and
        // stylusButton2.
        setStylusListener(new GestureViewController.OnStylusListener() {
            @Override
            public void onDown(Pointer p, boolean hover) {
                Main.handler.removeMessages(234);
                MainView.this.down(p);
            }

            @Override
            public void onMove(Pointer p, boolean hover) {
                MainView.this.move(p);
            }

            @Override
            public void onUp(Pointer p, boolean cancel) {
                MainView.this.up(p);
            }

            @Override
            public void onCancel() {
                MainView.this.cancel();
            }

            @Override
            public void onButton1Click() {
                handleStylusButton(stylusButton1);
            }

            @Override
            public void onButton2Click() {
                handleStylusButton(stylusButton2);
            }
        });
        setTwoFingerListener(new GestureViewController.OnTwoFingerListener() {
            @Override
            public void onDown(List<Pointer> pointers) {
                // Events with fewer than two pointers are ignored.
                if (pointers.size() < 2) return;
                // Before the pair is dispatched, the one-finger stroke that opened this gesture is
                // cancelled and guide tracking is ended.
                MainView.this.cancel();
                GuideLines.onUp(null);
                Main.handler.removeMessages(234);
                Pointer p0 = pointers.get(0);
                Pointer p1 = pointers.get(1);
                // canvasView gets first claim and returns early, skipping the repaint and the
                // eraser reset. Otherwise an active guide receives both points, and without a
                // guide the current tool does.
                if (canvasView.onMultiDown(p0.x, p0.y, p1.x, p1.y)) {
                    return;
                } else if (GuideLines.guide != null) {
                    GuideLines.guide.onMultiDown(p0.x, p0.y, p1.x, p1.y);
                } else {
                    ToolManager.tool.onMultiDown(p0.x, p0.y, p1.x, p1.y);
                }
                requestRender();
                canvasView.postInvalidate();
                imageLayerView.postInvalidate();
                gridView.postInvalidate();
                bottomLayersView.postInvalidate();
                bottomEditView.postInvalidate();
                topLayersView.postInvalidate();

                // Restores any eraser or tool swap made by the first finger's down.
                eraserListener.onCancel();

            }

            @Override
            public void onMove(List<Pointer> pointers) {
                // Uses the same priority as onDown on every move, then repaints and posts message
                // 249.
                if (pointers.size() < 2) return;
                Pointer p0 = pointers.get(0);
                Pointer p1 = pointers.get(1);
                if (canvasView.onMultiMove(p0.x, p0.y, p1.x, p1.y)) {
                    return;
                } else if (GuideLines.guide != null) {
                    GuideLines.guide.onMultiMove(p0.x, p0.y, p1.x, p1.y);
                } else {
                    ToolManager.tool.onMultiMove(p0.x, p0.y, p1.x, p1.y);
                }
                requestRender();
                canvasView.postInvalidate();
                imageLayerView.postInvalidate();
                gridView.postInvalidate();
                bottomLayersView.postInvalidate();
                bottomEditView.postInvalidate();
                topLayersView.postInvalidate();
                Main.handler.sendEmptyMessage(249);
            }

            @Override
            public void onUp(List<Pointer> pointers) {
                if (pointers.size() < 2) return;
                // Both the guide and the tool finish with an animation. When it ends, the
                // renderer's tool is refreshed and the renderer redraws, except on the tool path
                // with tool type 1, which only refreshes.
                if (canvasView.onMultiUp()) {
                    return;
                } else if (GuideLines.guide != null) {
                    GuideLines.guide.onMultiUp(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            renderer.refreshTool();
                            renderer.redraw();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                } else {
                    ToolManager.tool.onMultiUp(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            renderer.refreshTool();
                            if (ToolManager.getToolType() != 1) renderer.redraw();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                }
                Main.handler.sendEmptyMessage(9);

                requestRender();
                canvasView.postInvalidate();
                imageLayerView.postInvalidate();
                gridView.postInvalidate();
                bottomLayersView.postInvalidate();
                bottomEditView.postInvalidate();
                topLayersView.postInvalidate();
            }

            @Override
            public void onCancel() {
                Main.handler.sendEmptyMessage(9);
            }

            @Override
            public void onClick(List<Pointer> extraParams) {
                MainView.this.cancel();
                if (ToolManager.tool.hasUndos()) {
                    ToolManager.tool.undo();
                    GraphicsRenderer.rebuildEditStack = true;
                    LayersManager.getSelected().refreshThumb();
                    Main.handler.sendEmptyMessageDelayed(234, 3000);
                    Main.handler.sendEmptyMessage(10);
                    Main.handler.sendEmptyMessage(2);
                }
            }
        });

        setThreeFingerSlideVerticalListener(new GestureViewController.OnThreeFingerSlideVerticalListener() {
            @Override
            public void onDown(float x, float y) {
                // changingSize and the puck position are shared statics that CanvasView reads, so
                // the canvas is repainted once they are set.
                startY = y;
                CanvasView.changingSize = true;
                CanvasView.puckX = Camera.screen_w / 2f;
                CanvasView.puckY = Camera.screen_h / 2f;
                canvasView.postInvalidate();
                requestRender();
            }

            @Override
            public void onMove(float x, float y) {

                // A step of startY minus y, halved, is scaled by 400 over the shorter screen side.
                // Moving up 20 px on an 800 px short side adds 10 × 0.5 = 5 to the width.
                float brushWidth = (startY - y) / 2f;
                startY = y;

                PaintManager.width += brushWidth * (400f / Math.min(Camera.screen_w, Camera.screen_h));

                // Width is clamped to 0..100, matching the percentage shown in the message text.
                if (PaintManager.width > 100) {
                    PaintManager.width = 100;
                } else if (PaintManager.width < 0) {
                    PaintManager.width = 0;
                }

                CanvasView.puckX = Camera.screen_w / 2f;
                CanvasView.puckY = Camera.screen_h / 2f;
                canvasView.postInvalidate();
                requestRender();
                Message message = Main.handler.obtainMessage(8);
                // Message 8 carries the text to display in its obj field, here the truncated
                // width, such as "Size: 37%".
                message.obj = "Size: " + (int) PaintManager.width + "%";
                Main.handler.sendMessage(message);
            }

            @Override
            public void onUp() {
                CanvasView.changingSize = false;
                canvasView.postInvalidate();
                requestRender();
                Main.handler.sendEmptyMessage(9);
                Main.handler.sendEmptyMessage(10);
            }

            @Override
            public void onCancel() {
                // Cancel clears the flag like onUp, but does not post message 10.
                CanvasView.changingSize = false;
                canvasView.postInvalidate();
                requestRender();
                Main.handler.sendEmptyMessage(9);
            }
        });

        setThreeFingerSlideHorizontalListener(new GestureViewController.OnThreeFingerSlideHorizontalListener() {
            @Override
            public void onDown(float x, float y) {
                startX = x;
                // Works like the size slide, but drives opacity from horizontal motion through the
                // changingOpacity flag.
                CanvasView.changingOpacity = true;
                CanvasView.puckX = Camera.screen_w / 2f;
                CanvasView.puckY = Camera.screen_h / 2f;
                canvasView.postInvalidate();
                requestRender();
            }

            @Override
            public void onMove(float x, float y) {

                // alpha decreases by the halved leftward step scaled by 400 over the shorter side.
                // Swiping right 40 px on an 800 px side gives opacity -20, so alpha rises by 10.
                float opacity = (startX - x) / 2f;
                startX = x;

                PaintManager.alpha -= opacity * (400f / Math.min(Camera.screen_w, Camera.screen_h));

                // Clamped to 1..255, so a slide can never make the paint fully transparent.
                if (PaintManager.alpha > 255) {
                    PaintManager.alpha = 255;
                } else if (PaintManager.alpha < 1) {
                    PaintManager.alpha = 1;
                }

                CanvasView.puckX = Camera.screen_w / 2f;
                CanvasView.puckY = Camera.screen_h / 2f;
                canvasView.postInvalidate();
                requestRender();
                Message message = Main.handler.obtainMessage(8);
                // The percentage is alpha/255 × 100, truncated, so alpha 128 shows 50%.
                message.obj = Strings.get(R.string.opacity) + ": " + (int) (PaintManager.alpha / 255f * 100) + "%";
                Main.handler.sendMessage(message);
            }

            @Override
            public void onUp() {
                CanvasView.changingOpacity = false;
                canvasView.postInvalidate();
                requestRender();
                Main.handler.sendEmptyMessage(9);
                Main.handler.sendEmptyMessage(10);
            }

            @Override
            public void onCancel() {
                CanvasView.changingOpacity = false;
                canvasView.postInvalidate();
                requestRender();
                Main.handler.sendEmptyMessage(9);
            }
        });

        // three finger swipe -> redo
        setThreeFingerListener(new GestureViewController.OnThreeFingerListener() {
            // Three fingers landing remove the delayed message and drop any eraser or tool swap
            // left by the first finger.
            @Override
            public void onDown(List<Pointer> extraParams) {
                Main.handler.removeMessages(234);
                eraserListener.onCancel();
            }

            @Override
            public void onMove(List<Pointer> extraParams) {

            }

            @Override
            public void onUp(List<Pointer> extraParams, boolean swipeRight) {
                // Only a rightward swipe redoes. The bookkeeping that follows matches the
                // two-finger undo.
                if (swipeRight) {
                    MainView.this.cancel();
                    if (ToolManager.tool.hasRedos()) {
                        ToolManager.tool.redo();
                        GraphicsRenderer.rebuildEditStack = true;
                        LayersManager.getSelected().refreshThumb();
                        Main.handler.sendEmptyMessageDelayed(234, 3000);
                        Main.handler.sendEmptyMessage(10);
                        Main.handler.sendEmptyMessage(2);
                    }
                }
            }

            @Override
            public void onCancel() {
            }
        });

        setFourFingerListener(new GestureViewController.OnFourFingerListener() {

            @Override
            public void onDown(List<Pointer> extraParams) {

            }

            @Override
            public void onMove(List<Pointer> extraParams) {

            }

            @Override
            public void onUp(List<Pointer> extraParams, boolean swipeRight) {
                // A rightward four-finger swipe posts message 3, the same message that stylus
                // button mode 1 sends.
                if (swipeRight) {
                    Main.handler.sendEmptyMessage(3);
                }
            }

            @Override
            public void onCancel() {
            }
        });

        setHoverListener(new GestureViewController.HoverListener() {
            @Override
            public void onEnter(Pointer p) {
                // Hover state is tracked only while a guide exists. hoverPointer keeps the live
                // Pointer object passed in, not a copy made here.
                if (GuideLines.guide != null) {
                    canvasView.hovering = true;
                    canvasView.hoverPointer = p;
                }
                // When either stylus button is set to mode 4, the hover position is fed to
                // Eyedropper.update on enter and on every move, and message 231 is posted.
                if (stylusButton1 == 4 || stylusButton2 == 4) {
                    Point point = new Point(p.x, p.y);
                    Eyedropper.update(point.x, point.y);
                    Main.handler.sendEmptyMessage(231);
                }
                requestRender();
                canvasView.postInvalidate();
            }

            @Override
            public void onMove(Pointer p) {
                if (GuideLines.guide != null) {
                    canvasView.hoverPointer = p;
                }
                if (stylusButton1 == 4 || stylusButton2 == 4) {
                    Point point = new Point(p.x, p.y);
                    Eyedropper.update(point.x, point.y);
                    Main.handler.sendEmptyMessage(231);
                }
                requestRender();
                canvasView.postInvalidate();
            }

            @Override
            public void onExit() {
                // hovering is cleared only when a guide exists, mirroring onEnter.
                if (GuideLines.guide != null) {
                    canvasView.hovering = false;
                }
                requestRender();
                canvasView.postInvalidate();
            }
        });

        setOnSingleTapListener(new GestureViewController.OnSingleTapListener() {
            @Override
            public boolean singleTap(MotionEvent e) {
                // Returning true consumes the tap. With fingerMode 4 or any double-tap mode, a
                // single tap only cancels the stroke. In fingerMode 2 it samples through
                // Eyedropper at the tap and arms the flag. Otherwise the tap passes on.
                if (fingerMode == 4 || doubleTapMode != 0) {
                    MainView.this.cancel();
                    return true;
                } else if (fingerMode == 2) {
                    Point point = new Point(e.getX(), e.getY());
                    Eyedropper.update(point.x, point.y);
                    GraphicsRenderer.eyedropper = true;
                    requestRender();
                    return true;
                } else {
                    return false;
                }
            }
        });
        setOnDoubleTapListener(new GestureViewController.OnDoubleTapListener() {
            @Override
            public boolean doubleTap(MotionEvent e) {
                // doubleTapMode 1 recenters the canvas, 2 flips the camera around the tap point,
                // and 3 picks an object to edit. Every listed mode returns true, even when nothing
                // happens.
                switch (doubleTapMode) {
                    case 1:
                        MainView.this.cancel();
                        // A running camera animation blocks a new one, but the tap still counts as
                        // handled.
                        if (Camera.isAnimating()) return true;
                        CanvasView.center(360, new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                Main.handler.sendEmptyMessage(2);
                                // Every frame posts message 2. The last frame, where the fraction
                                // is exactly 1, also posts 203.
                                if (animation.getAnimatedFraction() == 1f) {
                                    Main.handler.sendEmptyMessage(203);
                                }
                            }
                        });
                        Main.handler.sendEmptyMessage(2);
                        break;
                    case 2:
                        MainView.this.cancel();
                        if (Camera.isAnimating()) return true;
                        // The third argument is true only when the global zoom is above 1.
                        Camera.flip(e.getX(), e.getY(), Camera.getGlobalZoom() > 1f, new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                Main.handler.sendEmptyMessage(10);
                                Main.handler.sendEmptyMessage(2);
                                if (animation.getAnimatedFraction() == 1f) {
                                    Main.handler.sendEmptyMessage(203);
                                }
                            }
                        });
                        Main.handler.sendEmptyMessage(2);
                        break;
                    case 3:
                        // Clears any eraser or tool swap, then maps the tap through the reverse
                        // camera and reverse global matrices into layer coordinates. The object
                        // hit there is opened in the object picker after switching to tool type 3.
                        // A miss, or a user without essentials, still consumes the tap.
                        if (PurchaseManager.hasEssentials()) {
                            eraserListener.onCancel();
                            Point point = new Point(e.getX(), e.getY());
                            point.transform(Camera.getReverseMatrix());
                            point.transform(Camera.getReverseGlobalMatrix());
                            DesignObject designObject = LayersManager.getSelected().selectObject(point.x, point.y);
                            if (designObject == null) return true;
                            ToolManager.setToolType(3);
                            ToolManager.objectPickerTool.edit(designObject);
                        }
                        break;
                    // Any other mode returns false, so the tap is not consumed.
                    default:
                        return false;
                }


                return true;
            }
        });
        setOnLongpressListener(new GestureViewController.OnLongpressListener() {
            @Override
            public void longpress(MotionEvent e) {
                // Modes 2 to 4 mirror doubleTapMode 1 to 3, shifted up by one. Mode 1 does nothing
                // here, because the long-press-move listener handles it.
                switch (longPressMode) {
                    case 0:
                        break;
                    case 1:
                        break;
                    case 2:
                        if (Camera.isAnimating()) return;
                        CanvasView.center(360, new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                Main.handler.sendEmptyMessage(2);
                                if (animation.getAnimatedFraction() == 1f) {
                                    Main.handler.sendEmptyMessage(203);
                                }
                            }
                        });
                        Main.handler.sendEmptyMessage(2);
                        break;
                    case 3:
                        if (Camera.isAnimating()) return;
                        Camera.flip(e.getX(), e.getY(), Camera.getGlobalZoom() > 1f, new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                Main.handler.sendEmptyMessage(10);
                                Main.handler.sendEmptyMessage(2);
                                if (animation.getAnimatedFraction() == 1f) {
                                    Main.handler.sendEmptyMessage(203);
                                }
                            }
                        });
                        Main.handler.sendEmptyMessage(2);
                        break;
                    case 4:
                        if (PurchaseManager.hasEssentials()) {
                            eraserListener.onCancel();
                            Point point = new Point(e.getX(), e.getY());
                            point.transform(Camera.getReverseMatrix());
                            point.transform(Camera.getReverseGlobalMatrix());
                            DesignObject designObject = LayersManager.getSelected().selectObject(point.x, point.y);
                            if (designObject == null) return;
                            ToolManager.setToolType(3);
                            ToolManager.objectPickerTool.edit(designObject);
                        }
                        break;
                }
            }
        });

        setOnLongpressMoveListener(new GestureViewController.OnLongpressMoveListener() {
            @Override
            public boolean onDown(Pointer p) {
                Point point = new Point(p.x, p.y);
                point.transform(Camera.getReverseMatrix());
                point.transform(Camera.getReverseGlobalMatrix());
                // A finger long-press in mode 1 arms the eyedropper and starts the stroke
                // pipeline, so dragging moves the sample point. Returning true claims the drag.
                if (p.isFinger() && longPressMode == 1) {
                    GraphicsRenderer.eyedropper = true;
                    down(p);
                    return true;
                }
                return false;
            }

            @Override
            public void onMove(Pointer p) {
                // Only mode 1 follows the drag. Every other mode ignores moves and ups.
                switch (longPressMode) {
                    case 0:
                        break;
                    case 1:
                        move(p);
                        break;
                }
            }

            @Override
            public void onUp(Pointer p) {
                switch (longPressMode) {
                    case 0:
                        break;
                    case 1:
                        up(p);
                        break;
                }
            }
        });
        setOnLongpressMoveListener(new GestureViewController.OnLongpressMoveListener() {
            @Override
            public boolean onDown(Pointer p) {
                // Only fingers are accepted. Any other pointer returns false and is not claimed.
                if (!p.isFinger()) return false;
                Point point = new Point(p.x, p.y);
                point.transform(Camera.getReverseMatrix());
                point.transform(Camera.getReverseGlobalMatrix());
                switch (longPressMode) {
                    case 0:
                        break;
                    case 1:
                        GraphicsRenderer.eyedropper = true;
                        down(p);
                        return true;
                    case 2:
                        MainView.this.cancel();
                        // The camera matrix is saved before centering, so onUp can animate back to
                        // this view.
                        prevOldResetMatrix.set(Camera.getMatrix());
                        CanvasView.center(360, new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                // The centered matrix is stored on every frame, and onUp uses
                                // whichever one was stored last.
                                prevNewResetMatrix.set(Camera.getMatrix());
                                Main.handler.sendEmptyMessage(2);
                                if (animation.getAnimatedFraction() == 1f) {
                                    Main.handler.sendEmptyMessage(203);
                                }
                            }
                        });
                        // Claims the press, so the later onUp runs the reverse animation.
                        return true;
                    case 3:
                        break;
                }
                return false;
            }

            @Override
            public void onMove(Pointer p) {
                switch (longPressMode) {
                    case 0:
                        break;
                    case 1:
                        move(p);
                        break;
                }
            }

            @Override
            public void onUp(Pointer p) {
                switch (longPressMode) {
                    case 0:
                        break;
                    case 1:
                        up(p);
                        // After the pick ends, the floating wheel in DesignColorPickerDialog is
                        // refreshed.
                        DesignColorPickerDialog.updateFloatingWheel();
                        break;
                    case 2:
                        // animate the screen corners from the centered view back to the previous view
                        Matrix newMatrix = prevNewResetMatrix;
                        // Both quads start as the screen corners (0,0), (w,0), (w,h), (0,h). One
                        // set goes through the centered matrix and the other through the saved
                        // matrix, which gives matching corners for Camera.animate. With w=1000,
                        // h=800 and a saved matrix that translates by (50,0), the target quad is
                        // (50,0), (1050,0), (1050,800), (50,800).
                        float w = Camera.screen_w;
                        float h = Camera.screen_h;
                        Point n0 = new Point(0, 0);
                        Point n1 = new Point(w, 0);
                        Point n2 = new Point(w, h);
                        Point n3 = new Point(0, h);
                        Point o0 = n0.copy();
                        Point o1 = n1.copy();
                        Point o2 = n2.copy();
                        Point o3 = n3.copy();
                        n0.transform(newMatrix);
                        n1.transform(newMatrix);
                        n2.transform(newMatrix);
                        n3.transform(newMatrix);
                        // The reset happens only after the n corners are transformed, because
                        // newMatrix is the same object as prevNewResetMatrix.
                        prevNewResetMatrix.reset();
                        Matrix oldMatrix = prevOldResetMatrix;
                        o0.transform(oldMatrix);
                        o1.transform(oldMatrix);
                        o2.transform(oldMatrix);
                        o3.transform(oldMatrix);
                        Camera.animate(new float[]{n0.x, n0.y, n1.x, n1.y, n2.x, n2.y, n3.x, n3.y},
                                new float[]{o0.x, o0.y, o1.x, o1.y, o2.x, o2.y, o3.x, o3.y},
                                new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator animation) {
                                        Main.handler.sendEmptyMessage(2);
                                        if (animation.getAnimatedFraction() == 1f) {
                                            Main.handler.sendEmptyMessage(203);
                                        }
                                    }
                                });
                        break;
                }
            }
        });
    }

    /**
     * Applies the action configured for a stylus barrel button. Mode 0 does nothing, and values
     * outside 0..4 are ignored.
     */
    public void handleStylusButton(int button) {
        switch (button) {
            case 0:
                break;
            case 1:
                Main.handler.sendEmptyMessage(3);
                break;
            case 2://undo/redo
                // Redo is preferred while redos exist and GraphicsRenderer.redo is false.
                // Otherwise an undo runs if one is available and GraphicsRenderer.undo is false.
                // Message 234 is rescheduled in either case.
                if (ToolManager.tool.hasRedos() && !GraphicsRenderer.redo) {
                    ToolManager.tool.redo();
                } else if (ToolManager.tool.hasUndos() && !GraphicsRenderer.undo) {
                    ToolManager.tool.undo();
                }
                Main.handler.sendEmptyMessageDelayed(234, 3000);
                break;
            case 3://eraser
                // Toggling the eraser forces tool type 0 first, so the toggle always applies to
                // that tool.
                if (ToolManager.getToolType() != 0) {
                    ToolManager.setToolType(0);
                }
                GraphicsRenderer.erase = !GraphicsRenderer.erase;
                Main.handler.sendEmptyMessage(10);
                Main.handler.sendEmptyMessage(2);
                break;
            case 4://eyedropper
                // Only arms the flag. The following down, move and up feed Eyedropper, and up
                // clears the flag.
                GraphicsRenderer.eyedropper = true;
                Main.handler.sendEmptyMessage(2);
                break;
        }
    }

    /**
     * Aborts the stroke in progress by handing the cancel to the renderer.
     */
    protected void cancel() {
        renderer.onCancel();
    }

    /**
     * The tool receives the raw press position. The guide and the renderer receive the point after
     * the optional grid snap, with the camera reversed.
     */
    private void showPress(float x, float y) {
        Point point = new Point(x, y);
        if (ToolManager.tool.snapsToGrid()) GridView.snap(point);
        ToolManager.tool.onShowPressed(x, y);
        point.transform(Camera.getReverseMatrix());
        x = point.x;
        y = point.y;
        if (GuideLines.guide != null) {
            GuideLines.guide.onDown(x, y);
        }
        renderer.onShowPressed(x, y);
        canvasView.postInvalidate();
    }

    /**
     * Starts a stroke. The point is adjusted, then offered in turn to canvasView, symmetry, the
     * eyedropper and the guide. Only when none of them claims it does drawing begin, in the tool
     * and the renderer.
     */
    protected void down(Pointer pointer) {

        showPress(pointer.x, pointer.y);

        float x = pointer.x;
        float y = pointer.y;

        showPress(x, y);

        // Grid snap comes first, then the finger cursors may move the point. From here on, x and y
        // are that adjusted screen position.
        Point point = new Point(x, y);
        if (ToolManager.tool.snapsToGrid()) GridView.snap(point);

        FatFinger.onDown(point);
        LazyFinger.onDown(point);

        x = point.x;
        y = point.y;
        // screenPoint: without camera transform; point: additionally without global transform
        Point screenPoint = new Point(x, y);
        screenPoint.transform(Camera.getReverseMatrix());

        point.set(screenPoint);
        point.transform(Camera.getReverseGlobalMatrix());
        // The cursor overlays are repainted whenever either finger helper is active.
        if (FatFinger.active || LazyFinger.active) {
            canvasView.postInvalidate();
        }

        // The first handler to claim the down wins. Symmetry receives layer coordinates, and the
        // eyedropper receives the adjusted screen coordinates. A claimed down skips dynamics, the
        // visibility check and the tool.
        if (canvasView.onDown(x, y)) {
        } else if (Symmetry.onDown(point.x, point.y)) {
            canvasView.postInvalidate();
            return;
        } else if (GraphicsRenderer.eyedropper) {
            Eyedropper.update(x, y);
            Main.handler.sendEmptyMessage(231);
            canvasView.postInvalidate();
        } else {

            if (GuideLines.guide != null) {
                canvasView.postInvalidate();
                if (GuideLines.guide.onDown(screenPoint.x, screenPoint.y)) {
                    return;
                }
            }

            // Guide and path snapping change only screenPoint. The renderer therefore gets the
            // snapped point, while the tool still gets x and y.
            GuideLines.snap(screenPoint);
            snapToPaths(pointer.x, pointer.y, screenPoint);

            // Dynamics receive the raw pointer position, and a pressure that restarts from this
            // reading.
            DynamicsTracker.down(pointer.x, pointer.y, getPressure(pointer, true), pointer.eventTime);

            //prevent drawing if layer invisible
            if (!LayersManager.getSelected().isVisible()) return;
            // The tool sees screen coordinates and the renderer sees camera-reversed ones. The
            // image layer is repainted only while tool type 1 is transforming an image.
            ToolManager.tool.onDown(x, y);
            renderer.onDown(screenPoint.x, screenPoint.y);
            canvasView.postInvalidate();
            if (ToolManager.getToolType() == 1
                    && TransformTool.transformImage) {
                imageLayerView.postInvalidate();
            }
            requestRender();
        }
    }

    /**
     * Continues a stroke along the same path as down. The added steps are the lazy-cursor gate,
     * the guide's handled and snap results, and the layer-visibility notice.
     */
    protected void move(Pointer pointer) {
        float x = pointer.x;
        float y = pointer.y;

        Point point = new Point(x, y);
        if (ToolManager.tool.snapsToGrid()) GridView.snap(point);

        FatFinger.onMove(point);
        // When LazyFinger.onMove returns false and either finger helper is active, the event only
        // repaints the overlay and draws nothing.
        boolean preventLazyFingerDrawing = !LazyFinger.onMove(point);

        x = point.x;
        y = point.y;
        Point screenPoint = new Point(x, y);
        screenPoint.transform(Camera.getReverseMatrix());

        point.set(screenPoint);
        point.transform(Camera.getReverseGlobalMatrix());
        if (FatFinger.active || LazyFinger.active) {
            canvasView.postInvalidate();
            if (preventLazyFingerDrawing) {
                return;
            }
        }

        if (canvasView.onMove(x, y)) {
        } else if (Symmetry.onMove(point.x, point.y)) {
            canvasView.postInvalidate();
            return;
        } else if (GraphicsRenderer.eyedropper) {
            Eyedropper.update(x, y);
            Main.handler.sendEmptyMessage(231);
            canvasView.postInvalidate();
        } else {

            if (GuideLines.guide != null) {
                boolean handled = GuideLines.guide.onMove(screenPoint.x, screenPoint.y);
                // The overlay is repainted when the guide handled the move, or when guide type 2
                // or a perspective guide has snapping on. A handled move requests a render and
                // stops here.
                if (handled || (GuideLines.type == 2
                        || GuideLines.isPerspectiveGuide()) && GuideLines.snap) {
                    canvasView.postInvalidate();
                }
                if (handled) {
                    requestRender();
                    return;
                }
            }

            GuideLines.snap(screenPoint);
            snapToPaths(pointer.x, pointer.y, screenPoint);

            DynamicsTracker.move(pointer.x, pointer.y, getPressure(pointer, false), pointer.eventTime);

            // Unlike down, an invisible layer posts the layer-not-visible text on every move, then
            // stops before the tool.
            if (!LayersManager.getSelected().isVisible()) {
                Message message = Main.handler.obtainMessage(8);
                message.obj = Strings.get(R.string.layer_not_visible);
                Main.handler.sendMessage(message);
                return;
            }

            ToolManager.tool.onMove(x, y);
            renderer.onMove(screenPoint.x, screenPoint.y);
            canvasView.postInvalidate();
            if (ToolManager.getToolType() == 1
                    && TransformTool.transformImage) {
                imageLayerView.postInvalidate();
            }
            requestRender();
        }
    }

    /**
     * Ends a stroke. Both finger helpers settle, symmetry and canvasView get first claim, and an
     * armed eyedropper commits. Otherwise the guide, the tool, the renderer and dynamics finish,
     * and messages 9 and 10 are posted.
     */
    protected void up(Pointer pointer) {
        float x = pointer.x;
        float y = pointer.y;

        Point point = new Point(x, y);
        if (ToolManager.tool.snapsToGrid()) GridView.snap(point);

        // The final position goes through onMove before onUp, so both helpers settle at the lift
        // point.
        FatFinger.onMove(point);
        LazyFinger.onMove(point);
        FatFinger.onUp(point);
        LazyFinger.onUp(point);
        if (FatFinger.active || LazyFinger.active) {
            canvasView.postInvalidate();
        }

        x = point.x;
        y = point.y;

        // Symmetry is asked first here, ahead of canvasView, which is the reverse of the order in
        // down and move.
        if (Symmetry.onUp()) {
            canvasView.postInvalidate();
            return;
        } else if (canvasView.onUp()) {
        } else {

            // point is rebuilt from the adjusted x and y with only the camera reversed. This is
            // the same space as screenPoint in down and move.
            point.set(x, y);
            point.transform(Camera.getReverseMatrix());

            // An armed eyedropper takes its last sample, commits, and disarms, so each eyedropper
            // use lasts one stroke.
            if (GraphicsRenderer.eyedropper) {
                Eyedropper.update(x, y);
                Eyedropper.onUp();
                GraphicsRenderer.eyedropper = false;
                requestRender();
                canvasView.postInvalidate();
                return;
            }
            GuideLines.snap(point);
            snapToPaths(pointer.x, pointer.y, point);

            // A guide that handles the up ends the stroke before the tool sees it.
            if (GuideLines.guide != null) {
                boolean handled = GuideLines.guide.onUp();
                canvasView.postInvalidate();
                if (handled) {
                    return;
                }
            }

            //prevent drawing if layer invisible
            if (!LayersManager.getSelected().isVisible()) return;

            // Dynamics are recorded after the tool and the renderer here, unlike down and move,
            // where they come before the tool.
            ToolManager.tool.onUp(x, y);
            renderer.onUp(point.x, point.y);
            DynamicsTracker.up(pointer.x, pointer.y, getPressure(pointer, false), pointer.eventTime);
            canvasView.postInvalidate();
            if (ToolManager.getToolType() == 1
                    && TransformTool.transformImage) {
                imageLayerView.postInvalidate();
            }
            requestRender();

            Main.handler.sendEmptyMessage(9);
            Main.handler.sendEmptyMessage(10);
        }
    }

    /**
     * The layer type changes only when it differs from the wanted one. needsSoftwareRenderer
     * returns false, so the type settles on LAYER_TYPE_NONE, and every call ends in invalidate.
     */
    private void requestRender() {
        if (needsSoftwareRenderer()) {
            if (getLayerType() != LAYER_TYPE_SOFTWARE) setLayerType(LAYER_TYPE_SOFTWARE, null);
        } else {
            if (getLayerType() != LAYER_TYPE_NONE) setLayerType(LAYER_TYPE_NONE, null);
        }
        invalidate();
    }

    private void snapToPaths(float x, float y, Point point) {
        // Does nothing unless path snapping is on and an edit or a non-zero shape type is active.
        if (snapToPaths && (GraphicsRenderer.isEditing() || ShapeManager.type != 0)) {
            Layer currentLayer = LayersManager.getSelected();
            // Collects the constructor path of each object on the selected layer. An empty layer
            // gives an empty list for the search.
            List<APath> paths = new ArrayList<>();
            for (DesignObject designObject : currentLayer.objects) {
                paths.add(designObject.getConstructorPath());
            }

            // The search point comes from the raw pointer coordinates mapped into layer space, not
            // from the grid- or finger-adjusted point.
            Point drawingPoint = new Point(x, y);
            drawingPoint.transform(Camera.getReverseMatrix());
            drawingPoint.transform(Camera.getReverseGlobalMatrix());

            PathSnap.SnapResult snapResult = PathSnap.findSnapPath(drawingPoint.x, drawingPoint.y, paths);

            // pull the point towards the path, stronger the closer it is
            if (snapResult != null) {
                // The pull is 1 minus distance/50. At distance 10 the point moves 80% of the way
                // toward the hit, and at 50 or more it does not move.
                float t = 1f - (snapResult.distance / 50f);
                if (t > 0) {
                    Point snapPoint = new Point(snapResult.x, snapResult.y);
                    // The hit is mapped back with the global matrix only, into the camera-reversed
                    // space where the caller's point lives.
                    snapPoint.transform(Camera.globalMatrix);
                    point.x += (snapPoint.x - point.x) * t;
                    point.y += (snapPoint.y - point.y) * t;
                }
            }
        }
    }

    /**
     * canvasView must be set before any input arrives, because the listeners call it without null
     * checks. The same holds for the other view setters below.
     */
    public void setCanvasView(CanvasView canvasView) {
        this.canvasView = canvasView;
    }

    /**
     * The bottom and top layer views are also handed to the renderer, which draws into them.
     */
    public void setLayerViews(ImageLayerView imageLayerView, LayerView bottomLayersView, LayerView topLayersView) {
        this.imageLayerView = imageLayerView;
        this.bottomLayersView = bottomLayersView;
        this.topLayersView = topLayersView;
        renderer.setLayerView(bottomLayersView, topLayersView);
    }

    /**
     * The edit view is shared with the renderer in the same way as the layer views.
     */
    public void setEditView(LayerView bottomEditView) {
        this.bottomEditView = bottomEditView;
        renderer.setEditView(bottomEditView);
    }

    public void setGridView(GridView gridView) {
        this.gridView = gridView;
    }

    /**
     * super.draw is not called, so everything this view shows comes from renderer.render.
     */
    @Override
    public void draw(Canvas canvas) {
        renderer.render(canvas);
    }

    /**
     * Writes the cooked value back into pointer.pressure, then smooths it. A down sets the stored
     * pressure outright. Move and up move it a quarter of the way toward the new reading, so a
     * stored 0.4 and a reading of 0.8 give 0.5.
     */
    private float getPressure(Pointer pointer, boolean down) {

        if (pointer.isStylus()) {
            pointer.pressure = stylusCooker.getAdjustedPressure(pointer.pressure);
        } else {
            pointer.pressure = fingerCooker.getAdjustedPressure(pointer.pressure);
        }

        if (down) {
            pressure = pointer.pressure;
        } else {
            pressure += (pointer.pressure - pressure) * 0.25f;
        }

        return pressure;
    }

    /**
     * Starts from the pointer rotation plus π/2, then subtracts the camera rotation in radians,
     * negating the pointer angle when the camera is flipped. It then subtracts a quarter turn per
     * screen rotation step. With rotation 0, a 90° camera, no flip and screenRotation 1, the
     * result is π/2 − π/2 − π/2 = −π/2.
     */
    private float getTiltOrientationFromPointer(Pointer pointer) {
        float pointerAngle = (float) (pointer.rotation + Math.PI / 2);
        float cameraAngle = Camera.getRotation();
        float angle;
        if (Camera.isFlipped()) {
            angle = (float) (-pointerAngle - Math.toRadians(cameraAngle));
        } else {
            angle = (float) (pointerAngle - Math.toRadians(cameraAngle));
        }
        angle -= screenRotation * Math.PI / 2;
        return angle;
    }

    /**
     * The absolute tilt is divided by π/2, so a tilt of π/4 gives 0.5 before the tilt cooker
     * adjusts it.
     */
    private float getTiltAngleFromPointer(Pointer pointer) {
        float angle = (float) Math.abs(pointer.tilt / (Math.PI / 2));
        return tiltCooker.getAdjustedPressure(angle);
    }

    /**
     * Always false, so requestRender never selects the software layer type.
     */
    private boolean needsSoftwareRenderer() {
        return false;
    }

}

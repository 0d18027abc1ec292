/*
 * Provides the shared behaviour of a symmetry guide that the user can place, drag, turn and lock
 * on the sketch, leaving the geometry to subclasses through getMatrices, close, transform,
 * getCenterPoint and getAngle. Touch handling expects onDown, then any number of onMove calls,
 * then onUp. onDown stores the hit control in touchCase and the start point in prevX/prevY, and
 * onMove and onUp both read those fields. Releasing on the lock control clears adjust, which makes
 * onDown, onMove and onUp pass through until onLongpress on a control sets it again. onTap snaps
 * the guide's position or angle instead of dragging it.
 */
package com.dalvetec.infinitestudio.sketchbook.symmetry;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.R;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;
import com.dalvetec.infinitestudio.ui.CornerCircleDrawable;
import com.dalvetec.infinitestudio.ui.ThemeManager;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Sym {

    /**
     * Results of close and values of touchCase, naming which control a touch landed on, if any.
     */
    public static final int NONE = 0;
    public static final int MOVE = 1;
    public static final int ROTATE = 2;
    public static final int LOCK = 3;

    protected final static float STROKE_SIZE = 4f;

    protected CornerCircleDrawable control;
    protected CornerCircleDrawable controlPressed;

    /**
     * Icon bounds are centred on the origin, so drawControl only has to translate the canvas to
     * centre an icon on its control. The white SRC_IN filter turns every opaque icon pixel white.
     */
    protected Drawable moveDrawable;
    protected Drawable rotateDrawable;
    protected Drawable lockDrawable;

    /**
     * Control grabbed by the current gesture. onDown sets it and onUp resets it to NONE.
     */
    protected int touchCase = NONE;
    /**
     * While true, the controls are drawn and can be dragged. Releasing on LOCK sets it false, and
     * a long press on a control sets it true again.
     */
    protected boolean adjust = true;

    protected int knobSize;
    /**
     * Last touch point of the gesture. MOVE drags translate by the change from this point.
     */
    protected float prevX, prevY;
    protected Paint fill;
    protected Paint stroke;

    public Sym() {
        // Half-width of every icon's bounds, so each icon is a square 2*knobSize pixels wide.
        this.knobSize = (int)Main.res.getDimension(R.dimen.knob_size);
        this.fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.fill.setColor(Color.GRAY);
        // Alpha 100 of 255. The setColor calls in drawControl replace it, because an Android
        // colour int carries its own alpha.
        this.fill.setAlpha((int)(1f*100));
        this.stroke.setStyle(Paint.Style.STROKE);
        this.stroke.setStrokeWidth(STROKE_SIZE);
        this.stroke.setColor(Color.GRAY);
        this.stroke.setAlpha((int)(1f*100));

        this.control = new CornerCircleDrawable();
        this.control.setBounds(-knobSize, -knobSize, knobSize, knobSize);
        this.control.setColor(Color.WHITE);

        this.controlPressed = new CornerCircleDrawable();
        this.controlPressed.setBounds(-knobSize, -knobSize, knobSize, knobSize);
        this.controlPressed.setColor(Color.LTGRAY);

        this.moveDrawable = Main.res.getDrawable(R.drawable.transform);
        this.moveDrawable.setBounds(-knobSize, -knobSize, knobSize, knobSize);
        this.rotateDrawable = Main.res.getDrawable(R.drawable.guide_rotate);
        this.rotateDrawable.setBounds(-knobSize, -knobSize, knobSize, knobSize);
        this.lockDrawable = Main.res.getDrawable(R.drawable.pen_lock);
        this.lockDrawable.setBounds(-knobSize, -knobSize, knobSize, knobSize);

        this.moveDrawable.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
        this.lockDrawable.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
        this.rotateDrawable.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
    }

    public abstract Sym copy();

    /**
     * Get all of the transformation matrices that the point needs to go through for the
     * symmetry operation about this object
     */
    public abstract List<Matrix> getMatrices();

    public abstract void draw(Canvas canvas);

    public abstract void transform(Matrix matrix);

    /**
     * @return which control (NONE, MOVE, ROTATE or LOCK) is near the point x,y
     */
    public abstract int close(float x, float y);

    public abstract Point getCenterPoint();

    public abstract float getAngle();

    public abstract int getType();

    /**
     * Gets the separating plane of this sym that contains the point x,y
     */
    public int getClippingPlane(float x, float y) {
        // The base guide reports a single region, 0. Subclasses return the index of the mirrored
        // region that holds the point.
        return 0;
    }

    public float getTouchSize() {
        // Hit radius in the same coordinates as the guide's points. Dividing by the global zoom
        // keeps it the same size on screen; for example, at zoom 2 it is half of
        // GuideLines.TOUCH_SIZE.
        return GuideLines.TOUCH_SIZE / Camera.getGlobalZoom();
    }

    /**
     * Draws a control point
     * @param canvas
     * @param drawable icon drawn on the control
     * @param x
     * @param y
     * @param pressed whether the control is highlighted and enlarged
     */
    public void drawControl(Canvas canvas, Drawable drawable, float x, float y, boolean pressed) {
        // Uses the unscaled TOUCH_SIZE rather than getTouchSize, because the callers pass x,y
        // already mapped to screen pixels through the camera matrices.
        float TOUCH_SIZE = GuideLines.TOUCH_SIZE;
        float displayScale = 1;
        if(pressed) {
            this.fill.setColor(ThemeManager.getHighlightColor());
            // A pressed control's ring and disc grow by 1.5. The icon keeps its fixed bounds.
            displayScale = 1.5f;
        } else {
            this.fill.setColor(0xff444444);
        }
        stroke.setStrokeWidth(STROKE_SIZE);
        stroke.setColor(Color.GRAY);
        // The gray ring is drawn first at radius 0.6, and the filled disc at radius 0.5 is drawn
        // over it.
        canvas.drawCircle(x, y, 0.6f * TOUCH_SIZE * displayScale, this.stroke);
        canvas.drawCircle(x, y, 0.5f * TOUCH_SIZE * displayScale, this.fill);
        // save/restore keeps the translation from affecting anything drawn after the icon.
        canvas.save();
        canvas.translate(x, y);
        drawable.draw(canvas);
        canvas.restore();
    }

    /**
     * @param x
     * @param y
     * @return True if a locked sym was unlocked for adjusting
     */
    public boolean onLongpress(float x, float y) {
        // Only unlocks a locked guide, and only when the press hits a point that close reports.
        if(!adjust && this.close(x, y) != NONE) {
            adjust = true;
            return true;
        }
        return false;
    }

    /**
     * @param x
     * @param y
     * @return True if the default action is skipped
     */
    public boolean onTap(float x, float y) {
        int close = this.close(x, y);
        if(close == MOVE) {
            Point center = getCenterPoint();
            Matrix m = new Matrix();
            // Moves the centre to the middle of the Camera.w by Camera.h area, then posts message
            // 2 to Main.handler.
            m.setTranslate(Camera.w / 2f - center.x, Camera.h / 2f - center.y);
            this.transform(m);
            Main.handler.sendEmptyMessage(2);
            return true;
        } else if(close == ROTATE) {
            Point center = getCenterPoint();
            // getAngle returns degrees. The loops fold the angle into 0..360 before it is compared
            // with the four right angles.
            float touchAngle = getAngle();
            while(touchAngle < 0) touchAngle += 360;
            while(touchAngle > 360) touchAngle -= 360;
            float offset0 = Line.getDifferenceAngle(touchAngle, 0);
            float offset90 = Line.getDifferenceAngle(touchAngle, 90);
            float offset180 = Line.getDifferenceAngle(touchAngle, 180);
            float offset270 = Line.getDifferenceAngle(touchAngle, 270);
            Matrix m = new Matrix();
            // The strict comparisons rotate by the offset to whichever right angle is nearest. For
            // example, at 80° the offset to 90 has the smallest size, 10. An exact tie such as 45°
            // matches no branch, so m stays the identity and the guide does not turn.
            if(Math.abs(offset0) < Math.min(Math.abs(offset90), Math.min(Math.abs(offset180), Math.abs(offset270)))) {
                m.setRotate(offset0, center.x, center.y);
            } else if(Math.abs(offset90) < Math.min(Math.abs(offset0), Math.min(Math.abs(offset180), Math.abs(offset270)))) {
                m.setRotate(offset90, center.x, center.y);
            } else if(Math.abs(offset180) < Math.min(Math.abs(offset90), Math.min(Math.abs(offset0), Math.abs(offset270)))) {
                m.setRotate(offset180, center.x, center.y);
            } else if(Math.abs(offset270) < Math.min(Math.abs(offset90), Math.min(Math.abs(offset180), Math.abs(offset0)))) {
                m.setRotate(offset270, center.x, center.y);
            }
            this.transform(m);
            Main.handler.sendEmptyMessage(2);
            return true;
        }
        return false;
    }

    /**
     * @param x
     * @param y
     * @return True if the default action is skipped
     */
    public boolean onDown(float x, float y) {
        // A locked guide ignores drags, so the caller's default action runs.
        if(!adjust)
            return false;

        touchCase = this.close(x, y);
        this.prevX = x;
        this.prevY = y;
        // Returns true only when a control was hit, so that this guide claims the gesture.
        return touchCase == NONE ? false : true;
    }

    /**
     * @param x
     * @param y
     * @return True if the default action is skipped
     */
    public boolean onMove(float x, float y) {
        if(adjust && touchCase != NONE) {
            // Dragging the lock control changes nothing; the lock takes effect on release in onUp.
            if(touchCase == LOCK)
                return true;
            Matrix m = new Matrix();
            if(touchCase == MOVE) {
                // Translates by the change since the last event, and prevX/prevY are then updated,
                // so the steps add up to the whole drag.
                m.setTranslate(x - prevX, y - prevY);
            } else if(touchCase == ROTATE) {
                Point center = getCenterPoint();
                // Direction from the centre to the finger, in degrees, matching the unit of
                // getAngle.
                float touchAngle = (float) Math.toDegrees(Line.angle(center.x, center.y, x, y));
                // Rotates about the centre by the difference between the guide's current angle and
                // the finger's angle, so the guide's direction follows the finger.
                m.setRotate(Line.getDifferenceAngle(getAngle(), touchAngle), center.x, center.y);
            }
            transform(m);
            prevX = x;
            prevY = y;
            return true;
        }
        return false;
    }

    /**
     * @return True if the defaut action is skipped
     */
    public boolean onUp() {
        if(adjust && touchCase != NONE) {
            if(touchCase == LOCK) {
                // Lifting the finger after grabbing the lock control locks the guide, which hides
                // its controls and stops drags.
                adjust = false;
            }
            touchCase = NONE;
            return true;
        }
        return false;
    }

    public JSONObject getJSON() throws JSONException {
        // The base class writes nothing. SymKaleido and SymLine return objects with "type" and
        // "data" entries.
        return null;
    }

    public void bindSettings(Activity context, View panel, final View.OnClickListener listener) {
        // Hides both the plane and fan seek rows. The SymKaleido override hides only the fan rows,
        // leaving the plane slider visible.
        View seekRow = panel.findViewById(R.id.plane_seek_text_row);
        View seekRow2 = panel.findViewById(R.id.plane_seek_row);
        View seekRow3 = panel.findViewById(R.id.fan_seek_text_row);
        View seekRow4 = panel.findViewById(R.id.fan_seek_row);
        seekRow.setVisibility(View.GONE);
        seekRow2.setVisibility(View.GONE);
        seekRow3.setVisibility(View.GONE);
        seekRow4.setVisibility(View.GONE);
    }

}

/*
 * Shared base for drawing guides: subclasses handle single-touch down, move and up, draw their
 * handles and a cursor hint, and pull stroke points onto their geometry through snap. This class
 * prepares the paints and the knob drawable and forwards two-finger gestures to Hand. Subclasses
 * share the protected gesture state: the down position, the grabbed point in adjust, the snap
 * flags and the last snap point. Main.res must be ready before any guide is built, because the
 * field initializers and the constructor read resources from it.
 */
package com.dalvetec.infinitestudio.sketchbook.guides;

import android.animation.Animator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.R;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;
import com.dalvetec.infinitestudio.sketchbook.tools.Hand;
import com.dalvetec.infinitestudio.ui.ThemeManager;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Guide {

    protected static final float STROKE_SIZE = 4;
    /**
     * Keys read and written by getJSON and load; FocalGuide stores its single point under x1/y1.
     */
    public static final String JSON_X_1 = "x1";
    public static final String JSON_Y_1 = "y1";
    public static final String JSON_X_2 = "x2";
    public static final String JSON_Y_2 = "y2";
    public static final String JSON_X_3 = "x3";
    public static final String JSON_Y_3 = "y3";
    public static final String JSON_RADIUS = "radius";
    public static final String JSON_ANGLE = "angle";

    public abstract boolean onDown(float x, float y);
    public abstract boolean onMove(float x, float y);
    public abstract boolean onUp();
    public abstract void draw(Canvas g);
    public abstract void drawHint(Canvas g, float x, float y);
    public abstract boolean snap(Point point);
    public abstract void transform(Matrix matrix);

    public abstract JSONObject getJSON() throws JSONException;
    public abstract void load(JSONObject json) throws JSONException;

    /**
     * In FocalGuide, startDistance holds an angle in degrees; snapX/snapY hold the last snapped
     * point set through updateSnapPoint; snapAngle is in radians.
     */
    protected float startDistance, snapX, snapY;
    protected float downX, downY;
    protected float snapAngle;
    protected Point snapCase;
    /**
     * The control point currently held by a touch, compared by identity with a subclass's own
     * points; null when nothing is grabbed.
     */
    protected Point adjust;
    protected boolean move;
    protected boolean snapping = false;

    public boolean showGrid = true;
    protected Paint cursorStroke = new Paint(Paint.ANTI_ALIAS_FLAG), guideStroke = new Paint(Paint.ANTI_ALIAS_FLAG);

    public boolean lock = false, snap = true, showCursor = true;
    protected Drawable moveDrawable;
    protected int knobSize = (int) Main.res.getDimension(R.dimen.knob_size);

    /**
     * set is true while the guide still waits for its first gesture; setting marks a gesture that
     * has grabbed a control point.
     */
    public boolean set = true, setting = false;

    public Guide(){
        // fill and stroke are declared at the end of the class, but field initializers run before
        // this body, so they already exist here.
        fill.setColor(Color.GRAY);
        fill.setAlpha(100);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(STROKE_SIZE);
        stroke.setColor(Color.GRAY);
        stroke.setAlpha(100);

        cursorStroke.setStyle(Paint.Style.STROKE);
        cursorStroke.setColor(Main.res.getColor(R.color.highlight));
        cursorStroke.setStrokeWidth(2);
        cursorStroke.setAlpha(60);
        guideStroke.setStyle(Paint.Style.STROKE);
        guideStroke.setColor(Color.GRAY);
        guideStroke.setStrokeWidth(2);
        guideStroke.setAlpha(80);

        moveDrawable = Main.res.getDrawable(R.drawable.transform);
        // Bounds are centred on the origin so drawControl can translate to the control's position
        // and draw the icon centred there; SRC_IN keeps the icon's shape but paints it white.
        moveDrawable.setBounds(-knobSize, -knobSize, knobSize, knobSize);
        moveDrawable.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
    }

    /**
     * Draws a ring at 0.6 and a filled disc at 0.5 of TOUCH_SIZE, both 1.5 times larger and in the
     * theme highlight while the control is held: with TOUCH_SIZE 40 that is 24 and 20, or 36 and
     * 30. The stroke paint is shared, so its width and colour are reset on each call; turn is in
     * degrees, as Canvas.rotate expects.
     */
    public void drawControl(Canvas g, Drawable drawable, float x, float y, float turn, boolean over){
        float size = GuideLines.TOUCH_SIZE;
        float modifier = 1;
        if (over){
            modifier = 1.5f;
            fill.setColor(ThemeManager.getHighlightColor());
        } else {
            fill.setColor(Color.DKGRAY);
        }

        stroke.setStrokeWidth(STROKE_SIZE); stroke.setColor(Color.GRAY);
        g.drawCircle(x, y, size*0.6f*modifier, stroke);
        g.drawCircle(x, y, size*0.5f*modifier, fill);
        if(drawable == null) return;
        // save/restore undoes the translate and rotate, so later drawing on the canvas is
        // unaffected.
        g.save();
        g.translate(x, y);
        if(turn != 0) g.rotate(turn);
        drawable.draw(g);
        g.restore();
    }

    protected void updateSnapPoint(Point point){
        this.snapX = point.x; this.snapY = point.y;
    }

    /**
     * The base version returns perspectiveFactor, which is 1 unless a subclass changes it,
     * whatever the pressure.
     */
    public float applyPerspectiveFactor(float pressure){
        return perspectiveFactor;
    }

    /**
     * Two-finger gestures go straight to Hand's static handlers in every guide that doesn't
     * override these methods.
     */
    public void onMultiDown(float x1, float y1, float x2, float y2){
        Hand.onMultiDown(x1, y1, x2, y2);
    }

    public void onMultiMove(float x1, float y1, float x2, float y2){
        Hand.onMultiMove(x1, y1, x2, y2);
    }

    public void onMultiUp(Animator.AnimatorListener animListener){
        Hand.onMultiUp(animListener);
    }

    protected float perspectiveFactor = 1;
    protected Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), stroke = new Paint(Paint.ANTI_ALIAS_FLAG);

}

/*
 * Models kaleidoscope symmetry: a centre point (px, py) split into 2*planes mirrored sectors,
 * turned by angle in radians. getMatrices returns one rotation per plane, followed by one
 * mirror-then-rotate matrix per plane. getClippingPlane tells which of the 2*planes sectors a
 * point falls in. transform moves the centre and adds the matrix's turn to angle; the base class's
 * drag and tap handling call it. draw, close and the control getters all read the same centre and
 * angle, and bindSettings writes planes from a slider.
 */
package com.dalvetec.infinitestudio.sketchbook.symmetry;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvetec.infinitestudio.R;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;
import com.dalvetec.infinitestudio.ui.CustomSeekBar;
import com.dalvetec.infinitestudio.ui.UI;
import com.dalvetec.infinitestudio.ui.UIManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SymKaleido extends Sym {

    /**
     * A full turn in radians. Divided by planes, it gives the turn between copies.
     */
    float sweep = (float) Math.PI * 2;
    int planes = 2;
    float px, py;
    /**
     * Stored in radians. getAngle converts it to degrees for the base class.
     */
    float angle;

    public SymKaleido(float px, float py, int planes, float angle) {
        this.px = px;
        this.py = py;
        this.planes = planes;
        this.angle = angle;
    }

    @Override
    public List<Matrix> getMatrices() {
        List<Matrix> m = new ArrayList<Matrix>(2);
        float start = angle;
        // Example: with planes 4, sweepRatio is π/2 (90°), and because the count is even, start
        // gains π/8.
        float sweepRatio = sweep / planes;
        if(planes % 2 == 0) {
            start += sweepRatio / 4f;
        }

        // plain rotations, one per plane
        for(int i = 0; i < planes; i++) {
            Matrix a = new Matrix();
            // i = 0 gives the identity, so the list includes the untouched stroke. With planes 4
            // the rotations are 0°, 90°, 180° and 270° about the centre.
            a.setRotate((float) Math.toDegrees(i * sweepRatio + 0), px, py);
            m.add(a);
        }

        // find the plane that contains angle zero
        Line line = null;
        // sweepRatio is positive, so at i = 0 the test is 0 >= -sweepRatio/2 and 0 < sweepRatio/2.
        // That holds, so the loop ends on its first pass with line running from the centre toward
        // angle start + sweepRatio.
        for(int i = 0; i < planes + 1; i++) {
            float startSweep = i * sweepRatio;
            if(0 >= startSweep - sweepRatio / 2f && 0 < startSweep + sweepRatio / 2f) {
                float x = (float) (px + Math.cos(sweepRatio + start) * 1000);
                float y = (float) (py + Math.sin(sweepRatio + start) * 1000);
                line = new Line(px, py, x, y);
                break;
            }
        }
        if(line != null) {
            float zeroSweep = line.getAngle();
            // lineAngle is the line's angle plus start. Each mirror below is turned from this
            // value.
            float difference = -0 + start;
            float lineAngle = zeroSweep + difference;

            // mirrored copies, one per plane
            for(int i = planes; i < planes * 2; i++) {
                Matrix b = new Matrix();
                // Each mirror flips x about the centre, then rotates by lineAngle plus i sectors
                // plus half a sector. With i running from planes to 2*planes-1, the list ends with
                // 2*planes matrices.
                b.setScale(-1f, 1f, px, py);
                b.postRotate((float) Math.toDegrees(lineAngle + i * sweepRatio + sweepRatio / 2f), px, py);
                m.add(b);
            }
        }

        return m;
    }

    @Override
    public void draw(Canvas canvas) {
        float angle = this.angle;
        // A flipped camera mirrors the view, so the drawn angle changes sign.
        if(Camera.isFlipped()) {
            angle = -angle;
        }

        // Maps the centre to screen space through the global matrix and then the camera matrix.
        // The controls below are mapped in the same order.
        float[] p = new float[] { px, py };
        Camera.globalMatrix.mapPoints(p);
        Camera.getMatrix().mapPoints(p);
        float x = p[0];
        float y = p[1];
        float rotation = Camera.getRotationInRadians();

        // Draws 2*planes rays: one at each segment boundary and one halfway between. Each ray is
        // 2*screen_h long so it runs past the screen edge. For example, planes 3 gives rays every
        // 60°, offset by angle plus the camera rotation.
        float segment = (float) (Math.PI * 2 / planes);
        for(int i = 0; i < planes; i++) {
            float dx = (float) (x + Camera.screen_h * 2 * Math.cos(i * segment + angle + rotation));
            float dy = (float) (y + Camera.screen_h * 2 * Math.sin(i * segment + angle + rotation));
            if(adjust) {
                // The shadow line is drawn under each ray only while the guide is adjustable.
                canvas.drawLine(x, y, dx, dy, GuideLines.shadowPaint);
            }
            canvas.drawLine(x, y, dx, dy, GuideLines.paint);
            float dx2 = (float) (x + Camera.screen_h * 2 * Math.cos(i * segment + segment / 2f + angle + rotation));
            float dy2 = (float) (y + Camera.screen_h * 2 * Math.sin(i * segment + segment / 2f + angle + rotation));
            if(adjust) {
                canvas.drawLine(x, y, dx2, dy2, GuideLines.shadowPaint);
            }
            canvas.drawLine(x, y, dx2, dy2, GuideLines.paint);
        }
        if(adjust) {
            // The centre itself is the move control.
            drawControl(canvas, moveDrawable, x, y, touchCase == MOVE ? true : false);

            Point rotate = getRotateControl();
            rotate.transform(Camera.globalMatrix);
            rotate.transform(Camera.getMatrix());
            drawControl(canvas, rotateDrawable, rotate.x, rotate.y, touchCase == ROTATE ? true : false);

            Point lock = getLockControl();
            lock.transform(Camera.globalMatrix);
            lock.transform(Camera.getMatrix());
            drawControl(canvas, lockDrawable, lock.x, lock.y, touchCase == LOCK ? true : false);
        }
    }

    @Override
    public void transform(Matrix m) {
        // Maps the centre and a reference point 10000 units to its right. Only the change in that
        // segment's direction is added to angle, so translations leave angle alone and rotations
        // accumulate.
        float[] p = new float[] { px, py, px + 10000, py };
        m.mapPoints(p);
        px = p[0];
        py = p[1];
        angle += Line.angle(px, py, p[2], p[3]);
    }

    @Override
    public int close(float x, float y) {
        // A locked guide can only be hit at its centre. Otherwise, overlapping controls resolve in
        // the order move, rotate, lock.
        float range = getTouchSize();
        if(!adjust) {
            if(Line.length(x, y, px, py) < range) {
                return MOVE;
            }
        } else {
            Point rotate = getRotateControl();
            Point lock = getLockControl();
            if(Line.length(x, y, px, py) < range) {
                return MOVE;
            }
            if(Line.length(x, y, rotate.x, rotate.y) < range) {
                return ROTATE;
            }
            if(Line.length(x, y, lock.x, lock.y) < range) {
                return LOCK;
            }
        }
        return NONE;
    }

    @Override
    public Sym copy() {
        // The copy starts with adjust true and no touch in progress, since those come from field
        // defaults.
        return new SymKaleido(px, py, planes, angle);
    }

    @Override
    public int getClippingPlane(float x, float y) {
        Matrix m = new Matrix();
        // Undoes the guide's rotation so that sector 0 starts at angle.
        m.setRotate((float) -Math.toDegrees(this.angle), px, py);
        Point p = new Point(x, y);
        p.transform(m);
        x = p.x;
        y = p.y;

        // Example: with planes 3, each sector is 60°. A point at 130° gives 130/60 = 2.17, cast to
        // 2, and the result always lies in 0..2*planes-1.
        float sweepRatio = (float) ((Math.PI * 2) / (planes * 2f));

        double degree = Math.toDegrees(new Line(px, py, x, y).getAngle());
        // Negative angles wrap into 0 to 360, so -30 degrees is treated as 330 degrees.
        return (int) ((float) (((degree % 360) + 360) % 360) / Math.toDegrees(sweepRatio));
    }

    @Override
    public JSONObject getJSON() throws JSONException {
        JSONObject json = new JSONObject();
        JSONArray data = new JSONArray();
        data.put(px);
        data.put(py);
        // 5 matches getType. angle is saved in radians.
        json.put("type", 5);
        json.put("data", data);
        json.put("planes", planes);
        json.put("angle", angle);
        return json;
    }

    /**
     * @return position of the rotate control
     */
    public Point getRotateControl() {
        // Placed 4 touch sizes from the centre along angle, while the lock control sits 3 touch
        // sizes out at a right angle. Measuring in getTouchSize keeps the spacing constant on
        // screen under zoom.
        return Line.project(new Point(px, py), getTouchSize() * 4, angle);
    }

    /**
     * @return position of the lock control
     */
    public Point getLockControl() {
        return Line.project(new Point(px, py), getTouchSize() * 3, (float) (angle + Math.PI / 2));
    }

    @Override
    public Point getCenterPoint() {
        return new Point(px, py);
    }

    @Override
    public float getAngle() {
        return (float) Math.toDegrees(angle);
    }

    @Override
    public int getType() {
        return 5;
    }

    @Override
    public void bindSettings(Activity context, View panel, final View.OnClickListener listener) {
        final TextView planesTextView = (TextView) panel.findViewById(R.id.planes_seek_value);
        CustomSeekBar planesSeekBar = (CustomSeekBar) panel.findViewById(R.id.planes_seek);
        // Progress 0..8 plus the offset of 2 gives 2..10 planes.
        planesSeekBar.setMax(8);
        UIManager.setSliderControl(context, planesSeekBar, new UI.OnDisplayProgressValue() {
            @Override
            public String getDisplayValue(float value) {
                return "" + (int) (2 + value);
            }
        }, new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // planes and the label update live while sliding. The listener is told only once,
                // when the drag ends.
                planes = 2 + progress;
                planesTextView.setText("" + planes);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(listener != null) {
                    listener.onClick(seekBar);
                }

            }
        });
        planesSeekBar.setProgress(planes - 2);// planes between 2 and 10
        planesTextView.setText("" + planes);

        // Only the fan rows are hidden. The override does not call super, so the plane rows stay
        // visible.
        View seekRow3 = panel.findViewById(R.id.fan_seek_text_row);
        View seekRow4 = panel.findViewById(R.id.fan_seek_row);
        seekRow3.setVisibility(View.GONE);
        seekRow4.setVisibility(View.GONE);
    }

}

/*
 * Shows a dialog of seek bars that shape a star or regular polygon, and hands the resulting path
 * to a caller. Every setting lives in a static field, so values chosen in one dialog carry into
 * the next and all listeners share one state. Each bar's listener writes its field, updates its
 * label and calls refresh(). refresh() rebuilds the path from all the fields, draws it into the
 * preview image and stores it in the static path, which the Create button passes on. updateAster()
 * derives the inner-radius setting from the point count and spin, and refresh() needs imageView
 * assigned before any bar fires it.
 */
package com.dalvetec.infinitestudio.sketchbook.shapes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvetec.infinitestudio.R;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.PathTracer;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.interpolators.AccelInterpolator;
import com.dalvetec.infinitestudio.interpolators.DecelInterpolator;
import com.dalvetec.infinitestudio.interpolators.Interpolator;

import java.util.ArrayList;
import java.util.List;

public class PathCreator {
    static boolean invert = true;
    /**
     * Used only by the points bar, both to map its progress to a count and to find the bar's start
     * position.
     */
    static Interpolator accel = new AccelInterpolator(1);
    static Interpolator decel = new DecelInterpolator(1);
    /**
     * Fraction by which inner vertices are pulled in from radius 100: 0 keeps them on the outer
     * circle and 1 puts them at the centre.
     */
    private static float aster = 0f;
    /**
     * Number of outer vertices, and so of inner ones; refresh() emits 2 * points vertices.
     */
    private static int points = 4;
    /**
     * Corner cuts in path units for the outer and inner vertices; when both are 0, refresh() takes
     * its straight-edged branch.
     */
    private static int outerSmooth = 0;
    private static int innerSmooth = 0;
    /**
     * Full turn, divided by points to give the angle between neighbouring outer vertices.
     */
    private static float sweepAngle = (float) (Math.PI * 2);
    /**
     * Extra rotation in radians that applies only to the inner vertices.
     */
    private static float spin = 0;
    /**
     * Horizontal (squash) and vertical (stretch) scale inputs in 0..1; refresh() rescales them so
     * that the larger becomes 1 before the skew adjustment.
     */
    private static float squash = 1f;
    private static float stretch = 1f;
    private static float skewX = 0;
    private static float skewY = 0;
    /**
     * Whole-shape rotation in degrees, passed to Matrix.setRotate.
     */
    private static int rotate = 0;
    private static Paint paint;
    /**
     * Preview target, set by show() and cleared on dismiss; refresh() draws into it.
     */
    private static ImageView imageView;
    private static Context context;
    /**
     * Last path built by refresh(), centred on (0, 0); Create hands this object to the listener.
     */
    private static PathTracer path;

    static {
        // Until refresh() runs, path is this empty tracer.
        path = new PathTracer();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Builds and shows the dialog, wiring each bar in the same pattern: find its label and bar,
     * set the label from the stored field, attach a listener, then set the bar's progress from the
     * field. The listener is attached before setProgress so that the call can reach refresh() with
     * the stored value.
     */
    public static void show(Activity activity, final OnPathCreatedListener listener) {
        context = activity.getBaseContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.path_creator, null);
        builder.setView(layout);
        builder.setCancelable(true);

        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setCancelable(true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);

        // Assigned before the first setProgress call below, because a listener fired by that call
        // runs refresh(), which draws into this view.
        imageView = (ImageView) layout.findViewById(R.id.path_imageview);
        final TextView asterVal = (TextView) layout.findViewById(R.id.aster_value);
        asterVal.setText("" + aster);
        SeekBar asterSeek = (SeekBar) layout.findViewById(R.id.aster_seek);
        asterSeek.setMax(100);
        asterSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0..100 maps to aster 0.00..1.00.
                aster = progress / 100f;
                asterVal.setText("" + aster);
                refresh();
            }
        });
        // Replaces the stored aster with the value derived from points and spin before the bar is
        // positioned, so each dialog opens with that computed aster.
        updateAster();
        asterSeek.setProgress((int) (aster * 100f));

        final TextView pointsVal = (TextView) layout.findViewById(R.id.points_value);
        pointsVal.setText("" + points);
        final SeekBar bar1 = (SeekBar) layout.findViewById(R.id.points_seek);
        // Final copy so that the points listener can move the aster bar.
        final SeekBar asterSeek1 = asterSeek;
        bar1.setMax(72);
        bar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress goes through accel before the offset of 3 is added; the start-position
                // loop below inverts this same expression, so a change here must be made in both
                // places.
                points = 3 + (int) accel.interpolate(72, progress, 72);
                pointsVal.setText("" + points);
                // A new point count changes the step angle, so aster is derived again and pushed
                // to its bar. If that bar's listener fires, aster becomes the truncated hundredths
                // value, e.g. 0.2929 gives progress 29 and aster 0.29.
                updateAster();
                asterSeek1.setProgress((int) (aster * 100f));
                refresh();
            }
        });
        // The start position is the lowest progress that the listener maps back to at least the
        // current points.
        int pointsProgress = 0;
        while (pointsProgress < 72 && 3 + (int) accel.interpolate(72, pointsProgress, 72) < points) pointsProgress++;
        bar1.setProgress(pointsProgress);

        final TextView spinVal = (TextView) layout.findViewById(R.id.spin_value);
        spinVal.setText("" + spin);
        final SeekBar bar2 = (SeekBar) layout.findViewById(R.id.spin_seek);
        bar2.setMax(360);
        bar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is in degrees 0..360 and is stored as radians for the trigonometry in
                // refresh() and updateAster().
                spin = (float) Math.toRadians(progress);
                spinVal.setText("" + (float) Math.toDegrees(spin));
                refresh();
            }
        });
        bar2.setProgress((int) Math.toDegrees(spin));

        final TextView outerSmoothVal = (TextView) layout.findViewById(R.id.outer_smooth_value);
        outerSmoothVal.setText("" + outerSmooth);
        final SeekBar bar3 = (SeekBar) layout.findViewById(R.id.outer_smooth_seek);
        bar3.setMax(100);
        bar3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is used directly as the corner cut, 0..100 path units.
                outerSmooth = progress;
                outerSmoothVal.setText("" + outerSmooth);
                refresh();
            }
        });
        bar3.setProgress(outerSmooth);

        final TextView innerSmoothVal = (TextView) layout.findViewById(R.id.inner_smooth_value);
        innerSmoothVal.setText("" + innerSmooth);
        final SeekBar bar4 = (SeekBar) layout.findViewById(R.id.inner_smooth_seek);
        bar4.setMax(100);
        bar4.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                innerSmooth = progress;
                innerSmoothVal.setText("" + innerSmooth);
                refresh();
            }
        });
        bar4.setProgress(innerSmooth);

        final TextView stretchVal = (TextView) layout.findViewById(R.id.stretch_value);
        stretchVal.setText("" + stretch);
        final SeekBar bar5 = (SeekBar) layout.findViewById(R.id.stretch_seek);
        bar5.setMax(100);
        bar5.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0..100 gives a vertical scale input of 0.00..1.00; the default of 1
                // puts the bar at 100.
                stretch = progress / 100f;
                stretchVal.setText("" + stretch);
                refresh();
            }
        });
        bar5.setProgress((int) (stretch * 100));

        final TextView squashVal = (TextView) layout.findViewById(R.id.squash_value);
        squashVal.setText("" + squash);
        final SeekBar bar6 = (SeekBar) layout.findViewById(R.id.squash_seek);
        bar6.setMax(100);
        bar6.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Horizontal counterpart of stretch; refresh() feeds it to the x scale.
                squash = progress / 100f;
                squashVal.setText("" + squash);
                refresh();
            }
        });
        bar6.setProgress((int) (squash * 100));

        final TextView skewXVal = (TextView) layout.findViewById(R.id.skew_x_value);
        skewXVal.setText("" + skewX);
        final SeekBar bar7 = (SeekBar) layout.findViewById(R.id.skew_x_seek);
        bar7.setMax(100);
        bar7.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Skew factors in 0..1 go to Matrix.postSkew, and the larger of the two also
                // shrinks both scales by a quarter of itself in refresh().
                skewX = progress / 100f;
                skewXVal.setText("" + skewX);
                refresh();
            }
        });
        bar7.setProgress((int) (skewX * 100));

        final TextView skewYVal = (TextView) layout.findViewById(R.id.skew_y_value);
        skewYVal.setText("" + skewY);
        final SeekBar bar8 = (SeekBar) layout.findViewById(R.id.skew_y_seek);
        bar8.setMax(100);
        bar8.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                skewY = progress / 100f;
                skewYVal.setText("" + skewY);
                refresh();
            }
        });
        bar8.setProgress((int) (skewY * 100));


        final TextView rotateVal = (TextView) layout.findViewById(R.id.rotate_value);
        rotateVal.setText("" + rotate);
        final SeekBar bar9 = (SeekBar) layout.findViewById(R.id.rotate_seek);
        bar9.setMax(360);
        bar9.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Degrees, used directly by Matrix.setRotate.
                rotate = progress;
                rotateVal.setText("" + rotate);
                refresh();
            }
        });
        bar9.setProgress(rotate);

        builder.setPositiveButton("Create", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Passes the path from the last refresh(), or the empty initial tracer if
                // refresh() has not run; the static field keeps referring to the same object.
                listener.pathCreated(path);
                dialog.dismiss();
            }
        });

        AlertDialog shown = builder.show();
        shown.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // Drops the dialog's view and context from the static fields; the shape settings
                // stay for the next show().
                imageView = null;
                context = null;
            }
        });
    }

    /**
     * Redraws the 200x200 preview from the current settings and stores the result in the static
     * path. Outer vertices sit at radius 100. Inner vertices sit at 100 * (1 - aster), offset by
     * half a step plus spin. Only the inner vertices turn with spin.
     */
    private static void refresh() {
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Step between outer vertices, e.g. 2π / 4 = π/2 for four points.
        float angle = sweepAngle / points;
        float horiz = 100;
        float vert = 100;
        float radius1 = horiz;
        float radius2 = vert * (1 - aster);
        float start = (float) (angle / 2 + spin);
        PathTracer path = new PathTracer();
        // The first outer vertex is at angle 0, i.e. (100, 0). The shape is built around the
        // origin, and the canvas moves it to the bitmap centre only when drawing.
        int x = (int) (radius1 * Math.cos(0));
        int y = (int) (radius1 * Math.sin(0));
        // Straight-edged star: odd i gives inner vertex i/2 and even i gives outer vertex i/2,
        // using integer division. For four points i runs 1..8 and ends with outer vertex 4 at
        // angle 2π, back at (100, 0). With aster 0 and spin 0 the first inner vertex is (70, 70),
        // because coordinates are truncated to int.
        if (outerSmooth == 0 && innerSmooth == 0) {
            path.moveTo(x, y);
            for (int i = 1; i < points * 2 + 1; i++) {
                if (i % 2 != 0) {
                    x = (int) (radius2 * Math.cos(i / 2 * angle + start));
                    y = (int) (radius2 * Math.sin(i / 2 * angle + start));
                    path.lineTo(x, y);
                } else {
                    x = (int) (radius1 * Math.cos(i / 2 * angle));
                    y = (int) (radius1 * Math.sin(i / 2 * angle));
                    path.lineTo(x, y);
                }
            }
            path.close();
        } else {
            // Same vertices in the same order as above, without the start point: even indices are
            // inner vertices, odd indices are outer, and the last entry is the outer vertex at
            // angle 2π. The local list shadows the field, hence PathCreator.points in the loop
            // bound.
            List<Point> points = new ArrayList<Point>();
            for (int i = 1; i < PathCreator.points * 2 + 1; i++) {
                if (i % 2 != 0) {
                    x = (int) (radius2 * Math.cos(i / 2 * angle + start));
                    y = (int) (radius2 * Math.sin(i / 2 * angle + start));
                    points.add(new Point(x, y));
                } else {
                    x = (int) (radius1 * Math.cos(i / 2 * angle));
                    y = (int) (radius1 * Math.sin(i / 2 * angle));
                    points.add(new Point(x, y));
                }
            }
            for (int i = 0; i < points.size(); i++) {
                // An even index means an inner vertex, so innerSmooth rounds the inner corners and
                // outerSmooth rounds the outer ones.
                float smooth = (i % 2 == 0) ? (float) innerSmooth : (float) outerSmooth;
                Point point = points.get(i);
                // Neighbours wrap around so that the first and last vertices join.
                Point p1 = (i == 0) ? points.get(points.size() - 1) : points.get(i - 1);
                Point p2 = (i == points.size() - 1) ? points.get(0) : points.get(i + 1);
                Line line1 = new Line(p1, point);
                Point line1Center = line1.getCenter();
                // The path starts at the midpoint of the edge into vertex 0. Each iteration ends
                // at the midpoint of its outgoing edge, which is the next iteration's incoming
                // edge, so the pieces join up.
                if (i == 0) {
                    path.moveTo(line1Center.x, line1Center.y);
                }
                // Distance from the edge midpoint along the edge: half its length minus the corner
                // cut, clamped at 0. For an edge of length 40 and smooth 30, 20 - 30 = -10 becomes
                // 0, so the curve starts at the midpoint.
                float distance1 = ((float) (line1.getLength() / 2)) - smooth;
                if (distance1 < 0) distance1 = 0;
                float angle1 = (float) (line1.getAngle());
                path.lineTo((float) (line1Center.x + distance1 * Math.cos(angle1)), (float) (line1Center.y + distance1 * Math.sin(angle1)));
                float controlx = point.x;
                float controly = point.y;
                Line line2 = new Line(p2, point);
                Point line2Center = line2.getCenter();
                float distance2 = ((float) (line2.getLength() / 2)) - smooth;
                if (distance2 < 0) distance2 = 0;
                float angle2 = (float) (line2.getAngle());
                // A quadratic curve with the vertex as control point rounds the corner between the
                // two offset points.
                path.quadTo(controlx, controly, (float) (line2Center.x + distance2 * Math.cos(angle2)), (float) (line2Center.y + distance2 * Math.sin(angle2)));
                path.lineTo(line2Center.x, line2Center.y);
            }
            path.close();
        }

        // Rotate, then skew, then scale, all about the origin and before the canvas translate, so
        // the shape stays centred in the bitmap.
        Matrix matrix = new Matrix();
        matrix.setRotate(rotate);
        float skewC = (skewX > skewY) ? skewX : skewY;
        // size lifts the larger of squash and stretch to 1 and shifts the other by the same
        // amount, and skewSize then lowers both. Squash 1 and stretch 0.5 with no skew give scales
        // 1 and 0.5; both at 0.5 give 1 and 1; skewX 0.4 subtracts 0.1 from each.
        float size = 1 - ((squash > stretch) ? squash : stretch);
        float skewSize = skewC / 4;
        matrix.postSkew(skewX, skewY);
        matrix.postScale(squash + size - skewSize, stretch + size - skewSize);
        path.transform(matrix);

        canvas.translate(100, 100);
        canvas.drawPath(path, paint);

        // Stored after the transform, so the listener gets the transformed shape in origin-centred
        // coordinates rather than bitmap coordinates.
        PathCreator.path = path;

        imageView.setImageBitmap(bitmap);
    }

    /**
     * Sets aster so that the inner vertex lands on the straight side between outer vertices 0 and
     * 1, working in a frame centred at (100, 100). A ray from the centre at half a step plus spin
     * meets that side, and aster is 1 minus the hit distance over 100. For four points and no spin
     * the side runs from (200, 100) to (100, 200) and the ray passes (170, 170). They meet at
     * (150, 150), 70.71 from the centre, so aster ≈ 0.293.
     */
    private static void updateAster() {
        float angle = sweepAngle / points;
        float horiz = 100;
        float vert = 100;
        float radius1 = horiz;
        float radius2 = vert;
        float start = (float) (angle / 2 + spin);
        // The ray end and side endpoints are truncated to int, so the derived aster is
        // approximate.
        Line line = new Line(radius1, radius2, (int) (radius1 + radius1 * Math.cos(start) + 0 * angle), (int) (radius2 + radius1 * Math.sin(start) + 0 * angle));

        int x1 = (int) (radius1 + radius1 * Math.cos(0 * angle));
        int y1 = (int) (radius2 + radius1 * Math.sin(0 * angle));
        int x2 = (int) (radius1 + radius1 * Math.cos(angle));
        int y2 = (int) (radius2 + radius1 * Math.sin(angle));

        Line sideLine = new Line(x1, y1, x2, y2);
        Point point = line.intersectsAt(sideLine);
        // With no intersection, aster falls back to 0, which leaves the inner vertices on the
        // outer circle.
        if (point != null) {
            Line lineToPoint = new Line(radius1, radius2, point.x, point.y);
            aster = 1 - (float) (lineToPoint.getLength() / radius2);
        } else {
            aster = 0f;
        }
    }

    /**
     * Callback for the Create button; it receives the shared static path object.
     */
    public static interface OnPathCreatedListener {
        public void pathCreated(PathTracer path);
    }
}

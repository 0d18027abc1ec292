/*
 * Evaluates a curve built from control points in unit space, with x as the time fraction and y as
 * the fraction of height. The constructor normalises the input into consecutive groups of three
 * (start, control, end), each a quadratic segment, with Type choosing how the input is read.
 * interpolate picks the group whose x range contains current/total and evaluates it there, scaling
 * the unit y by height.
 */
package com.dalvetec.infinitestudio.interpolators;

import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;

import java.io.BufferedWriter;
import java.io.IOException;

public class CustomBezierInterpolator implements Interpolator{

    Point[] points_ = null;
    float delay_ = 0;
    float preArrive_ = 0;
    int loops_ = 0;
    int loopsCount_ = 0;
    boolean reverse_ = false;
    Interpolator transform__ = new LinearInterpolator();

    public CustomBezierInterpolator(Point[] points, Type type) {
        if(type == Type.TRI) {

            // Pads to a multiple of three by repeating the last point: 7 points get two copies of
            // point 6, making 9. remainder is nonzero only when at least one point exists, so
            // points.length - 1 is a valid index.
            int remainder = points.length % 3;
            if(remainder != 0) {
                int addMore = 3 - remainder;
                Point[] nPoints = new Point[points.length + addMore];
                System.arraycopy(points, 0, nPoints, 0, points.length);
                for(int i = 0; i < addMore; i++) {
                    nPoints[points.length + i] = nPoints[points.length - 1];
                }
                this.points_ = nPoints;
            }
            else points_ = points;

        } else if(type == Type.QUAD) {

            // Same padding, to a multiple of four, so every group of four feeds one split below.
            int remainder = points.length % 4;
            if(remainder != 0) {
                int addMore = 4 - remainder;
                Point[] nPoints = new Point[points.length + addMore];
                System.arraycopy(points, 0, nPoints, 0, points.length);
                for(int i = 0; i < addMore; i++) {
                    nPoints[points.length + i] = nPoints[points.length - 1];
                }
                this.points_ = nPoints;
            }
            else points_ = points;
            // each cubic segment is split into two quadratic segments joined at the midpoint of its control points
            Point[] nPoints = new Point[points_.length + points_.length/2];
            // Trace for one group p0..p3: the six outputs are p0, p1, m, m, p2, p3, with m the
            // midpoint of p1 and p2, giving triples (p0, p1, m) and (m, p2, p3). The index i - i/3
            // advances four inputs per six outputs, so at i = 6 it reads points_[4].
            for(int i = 0; i < nPoints.length; i+=6) {

                nPoints[i] = points_[i - i/3]; //start
                nPoints[i + 1] = points_[i + 1 - (i + 1)/3]; //mid
                nPoints[i + 2] = new Point(
                        points_[i + 1 - (i + 1)/3].x + (points_[i + 3 - (i + 3)/3].x - points_[i + 1 - (i + 1)/3].x)/2,
                        points_[i + 1 - (i + 1)/3].y + (points_[i + 3 - (i + 3)/3].y - points_[i + 1 - (i + 1)/3].y)/2
                );
                nPoints[i + 3] = nPoints[i + 2];
                nPoints[i + 4] = points_[i + 3 - (i + 3)/3];
                nPoints[i + 5] = points_[i + 4 - (i + 4)/3];

            }
            points_ = nPoints;

        } else if(type == Type.SMOOTH) {

            // n input points yield 3(n - 3) + 3 outputs; with fewer than three points the size is
            // negative or the store into index 0 fails, so at least three points are required.
            Point[] nPoints = new Point[(points.length - 3) * 3 + 3];
            nPoints[0] = points[0];
            for(int i = 0; i < nPoints.length; i++) {
                if(i == 0 || i == 1) {
                    nPoints[i] = points[i];
                } else if(i == nPoints.length - 1) {
                    nPoints[i] = points[points.length-1];
                } else if(i == nPoints.length - 2) {
                    nPoints[i] = points[points.length-2];
                } else if((i + 1) % 3 == 2) {
                    nPoints[i] = points[1 + (i - 1)/3];
                } else {
                    int p1 = 1 + (i - 1)/3;
                    int p2 = 2 + (i - 1)/3;
                    if(p2 > points.length - 1) p2 = points.length - 1;
                    nPoints[i] = new Point(
                            points[p1].x + (points[p2].x - points[p1].x)/2,
                            points[p1].y + (points[p2].y - points[p1].y)/2
                    );
                }
            }
            points_ = nPoints;

        }

    }

    @Override
    public float interpolate(float height, float current, float total) {
        float startX = 0;
        float baseY2 = 0;
        float midX = 0;
        float midY = 0;
        float endX = 0;
        float endY = 0;
        for(int i = 2; i < points_.length; i+=3) {
            // Bounds are inclusive, triples of zero width are skipped, and the last matching
            // triple wins.
            if(current/total <= points_[i].x && current/total >= points_[i-2].x
                    && points_[i-2].x < points_[i].x) {
                startX = points_[i-2].x;
                baseY2 = points_[i-2].y;
                midX = points_[i-1].x;
                midY = points_[i-1].y;
                endX = points_[i].x;
                endY = points_[i].y;
            }
        }
        // percentBase is the position of current/total inside the chosen x range. Example with
        // triple (0,0), (0.5,1), (1,0) and current 25 of total 100: curX 0.25, baseX 1,
        // percentBase 0.25.
        float curX = current/total - startX;
        float baseX = endX - startX;
        float percentBase = curX / baseX;

        // One de Casteljau step: (x1, y1) = (0.125, 0.25) lies on start-to-control and (x2, y2) =
        // (0.625, 0.75) on control-to-end, both at fraction percentBase.
        float x1 = startX + percentBase * (midX - startX);
        float y1 = baseY2 + percentBase * (midY - baseY2);
        float x2 = midX + percentBase * (endX - midX);
        float y2 = midY + percentBase * (endY - midY);

        Line curveLine = new Line(x1, y1, x2, y2);

        // Adds to y1 the chord's length times the sine of its angle, scaled by the same fraction
        // curX/baseX; the unit result is then multiplied by height.
        float finalVal = (float) (y1 + curveLine.getLength() * curX / baseX * Math.sin(curveLine.getAngle()));

        float ease = finalVal * height;
        return ease;
    }

    public enum Type {

        TRI,
        QUAD,
        SMOOTH

    }

    @Override
    public CustomBezierInterpolator setDelay(float delay) {
        this.delay_ = delay;
        return this;
    }

    @Override
    public CustomBezierInterpolator setPrematureArrival(float arrivalTime) {
        this.preArrive_ = arrivalTime;
        return this;
    }

    @Override
    public CustomBezierInterpolator loop(int loops) {
        this.loops_ = loops;
        return this;
    }

    @Override
    public CustomBezierInterpolator reverse() {
        this.reverse_ = !this.reverse_;
        return this;
    }

    @Override
    public CustomBezierInterpolator setTransform(Interpolator transform) {
        this.transform__ = transform;
        return this;
    }

    @Override
    public Interpolator getTransform() {
        return null;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public void save(BufferedWriter bw) throws IOException {}


}

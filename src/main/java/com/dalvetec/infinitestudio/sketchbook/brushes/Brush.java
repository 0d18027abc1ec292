/*
 * Turns a list of sampled stroke points into a path on a PathTracer, using one of several
 * strategies: a straight polyline, quadratic or cubic Béziers whose joints sit on midpoints, a
 * variant that projects the middle point and clamps it, or an interpolating cubic spline whose
 * control points come from a tridiagonal solve. Each method draws into a fresh temporary path and
 * copies it into the caller's tracer with set only at the end, so an early return for too few
 * points leaves the caller's tracer as it was. quadSmooth(points, tracer) and cubicSmoothSpecial
 * write new coordinates into Point objects of the caller's list. Both knotSmooth overloads get
 * their control points from computeControlPoints.
 */
package com.dalvetec.infinitestudio.sketchbook.brushes;

import android.graphics.Path;

import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.PathTracer;
import com.dalvetec.infinitestudio.geometry.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * Declared abstract, so it is never created directly; every member here is static except
 * cubicSmoothSpecial and catmullPopulate, which need an instance of a subclass.
 */
public abstract class Brush {

    /**
     * Finds the centre of the circle through the three points by intersecting the perpendicular
     * bisectors of p1-p2 and p2-p3. Each bisector is a segment that starts at its chord's midpoint
     * and runs 10000 units along the normal in one direction only, so the result is whatever
     * intersectsAt gives for those two segments, including collinear input where the bisectors are
     * parallel.
     */
    private static Point getCenterOfCircle(Point p1, Point p2, Point p3)
    {
        Line l1 = new Line(p1, p2);
        Line l2 = new Line(p2, p3);

        Point center1 = l1.getCenter();
        double angle = l1.getAngle() + Math.PI / 2;
        Line bisect1 = new Line(center1.x, center1.y, center1.x + (float) Math.cos(angle) * 10000, center1.y + (float) Math.sin(angle) * 10000);

        Point center2 = l2.getCenter();
        angle = l2.getAngle() + Math.PI / 2;
        Line bisect2 = new Line(center2.x, center2.y, center2.x + (float) Math.cos(angle) * 10000, center2.y + (float) Math.sin(angle) * 10000);

        return bisect1.intersectsAt(bisect2);
    }

    /**
     * Points at odd indices are quad controls and the next point is the segment end. With 5
     * points, points[2] is moved to the midpoint of points[1] and points[3], then the path goes
     * quad(ctrl points[1], end points[2]) and quad(ctrl points[3], end points[4]).
     */
    public static void quadSmooth(List<Point> points, PathTracer tracer)
    {
        //The intermediate point of each pair is moved onto the center between its neighbours.
        PathTracer tempTracer = new PathTracer();
        int count = points.size();
        // With fewer than 3 points it returns before set, so the tracer keeps its old path.
        if(count < 3)
        {
            return;
        }
        Point p1 = points.get(0);
        tempTracer.moveTo(p1.x, p1.y);
        int i = 1;
        int iEnd = count;
        int offset = 2;
        for(; i < iEnd; i += 2)
        {
            if(i + offset < count)
            {
                p1 = points.get(i);
                Point p3 = points.get(i + offset);
                Point p2 = points.get(i + 1);
                Line line1 = new Line(p1, p3);
                Point p3p = line1.getCenter();

                // This writes into the caller's Point object, so the list itself ends up smoothed
                // and calling again moves points further.
                p2.x = p3p.x;
                p2.y = p3p.y;
                tempTracer.quadTo(p1.x, p1.y, p2.x, p2.y);
            } else
            {
                // Tail case: only one point is left after the control, so it becomes the end of a
                // last quad.
                if(i + offset - 1 < count)
                {
                    p1 = points.get(i);
                    Point p2 = points.get(i + offset - 1);
                    tempTracer.quadTo(p1.x, p1.y, p2.x, p2.y);
                }
                //We are at the last point, so we are done
                else
                {
                    tracer.set(tempTracer);
                    return;
                }
            }
        }
        tracer.set(tempTracer);
    }

    /**
     * Segments run in groups of three indices starting at 1, and each ends at the midpoint of its
     * second control and the next group's first control. With 7 points: cubic(points[1],
     * points[2], mid(points[2], points[4])), then the tail branch draws cubic(points[4],
     * points[5], points[6]); points[3] is never used.
     */
    public static void cubicSmooth(List<Point> points, PathTracer tracer)
    {
        //Each segment ends at the center between its second control point and the next segment's first point.
        PathTracer tempTracer = new PathTracer();
        int count = points.size();
        if(count < 4)
        {
            return;
        }
        Point p1 = points.get(0);
        tempTracer.moveTo(p1.x, p1.y);
        int i = 1;
        int iEnd = count;
        int offset = 2;
        for(; i < iEnd; i += 3)
        {
            // Because the end point lies halfway between the previous control and the next
            // control, the three are collinear and the tangent carries across the joint.
            if(i + offset + 1 < count)
            {
                p1 = points.get(i);
                Point p2 = points.get(i + 1);
                Point p4 = points.get(i + 1 + offset);
                Line line1 = new Line(p2, p4);
                Point p3 = line1.getCenter();
                tempTracer.cubicTo(p1.x, p1.y, p2.x, p2.y, p3.x, p3.y);
            } else
            {
                if(i + offset < count)
                {
                    p1 = points.get(i);
                    Point p2 = points.get(i + 1);
                    Point p3 = points.get(i + offset);
                    tempTracer.cubicTo(p1.x, p1.y, p2.x, p2.y, p3.x, p3.y);
                }
                //We are at the last point, so we are done
                else
                {
                    tracer.set(tempTracer);
                    return;
                }
            }
        }
        tracer.set(tempTracer);
    }

    /**
     * When loop is true this behaves exactly like the two-argument overload.
     */
    public static void cubicSmooth(List<Point> points, PathTracer tracer, boolean loop)
    {
        //Each segment ends at the center between its second control point and the next segment's first point.
        PathTracer tempTracer = new PathTracer();
        int count = points.size();
        if(count < 4)
        {
            return;
        }
        Point p1 = points.get(0);
        tempTracer.moveTo(p1.x, p1.y);
        int i = 1;
        int iEnd = count;
        int offset = 2;
        if(!loop)
        {
            // Dropping the last three indices leaves out the final segment. With 7 points iEnd
            // becomes 4, so only cubic(points[1], points[2], mid(points[2], points[4])) is drawn
            // and the path stops at that midpoint.
            iEnd -= 3;
        }
        for(; i < iEnd; i += 3)
        {
            if(i + offset + 1 < count)
            {
                p1 = points.get(i);
                Point p2 = points.get(i + 1);
                Point p4 = points.get(i + 1 + offset);
                Line line1 = new Line(p2, p4);
                Point p3 = line1.getCenter();
                tempTracer.cubicTo(p1.x, p1.y, p2.x, p2.y, p3.x, p3.y);
            } else
            {
                if(i + offset < count)
                {
                    p1 = points.get(i);
                    Point p2 = points.get(i + 1);
                    Point p3 = points.get(i + offset);
                    tempTracer.cubicTo(p1.x, p1.y, p2.x, p2.y, p3.x, p3.y);
                }
                //We are at the last point, so we are done
                else
                {
                    tracer.set(tempTracer);
                    return;
                }
            }
        }
        tracer.set(tempTracer);
    }

    /**
     * It returns early for fewer than 7 points or a steps value below 1. It needs startN + 3
     * points before it starts cutting off early segments.
     */
    public void cubicSmoothSpecial(List<Point> points, PathTracer tracer, int steps)
    {
        PathTracer tempTracer = new PathTracer();
        Point p1, p2, p3, p4;
        int count = points.size();
        if(count < 7 || steps < 1)
        {
            return;
        }
        //Only the last steps segments are drawn once there are enough points
        int startI = 0;
        int startN;
        startN = 4 + (steps - 1) * 3;
        if(count < startN + 3)
        {
            p1 = points.get(startI);
            tempTracer.moveTo(p1.x, p1.y);
        } else
        {
            // startI always works out to a multiple of 3, which is where a segment ends. With
            // steps 1 and 10 points: startN is 4 and (10 - 2) % 3 is 2, so startI = 10 - 4 - 2 - 1
            // = 3; the path moves to points[3] and draws only the segment for i = 4.
            startI = count - startN - ((count - 2) % 3) - 1;
            p1 = points.get(startI);
            tempTracer.moveTo(p1.x, p1.y);
        }

        for(int i = 1; i < count; i += 3)
        {
            if(i + 3 < count)
            {
                p1 = points.get(i);
                p2 = points.get(i + 1);
                p3 = points.get(i + 2);
                p4 = points.get(i + 3);
                Line line1 = new Line(p2, p4);
                // points[i + 2] is overwritten with the midpoint for every i, including segments
                // before startI that are not drawn; points[startI] has already been moved this way
                // by the time it is drawn.
                p3.x = line1.getCenter().x;
                p3.y = line1.getCenter().y;
                if(i >= startI)
                {
                    tempTracer.cubicTo(p1.x, p1.y, p2.x, p2.y, p3.x, p3.y);
                }
            } else
            {
                break; //We are at the end of the points, so we are done
            }
        }
        tracer.set(tempTracer);
    }

    /**
     * Returns the same list object unchanged.
     */
    public List<Point> catmullPopulate(List<Point> points, int steps)
    {
        return points;
    }

    /**
     * For 0 to 4 points it draws directly: nothing (tracer untouched), a bare moveTo, a line, a
     * quad or one cubic. Larger inputs are split into midpoint-joined cubics and then a tail
     * chosen by (count + 1) % 3.
     */
    public static void smooth(List<Point> points, PathTracer tracer)
    {
        PathTracer tempTracer = new PathTracer();
        Point p1, p2, p3, p4;
        int count = points.size();

        if(count == 0)
        {
            return;
        }

        p1 = points.get(0);
        tempTracer.moveTo(p1.x, p1.y);

        if(count == 1)
        {
            tracer.set(tempTracer);
            return;
        }
        else if(count == 2)
        {
            p1 = points.get(1);
            tempTracer.lineTo(p1.x, p1.y);
            tracer.set(tempTracer);
            return;
        }
        else if(count == 3)
        {
            p1 = points.get(1);
            p2 = points.get(2);
            tempTracer.quadTo(p1.x, p1.y, p2.x, p2.y);
            tracer.set(tempTracer);
            return;
        }
        else if(count == 4)
        {
            p1 = points.get(1);
            p2 = points.get(2);
            p3 = points.get(3);
            tempTracer.cubicTo(p1.x, p1.y, p2.x, p2.y, p3.x, p3.y);
            tracer.set(tempTracer);
            return;
        }
        // Example for 8 points: size 9, bezierCount 3, remCubic 0, loopamount 1. The loop draws
        // cubic(points[1], points[2], mid(points[2], points[4])); the remCubic 0 tail then draws
        // quad(ctrl points[4], end mid(points[4], points[6])) and quad(ctrl points[6], end
        // points[7]).
        int size = count + 1;
        int bezierCount = size / 3; //1 + 2 intermediate points per bezier point
        int remCubic = size % 3;
        int loopamount = bezierCount - 2;

        for(int i = 0; i < loopamount; i++)
        {
            int x = i * 3;
            p1 = points.get(x + 1);
            p2 = points.get(x + 2);
            p4 = points.get(x + 4);
            Line line1 = new Line(p2, p4);

            p3 = line1.getCenter();
            tempTracer.cubicTo(p1.x, p1.y, p2.x, p2.y, p3.x, p3.y);
        }

        if(remCubic == 0)
        {
            p1 = points.get(size - 5); //Control before final made point
            p2 = points.get(size - 3); //Final made point
            p3 = points.get(size - 2); //final point
            Line line = new Line(p1, p2);

            p4 = line.getCenter();
            tempTracer.quadTo(p1.x, p1.y, p4.x, p4.y);
            tempTracer.quadTo(p2.x, p2.y, p3.x, p3.y);
        } else if(remCubic == 1)
        {
            p1 = points.get(size - 6);//start
            p2 = points.get(size - 5);//control before final made point
            p3 = points.get(size - 3);//final made point
            p4 = points.get(size - 2);//final points
            Line line = new Line(p2, p3);

            Point end = line.getCenter();
            tempTracer.cubicTo(p1.x, p1.y, p2.x, p2.y, end.x, end.y);
            tempTracer.quadTo(p3.x, p3.y, p4.x, p4.y);
        } else if(remCubic == 2)
        {
            p1 = points.get(size - 7);//start
            p2 = points.get(size - 6);
            p3 = points.get(size - 4);//final made point
            Line line = new Line(p2, p3);
            Point end = line.getCenter();
            tempTracer.cubicTo(p1.x, p1.y, p2.x, p2.y, end.x, end.y);
            p1 = points.get(size - 4);
            p2 = points.get(size - 3);
            p3 = points.get(size - 2);
            tempTracer.cubicTo(p1.x, p1.y, p2.x, p2.y, p3.x, p3.y); //final control goes to final points
        }
        tracer.set(tempTracer);
    }

    /**
     * Same as quadSmooth with loop false.
     */
    public static void quadSmooth2(List<Point> points, PathTracer tracer)
    {
        quadSmooth(points, tracer, false);
    }

    /**
     * Odd-indexed points are quad controls and each segment ends at the midpoint between a control
     * and the control two places later; the even points in between are skipped and the input is
     * not modified. Two points give a single straight line.
     */
    public static void quadSmooth(List<Point> points, PathTracer tracer, boolean loop)
    {
        Line line;
        Path tempTracer = new Path();
        Point p1, p2, end;

        int count = points.size();
        if(count < 2)
        {
            return;
        }
        if(count == 2)
        {
            p1 = points.get(0);
            p2 = points.get(1);
            tempTracer.moveTo(p1.x, p1.y);
            tempTracer.lineTo(p2.x, p2.y);
        } else
        {
            p1 = points.get(0);
            tempTracer.moveTo(p1.x, p1.y);
        }
        int i = 1;
        int iEnd = count;
        int offset = 2;
        if(!loop)
        {
            // With loop false the final pair is left out. With 5 points iEnd is 3, so only
            // quad(ctrl points[1], end mid(points[1], points[3])) is drawn; with loop true,
            // quad(points[3], points[4]) is added.
            iEnd -= 2;
        }
        for(; i < iEnd; i += 2)
        {
            if(i + offset < count)
            {
                p1 = points.get(i);
                p2 = points.get(i + offset);
                line = new Line(p1, p2);
                end = line.getCenter();
                tempTracer.quadTo(p1.x, p1.y, end.x, end.y);
            } else if(i + offset - 1 < count)
            {
                p1 = points.get(i);
                p2 = points.get(i + offset - 1);
                tempTracer.quadTo(p1.x, p1.y, p2.x, p2.y);
            }
            //We are at the last point, so we are done
            else
            {
                tracer.set(tempTracer);
                return;
            }
        }
        tracer.set(tempTracer);
    }

    /**
     * Walks the same indices as quadSmooth(points, tracer, loop) but draws straight lines to each
     * control and to each midpoint, giving a polyline through the same positions.
     */
    public static void noSmooth(List<Point> points, PathTracer tracer, boolean loop)
    {
        Line line;
        Path tempTracer = new Path();
        Point p1, p2, end;

        int count = points.size();
        if(count < 2)
        {
            return;
        }
        if(count == 2)
        {
            p1 = points.get(0);
            p2 = points.get(1);
            tempTracer.moveTo(p1.x, p1.y);
            tempTracer.lineTo(p2.x, p2.y);
        } else
        {
            p1 = points.get(0);
            tempTracer.moveTo(p1.x, p1.y);
        }
        int i = 1;
        int iEnd = count;
        int offset = 2;
        if(!loop)
        {
            iEnd -= 2;
        }
        for(; i < iEnd; i += 2)
        {
            if(i + offset < count)
            {
                p1 = points.get(i);
                p2 = points.get(i + offset);
                line = new Line(p1, p2);
                end = line.getCenter();
                tempTracer.lineTo(p1.x, p1.y);
                tempTracer.lineTo(end.x, end.y);
            } else if(i + offset - 1 < count)
            {
                p1 = points.get(i);
                p2 = points.get(i + offset - 1);
                tempTracer.lineTo(p1.x, p1.y);
                tempTracer.lineTo(p2.x, p2.y);
            }
            //We are at the last point, so we are done
            else
            {
                tracer.set(tempTracer);
                return;
            }
        }
        tracer.set(tempTracer);
    }

    /**
     * Walks like quadSmooth(points, tracer, loop), but each segment ends at the foot of the
     * perpendicular from the skipped middle point onto the line between the two controls, instead
     * of at that line's midpoint.
     */
    public static void quadSmooth3(List<Point> plist, PathTracer tracer, boolean loop)
    {
        Line line;
        Point line1p2;
        PathTracer tempTracer = new PathTracer();
        Point p1, p2, p3, end;

        int count = plist.size();
        if(count < 2)
        {
            return;
        }
        if(count == 2)
        {
            p1 = plist.get(0);
            p2 = plist.get(1);
            tempTracer.moveTo(p1.x, p1.y);
            tempTracer.lineTo(p2.x, p2.y);
        } else
        {
            p1 = plist.get(0);
            tempTracer.moveTo(p1.x, p1.y);
        }
        int i = 1;
        int iEnd = count;
        int offset = 2;

        if(!loop)
        {
            iEnd -= 2;
        }
        for(; i < iEnd; i += 2)
        {
            if(i + offset < count)
            {
                p1 = plist.get(i);
                p3 = plist.get(i + 1);
                p2 = plist.get(i + offset);
                line = new Line(p1, p2);
                //Project the middle point perpendicularly onto the line between its neighbours
                double angle = line.getAngle() + Math.PI / 2;
                // A point 10 units along the normal gives a short line through p3 that is
                // perpendicular to the chord. Its intersection with the chord is the foot of the
                // perpendicular; when intersectsAt returns null, the chord midpoint is used
                // instead.
                line1p2 = new Point((float) (p3.x + Math.cos(angle) * 10.0), (float) (p3.y + 10.0 * Math.sin(angle)));
                line1p2 = new Line(p3, line1p2).intersectsAt(line);
                if(line1p2 == null)
                {
                    end = line.getCenter();
                } else
                {
                    Line line1 = new Line(p1, line1p2);
                    // This keeps the end point within 30 to 70 percent of the chord. Example: p1
                    // (0,0), p2 (10,0), middle point (1,5): the foot is (1,0) and the ratio 1/10
                    // is below 0.3, so the point at t 0.3 of the chord is used.
                    if(line1.getLength() / line.getLength() < .3f)
                    {
                        line1p2 = line.getPointAtT(.3f);
                    } else if(line1.getLength() / line.getLength() > .7f)
                    {
                        line1p2 = line.getPointAtT(.7f);
                    }
                    end = line1p2;
                }
                tempTracer.quadTo(p1.x, p1.y, end.x, end.y);
            } else if(i + offset - 1 < count)
            {
                p1 = plist.get(i);
                p2 = plist.get(i + offset - 1);
                tempTracer.quadTo(p1.x, p1.y, p2.x, p2.y);
            }
            //We are at the last point, so we are done
            else
            {
                tracer.set(tempTracer);
                return;
            }
        }
        tracer.set(tempTracer);
    }

    /**
     * Draws an interpolating spline that passes through every point, one cubic per consecutive
     * pair. It needs at least 2 points: with one point computeControlPoints gets a zero-length
     * array and a[0] throws.
     */
    public static void knotSmooth(List<Point> points, PathTracer tracer)
    {
        PathTracer tempTracer = new PathTracer();
        int length = points.size();
        float[] x = new float[length], y = new float[length];
        Point p1;
        for(int i = 0; i < points.size(); i++)
        {
            p1 = points.get(i);
            x[i] = p1.x;
            y[i] = p1.y;
        }

        List<float[]> xcp = computeControlPoints(x);
        List<float[]> ycp = computeControlPoints(y);
        tempTracer.moveTo(x[0], y[0]);
        float[] px1 = xcp.get(0);
        float[] py1 = ycp.get(0);
        float[] px2 = xcp.get(1);
        float[] py2 = ycp.get(1);
        for(int i = 0; i < length - 1; i++)
        {
            tempTracer.cubicTo(px1[i], py1[i], px2[i], py2[i], x[i + 1], y[i + 1]);
        }
        tracer.set(tempTracer);
    }

    //Uses every third point as a knot and leaves out the last populate knots
    public static void knotSmooth(List<Point> points, PathTracer tracer, int populate)
    {
        // Knots are points 0, 3, 6 and so on. With 10 points that gives knots 0, 3, 6 and 9; with
        // populate 1 the last knot is dropped and the spline runs through points 0, 3 and 6.
        PathTracer tempTracer = new PathTracer();
        Point p1;
        List<Point> topo = new ArrayList<>();
        for(int i = 0; i < points.size(); i += 3)
        {
            topo.add(points.get(i));
        }
        int length = topo.size();
        // Returns without touching the tracer unless at least 3 knots remain. A negative populate
        // makes length larger than topo, and topo.get then throws.
        if((length - populate) <= 2)
        {
            return;
        }
        length -= populate;
        float[] x = new float[length], y = new float[length];
        for(int i = 0; i < length; i++)
        {
            p1 = topo.get(i);
            x[i] = p1.x;
            y[i] = p1.y;
        }

        List<float[]> xcp = computeControlPoints(x);
        List<float[]> ycp = computeControlPoints(y);
        tempTracer.moveTo(x[0], y[0]);
        float[] px1 = xcp.get(0);
        float[] py1 = ycp.get(0);
        float[] px2 = xcp.get(1);
        float[] py2 = ycp.get(1);
        for(int i = 0; i < length - 1; i++)
        {
            tempTracer.cubicTo(px1[i], py1[i], px2[i], py2[i], x[i + 1], y[i + 1]);
        }
        tracer.set(tempTracer);
    }

    /**
     * Takes the knot values along one axis and returns two arrays, each of length K.length - 1:
     * the first and second control values of each cubic segment. It solves a tridiagonal system
     * with the Thomas algorithm, forward elimination then back substitution, and no pivoting. The
     * diagonals 2, 4 and 7 outweigh their neighbours, so the pivots stay nonzero. Worked example
     * for K = {0, 3, 6}: p1 = {1, 4} and p2 = {2, 5}, giving evenly spaced controls 0,1,2,3 and
     * 3,4,5,6.
     */
    public static List<float[]> computeControlPoints(float[] K)
    {
        int n = K.length - 1;
        float[] p1 = new float[n];
        float[] p2 = new float[n];

            /*tridiagonal system and rhs vector*/
        float[] a = new float[n];
        float[] b = new float[n];
        float[] c = new float[n];
        float[] r = new float[n];

            /*left most segment*/
        a[0] = 0;
        b[0] = 2;
        c[0] = 1;
        r[0] = K[0] + 2 * K[1];

            /*internal segments*/
        for(int i = 1; i < n - 1; i++)
        {
            a[i] = 1;
            b[i] = 4;
            c[i] = 1;
            r[i] = 4 * K[i] + 2 * K[i + 1];
        }

            /*right segment*/
        a[n - 1] = 2;
        b[n - 1] = 7;
        c[n - 1] = 0;
        r[n - 1] = 8 * K[n - 1] + K[n];

            /*solves Ax=b with the Thomas algorithm*/
        for(int i = 1; i < n; i++)
        {
            // Forward sweep: removes the sub-diagonal by overwriting b and r in place, so these
            // arrays no longer hold the original system afterwards.
            float m = a[i] / b[i - 1];
            b[i] = b[i] - m * c[i - 1];
            r[i] = r[i] - m * r[i - 1];
        }

        p1[n - 1] = r[n - 1] / b[n - 1];
        for(int i = n - 2; i >= 0; --i)
        {
            p1[i] = (r[i] - c[i] * p1[i + 1]) / b[i];
        }

            /*we have p1, now compute p2*/
        for(int i = 0; i < n - 1; i++)
        {
            // Setting p2[i] = 2K[i+1] - p1[i+1] puts each inner knot halfway between its
            // neighbouring controls, so the tangent is continuous at every knot.
            p2[i] = 2 * K[i + 1] - p1[i + 1];
        }

        p2[n - 1] = 0.5f * (K[n] + p1[n - 1]);

        List<float[]> result = new ArrayList<>();
        result.add(p1);
        result.add(p2);
        return result;
    }

    /**
     * Puts two extra control points around each interior point, offset along the direction from
     * its previous neighbour to its next neighbour. Each offset is 10 percent of the adjoining
     * segment's length, backwards before the point and forwards after it. Output is [first, c,
     * point, c, ..., last], so n input points give 3n - 4 outputs; fewer than 3 points return the
     * same list.
     */
    protected static List<Point> getPnPoints(List<Point> points)
    {
        if(points.size() < 3)
        {
            return points;
        }

        List<Point> result = new ArrayList<>();
        final float tightness = .1f;

        result.add(points.get(0));
        Point start, mid, end, p1, p2;
        Line line1, line2;
        float angle, stemp, etemp;

        for(int i = 0; i < points.size() - 1; i++)
        {
            if(i + 2 < points.size())
            {
                start = points.get(i);
                mid = points.get(i + 1);
                end = points.get(i + 2);

                line1 = new Line(start, mid);
                line2 = new Line(mid, end);
                angle = new Line(start, end).getAngle();

                stemp = line1.getLength() * tightness;
                etemp = line2.getLength() * tightness;

                // Adding PI to the angle reverses the direction, so p1 lies behind mid and p2 lies
                // ahead of it on one straight tangent.
                p1 = new Point((float) (mid.x + stemp * Math.cos(angle + Math.PI)), (float) (mid.y + stemp * Math.sin(angle + Math.PI)));
                p2 = new Point((float) (mid.x + etemp * Math.cos(angle)), (float) (mid.y + etemp * Math.sin(angle)));

                result.add(p1);
                result.add(mid);
                result.add(p2);
            }
        }
        result.add(points.get(points.size() - 1));
        return result;
    }

    /**
     * Draws a polyline through every point in order. Unlike the other methods, an empty list still
     * calls set, which leaves the tracer holding an empty path.
     */
    public static void linear(List<Point> seg, PathTracer tracer)
    {
        PathTracer temptrace = new PathTracer();
        Point p1;
        for(int i = 0; i < seg.size(); i++)
        {
            p1 = seg.get(i);
            if(i == 0)
            {
                temptrace.moveTo(p1.x, p1.y);
            } else
            {
                temptrace.lineTo(p1.x, p1.y);
            }
        }
        tracer.set(temptrace);
    }

}

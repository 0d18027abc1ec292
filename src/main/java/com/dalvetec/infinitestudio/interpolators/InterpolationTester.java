/*
 * Two static utilities for interpolators: draw plots one on an Android Canvas, and
 * createInterpolatorFromString rebuilds one from the colon-separated text the save methods write.
 * draw samples the curve twice, first to find its value range and then to render it scaled so that
 * range fills the canvas height.
 */
package com.dalvetec.infinitestudio.interpolators;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

public class InterpolationTester {

    public static void draw(Canvas canvas, Interpolator i) {
        canvas.drawColor(Color.WHITE);
        int w = canvas.getWidth();
        int h = canvas.getHeight();

        // min and max start at 0, so the measured range always includes zero and the zero line
        // stays on screen.
        float min = 0;
        float max = 0;
        // Each pixel column is one time step: current runs from 0 to w - 1 over a total of w.
        for(int ii = 0; ii < w; ii++) {
            float value = i.interpolate(h, ii, w);
            if(value < min) min = value;
            if(value > max) max = value;
        }

        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStrokeWidth(2f);

        Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setColor(Color.LTGRAY);
        gridPaint.setDither(true);
        gridPaint.setPathEffect(new DashPathEffect(new float[] {
                5f, 5f, 5f, 5f
        }, 1f));
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(2f);

        // This fits the curve to the canvas only if output scales linearly with the height
        // argument. With min -h/2 and max h, scaledMax is 2/3, newHeight is 2h/3 and zeroLoc is
        // 2h/3, so re-sampled values from -h/3 to 2h/3 land between y = h and y = 0.
        float scaledMax = h / (max - min);
        float newHeight = h * scaledMax;
        float zeroLoc = h - -(scaledMax * min);
        // Dashed guides mark the output value 0 and the value newHeight.
        canvas.drawLine(0, zeroLoc, w, zeroLoc, gridPaint);
        canvas.drawLine(0, zeroLoc - newHeight, w, zeroLoc-newHeight, gridPaint);

        // Joins the samples at consecutive columns with w - 1 segments; values are subtracted from
        // zeroLoc because canvas y grows downward.
        for(int ii = 0; ii < w - 1; ii++) {

            float x1 = ii;
            float y1 = zeroLoc - i.interpolate(newHeight, x1, w);
            float x2 = ii + 1;
            float y2 = zeroLoc - i.interpolate(newHeight, x2, w);

            canvas.drawLine(x1, y1, x2, y2, linePaint);

        }

    }

    public static Interpolator createInterpolatorFromString(String string) {
        // Field layout: 0 is the type code matching getType, 1 the reverse flag, 2 the delay, 3
        // the premature-arrival fraction, and 4 onward are type-specific. Fewer than four fields
        // throws ArrayIndexOutOfBoundsException and bad numbers throw NumberFormatException.
        // Boolean.valueOf reads anything but "true" (ignoring case) as false.
        String[] split = string.split(":");
        int type = Integer.valueOf(split[0]);
        boolean reverse = Boolean.valueOf(split[1]);
        float delay = Float.valueOf(split[2]);
        float prematureArrival = Float.valueOf(split[3]);

        // Each case builds a fresh instance. For the classes shown, reverse() toggles a flag that
        // starts false, so calling it once restores a saved true. Types 1, 2, 5–9 and 11–13 also
        // parse field 4 as their constructor argument.
        switch(type) {
            case 0 : if(reverse) return new LinearInterpolator().setDelay(delay).setPrematureArrival(prematureArrival).reverse();
                return new LinearInterpolator().setDelay(delay).setPrematureArrival(prematureArrival);
            case 1 : if(reverse) return new AccelInterpolator(Float.valueOf(split[4])).setDelay(delay).setPrematureArrival(prematureArrival).reverse();
                return new AccelInterpolator(Float.valueOf(split[4])).setDelay(delay).setPrematureArrival(prematureArrival);
            case 2 : if(reverse) return new DecelInterpolator(Float.valueOf(split[4])).setDelay(delay).setPrematureArrival(prematureArrival).reverse();
                return new DecelInterpolator(Float.valueOf(split[4])).setDelay(delay).setPrematureArrival(prematureArrival);
            case 3 : if(reverse) return new SmoothAccelInterpolator().setDelay(delay).setPrematureArrival(prematureArrival).reverse();
                return new SmoothAccelInterpolator().setDelay(delay).setPrematureArrival(prematureArrival);
            case 4 : if(reverse) return new SmoothDecelInterpolator().setDelay(delay).setPrematureArrival(prematureArrival).reverse();
                return new SmoothDecelInterpolator().setDelay(delay).setPrematureArrival(prematureArrival);
            case 5 : if(reverse) return new AccelDecelInterpolator(Float.valueOf(split[4])).setDelay(delay).setPrematureArrival(prematureArrival).reverse();
                return new AccelDecelInterpolator(Float.valueOf(split[4])).setDelay(delay).setPrematureArrival(prematureArrival);
            case 6 : if(reverse) return new DecelAccelInterpolator(Float.valueOf(split[4])).setDelay(delay).setPrematureArrival(prematureArrival).reverse();
                return new DecelAccelInterpolator(Float.valueOf(split[4])).setDelay(delay).setPrematureArrival(prematureArrival);
            case 7 : if(reverse) return new AnticipateInterpolator(Float.valueOf(split[4])).setDelay(delay).setPrematureArrival(prematureArrival).reverse();
                return new AnticipateInterpolator(Float.valueOf(split[4])).setDelay(delay).setPrematureArrival(prematureArrival);
            case 8 : if(reverse) return new OvershootInterpolator(Float.valueOf(split[4])).setDelay(delay).setPrematureArrival(prematureArrival).reverse();
                return new OvershootInterpolator(Float.valueOf(split[4])).setDelay(delay).setPrematureArrival(prematureArrival);
            case 9 : if(reverse) return new CircleInterpolator(Float.valueOf(split[4])).setDelay(delay).setPrematureArrival(prematureArrival).reverse();
                return new CircleInterpolator(Float.valueOf(split[4])).setDelay(delay).setPrematureArrival(prematureArrival);
            case 10 : if(reverse) return new BoomerangInterpolator().setDelay(delay).setPrematureArrival(prematureArrival).reverse();
                return new BoomerangInterpolator().setDelay(delay).setPrematureArrival(prematureArrival);
            case 11 : if(reverse) return new RubberbandInterpolator(Float.valueOf(split[4])).setDelay(delay).setPrematureArrival(prematureArrival).reverse();
                return new RubberbandInterpolator(Float.valueOf(split[4])).setDelay(delay).setPrematureArrival(prematureArrival);
            case 12 : if(reverse) return new RubberbandInInterpolator(Float.valueOf(split[4])).setDelay(delay).setPrematureArrival(prematureArrival).reverse();
                return new RubberbandInInterpolator(Float.valueOf(split[4])).setDelay(delay).setPrematureArrival(prematureArrival);
            case 13 : if(reverse) return new RubberbandOutInterpolator(Float.valueOf(split[4])).setDelay(delay).setPrematureArrival(prematureArrival).reverse();
                return new RubberbandOutInterpolator(Float.valueOf(split[4])).setDelay(delay).setPrematureArrival(prematureArrival);
            case 14 :
                // the remaining fields describe the wrapped interpolator
                String interName = "";
                for(int ii = 4; ii < split.length; ii++) {
                    interName += split[ii];
                    if(ii != split.length - 1) interName += ":";
                }

                if(reverse) return new MirrorInterpolator(createInterpolatorFromString(interName)).setDelay(delay).setPrematureArrival(prematureArrival).reverse();
            return new MirrorInterpolator(createInterpolatorFromString(interName)).setDelay(delay).setPrematureArrival(prematureArrival);
        }

        // Unknown type codes fall out of the switch and yield null.
        return null;

    }

}

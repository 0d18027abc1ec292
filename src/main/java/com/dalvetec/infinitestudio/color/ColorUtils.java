/*
 * Static color helpers on packed Android ARGB ints: conversions to and from HSV, HSL, CMYK and
 * normalized float arrays, luma-based contrast, channel-wise blending and random colors. The class
 * has no fields, so no method keeps state between calls. Most helpers unpack channels with
 * Color.red, green and blue, work in 0–1 floats, and repack with Color.rgb or Color.argb.
 */
package com.dalvetec.infinitestudio.color;

import android.graphics.Color;

public class ColorUtils {

    /**
     * Hue in degrees, [0, 360), taken from Android's HSV conversion.
     */
    public static float getHue(int color){
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return hsv[0];
    }

    /**
     * Plain mean of the three channels scaled to [0, 1], not a weighted luma; alpha is ignored.
     */
    public static float getBrightness(int color){
        return (Color.red(color) + Color.green(color) + Color.blue(color)) / 3f / 255f;
    }

    public static int transformColor(int color, float h, float s, float b){
        float[] hsb = new float[3];
        Color.colorToHSV(color, hsb);
        // Hue is in degrees. A result outside [0, 360) wraps once by 360. Saturation and value are
        // clamped to [0, 1].
        hsb[0] = (float)(hsb[0] + h);
        // For hue 350 and h = 30 the sum 380 wraps to 20.
        if(hsb[0] < 0){
            hsb[0] = hsb[0] + 360f;
        } else if(hsb[0] >= 360f){
            hsb[0] = hsb[0] - 360f;
        }
        hsb[1] = hsb[1] + s;
        if(hsb[1] > 1){
            hsb[1] = 1f;
        }
        if(hsb[1] < 0){
            hsb[1] = 0f;
        }
        hsb[2] = hsb[2] + b;
        if(hsb[2] > 1f){
            hsb[2] = 1f;
        }
        if(hsb[2] < 0){
            hsb[2] = 0f;
        }
        return Color.HSVToColor(hsb);
    }

    /**
     * Writes c, m, y, k in [0, 1] into dest[0..3], so dest needs at least four slots. Pure red
     * (255, 0, 0) gives k 0, c 0, m 1, y 1.
     */
    public static void colorToCMYK(int color, float[] dest){

        float r = Color.red(color) / 255.f;
        float g = Color.green(color) / 255.f;
        float b = Color.blue(color) / 255.f;

        // k aka black
        float k = 1 - Math.max(r, Math.max(g, b));

        // c aka cyan
        float c = k == 1 ? 0 : (1 - r - k) / (1 - k);

        // m aka magenta
        float m = k == 1 ? 0 : (1 - g - k) / (1 - k);

        // y aka yellow
        float y = k == 1 ? 0 : (1 - b - k) / (1 - k);

        // The k == 1 guards above cover pure black, where 1 - k is zero and the division would
        // yield NaN.
        dest[0] = c;
        dest[1] = m;
        dest[2] = y;
        dest[3] = k;
    }

    /**
     * Inverse of colorToCMYK, with the local k holding 1 - K; channels are truncated, not rounded.
     * (0, 1, 1, 0) gives (255, 0, 0).
     */
    public static int colorFromCMYK(float[] cmyk){
        //cmy to rgb
        float c = cmyk[0];
        float m = cmyk[1];
        float y = cmyk[2];
        float k = 1-cmyk[3];
        int r = (int) ((1-c)*255*k);
        int g = (int) ((1-m)*255*k);
        int b = (int) ((1-y)*255*k);
        int color = Color.rgb(r,g,b);
        return color;
    }

    /**
     * Weighted sum of the raw channels with weights totalling 1, so the result lies in [0, 1], and
     * green counts most.
     */
    static float calculateXyzLuma(int color) {
        return (0.2126f * Color.red(color) + 0.7152f * Color.green(color) +
                0.0722f * Color.blue(color)) / 255;
    }

    /**
     * Absolute luma difference, from 0 for equal luma up to 1 for black against white.
     */
    static float calculateContrast(int a, int b) {
        return Math.abs(calculateXyzLuma(a) - calculateXyzLuma(b));
    }

    /**
     * Produces hue in degrees [0, 360) plus saturation and lightness in [0, 1], written to
     * hsl[0..2].
     */
    static void RGBtoHSL(int r, int g, int b, float[] hsl){
        float R = r/255.f;
        float G = g/255.f;
        float B = b/255.f;

        float fmax = Math.max(R,Math.max(G,B));
        float fmin = Math.min(R,Math.min(G,B));

        float delta = fmax - fmin;

        float luminance = (fmax + fmin)/2.0f; //Lightness

        float hue = 0;
        float saturation = 0;
        // Grays have delta 0, so handling them here avoids dividing by delta. The saturation
        // denominator is zero only at lightness 0 or 1, which only grays reach.
        if(fmax == fmin){
            //grays
            hue = 0;
            saturation = 0;
        } else {
            if(fmax == R){
                // Java's % keeps the sign of the dividend, so adding 6 and taking % 6 again lifts
                // a negative sector into [0, 6). For R 1, G 0, B 0.5 this turns -0.5 into 5.5,
                // giving hue 330.
                hue = (((G-B)/delta) % 6 + 6) % 6;
            } else if(fmax == G){
                hue = 2 + (B - R)/delta;
            } else{
                hue = 4 + (R - G)/delta;
            }
            saturation = delta/(1-Math.abs(2*luminance - 1));
        }

        hue *= 60;
        hue %= 360;

        hsl[0] = hue;
        hsl[1] = saturation;
        hsl[2] = luminance;

    }

    /**
     * Expects hue in degrees and saturation and lightness in [0, 1]. C is the chroma, X the middle
     * component and m the offset added to all three. For H 120, S 1, L 0.5 this gives C 1, X 0, m
     * 0 and sector 2, so pure green.
     */
    static int HSLtoRGB(float[] hsb){

        float H = hsb[0];
        float S = hsb[1];
        float L = hsb[2];

        float C = (1-Math.abs((2*L) - 1))*S;
        float m = L - (.5f*C);
        float X = C*(1-Math.abs((H/60)%2 - 1));

        float R = 0;
        float G = 0;
        float B = 0;

        // The cast binds to H, so this is integer division of the truncated hue; case 6 covers H
        // equal to 360 and maps it like sector 5, giving red.
        switch((int)H/60){
            case 0:
                R = C+m;
                G = X+m;
                B = 0+m;
                break;
            case 1:
                R = X+m;
                G = C+m;
                B = 0+m;
                break;
            case 2:
                R = 0+m;
                G = C+m;
                B = X+m;
                break;
            case 3:
                R = 0+m;
                G = X+m;
                B = C+m;
                break;
            case 4:
                R = X+m;
                G = 0+m;
                B = C+m;
                break;
            case 5:
                R = C+m;
                G = 0+m;
                B = X+m;
                break;
            case 6:
                R = C+m;
                G = 0+m;
                B = X+m;
                break;
        }

        R *= 255;
        G *= 255;
        B *= 255;

        // Rounding and clamping stop float error from producing a channel outside 0–255.
        return Color.rgb(Math.max(0, Math.min(255, Math.round(R))), Math.max(0, Math.min(255, Math.round(G))), Math.max(0, Math.min(255, Math.round(B))));

    }

    /**
     * Returns a blend between {@code color1} and {@code color2} at the ratio given
     * by {@code ratio}, where 0 &lt;= ratio &lt;= 1 and 0 means color1 and 1 means color2.
     */
    public static int interpolate(int color1, int color2, float ratio) {
        return Color.argb(interpolateChannel(Color.alpha(color1), Color.alpha(color2), ratio),
                interpolateChannel(Color.red(color1), Color.red(color2), ratio),
                interpolateChannel(Color.green(color1), Color.green(color2), ratio),
                interpolateChannel(Color.blue(color1), Color.blue(color2), ratio));
    }

    /**
     * Truncates toward zero rather than rounding: 0 to 255 at ratio 0.5 gives 127.
     */
    public static int interpolateChannel(int channel1, int channel2, float ratio) {
        return (int) (channel1 + ratio * (channel2 - channel1));
    }

    /**
     * Alpha first, then red, green and blue, each divided by 255 into [0, 1].
     */
    public static float[] getARGBArray(int color){
        float[] colorARGB = {
                Color.alpha(color)/255f,
                Color.red(color)/255f,
                Color.green(color)/255f,
                Color.blue(color)/255f
        };
        return colorARGB;
    }

    /**
     * Three entries are read as opaque RGB and four as ARGB with alpha first, matching
     * getARGBArray; any other length yields white. Values are scaled by 255 and truncated.
     */
    public static int getARGBInt(float[] jColorGl){
        if(jColorGl.length == 3) {
            return Color.rgb(
                    (int) (jColorGl[0] * 255),
                    (int) (jColorGl[1] * 255),
                    (int) (jColorGl[2] * 255)
            );
        } else if(jColorGl.length == 4) {
            return Color.argb(
                    (int) (jColorGl[0] * 255),
                    (int) (jColorGl[1] * 255),
                    (int) (jColorGl[2] * 255),
                    (int) (jColorGl[3] * 255)
            );
        }
        return Color.WHITE;
    }

    public static int getTransparentColor(int color, int alpha){
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    public static int getOpaqueColor(int color){
        return Color.rgb(Color.red(color), Color.green(color), Color.blue(color));
    }

    public static float getSaturation(int color){
        return 0f;
    }


    public static int getRandomRGB(){
        return Color.argb(255, (int)(Math.random()*255),(int)(Math.random()*255),(int)(Math.random()*255));
    }

    public static int getRandomARGB(){
        return Color.argb((int)(Math.random()*255),(int)(Math.random()*255),(int)(Math.random()*255),(int)(Math.random()*255));
    }

}

/*
 * Evens out the brightness of a palette. A color's perceived brightness is the square root of a
 * weighted sum of its squared channels. The palette's mean brightness becomes the target, and
 * every color is scaled toward it while its channel proportions and alpha are kept.
 */
package com.dalvetec.infinitestudio.color;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class ColorHarmonizer {

    /**
     * Channel weights for perceived brightness. They sum to 1, so white measures 1 and black
     * measures 0.
     */
    private static final float PERCEIVED_RED = 0.3f;
    private static final float PERCEIVED_GREEN = 0.59f;
    private static final float PERCEIVED_BLUE = 0.11f;

    public static float getGammaFromColor(int color){
        double r2 = PERCEIVED_RED * Math.pow(((float) Color.red(color)) / 255f, 2f);
        double g2 = PERCEIVED_GREEN * Math.pow(((float) Color.green(color)) / 255f, 2f);
        double b2 = PERCEIVED_BLUE * Math.pow(((float) Color.blue(color)) / 255f, 2f);
        return (float)Math.sqrt(r2 + g2 + b2);
    }

    public static int getHarmonizedColorFromGamma(int color, float gamma){
        double r2 = PERCEIVED_RED * Math.pow(((float) Color.red(color)) / 255f, 2f);
        double g2 = PERCEIVED_GREEN * Math.pow(((float) Color.green(color)) / 255f, 2f);
        double b2 = PERCEIVED_BLUE * Math.pow(((float) Color.blue(color)) / 255f, 2f);
        double other = Math.pow(gamma, 2f);
        // Scaling every channel by c scales the brightness by c, so c is the target divided by the
        // current brightness. For pure red, brightness is about 0.548; a target of 0.274 gives c =
        // 0.5, and red becomes 127 after truncation.
        float c = (float)Math.sqrt(other / (r2 + g2 + b2));

        int r = (int)(c * Color.red(color));
        int g = (int)(c * Color.green(color));
        int b = (int)(c * Color.blue(color));
        if(r < 0) r = 0;
        if(r > 255) r = 255;
        if(g < 0) g = 0;
        if(g > 255) g = 255;
        if(b < 0) b = 0;
        if(b > 255) b = 255;
        return Color.argb(Color.alpha(color), r, g, b);
    }

    public static List<Integer> harmonizeColors(List<Integer> colors){
        if(colors.isEmpty()) return colors;
        List<Integer> colors2 = new ArrayList<>();
        float totalGamma = 0f;
        for(Integer color : colors){
            totalGamma += getGammaFromColor(color);
        }
        float avgGamma = totalGamma / colors.size();
        for(int i = 0; i < colors.size(); i++){
            colors2.add(getHarmonizedColorFromGamma(colors.get(i), avgGamma));
        }
        return colors2;
    }

}

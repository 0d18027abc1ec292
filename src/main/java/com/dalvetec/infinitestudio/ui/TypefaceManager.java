package com.dalvetec.infinitestudio.ui;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads typefaces from the app's assets once and keeps them. A bare file name is looked up in
 * the fonts folder of the assets, where the font strip keeps them too. A font that is not in
 * the assets gives the default typeface.
 */
public class TypefaceManager {

    private static final Map<String, Typeface> typefaces = new HashMap<>();

    public static Typeface getTypeface(Context context, String asset) {
        synchronized (typefaces) {
            Typeface typeface = typefaces.get(asset);
            if (typeface == null) {
                try {
                    String path = asset.indexOf('/') < 0 ? "fonts/" + asset : asset;
                    typeface = Typeface.createFromAsset(context.getAssets(), path);
                } catch (RuntimeException e) {
                    typeface = Typeface.DEFAULT;
                }
                typefaces.put(asset, typeface);
            }
            return typeface;
        }
    }
}

package com.dalvetec.design;

import android.graphics.BitmapShader;

import java.util.HashMap;
import java.util.Map;

/** The shaders of the image and pattern paints, kept by their source so objects can share them. */
public class BitmapShaderCache {

	public static final Map<String, BitmapShader> shaders = new HashMap<String, BitmapShader>();

	public static void clear() {
		shaders.clear();
	}
}

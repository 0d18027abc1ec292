package com.dalvetec.infinitestudio.image.svg;

import com.dalvetec.infinitestudio.sketchbook.Layer;

import java.util.ArrayList;

/**
 * A parsed SVG: layers holding the drawn shapes as Strokes.
 */
public class SVG {

	public ArrayList<Layer> layers = new ArrayList<Layer>();

}

package com.dalvetec.infinitestudio.image.svg;

/**
 * One entry of an SVG &lt;defs&gt; section (a gradient, a pattern ...) as SVG text.
 */
public class SVGDef {

	public String text;

}

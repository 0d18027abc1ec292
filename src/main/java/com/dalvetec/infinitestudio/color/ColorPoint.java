/*
 * A Point carrying a four-float color and a weight f that orders points by weight. It formats its
 * color as a GLSL vec4 literal, with the last three components multiplied by the first, which is
 * moved to the end.
 */
package com.dalvetec.infinitestudio.color;

import com.dalvetec.infinitestudio.geometry.Point;

public class ColorPoint extends Point implements Comparable<ColorPoint>{

    public float[] color = new float[4];
	public float f;

    public ColorPoint(){
        super(0,0);
    }

	public ColorPoint(float x, float y, float weight, float[] color){
		super(x,y);
		this.color = color;
		this.f = weight;
	}

	public ColorPoint(float weight, float[] color){
		super(0,0);
		this.color = color;
		this.f = weight;
	}

	public String getVec4(){
		return "vec4(" + (color[1]*color[0]) +", " + (color[2]*color[0]) + ", " + (color[3]*color[0]) + ", " + color[0] + ")";
	}

	@Override
	public int compareTo(ColorPoint o) {
		// Scaling by 1e6 before truncating to int makes weights differing by less than 1e-6
		// compare equal.
		return (int) ((f * 1000000f) - (1000000f * o.f));
	}

}

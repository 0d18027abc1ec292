package com.dalvetec.design.brushes.settings;

import com.dalvetec.infinitestudio.sketchbook.DynamicValue;

/**
 * A brush's response to the pen: whether pressure changes the width, and the curve that turns
 * pressure into a width factor.
 */
public class DynamicsSettings {

	public boolean pressure = true;
	public DynamicValue size = new DynamicValue();

	public DynamicsSettings() {
		size.setInterpolationMethod(DynamicValue.EXPONENTIAL);
		size.setInterpolationCurve(0.8f);
	}
}

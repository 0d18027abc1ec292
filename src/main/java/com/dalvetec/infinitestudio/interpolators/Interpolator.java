package com.dalvetec.infinitestudio.interpolators;

import java.io.BufferedWriter;
import java.io.IOException;

/**
 * Maps a step i of steps onto 0..range. The fluent setters return the interpolator itself so a
 * caller can chain them after the constructor.
 */
public interface Interpolator {

	float interpolate(float range, float current, float duration);

	Interpolator setDelay(float delay);

	Interpolator setPrematureArrival(float arrivalTime);

	Interpolator loop(int loops);

	Interpolator reverse();

	Interpolator setTransform(Interpolator transform);

	Interpolator getTransform();

	int getType();

	void save(BufferedWriter out) throws IOException;

}

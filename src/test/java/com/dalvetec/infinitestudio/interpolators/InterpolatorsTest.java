/*
 * Checks that interpolators map a step within a number of steps onto a value between 0 and a
 * range, and that each one survives being saved as text and rebuilt through InterpolationTester.
 * Each test calls interpolate with the range, the step and the total, and compares the result with
 * values worked out by hand.
 */
package com.dalvetec.infinitestudio.interpolators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedWriter;
import java.io.StringWriter;

@RunWith(RobolectricTestRunner.class)
public class InterpolatorsTest {

	/**
	 * Saves the interpolator through a buffered writer over a string, then rebuilds it from that
	 * text. The flush is needed because buffered text only reaches the StringWriter when flushed,
	 * so without it toString could miss the saved data.
	 */
	private static Interpolator reload(Interpolator i) throws Exception {
		StringWriter s = new StringWriter();
		BufferedWriter w = new BufferedWriter(s);
		i.save(w);
		w.flush();
		return InterpolationTester.createInterpolatorFromString(s.toString());
	}

	@Test
	public void easingCurvesRunFromZeroToRangeAndSurviveSaving() throws Exception {
		Interpolator[] all = { new AccelInterpolator(2), new AccelDecelInterpolator(4),
				new AnticipateInterpolator(2), new SmoothDecelInterpolator() };
		for (Interpolator i : all) {
			Interpolator back = reload(i);
			assertEquals(i.getClass(), back.getClass());
			assertEquals(0, back.interpolate(100, 0, 20), 1e-3f);
			assertEquals(100, back.interpolate(100, 20, 20), 1e-3f);
			// A mid-run step that is neither end shows that parameters such as the exponent came
			// back with the class, not just the shape of the ends.
			assertEquals(i.interpolate(100, 7, 20), back.interpolate(100, 7, 20), 1e-3f);
		}
		// accel lags the straight line, smooth decel leads it, anticipate dips below 0 first
		assertEquals(100 / 27f, new AccelInterpolator(2).interpolate(100, 1, 3), 1e-3f);
		// Halfway through (step 10 of 20), a curve that leads the straight line is already past
		// half the range of 100.
		assertTrue(new SmoothDecelInterpolator().interpolate(100, 10, 20) > 50);
		assertTrue(new AnticipateInterpolator(2).interpolate(100, 4, 20) < 0);
		assertEquals(50, new AccelDecelInterpolator(4).interpolate(100, 10, 20), 1e-3f);
	}

	@Test
	public void boomerangComesBackAndReverseMirrors() throws Exception {
		Interpolator b = reload(new BoomerangInterpolator());
		assertEquals(0, b.interpolate(100, 0, 20), 1e-3f);
		// The boomerang reaches the full range at the midpoint and returns to 0 at the last step.
		assertEquals(100, b.interpolate(100, 10, 20), 1e-3f);
		assertEquals(0, b.interpolate(100, 20, 20), 1e-3f);

		// The reversed curve runs from the range down to 0, and reversing survives the save and
		// reload.
		Interpolator r = reload(new AccelInterpolator(1).reverse());
		assertEquals(100, r.interpolate(100, 0, 20), 1e-3f);
		assertEquals(0, r.interpolate(100, 20, 20), 1e-3f);
	}

	@Test
	public void delayAndPrematureArrivalShiftTheEnds() {
		// With 20 steps, a delay of 0.25 holds the value at 0 up to step 5, and arrival at 0.75
		// holds it at 100 from step 15. Step 10 is halfway through that window (t = 0.5), and the
		// expected 25 is 100 × 0.5².
		Interpolator i = new AccelInterpolator(1).setDelay(0.25f).setPrematureArrival(0.75f);
		assertEquals(0, i.interpolate(100, 5, 20), 1e-3f);
		assertEquals(25, i.interpolate(100, 10, 20), 1e-3f);
		assertEquals(100, i.interpolate(100, 15, 20), 1e-3f);
		assertEquals(100, i.interpolate(100, 19, 20), 1e-3f);
	}

}

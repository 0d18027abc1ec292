/*
 * Builds a closed outline around a stroke's sample points. Its width comes from a Profile curve,
 * or from a decelerating interpolator over the taper distance when profile is null, and is then
 * scaled by the stroke's WidthProfile. getPath calls newTaper, which stores each point's
 * normalised arc-length position in its pressure field, offsets the points to both sides and adds
 * control points at each end. The joined outline then goes to PathSimplifier or to newSmooth,
 * which fits cubic curves through it. Calligraphy mode replaces each local direction with a fixed
 * pen angle, and the settings panel changes this object's fields in place.
 */
package com.dalvetec.design.pathstyles;

import android.app.Activity;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvetec.design.Profile;
import com.dalvetec.design.geom.APath;
import com.dalvetec.design.geom.PathSimplifier;
import com.dalvetec.design.profiles.WidthProfile;
import com.dalvetec.design.shapes.Constructor;
import com.dalvetec.design.ui.BrushPreviewView;
import com.dalvetec.design.ui.ProfileEditorView;
import com.dalvetec.design.ui.ProfileView;
import com.dalvetec.idfree.R;
import com.dalvetec.infinitestudio.CustomDialog;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.interpolators.DecelInterpolator;
import com.dalvetec.infinitestudio.interpolators.Interpolator;
import com.dalvetec.infinitestudio.ui.CustomSeekBar;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.ui.UIManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TaperedPathStyle extends PathStyle {

	public static final String JSON_TAPER = "taper";
	public static final String JSON_CALLIGRAPHY = "calligraphy";
	public static final String JSON_ANGLE = "angle";
	public static final String JSON_PROFILE = "profile";
	public static final String JSON_INVERT = "invert";

	/**
	 * Taper length in multiples of size: both the profile zones and the interpolator work over
	 * taperMag * size, and the slider sets it to 0..100.
	 */
	protected float taperMag = 20;
	/**
	 * Any positive value makes getCalligraphyAdjustedAngle replace stroke directions with
	 * calligraphyAngle; the slider sets it to progress / 100.
	 */
	protected float calligraphy = 0;
	// in degrees
	protected float calligraphyAngle = 45;

	/**
	 * Used only when profile is null, and fed the distance to the nearer stroke end.
	 */
	private Interpolator interp = new DecelInterpolator(.5f);

	/**
	 * Used only when profile is null: a positive value turns the width s into size - s * invert.
	 */
	protected float invert = 0;

	/**
	 * Null selects the interpolator taper; loadJSON sets it to null when the saved data holds an
	 * invert value.
	 */
	public Profile profile = new Profile();

	public TaperedPathStyle() {
		super();

		// Six points symmetric about x = 0.5; the x values .33 and .67 match the zone borders used
		// by getStrokeProfileFactor.
		List<Point> template = new ArrayList<Point>(6);
		template.add(new Point(0, 1));
		template.add(new Point(.0825f, .5f));
		template.add(new Point(.33f, 0));
		template.add(new Point(.66999996f, 0));
		template.add(new Point(.9175f, .5f));
		template.add(new Point(1, 1));
		profile.setTemplate(template);

	}

	@Override
	public APath getPath(Constructor constructor, WidthProfile widthProfile, boolean simplifyPath) {
        // newTaper returns an empty list for fewer than four points, which leaves the returned
        // path empty.
        List<Point> points = newTaper(constructor.getPoints(), widthProfile);
		APath path = new APath();
		if (!points.isEmpty()) {
			// Simplification runs only when the caller asks for it and simplify is positive;
			// otherwise newSmooth fits cubics through the outline.
			if (simplifyPath && simplify > 0) {
				PathSimplifier pathSimplifier = new PathSimplifier();
				pathSimplifier.simplify(path, points, simplify);
			}
			else {
				newSmooth(points, path);
			}
		}
		return path;
	}

	@Override
	public PathStyle copy() {
		TaperedPathStyle style = new TaperedPathStyle();
		style.size = size;
		style.taperMag = taperMag;
		// The interpolator is shared by reference, the profile goes through Profile.copy, and a
		// null profile stays null so the copy keeps the interpolator taper.
		style.interp = interp;
		style.calligraphy = calligraphy;
		style.calligraphyAngle = calligraphyAngle;
		style.simplify = simplify;
		style.invert = invert;
		if (profile != null) {
			style.profile = profile.copy();
		}
		else {
			style.profile = null;
		}
		return style;
	}

	@Override
	public void transform(Matrix t) {
		// mapRadius scales size by the matrix's effective scale for a radius.
		size = t.mapRadius(size);
		// A 100000-unit line from the origin at the pen angle is transformed and its angle read
		// back, so rotations and shears also turn the nib.
		Line l = new Line(new Point(0, 0), Line.project(new Point(0, 0), 100000, (float)Math.toRadians(calligraphyAngle)));
		l.transform(t);
		calligraphyAngle = (float)Math.toDegrees(l.getAngle());
	}

	/**
	 * Overwrites the pressure field of the input points with their normalised arc-length position.
	 */
	private List<Point> newTaper(List<Point> steadyPoints, WidthProfile widthProfile) {
		// Four points are the fewest that the cap and offset steps below can index.
		if (steadyPoints.size() < 4) {
			return new ArrayList<Point>();
		}

		float pos = 0;
		float length = 0;
		// Every point but the last gets its distance from the start, which the next loop turns
		// into a fraction. For example, points at distances 0, 10, 30 and 40 get 0, .25 and .75,
		// and the last point's old pressure is divided by 40.
		for (int i = 0; i < steadyPoints.size() - 1; i++) {
			Point p0 = steadyPoints.get(i);
			Point p1 = steadyPoints.get(i + 1);
			Line l = new Line(p0, p1);
			p0.pressure = pos;
			pos += l.getLength();
			length += l.getLength();
		}
		for (Point s : steadyPoints) {
			s.pressure /= length;
		}

		// This direction runs from point 1 back toward point 0, so angle - PI/2 here lands on the
		// same side as the angle + PI/2 offsets in the main loop.
		Point p0 = steadyPoints.get(1);
		Point p1 = steadyPoints.get(0);
		Line l = new Line(p0, p1);
		float angle = l.getAngle();
		angle = getCalligraphyAdjustedAngle(angle);
		// The start half-width is the profile value at 0 times size times the WidthProfile at 0;
		// without a profile the start is a zero-width point.
		float wid = 0;
		if (profile != null) {
			wid = (profile.getValue(0) * size);
		}
		else {
			wid = 0;
		}
		wid *= widthProfile.getWidth(0);
		float x0 = (float) (p0.x + (wid * Math.cos(angle - Math.PI / 2)));
		float y0 = (float) (p0.y + (wid * Math.sin(angle - Math.PI / 2)));
		float x1 = (float) (p0.x + (wid * Math.cos(angle + Math.PI / 2)));
		float y1 = (float) (p0.y + (wid * Math.sin(angle + Math.PI / 2)));
		// These points lie half the first segment's length beyond the offset points, toward point
		// 0, and serve as control points that round the start cap.
		float x2 = (float) (x0 + (((l.getLength() / 2))) * Math.cos(angle));
		float y2 = (float) (y0 + (((l.getLength() / 2))) * Math.sin(angle));
		float x3 = (float) (x1 + (((l.getLength() / 2))) * Math.cos(angle));
		float y3 = (float) (y1 + (((l.getLength() / 2))) * Math.sin(angle));

		// Only the first listSize points are used, which gives each side listSize + 2 points.
		int listSize = getListSize(steadyPoints.size());
		List<Point> plist0 = new ArrayList<Point>(listSize + 4);
		List<Point> plist1 = new ArrayList<Point>(listSize + 4);
		plist0.add(new Point(x0, y0));
		plist1.add(new Point(x1, y1));
		plist0.add(new Point(x2, y2));
		plist1.add(new Point(x3, y3));

		float running = 0;
		// Point i + 1 is offset for each i up to listSize - 3, and running is then the arc length
		// from point 0 to that point.
		for (int i = 0; i < listSize; i++) {
			if (i + 1 < listSize) {
				p0 = steadyPoints.get(i);
				p1 = steadyPoints.get(i + 1);
				if ((i + 2) < listSize) {
					Point p2 = steadyPoints.get(i + 2);
					l.init(p0, p1);
					running += l.getLength();
					float s = 0;
					if (profile == null) {
						// taperDist * 10 works out to taperMag * size.
						float taperDist = taperMag * (size / 10);
						// Measuring from the nearer end makes both ends taper alike.
						if (running < (length / 2)) {
							s = interp.interpolate(size, running, taperDist * 10);
						}
						else {
							s = interp.interpolate(size, length - running, taperDist * 10);
						}
					}
					else {
						s = 1;
						s *= size;
						s *= getStrokeProfileFactor(profile, running, length);
					}
					// The WidthProfile is read at p0's position, one point behind the point p1
					// that is being offset.
					float wid2 = widthProfile.getWidth(p0.pressure);
					if (profile == null) {
						if (invert > 0) {
							s = size - (s * invert);
						}
					}
					s *= wid2;
					// The chord from p0 to p2 spans p1 and serves as its tangent.
					l.init(p0, p2);
					float angle2 = l.getAngle();
					angle2 = getCalligraphyAdjustedAngle(angle2);
					x0 = (float) (p1.x + (s * Math.cos(angle2 + Math.PI / 2)));
					y0 = (float) (p1.y + (s * Math.sin(angle2 + Math.PI / 2)));
					x1 = (float) (p1.x + (s * Math.cos(angle2 - Math.PI / 2)));
					y1 = (float) (p1.y + (s * Math.sin(angle2 - Math.PI / 2)));
					// Side one is appended while side two is prepended, so side two runs from the
					// end back to the start and the two lists join into one loop.
					plist0.add(new Point(x0, y0));
					plist1.add(0, new Point(x1, y1));
				}
			}
		}

		// The end cap mirrors the start cap along the last kept segment; its extension point is
		// prepended after the side point, so side two begins at the far extension.
		p0 = steadyPoints.get(listSize - 2);
		p1 = steadyPoints.get(listSize - 1);
		l.init(p0, p1);
		angle = l.getAngle();
		angle = getCalligraphyAdjustedAngle(angle);
		float endWid = widthProfile.getWidth(1);
		if (profile != null) {
			wid = (profile.getValue(1) * size);
		}
		else {
			wid = 0;
		}
		wid *= endWid;
		x0 = (float) (p1.x + (wid * Math.cos(angle + Math.PI / 2)));
		y0 = (float) (p1.y + (wid * Math.sin(angle + Math.PI / 2)));
		x1 = (float) (p1.x + (wid * Math.cos(angle - Math.PI / 2)));
		y1 = (float) (p1.y + (wid * Math.sin(angle - Math.PI / 2)));
		x2 = (float) (x0 + ((l.getLength() / 2)) * Math.cos(angle));
		y2 = (float) (y0 + ((l.getLength() / 2)) * Math.sin(angle));
		x3 = (float) (x1 + ((l.getLength() / 2)) * Math.cos(angle));
		y3 = (float) (y1 + ((l.getLength() / 2)) * Math.sin(angle));
		
		plist0.add(new Point(x0, y0));
		plist1.add(0, new Point(x1, y1));
		plist0.add(new Point(x2, y2));
		plist1.add(0, new Point(x3, y3));

		// The final order is side one from the start cap to the end extension, then side two from
		// the end extension back to the start extension, which is the order newSmooth walks.
		List<Point> points = new ArrayList<Point>(plist0.size() + plist1.size());
		for (Point pp : plist0) {
			points.add(pp);
		}
		for (Point pp : plist1) {
			points.add(pp);
		}
		return points;
	}

	/**
	 * angle + diff equals calAngle, so every offset uses the same nib orientation. When
	 * Line.getDifferenceAngle is negative for the stroke normal against the pen angle, the nib
	 * turns by PI * calligraphy², for example half a turn at 1 or PI/4 at 0.5.
	 */
	private float getCalligraphyAdjustedAngle(float angle) {
		if (calligraphy > 0) {
			float calAngle = (float) Math.toRadians(calligraphyAngle);
			double normAngle = Math.toDegrees(angle + Math.PI / 2);
			float lowerAngle = Line.getDifferenceAngle(normAngle, (double) calligraphyAngle);
			float diff = calAngle - angle;
			angle = angle + diff;
			if (lowerAngle < 0) {
				angle = (float) (angle + (Math.PI * Math.pow(calligraphy, 2)));
			}
		}
		return angle;
	}

	/**
	 * Maps distance amt along a stroke of length len to a profile position with section = taperMag
	 * * size. The first section maps to 0..0.33, the last section to 0.67..1, and the middle
	 * stretches over 0.33..0.67. For example, with section 20 and len 100, amt 10 gives .165, amt
	 * 50 gives .495 and amt 95 gives .9175.
	 */
	private float getStrokeProfileFactor(Profile profile, float amt, float len) {
		float ret = 0;
		float section = taperMag * size;
		// When the ends differ by more than 0.2, a stroke too short for three sections gets
		// sections of len / 3, so all three zones still fit.
		if (Math.abs(profile.getValue(0) - profile.getValue(1)) > .2f) {
			if (len < section * 3) {
				section = len / 3;
			}
			float nu = 0;
			if (amt < section) {
				nu = (amt / section) * .33f;
			}
			else {
				float leftover = len - amt;
				if (leftover < section) {
					nu = 1 - (leftover / section) * .33f;
				}
				else {
					nu = ((amt - section) / (len - section * 2)) * .33f + .33f;
				}
			}
			ret = profile.getValue(nu);
		}
		else {
			// When the ends are near equal and the stroke is shorter than two sections, each half
			// covers only over2 / section of a ramp and the middle of the profile is skipped. For
			// example, section 100 and len 100 map amt 25 to .0825 and amt 75 to .9175.
			if (len < section * 2) {
				float over2 = len / 2;
				if (amt < over2) {
					amt = .33f * amt / over2;
					amt = amt * (over2 / section);
				}
				else {
					amt = 0.33f - ((amt - over2) * 0.33f) / over2;
					amt = 1 - (amt * (over2 / section));
				}
			}
			else {
				if (amt < section) {
					amt = (amt / section) * .33f;
				}
				else {
					float leftover = len - amt;
					if (leftover < section) {
						amt = (leftover / section) * .33f;
						amt = 1 - amt;
					}
					else {
						amt = ((amt - section) / (len - section * 2)) * .33f + .33f;
					}
				}
			}
			ret = profile.getValue(amt);
		}
		return ret;
	}

	/**
	 * Rounds down to 4 plus a multiple of 3, so 9 gives 7 and 10 gives 10; the caller ensures i is
	 * at least 4.
	 */
	private int getListSize(int i) {
		return 4 + (3 * ((i - 4) / 3));
	}

	/**
	 * Walks each side in groups of three. Each cubic ends midway between its second control point
	 * and the next group's first, so the joins have no corner, and the last group of a side ends
	 * on a real point. One cubic bridges the end cap and a final cubic closes round the start cap.
	 */
	private void newSmooth(List<Point> points, APath path) {
		int size2 = points.size();
		// newTaper's non-empty output has at least 12 points, so this guard only stops shorter
		// lists.
		if (size2 < 8) {
			return;
		}
		// size2 becomes the per-side count, since both sides have the same length.
		size2 = size2 / 2;

		Point p0 = points.get(1);
		path.moveTo(p0.x, p0.y);
		for (int i = 2; i < size2; i += 3) {
			if (i + 3 < size2) {
				Point c1 = points.get(i);
				Point c2 = points.get(i + 1);
				Point p = points.get(i + 3);
				Line l = new Line(c2, p);
				Point ref = l.getCenter();
				path.cubicTo(c1.x, c1.y, c2.x, c2.y, ref.x, ref.y);
			}
			else if ((i + 2) < size2) {
				Point c1 = points.get(i);
				Point c2 = points.get(i + 1);
				Point p = points.get(i + 2);
				path.cubicTo(c1.x, c1.y, c2.x, c2.y, p.x, p.y);
			}
		}
		// With 12 points size2 is 6, and this cubic runs from point 5 through point 6 to point 7.
		Point c1 = points.get(size2 - 1);
		Point c2 = points.get(size2);
		Point p = points.get(size2 + 1);
		path.cubicTo(c1.x, c1.y, c2.x, c2.y, p.x, p.y);
		for (int i = size2 + 1; i < points.size() - 1; i += 3) {
			if (i + 3 < points.size()) {
				c1 = points.get(i);
				c2 = points.get(i + 1);
				p = points.get(i + 3);
				Line l = new Line(c2, p);
				Point ref = l.getCenter();
				path.cubicTo(c1.x, c1.y, c2.x, c2.y, ref.x, ref.y);
			}
			else if ((i + 2) < (points.size() - 1)) {
				c1 = points.get(i);
				c2 = points.get(i + 1);
				p = points.get(i + 2);
				path.cubicTo(c1.x, c1.y, c2.x, c2.y, p.x, p.y);
			}
		}

		c1 = points.get(points.size() - 1);
		c2 = points.get(0);
		path.cubicTo(c1.x, c1.y, c2.x, c2.y, p0.x, p0.y);
		path.close();
	}

	@Override
	protected void populateJSON(JSONObject j) throws JSONException {
		// Only one width mode is saved: invert when there is no profile, otherwise the profile;
		// loadJSON restores the mode from which key is present.
		j.put("size", size);
		j.put(JSON_TAPER, taperMag);
		if (profile == null) {
			j.put(JSON_INVERT, invert);
		}
		else {
			j.put(JSON_PROFILE, profile.getJSON());
		}
		if (calligraphy > 0) {
			j.put(JSON_CALLIGRAPHY, calligraphy);
			j.put(JSON_ANGLE, calligraphyAngle);
		}
	}

	@Override
	protected void loadJSON(JSONObject j) throws JSONException {
		// The size and taper keys are required, and getDouble throws JSONException if either is
		// missing.
		size = (float) j.getDouble("size");
		taperMag = (float) j.getDouble(JSON_TAPER);
		if (j.has(JSON_INVERT)) {
			invert = (float) j.getDouble(JSON_INVERT);
			profile = null;
		}
		// Absent calligraphy keys leave the current values in place, which are 0 and 45 on a fresh
		// instance.
		if (j.has(JSON_CALLIGRAPHY)) {
			calligraphy = (float) j.getDouble(JSON_CALLIGRAPHY);
			calligraphyAngle = (float) j.getDouble(JSON_ANGLE);
		}
		if (j.has(JSON_PROFILE)) {
			if (profile == null) {
				profile = new Profile();
			}
			profile.loadJSON(j.getJSONObject(JSON_PROFILE));
		}
	}

	@Override
	public void addBrushSettings(final Activity activity, final BrushPreviewView preview, ViewGroup def, ViewGroup va) {
		// The settings view is inflated and added into va.
		View v = activity.getLayoutInflater().inflate(R.layout.settings_brush_tapered, null);
		va.addView(v);

		final TextView taperSeekVal = (TextView) v.findViewById(R.id.taper_seek_value);
		CustomSeekBar taperSeek = (CustomSeekBar) v.findViewById(R.id.taper_seek);
		taperSeek.setMax(100);
		UIManager.setSliderControl(activity, taperSeek, null, new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				taperMag = progress;
				taperSeekVal.setText(progress + "");
				preview.postInvalidate();
			}
		});
		// Progress is set after the listener is attached, so a changed value also fills in the
		// label and repaints the preview; the cast drops any fraction of taperMag.
		taperSeek.setProgress((int) taperMag);

		final TextView calligraphySeekVal = (TextView) v.findViewById(R.id.calligraphy_seek_value);
		CustomSeekBar calligraphySeek = (CustomSeekBar) v.findViewById(R.id.calligraphy_seek);
		UIManager.setSliderControl(activity, calligraphySeek, null, new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				calligraphy = progress / 100f;
				calligraphySeekVal.setText(progress + "");
				preview.postInvalidate();
			}
		});
		calligraphySeek.setProgress((int) (calligraphy * 100f));

		final TextView angleSeekVal = (TextView) v.findViewById(R.id.angle_seek_value);
		CustomSeekBar angleSeek = (CustomSeekBar) v.findViewById(R.id.angle_seek);
		// The angle slider covers 0..360 degrees.
		angleSeek.setMax(360);
		UIManager.setSliderControl(activity, angleSeek, null, new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				calligraphyAngle = progress;
				angleSeekVal.setText(progress + "");
				preview.postInvalidate();
			}
		});
		angleSeek.setProgress((int) calligraphyAngle);

		ProfileView widthProfileView = (ProfileView) v.findViewById(R.id.size_profile_view);
		// Without a profile there is no curve to edit, so the view is hidden.
		if (profile != null) {
			widthProfileView.setProfile(profile);
			UIManager.setPressAction(widthProfileView);
			widthProfileView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					View dv = activity.getLayoutInflater().inflate(R.layout.profile_editor, null);
					((TextView) dv.findViewById(R.id.title)).setText(Strings.get(R.string.size));
					final ProfileEditorView profileView = (ProfileEditorView) dv.findViewById(R.id.profile_editor);
					// The editor gets this style's own profile, and each update repaints both the
					// thumbnail and the brush preview.
					profileView.setProfile(profile);
					profileView.setUpdateListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							view.postInvalidate();
							preview.postInvalidate();
						}
					});
					ImageView resetButton = (ImageView) dv.findViewById(R.id.profile_reset);
					UIManager.setPressAction(resetButton);
					resetButton.setColorFilter(ThemeManager.getIconColor());
					// Reset and invert act on the profile directly and repaint both the thumbnail
					// and the editor.
					resetButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							profile.reset(0, 0, 1, 1);
							view.postInvalidate();
							profileView.postInvalidate();
						}
					});
					ImageView invertButton = (ImageView) dv.findViewById(R.id.profile_invert);
					UIManager.setPressAction(invertButton);
					invertButton.setColorFilter(ThemeManager.getIconColor());
					invertButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							profile.invert();
							view.postInvalidate();
							profileView.postInvalidate();
						}
					});
					new CustomDialog(activity).popup(activity, dv, view);
				}
			});
		}
		else {
			widthProfileView.setVisibility(View.GONE);
		}

		
	}

	@Override
	protected int getType() {
		// Type tag 0, against 1 for WarpPathStyle.
		return 0;
	}

	/**
	 * Drops the profile, so getPath falls back to the interpolator taper.
	 */
	public void debugDeleteProfile() {
		profile = null;
	}

}

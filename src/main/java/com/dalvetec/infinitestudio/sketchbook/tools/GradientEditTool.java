/*
 * Lets the user edit a linear gradient on the canvas: a line from a start point to an end point,
 * with colour stops placed at fractions f along it. A gesture runs onDown, onMove, then onUp.
 * onDown picks the stop nearest the touch. onMove then drags the whole line, drags one end with
 * angle snapping, or slides an inner stop along the line. onUp deletes a stop dragged off the
 * line, reports a tapped stop to the listener, or inserts a new stop where the line was tapped.
 * sortColors orders colors by f, draw renders them in screen space, and getColorPoints hands out a
 * sorted copy.
 */
package com.dalvetec.infinitestudio.sketchbook.tools;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.dalvetec.infinitestudio.color.ColorPoint;
import com.dalvetec.infinitestudio.color.ColorUtils;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;

import java.util.ArrayList;
import java.util.List;

public class GradientEditTool{
	
	/**
	 * Role of the dragged stop, chosen in onDown from its list position: the first stop drags
	 * startPoint, the last drags endPoint, and any other slides along the line.
	 */
	public static final int START = 0;
	public static final int MID = 1;
	public static final int END = 2;

	/**
	 * Stops in ascending f order. The list is new, but it holds the same ColorPoint objects passed
	 * to the constructor, so changes to their f or color show up in the caller's objects too.
	 */
	private List<ColorPoint> colors = new ArrayList<>();
	private Point startPoint = new Point();
	private Point endPoint = new Point();
	protected Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public float downX, downY;
	private int adjustIndex, adjustCase = 0;

	/**
	 * Stop picked by onDown or created by onUp, and recoloured by setColor. It is null when the
	 * touch missed every stop, which makes onMove pan the whole gradient.
	 */
	private ColorPoint adjust;
	/**
	 * Set once the finger strays farther than the touch radius from the down point; until then
	 * onUp treats the gesture as a tap.
	 */
	public boolean move = false;
	/**
	 * True while an inner stop is dragged farther from the line than the touch radius. Such a stop
	 * is hidden by draw and getColorPoints and is deleted in onUp.
	 */
	public boolean removing = false;
	private boolean halfCase = false, set = false;


	private OnColorPointPressedListener listener;
	public GradientEditTool(Point start, Point end, List<ColorPoint> colors, OnColorPointPressedListener listener) {

		this.colors.clear();
		for(int i = 0; i < colors.size(); i++) {
			this.colors.add(colors.get(i));
		}

		this.startPoint.set(start);
		this.endPoint.set(end);

		this.listener = listener;
		
	}

	public void onDown(float touchX, float touchY) {
		adjust = null;

		if(set) {
			float x = touchX;
			float y = touchY;

			startPoint.set(x, y);
			endPoint.set(x, y);
			downX = touchX;
			downY = touchY;

			return;
		}

		float snapped = 0;
		ColorPoint snapped_ = null;
		// Hit radius in canvas units: the fixed touch size divided by zoom, so it stays the same
		// size on screen.
		float closest = GuideLines.TOUCH_SIZE/Camera.getGlobalZoom();

		for(int i = 0; i < colors.size(); i++) {
			ColorPoint cp = colors.get(i);
			// Stop position is start + f*(end - start); for example, f 0.25 on a line from (0,0)
			// to (100,0) is (25,0).
			float x = (cp.f * (endPoint.x-startPoint.x)) + startPoint.x;
			float y = (cp.f * (endPoint.y-startPoint.y)) + startPoint.y;
			float dist = Line.dist(x, y, touchX, touchY);

			// The first stop seeds the minimum, and strict < keeps the earlier of two equally
			// close stops.
			if(snapped_ == null || dist < snapped) {
				snapped = dist;
				snapped_ = cp;
				adjustIndex = i;
			}
		}

		if(snapped_ != null && snapped < closest) {
			adjust = snapped_;
			// A gradient with a single stop gets START, because index 0 is tested first.
			if(adjustIndex == 0) adjustCase = START;
			else if(adjustIndex == colors.size() - 1) adjustCase = END;
			else adjustCase = MID;
		}

		move = false;
		removing = false;
		downX = touchX;
		downY = touchY;
	}

	public void onMove(float touchX, float touchY) {
		float closest = GuideLines.TOUCH_SIZE/Camera.getGlobalZoom();

		if(set) {
			float len = Line.dist(downX, downY, touchX, touchY);
			float ang = (float) Math.atan2(touchY - downY, touchX - downX);
			ang = ang + (float) Math.toRadians(Line.snapAngle((float) Math.toDegrees(ang), 0.2f, 8, 0));

			if(!halfCase)
				startPoint.set(downX - (float) Math.cos(ang) * len, downY - (float) Math.sin(ang) * len);
			endPoint.set(downX + (float) Math.cos(ang) * len, downY + (float) Math.sin(ang) * len);

			return;
		}

		if(!move && Line.dist(downX, downY, touchX, touchY) > closest) {
			move = true;
		}

		if(move) {
			// Nothing was picked, so both ends pan by the delta since the last event. downX/downY
			// are then rebased so each event adds only its own step.
			if(adjust == null) {
				float diffX = touchX - downX;
				float diffY = touchY - downY;
				startPoint.x += diffX;
				startPoint.y += diffY;
				endPoint.x += diffX;
				endPoint.y += diffY;

				downX = touchX;
				downY = touchY;
				return;
			}

			switch(adjustCase) {
				case START:
					startPoint.x = touchX;
					startPoint.y = touchY;
					break;
				case MID:
					// project the touch onto the line
					float ang = (float) (Math.atan2(endPoint.y - startPoint.y, endPoint.x - startPoint.x) + Math.PI/2);
					Point intersect = new Line(startPoint.x, startPoint.y, endPoint.x, endPoint.y).intersectsAt(new Line(
							(float) Math.cos(ang)*1000000f + touchX,
							(float) Math.sin(ang)*1000000f + touchY,
							-(float) Math.cos(ang)*1000000f + touchX,
							-(float) Math.sin(ang)*1000000f + touchY));
					// Distance of the touch from the line, 40 in the example. Beyond the touch
					// radius the stop is marked for removal, and moving back within it unmarks the
					// stop.
					float cp = closestPoint(startPoint.x, startPoint.y, endPoint.x, endPoint.y, touchX, touchY);

					if(cp > GuideLines.TOUCH_SIZE / Camera.getZoom()) {
						removing = true;
					} else {
						removing = false;
					}

					// Fraction along the line from the start to the foot, 30/100 = 0.3 in the
					// example; capped at 1 for a foot past the end.
					float weight = Line.dist(startPoint.x, startPoint.y, intersect.x, intersect.y) /
							Line.dist(startPoint.x, startPoint.y, endPoint.x, endPoint.y);
					if(weight > 1) weight = 1;

					adjust.f = weight;
					if(removing) break; // a point marked for removal is not sorted

					// Re-sorts so the stop's list position follows its new f.
					sortColors();
					break;
				case END:
					endPoint.x = touchX;
					endPoint.y = touchY;
					break;
			}

			// After an end moves, the line angle is snapped. p1 is the end that stays put and p2
			// the dragged one; p2 is rotated about p1 by the snap offset, keeping the length.
			if(adjustCase == START || adjustCase == END) {
				Point p1 = startPoint;
				Point p2 = endPoint;

				if(adjustCase == START) {
					p1 = endPoint;
					p2 = startPoint;
				}

				float ang = (float) Math.atan2(p2.y - p1.y, p2.x - p1.x);
				float offset = (float) Math.toRadians(Line.snapAngle((float) Math.toDegrees(ang), 0.2f, 8, 0));
				if(offset != 0) {
					float len = Line.dist(p1.x, p1.y, p2.x, p2.y);
					p2.x = (float) (p1.x + Math.cos(ang + offset) * len);
					p2.y = (float) (p1.y + Math.sin(ang + offset) * len);
				}
			}
		}
	}

	public void onUp() {
		if(set) {
			set = false;
			return;
		}

		if(removing) {
			colors.remove(adjust);
		}

		// A tap (no move) either reports the picked stop or tries to add a stop where the line was
		// touched.
		if(!move) {
			if(adjust != null) {
				if(listener != null) {
					listener.onColorPointPressed(adjust);
				}
			} else {
				//Create new color point

				if(colors.isEmpty()) return;

				float width = GuideLines.TOUCH_SIZE / Camera.getZoom();
				float ang = (float) (Math.atan2(endPoint.y - startPoint.y, endPoint.x - startPoint.x) + Math.PI/2);
				Line p1 = new Line(startPoint.x, startPoint.y, endPoint.x, endPoint.y);
				Line p2 = new Line(downX +
						(float) Math.cos(ang)*1000000f,
						downY + (float) Math.sin(ang)*1000000f,
						downX - (float) Math.cos(ang)*1000000f,
						downY - (float) Math.sin(ang)*1000000f);
				Point intersect = p1.intersectsAt(p2);
				float max = (float) Math.sqrt((endPoint.x - startPoint.x) * (endPoint.x - startPoint.x) + (endPoint.y - startPoint.y) * (endPoint.y - startPoint.y));

				float dist = 20;
				float weight = -1;

				// Scans the line in one-unit steps and keeps the fraction whose point lies nearest
				// the foot of the perpendicular. The new stop's f therefore has a resolution of
				// 1/length; a 200-unit line gives steps of 0.005.
				for(int i = 0; i <= max; i++) {
					float prog = (float) i / max;
					float x = (prog * (endPoint.x-startPoint.x)) + startPoint.x;
					float y = (prog * (endPoint.y-startPoint.y)) + startPoint.y;

					float d = Line.dist(intersect.x, intersect.y, x, y);
					if(weight == -1 || d < dist) {
						dist = d;
						weight = prog;
					}
				}

				// Only a tap within the touch width of the line adds a stop.
				float d = Line.dist(downX, downY, intersect.x, intersect.y);

				if(d < width) {
					int i = 0;
					// i stops at the first stop beyond weight, so the new stop lies between
					// colors[i-1] and colors[i].
					for( ; i < colors.size(); i++) {
						ColorPoint cp = colors.get(i);

						if(cp.f > weight) break;
					}

					ColorPoint prev = colors.get(i - 1);
					ColorPoint next = colors.get(i);

					// Linear blend of the two neighbours' ARGB channels. With prev.f 0.2, next.f
					// 0.6 and weight 0.3, prog is 0.25, so each channel moves a quarter of the way
					// from prev to next.
					float prog = (weight - prev.f) / (next.f - prev.f);
					float alpha = prev.color[0] + ((next.color[0] - prev.color[0]) * prog);
					float red = prev.color[1] + ((next.color[1] - prev.color[1]) * prog);
					float green = prev.color[2] + ((next.color[2] - prev.color[2]) * prog);
					float blue = prev.color[3] + ((next.color[3] - prev.color[3]) * prog);

					ColorPoint cp = new ColorPoint();
					cp.f = weight;
					cp.color[0] = alpha;
					cp.color[1] = red;
					cp.color[2] = green;
					cp.color[3] = blue;

					// The new stop becomes the adjust point, so a following setColor applies to
					// it.
					adjust = cp;
					// Inserted before the next stop, so the list stays sorted.
					colors.add(i, cp);
				}
			}
		}
	}

	public List<ColorPoint> getColorPoints() {
		sortColors();
		List<ColorPoint> list = new ArrayList<>();
		for(ColorPoint c : colors) {
			// A stop marked for removal mid-drag is left out, matching what draw shows.
			if(removing && adjust == c) continue;
			list.add(c);
		}
		return list;
	}

	public Point getStartPoint() {
		return startPoint;
	}

	public Point getEndPoint() {
		return endPoint;
	}

	public ColorPoint getAdjustPoint() {
		return adjust;
	}

	public void setColor(int color) {
		if(adjust != null) {
			adjust.color = ColorUtils.getARGBArray(color);
		}
	}

	public void draw(Canvas canvas) {
		// Works on copies, so the canvas-space end points stay unchanged. The global matrix and
		// then the camera matrix map the copies to screen space, where each stop is drawn at
		// fraction f along the line as a 20-pixel circle, shadow first.
		Point start = startPoint.copy();
		Point end = endPoint.copy();
		Matrix m = new Matrix();
		m.postConcat(Camera.globalMatrix);
		m.postConcat(Camera.getMatrix());
		start.transform(m);
		end.transform(m);
		Line line = new Line(start, end);
		canvas.drawLine(start.x, start.y, end.x, end.y, GuideLines.paint);

		for(ColorPoint cp : colors) {
			if(cp == adjust && removing) continue;
			Point p = line.getPointAtT(cp.f);
			fillPaint.setColor(ColorUtils.getARGBInt(cp.color));
			canvas.drawCircle(p.x, p.y, 20*1, GuideLines.shadowPaint);
			canvas.drawCircle(p.x, p.y, 20*1, fillPaint);
		}
	}

	/**
	 * Selection sort by ascending f: it repeatedly moves the smallest remaining stop into a new
	 * list, then refills colors. Strict < keeps equal f values in their old order, and an empty
	 * list is left as is.
	 */
	public void sortColors() {
		List<ColorPoint> sorted = new ArrayList<ColorPoint>();
		while(!colors.isEmpty()) {
			float dist = 0;
			int i2 = -1;
			for(int i = 0; i < colors.size(); i++) {
				ColorPoint cp = colors.get(i);
				if(i2 == -1 || cp.f < dist) {
					dist = cp.f; i2 = i;
				}
			}
			sorted.add(colors.get(i2));
			colors.remove(i2);
		}

		for(int i = 0; i < sorted.size(); i++) {
			colors.add(sorted.get(i));
		}
	}

	/**
	 * Returns the perpendicular distance, not a point, from (ppx, ppy) to the infinite line
	 * through the two points, computed as sqrt(|p|² - (d·p)²/|d|²); abs absorbs small negative
	 * rounding. For d (100,0) and p (30,40) this is sqrt(2500 - 900) = 40. A zero-length line
	 * gives NaN.
	 */
	float closestPoint(float x1, float y1, float x2, float y2, float ppx, float ppy) {
		float dx = x2 - x1;
		float dy = y2 - y1;
		float px = ppx - x1;
		float py = ppy - y1;
		float N = (float) (Math.pow(dx, 2) + Math.pow(dy, 2));
		float B = dx * px + dy * py;
		float P = (float) (Math.pow(px, 2) + Math.pow(py, 2));
		return (float) Math.sqrt(Math.abs(P - Math.pow(B, 2) / N));
	}

	/**
	 * Called from onUp when a stop is tapped without dragging.
	 */
	public interface OnColorPointPressedListener {
		public void onColorPointPressed(ColorPoint point);
	}
}

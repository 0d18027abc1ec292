/*
 * Aligns or evenly spaces a list of design objects by reading each object's bounding rectangle and
 * moving it with a translation matrix passed to transform. align maps an integer code to one
 * private routine, and the routine reports whether it moved anything. The edge routines pin every
 * object to the outermost edge, and the center routines use the mean of all centers. The
 * distribute routines sort objects by center, lay them out with equal gaps inside the combined
 * span, and rewrite the caller's list in that sorted order.
 */
package com.dalvetec.design;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.dalvetec.design.objects.DesignObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Alignment {
	
	/**
	 * Codes accepted by align; any code without a matching case in its switch makes align return
	 * false.
	 */
	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_CENTER_X = 1;
	public static final int ALIGN_RIGHT = 2;
	public static final int ALIGN_TOP = 3;
	public static final int ALIGN_CENTER_Y = 4;
	public static final int ALIGN_BOTTOM = 5;
	public static final int DISTRIBUTE_X = 6;
	public static final int DISTRIBUTE_Y = 7;
	public static final int DISTRIBUTE_POLAR = 8;
	
	/**
	 * Both distribute cases pass a multiplier of 1, so the free space between objects is neither
	 * shrunk nor stretched.
	 */
	public static boolean align(List<DesignObject> objects, int type) {
		switch (type) {
		case ALIGN_LEFT:
			return alignLeft(objects);
		case ALIGN_CENTER_X:
			return alignCenterX(objects);
		case ALIGN_RIGHT:
			return alignRight(objects);
		case ALIGN_TOP:
			return alignTop(objects);
		case ALIGN_CENTER_Y:
			return alignCenterY(objects);
		case ALIGN_BOTTOM:
			return alignBottom(objects);
		case DISTRIBUTE_X:
			return  distributeX(objects, 1);
		case DISTRIBUTE_Y:
			return distributeY(objects, 1);
		}
		return false;
	}
	
	/**
	 * Lists with fewer than two objects are left untouched and return false; true means at least
	 * one object was translated.
	 */
	private static boolean alignLeft(List<DesignObject> objects) {
		if (objects.size() < 2) return false;
		boolean changed = false;
		DesignObject leftmost = null;
		float minx = 0;
		for (DesignObject obj : objects) {
			RectF b = obj.getBounds();
			// The strict comparison keeps the first object found when several share the minimum
			// left, and that object serves as the fixed anchor.
			if (leftmost == null || b.left < minx) {
				leftmost = obj;
				minx = b.left;
			}
		}
		for (DesignObject obj : objects) {
			if (obj != leftmost) {
				RectF b = obj.getBounds();
				// Objects already on the target edge get no matrix, so they do not count as
				// changed.
				if (b.left != minx) {
					Matrix matrix = new Matrix();
					matrix.setTranslate(minx - b.left, 0);
					obj.transform(matrix);
					changed = true;
				}
			}
		}
		return changed;
	}

	/**
	 * Mirrors alignLeft using the largest right edge as the anchor.
	 */
	private static boolean alignRight(List<DesignObject> objects) {
		if (objects.size() < 2) return false;
		boolean changed = false;
		DesignObject rightmost = null;
		float maxx = 0;
		for (DesignObject obj : objects) {
			RectF b = obj.getBounds();
			if (rightmost == null || b.right > maxx) {
				rightmost = obj;
				maxx = b.right;
			}
		}
		for (DesignObject obj : objects) {
			if (obj != rightmost) {
				RectF b = obj.getBounds();
				if (b.right != maxx) {
					Matrix matrix = new Matrix();
					matrix.setTranslate(maxx - b.right, 0);
					obj.transform(matrix);
					changed = true;
				}
			}
		}
		return changed;
	}

	/**
	 * Mirrors alignLeft vertically, anchoring on the smallest top.
	 */
	private static boolean alignTop(List<DesignObject> objects) {
		if (objects.size() < 2) return false;
		boolean changed = false;
		DesignObject topmost = null;
		float miny = 0;
		for (DesignObject obj : objects) {
			RectF b = obj.getBounds();
			if (topmost == null || b.top < miny) {
				topmost = obj;
				miny = b.top;
			}
		}
		for (DesignObject obj : objects) {
			if (obj != topmost) {
				RectF b = obj.getBounds();
				if (b.top != miny) {
					Matrix matrix = new Matrix();
					matrix.setTranslate(0, miny - b.top);
					obj.transform(matrix);
					changed = true;
				}
			}
		}
		return changed;
	}

	/**
	 * Mirrors alignTop, anchoring on the largest bottom.
	 */
	private static boolean alignBottom(List<DesignObject> objects) {
		if (objects.size() < 2) return false;
		boolean changed = false;
		DesignObject bottommost = null;
		float maxy = 0;
		for (DesignObject obj : objects) {
			RectF b = obj.getBounds();
			if (bottommost == null || b.bottom > maxy) {
				bottommost = obj;
				maxy = b.bottom;
			}
		}
		for (DesignObject obj : objects) {
			if (obj != bottommost) {
				RectF b = obj.getBounds();
				if (b.bottom != maxy) {
					Matrix matrix = new Matrix();
					matrix.setTranslate(0, maxy - b.bottom);
					obj.transform(matrix);
					changed = true;
				}
			}
		}
		return changed;
	}
	
	/**
	 * The target is the mean of the centers, not the center of the combined bounds; centers 10, 20
	 * and 60 give 30, so they move by 20, 10 and -30.
	 */
	private static boolean alignCenterX(List<DesignObject> objects) {
		if (objects.size() < 2) return false;
		boolean changed = false;
		float total = 0;
		for (DesignObject obj : objects) {
			RectF br = obj.getBounds();
			total += br.centerX();
		}
		float dx = total / objects.size();
		for (DesignObject obj : objects) {
			RectF br = obj.getBounds();
			float cx = br.centerX();
			if (cx != dx) {
				Matrix matrix = new Matrix();
				matrix.setTranslate(dx - cx, 0);
				obj.transform(matrix);
				changed = true;
			}
		}
		return changed;
	}
	
	/**
	 * Vertical counterpart of alignCenterX, using the mean of the vertical centers.
	 */
	private static boolean alignCenterY(List<DesignObject> objects) {
		if (objects.size() < 2) return false;
		boolean changed = false;
		float total = 0;
		for (DesignObject obj : objects) {
			RectF br = obj.getBounds();
			total += br.centerY();
		}
		float dy = total / objects.size();
		for (DesignObject obj : objects) {
			RectF br = obj.getBounds();
			float cy = br.centerY();
			if (cy != dy) {
				Matrix matrix = new Matrix();
				matrix.setTranslate(0, dy - cy);
				obj.transform(matrix);
				changed = true;
			}
		}
		return changed;
	}
	
	/**
	 * Needs at least three objects, since with two there is no inner gap to even out; the caller's
	 * list must be modifiable because it is cleared and refilled.
	 */
	private static boolean distributeX(List<DesignObject> objects, float mult) {
		if (objects.size() < 3) return false;
		DesignObject minx = null;
		DesignObject maxx = null;
		float lowleft = 0;
		float highright = 0;
		float sumwidth = 0;
		for (DesignObject obj : objects) {
			RectF br = obj.getBounds();
			float left = br.left;
			float right = br.right;
			if (minx == null || (left < lowleft)) {
				minx = obj;
				lowleft = left;
			}
			if (maxx == null || (right > highright)) {
				maxx = obj;
				highright = right;
			}
			sumwidth += br.width();
		}
		// Gives up when one object holds both the leftmost and rightmost edge, since it then spans
		// all the others, or when the span has zero width.
		if (minx == maxx || lowleft == highright) return false;
		Comparator<DesignObject> c = new Comparator<DesignObject>() {
			@Override
			public int compare(DesignObject o1, DesignObject o2) {
				RectF r1 = o1.getBounds();
				RectF r2 = o2.getBounds();
				//a 100000 is here to prevent rounding errors with small delta values
				return (int)(100000 * (r1.centerX() - r2.centerX()));
			}
		};
		List<DesignObject> sel = new ArrayList<DesignObject>();
		for (DesignObject obj : objects) sel.add(obj);
		Collections.sort(sel, c);
		// With a span of 0 to 100 and widths 10, 20 and 10, space is 60 and gap is 30; lt starts
		// at 50 - 50 = 0, so the lefts become 0, 40 and 90. Overlapping objects give a negative
		// space and overlap evenly.
		float space = (highright - lowleft - sumwidth) * mult;
		float gap = space / (sel.size() - 1);
		float lt = ((lowleft + highright) / 2) - ((sumwidth + space) / 2);
		for (int i = 0; i < sel.size(); i++) {
			DesignObject obj = sel.get(i);
			RectF br = obj.getBounds();
			float left = br.left;
			Matrix m = new Matrix();
			m.setTranslate(lt - left, 0);
			obj.transform(m);
			// The next left edge is this object's width plus one gap past this one's new left,
			// taken from bounds read before the move.
			lt = lt + br.width() + gap;
		}
		// The caller's list ends up in sorted center order.
		objects.clear();
		for (DesignObject obj : sel) objects.add(obj);
		return true;
	}
	
	/**
	 * Vertical counterpart of distributeX, using tops, bottoms and heights in place of lefts,
	 * rights and widths.
	 */
	private static boolean distributeY(List<DesignObject> objects, float mult) {
		if (objects.size() < 3) return false;
		DesignObject miny = null;
		DesignObject maxy = null;
		float lowtop = 0;
		float lowbottom = 0;
		float sumheight = 0;
		for (DesignObject obj : objects) {
			RectF br = obj.getBounds();
			float top = br.top;
			float bottom = br.bottom;
			if (miny == null || (top < lowtop)) {
				miny = obj;
				lowtop = top;
			}
			if (maxy == null || (bottom > lowbottom)) {
				maxy = obj;
				lowbottom = bottom;
			}
			sumheight += br.height();
		}
		// Same bail-out as distributeX: one object spanning the full height, or a zero-height
		// span.
		if (maxy == miny || lowtop == lowbottom) return false;
		Comparator<DesignObject> c = new Comparator<DesignObject>() {
			@Override
			public int compare(DesignObject o1, DesignObject o2) {
				RectF r1 = o1.getBounds();
				RectF r2 = o2.getBounds();
				//a 100000 is here to prevent rounding errors with small delta values
				return (int)(100000 * (r1.centerY() - r2.centerY()));
			}
		};
		List<DesignObject> sel = new ArrayList<DesignObject>();
		for (DesignObject obj : objects) sel.add(obj);
		Collections.sort(sel, c);
		float space = (lowbottom - lowtop - sumheight) * mult;
		float gap = space / (sel.size() - 1);
		// With a multiplier of 1 this equals lowtop; other multipliers keep the laid-out block
		// centered on the span's midpoint.
		float lt = ((lowtop + lowbottom) / 2) - ((sumheight + space) / 2);
		for (int i = 0; i < sel.size(); i++) {
			DesignObject obj = sel.get(i);
			RectF br = obj.getBounds();
			float top = br.top;
			Matrix m = new Matrix();
			m.setTranslate(0, lt - top);
			obj.transform(m);
			lt = lt + br.height() + gap;
		}
		objects.clear();
		for (DesignObject obj : sel) objects.add(obj);
		return true;
	}

	

}

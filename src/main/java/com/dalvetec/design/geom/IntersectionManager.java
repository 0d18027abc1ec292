/*
 * Collects path crossings into one static list shared by all callers. calculateAllIntersections
 * clears that list, then passes each path to add together with only the paths after it. With three
 * paths, the pairs tested are (0,1), (0,2) and (1,2), so each pair is tested once.
 */
package com.dalvetec.design.geom;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class IntersectionManager {
	
	/**
	 * Only calculateAllIntersections clears this list; calls to add alone keep appending to it.
	 */
	public static Vector<Intersection> intersections = new Vector<>();
	
	public static void add(APath path, List<APath> paths) {
		RectF bounds1 = new RectF();
		RectF bounds2 = new RectF();
		RectF paperBounds = new RectF();
		RectF pathBounds = new RectF();
		path.computeBounds(paperBounds, false);
        for(APath path1 : paths) {
        		pathBounds.setEmpty();
        		path1.computeBounds(pathBounds, false);
        		// A cheap bounding-box check that skips the exact intersection search for paths
        		// that cannot meet.
        		if(RectF.intersects(paperBounds, pathBounds) || paperBounds.contains(pathBounds) || pathBounds.contains(paperBounds)) {
        			// bounds1 and bounds2 are scratch rectangles created once and passed to every
        			// call in this loop.
        			List<Intersection> xx = PathOperations.getIntersections2(path, path1, bounds1, bounds2, false);
        			
        			for(Intersection x : xx) {
        				intersections.add(x);
        			}
        		}
        }
	}
	
	public static void calculateAllIntersections(List<APath> paths) {
		intersections.clear();
        for(int m = 0; m < paths.size(); m++) {
        		// pair each path only with the paths after it
        		List<APath> remaining = new ArrayList<APath>();
        		for(int n = m + 1; n < paths.size(); n++) {
        			remaining.add(paths.get(n));
        		}
        		add(paths.get(m), remaining);
		}
	}

}

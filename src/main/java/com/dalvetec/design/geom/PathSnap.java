/*
 * Finds the point on a set of paths nearest a given location. Sub-paths whose bounds, grown by the
 * tolerance, miss the location are skipped. The rest are sampled along their length, and each
 * one's closest sample becomes a SnapResult. The candidates are sorted by distance, and the
 * nearest is returned only if it lies within tolerance; otherwise the result is null. The default
 * tolerance and the minimum sampling step both shrink as Camera's global zoom grows.
 */
package com.dalvetec.design.geom;

import android.graphics.PathMeasure;
import android.graphics.RectF;

import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PathSnap {
	
	public static SnapResult findSnapPath(float x, float y, List<APath> paths){
		return findSnapPath(x, y, paths, 1000f / Camera.getGlobalZoom());
	}
	
	public static SnapResult findSnapPath(float x, float y, List<APath> paths, float tolerance){
		RectF bounds = new RectF();
		float pl, pl1, l, len;
		float[] pos = new float[2];
		float step;
		float x0, y0;
		float min;
		step = 5f / Camera.getGlobalZoom();
		List<SnapResult> results = new ArrayList<SnapResult>();
		for(APath p : paths){
			PathMeasure pm = new PathMeasure(p, false);
			pl1 = 0;
			do{
				// Sum of all contour lengths, used to turn a position on one sub-path into a
				// fraction of the whole path.
				pl1 += pm.getLength();
			}while(pm.nextContour());
			pl = 0;
			for(APath sub : p.getPaths()){
				bounds.setEmpty();
				sub.computeBounds(bounds, false);
				// Sub-paths whose bounds, grown by the tolerance, miss the point are not searched.
				bounds.inset(-tolerance, -tolerance);
				if(!bounds.contains(x, y)){
					pl += new PathMeasure(sub, false).getLength();
					continue;
				}
				SnapResult r = new SnapResult(p, sub);
				pm = new PathMeasure(sub, false);
				l = pm.getLength();
				min = -1;
				float t = -1;
				x0 = -1;
				y0 = -1;
				float dist;
				// Step size adapts to the distance from the target point
				for(len=0;len<=l;len+=Math.max(dist / 2f, step)){
					pm.getPosTan(len, pos, null);
					dist = UsefulMethods.dist(x, y, pos[0], pos[1]);
					if(min == -1 || dist < min){
						t = len / l;
						x0 = pos[0];
						y0 = pos[1];
						min = dist;
					}
				}
				// With earlier sub-paths totalling 100 of a 400-long path and this one 300 long, a
				// hit at subT 0.5 gives t = (150 + 100) / 400 = 0.625.
				if(min != -1){
					// subT is the fraction along the sub-path; t maps it onto the whole path by
					// adding the lengths of earlier sub-paths.
					r.setData(min, (t * l + pl) / pl1, t, x0, y0);
					results.add(r);
				}
				pl += l;
			}
		}
		if(!results.isEmpty()){
			Collections.sort(results);
			SnapResult r = results.get(0);
			// Only the overall nearest candidate is checked against tolerance; if it is too far,
			// nothing snaps.
			if(r.distance > tolerance) return null;
			return r;
		}
		return null;
	}
	
	public static SnapResult findSnapResult(float x, float y, APath path){
		return findSnapResult(x, y, path, 1000f / Camera.getGlobalZoom());
	}
	
	public static SnapResult findSnapResult(float x, float y, APath path, float tolerance){
		List<APath> paths = new ArrayList<APath>(1);
		paths.add(path);
		return findSnapPath(x, y, paths, tolerance);
	}
	
	public static class SnapResult implements Comparable<SnapResult>{
		public float distance, t, subT, x, y;
		public APath path, subPath;
		
		public SnapResult(APath path, APath sub){
			this.path = path;
			this.subPath = sub;
		}
		
		public void setData(float distance, float t, float subT, float x, float y){
			this.distance = distance;
			this.t = t;
			this.subT = subT;
			this.x = x;
			this.y = y;
		}
		
		@Override
		public int compareTo(SnapResult another) {
			// Orders by ascending distance, scaling the difference by 100000 before truncating to
			// int.
			return (int) ((distance - another.distance) * 100000);
		}
	}
}

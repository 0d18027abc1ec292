/*
 * Smooths path outlines by turning each contour into a point list, splitting it at sharp turns,
 * and blurring each piece with a Gaussian kernel whose width grows with the piece's length.
 * smooth(Path, ...) gets contours in one of two ways. For an APath it uses each sub-path's contour
 * points. For any other Path it samples every unit along a copy scaled into a 1024x1024 square. It
 * passes each contour to smooth(List, float), which groups the points and hands each group to
 * smoothChain. The results are appended to actualPath as polylines, or through PathSimplifier when
 * simplify is set.
 */
package com.dalvetec.design.geom;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;

import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

import java.util.ArrayList;
import java.util.List;

public class PathSmoother {
	
	/**
	 * When false, smooth(List, float) never splits a contour, so sharp turns are blurred along
	 * with everything else.
	 */
	public boolean detectCorners = true;
	
	/**
	 * Appends to actualPath rather than clearing it; for an APath an amount of zero copies it
	 * unchanged and returns.
	 */
	public void smooth(Path path, APath actualPath, float amount, boolean simplify){
		List<Point> beziers = new ArrayList<Point>();
		float[] pos = new float[2];
		if(path instanceof APath){
			APath apath = (APath)path;
			if(amount == 0){
				actualPath.set(apath);
				return;
			}
			for(APath sub : apath.getPaths()){
				List<Point> result = smooth(sub.getContourPoints(), amount);
				if(simplify) new PathSimplifier().simplify(actualPath, result, 1f);
				else{
					boolean first = true;
					for(Point p : result){
						if(first){
							actualPath.moveTo(p.x, p.y);
							first = false;
						}
						else actualPath.lineTo(p.x, p.y);
					}
				}
			}
		}
		else{
			// Sample in a normalized 1024x1024 space, then map the result back
			RectF bounds = new RectF();
			Path copy = new Path();
			copy.set(path);
			copy.computeBounds(bounds, false);
			Matrix matrix = new Matrix();
			// Scaling into a fixed square makes the one-unit sampling step below independent of
			// the path's size, and the matrix is kept so the output can be mapped back.
			matrix.setRectToRect(bounds, new RectF(0, 0, 1024, 1024), Matrix.ScaleToFit.FILL);
			copy.transform(matrix);
			matrix.invert(matrix);
			PathMeasure pm = new PathMeasure(copy, false);
			do{
				float l = pm.getLength();
				beziers.clear();
				for(float len=0;len<=l;len+=1){
					pm.getPosTan(len, pos, null);
					beziers.add(new Point(pos[0], pos[1]));
				}
				List<Point> result = smooth(beziers, amount);
				if(simplify) new PathSimplifier().simplify(actualPath, result, 1f);
				else{
					boolean first = true;
					for(Point p : result){
						if(first){
							actualPath.moveTo(p.x, p.y);
							first = false;
						}
						else actualPath.lineTo(p.x, p.y);
					}
				}
			}while(pm.nextContour());
			// The matrix was inverted in place above, so this maps the smoothed points from the
			// 1024 square back onto the source bounds.
			actualPath.transform(matrix);
		}		
	}
	
	public List<Point> smooth(List<Point> contour, float amount){
		List<List<Point>> groups = new ArrayList<List<Point>>();
		int length = contour.size();
		List<Point> group = new ArrayList<Point>();
		float threshold;
		RectF bounds = new RectF();
		boolean first = true;
		for(Point p : contour){
			if(first){
				bounds.set(p.x, p.y, p.x, p.y);
				first = false;
			}
			else{
				bounds.union(p.x, p.y);
			}
		}
		// Neighbours closer than 1% of the larger bounds side are skipped, e.g. 2 units for
		// 200x100 bounds, so jitter between adjacent samples does not read as a corner.
		threshold = 0.01f * Math.max(bounds.width(), bounds.height());
		for(int i=0;i<length;i++){
			Point p1 = contour.get(i);			
			Point p0, p2;
			int i0, i2;
			p0 = p2 = null;
			for(i0=i-1;i0>=0;i0--){
				p0 = contour.get(i0);
				if(UsefulMethods.dist(p1.x, p1.y, p0.x, p0.y) > threshold){
					break;
				}
				p0 = null;
			}
			for(i2=i+1;i2<length;i2++){
				p2 = contour.get(i2);
				if(UsefulMethods.dist(p1.x, p1.y, p2.x, p2.y) > threshold){
					break;
				}				
				p2 = null;
			}
			boolean detectCorner = !group.isEmpty() 
					&& p0 != null && p2 != null 
					&& detectCorners;
			if(detectCorner){
				double angle0 = Line.angle(p0.x, p0.y, p1.x, p1.y);
				double angle1 = Line.angle(p1.x, p1.y, p2.x, p2.y);
				float anglediff = Math.abs(Line.getDifferenceAngle(Math.toDegrees(angle0), Math.toDegrees(angle1)));
				group.add(p1);
				// A turn of more than 45 degrees closes the current group at p1 and starts the
				// next one with p1, so the corner point belongs to both groups.
				if(anglediff > 45 && group.size() > 1){
					groups.add(group);
					group = new ArrayList<Point>();
					group.add(p1);
				}
			}
			else{
				group.add(p1);
			}
		}
		if(!group.isEmpty()) groups.add(group);
		List<Point> result = new ArrayList<Point>();
		for(int i=0;i<groups.size();i++){
			List<Point> smoothed = smoothChain(groups.get(i), amount);
			int s = smoothed.size();
			// Each group except the last ends on the point that starts the next group, so its
			// final smoothed point is dropped to avoid a duplicate.
			if(i<groups.size()-1){
				s-=1;
			}
			for(int j=0;j<s;j++){
				result.add(smoothed.get(j));
			}
		}
		return result;
	}
	
	/**
	 * Endpoints are copied unchanged, which keeps corners between groups sharp; interior points
	 * become kernel-weighted averages of their neighbours, with indexes past either end clamped to
	 * that end.
	 */
	public List<Point> smoothChain(List<Point> in, float strength){
		int size = in.size();
		List<Point> out = new ArrayList<Point>(size);
		
		// The kernel radius grows with chain length: 50 points at strength 0.05 give
		// ceil(50*0.05*4)=10, a 21-entry kernel with sigma 10/3. A strength of 0 gives radius 0
		// and a single weight of 1, so the chain comes back unchanged.
		float sigma = (float) Math.ceil(in.size() * strength * 4f);
		int hsize = (int) sigma;
		int size2 = 2*hsize+1;
		float[] k = new float[size2];
		
		// Gaussian kernel, normalized to sum to 1
	    float hsize2 = sigma * sigma;
	    sigma = sigma / 3f;
	    float s2 = 2f * sigma * sigma;
	    float sg1 = (float) Math.sqrt((float) (2 * Math.PI * sigma));
	    float sum = 0;
	    
	    for (int i = -hsize, j = 0; i <= hsize; i++, j++) {
	        float dsq = i * i;
	        if (dsq > hsize2)
	            k[j] = 0;
	        else if (hsize == 0)
	            k[j] = 1;
	        else
	            k[j] = (float) Math.exp(-dsq / s2) / sg1;
	        sum += k[j];
	    }
	    for (int i = 0; i < size2; i++) {
	        k[i] = k[i] / sum;
	    }
	    
	    for(int i=0;i<size;i++){
	    	Point p = in.get(i);
	    	if(i == 0 || i == size-1){
	    		out.add(p.copy());
	    	}
	    	else{
		    	float x = 0;
				float y = 0;
				for(int j=-hsize;j<=hsize;j++){
					int index = i + j;
					if(index < 0) index = 0;
					if(index > size-1) index = size-1;
					Point p2 = in.get(index);
					x += p2.x * k[j+hsize];
					y += p2.y * k[j+hsize];
				}
				out.add(new Point(x, y));
	    	}
	    }
		return out;
	}
}

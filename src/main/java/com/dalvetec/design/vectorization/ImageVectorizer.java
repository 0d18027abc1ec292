/*
 * Turns a bitmap into a DesignGroup of BlobStroke shapes, one per traced color region. Each pixel
 * is snapped to the nearest palette color; then, for each palette color, a mask is built,
 * getPerimeter finds its boundary pixels, and getPaths traces them with getPoints into
 * ColorPerimeter outlines stored in a VectorizeQuery. The outlines are sorted largest first, the
 * leading largest color can become a full-image background, and short outlines are dropped before
 * each one becomes a path, scaled by quality and optionally simplified. The settings are static
 * and shared, and getPerimeter and getPaths share the perimeter array.
 */
package com.dalvetec.design.vectorization;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Message;

import com.dalvetec.design.brushes.pens.BallpointPen;
import com.dalvetec.design.geom.APath;
import com.dalvetec.design.geom.Curve;
import com.dalvetec.design.geom.PathSimplifier;
import com.dalvetec.design.objects.BlobStroke;
import com.dalvetec.design.objects.DesignGroup;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.design.objects.DesignStroke;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.color.ColorUtils;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.geometry.QuadraticBezier;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.utils.Debugger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ImageVectorizer extends Vectorizer {
	
	/**
	 * the number of colors to get
	 */
	public static int colors = 8;
	
	/**
	 * the size of the contour line
	 */
	public static float countourSize = 0.2f;
	
	/**
	 * render only contours
	 */
	public static boolean drawContours = false;
	/**
	 * to expand the vector definition beyond the pixel, in case it's too tight
	 */
	public static int expand = 0;
	
	
	/**
	 * keep one point per every "filter" pixels, otherwise the vector is too
	 * cluttered with a point per every neighbor. 
	 */
	public static int filter = 2;

	/**
	 * ignore vectors with less than this number of points
	 */
	public static int minPoints = 8;
	
	/**
	 * scale applied to the resulting paths, derived from the image size
	 * and the target size
	 */
	private static float quality = 2;

	/**
	 * simplification, vector reduction
	 * if 0, no simplification
	 */
	public static float simplify = 0;
	
	/**
	 * target size of image in pixels
	 * this helps the vectorizer decide the quality
	 */
	public static int targetSize = 400;
	
	private static VectorizeQuery lastQuery;
	
	private static boolean[] perimeter;
	
	private static int adjustedFilter;
	private static int adjustedMinPoints;
	
	/**
	 * use curves rather than straight lines
	 */
	private static boolean useQuads = true;

	@Override
	protected DesignObject imageToVectors(Bitmap bitmap, int[] palette) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		
		// quality is the longer side over targetSize, never below 1: a 1200 by 800 image gives 3,
		// so paths are scaled up three times.
		quality = (float)Math.max(width, height) / targetSize;
		quality = quality < 1 ? 1 : quality;
		
		Debugger.startTracking();
		
		PathSimplifier simplifier = new PathSimplifier();
		
		VectorizeQuery query = lastQuery;
		
		Matrix matrix = new Matrix();
		matrix.setScale(quality, quality);
		
		// A stored query is reused only when its color count and quality match the current
		// settings; otherwise all tracing below is redone.
		if(lastQuery != null && lastQuery.colors == colors && lastQuery.quality == quality){
			//query is already the one we need
		} else {			
			query = new VectorizeQuery(colors,quality);
			
			// ratio is the longer side over 800, capped at 1; it scales the point filter (never
			// below 2) and the minimum point count. A 400 pixel image gives ratio 0.5, filter 2
			// and a minimum of 8*0.5*2 = 8 points.
			float ratio = Math.max(bitmap.getWidth(),bitmap.getHeight()) / 800f;
			ratio = (ratio > 1 ? 1 : ratio);
			
			adjustedFilter = (int)(ratio * filter);
			adjustedFilter = adjustedFilter < 2 ? 2 : adjustedFilter;
			
			adjustedMinPoints = (int)(minPoints * ratio * adjustedFilter);
			
			width = bitmap.getWidth();
			height = bitmap.getHeight();
			
			int size = width * height;
			
			int[] pixels = new int[size];
			bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

			//snap every pixel to the closest palette color
			for(int i=0;i<pixels.length;i++){
				int pixel = pixels[i];
				int red = Color.red(pixel);
				int green = Color.green(pixel);
				int blue = Color.blue(pixel);
				
				float closestDistance = -1;
				for(int k=0;k<palette.length;k++){
					int p = palette[k];
					int r = Color.red(p);
					int g = Color.green(p);
					int b = Color.blue(p);
					
					// Distance is the largest single channel difference: pixel (100,50,200)
					// against (90,60,180) gives 20. The first entry is always taken at first and
					// later ones only when strictly closer, so ties keep the earlier color; pixel
					// alpha is ignored.
					float d = (float)Math.max(Math.abs(red-r), Math.max(Math.abs(green-g), Math.abs(blue-b)));
					if(k == 0 || d < closestDistance){
						closestDistance = d;
						
						pixels[i] = p;
					}
				}
			}
			
			boolean[] mask = new boolean[pixels.length];
			perimeter = new boolean[pixels.length];
			Debugger.stopTracking("ImageVectorizer: prepping bitmap");
			for(int i=0;i<palette.length;i++){		
				// progress update
				Message m = Main.handler.obtainMessage(208);
				m.arg1 = i;
				m.arg2 = palette.length;
				Main.handler.sendMessage(m);
				
				int p = palette[i];
				p = ColorUtils.getTransparentColor(p, 255);
				
				//mask the pixels of this color
				Arrays.fill(mask, false);
				
				for(int k=0;k<pixels.length;k++){
					// Fully transparent pixels stay out of every mask; the others match only when
					// equal to the color returned by ColorUtils.getTransparentColor.
					if(Color.alpha(pixels[k]) != 0){
						mask[k] = pixels[k] == p;
					}
				}
				
				getPaths(mask, width, height, p, query);
			}
			
			Debugger.startTracking();
			Collections.sort(query.colorPerimeters);
			Debugger.stopTracking("ImageVectorizer: sort");
			
			//if drawcontours is false, the color of the largest group becomes the background
			if(!drawContours && !query.colorPerimeters.isEmpty()){
				int c = query.colorPerimeters.get(0).color;
				List<ColorPerimeter> filtered = new ArrayList<ColorPerimeter>();
				for(ColorPerimeter colorPerimeter : query.colorPerimeters){
					if(colorPerimeter.color == c){
						filtered.add(colorPerimeter);
					} else {
						break;
					}
				}
				if(!filtered.isEmpty()){
					for(ColorPerimeter colorPerimeter : filtered){
						query.colorPerimeters.remove(colorPerimeter);
					}
					APath rect = new APath();
					rect.addRect(0, 0, width, height, Path.Direction.CW);
					query.background = new ColorPath(rect,c);
				}	
			}
		}
		
		int size = query.colorPerimeters.size();
		List<ColorPath> colorPaths = new ArrayList<ColorPath>(size);
		
		if(query.background != null){
			colorPaths.add(query.background);
		}
		
		//perimeters are sorted from largest to smallest, so the smaller ones
		//are drawn on top
		for(int i=0;i<size;i++){
			ColorPerimeter colorPerimeter = query.colorPerimeters.get(i);
			// Outlines shorter than adjustedMinPoints are left out of the result, though they stay
			// in the query.
			if(colorPerimeter.points.size() >= adjustedMinPoints){
				APath path = colorPerimeter.getPath(adjustedFilter,expand * 0.5f);
				if(quality > 1) path.transform(matrix);
				colorPaths.add(new ColorPath(path,colorPerimeter.color));
			}
		}
		
		Debugger.stopTracking("ImageVectorizer: create and filter paths");
		
		//simplify
		if(simplify > 0){
			for(ColorPath colorPath : colorPaths){
				APath simple = new APath();
				simplifier.simplify(colorPath, simple, simplify);
				colorPath.set(simple);
			}
			Debugger.stopTracking("ImageVectorizer: simplify paths");
		}
		
		//render to design objects
		DesignGroup group = new DesignGroup();
		for(int i=0;i<colorPaths.size();i++){
			ColorPath colorPath = colorPaths.get(i);
			int c = colorPath.color;
			DesignObject stroke = new BlobStroke(colorPath,c);
			
			// In contour mode each shape is restyled with a ballpoint pen whose size is
			// countourSize divided by the global zoom.
			if(drawContours){
				DesignStroke pen = new BallpointPen();
				pen.transformSize(countourSize / Camera.getGlobalZoom());
				stroke.restyle(pen);
			}
			
			group.objects.add(stroke);
		}
		
		return group;
	}
	
	private void getPaths(boolean[] mask, int width, int height, int color, VectorizeQuery query){
		
		Rect rect = new Rect();
		
		Debugger.startTracking();
		// getPerimeter fills the shared perimeter array and grows rect to cover the pixels it
		// finds, so only that area is scanned.
		getPerimeter(mask,perimeter,width,height,rect);
		Debugger.startTracking();
		
		// Rect.union(x, y) sets the edges to the coordinates themselves, so right and bottom are
		// inclusive and the loops use <=.
		for(int y=rect.top;y<=rect.bottom;y++){
			for(int x=rect.left;x<=rect.right;x++){
				if(perimeter[x + y * width]){
					List<Point> points = getPoints(x,y,perimeter,width,height);
					// Clearing the start pixel and every traced pixel keeps the scan from tracing
					// the same outline again.
					perimeter[(int)(x + y * width)] = false;
					
					if(!points.isEmpty()){
						for(Point p : points){
							perimeter[(int)(p.x + p.y * width)] = false;
						}
						
						//look to see if this perimeter bounds is inside another existing one
						//if so, ignore it
						if(!drawContours){
							Point p = points.get(0);
							boolean discard = false;
							for(ColorPerimeter colorPerimeter : query.colorPerimeters){
								if(colorPerimeter.contains(p.x,p.y)){
									discard = true;
									break;
								}
							}
							if(discard){
								continue;
							}
						}
						
						if(!points.isEmpty()){
							ColorPerimeter colorPerimeter = new ColorPerimeter(color,points);
							query.colorPerimeters.add(colorPerimeter);
						}
					}
				}
			}
		}
	}
	
	private void getPerimeter(boolean[] mask, boolean[] copy, int width, int height, Rect rect){
		// A masked pixel is a perimeter pixel when at least one of its eight neighbours is
		// unmasked; pixels on the image's outer rows and columns are never marked.
		Arrays.fill(copy, false);
		for(int y=0;y<height;y++){
			for(int x=0;x<width;x++){
				int pos = x + y * width;
				// pixels on the image border are skipped
				if(mask[pos] && y > 0 && y < height - 1 && x > 0 && x < width - 1){
					boolean perimeter = true;
					//check to see if all the surrounding points are also set
					//top
					if(	mask[(x - 1) + (y - 1) * width] && 
						mask[(x + 0) + (y - 1) * width] && 
						mask[(x + 1) + (y - 1) * width] &&
						//right and left
						mask[(x - 1) + (y + 0) * width] && 
						mask[(x + 1) + (y + 0) * width] && 
						//bot
						mask[(x - 1) + (y + 1) * width] && 
						mask[(x + 0) + (y + 1) * width] && 
						mask[(x + 1) + (y + 1) * width]){
						perimeter = false;
					}
					
					if(perimeter){
						copy[pos] = true;
						
						rect.union(x, y);
					}
				}
			}
		}
		// Perimeter pixels are then removed from the mask, leaving only interior pixels there.
		for(int pos=0;pos<copy.length;pos++){
			if(copy[pos]){
				mask[pos] = false;
			}
		}
	}
	
	// marching squares trace of the outline starting at (x, y)
	private List<Point> getPoints(int x, int y, boolean[] perimeter, int width, int height){
		
		Direction direction = null;
		
		List<Direction> path = new ArrayList<Direction>();
		List<Point> points = new ArrayList<Point>();
		int starX = x;
		int starY = y;
		do {
			// value packs the pixels (x,y), (x+1,y), (x,y+1) and (x+1,y+1) into bits 1, 2, 4 and
			// 8, and each pattern picks the next step. Patterns 6 and 9 are diagonal saddles
			// resolved by the previous direction, while 0 and 15 end the trace.
			int value = value(x,y,perimeter,width,height);
			switch (value) {
				case 1:
					direction = Direction.N;
				break;
				case 2:
					direction = Direction.E;
				break;
				case 4:
					direction = Direction.W;
				break;
				case 8:
					direction = Direction.S;
				break;
				case 3:
					direction = Direction.E;
				break;
				case 12:
					direction = Direction.W;
				break;
				case 5:
					direction = Direction.N;
				break;
				case 10:
					direction = Direction.S;
				break;
				case 7:
					direction = Direction.E;
				break;
				case 11:
					direction = Direction.S;
				break;
				case 13:
					direction = Direction.N;
				break;
				case 14:
					direction = Direction.W;
				break;
				case 6:
					direction = (direction == Direction.N ? Direction.W : Direction.E);
				break;
				case 9:
					direction = (direction == Direction.E ? Direction.N : Direction.S);
				break;
				default:
					return points;
			}
	
			path.add(direction);
			
			// Only positions inside the image are recorded as points, though the trace may step
			// outside it.
			if(x >= 0 && y >= 0 && x < width && y < height) {
				points.add(new Point(x,y));
			}
			
			x = x + direction.screenX;
			y = y + direction.screenY;
		} while (x != starX || y != starY);
		
		return points;
	}
	
	private int value(int x, int y, boolean[] mask, int width, int height) {
		int i = isSet(x, y, mask, width, height) ? 1 : 0;
		i += isSet(x + 1, y, mask, width, height) ? 2 : 0;
		i += isSet(x, y + 1, mask, width, height) ? 4 : 0;
		i += isSet(x + 1, y + 1, mask, width, height) ? 8 : 0;
		return i;
	}
	
	private boolean isSet(int x, int y, boolean[] mask, int width, int height) {
		// Positions outside the image count as set; inside, a position is set when its array entry
		// is false.
		if(x < 0) {
			return true;
		}
		if(y < 0) {
			return true;
		}
		if(x > width - 1) {
			return true;
		}
		if(y > height - 1) {
			return true;
		}
		
		boolean isSet = !mask[x + y * width];
		if(x == 0) {
			return isSet;
		}
		if(y == 0) {
			return isSet;
		}
		if(x == width - 1) {
			return isSet;
		}
		if(y == height - 1) {
			return isSet;
		}

		return isSet;
	}

	private enum Direction {
		E(1,0),
		NE(1,1),
		N(0,1),
		NW(-1,1),
		W(-1,0),
		SW(-1,-1),
		S(0,-1),
		SE(1,-1);
		
		public final int screenX;
		public final int screenY;
		
		private Direction(int x, int y) {
			this.screenX = x;
			// screenY negates y, so N, with y 1, moves up one row, matching image rows that grow
			// downward.
			this.screenY = -y;
		}
	}
	
	/**
	 * Holds the traced outlines for one color count and quality, plus the background path when one
	 * was made.
	 */
	private class VectorizeQuery {
		
		public int colors;
		public float quality;
		public List<ColorPerimeter> colorPerimeters;
		public ColorPath background;
		
		public VectorizeQuery(int colors, float quality){
			this.colorPerimeters = new ArrayList<ColorPerimeter>();
			this.colors = colors;
			this.quality = quality;
		}
	}
	
	private class ColorPerimeter implements Comparable<ColorPerimeter> {
		
		public int color;
		public List<Point> points;
		public RectF bounds = new RectF();
		
		public ColorPerimeter(int color, List<Point> points){
			this.color = color;
			this.points = points;
			updateBounds();
		}
		
		private void updateBounds(){
			boolean firstPoint = true;
			for(Point p : points){
				if(firstPoint){
					firstPoint = false;
					bounds.set(p.x,p.y,p.x,p.y);
				} else {
					bounds.union(p.x, p.y);
				}
			}
		}
		
		public float getArea(){
			return bounds.width() * bounds.height();
		}
		
		/**
		 * Rejects by bounding box first, then sums crossings over consecutive outline points; the
		 * point is inside when the sum is nonzero.
		 */
		public boolean contains(float x, float y) {
			if(!bounds.contains(x, y)){
				return false;
			}
			
			Point lastPoint = null;
			int crossings = 0;
			for(Point point : points){
				if(lastPoint != null){
					crossings += Curve.pointCrossingsForLine(
							x, y, 
							lastPoint.x, lastPoint.y, 
							point.x, point.y);
				}
				lastPoint = point;
			}
			return ((crossings & ~0) != 0);
		}
		
		public APath getPath(int n, float expand){
			APath path = new APath();
			
			Point lastP = new Point();
			Point mid = null;
			int size = points.size();
			for(int i=0;i<size;i++){
				// keep every n-th point, plus the second one
				if(i == 1 || i % n == 0){
					Point p = points.get(i);
					p.x = p.x + 1;
					p.y = p.y + 1;
					
					if(expand > 0){
						
						// expand pushes the point by that distance at right angles to the line
						// from the point n steps back to the one n steps ahead, with indices
						// wrapping around the outline.
						if(size >= n){
							int backPos = (i - n) % size;
							backPos += (backPos < 0 ? size : 0);
							Point prev = points.get(backPos);
							int forwardPos = (i + n) % size;
							Point next = points.get(forwardPos);
							
							float angle = (float)(Line.angle(prev.x, prev.y, next.x, next.y) - Math.PI * 0.5);
							p.x += Math.cos(angle) * expand;
							p.y += Math.sin(angle) * expand;
						}
					}
	
					if(i == 0){
						path.moveTo(p.x, p.y);
						lastP.set(p);
					} else if (!useQuads){
						path.lineTo(p.x, p.y);
						lastP.set(p);
					} else {
						// Kept points after the first are paired: the first of a pair is held as
						// mid and the second ends a quadratic segment from lastP; an unpaired last
						// point adds no segment.
						if(mid == null){
							mid = p;
						} else {
							Point bezPoint = QuadraticBezier.getControlPointFromMaxPoint(lastP, mid, p);
							path.quadTo(bezPoint.x, bezPoint.y, p.x, p.y);
							lastP.set(p);
							mid = null;
						}
					}
				}
			}
			
			if(!path.isEmpty()){
				path.close();
			}
			
			return path;
		}

		@Override
		public int compareTo(ColorPerimeter another) {
			float a = getArea();
			float b = another.getArea();
			// Sorts by bounding-box area, largest first: areas 10 and 10.5 give 50000, which
			// places this one after the other. Differences that truncate to 0 fall back to hash
			// codes.
			int ratio = (int)(100000 * (b - a));
			if(ratio == 0){
				return another.hashCode() - hashCode();
			} else {
				return ratio;
			}
		}
	}
}

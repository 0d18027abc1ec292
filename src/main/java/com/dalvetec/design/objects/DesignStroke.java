/*
 * Models one drawn stroke, from the touch gesture that creates it through rendering, editing,
 * persistence and export. A Constructor collects the touch points and yields a node path. The
 * PathStyle turns that path and the WidthProfile into an outline, which is cached in cachedPath,
 * and the fill and stroke PaintStyles paint that outline once per symmetry matrix. Gestures arrive
 * as onShowPressed, onDown, onMove and onUp, and onUp rebuilds the final outline. In beta builds,
 * resting the finger during a freehand move either snaps the stroke to a detected shape or lets a
 * further drag smooth it on a background task. Boolean operations, expansion and simplification
 * can replace the constructor with a PathConstructor over the outline, drawn with FillPathStyle,
 * and every such change ends in resetCachedPath.
 */
package com.dalvetec.design.objects;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvetec.design.DesignCanvas;
import com.dalvetec.design.DesignColorPickerDialog;
import com.dalvetec.design.DynamicsTracker;
import com.dalvetec.design.GraphicsRenderer;
import com.dalvetec.design.Layer;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.RenderManager;
import com.dalvetec.design.brushes.BrushPackManager;
import com.dalvetec.design.brushes.settings.DynamicsSettings;
import com.dalvetec.design.geom.APath;
import com.dalvetec.design.geom.Area;
import com.dalvetec.design.geom.PathIterator;
import com.dalvetec.design.geom.PathRef;
import com.dalvetec.design.geom.PathSimplifier;
import com.dalvetec.design.geom.PathSmoother;
import com.dalvetec.design.paintstyles.MaskPaintStyle;
import com.dalvetec.design.paintstyles.NoPaintStyle;
import com.dalvetec.design.paintstyles.PaintStyle;
import com.dalvetec.design.paintstyles.SolidPaintStyle;
import com.dalvetec.design.pathstyles.FillPathStyle;
import com.dalvetec.design.pathstyles.NoPathStyle;
import com.dalvetec.design.pathstyles.PathStyle;
import com.dalvetec.design.pathstyles.TaperedPathStyle;
import com.dalvetec.design.pathstyles.presets.WritingPenStyle;
import com.dalvetec.design.profiles.DefaultWidthProfile;
import com.dalvetec.design.profiles.PressureWidthProfile;
import com.dalvetec.design.profiles.WidthProfile;
import com.dalvetec.design.shapes.Constructor;
import com.dalvetec.design.shapes.DistortConstructor;
import com.dalvetec.design.shapes.FreeConstructor;
import com.dalvetec.design.shapes.PathConstructor;
import com.dalvetec.design.shapes.ShapeManager;
import com.dalvetec.design.tools.ToolManager;
import com.dalvetec.design.ui.SimpleUI;
import com.dalvetec.design.utils.SafePathRenderer;
import com.dalvetec.idfree.BetaTesting;
import com.dalvetec.idfree.R;
import com.dalvetec.infinitestudio.CustomDialog;
import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.MenuOption;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.color.ColorPickerView;
import com.dalvetec.infinitestudio.color.Colors;
import com.dalvetec.infinitestudio.color.PaintManager;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.PathTracer;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.image.svg.SVGDef;
import com.dalvetec.infinitestudio.sketchbook.ActionManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.CorrectionManager;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;
import com.dalvetec.infinitestudio.sketchbook.symmetry.SymNone;
import com.dalvetec.infinitestudio.sketchbook.symmetry.Symmetry;
import com.dalvetec.infinitestudio.sketchbook.symmetry.SymmetryAttributes;
import com.dalvetec.infinitestudio.sketchbook.tools.Eyedropper;
import com.dalvetec.infinitestudio.ui.ColorFillButton;
import com.dalvetec.infinitestudio.ui.CustomSeekBar;
import com.dalvetec.infinitestudio.ui.PanelDrawable;
import com.dalvetec.infinitestudio.ui.RadialSeek;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.ui.UI;
import com.dalvetec.infinitestudio.ui.UIManager;
import com.dalvetec.infinitestudio.utils.Debugger;
import com.dalvetec.infinitestudio.utils.MatrixUtils;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses change the defaults by overriding getPathStyle, getFillStyle, getWidthProfile and
 * getSize. The constructor, reset and updateStrict call these, so an override takes effect on
 * every new or reset stroke.
 */
public class DesignStroke extends DesignObject {
	
	/**
	 * Shared by every stroke; when false, the draw and redraw methods skip the fill and stroke
	 * paints but still draw outlines and node paths if those flags are set.
	 */
	public static boolean drawPaint = true;
	/**
	 * Keys shared by getJSON and load, so a renamed value stops older JSON from loading that
	 * entry. Every key but the constructor then falls back to a default; load reads the
	 * constructor with getJSONObject, which throws when the key is absent.
	 */
	public static final String JSON_WIDTH_PROFILE = "width-profile";
	public static final String JSON_SYMMETRY = "symmetry";
	public static final String JSON_CONSTRUCTOR = "constructor";
	public static final String JSON_FILL_STYLE = "fill";
	public static final String JSON_STROKE_STYLE = "cursorStroke";
	public static final String JSON_PATH_STYLE = "path-style";
	
	/**
	 * Static flags for all strokes: drawPaths draws the constructor's node path with pathPaint,
	 * and drawOutlines draws the outline with outlinePaint.
	 */
	public static boolean drawPaths = false, drawOutlines = false;
	
	/**
	 * draw uses this width as is, while redraw divides it by the global zoom, so at zoom 2 the
	 * outline is 2 canvas units wide there.
	 */
	private static final int OUTLINE_STROKE_SIZE = 4;
	
	private static final int PATH_STROKE_SIZE = 1;
	/**
	 * Static paints shared by all instances; every DesignStroke constructor call sets their style,
	 * width and colour again.
	 */
	public static Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public static Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	/**
	 * Produces the node path from touches. Shape detection, expand, simplify and the boolean
	 * operations all replace it.
	 */
	public Constructor constructor = new FreeConstructor();
	/**
	 * Replaced at once in the constructor by getPathStyle(). Its size field holds the stroke width
	 * used to build the outline.
	 */
	public PathStyle pathStyle = new WritingPenStyle();
	public PaintStyle paintStyle = new SolidPaintStyle();
	/**
	 * Replaced on each gesture event while not editing; onUp swaps a pressure profile for its path
	 * profile.
	 */
	public WidthProfile widthProfile = new PressureWidthProfile();
	public DynamicsSettings dynamicsSettings = new DynamicsSettings();
	/**
	 * Outline last built from constructor, pathStyle and widthProfile; null means it must be
	 * rebuilt, and getPath rebuilds it lazily.
	 */
	public APath cachedPath = null;
	
	int outlineColor = Colors.HOLO_BLUE;
	/**
	 * Last touch point, set by onDown and each onMove; onMove ignores events until onDown has set
	 * it.
	 */
	Point prevPoint = null;
	private boolean moving;
	
	/**
	 * The field initialiser's path style is swapped for getPathStyle() before reset. That way
	 * reset's destroy call and size assignment act on the style this class or a subclass actually
	 * uses. reset then pulls the current tool constructor, erase mode, colour, alpha and width
	 * from global state.
	 */
	public DesignStroke() {
		super();
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setStrokeWidth(OUTLINE_STROKE_SIZE);
		outlinePaint.setColor(ThemeManager.getHighlightColor());
		pathPaint.setStyle(Paint.Style.STROKE);
		pathPaint.setStrokeWidth(PATH_STROKE_SIZE);
		pathPaint.setColor(Colors.DARK);
		pathStyle = getPathStyle();
		reset();
		updateStrict();
	}

	@Override
	public void updateStrict() {
		paintStyle = getFillStyle();
		int a = PaintManager.alpha, c = PaintManager.color;
		if(erase) {
			a = 255;
			c = GraphicsRenderer.background;
		}
		float w = getSize(PaintManager.width);
		paintStyle.paint.setColor(c);
		paintStyle.paint.setAlpha(a);
		pathStyle.size = w;
	}
	
	/**
	 * Default profile for new strokes, applied by reset; subclasses may override it.
	 */
	public WidthProfile getWidthProfile() {
		return new PressureWidthProfile();
	}
	
	@Override
	public void onShowPressed(float touchX, float touchY) {
		if(!edit) {
			// Take the current symmetry into canvas space
			symmetry.setSymmetry(Symmetry.getSymmetry().copy());
			symmetry.transform(Camera.globalMatrix);
		}
		
		pathStyle.destroy();
		constructor.onShowPressed(touchX, touchY);
		
		if(!edit) {
			if(constructor.getType() == 0)
				widthProfile = DynamicsTracker.getWidthProfile(dynamicsSettings);
			else
				widthProfile = getPreviewWidthProfile();
		}
	}

	@Override
	public void onDown(float touchX, float touchY) {
		constructor.onDown(touchX, touchY);
		
		prevPoint = new Point(touchX, touchY);
		
		if(!edit) {
			moving = false;
			// Hold detection
			if(BetaTesting.isBetaTesting() && BetaTesting.shapeDetection && constructor.getType() == 0) {
				startMoveX = touchX;
				startMoveY = touchY;
				prevMoveX = startMoveX;
				prevMoveY = startMoveY;
				prevMoveTime = System.currentTimeMillis();
				moveHoldDetected = false;
			}
		}
		
		if(!edit) {
			if(!preview && constructor.getType() == 0)
				widthProfile = DynamicsTracker.getWidthProfile(dynamicsSettings);
			else
				widthProfile = getPreviewWidthProfile();
		}
	}
	
	/**
	 * startMove follows the finger until a hold fires, then stays as the fixed end of the drag.
	 * prevMove advances only when the finger leaves a small radius, and prevMoveTime records when
	 * it last did.
	 */
	private float startMoveX, startMoveY, prevMoveX, prevMoveY, prevMoveHoldSmooth;
	private long prevMoveTime;
	/**
	 * Once true, onMove stops drawing and instead transforms or smooths the stroke until reset
	 * clears it.
	 */
	private boolean moveHoldDetected;
	
	/**
	 * startMoveHoldPath is the node path captured when the hold fired and is the input to every
	 * smoothing pass. prevMoveHoldPath and prevMoveHoldSmooth hold the last finished pass and its
	 * amount.
	 */
	private APath prevMoveHoldPath, startMoveHoldPath;
	/**
	 * Snapshot taken when the hold fires. Each later move restores it before applying a fresh
	 * matrix, so transforms never pile up.
	 */
	private DesignStroke moveHoldState;
	/**
	 * Non-null while a smoothing pass runs. onMove starts a new pass only when this is null, so at
	 * most one is started at a time.
	 */
	private SmoothTask smoothTask;
	
	/**
	 * Current end of the smoothing drag, drawn by draw as the indicator line.
	 */
	private float moveDragX, moveDragY;
	
	@Override
	public void onMove(float touchX, float touchY) {
		if(prevPoint == null)
			return;
		
		// During a type 0 drawing gesture the style keeps its state across moves; while editing,
		// or for any other constructor type, it is destroyed on every move.
		if(edit || constructor.getType() != 0)
			pathStyle.destroy();
		
		if(BetaTesting.isBetaTesting() && BetaTesting.shapeDetection && !edit && constructor.getType() == 0 && !moveHoldDetected) {
			{
				startMoveX = touchX;
				startMoveY = touchY;
				constructor.onMove(touchX, touchY);
				float distance = Line.dist(prevMoveX, prevMoveY, touchX, touchY);
				// Movement counts only beyond a quarter of TOUCH_SIZE from the last moved point;
				// with a TOUCH_SIZE of 40 that radius is 10. Smaller jitter keeps the hold timer
				// running.
				if(distance > GuideLines.TOUCH_SIZE * 0.25f) {
					prevMoveX = touchX;
					prevMoveY = touchY;
					prevMoveTime = System.currentTimeMillis();
				}else {
					long elapsedTime = System.currentTimeMillis() - prevMoveTime;
					// The finger has rested within that radius for more than 600 ms, so the hold
					// fires.
					if(elapsedTime > 600) {
						Constructor constructor = detectShape();
						// A recognised shape replaces the constructor. Its anchor near the resting
						// point, when there is one, becomes the fixed end for the transform drag.
						// Otherwise the stroke is simplified and its node path is kept as the
						// smoothing source, with the drag starting at the finger.
						if(constructor != null) {
							applyShape(constructor);
							Point anchor = this.constructor.getAnchor(prevMoveX, prevMoveY);
							if(anchor != null) {
								startMoveX = anchor.x;
								startMoveY = anchor.y;
							}
						}else {
							simplifyCachedPath();
							startMoveHoldPath = getConstructorPath();
							moveDragX = touchX;
							moveDragY = touchY;
						}
						
						// Taken after the shape or simplification change, so later moves restore
						// to that state.
						moveHoldState = copy();
						moveHoldDetected = true;
					}
				}
			}
		}else if(moveHoldDetected) {
			if(this.constructor instanceof PathConstructor) {
				// Maps drag distance from the fixed point to a smoothing amount between 0 and 1.
				// With TOUCH_SIZE 40 and a distance of 240, (240 − 40) / 400 = 0.5; distances
				// under 40 give 0, and 440 or more give 1.
				float move = (Line.dist(startMoveX, startMoveY, touchX, touchY) - GuideLines.TOUCH_SIZE) / (GuideLines.TOUCH_SIZE * 10f);
				if(move < 0)
					move = 0;
				else if(move > 1)
					move = 1;
				// The same amount as the last finished pass reuses its path without new work.
				// Otherwise a pass starts only if none is running, so moves during a pass are
				// dropped until it clears smoothTask.
				if(move == prevMoveHoldSmooth && prevMoveHoldPath != null) {
					this.constructor = new PathConstructor(prevMoveHoldPath);
					resetCachedPath();
				}else {
					if(smoothTask == null) {
						smoothTask = new SmoothTask(move);
						smoothTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			}else {
				set(moveHoldState);
				Matrix m = new Matrix();
				m.setPolyToPoly(
						new float[] { startMoveX, startMoveY, prevMoveX, prevMoveY }, 0, 
						new float[] { startMoveX, startMoveY, touchX, touchY }, 0, 2 );
				constructor.transform(m);
				if(cachedPath != null)
					cachedPath.transform(m);
				if(prevPoint != null)
					prevPoint.transform(m);
			}
			moveDragX = touchX;
			moveDragY = touchY;
		}else {
			constructor.onMove(touchX, touchY);
		}
		
		prevPoint = new Point(touchX, touchY);
		
		// The same profile choice as in onDown, repeated on every move so dynamics follow the
		// finger.
		if(!edit)
			if(!preview && constructor.getType() == 0)
				widthProfile = DynamicsTracker.getWidthProfile(dynamicsSettings);
			else
				widthProfile = getPreviewWidthProfile();
	}
	
	@Override
	public void onUp() {
		Debugger.startTracking();
		constructor.onUp();
		if(!edit)
			if(!preview && constructor.getType() == 0)
				widthProfile = DynamicsTracker.getWidthProfile(dynamicsSettings);
			else
				widthProfile = getPreviewWidthProfile();
		if(widthProfile.hasPressure())
			widthProfile = widthProfile.getPathProfile();
		resetCachedPath();
		if(!preview && erase && !(paintStyle instanceof NoPaintStyle))
			paintStyle = new MaskPaintStyle(paintStyle.paint);
	}
	
	@Override
	public void onCancel() {
		constructor.destroy();
	}

	@Override
	public void draw(Canvas canvas) {
		if(drawOutlines) {
			outlinePaint.setStrokeWidth(OUTLINE_STROKE_SIZE );
			updateOutlineColor();
		}
		if(drawPaths)
			pathPaint.setStrokeWidth(PATH_STROKE_SIZE);
		
		if(edit || isStrict()) {
			APath cachedPath = pathStyle.getPath(constructor, widthProfile, false);
			List<Matrix> matrices = Symmetry.getMatricesFromAttributes(symmetry);
			// With more than one symmetry matrix, only the first copy is painted at full opacity;
			// the others use half-alpha copies of both paints, so alpha 200 becomes 100.
			if(matrices.size() > 1) {
				
				PaintStyle faded = paintStyle.copy();
				PaintStyle strokeFaded = strokePaint.copy();
				faded.paint.setAlpha((int)(faded.paint.getAlpha() * 0.5f));
				strokeFaded.paint.setAlpha((int)(strokeFaded.paint.getAlpha() * 0.5f));
				
				boolean first = true;
				for(Matrix matrix : matrices) {
					canvas.save();
					canvas.concat(matrix);
					
					// Draw path with style and paint
					if(drawPaint) {
						//For original path
						if(first) {
							strokePaint.drawPath(canvas, cachedPath);
							paintStyle.drawPath(canvas, cachedPath);
						}else {
							strokeFaded.drawPath(canvas, cachedPath);
							faded.drawPath(canvas, cachedPath);
						}
					}
					
					// Draw boundary path
					if(drawOutlines) {
						outlinePaint.setColor(outlineColor);
						SafePathRenderer.drawPath(canvas, cachedPath, outlinePaint);
					}
					
					// Draw constructor node path
					if(drawPaths) {
						APath path = constructor.getPath(true);
						SafePathRenderer.drawPath(canvas, path, pathPaint);
					}
					
					canvas.restore();
					first = false;
				}
				
			}else {
			
				// Draw path with style and paint
				if(drawPaint) {
					strokePaint.drawPath(canvas, cachedPath);
					paintStyle.drawPath(canvas, cachedPath);
				}
				// Draw boundary path
				if(drawOutlines) {
					outlinePaint.setColor(outlineColor);
					SafePathRenderer.drawPath(canvas, cachedPath, outlinePaint);
				}
				// Draw constructor node path
				if(drawPaths) {
					APath path = constructor.getPath(true);
					SafePathRenderer.drawPath(canvas, path, pathPaint);
				}
			}
		}else {
			APath cachedPath;
			if(this.cachedPath != null)
				cachedPath = this.cachedPath;
			else
				cachedPath = pathStyle.getPath(constructor, widthProfile, false);
			List<Matrix> matrices = Symmetry.getMatricesFromAttributes(symmetry);
			if(matrices.size() > 1) {
				for(Matrix matrix : matrices) {
					canvas.save();
					canvas.concat(matrix);
					
					// Draw path with style and paint
					if(drawPaint) {
						strokePaint.drawPath(canvas, cachedPath);
						paintStyle.drawPath(canvas, cachedPath);
					}
					// Draw boundary path
					if(drawOutlines) {
						outlinePaint.setColor(outlineColor);
						SafePathRenderer.drawPath(canvas, cachedPath, outlinePaint);
					}
					// Draw constructor node path
					if(drawPaths) {
						APath path = constructor.getPath(true);
						SafePathRenderer.drawPath(canvas, path, pathPaint);
					}
					
					canvas.restore();
				}
			}else {
			
				// Draw path with style and paint
				if(drawPaint) {
					strokePaint.drawPath(canvas, cachedPath);
					paintStyle.drawPath(canvas, cachedPath);
				}
				// Draw boundary path
				if(drawOutlines) {
					outlinePaint.setColor(outlineColor);
					SafePathRenderer.drawPath(canvas, cachedPath, outlinePaint);
				}
				// Draw constructor node path
				if(drawPaths) {
					APath path = constructor.getPath(true);
					SafePathRenderer.drawPath(canvas, path, pathPaint);
				}
			}
		}
		
		// Draw move hold line indicator
		if(moveHoldDetected && constructor instanceof PathConstructor) {
			RenderManager.drawLine(canvas, startMoveX, startMoveY, moveDragX, moveDragY, Colors.HOLO_BLUE, 1);
			RenderManager.drawPoint(canvas, startMoveX, startMoveY, Colors.HOLO_BLUE, 1);
			RenderManager.drawPoint(canvas, moveDragX, moveDragY, Colors.HOLO_BLUE, 1);
		}
	}
	
	@Override
	public void drawControls(Canvas canvas) {
		constructor.drawControls(canvas);
	}

	@Override
	public void redraw(Canvas canvas) {
		if(drawOutlines) {
			outlinePaint.setStrokeWidth(OUTLINE_STROKE_SIZE / Camera.getGlobalZoom() );
			updateOutlineColor();
		}
		if(drawPaths)
			pathPaint.setStrokeWidth(PATH_STROKE_SIZE / Camera.getGlobalZoom() );

		APath cachedPath;
		if(this.cachedPath != null)
			cachedPath = this.cachedPath;
		else
			cachedPath = pathStyle.getPath(constructor, widthProfile, true);
		List<Matrix> matrices = Symmetry.getMatricesFromAttributes(symmetry);
		if(matrices.size() > 1) {
			for(Matrix matrix : matrices) {
				canvas.save();
				canvas.concat(matrix);
				
				// Draw path with style and paint
				if(drawPaint) {
					strokePaint.drawPath(canvas, cachedPath);
					paintStyle.drawPath(canvas, cachedPath);
				}
				// Draw boundary path
				if(drawOutlines) {
					outlinePaint.setColor(outlineColor);
					SafePathRenderer.drawPath(canvas, cachedPath, outlinePaint);
				}
				// Draw constructor node path
				if(drawPaths) {
					APath path = constructor.getPath(true);
					SafePathRenderer.drawPath(canvas, path, pathPaint);
				}
				
				canvas.restore();
			}
		}else {
		
			// Draw path with style and paint
			if(drawPaint) {
				strokePaint.drawPath(canvas, cachedPath);
				paintStyle.drawPath(canvas, cachedPath);
			}
			// Draw boundary path
			if(drawOutlines) {
				outlinePaint.setColor(outlineColor);
				SafePathRenderer.drawPath(canvas, cachedPath, outlinePaint);
			}
			// Draw constructor node path
			if(drawPaths) {
				APath path = constructor.getPath(true);
				SafePathRenderer.drawPath(canvas, path, pathPaint);
			}
		}
	}
	
	@Override
	public void redrawDilated(Canvas canvas, float dilation) {
		APath cachedPath;
		if(this.cachedPath != null)
			cachedPath = this.cachedPath;
		else
			cachedPath = pathStyle.getPath(constructor, widthProfile, true);
		PaintStyle stroke = new SolidPaintStyle();
		stroke.paint.setStyle(Paint.Style.STROKE);
		stroke.paint.setStrokeWidth(strokePaint.paint.getStrokeWidth() + dilation);
		List<Matrix> matrices = Symmetry.getMatricesFromAttributes(symmetry);
		if(matrices.size() > 1) {
			for(Matrix matrix : matrices) {
				canvas.save();
				canvas.concat(matrix);
				paintStyle.drawPath(canvas, cachedPath);
				stroke.drawPath(canvas, cachedPath);
				canvas.restore();
			}
		}else {
			paintStyle.drawPath(canvas, cachedPath);
			stroke.drawPath(canvas, cachedPath);
		}
	}
	
	@Override
	public DesignStroke copy() {
		DesignStroke stroke = new DesignStroke();
		stroke.constructor = constructor.copy();
		stroke.pathStyle = pathStyle.copy();
		stroke.paintStyle = paintStyle.copy();
		stroke.strokePaint = strokePaint.copy();
		stroke.widthProfile = widthProfile.copy();
		stroke.symmetry = symmetry.copy();
		stroke.erase = erase;
		stroke.cachedPath = new APath();
		stroke.cachedPath.set(getPath());
		stroke.edit = edit;
		return stroke;
	}

	@Override
	public void transform(Matrix m) {
		constructor.transform(m);
		pathStyle.transform(m);
		paintStyle.transform(m);
		strokePaint.transform(m);
		symmetry.transform(m);
		if(cachedPath != null)
			cachedPath.transform(m);
		if(prevPoint != null)
			prevPoint.transform(m);
	}
	
	@Override
	public void applyTransform(Matrix m) {
		if(!MatrixUtils.isAffine(m)) {
			if(constructor.isRigid()) {
				DistortConstructor constructor = new DistortConstructor();
				constructor.setConstructor(this.constructor);
				this.constructor = constructor;
			}
		}
		
		transform(m);
	}
	
	@Override
	public APath getPath() {
		if(cachedPath == null) {
			APath p = new APath();
			p.set(pathStyle.getPath(constructor, widthProfile, true));
			cachedPath = p;
		}
		return cachedPath;
	}
	
	@Override
	public void populatePoints(List<Point> points) {
		for(Point point : getPath().getPoints())
			points.add(point);
	}
	
	@Override
	public void edit(boolean edit) {
		super.edit(edit);
		constructor.edit(edit);
	}
	
	public void set(DesignStroke stroke) {
		// Deep-copies the source's parts and ties the new paint style to the new constructor.
		// Unlike set(DesignObject), the width profile is not taken from the source, so the current
		// one stays; onMove's restore from moveHoldState depends on this. The cache is copied, or
		// rebuilt when the source has none.
		super.set(stroke);
		constructor = stroke.constructor.copy();
		pathStyle = stroke.pathStyle.copy();
		paintStyle = stroke.paintStyle.copy();
		strokePaint = stroke.strokePaint.copy();
		erase = stroke.erase;
		symmetry = stroke.symmetry.copy();
		paintStyle.setConstructor(constructor);
		if(stroke.cachedPath != null) {
			this.cachedPath = new APath();
			cachedPath.set(stroke.cachedPath);
		}else
			resetCachedPath();
	}
	
	@Override
	public void set(DesignObject d) {
		super.set(d);
		if(d instanceof DesignStroke) {
			DesignStroke stroke = (DesignStroke) d;
			constructor = stroke.constructor.copy();
			pathStyle = stroke.pathStyle.copy();
			paintStyle = stroke.paintStyle.copy();
			strokePaint = stroke.strokePaint.copy();
			widthProfile = stroke.widthProfile.copy();
			paintStyle.setConstructor(constructor);
			erase = stroke.erase;
			symmetry = stroke.symmetry.copy();
			if(stroke.cachedPath != null) {
				this.cachedPath = new APath();
				cachedPath.set(stroke.cachedPath);
			}else
				resetCachedPath();
		}
	}

	@Override
	public void redraw(Canvas canvas, APath path) {
		List<Matrix> matrices = Symmetry.getMatricesFromAttributes(symmetry);
		if(matrices.size() > 1) {
			for(Matrix matrix : matrices) {
				canvas.save();
				canvas.concat(matrix);
				paintStyle.drawPath(canvas, path);
				strokePaint.drawPath(canvas, path);
				canvas.restore();
			}
		}else {
			paintStyle.drawPath(canvas, path);
			strokePaint.drawPath(canvas, path);
		}
	}
	

	@Override
	public void transformSize(float factor) {
		pathStyle.size *= factor;
	}

	/**
	 * Default fill for new strokes, used by reset and updateStrict.
	 */
	public PaintStyle getFillStyle() {
		return new SolidPaintStyle();
	}
	
	public PathStyle getPathStyle() {
		return new TaperedPathStyle();
	}
	
	@Override
	public boolean isStrict() {
		return constructor.isStrict();
	}
	
	@Override
	public void finish() {
		constructor.finish();
	}
	
	@Override
	public List<DesignObject> unlinkSymmetry() {
		List<DesignObject> objects = new ArrayList<DesignObject>();
		if(symmetry != null && symmetry.getType() != 0) {
			List<Matrix> matrices = Symmetry.getMatricesFromAttributes(symmetry);
			for(Matrix m : matrices) {
				DesignStroke d = copy();
				d.symmetry.setSymmetry(new SymNone());
				d.transform(m);
				objects.add(d);
			}
			return objects;
		}
		return objects;
	}
	
	/**
	 * Reached only when convert() returned non-null in getEditOptions; the converted constructor
	 * starts in edit mode and the outline is rebuilt from it.
	 */
	private void convertConstructor() {
		constructor = constructor.convert();
		constructor.edit(true);
		resetCachedPath();
	}
	
	/**
	 * Turns the current outline into the new node path, simplified at tolerance 0.5 if the style
	 * asks for it, and fills it with FillPathStyle and a DefaultWidthProfile. The outline comes
	 * from getPath(), so subtract and applyBoolean set cachedPath first to feed their result in.
	 */
	private void convertConstructorToFillPath() {
		PathConstructor constructor = new PathConstructor();
		APath cachedPath = getPath();
		if(pathStyle.simplifyOutlinePath()) {
			APath simplifiedPath = new APath();
			pathSimplifier.simplify(cachedPath, simplifiedPath, 0.5f);
			constructor.setPath(simplifiedPath);
		}else
			constructor.setPath(cachedPath);
		this.constructor = constructor;
		pathStyle = new FillPathStyle();
		widthProfile = new DefaultWidthProfile();
		resetCachedPath();
	}
	
	@Override
	public List<MenuOption> getEditOptions() {
		List<MenuOption> options = new ArrayList<MenuOption>();
		
		constructor.populateEditOptions(options);
		
		Constructor conv = constructor.convert();
		if(conv != null) {
			options.add(new MenuOption(Strings.get(R.string.expand), 0, R.drawable.expand) {
				@Override
				public void onClicked() {
					convertConstructor();
					edit(true);
					GraphicsRenderer.redraw = true;
					Main.handler.sendEmptyMessage(2);
					Main.handler.sendEmptyMessage(10);
				}
			});
		}else if(!(pathStyle instanceof FillPathStyle)) {
			options.add(new MenuOption(Strings.get(R.string.expand), 0, R.drawable.expand) {
				@Override
				public void onClicked() {
					convertConstructorToFillPath();
					edit(true);
					GraphicsRenderer.redraw = true;
					Main.handler.sendEmptyMessage(2);
					Main.handler.sendEmptyMessage(10);
				}
			});
		}
		
		options.add(new MenuOption(Strings.get(R.string.simplify), 0, R.drawable.edit_simplify) {
			
			@Override
			public void onClicked() {
				// The simplify tool starts from this stroke's current simplify amount.
				ToolManager.simplifyTool.amount = pathStyle.simplify;
				ToolManager.setToolType(21);
				Main.handler.sendEmptyMessage(2);
				Main.handler.sendEmptyMessage(10);
			}
		});
		if(symmetry != null && symmetry.getType() != 0) {
			options.add(new MenuOption(Strings.get(R.string.unlink_symmetry), 0, R.drawable.pattern_sym) {
				@Override
				public void onClicked() {
					
					// The layer's object list is snapshotted into new lists before and after
					// unlinking. Undo and redo swap the layer's whole list for one of these
					// snapshots.
					final Layer layer = LayersManager.getSelected();
					final List<DesignObject> previousObjects = new ArrayList<DesignObject>();
					for(DesignObject design : layer.objects) {	
						previousObjects.add(design);
					}
					
					LayersManager.getSelected().unlinkSymmetry(DesignStroke.this);
					
					final List<DesignObject> newObjects = new ArrayList<DesignObject>();
					for(DesignObject design : layer.objects) {
						newObjects.add(design);
					}
					
					CorrectionManager.add(new ActionManager.Action(0) {
						
						@Override
						public void undo() {
							layer.objects = previousObjects;
							
							GraphicsRenderer.redraw = true;
							Main.handler.sendEmptyMessage(2);
						}
						
						@Override
						public void redo() {
							layer.objects = newObjects;
							
							GraphicsRenderer.redraw = true;
							Main.handler.sendEmptyMessage(2);
						}
					});
					
					GraphicsRenderer.rebuildEditStack = true;
					GraphicsRenderer.redraw = true;
					Main.handler.sendEmptyMessage(2);
					
					Main.handler.sendEmptyMessageDelayed(234, 3000);
				}
			});
		}
		for(MenuOption option : super.getEditOptions())
			options.add(option);
		return options;
	}

	@Override
	public void populatePathRefs(List<PathRef> pathRefs) {
		// Adds the style's PathRef only if no entry compares equal to it, so the list holds no
		// duplicates by compareTo; a null ref adds nothing.
		PathRef pathRef = pathStyle.getPathRef();
		if(pathRef != null) {
			boolean needToAdd = true;
			for(PathRef r : pathRefs) {
				if(r.compareTo(pathRef) == 0) {
					needToAdd = false;
					break;
				}
			}
			if(needToAdd)
				pathRefs.add(pathRef);
		}
	}
	
	/**
	 * Smooths the hold-time node path on the thread-pool executor. The amount is squared, so a 0.5
	 * drag smooths at 0.25, which gives finer control near the start. spine is written in the
	 * background and read in onPostExecute on the main thread.
	 */
	private class SmoothTask extends AsyncTask<Void, Void, Void> {
		
		APath spine = new APath();
		float smooth;
		
		public SmoothTask(float smooth) {
			this.smooth = smooth;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			Debugger.startTracking();
			pathSmoother.smooth(startMoveHoldPath, spine, (float) Math.pow(smooth, 2), true);
			Debugger.stopTracking("Path smooth: " + smooth);
			// Cleared at the end of the background work, so onMove may start the next pass before
			// this one's result is installed.
			smoothTask = null;
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Installs the result as the constructor and stores it with its amount, so onMove can
			// reuse it when the drag maps to the same value.
			constructor = new PathConstructor(spine);
			resetCachedPath();
			prevMoveHoldSmooth = smooth;
			prevMoveHoldPath = spine;
			Main.handler.sendEmptyMessage(2);
		}
		
	}
	
	/**
	 * Per-stroke helpers; pathSmoother also runs on SmoothTask's background thread.
	 */
	private PathSimplifier pathSimplifier = new PathSimplifier();
	private PathSmoother pathSmoother = new PathSmoother();

	@Override
	public JSONObject getJSON() throws JSONException {
		JSONObject o = new JSONObject();
		o.put(JSON_CONSTRUCTOR, constructor.getJSON());
		JSONObject pathStyleJson = pathStyle.getJSON();
		if(pathStyleJson != null)
			o.put(JSON_PATH_STYLE, pathStyleJson);
		JSONObject fs = paintStyle.getJSON();
		if(fs != null)
			o.put(JSON_FILL_STYLE, fs);
		fs = strokePaint.getJSON();
		if(fs != null)
			o.put(JSON_STROKE_STYLE, fs);
		fs = widthProfile.getJSON();
		if(fs != null)
			o.put(JSON_WIDTH_PROFILE, fs);
		fs = symmetry.getJSON();
		if(fs != null)
			o.put(JSON_SYMMETRY, fs);
		return o;
	}
	
	@Override
	public void load(JSONObject o) throws JSONException {
		constructor = Constructor.fromJSON(o.getJSONObject(JSON_CONSTRUCTOR));
		if(o.has(JSON_PATH_STYLE))
			pathStyle = PathStyle.fromJSON(o.getJSONObject(JSON_PATH_STYLE));
		else
			pathStyle = new NoPathStyle();
		if(o.has(JSON_FILL_STYLE))
			paintStyle = PaintStyle.fromJSON(o.getJSONObject(JSON_FILL_STYLE));
		else 
			paintStyle = new NoPaintStyle();
		if(o.has(JSON_STROKE_STYLE))
			strokePaint = PaintStyle.fromJSON(o.getJSONObject(JSON_STROKE_STYLE));
		else
			strokePaint = new NoPaintStyle();
		strokePaint.paint.setStyle(Paint.Style.STROKE);
		strokePaint.paint.setStrokeWidth(getSize(pathStyle.size));
		strokePaint.paint.setStrokeCap(Paint.Cap.ROUND);
		if(o.has(JSON_WIDTH_PROFILE))
			widthProfile = WidthProfile.fromJSON(o.getJSONObject(JSON_WIDTH_PROFILE));
		else
			widthProfile = new DefaultWidthProfile();
		if(o.has(JSON_SYMMETRY)) {
			symmetry = new SymmetryAttributes();
			symmetry.loadJSON(o.getJSONObject(JSON_SYMMETRY));
		}else
			symmetry = new SymmetryAttributes();
	}
	
	@Override
	public void savePreview() {
		Bitmap b = Bitmap.createBitmap(256, 64, Bitmap.Config.ARGB_8888);
		Canvas c = new DesignCanvas(b);
		drawPreview(c, 256, 64);
		Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(format , 100, out);
		FileManager.save(FileManager.getBrushesPath(), "preview_" + getName() + ".png", out.toByteArray());
	}
	
	/**
	 * True only during drawPreview; it makes the gesture methods use the default width profile and
	 * keeps onUp from switching to a mask.
	 */
	public boolean preview = false;
	
	public void drawPreview(Canvas c, int width, int height) {
		// Replays a synthetic gesture along a fixed curve and renders it. The size is a quarter of
		// the height, so 16 for a 64-pixel preview.
		preview = true;
		pathStyle.size = getSize(height * 0.25f);
		Path path = new Path();
		
		// Sample S-curve, scaled and centered into the preview bounds
		path.moveTo(0, -2);
		path.cubicTo(5, 5, 10, 5, 15, 0);
		path.cubicTo(20, -5, 25, -5, 30, 2);
		RectF r = new RectF();
		path.computeBounds(r, false);
		// The curve's bounds, control points included, are x 0 to 30 and y −5 to 5. For 256×64
		// that gives xscale = 256/30 × 0.8 ≈ 6.83 and yscale = 64/10 × 0.6 = 3.84, after
		// translating by (113, 32) to centre the curve.
		float xscale = ((float) width / r.width()) * 0.8f;
		float yscale = ((float) height / r.height()) * 0.6f;
		float xtrans = (width/2) - r.centerX();
		float ytrans = (height/2) - r.centerY();
		Matrix m = new Matrix();
		m.setTranslate(xtrans, ytrans);
		m.postScale(xscale, yscale, width/2, height/2);
		path.transform(m);
		PathMeasure measure = new PathMeasure(path, false);

		float length = measure.getLength();

		// Samples about 36 evenly spaced points, with coordinates truncated to ints, then sends
		// the exact end point so the stroke reaches the curve's end.
		int step = (int) (length / 36);
		float[] n = new float[2];
		measure.getPosTan(0, n, null);

		onDown((int) n[0], (int) n[1]);

		for (int i = 0; i < length; i += step) {
			measure.getPosTan(i, n, null);
			onMove((int) n[0], (int) n[1]);
		}

		measure.getPosTan(length, n, null);
		onMove((int) n[0], (int) n[1]);

		onUp();
		
		// The profile is forced to default after onUp and before the render.
		widthProfile = getPreviewWidthProfile();

		redraw(c);
		
		preview = false;
	}
	
	private WidthProfile getPreviewWidthProfile() {
		return new DefaultWidthProfile();
	}
	
	@Override
	public APath getConstructorPath() {
		return constructor.getPath(true);
	}
	
	@Override
	public boolean subtract(Area area, APath eraserPath) {
		APath path = getPath(true);
		Area originalArea = path.convertToArea();
		Area area2 = path.convertToArea();
		
		Area subtracted = path.subtract(originalArea, area, eraserPath);
		
		boolean same = true;
		
		PathIterator a = area2.getPathIterator(null);
		PathIterator b = subtracted.getPathIterator(null);
		while(!a.isDone()) {
			if(b.isDone()) {
				same = false;
				break;
			}
			float v1[] = new float[6];
			int type = a.currentSegment(v1);
			float v2[] = new float[6];
			if(type != b.currentSegment(v2)) {
				same = false;
				break;
			}
			boolean equal = true;
			for(int i = 0; i < 6; i++) {
				if(v1[i] != v2[i]) {
					equal = false;
				}
			}
			if(!equal) {
				same = false;
				break;
			}
			a.next();
			b.next();
		}
		
		// The result has more segments than the original, which also counts as a change.
		if(same && !b.isDone())
			same = false;
		
		// When changed, the path as left by path.subtract becomes the outline, symmetry is reset
		// to a new SymmetryAttributes (the same default load uses), and the stroke becomes a
		// filled path.
		if(!same) {
			cachedPath = path;
			symmetry = new SymmetryAttributes();
			convertConstructorToFillPath();
		}
		
		return !same;
	}
	
	@Override
	public void applyBoolean(APath eraserPath, int operation) {
		APath path = getPath(true);
		Area originalArea = path.convertToArea();
		Area area2 = path.convertToArea();
		Area area3 = eraserPath.convertToArea();
		
		Area combined = null;
		
		switch(operation) {
		case 0:
			path.addPath(eraserPath);
			break;
		case 1:
			combined = path.subtract(originalArea, area3, eraserPath);
			break;
		case 2:
			combined = path.union(originalArea, area3, eraserPath);
			break;
		case 3:
			combined = path.intersect(originalArea, area3, eraserPath);
			break;
		case 4:
			combined = path.xor(originalArea, area3, eraserPath);
			break;
		}
		
		// Without a combined area the path is always treated as changed
		boolean same = combined != null;
		
		if(combined != null) {
			PathIterator a = area2.getPathIterator(null);
			PathIterator b = combined.getPathIterator(null);
			while(!a.isDone()) {
				if(b.isDone()) {
					same = false;
					break;
				}
				float v1[] = new float[6];
				int type = a.currentSegment(v1);
				float v2[] = new float[6];
				if(type != b.currentSegment(v2)) {
					same = false;
					break;
				}
				boolean equal = true;
				for(int i = 0; i < 6; i++) {
					if(v1[i] != v2[i]) {
						equal = false;
					}
				}
				if(!equal) {
					same = false;
					break;
				}
				a.next();
				b.next();
			}
		}
		
		if(!same) {
			cachedPath = path;
			symmetry = new SymmetryAttributes();
			convertConstructorToFillPath();
		}
	}
	
	@Override
	public void toSVG(int level, BufferedWriter writer,
			Map<String, SVGDef> definitions) throws IOException {
		List<Matrix> matrices = Symmetry.getMatricesFromAttributes(symmetry);
		
		for(Matrix m : matrices) {
			APath path = new APath();
			path.set(getPath());
			path.transform(m);
			PathTracer tracer = APath.toPathTracer(path);
			if(!(paintStyle instanceof NoPaintStyle)) {
				writer.write("<g style=\"");
				writer.write(paintStyle.toSVG(definitions) + "\">\n");
				tracer.toSVG(null, writer);
				writer.write("</g>\n");
			}
			if(!(strokePaint instanceof NoPaintStyle)) {
				writer.write("<g style=\"");
				writer.write(strokePaint.toSVG(definitions) + "\">\n");
				tracer.toSVG(null, writer);
				writer.write("</g>\n");
			}
		}
	}
	
	public void recolor(int color) {
		// Only the fill is recoloured; strokePaint keeps its colour.
		paintStyle.recolor(color);
	}
	
	@Override
	public void restyle(DesignStroke d) {
		pathStyle = d.pathStyle.copy();
		resetCachedPath();
	}

	@Override
	public Constructor detectShape() {
		return constructor.detectShape();
	}
	
	@Override
	public void applyShape(Constructor constructor) {
		this.constructor = constructor;
		float maxWidth = widthProfile.getMaxWidth();
		Matrix matrix = new Matrix();
		matrix.setScale(maxWidth, maxWidth);
		pathStyle.transform(matrix);
		widthProfile = new DefaultWidthProfile();
		resetCachedPath();
	}
	
	@Override
	public void setPaintStyle(PaintStyle style) {
		this.paintStyle = style;
	}
	
	@Override
	public PaintStyle getPaintStyle() {
		return this.paintStyle;
	}
	
	@Override
	public List<DesignObject> getSplitObjects() {
		List<DesignObject> list = new ArrayList<DesignObject>(1);
		List<APath> paths = getPath(true).getSeparatedPaths();
		if(paths.size() > 1) {
			for(APath path : paths)
				list.add(new BlobStroke(path, getPaintStyle()));
			return list;
		}
		return null;
	}
	
	/**
	 * Eager rebuild: cachedPath is non-null on return, and simplifyCachedPath and simplify read it
	 * right after calling this.
	 */
	public void resetCachedPath() {
		cachedPath = null;
		getPath();
	}
	
	@Override
	public void populateEditBar(final Activity activity, ViewGroup canvas, final SimpleUI ui) {
		View v = activity.getLayoutInflater().inflate(R.layout.edit_stroke, null);
		final ImageView iv = (ImageView) v.findViewById(R.id.edit_stroke_style);
		UIManager.setPressAction(iv);
		iv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				View brushes = activity.getLayoutInflater().inflate( R.layout.brushes3, null);
				
				ui.popup(activity, brushes, arg0);
				
				BrushPackManager.show(activity, brushes, new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						// Restyles from the chosen brush, then refreshes the button's preview from
						// the new style.
						restyle(GraphicsRenderer.brushTypes.getBrush(GraphicsRenderer.getBrushType(), 0));
						iv.setImageBitmap(PathStyle.getPreview(pathStyle));
						
						ui.dismissPopup();
					}
				});
			}
		});
		iv.setImageBitmap(PathStyle.getPreview(pathStyle));
		
		final ColorFillButton paintColor = (ColorFillButton) v.findViewById(R.id.edit_color);
		ImageView opts = (ImageView) v.findViewById(R.id.edit_options);
		UIManager.setPressAction(opts);
		opts.setColorFilter(ThemeManager.getIconColor());
		opts.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				final CustomDialog dialog = new CustomDialog(activity);
				List<MenuOption> options = getEditOptions();
				List<MenuOption> popups = new ArrayList<MenuOption>();
				for(MenuOption o : options) {
					// Each option is wrapped so the dropdown closes after the original action
					// runs.
					final MenuOption option = o;
					popups.add(new MenuOption(option.name, option.priority, option.resId) {
						
						@Override
						public void onClicked() {
							option.onClicked();
							dialog.dismiss();
						}
					});
				}
				dialog.showDropDown(activity, arg0, popups);
			}
		});
		
		ImageView editSettings = (ImageView) v.findViewById(R.id.edit_settings);
		UIManager.setPressAction(editSettings);
		editSettings.setColorFilter(ThemeManager.getIconColor());
		editSettings.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				View brush = activity.getLayoutInflater().inflate( R.layout.edit_settings, null);
				brush.setBackgroundDrawable(new PanelDrawable());
				final TextView sizeSeekVal = (TextView) brush.findViewById(R.id.stroke_size_seek_value);
				sizeSeekVal.setText(getSizeString(pathStyle));
				final CustomSeekBar sizeSeek = (CustomSeekBar) brush.findViewById(R.id.stroke_size_seek);
				// A relative slider: 50 means no change, and it springs back to 50 on release so
				// each drag starts from the current size.
				sizeSeek.setMax(100);
				sizeSeek.setMiddlePivot(true);
				UIManager.setSliderControl(activity, sizeSeek, new UI.OnDisplayProgressValue() {
					
					@Override
					public String getDisplayValue(float value) {
						return getSizeString(pathStyle).toString();
					}
				}, new SeekBar.OnSeekBarChangeListener() {
					
					private float startSize;
					
					@Override
					public void onStopTrackingTouch(SeekBar arg0) {
						arg0.setProgress(50);
						Main.handler.sendEmptyMessage(2);
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar arg0) {
						// The current size is converted back to slider units through getSize(100).
						// That factor is 1 for the identity getSize here, but subclasses may
						// differ.
						startSize = pathStyle.size * (100f / getSize(100));
					}
					
					@Override
					public void onProgressChanged(SeekBar arg0, int arg1, boolean changed) {
						if(changed) {
							// Offsets are divided by the global zoom. A start of 10, progress 70
							// and zoom 2 give getSize(10 + 20/2) = 20; negative results clamp to
							// 0.
							pathStyle.size = getSize(startSize + (arg1 - 50) / Camera.getGlobalZoom());
							if(pathStyle.size < 0)
								pathStyle.size = 0;
							sizeSeekVal.setText(getSizeString(pathStyle));
							resetCachedPath();
							Main.handler.sendEmptyMessage(2);
						}
					}
				});
				sizeSeek.setProgress(50);
				final TextView alphaSeekVal = (TextView) brush.findViewById(R.id.paint_opacity_seek_value);
				alphaSeekVal.setText(paintStyle.paint.getAlpha() + "");
				final CustomSeekBar alphaSeek = (CustomSeekBar) brush.findViewById(R.id.paint_opacity_seek);
				alphaSeek.setMax(255);
				UIManager.setSliderControl(activity, alphaSeek, new UI.OnDisplayProgressValue() {
					
					@Override
					public String getDisplayValue(float arg0) {
						// The slider sets alpha 0 to 255 directly, and the label shows a
						// percentage: 128 / 2.55 shows 50.
						return (int)(paintStyle.paint.getAlpha() / 2.55f) + "";
					}
				}, new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onStopTrackingTouch(SeekBar arg0) {
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar arg0) {
					}
					
					@Override
					public void onProgressChanged(SeekBar arg0, int arg1, boolean changed) {
						int alpha = arg1;
						paintStyle.paint.setAlpha(alpha);
						alphaSeekVal.setText((int)(paintStyle.paint.getAlpha() / 2.55f) + "");
						Main.handler.sendEmptyMessage(2);
					}
				});
				alphaSeek.setProgress(paintStyle.paint.getAlpha());
				
				ui.popup(activity, brush, arg0);
			}
		});
		
		paintColor.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View btn) {
				View colors = activity.getLayoutInflater().inflate( R.layout.colors, null);
				
				DesignColorPickerDialog.setupView(activity, activity.getLayoutInflater(), colors, new ColorPickerView.OnColorChangeListener() {
					
					@Override
					public void colorChanging(int color) {
						// Paint.setColor also replaces alpha, so the stroke's alpha is saved and
						// restored around it.
						int alpha = paintStyle.paint.getAlpha();
						paintStyle.paint.setColor(color);
						paintStyle.paint.setAlpha(alpha);
						Main.handler.sendEmptyMessage(2);
					}
					
					@Override
					public void colorChanged(int color) {
						int alpha = paintStyle.paint.getAlpha();
						paintStyle.paint.setColor(color);
						paintStyle.paint.setAlpha(alpha);
						paintColor.setBackgroundColor(color);
						Main.handler.sendEmptyMessage(2);
					}
				}, new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						ui.dismissPopup();
					}
				}, paintStyle.paint.getColor(), false);
				
				int radius = (int) Main.res.getDimensionPixelSize(R.dimen.button_size);
				int margin = Main.res.getDimensionPixelSize(R.dimen.margin_medium);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(radius, radius);
				layoutParams.setMargins(margin, 0, margin, 0);
				
				ui.popup(activity, colors, paintColor);
			}
		});
		paintColor.setBackgroundColor(paintStyle.paint.getColor());
		
		// Dragging out of the colour button samples the canvas through the eyedropper. On release
		// the picked colour is applied with the stroke's own alpha kept.
		paintColor.setOnOutListener(new RadialSeek.OnOutListener() {
			
			@Override
			public void onOutStarted(float start_offsetX, float start_offsetY) {
				Point out = new Point(start_offsetX, start_offsetY);
				Eyedropper.init();
				Eyedropper.update((int)out.x, (int)out.y);
				Main.handler.sendEmptyMessage(231);
				GraphicsRenderer.eyedropper = true;
				Main.handler.sendEmptyMessage(2);
			}
			
			@Override
			public void onOutMove(float offsetX, float offsetY) {
				Point out = new Point(offsetX, offsetY);
				Eyedropper.update((int)out.x, (int)out.y);
				Main.handler.sendEmptyMessage(231);
				GraphicsRenderer.eyedropper = true;
				Main.handler.sendEmptyMessage(2);
			}
			
			@Override
			public void onOutEnded() {
				Eyedropper.onUp();
				GraphicsRenderer.eyedropper = false;
				Main.handler.sendEmptyMessage(10);
				
				int alpha = paintStyle.paint.getAlpha();
				paintStyle.paint.setColor(Eyedropper.color);
				paintStyle.paint.setAlpha(alpha);
				paintColor.setBackgroundColor(Eyedropper.color);
				
				Main.handler.sendEmptyMessage(2);
			}
		});
		paintColor.setVerticalable(false);
		paintColor.setHorizontalable(false);
		
		canvas.addView(v);
	}
	
	protected CharSequence getSizeString(PathStyle pathStyle) {
		return PaintManager.getSizeString(pathStyle.size).toString();
	}
	
	@Override
	public void simplify(float amount, boolean includeConstructor) {
		pathStyle.simplify = amount;
		resetCachedPath();
		if(includeConstructor && constructor instanceof PathConstructor) {
			PathConstructor constructor = new PathConstructor();
			constructor.setPath(getPath());
			this.constructor = constructor;
			pathStyle = new FillPathStyle();
			widthProfile = new DefaultWidthProfile();
		}
	}
	
	@Override
	public boolean isGroup() {
		return getPath(true).hasSeparatedPaths();
	}
	
	@Override
	public DesignGroup asGroup() {
		DesignGroup group = new DesignGroup();
		APath path = getPath(true);
		for(APath p : path.getSeparatedPaths())
			group.objects.add(new BlobStroke(p, getPaintStyle()));
		return group;
	}
	
	@Override
	public void simplifyCachedPath() {
		if(constructor instanceof PathConstructor)
			return;
		
		if(constructor instanceof FreeConstructor && constructor.getControlPoints().size() > 2) {
			APath constructorPath = new APath();
			APath pathPath = constructor.getPath(true);
			new PathSimplifier(0).simplify(pathPath, constructorPath, 1f);
			constructor = new PathConstructor(constructorPath);
			resetCachedPath();
			
			if(isBlob(constructor.getPath(true), cachedPath.getBoundaryPath()))
				convertConstructorToFillPath();
		}
		
		if(pathStyle.simplifyOutlinePath()) {
			RectF bounds = new RectF();
			APath simplification = new APath();
			simplification.set(getPath());
			APath path = new APath();
			
			simplification.computeBounds(bounds, false);
			
			// Simplify in a normalized 512x512 space, then map back
			Matrix m = new Matrix();
			// Simplifying in a 512×512 box makes the tolerance relative to the shape's size. The
			// FILL fit stretches each axis independently, so a 100×50 outline scales by 5.12 and
			// 10.24 before the 0.4 tolerance applies.
			m.setRectToRect(bounds, new RectF(0, 0, 512, 512), Matrix.ScaleToFit.FILL);
			simplification.transform(m);
			
			pathSimplifier.simplify(simplification, path, 0.4f);
			m.invert(m);
			path.transform(m);
			
			cachedPath.set(path);
		}else
			cachedPath.set(getPath());
			
		// Only a FreeConstructor with two or fewer control points reaches here; the first block
		// has already replaced any larger one with a PathConstructor.
		if(constructor instanceof FreeConstructor && isBlob(constructor.getPath(true), cachedPath))
			convertConstructorToFillPath();
	}
	
	private boolean isBlob(Path constructorPath, Path path) {
		// Compares the total lengths of all contours of each path. It is a blob when the node path
		// is longer than the outline: 300 against 250 gives 1.2, so true. A zero-length outline
		// returns false before any division.
		PathMeasure measure = new PathMeasure(constructorPath, false);
		float pathPathLength = measure.getLength();
		while(measure.nextContour())
			pathPathLength += measure.getLength();
		
		measure.setPath(path, false);
		float cachedPathLength = measure.getLength();
		while(measure.nextContour())
			cachedPathLength += measure.getLength();
		
		return cachedPathLength > 0 && pathPathLength / cachedPathLength > 1;
	}

	@Override
	public float getSize() {
		return pathStyle.size;
	}
	
	@Override
	public void setSize(float size) {
		pathStyle.size = size;
		resetCachedPath();
	}
	
	private float smoothstep(float edge0, float edge1, float t) {
		// Clamps to 0 or 1 outside the edges, and between them applies 3x² − 2x³ to the normalised
		// position; with edges 0 and 1, t = 0.25 gives 0.15625.
		if(t <= edge0)
			return 0;
		else if(t >= edge1)
			return 1;
		else {
			float x = (t - edge0) / (edge1 - edge0);
			return x*x*(3f - 2f*x);
		}
	}
	
	@Override
	public int numberOfUndos() {
		return constructor.numberOfUndos();
	}
	
	@Override
	public int numberOfRedos() {
		return constructor.numberOfRedos();
	}
	
	@Override
	public boolean hasUndos() {
		return constructor.hasUndos();
	}
	
	@Override
	public boolean hasRedos() {
		return constructor.hasRedos();
	}
	
	@Override
	public void undo() {
		constructor.undo();
		resetCachedPath();
	}
	
	
	@Override
	public void redo() {
		constructor.redo();
		resetCachedPath();
	}
	

	/**
	 * Maps a width to the stroke size and returns it unchanged here. updateStrict, reset, load,
	 * drawPreview and the size slider all pass through it.
	 */
	public float getSize(float size) {
		return size;
	}
	
	public void reset() {
		// Pulls the current tool constructor, erase mode and PaintManager colour, alpha and width,
		// and rebuilds the paint style. It also clears cachedPath and ends any hold, so the stroke
		// can be reused for the next gesture.
		constructor = ShapeManager.getConstructor();
		widthProfile = getWidthProfile();
		erase = GraphicsRenderer.isErasing();
		widthProfile.dynamicValue.setInterpolationMethod(1);
		widthProfile.dynamicValue.setInterpolationCurve(0.8f);
		pathStyle.destroy();
		paintStyle.setConstructor(constructor);
		cachedPath = null;
		paintStyle = getFillStyle();
		int a = PaintManager.alpha, c = PaintManager.color;
		if(erase) {
			a = 255;
			c = GraphicsRenderer.background;
		}
		float w = getSize(PaintManager.width);
		paintStyle.paint.setColor(c);
		paintStyle.paint.setAlpha(a);
		pathStyle.size = w;
		
		moveHoldDetected = false;
	}
	

	/**
	 * Used in the preview file name written by savePreview.
	 */
	public String getName() {
		return "name";
	}
	
	public int getBrushId() {
		return 0;
	}
	
	private void updateOutlineColor() {
	}
	
	@Override
	public void addBrushSettings(Activity activity, ViewGroup frame,
			ViewGroup extendedMenu) {
		
	}

}

/*
 * Custom View that draws the overlay above the artwork and forwards touch input to Sketchbook.
 * onDraw fills a background, then uses the CLEAR paint to punch a hole the shape of the document
 * (the crop rectangle while cropping, otherwise bounds). It then draws tool, selection, edit,
 * guide, symmetry, cursor, reference-image, eyedropper and size/opacity overlays. The static crop
 * fields and bounds are shared state: resetCropRect centres a width by height document in the
 * Camera's w by h space. center computes a camera transform that fits a rectangle to the screen
 * with snapped rotation and then applies it at once or animates the corners.
 */
package com.dalvetec.design;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.dalvetec.design.text.TextManager;
import com.dalvetec.design.tools.CropTool;
import com.dalvetec.design.tools.ToolManager;
import com.dalvetec.design.utils.SafePathRenderer;
import com.dalvetec.infinitestudio.color.ColorUtils;
import com.dalvetec.infinitestudio.color.PaintManager;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.BitmapManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;
import com.dalvetec.infinitestudio.sketchbook.Pointer;
import com.dalvetec.infinitestudio.sketchbook.Sketchbook;
import com.dalvetec.infinitestudio.sketchbook.cursors.FatFinger;
import com.dalvetec.infinitestudio.sketchbook.cursors.LazyFinger;
import com.dalvetec.infinitestudio.sketchbook.symmetry.Symmetry;
import com.dalvetec.infinitestudio.sketchbook.tools.Eyedropper;
import com.dalvetec.infinitestudio.ui.ThemeManager;

import java.util.ArrayList;
import java.util.List;

public class CanvasView extends View
{
	/**
	 * Document size used by resetCropRect to place bounds.
	 */
	public static int height, width;
	/**
	 * Document rectangle in canvas coordinates; while null, onDraw draws no background and center
	 * fits the layers' content instead.
	 */
	public static Rect bounds;
	public static int cropLeft, cropRight, cropTop, cropBottom;
	public static int newWidth, newHeight;
	public static float scale = 1;

	/**
	 * Read only in the constructor, so a change affects views created afterwards.
	 */
	public static boolean useHardwareLayer = true;

	private Paint solidPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public static boolean changingSize, changingOpacity;
	public static float puckX, puckY;
	private Paint frame = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public static List<RectF> sampleRects = new ArrayList<RectF>();
	public boolean hovering = false;
	public Pointer hoverPointer;
	Path framePath = new Path();

	public CanvasView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		frame.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		shadowPaint.setStyle(Paint.Style.STROKE);
		shadowPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
		shadowPaint.setMaskFilter(new BlurMaskFilter(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()), BlurMaskFilter.Blur.NORMAL));
		// Either layer type gives the view its own offscreen buffer, so CLEAR drawing leaves
		// transparent pixels instead of black.
		if(useHardwareLayer)
			setLayerType(LAYER_TYPE_HARDWARE, null);
		else
			setLayerType(LAYER_TYPE_SOFTWARE, null);

		FatFinger.init();
		LazyFinger.init();

		// CLEAR mode erases the document area so whatever lies under this view shows through.
		backPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}

	/**
	 * Field initialisers run before the constructor body, so backPaint already exists when the
	 * constructor sets its mode.
	 */
	private Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Tool type 15 is the crop tool
		if(ToolManager.getToolType() == 15)
		{
			CropTool tool = ToolManager.cropTool;
			if(!tool.infinite)
			{
				// Translucent wash over everything, then the crop rectangle is cleared in document
				// space.
				canvas.drawColor(ColorUtils.getTransparentColor(ThemeManager.getBackgroundColor(), 100));
				Path path = new Path();
				Point topLeft = new Point(tool.left, tool.top);
				Point botmRight = new Point(tool.right, tool.bottom);
				Point topRight = new Point(tool.right, tool.top);
				Point bottomLeft = new Point(tool.left, tool.bottom);
				path.moveTo(topLeft.x, topLeft.y);
				path.lineTo(topRight.x, topRight.y);
				path.lineTo(botmRight.x, botmRight.y);
				path.lineTo(bottomLeft.x, bottomLeft.y);
				path.close();
				canvas.save();
				// Camera matrix and global matrix together map document coordinates to the screen,
				// matching how the artwork is placed.
				canvas.concat(Camera.getMatrix());
				canvas.concat(Camera.globalMatrix);
				SafePathRenderer.drawPath(canvas, path, backPaint);
				canvas.restore();
			}
		}
		else if(bounds != null)
		{
			// Opaque background with the document area cleared, so only the area outside the
			// document is covered.
			canvas.drawColor(ThemeManager.getBackgroundColor());
			Path path = new Path();
			Point topLeft = new Point(bounds.left, bounds.top);
			Point botmRight = new Point(bounds.right, bounds.bottom);
			Point topRight = new Point(bounds.right, bounds.top);
			Point bottomLeft = new Point(bounds.left, bounds.bottom);
			path.moveTo(topLeft.x, topLeft.y);
			path.lineTo(topRight.x, topRight.y);
			path.lineTo(botmRight.x, botmRight.y);
			path.lineTo(bottomLeft.x, bottomLeft.y);
			path.close();
			canvas.save();
			canvas.concat(Camera.getMatrix());
			canvas.concat(Camera.globalMatrix);
			SafePathRenderer.drawPath(canvas, path, backPaint);
			canvas.restore();
		}
		// hoverPointer must be set whenever hovering is true.
		if(hovering)
		{
			drawCursor(canvas, hoverPointer.x, hoverPointer.y);
		}
		// Tool type 19 is the text tool
		if(ToolManager.getToolType() == 19)
			TextManager.drawControls(canvas);
		else
			ToolManager.tool.draw(canvas);

		// Tool type 4 is the selection tool
		if(ToolManager.getToolType() == 4)
		{
			ToolManager.selectionTool.draw(canvas);
		}
		if(GraphicsRenderer.isEditing())
			GraphicsRenderer.drawEditControls(canvas);
		GuideLines.draw(canvas);
		Symmetry.drawControls(canvas);
		FatFinger.drawCursor(canvas);
		Sketchbook.drawReferenceImages(canvas);
		if(GraphicsRenderer.eyedropper)
			Eyedropper.draw(canvas);
		if(changingSize || changingOpacity)
		{
			// Equals PaintManager.width; with width 30 and zoom 2 the inner radius is 0.5 × 2 × 30
			// = 30 px, while the pale outer disc always has radius 60 × zoom.
			float diameter = PaintManager.width / 100f * 100;
			solidPaint.setColor(0xffffffff);
			solidPaint.setAlpha(60);
			canvas.drawCircle(puckX, puckY, 0.5f * Camera.getZoom() * 120, solidPaint);
			solidPaint.setColor(0xff000000);
			solidPaint.setAlpha(PaintManager.alpha);
			canvas.drawCircle(puckX, puckY, 0.5f * Camera.getZoom() * diameter, solidPaint);
		}
	}

	/**
	 * Coordinates are truncated to int; the view redraws only when Sketchbook consumed the event,
	 * and the return value reports that.
	 */
	public boolean onDown(float x, float y)
	{
		if(Sketchbook.onDown((int) x, (int) y))
		{
			postInvalidate();
			return true;
		}
		return false;
	}

	public boolean onMove(float x, float y)
	{
		if(Sketchbook.onMove((int) x, (int) y))
		{
			postInvalidate();
			return true;
		}
		return false;
	}

	public boolean onUp()
	{
		if(Sketchbook.onUp())
		{
			postInvalidate();
			return true;
		}
		return false;
	}

	public boolean onMultiDown(float x0, float y0, float x1, float y1)
	{
		if(Sketchbook.onMultiDown((int) x0, (int) y0, (int) x1, (int) y1))
		{
			postInvalidate();
			return true;
		}
		return false;
	}

	public boolean onMultiMove(float x0, float y0, float x1, float y1)
	{
		if(Sketchbook.onMultiMove((int) x0, (int) y0, (int) x1, (int) y1))
		{
			postInvalidate();
			return true;
		}
		return false;
	}

	public boolean onMultiUp()
	{
		if(Sketchbook.onMultiUp())
		{
			postInvalidate();
			return true;
		}
		return false;
	}

	/**
	 * Unlike the touch handlers, sampling does not request a redraw.
	 */
	public boolean sample(int x, int y)
	{
		if(Sketchbook.onSample(x, y, BitmapManager.getSampleCanvas()))
		{
			return true;
		}
		return false;
	}

	/**
	 * Draws only the active guide's hint; nothing is drawn when no guide is set.
	 */
	public void drawCursor(Canvas canvas, float x, float y)
	{
		if(GuideLines.guide != null)
		{
			GuideLines.guide.drawHint(canvas, x, y);
		}
	}

	/**
	 * Centres a width by height document in Camera.w by Camera.h; e.g. Camera.w 1000 and width 800
	 * give offset 100, so the document spans 100 to 900.
	 */
	public static void resetCropRect()
	{
		float offsetX = (Camera.w - width) / 2;
		float offsetY = (Camera.h - height) / 2;
		RectF cropRect = new RectF();
		cropRect.set(offsetX, offsetY, (float) width + offsetX, (float) height + offsetY);
		cropLeft = (int) cropRect.left;
		cropTop = (int) cropRect.top;
		cropRight = (int) cropRect.right;
		cropBottom = (int) cropRect.bottom;

		bounds = new Rect(cropLeft, cropTop, cropRight, cropBottom);
	}

	/**
	 * Absolute value keeps the size positive if the edges are stored reversed.
	 */
	public static int getCropWidth()
	{
		return Math.abs(cropRight - cropLeft);
	}

	public static int getCropHeight()
	{
		return Math.abs(cropBottom - cropTop);
	}

	/**
	 * Without document bounds it fits the layers' content at 0.8 of the screen and returns without
	 * moving if there is none; with bounds it fits the document at full size.
	 */
	public static void center(int duration, ValueAnimator.AnimatorUpdateListener listener)
	{
		if(bounds == null)
		{
			RectF bounds = LayersManager.getBounds();
			if(bounds.isEmpty())
				return;
			center(bounds.left, bounds.top, bounds.right, bounds.bottom, 0.8f, duration, listener);
		}
		else
		{
			center(bounds.left, bounds.top, bounds.right, bounds.bottom, 1f, duration, listener);
		}
	}

	/**
	 * Works in screen space: corners are mapped by the current camera, a matrix fits the rectangle
	 * to a centred square, a flip and the snapped rotation are added, and a final uniform zoom
	 * fits the rotated bounding box. A zero duration applies the result directly; otherwise the
	 * corners are animated from their current to their target screen positions.
	 */
	public static void center(float cropLeft, float cropTop, float cropRight, float cropBottom, float size, int duration, ValueAnimator.AnimatorUpdateListener listener)
	{
		Matrix globalmatrix = Camera.getMatrix();
		globalmatrix.preConcat(Camera.globalMatrix);
		Matrix globalInvMatrix = Camera.getReverseMatrix();
		globalInvMatrix.preConcat(Camera.getReverseGlobalMatrix());

		float rotation = Camera.getRotationInDegrees();
		Point topLeft = new Point(cropLeft, cropTop);
		Point topRight = new Point(cropRight, cropTop);
		Point botmRight = new Point(cropRight, cropBottom);
		Point bottomLeft = new Point(cropLeft, cropBottom);
		topLeft.transform(globalmatrix);
		topRight.transform(globalmatrix);
		botmRight.transform(globalmatrix);
		bottomLeft.transform(globalmatrix);
		RectF screen = new RectF();
		// Half the longest screen side times size; a 1080×1920 screen with size 0.8 gives 768, a
		// square wider than the screen, which the later bounding-box fit corrects.
		float length = Math.max(Camera.screen_w, Camera.screen_h) / 2f * size;
		screen.set(Camera.screen_w / 2f - length, Camera.screen_h / 2f - length, Camera.screen_w / 2f + length, Camera.screen_h / 2f + length);
		RectF crop = new RectF();
		crop.set(cropLeft, cropTop, cropRight, cropBottom);

		Matrix cropMatrix = new Matrix();
		// CENTER keeps the rectangle's aspect ratio; the inverse matrix placed in front lets
		// cropMatrix take the screen-space corners.
		cropMatrix.setRectToRect(crop, screen, Matrix.ScaleToFit.CENTER);
		cropMatrix.preConcat(globalInvMatrix);

		// The offset from Line.snapAngle is added to the current rotation, and the sum is the
		// angle applied below.
		float snapAngle = Line.snapAngle(rotation, 1, 4, 1);
		rotation += snapAngle;

		Matrix matrix = new Matrix();
		matrix.set(globalmatrix);
		float[] values = new float[9];
		matrix.getValues(values);
		// Entries 0 and 4 are the matrix's x and y scale terms; only their signs are kept, to
		// carry an existing flip into the new transform.
		float xScale = values[0] < 0 ? -1 : 1;
		float yScale = values[4] < 0 ? -1 : 1;
		// A horizontal flip is expressed as a vertical flip combined with the rotation
		if(xScale == -1)
		{
			xScale = 1;
			yScale = -1;
		}
		// The remainder keeps the angle within ±360 degrees.
		float angle = rotation % 360;
		float cx = Camera.screen_w / 2f;
		float cy = Camera.screen_h / 2f;
		Matrix scaleRotateMatrix = new Matrix();
		scaleRotateMatrix.postScale(xScale * size, yScale * size, cx, cy);
		scaleRotateMatrix.postRotate(angle, cx, cy);
		cropMatrix.postConcat(scaleRotateMatrix);

		Point topLeft2 = topLeft.copy();
		Point topRight2 = topRight.copy();
		Point botmRight2 = botmRight.copy();
		Point bottomLeft2 = bottomLeft.copy();
		topLeft2.transform(cropMatrix);
		topRight2.transform(cropMatrix);
		botmRight2.transform(cropMatrix);
		bottomLeft2.transform(cropMatrix);
		RectF cropBounds = new RectF(topLeft2.x, topLeft2.y, topLeft2.x, topLeft2.y);
		cropBounds.union(topRight2.x, topRight2.y);
		cropBounds.union(botmRight2.x, botmRight2.y);
		cropBounds.union(bottomLeft2.x, bottomLeft2.y);
		Matrix boundsMatrix = new Matrix();
		// START fitting uses one uniform scale, which mapRadius(1) recovers; a 2000×1000 box on a
		// 1000×2000 screen gives min(0.5, 2) = 0.5.
		boundsMatrix.setRectToRect(cropBounds, new RectF(0, 0, Camera.screen_w, Camera.screen_h), Matrix.ScaleToFit.START);
		float newZoom = boundsMatrix.mapRadius(1);
		cropMatrix.postScale(newZoom, newZoom, Camera.screen_w / 2f, Camera.screen_h / 2f);

		// Corners are scaled the same way about the screen centre so the animation targets match
		// cropMatrix.
		boundsMatrix = new Matrix();
		boundsMatrix.setScale(newZoom, newZoom, Camera.screen_w / 2f, Camera.screen_h / 2f);
		topLeft2.transform(boundsMatrix);
		topRight2.transform(boundsMatrix);
		botmRight2.transform(boundsMatrix);
		bottomLeft2.transform(boundsMatrix);

		// With no animation the listener is not used, and the globalmatrix placed in front turns
		// cropMatrix into a document-to-screen camera matrix.
		if(duration == 0)
		{
			cropMatrix.preConcat(globalmatrix);
			Camera.setMatrix(cropMatrix);
		}
		else
		{
			Camera.animate(new float[]{topLeft.x, topLeft.y, topRight.x, topRight.y, botmRight.x, botmRight.y, bottomLeft.x, bottomLeft.y},
							new float[]{topLeft2.x, topLeft2.y, topRight2.x, topRight2.y, botmRight2.x, botmRight2.y, bottomLeft2.x, bottomLeft2.y},
							listener);
		}
	}

	public static Rect getBounds()
	{
		return bounds;
	}
}

/*
 * Applies a bitmap pattern fill to a design object on the selected layer. A press converts the
 * touch into canvas coordinates and picks an object, dragging sets the pattern's size and angle,
 * and release either passes the tap to fillBooleanTool (nothing picked) or gives the picked object
 * a new PatternPaintStyle recorded with CorrectionManager, then hands the object to paintEditTool.
 * getLocalMatrix turns the anchor and drag points into the scale and rotation used by both the
 * preview in draw and the styles made on release. The hue, saturation and brightness sliders write
 * into the style given by setStyle when there is one, otherwise into this tool's own fields used
 * for new fills.
 */
package com.dalvetec.design.tools;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvetec.design.GraphicsRenderer;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.geom.APath;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.design.paintstyles.PaintStyle;
import com.dalvetec.design.paintstyles.PatternPaintStyle;
import com.dalvetec.design.ui.PatternView;
import com.dalvetec.design.ui.SimpleUI;
import com.dalvetec.design.utils.SafePathRenderer;
import com.dalvetec.idfree.ActivityPatternsOld;
import com.dalvetec.idfree.R;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.ActionManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.CorrectionManager;
import com.dalvetec.infinitestudio.ui.CustomSeekBar;
import com.dalvetec.infinitestudio.ui.PanelDrawable;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.ui.UI;
import com.dalvetec.infinitestudio.ui.UIManager;

public class PatternTool extends Tool {
	
	/**
	 * Bitmap set by setPattern and copied into each new style; also drawn by the preview in draw
	 * after setPattern.
	 */
	public Bitmap selectedPattern;
	/**
	 * Colour adjustments used for fills when no style is attached; each comes from a slider as
	 * (progress - 50) * 2, so a centred slider gives 0.
	 */
	public int hue, saturation, brightness;

	private DesignObject object = null;
	/**
	 * Preview shader for draw, made lazily from a transparent drawable or replaced by setPattern.
	 */
	private BitmapShader shader;
	/**
	 * Anchor of the pattern placement in canvas coordinates; the pattern is scaled and rotated
	 * about this point.
	 */
	private float downX, downY;
	/**
	 * End of the drag; its distance and direction from the anchor set the pattern's scale and
	 * angle.
	 */
	private float moveX, moveY;
	private Shader.TileMode tileX = Shader.TileMode.REPEAT;
	private Shader.TileMode tileY = Shader.TileMode.REPEAT;

	/**
	 * Style being edited, supplied from outside; while non-null, the slider setters and getters go
	 * to it instead of the fields above.
	 */
	private PatternPaintStyle style;
	/**
	 * Created only in populateControls, so every use checks for null.
	 */
	private PatternView bar;
	private Uri patternLocation;
	
	public PatternTool(){

    }

	@Override
	public void init() {
		// Readies fillBooleanTool, because onUp hands it any release where no object was picked.
		ToolManager.fillBooleanTool.prepare();
	}

	@Override
	public void onDown(float x, float y) {
		
		// Screen to canvas: undo the camera matrix first, then the global one, the reverse of the
		// order draw applies them.
		Point down = new Point(x, y);
		down.transform(Camera.getReverseMatrix());
		down.transform(Camera.getReverseGlobalMatrix());
		float xPointTransformed = down.x;
		float yPointTransformed = down.y;

		// May be null when nothing on the selected layer lies under the point; onUp then takes the
		// fill path.
		object = LayersManager.getSelected().selectObject(xPointTransformed, yPointTransformed);
		this.downX = xPointTransformed;
		this.downY = yPointTransformed;
		// Starting the drag point on the anchor means a plain tap has zero length, which
		// getLocalMatrix clamps to 1.
		this.moveX = this.downX;
		this.moveY = this.downY;
		
		if(object == null)
			return;		
		
	}

	@Override
	public void onMove(float x, float y) {
		Point down = new Point(x, y);
		down.transform(Camera.getReverseMatrix());
		down.transform(Camera.getReverseGlobalMatrix());
		float xPointTransformed = down.x;
		float yPointTransformed = down.y;
		this.moveX = xPointTransformed;
		this.moveY = yPointTransformed;
	}

	@Override
	public void onUp(float x, float y) {
		Point down = new Point(x, y);
		down.transform(Camera.getReverseMatrix());
		down.transform(Camera.getReverseGlobalMatrix());
		float xPointTransformed = down.x;
		float yPointTransformed = down.y;
		
		// No object was picked, so fillBooleanTool works out the region and calls back with the
		// object it filled, or null.
		if(object == null){
			ToolManager.fillBooleanTool.onUp(xPointTransformed, yPointTransformed, new FillBooleanTool.OnFillListener(){
				@Override
				public void onFill(DesignObject object){
					if(object == null) return;
					PatternPaintStyle pattern = new PatternPaintStyle();
					pattern.setData(selectedPattern, patternLocation, tileX, tileY);
					pattern.setHSB(hue, saturation, brightness);
					
					// Resets placement to the object's bounds: anchor at the centre, drag point on
					// the right edge, so the drag length is half the width; a 400 wide object
					// gives length 200 and scale 2 with no rotation.
					RectF b = object.getBounds();
					downX = b.centerX();
					downY = b.centerY();
					moveX = b.right;
					moveY = b.centerY();
					
					pattern.transform(getLocalMatrix());
					object.setPaintStyle(pattern);
					ToolManager.paintEditTool.init(object);
					// Moves control to paintEditTool, which now holds the filled object.
					ToolManager.setToolType(5);
					GraphicsRenderer.redraw = true;
					Main.handler.sendEmptyMessage(10);
					Main.handler.sendEmptyMessage(2);
				}
			});
		}
		else {
			final DesignObject target = object;
			// Only objects not already patterned get a new style; an existing pattern goes
			// straight to editing unchanged.
			if(!(target.getPaintStyle() instanceof PatternPaintStyle)){
				RectF b = target.getBounds();
				downX = b.centerX();
				downY = b.centerY();
				moveX = b.right;
				moveY = b.centerY();
				
				final PaintStyle oldStyle = target.getPaintStyle();
				final PatternPaintStyle newStyle = new PatternPaintStyle();
				newStyle.setData(selectedPattern, patternLocation, tileX, tileY);
				newStyle.transform(getLocalMatrix());
				// The object receives newStyle.copy() rather than newStyle itself, and redo does
				// the same, so newStyle stays the template each redo reapplies.
				target.setPaintStyle(newStyle.copy());
				CorrectionManager.add(new ActionManager.Action(0){

					@Override
					public void redo() {
						target.setPaintStyle(newStyle.copy());
						GraphicsRenderer.redraw = true;
						Main.handler.sendEmptyMessage(2);
					}

					@Override
					public void undo() {
						// Restores the same style instance the object had before the change.
						target.setPaintStyle(oldStyle);
						GraphicsRenderer.redraw = true;
						Main.handler.sendEmptyMessage(2);
					}
					
				});
				LayersManager.getSelected().refreshThumb();
			}
			ToolManager.paintEditTool.init(target);
			ToolManager.setToolType(5);
			GraphicsRenderer.redraw = true;
			Main.handler.sendEmptyMessage(10);
			Main.handler.sendEmptyMessage(2);
			Main.handler.sendEmptyMessageDelayed(234, 3000);
			// Clearing the picked object stops the preview in draw.
			object = null;
		}
	}

	@Override
	public void onCancel() {
		object = null;
	}

	@Override
	public void draw(Canvas canvas) {

		// The preview shows only while a picked object is under the finger.
		if(object == null) return;
		
		// Canvas to screen: global matrix first, then the camera matrix.
		Matrix mat = new Matrix();
		mat.postConcat(Camera.globalMatrix);
		mat.postConcat(Camera.getMatrix());
		if(shader == null)
			shader = new BitmapShader(BitmapFactory.decodeResource(Main.res, R.drawable.transparent), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		// The placement matrix is set again on every frame, so the preview follows the drag.
		shader.setLocalMatrix(getLocalMatrix());
	
		Paint brush = new Paint(Paint.ANTI_ALIAS_FLAG);
		brush.setShader(shader);
		
		// Works on a fresh APath filled from the object's path before moving it into screen space.
		APath p = new APath();
		p.set(object.getPath(true));
		p.transform(mat);
		SafePathRenderer.drawPath(canvas, p, brush);

	}
	
	/**
	 * Scale is drag length / 100 and rotation is the drag's angle in degrees, both about the
	 * anchor. A 50 unit drag gives scale 0.5; a length under 1 is clamped to 1, so the scale is at
	 * least 0.01 and never zero.
	 */
	private Matrix getLocalMatrix(){
		Line line = new Line(downX, downY, moveX, moveY);
		float length = line.getLength();
		float angle = (float) Math.toDegrees(line.getAngle());

		if(length < 1) length = 1;
		float scale = length / 100;

		Matrix mat = new Matrix();
		// Scale, then rotate, both around the same pivot, so the anchor stays fixed.
		mat.setScale(scale, scale, this.downX, this.downY);
		mat.postRotate(angle, this.downX, this.downY);
		return mat;
	}

    /**
     * Adds a preview button that opens the pattern picker activity, then the options tile.
     */
    public void populateControls(final Activity activity, ViewGroup topMenu, final SimpleUI ui){
        bar = new PatternView(activity);
        UIManager.setPressAction(bar);
        bar.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent intent = new Intent(activity, ActivityPatternsOld.class);
                activity.startActivity(intent);
            }
        });
        // Fixed size from dimension resources, with weight 1 so it takes the spare width in the
        // row.
        topMenu.addView(bar, new LinearLayout.LayoutParams(Main.res.getDimensionPixelSize(R.dimen.dialog_inner_width), Main.res.getDimensionPixelSize(R.dimen.button_size), 1));
        topMenu.addView(getPatternOptionsTile(activity, ui));
    }

	/**
	 * Builds an icon tile whose tap opens a popup of hue, saturation and brightness sliders.
	 */
	private View getPatternOptionsTile(final Activity activity, final SimpleUI ui){
		View tile = activity.getLayoutInflater().inflate(R.layout.adjustment_tile, null);
		TextView text = (TextView) tile.findViewById(android.support.v4.R.id.text);
		text.setVisibility(View.GONE);

		final ImageView image = (ImageView) tile.findViewById(R.id.adjustment_image);
		image.setColorFilter(ThemeManager.getIconColor());
		image.setImageResource(R.drawable.selection_options);
		TextView t = (TextView) tile.findViewById(R.id.description);
		t.setText(Strings.get(R.string.options));
		UIManager.setPressAction(image);
		image.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				// The popup is anchored at the centre of the tapped icon on screen.
				int[] loc = new int[2];
                view.getLocationOnScreen(loc);
                Point compensatedPoint = new Point(loc[0] + (view.getWidth() / 2), loc[1] + (view.getHeight() / 2));
				
				View v = activity.getLayoutInflater().inflate(R.layout.options_fill_pattern, null);
	            
	    		final TextView hueValue = (TextView) v.findViewById(R.id.pattern_hue_seek_value);
	    		final CustomSeekBar hueSeek = (CustomSeekBar) v.findViewById(R.id.pattern_hue_seek);
				UIManager.setSliderControl(activity, hueSeek, new UI.OnDisplayProgressValue(){
					@Override
					public String getDisplayValue(float value) {
						// Shows the current hue scaled by 1.8. For example, a stored 50 displays as
						// 90.
						return "" + (int)(getHue() * 1.8f);
					}}, new SeekBar.OnSeekBarChangeListener(){
		            @Override
	    			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Maps progress to a signed value, e.g. progress 75 gives 50 and progress
						// 25 gives -50.
						setHue((progress - 50) * 2);
						Main.handler.sendEmptyMessage(2);
						if(bar != null)
							bar.postInvalidate();
						// The label reads the value back from where setHue stored it, the style or
						// the field.
						if(style != null)
							hueValue.setText((int)(style.getHue() * 1.8f) + ""); 
						else
							hueValue.setText((int)(hue * 1.8f) + "");
	    			}

	    			@Override
	    			public void onStartTrackingTouch(SeekBar seekBar) {
	    				
	    			}

	    			@Override
	    			public void onStopTrackingTouch(SeekBar seekBar) {
	    				
	    			}});
				// Inverse of the progress mapping: a stored 50 puts the slider at 75.
				hueSeek.setProgress(getHue() / 2 + 50);
				hueSeek.setMiddlePivot(true);
				
	            final TextView saturationValue = (TextView) v.findViewById(R.id.pattern_saturation_seek_value);
	            final CustomSeekBar saturationSeek = (CustomSeekBar) v.findViewById(R.id.pattern_saturation_seek);
				// No display function here; the label below shows the raw saturation, not a scaled
				// one.
				UIManager.setSliderControl(activity, saturationSeek, null, new SeekBar.OnSeekBarChangeListener(){

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						setSaturation((progress - 50) * 2);
						Main.handler.sendEmptyMessage(2);
						if(bar != null)
							bar.postInvalidate();
						if(style != null)
							saturationValue.setText(style.getSaturation() + ""); 
						else
							saturationValue.setText(saturation + "");
					}

					@Override public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override public void onStopTrackingTouch(SeekBar seekBar) {}});
				saturationSeek.setProgress(getSaturation() / 2 + 50);
				saturationSeek.setMiddlePivot(true);

	            final TextView brightnessValue = (TextView) v.findViewById(R.id.pattern_bright_seek_value);
	            final CustomSeekBar brightnessSeek = (CustomSeekBar) v.findViewById(R.id.pattern_bright_seek);
				UIManager.setSliderControl(activity, brightnessSeek, null, new SeekBar.OnSeekBarChangeListener(){
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						setBrightness((progress - 50) * 2);
						Main.handler.sendEmptyMessage(2);
						if(bar != null)
							bar.postInvalidate();
						if(style != null)
							brightnessValue.setText(style.getBrightness() + ""); 
						else
							brightnessValue.setText(brightness + "");
					}

					@Override public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override public void onStopTrackingTouch(SeekBar seekBar) {}});
				brightnessSeek.setProgress(getBrightness() / 2 + 50);
				brightnessSeek.setMiddlePivot(true);

	            // Shows the sliders in a popup at the icon's centre.
	            ui.popup(activity, v, (int)compensatedPoint.x, (int)compensatedPoint.y, 0, 0, new PanelDrawable(), true);
				
			}});
		
		return tile;
	}

    /**
     * The setters write to the attached style if present, otherwise to the tool's defaults.
     */
    private void setHue(int hue){
		if(style != null)
			style.setHue(hue);
		else
			this.hue = hue;
	}
	
	private void setSaturation(int saturation){
		if(style != null)
			style.setSaturation(saturation);
		else
			this.saturation = saturation;
	}
	
	private void setBrightness(int brightness){
		if(style != null)
			style.setBrightness(brightness);
		else
			this.brightness = brightness;
	}

    /**
     * The getters read from the same place the setters write, so the sliders open at the current
     * values.
     */
    private int getHue(){
        if(style != null)
            return style.getHue();
        return hue;
    }

    private int getSaturation(){
        if(style != null)
            return style.getSaturation();
        return saturation;
    }

    private int getBrightness(){
        if(style != null)
            return style.getBrightness();
        return brightness;
    }

	/**
	 * Keeps the new bitmap and its location for later fills, rebuilds the preview shader, and
	 * updates the attached style and paintEditTool so the edited object shows it at once.
	 */
	public void setPattern(Bitmap pattern, Uri location){
		shader = new BitmapShader(pattern, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		selectedPattern = pattern;
		patternLocation = location;
        if(bar != null)
            bar.postInvalidate();
        if(style != null){
			style.setData(pattern, location, tileX, tileY);
			ToolManager.paintEditTool.updateStyle(style);
		}
	}
	
	/**
	 * Passing null makes the sliders fall back to this tool's own fields.
	 */
	public void setStyle(PatternPaintStyle style){
		this.style = style;
	}

	/**
	 * No history of its own; changes made in onUp are recorded with CorrectionManager.
	 */
	@Override
	public void undo() {
		
	}

	@Override
	public void redo() {
		
	}


	@Override
	public int numberOfUndos() {
		return 0;  
	}
	
	@Override
	public int numberOfRedos() {
		return 0;  
	}
	
	@Override
	public boolean hasUndos() {
		return false;
	}

	@Override
	public boolean hasRedos() {
		return false;
	}

}

package com.dalvetec.design.ui;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.dalvetec.design.DesignColorPickerDialog;
import com.dalvetec.design.GraphicsRenderer;
import com.dalvetec.design.SelectionManager;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.design.paintstyles.SolidPaintStyle;
import com.dalvetec.design.tools.ToolManager;
import com.dalvetec.idfree.R;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.color.ColorPickerView;
import com.dalvetec.infinitestudio.color.PaintManager;
import com.dalvetec.infinitestudio.sketchbook.ActionManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.CorrectionManager;
import com.dalvetec.infinitestudio.ui.BarDrawable;
import com.dalvetec.infinitestudio.ui.CustomSeekBar;
import com.dalvetec.infinitestudio.ui.RoundButton;
import com.dalvetec.infinitestudio.ui.ShadowImageView;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.ui.UI;
import com.dalvetec.infinitestudio.ui.UIManager;
import java.util.ArrayList;
import java.util.List;

public class SimpleUI extends UI {
	
	// this is the basic toolbar
	protected ViewGroup toolBar;
	private ShadowImageView undo, redo;

	private ViewGroup hoverContainer
			, hintBar;
	
	protected View colorsView;

	protected ViewGroup floatingToolBar;
	protected View toolBarContent;

	protected int toolbarPosition = 0;

	protected float toolbarFloatX = 0.5f, toolbarFloatY = 0.5f;

	/**
	 * Tablets and landscape phones get position 3, and portrait phones get position 2.
	 */
	protected int getDefaultToolBarPosition() {
		boolean landscape = Main.res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		if(Main.res.getBoolean(R.bool.isTablet)){
			return 3;
		}
		if(landscape){
			return 3;
		} else {
			return 2;
		}
	}
	
	/**
	 * Positions 2 and 3 only shift the toolbar horizontally, and position 4 is left untouched. Any
	 * other value floats the toolbar in both axes inside floatingToolBar. The float fractions
	 * place the toolbar's centre within hoverContainer.
	 */
	protected void adjustToolBar(){
		if(toolbarPosition == 2){
			toolBarContent.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			int w = toolBarContent.getMeasuredWidth();
			// For example, toolbarFloatX 0.5, hover width 1000 and content width 200 give x = 400.
			// With parent left 100 this becomes 300. With parent width 350 the overflow is 200 +
			// 300 - 350 = 150, so x = 150.
			float x = toolbarFloatX*hoverContainer.getWidth() - 0.5f*w;
			View parent = (View) toolBar.getParent();
			x -= parent.getLeft();
			float offset = w + x - parent.getWidth();
			if(offset < 0) offset = 0;
			x -= offset;
			// This check runs after the right-edge shift, so when the content is wider than the
			// parent the left edge wins.
			if(x < 0) x = 0;
			toolBar.setTranslationX(x);
		} else if(toolbarPosition == 3){
			toolBarContent.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			int w = toolBarContent.getMeasuredWidth();
			float x = toolbarFloatX*hoverContainer.getWidth() - 0.5f*w;
			View parent = (View) toolBar.getParent();
			int[] out = new int[2];
			// Position 3 measures the parent against the screen rather than against its own
			// parent, as position 2 does.
			parent.getLocationOnScreen(out);
			x -= out[0];
			float offset = w + x - parent.getWidth();
			if(offset < 0) offset = 0;
			x -= offset;
			if(x < 0) x = 0;
			toolBar.setTranslationX(x);
		} else if(toolbarPosition != 4){
			toolBarContent.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			int w = toolBarContent.getMeasuredWidth();
			int h = toolBarContent.getMeasuredHeight();
			float x = toolbarFloatX*hoverContainer.getWidth() - 0.5f*w;
			float y = toolbarFloatY*hoverContainer.getHeight() - 0.5f*h;
			x -= floatingToolBar.getLeft();
			y -= floatingToolBar.getTop();
			float offset = w + x - floatingToolBar.getWidth();
			if(offset < 0) offset = 0;
			x -= offset;
			offset = h + y - floatingToolBar.getHeight();
			if(offset < 0) offset = 0;
			y -= offset;
			// keep the floating toolbar from covering the hint bar
			offset = hintBar.getBottom()-floatingToolBar.getTop();
			if(w + x > hintBar.getLeft() && y - h < offset){
				y = offset;
			}
			// These clamps run last, so the top-left edge wins over the hint-bar push and the
			// right and bottom fits.
			if(x < 0) x = 0;
			if(y < 0) y = 0;
			toolBar.setTranslationX(x);
			toolBar.setTranslationY(y);
		}
	}

	protected void handleSelectionOptionsPanel(Activity activity, View v){
		View view = activity.getLayoutInflater().inflate(R.layout.options_selection, null);
		
		popup(activity, view, v);

		bindSelectionOptions(activity, view);
	}

	protected void bindSelectionOptions(Activity activity, View options){
		// These params are shared by all the bind calls below.
		int size = Main.res.getDimensionPixelSize(R.dimen.button_size);
		int margin = Main.res.getDimensionPixelSize(R.dimen.margin_medium);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				size, size);
		params.setMargins(margin, 0, margin, 0);

		bind(activity, params, 
				options.findViewById(R.id.select_all_button), 
				(ImageView)options.findViewById(R.id.select_all_image), 
				getElement(300));

		bind(activity, params, 
				options.findViewById(R.id.select_invert_button), 
				(ImageView)options.findViewById(R.id.select_invert_image), 
				getElement(301));

		bind(activity, params, 
				options.findViewById(R.id.select_clear_button), 
				(ImageView)options.findViewById(R.id.select_clear_image), 
				getElement(302));

		bind(activity, params, 
				options.findViewById(R.id.select_transform_button), 
				(ImageView)options.findViewById(R.id.select_transform_image), 
				getElement(100));
		((ImageView)options.findViewById(R.id.select_transform_image)).setColorFilter(ThemeManager.getIconColor());

		View properties = options.findViewById(R.id.select_properties_button);
		properties.setOnClickListener(new View.OnClickListener() {
			private List<DesignObject> objects = new ArrayList<DesignObject>(), prevObjects = new ArrayList<DesignObject>();
			@Override
			public void onClick(View v) {

				for(DesignObject o : SelectionManager.selection){
					objects.add(o);
					// The copies are taken before any edit and before the selection is cleared, so
					// undo can restore the original state. objects and prevObjects are filled in
					// the same order, so index i pairs them up.
					prevObjects.add(o.copy());
				}

				// The selection is cleared so the edit works on the captured objects list, not on
				// SelectionManager.
				SelectionManager.clear();

				GraphicsRenderer.rebuildEditStack = true;
				Main.handler.sendEmptyMessage(2);
				update(activity);
				// The selection popup is closed before the properties popup opens in its place.
				dismissPopup();

				View view = activity.getLayoutInflater().inflate(R.layout.edit_strokes, null);
				view.setBackgroundDrawable(new BarDrawable(view));
				view.findViewById(R.id.color_row).setVisibility(View.VISIBLE);

				final RoundButton paintColor = (RoundButton)view.findViewById(R.id.stroke_color);
				paintColor.setBorder(true);
				paintColor.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(final View view) {
						colorsView = activity.getLayoutInflater().inflate(R.layout.colors, null);
						// The view is detached from any parent before popup adds it.
						ViewParent parent = colorsView.getParent();
						if(parent != null){
							((ViewGroup)parent).removeView(colorsView);
						}

						DesignColorPickerDialog.setupView(activity, 
								activity.getLayoutInflater(),
								colorsView, 
								new ColorPickerView.OnColorChangeListener() {
									@Override
									public void colorChanging(int c) {
									}

									@Override
									public void colorChanged(int c) {
										setColor(c);
										paintColor.setBackgroundColor(c);

										GraphicsRenderer.redraw = true;
										Main.handler.sendEmptyMessage(2);
									}
								}, 
								new View.OnClickListener(){
									@Override
									public void onClick(View v) {
										dismissPopup();									
									}},
								getAverageColor(),
								false);

						int size = Main.res.getDimensionPixelSize(R.dimen.button_size);
						int margin = Main.res.getDimensionPixelSize(R.dimen.margin_medium);
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								size, size);
						params.setMargins(margin, 0, margin, 0);

						bind(activity, params, 
								colorsView.findViewById(R.id.eyedropper_button), 
								(ImageView)colorsView.findViewById(R.id.eyedropper_button), 
								getElement(180));

						popup(activity, colorsView, view);

					}
				});
				// The swatch starts at the average RGB of the objects; alpha is not part of it.
				paintColor.setBackgroundColor(getAverageColor());

				// the size slider is relative: 50 is the pivot and it snaps back on release
				final TextView sizeSeekVal = (TextView)view.findViewById(R.id.stroke_size_seek_value);
				final CustomSeekBar sizeSeek = (CustomSeekBar)view.findViewById(R.id.stroke_size_seek);
				sizeSeek.setMax(100);
				sizeSeek.setMiddlePivot(true);
				UIManager.setSliderControl(
						activity, 
						sizeSeek, 
						new OnDisplayProgressValue(){
							@Override
							public String getDisplayValue(float progress) {
								// The displayed size is divided by the camera's scale of a unit
								// radius.
								return PaintManager.getSizeString(getAverageSize()/Camera.globalMatrix.mapRadius(1)).toString();
							}
						}, 
						new SeekBar.OnSeekBarChangeListener(){
							private float startSize;

							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								if(fromUser){
									// The slider is relative to the size at touch-down, scaled by
									// zoom. For example, startSize 20, progress 70 and zoom 2 give
									// 20 + 20/2 = 30. A result below 0 is clamped to 0.
									float size = startSize+(progress-50)/Camera.getGlobalZoom();
									if(size < 0) size = 0;
									setSize(size);
									GraphicsRenderer.redraw = true;
									Main.handler.sendEmptyMessage(2);
								}
								// The label is refreshed on every change, including programmatic
								// ones such as the snap back to 50.
								sizeSeekVal.setText(PaintManager.getSizeString(getAverageSize()/Camera.globalMatrix.mapRadius(1)).toString());
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
								startSize = getAverageSize();
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
								// Snapping back to the pivot 50 means the next drag starts from
								// the new average instead of adding to this one.
								seekBar.setProgress(50);
								Main.handler.sendEmptyMessage(2);
							}

						});
				sizeSeek.setProgress(50);

				final TextView opacitySeekVal = (TextView)view.findViewById(R.id.paint_opacity_seek_value);
				final CustomSeekBar opacitySeek = (CustomSeekBar)view.findViewById(R.id.paint_opacity_seek);
				// The opacity slider maps directly to paint alpha, 0..255.
				opacitySeek.setMax(255);
				UIManager.setSliderControl(
						activity, 
						opacitySeek, 
						new OnDisplayProgressValue(){
							@Override
							public String getDisplayValue(float progress) {
								// Alpha 0..255 is shown as a percentage. For example, 128 / 2.55 =
								// 50.
								return ((int)(getAverageOpacity()/2.55f)+"");
							}
						},
						new SeekBar.OnSeekBarChangeListener(){
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								if(fromUser){
									setOpacity(progress);
									opacitySeekVal.setText((int)(progress/2.55f)+"");
									GraphicsRenderer.redraw = true;
									Main.handler.sendEmptyMessage(2);
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {}

						});
				// The slider starts at the average alpha, so a drag sets every object to the same
				// alpha.
				opacitySeek.setProgress(getAverageOpacity());

				popup(activity, view, v);

				// One undo step is recorded per properties session, when the popup is dismissed,
				// not one per slider move.
				addPopupDismissListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// This snapshot is taken when the popup closes, after all slider and color
						// edits. redo and undo replay it by index against the same objects list.
						final List<DesignObject> newObjects = new ArrayList<DesignObject>();
						for(DesignObject o : objects){
							newObjects.add(o.copy());
						}

						CorrectionManager.add(new ActionManager.Action(0){
							@Override
							public void redo() {
								for(int i = 0; i < objects.size(); i++){
									objects.get(i).set(newObjects.get(i));
								}
								Main.handler.sendEmptyMessage(203);
							}

							@Override
							public void undo() {
								for(int i = 0; i < objects.size(); i++){
									objects.get(i).set(prevObjects.get(i));
								}
								Main.handler.sendEmptyMessage(203);
							}

						});

					}
				});

			}

			// This divides by objects.size(). The properties button is disabled when nothing is
			// selected, which keeps the list from being empty here.
			private int getAverageColor(){
				int red = 0, green = 0, blue = 0;

				for(DesignObject o : objects){
					int c = o.getPaintStyle().getColor();
					red += Color.red(c);
					green += Color.green(c);
					blue += Color.blue(c);
				}

				int size = objects.size();
				red /= size;
				green /= size;
				blue /= size;
				return Color.rgb(red, green, blue);
			}

			// total is an int, so each += truncates the running sum and the division is integer
			// division. For example, sizes 3.7 and 4.9 sum to 3 then 7, and 7/2 = 3.
			private float getAverageSize(){
				int total = 0;
				for(DesignObject o : objects){
					total += o.getSize();
				}
				return total/objects.size();
			}

			private int getAverageOpacity(){
				int total = 0;
				for(DesignObject o : objects){
					total += o.getPaintStyle().paint.getAlpha();
				}
				return total/objects.size();
			}

			// Each object gets a new SolidPaintStyle, so any other paint style is replaced. Each
			// object keeps its own alpha.
			private void setColor(int color){
				for(DesignObject o : objects){
					int opacity = o.getPaintStyle().paint.getAlpha();
					SolidPaintStyle pstyle = new SolidPaintStyle();
					pstyle.paint.setColor(color);
					pstyle.paint.setAlpha(opacity);
					o.setPaintStyle(pstyle);
				}
			}

			private void setSize(float size){
				for(DesignObject o : objects){
					o.setSize(size);
				}
			}

			private void setOpacity(int opacity){
				for(DesignObject o : objects){
					o.getPaintStyle().paint.setAlpha(opacity);
				}
			}

		});
		setPressAction(properties);
		((ImageView)options.findViewById(R.id.select_properties_image)).setColorFilter(ThemeManager.getIconColor());

		View editGeometry = options.findViewById(R.id.select_edit_button);
		editGeometry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the first selected object is edited. The button is disabled when the
				// selection is empty, so get(0) has an element.
				DesignObject object = SelectionManager.selection.get(0);
				ToolManager.setToolType(3);
				ToolManager.objectPickerTool.edit(object);

				SelectionManager.clear();
				GraphicsRenderer.rebuildEditStack = true;
				Main.handler.sendEmptyMessage(2);
				update(activity);
				dismissPopup();
			}
		});
		setPressAction(editGeometry);
		((ImageView)options.findViewById(R.id.select_edit_image)).setColorFilter(ThemeManager.getIconColor());

		View group = options.findViewById(R.id.select_group_button);
		group.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectionManager.group();

				SelectionManager.clear();
				GraphicsRenderer.rebuildEditStack = true;
				Main.handler.sendEmptyMessage(2);
				update(activity);
				dismissPopup();
			}
		});
		setPressAction(group);
		ImageView groupImage = ((ImageView)options.findViewById(R.id.select_group_image));
		groupImage.setColorFilter(ThemeManager.getIconColor());
		TextView groupText = (TextView)options.findViewById(R.id.select_group_text);
		// The same button groups or ungroups, depending on whether the current selection is a
		// group.
		if(SelectionManager.isGroup()){
			groupImage.setImageResource(R.drawable.ungroup);
			groupText.setText(Strings.get(R.string.ungroup));
		} else {
			groupImage.setImageResource(R.drawable.group);
			groupText.setText(Strings.get(R.string.group));
		}

		View delete = options.findViewById(R.id.select_delete_button);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectionManager.delete();

				SelectionManager.clear();
				GraphicsRenderer.rebuildEditStack = true;
				Main.handler.sendEmptyMessage(2);
				update(activity);
				dismissPopup();
			}
		});
		setPressAction(delete);
		((ImageView)options.findViewById(R.id.select_delete_image)).setColorFilter(ThemeManager.getIconColor());

		View combine = options.findViewById(R.id.select_combine_button);
		combine.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ToolManager.setToolType(18);
				update(activity);
				dismissPopup();
			}
		});
		setPressAction(combine);
		((ImageView)options.findViewById(R.id.select_combine_image)).setColorFilter(ThemeManager.getIconColor());

		View align = options.findViewById(R.id.align_button);
		align.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ToolManager.setToolType(16);
				update(activity);
				dismissPopup();
			}
		});
		setPressAction(align);
		((ImageView)options.findViewById(R.id.align_image)).setColorFilter(ThemeManager.getIconColor());

		View spacing = options.findViewById(R.id.spacing_button);
		spacing.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ToolManager.setToolType(17);
				update(activity);
				dismissPopup();
			}
		});
		setPressAction(spacing);
		((ImageView)options.findViewById(R.id.spacing_image)).setColorFilter(ThemeManager.getIconColor());

		View copy = options.findViewById(R.id.copy_button);
		copy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectionManager.copy();
				update(activity);
				dismissPopup();
			}
		});
		setPressAction(copy);
		((ImageView)options.findViewById(R.id.copy_image)).setColorFilter(ThemeManager.getIconColor());

		View cut = options.findViewById(R.id.cut_button);
		cut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectionManager.cut();
				update(activity);
				dismissPopup();
			}
		});
		setPressAction(cut);
		((ImageView)options.findViewById(R.id.cut_image)).setColorFilter(ThemeManager.getIconColor());

		View orderTop = options.findViewById(R.id.order_top_button);
		orderTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectionManager.moveToTop();
				update(activity);
				dismissPopup();
			}
		});
		setPressAction(orderTop);
		((ImageView)options.findViewById(R.id.order_top_image)).setColorFilter(ThemeManager.getIconColor());

		View orderBottom = options.findViewById(R.id.order_bottom_button);
		orderBottom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectionManager.moveToBottom();
				update(activity);
				dismissPopup();
			}
		});
		setPressAction(orderBottom);
		((ImageView)options.findViewById(R.id.order_bottom_image)).setColorFilter(ThemeManager.getIconColor());

		View transformButton = options.findViewById(R.id.select_transform_button);
		View transformTile = options.findViewById(R.id.select_transform_tile);
		View propertiesTile = options.findViewById(R.id.select_properties_tile);
		View groupTile = options.findViewById(R.id.select_group_tile);
		View editTile = options.findViewById(R.id.select_edit_tile);
		View deleteTile = options.findViewById(R.id.select_delete_tile);
		View combineTile = options.findViewById(R.id.select_combine_tile);
		View spacingTile = options.findViewById(R.id.spacing_tile);
		View alignTile = options.findViewById(R.id.align_tile);
		View copyTile = options.findViewById(R.id.copy_tile);
		View cutTile = options.findViewById(R.id.cut_tile);
		View orderTopTile = options.findViewById(R.id.order_top_tile);
		View orderBottomTile = options.findViewById(R.id.order_bottom_tile);

		// Spacing needs at least 3 objects, and combine and align need at least 2. Everything else
		// needs at least 1.
		int selectionSize = SelectionManager.selection.size();
		if(selectionSize < 3){
			spacing.setEnabled(false);
			spacingTile.setAlpha(0.25f);
		} else {
			spacing.setEnabled(true);
			spacingTile.setAlpha(1);
		}
		// When the selection is not a group, group needs 2 or more objects. A group selection
		// leaves the button to the next block, which enables ungroup for 1 or more.
		if(selectionSize < 2){
			if(!SelectionManager.isGroup()){
				group.setEnabled(false);
				groupTile.setAlpha(0.25f);
			}

			combine.setEnabled(false);
			combineTile.setAlpha(0.25f);

			align.setEnabled(false);
			alignTile.setAlpha(0.25f);
		} else {
			if(!SelectionManager.isGroup()){
				group.setEnabled(true);
				groupTile.setAlpha(1);
			}

			combine.setEnabled(true);
			combineTile.setAlpha(1);

			align.setEnabled(true);
			alignTile.setAlpha(1);
		}
		// This block runs after the size-2 block, so its group setting is the final one whenever
		// the selection is a group.
		if(selectionSize < 1){
			if(SelectionManager.isGroup()){
				group.setEnabled(false);
				groupTile.setAlpha(0.25f);
			}

			transformButton.setEnabled(false);
			transformTile.setAlpha(0.25f);

			properties.setEnabled(false);
			propertiesTile.setAlpha(0.25f);

			editGeometry.setEnabled(false);
			editTile.setAlpha(0.25f);

			delete.setEnabled(false);
			deleteTile.setAlpha(0.25f);

			copy.setEnabled(false);
			copyTile.setAlpha(0.25f);

			cut.setEnabled(false);
			cutTile.setAlpha(0.25f);

			orderTop.setEnabled(false);
			orderTopTile.setAlpha(0.25f);

			orderBottom.setEnabled(false);
			orderBottomTile.setAlpha(0.25f);
		} else {
			if(SelectionManager.isGroup()){
				group.setEnabled(true);
				groupTile.setAlpha(1);
			}

			transformButton.setEnabled(true);
			transformTile.setAlpha(1);

			editGeometry.setEnabled(true);
			editTile.setAlpha(1);

			properties.setEnabled(true);
			propertiesTile.setAlpha(1);

			delete.setEnabled(true);
			deleteTile.setAlpha(1);

			copy.setEnabled(true);
			copyTile.setAlpha(1);

			cut.setEnabled(true);
			cutTile.setAlpha(1);

			orderTop.setEnabled(true);
			orderTopTile.setAlpha(1);

			orderBottom.setEnabled(true);
			orderBottomTile.setAlpha(1);
		}

	}

}

package com.dalvetec.design.ui;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import com.dalvetec.design.GraphicsRenderer;
import com.dalvetec.design.Layer;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.PurchaseManager;
import com.dalvetec.design.ShareManager;
import com.dalvetec.design.objects.DesignStroke;
import com.dalvetec.design.tools.ToolManager;
import com.dalvetec.design.tools.TransformTool;
import com.dalvetec.design.utils.TransformHelper;
import com.dalvetec.idfree.ActivityClassroom;
import com.dalvetec.idfree.ActivityStore;
import com.dalvetec.idfree.R;
import com.dalvetec.infinitestudio.CustomDialog;
import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.MenuOption;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.activities.ActivityOnlineGallery;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;
import com.dalvetec.infinitestudio.sketchbook.cursors.LazyFinger;
import com.dalvetec.infinitestudio.sketchbook.symmetry.Symmetry;
import com.dalvetec.infinitestudio.ui.CustomSeekBar;
import com.dalvetec.infinitestudio.ui.RoundToggleButton;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.ui.UI;
import com.dalvetec.infinitestudio.ui.UIManager;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SimpleUI extends UI {
	
	/**
	 * Counts the points of one layer on a worker thread, then writes the total into the given
	 * TextView on the UI thread. The layer is captured when the task is built, so the count is for
	 * that layer even if the selection changes before it finishes.
	 */
	private class GetLayerPointsTask extends AsyncTask<Void, Void, Integer>{
		
		private Layer layer;
		private TextView textView;

		public GetLayerPointsTask(Layer layer, TextView textView){
			this.layer = layer;
			this.textView = textView;
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			return layer.getNumberOfPoints();
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			textView.setText(""+result);
		}
	}
	
	protected void launchOptionsDialog(final Activity activity, View view){
		View options = activity.getLayoutInflater().inflate(R.layout.options_menu, null);
		
		int fullSize = Main.res.getDimensionPixelSize(R.dimen.button_size);
		int margin = Main.res.getDimensionPixelSize(R.dimen.margin_medium);
		
		// One params object is shared by every bind call in this menu.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(fullSize, fullSize);
		params.setMargins(margin, 0, margin, 0);
		
		bind(activity, params,
			options.findViewById(R.id.new_project_button),
			(ImageView)options.findViewById(R.id.new_project_image),
			getElement(200));
		
		bind(activity, params,
			options.findViewById(R.id.import_button),
			(ImageView)options.findViewById(R.id.import_image),
			getElement(203));
		
		bind(activity, params,
			options.findViewById(R.id.share_button),
			(ImageView)options.findViewById(R.id.share_image),
			getElement(204));
		
		bind(activity, params,
			options.findViewById(R.id.export_button),
			(ImageView)options.findViewById(R.id.export_image),
			getElement(205));
		
		bind(activity, params,
			options.findViewById(R.id.save_button),
			(ImageView)options.findViewById(R.id.save_image),
			getElement(202));
		
		bind(activity, params,
			options.findViewById(R.id.open_button),
			(ImageView)options.findViewById(R.id.open_image),
			getElement(201));
		
		View settingsButton = options.findViewById(R.id.settings_button);
		setPressAction(settingsButton);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissPopup();
				Main.handler.sendEmptyMessage(204);
			}
		});
		settingsButton.setBackgroundResource(R.drawable.tile_button);
		((ImageView)options.findViewById(R.id.settings_image)).setColorFilter(ThemeManager.getIconColor());
		
		View helpButton = options.findViewById(R.id.help_button);
		setPressAction(helpButton);
		helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissPopup();
				Intent intent = new Intent(activity, ActivityClassroom.class);
				activity.startActivity(intent);
			}
		});
		helpButton.setBackgroundResource(R.drawable.tile_button);
		((ImageView)options.findViewById(R.id.help_image)).setColorFilter(ThemeManager.getIconColor());
		
		View commmunityButton = options.findViewById(R.id.community_button);
		setPressAction(commmunityButton);
		commmunityButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Demo users get the purchase prompt and the popup stays open. Everyone else has
				// the popup closed before the share menu opens.
				if(PurchaseManager.isDemoUser()){
					PurchaseManager.promptDemo(activity);
				}else {
					dismissPopup();
					
					List<MenuOption> options = new ArrayList<MenuOption>();
					
					final CustomDialog dialog = new CustomDialog(activity);
					
					options.add(new MenuOption(Strings.get(R.string.share_artwork), 0, R.drawable.image){
						@Override
						public void onClicked() {
							// Shares the full preview image saved in the temporary project folder.
							ShareManager.sendToInfiniteStudioAccount(activity,
								new File(FileManager.getFilePath(FileManager.getTempProjectPath(), "preview_full")));
							
							Main.handler.sendEmptyMessage(2);
							dialog.dismiss();
						}
					});
					
					options.add(new MenuOption(Strings.get(R.string.view_artwork), 1, R.drawable.uploads){
						@Override
						public void onClicked() {
							dialog.dismiss();
							Intent intent = new Intent(activity, ActivityOnlineGallery.class);
							activity.startActivity(intent);
						}
					});
					
					dialog.show();
					dialog.setOptions(options);
				}
				
			}
		});
		((ImageView)options.findViewById(R.id.community_image)).setColorFilter(ThemeManager.getIconColor());
		
		Button storeButton = (Button)options.findViewById(R.id.store_button);
		storeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissPopup();
				Intent intent = new Intent(activity, ActivityStore.class);
				activity.startActivity(intent);
			}
		});
		storeButton.getBackground().setColorFilter(
			activity.getResources().getColor(R.color.holo_blue), PorterDuff.Mode.MULTIPLY);
		
		// Trial users see the trial label, master owners never see the button, and all others keep
		// the default label.
		if(PurchaseManager.inTrial()){
			storeButton.setText(Strings.get(R.string.trial_button));
		}else if(PurchaseManager.hasMaster()){
			storeButton.setVisibility(View.GONE);
		}
		
		popup(activity, options, view);
	}
	
	protected void launchSettingsOptionsDialog(Activity activity, View view){
		View settings = activity.getLayoutInflater().inflate(R.layout.options_settings, null);
		
		ViewGroup container = (ViewGroup)settings.findViewById(R.id.settings_container);
		
		// A symmetry type of 0 adds no symmetry section.
		if(Symmetry.getType() != 0){
			container.addView(getSymmetrySettings(activity));
		}
		
		if(LazyFinger.active){
			View view2 = activity.getLayoutInflater().inflate(R.layout.settings_lazy, null);
			container.addView(view2);
			
			final TextView textView = (TextView)view2.findViewById(R.id.lazy_seek_value);
			textView.setText(""+LazyFinger.radius+"px");
			
			CustomSeekBar seekBar = (CustomSeekBar)view2.findViewById(R.id.lazy_seek);
			seekBar.setMax(100);
			UIManager.setSliderControl(activity, seekBar, null, new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					LazyFinger.radius = progress;
					textView.setText(""+LazyFinger.radius+"px");
				}
			});
			// This comes after setMax(100) and after the listener is attached. A radius above 100
			// is clamped to 100 by the SeekBar, and the listener then stores that clamped value in
			// LazyFinger.radius.
			seekBar.setProgress(LazyFinger.radius);
			
			Switch toggleButton = (Switch)view2.findViewById(R.id.lazy_elastic_toggle);
			toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					LazyFinger.elastic = isChecked;
				}
			});
			// Set after the listener is attached, so the checked state and LazyFinger.elastic stay
			// in step.
			toggleButton.setChecked(LazyFinger.elastic);
		}
		
		// The null check must come first because isPerspectiveGuide is only asked when a guide
		// exists.
		if(GuideLines.guide != null && GuideLines.isPerspectiveGuide()){
			container.addView(getPerspectiveSettings(activity));
		}
		
		// Sections appear in the order they are added: symmetry, lazy finger, perspective, tool
		// settings, grid, then display.
		ToolManager.populateSettings(activity, container);
		
		if(GridView.grid){
			View view2 = activity.getLayoutInflater().inflate(R.layout.settings_grid, null);
			container.addView(view2);
			
			RoundToggleButton toggleButton = (RoundToggleButton)view2.findViewById(R.id.grid_snap_toggle);
			toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					GridView.snap = isChecked;
				}
			});
			toggleButton.setChecked(GridView.snap);
		}
		
		// The display section is always added, so the panel is never empty.
		View view3 = activity.getLayoutInflater().inflate(R.layout.settings_display, null);
		container.addView(view3);
		
		RoundToggleButton toggleButton = (RoundToggleButton)view3.findViewById(R.id.display_outlines_toggle);
		toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The three flags always change together: drawPaint is the opposite of
				// drawOutlines and drawPaths.
				if(isChecked){
					DesignStroke.drawPaint = false;
					DesignStroke.drawOutlines = true;
					DesignStroke.drawPaths = true;
				}else {
					DesignStroke.drawPaint = true;
					DesignStroke.drawOutlines = false;
					DesignStroke.drawPaths = false;
				}
				// Forces a full re-render so the new draw mode shows on existing strokes.
				GraphicsRenderer.redraw = true;
				Main.handler.sendEmptyMessage(2);
			}
		});
		// When outlines are on, this fires the listener, which rewrites all three flags into a
		// consistent set.
		toggleButton.setChecked(DesignStroke.drawOutlines);
		
		popup(activity, settings, view);
	}
	
	public void showLayerOptions(final Activity activity, View view){
		final Layer layer = LayersManager.getSelected();
		// With no selected layer, no popup is shown.
		if(layer==null) return;
		
		final View options = activity.getLayoutInflater().inflate(R.layout.options_layer, null);
		
		popup(activity, options, view);
		
		((TextView)options.findViewById(R.id.info_strokes)).setText(""+LayersManager.getSelected().objects.size());
		
		// counting points may be slow, so it runs off the UI thread
		TextView textView = (TextView)options.findViewById(R.id.info_points);
		// THREAD_POOL_EXECUTOR lets this count run alongside other AsyncTasks instead of waiting
		// in the default serial queue.
		new GetLayerPointsTask(layer, textView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		
		final TextView textView2 = (TextView)options.findViewById(R.id.opacity_seek_value);
		CustomSeekBar seekBar = (CustomSeekBar)options.findViewById(R.id.opacity_seek);
		UIManager.setSliderControl(activity, seekBar, null, new SeekBar.OnSeekBarChangeListener() {
			// While dragging, only message 2 is sent; message 11 is sent once, on release.
			public void onStopTrackingTouch(SeekBar seekBar) {
				Main.handler.sendEmptyMessage(2);
				Main.handler.sendEmptyMessage(11);
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Slider progress is read as a percentage, e.g. 75 gives opacity 0.75.
				layer.opacity = progress/100f;
				textView2.setText(""+progress);
				Main.handler.sendEmptyMessage(2);
			}
		});
		// The listener is attached first, so this call can fire onProgressChanged, which fills the
		// label and writes opacity back. The int cast truncates, e.g. opacity 0.567 becomes 56 and
		// is then stored as 0.56.
		seekBar.setProgress((int)(layer.opacity*100));
		
		int fullSize = Main.res.getDimensionPixelSize(R.dimen.button_size);
		int margin = Main.res.getDimensionPixelSize(R.dimen.margin_medium);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(fullSize, fullSize);
		params.setMargins(margin, 0, margin, 0);

		View visibilityButton = options.findViewById(R.id.visibility_button);
		visibilityButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button icon is updated before the popup closes, so it matches the new state
				// if the popup is reopened.
				layer.visible = !layer.visible;
				updateVisibilityButton(activity, options, layer.visible);
				
				dismissPopup();
				Main.handler.sendEmptyMessage(2);
				Main.handler.sendEmptyMessage(11);
			}
		});
		setPressAction(visibilityButton);
		updateVisibilityButton(activity, options, layer.visible);
		((ImageView)options.findViewById(R.id.visibility_button_image)).setColorFilter(ThemeManager.getIconColor());
		
		View duplicateButton = options.findViewById(R.id.duplicate_button);
		duplicateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissPopup();
				LayersManager.duplicate();
				Main.handler.sendEmptyMessage(2);
			}
		});
		setPressAction(duplicateButton);
		((ImageView)options.findViewById(R.id.duplicate_button_image)).setColorFilter(ThemeManager.getIconColor());
		
		bind(activity, params,
			options.findViewById(R.id.clear_button),
			(ImageView)options.findViewById(R.id.clear_button_image),
			getElement(251));
		
		View mergeDownButton = options.findViewById(R.id.merge_down_button);
		mergeDownButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LayersManager.mergeDown();
				dismissPopup();
				Main.handler.sendEmptyMessage(2);
			}
		});
		setPressAction(mergeDownButton);
		((ImageView)options.findViewById(R.id.merge_down_button_image)).setColorFilter(ThemeManager.getIconColor());
		
		View deleteButton = options.findViewById(R.id.delete_button);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissPopup();
				// Confirmation and removal are left to the layer.
				layer.promptDelete(activity);
			}
		});
		setPressAction(deleteButton);
		((ImageView)options.findViewById(R.id.delete_button_image)).setColorFilter(ThemeManager.getIconColor());
		
		ImageView moreButton = (ImageView)options.findViewById(R.id.layer_options_more);
		setPressAction(moreButton);
		moreButton.setColorFilter(ThemeManager.getIconColor());
		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(activity, "Not implemented", Toast.LENGTH_LONG).show();
			}
		});
		
	}
	
	/**
	 * LayersManager.image must be non-null here, because the slider setup and every handler read
	 * it without a check.
	 */
	public void showTraceOptions(final Activity activity, View view){
		final View options = activity.getLayoutInflater().inflate(R.layout.options_trace, null);
		
		final TextView textView = (TextView)options.findViewById(R.id.opacity_seek_value);
		CustomSeekBar seekBar = (CustomSeekBar)options.findViewById(R.id.opacity_seek);
		UIManager.setSliderControl(activity, seekBar, null, new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				Main.handler.sendEmptyMessage(2);
				Main.handler.sendEmptyMessage(206);
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				LayersManager.image.opacity = progress/100f;
				textView.setText(""+progress);
				Main.handler.sendEmptyMessage(2);
			}
		});
		// The same percentage mapping and truncation as the layer opacity slider apply here.
		seekBar.setProgress((int)(LayersManager.image.opacity*100));
		
		View visibilityButton = options.findViewById(R.id.visibility_button);
		visibilityButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LayersManager.image.visible = !LayersManager.image.visible;
				updateVisibilityButton(activity, options, LayersManager.image.visible);
				
				dismissPopup();
				Main.handler.sendEmptyMessage(2);
				Main.handler.sendEmptyMessage(206);
			}
		});
		setPressAction(visibilityButton);
		updateVisibilityButton(activity, options, LayersManager.image.visible);
		((ImageView)options.findViewById(R.id.visibility_button_image)).setColorFilter(ThemeManager.getIconColor());
		
		View transformButton = options.findViewById(R.id.transform_button);
		transformButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A transform frame is built from the image's points, and the tool is switched.
				// transformImage makes the transform act on the image rather than on strokes.
				ArrayList<Point> points = new ArrayList<Point>();
				LayersManager.image.populatePoints(points);
				TransformHelper.createFrame(points);
				ToolManager.setToolType(1);
				TransformTool.transformImage = true;
				
				dismissPopup();
				// Refreshes this UI for the newly selected tool.
				update(activity);
				Main.handler.sendEmptyMessage(2);
			}
		});
		setPressAction(transformButton);
		((ImageView)options.findViewById(R.id.transform_button_image)).setColorFilter(ThemeManager.getIconColor());
		
		View deleteButton = options.findViewById(R.id.delete_button);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final CustomDialog dialog = new CustomDialog(activity);
				dialog.show();
				dialog.setMessage(Strings.get(R.string.prompt_delete_photo));
				dialog.setPositiveButton(Strings.get(R.string.yes), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// This removes the traced image. The trace popup was already dismissed
						// when the prompt opened, so its controls cannot reach the null image.
						LayersManager.image = null;
						Main.handler.sendEmptyMessage(2);
						Main.handler.sendEmptyMessage(10);
						Main.handler.sendEmptyMessage(206);
					}
				});
				dialog.setNegativeButton(Strings.get(R.string.no), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
				
				// The popup closes as soon as the confirmation dialog opens, whatever the answer.
				dismissPopup();
			}
		});
		setPressAction(deleteButton);
		((ImageView)options.findViewById(R.id.delete_button_image)).setColorFilter(ThemeManager.getIconColor());
		
		Button vectorizeButton = (Button)options.findViewById(R.id.vectorize_button);
		vectorizeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showVectorizeOptions(activity, v);
			}
		});
		
		popup(activity, options, view);
	}
	
}

/*
 * Builds and shows a dialog for starting a new project, with a name, a canvas width and height, a
 * background colour and a toggle that turns the canvas bounds off. Edits go straight into static
 * fields of CanvasView and GraphicsRenderer. The chosen size is held in newWidth/newHeight until
 * the positive button copies it into width/height, stores the name and resets the sketchbook
 * images and palette. isValid checks a name apart from the dialog.
 */
package com.dalvetec.design;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.dalvetec.idfree.R;
import com.dalvetec.infinitestudio.CustomDialog;
import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.color.ColorBook;
import com.dalvetec.infinitestudio.color.ColorPickerView;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.Sketchbook;
import com.dalvetec.infinitestudio.ui.RoundButton;
import com.dalvetec.infinitestudio.ui.RoundToggleButton;
import com.dalvetec.infinitestudio.ui.TypefaceTextView;
import com.dalvetec.infinitestudio.ui.UIManager;

public class NewProjectManager {

	/**
	 * When view is non-null the dialog pops up anchored to it; otherwise it is shown as a plain
	 * dialog.
	 */
	public static void show(final Activity activity, View view, final View.OnClickListener listener){
		DisplayMetrics dm = new DisplayMetrics();
	    activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
	    // Screen metrics are stored first because they become the default canvas size below.
	    Camera.screen_w = dm.widthPixels;
	    Camera.screen_h = dm.heightPixels;
	    CanvasView.width = Camera.screen_w;
	    CanvasView.height = Camera.screen_h;
		
		final CustomDialog popup = new CustomDialog(activity);
		View dialog = activity.getLayoutInflater().inflate(R.layout.new_project, null);
		
		String name = DesignProjectGallery.getNewProjectName(false);
		final EditText editName = (EditText) dialog.findViewById(R.id.edit_name);
		editName.setText(name);
		editName.selectAll();
		// Kept so the field can return to its normal colour after a duplicate name turned it red.
		final int startColor = editName.getCurrentTextColor();
		editName.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The name turns red while a project folder with that name already exists.
				if(FileManager.directoryExists(FileManager.getProjectsPath(), s.toString())){
					editName.setTextColor(Color.RED);
				} else {
					editName.setTextColor(startColor);
				}
			}
		});
		
		// The pending size lives apart from the active width/height, so cancelling leaves the
		// current canvas size unchanged.
		CanvasView.newWidth = Camera.screen_w;
		CanvasView.newHeight = Camera.screen_h;
		final EditText width = ((EditText)dialog.findViewById(R.id.edit_width));
		final EditText height = ((EditText)dialog.findViewById(R.id.edit_height));
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editName, 0);
		width.setText(CanvasView.newWidth + "");
		height.setText(CanvasView.newHeight + "");
		width.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Empty or non-numeric text gives 1, and the value is clamped to 1..10000. Typing
				// "20000" stores 10000 and rewrites the text, which fires this watcher again with
				// "10000" and stops. Typing "0" stores 1 but leaves the text as it is.
				int val = 1;
				try{
					val = Integer.valueOf(width.getText().toString());
				} catch(NumberFormatException e){}
				if(val < 1){
					val = 1;
				}
				if(val > 10000){
					val = 10000;
					width.setText(val + "");
				}
				CanvasView.newWidth = val;
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		height.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				int val = 1;
				try{
					val = Integer.valueOf(height.getText().toString());
				} catch(NumberFormatException e){}
				if(val < 1){
					val = 1;
				}
				if(val > 10000){
					val = 10000;
					height.setText(val + "");
				}
				CanvasView.newHeight = val;
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		width.setEnabled(true);
		height.setEnabled(true);
		
		final RoundButton backgroundColor = (RoundButton)dialog.findViewById(R.id.background_color);
		backgroundColor.setBorder(true);
		backgroundColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each picked colour becomes the global background, notifies the main handler if
				// there is one, and repaints this button's swatch.
				new DesignColorPickerDialog(activity, new ColorPickerView.OnColorChangeListener() {
					public void colorChanged(int color) {
						GraphicsRenderer.background = color;
						if(Main.handler != null){
							Main.handler.sendEmptyMessage(2);
						}
						backgroundColor.setBackgroundColor(color);
					}
					public void colorChanging(int color) {
					}
				}, null, GraphicsRenderer.background).show();
			}
		});
		backgroundColor.setBackgroundColor(GraphicsRenderer.background);
		
		final RoundToggleButton disableBoundsToggle = (RoundToggleButton)dialog.findViewById(R.id.disable_bounds_toggle);
		disableBoundsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				// Checked means unbounded: the bounds are cleared and the size fields are
				// disabled. Unchecked restores a crop rect.
				if(!checked){
					CanvasView.resetCropRect();
				} else {
					CanvasView.bounds = null;
				}
				width.setEnabled(!checked);
				height.setEnabled(!checked);
			}
		});
		// The toggle starts in line with whether bounds are currently null.
		disableBoundsToggle.setChecked(CanvasView.bounds == null);
		
		TypefaceTextView positive = (TypefaceTextView)dialog.findViewById(R.id.positive_button);
		positive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = editName.getText().toString();
				int w = CanvasView.newWidth;
				int h = CanvasView.newHeight;
				// The size is set before resetCropRect, and bounds are cleared afterwards when the
				// toggle is on, so the toggle overrides the reset.
				CanvasView.width = w;
				CanvasView.height = h;
				CanvasView.resetCropRect();
				if(disableBoundsToggle.isChecked()){
					CanvasView.bounds = null;
				}
				// commit writes synchronously, so the name is saved before the listener runs.
				Main.prefs.edit().putString("PREF_PROJECT_NAME", name).commit();
				Main.projectName = name;
				Sketchbook.images.clear();
				ColorBook.populateDefaultPalette();
				// The caller's listener runs before dismissal, after every global has been
				// updated.
				listener.onClick(v);
				popup.dismiss();
			}
		});
		UIManager.setPressAction(positive);
		
		TypefaceTextView negative = (TypefaceTextView)dialog.findViewById(R.id.negative_button);
		negative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});
		UIManager.setPressAction(negative);
		
		if(view != null){
			popup.popup(activity, dialog, view);
		} else {
			popup.show();
			popup.setView(dialog);
			// The soft keyboard is kept hidden only in the non-anchored mode.
			popup.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	}
	
	/**
	 * Returns null for an acceptable name, otherwise an error message. The invalid-character check
	 * runs last, so for a name that both exists and has bad characters the character message wins.
	 */
	public static String isValid(String s){
		String message = null;
		String dir = FileManager.getProjectsPath();
		if(FileManager.directoryExists(dir, s)){
			message = s + " already exists.";
		}
		if(FileManager.containsInvalidPathCharacter(s)){
			message = s + " contains invalid characters.";
		}
		return message;
	}
	
}

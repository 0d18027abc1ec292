package com.dalvetec.design.ui;
import android.app.Activity;
import android.content.ClipData;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import com.dalvetec.design.CanvasView;
import com.dalvetec.design.DesignColorPickerDialog;
import com.dalvetec.design.GraphicsRenderer;
import com.dalvetec.design.PurchaseManager;
import com.dalvetec.design.tools.ToolManager;
import com.dalvetec.idfree.R;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.color.HSLColor;
import com.dalvetec.infinitestudio.color.PaintManager;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.tools.Eyedropper;
import com.dalvetec.infinitestudio.ui.ColorFillButton;
import com.dalvetec.infinitestudio.ui.CustomSeekBar;
import com.dalvetec.infinitestudio.ui.RadialSeek;
import com.dalvetec.infinitestudio.ui.SweepView;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.ui.UI;
import com.dalvetec.infinitestudio.ui.UIManager;
import java.io.IOException;
import org.json.JSONException;

public class SimpleUI extends UI{

	protected ViewGroup toolBar;
	protected int toolbarPosition = 0;

	protected float downBright;
	protected float downHue;
	protected float downSat;

	private ColorFillButton colorButton;
	private ImageView tools, select, eraser;
	private RadialSeek opacitySeek, sizeSeek;

	private void setupToolBar(final Activity activity, View inflated, boolean vertical) {

		final int cornerSweepSize = (int) Main.res.getDimension(R.dimen.corner_station_size);

		final SweepView colorSweep = (SweepView) activity.findViewById(R.id.color_sweep_view);

		final SweepView sizeSweep = (SweepView) activity.findViewById(R.id.size_sweep_view);

		// long press on any toolbar control starts dragging the whole toolbar
		View.OnLongClickListener dragListener = new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// The drag shadow is built from v before the toolbar's children are removed. The
				// toolbar itself travels as the drag's local state, and it stays empty for the
				// rest of the drag.
				toolBar.startDrag(ClipData.newPlainText("toolbar", "toolbar"), new View.DragShadowBuilder(v), toolBar, 0);
				toolBar.removeAllViews();
				return true;
			}

		};

		tools = (ImageView) inflated.findViewById(R.id.tool_button);
		setPressAction(tools);
		tools.setColorFilter(ThemeManager.getIconColor());
		tools.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The first tap switches from any other tool, or from erasing, to tool type 0 with
				// erase off. Only a tap while already on that brush opens the brush panel.
				if (ToolManager.getToolType() != 0) {
					ToolManager.setToolType(0);
					GraphicsRenderer.erase = false;
				} else if (GraphicsRenderer.erase) {
					GraphicsRenderer.erase = false;
				} else {
					handleBrushPanel(activity);
				}
				SimpleUI.this.update(activity);
				Main.handler.sendEmptyMessage(2);

			}
		});
		tools.setOnLongClickListener(dragListener);

		select = (ImageView) inflated.findViewById(R.id.select_button);
		setPressAction(select);
		select.setColorFilter(ThemeManager.getIconColor());
		select.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without the essentials purchase the tool type stays unchanged and only the
				// purchase dialog opens.
				if (PurchaseManager.hasEssentials()) {
					ToolManager.setToolType(4);
					SimpleUI.this.update(activity);
					Main.handler.sendEmptyMessage(2);
				} else {
					PurchaseManager.launchEssentialsDialog(activity);
				}
			}
		});
		select.setOnLongClickListener(dragListener);

		eraser = (ImageView) inflated.findViewById(R.id.eraser_button);
		// The eraser gets the press action only when the toolbar is not at position 4.
		if (toolbarPosition != 4)
			setPressAction(eraser);
		eraser.setColorFilter(ThemeManager.getInactiveColor());
		eraser.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This mirrors the tools button: the first tap switches to tool type 0 with erase
				// on. A tap while already erasing opens the brush panel.
				if (ToolManager.getToolType() != 0) {
					ToolManager.setToolType(0);
					GraphicsRenderer.erase = true;
				} else if (GraphicsRenderer.erase) {
					handleBrushPanel(activity);
				} else {
					GraphicsRenderer.erase = true;
				}
				Main.handler.sendEmptyMessage(2);
				SimpleUI.this.update(activity);
			}
		});
		eraser.setOnLongClickListener(dragListener);

		sizeSeek = (RadialSeek) inflated.findViewById(R.id.size_slider);
		sizeSeek.setColorFilter(ThemeManager.getIconColor());
		sizeSeek.setDrawText(false);
		UIManager.setSliderControl(activity, sizeSeek, new OnDisplayProgressValue() {

			@Override
			public String getDisplayValue(float value) {
				// Brush width is divided by the camera scale, so the label follows zoom. At a
				// scale of 2, a width of 20 is shown as a size of 10.
				return PaintManager.getSizeString(PaintManager.width / Camera.globalMatrix.mapRadius(1f)).toString();
			}

		}, new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				if (toolbarPosition == 4) {
					sizeSweep.setValue((float) progress / seekBar.getMax());
					sizeSweep.update(sizeSeek.previousX, sizeSeek.previousY);
					int[] loc = new int[2];
					sizeSweep.getLocationOnScreen(loc);
					CanvasView.puckX = loc[0];
					CanvasView.puckY = loc[1];
					CanvasView.changingSize = fromUser;
					Main.handler.sendEmptyMessage(2);
				}

				int[] loc = new int[2];
				sizeSeek.getLocationOnScreen(loc);
				float x = loc[0] + sizeSeek.getWidth() / 2f;
				float y = loc[1] + sizeSeek.getHeight() / 2f;

				// The puck offset is the larger of 70 and twice button_size. For example, a 48 px
				// button_size gives 96.
				float radius = 70f;
				float throwRadius = 2 * Main.res.getDimension(R.dimen.button_size);
				radius = (radius < throwRadius) ? throwRadius : radius;

				// The puck is placed beside the control depending on toolbar position: up-right
				// for 0, up-left for 1, straight up for 2, and below at a quarter of the screen
				// width for 3.
				if (toolbarPosition == 0) {
					x += radius;
					y -= radius;
				} else if (toolbarPosition == 1) {
					x -= radius;
					y -= radius;
				} else if (toolbarPosition == 3) {
					x = Camera.screen_w / 4f;
					y += radius;
				} else if (toolbarPosition == 2) {
					y -= radius;
				} else if (toolbarPosition == 4) {
					x = CanvasView.puckX;
					y = CanvasView.puckY;
				}
				CanvasView.puckX = x;
				CanvasView.puckY = y;
				PaintManager.width = progress;
				CanvasView.changingSize = fromUser;
				if (GraphicsRenderer.brush != null) {
					GraphicsRenderer.brush.updateStrict();
				}
				Main.handler.sendEmptyMessage(2);
				// The popup slider shares this listener, so its changes are mirrored into sizeSeek
				// here. The check stops sizeSeek from setting its own progress again from inside
				// its own callback.
				if (seekBar != sizeSeek) sizeSeek.setProgress(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
				sizeSeek.setScaleValue(1f);
				if (toolbarPosition == 4) {
					// The starting sweep value is the width over 100, so a width of 10 gives 0.1.
					float percentage = PaintManager.width / 100f;
					sizeSweep.setVisibility(View.VISIBLE);
					sizeSweep.setPreviousValue(percentage);
					sizeSweep.setValue(percentage);
					int[] loc = new int[2];
					sizeSeek.getLocationOnScreen(loc);
					// The scale pivot is given relative to the sweep view, so the sweep grows out
					// of the button's centre.
					int cx = cornerSweepSize - sizeSeek.getWidth() / 2;
					int cy = cornerSweepSize - sizeSeek.getHeight() / 2;

					ScaleAnimation anim = new ScaleAnimation(0, 1, 0, 1, cx, cy);
					anim.setInterpolator(new DecelerateInterpolator(2));
					anim.setDuration(40);
					sizeSweep.startAnimation(anim);
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				sizeSeek.setScaleValue(0f);
				if (toolbarPosition == 4) {
					sizeSweep.setVisibility(View.GONE);
				}
				try {
					GraphicsRenderer.brush.save();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The size flag is cleared even when saving throws, because both exceptions are
				// caught above.
				CanvasView.changingSize = false;
				Main.handler.sendEmptyMessage(2);
			}

		});
		// The size control can be dragged in only one direction: vertically for positions 0 and 1,
		// horizontally for 2 and 3, and along a sweep at 4.
		if (toolbarPosition == 0 || toolbarPosition == 1) {
			sizeSeek.setHorizontalable(false);
		} else if (toolbarPosition == 2 || toolbarPosition == 3) {
			sizeSeek.setVerticalable(false);
		} else if (toolbarPosition == 4) {
			sizeSeek.setSweepable(true, 225, .5f, 0);
		}
		// Brushes start at a width of 10 until a later update sets the real value.
		sizeSeek.setProgress(10);
		sizeSeek.setTrackColor(ThemeManager.getTrackColor());
		sizeSeek.setOnLongClickListener(dragListener);

		sizeSeek.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (toolbarPosition == 4) {
					tools.performClick();
				} else {
					CustomSeekBar slider = new CustomSeekBar(activity);
					RelativeLayout wrapper = new RelativeLayout(activity);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					wrapper.setLayoutParams(params);
					int padding = Main.res.getDimensionPixelSize(R.dimen.padding_very_large);
					wrapper.setPadding(padding, padding, padding, padding);

					wrapper.addView(slider);

					slider.setThumb(Main.res.getDrawable(R.drawable.indent));
					slider.setProgressDrawable(Main.res.getDrawable(R.drawable.progress));
					// The popup slider is laid out horizontally for positions 2 and 3 and
					// vertically otherwise, matching the drag direction of the toolbar control.
					if (toolbarPosition == 2 || toolbarPosition == 3) {
						slider.setLayoutParams(new RelativeLayout.LayoutParams(Main.res.getDimensionPixelSize(R.dimen.dialog_inner_width), Main.res
								.getDimensionPixelSize(R.dimen.button_size)));
					} else {
						slider.setLayoutParams(new RelativeLayout.LayoutParams(Main.res.getDimensionPixelSize(R.dimen.button_size), Main.res
								.getDimensionPixelSize(R.dimen.dialog_inner_width)));
					}
					int barPadding = (int) (.8f * padding);
					slider.setPadding(barPadding, barPadding, barPadding, barPadding);
					// The popup copies the toolbar control's max and current progress, so both map
					// the same value to the same width.
					slider.setMax(sizeSeek.getMax());
					UIManager.setSliderControl(activity, slider, new OnDisplayProgressValue() {

						@Override
						public String getDisplayValue(float progress) {
							return PaintManager.getSizeString(PaintManager.width / Camera.globalMatrix.mapRadius(1f)).toString();
						}

					}, sizeSeek.getOnSeekBarChangeListener());
					slider.setProgress(sizeSeek.getProgress());
					popup(activity, wrapper, v);
				}

			}

		});

		sizeSeek.setColorFilter(ThemeManager.getIconColor());

		colorButton = (ColorFillButton) inflated.findViewById(R.id.color_button);
		UIManager.setSliderControl(activity, colorButton, new OnDisplayProgressValue() {

			@Override
			public String getDisplayValue(float progress) {
				// This shows the lightness change since the touch started, in percent. Values
				// under 10 in size keep one decimal and larger ones are truncated, so 0.05 shows
				// as "+5.0" and 0.25 as "+25". A change of zero shows as "0.0" with no sign.
				float diff = (progress - downBright) * 100;
				String prefix = "";
				if (diff > 0) prefix = "+";
				if (Math.abs(diff) < 10)
					return prefix + String.format("%.1f", diff);
				else
					return prefix + (int) diff;
			}

		}, new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (toolbarPosition == 4) {
					colorSweep.setValue((float) progress / seekBar.getMax());
					colorSweep.update(colorButton.previousX, colorButton.previousY);
				}
				// Only lightness follows the slider (progress / 100). Hue and saturation stay
				// fixed at the values captured when the touch started.
				int color = HSLColor.toRGB(new float[] { downHue, downSat, progress / 100f });
				colorButton.setBackgroundColor(color);
				PaintManager.color = color;
				if (GraphicsRenderer.brush != null) {
					GraphicsRenderer.brush.updateStrict();
					Main.handler.sendEmptyMessage(2);
				}
				DesignColorPickerDialog.updateFloatingWheel();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				colorButton.setScaleValue(1);
				float[] hsl = new float[3];
				HSLColor.fromRGB(PaintManager.color, hsl);
				// Hue and saturation are only refreshed when the stored pair can no longer
				// reproduce the current color at its lightness. For black, white or gray, HSL
				// conversion loses hue and saturation, so keeping the old pair lets a drag back
				// out of black return to the earlier hue.
				if (HSLColor.toRGB(downHue, downSat, hsl[2]) != PaintManager.color) {
					downHue = hsl[0];
					downSat = hsl[1];
				}

				downBright = hsl[2];
				if (toolbarPosition == 4) {
					float percentage = downBright;
					PaintManager.color = HSLColor.toRGB(downHue, downSat, .5f);
					colorSweep.setVisibility(View.VISIBLE);
					colorSweep.setPreviousValue(percentage);
					colorSweep.setValue(percentage);
					int[] loc = new int[2];
					colorButton.getLocationOnScreen(loc);
					int cx = colorButton.getWidth() / 2;
					int cy = cornerSweepSize - colorButton.getHeight() / 2;
					ScaleAnimation anim = new ScaleAnimation(0, 1, 0, 1, cx, cy);
					anim.setInterpolator(new DecelerateInterpolator(2));
					anim.setDuration(40);
					colorSweep.startAnimation(anim);
				}
				colorButton.setPreviousColor(true);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				colorButton.setScaleValue(0);
				if (toolbarPosition == 4) {
					colorSweep.setVisibility(View.GONE);
				}
				colorButton.setPreviousColor(false);
				DesignColorPickerDialog.updateFloatingWheel();
			}

		});
		colorButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Picking a color always leaves erase mode before the color panel opens.
				if (GraphicsRenderer.erase) {
					GraphicsRenderer.erase = false;
				}
				handleColorPanel(activity, colorButton);
			}

		});
		colorButton.setOnLongClickListener(dragListener);
		// dragging out of the color button picks a color with the eyedropper
		colorButton.setOnOutListener(new RadialSeek.OnOutListener() {

			@Override
			public void onOutStarted(float x, float y) {
				colorButton.setScaleValue(1);
				if (toolbarPosition == 4) {
					colorSweep.setVisibility(View.GONE);
				}
				Point p = new Point(x, y);
				colorButton.setPreviousColor(false);

				// The eyedropper must be initialised before its first update. It stays active
				// through every move until the drag ends.
				Eyedropper.init();
				Eyedropper.update((int) p.x, (int) p.y);
				Main.handler.sendEmptyMessage(231);
				GraphicsRenderer.eyedropper = true;
				Main.handler.sendEmptyMessage(2);
			}

			@Override
			public void onOutMove(float x, float y) {
				Point p = new Point(x, y);
				Eyedropper.update((int) p.x, (int) p.y);
				Main.handler.sendEmptyMessage(231);
				GraphicsRenderer.eyedropper = true;
				Main.handler.sendEmptyMessage(2);
			}

			@Override
			public void onOutEnded() {
				colorButton.setScaleValue(0);
				Eyedropper.onUp();
				// Clearing the eyedropper flag before the redraw request keeps the eyedropper from
				// being drawn after release.
				GraphicsRenderer.eyedropper = false;
				Main.handler.sendEmptyMessage(10);
				if (GraphicsRenderer.brush != null) {
					GraphicsRenderer.brush.updateStrict();
				}
				Main.handler.sendEmptyMessage(2);
				colorButton.setPreviousColor(false);
				DesignColorPickerDialog.updateFloatingWheel();
			}

		});
		if (toolbarPosition == 4) {
			colorButton.setSweepable(true, 315, -.5f, cornerSweepSize - Main.res.getDimension(R.dimen.button_size));
		} else if (vertical) {
			colorButton.setHorizontalable(false);
		} else
			colorButton.setVerticalable(false);

		opacitySeek = (RadialSeek) inflated.findViewById(R.id.opacity_slider);
		opacitySeek.setColorFilter(ThemeManager.getIconColor());
		opacitySeek.setOnLongClickListener(dragListener);
		// Opacity runs from 0 to 255, the same range as PaintManager.alpha.
		opacitySeek.setMax(255);
		UIManager.setSliderControl(activity, opacitySeek, new OnDisplayProgressValue() {

			@Override
			public String getDisplayValue(float progress) {
				// Alpha from 0 to 255 is shown as a whole percent: 255 shows 100 and 128 shows 50.
				return "" + (int) (PaintManager.alpha / 2.55f);
			}

		}, new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int[] loc = new int[2];
				opacitySeek.getLocationOnScreen(loc);
				float x = loc[0] + opacitySeek.getWidth() / 2f;
				float y = loc[1] + opacitySeek.getHeight() / 2f;
				float radius = 70f;
				float throwRadius = 2 * Main.res.getDimension(R.dimen.button_size);
				radius = (radius < throwRadius) ? throwRadius : radius;
				if (toolbarPosition == 0) {
					x += radius;
					y -= radius;
				} else if (toolbarPosition == 1) {
					x -= radius;
					y -= radius;
				} else if (toolbarPosition == 3) {
					// At position 3 the opacity puck sits at three quarters of the screen width,
					// while the size puck sits at one quarter, so the two don't overlap.
					x = 3 * Camera.screen_w / 4f;
					y += radius;
				} else if (toolbarPosition == 2) {
					y -= radius;
				}
				CanvasView.puckX = x;
				CanvasView.puckY = y;
				PaintManager.alpha = progress;
				CanvasView.changingOpacity = fromUser;
				if (GraphicsRenderer.brush != null) {
					GraphicsRenderer.brush.updateStrict();
				}
				Main.handler.sendEmptyMessage(2);
				// The popup slider shares this listener, so its changes are mirrored into
				// opacitySeek. The check stops opacitySeek from re-setting itself.
				if (seekBar != opacitySeek) opacitySeek.setProgress(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				opacitySeek.setScaleValue(1f);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				opacitySeek.setScaleValue(0f);
				try {
					// Brush opacity is stored from 0 to 1. For example, an alpha of 128 becomes
					// about 0.502.
					GraphicsRenderer.brush.opacity = (float) PaintManager.alpha / 255;
					GraphicsRenderer.brush.save();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				CanvasView.changingOpacity = false;
				Main.handler.sendEmptyMessage(2);
			}

		});
		opacitySeek.setTrackColor(ThemeManager.getTrackColor());
		opacitySeek.setProgress(255);
		if (toolbarPosition == 0 || toolbarPosition == 1) {
			opacitySeek.setHorizontalable(false);
		} else if (toolbarPosition == 2 || toolbarPosition == 3) {
			opacitySeek.setVerticalable(false);
		}

		opacitySeek.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				CustomSeekBar slider = new CustomSeekBar(activity);
				RelativeLayout wrapper = new RelativeLayout(activity);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				wrapper.setLayoutParams(params);
				int padding = Main.res.getDimensionPixelSize(R.dimen.padding_very_large);
				wrapper.setPadding(padding, padding, padding, padding);

				wrapper.addView(slider);

				slider.setThumb(Main.res.getDrawable(R.drawable.indent));
				slider.setProgressDrawable(Main.res.getDrawable(R.drawable.progress));
				if (toolbarPosition == 2 || toolbarPosition == 3) {
					slider.setLayoutParams(new RelativeLayout.LayoutParams(Main.res.getDimensionPixelSize(R.dimen.dialog_inner_width), Main.res
							.getDimensionPixelSize(R.dimen.button_size)));
				} else {
					slider.setLayoutParams(new RelativeLayout.LayoutParams(Main.res.getDimensionPixelSize(R.dimen.button_size), Main.res
							.getDimensionPixelSize(R.dimen.dialog_inner_width)));
				}
				int barPadding = (int) (.8f * padding);
				slider.setPadding(barPadding, barPadding, barPadding, barPadding);
				slider.setMax(opacitySeek.getMax());
				UIManager.setSliderControl(activity, slider, new OnDisplayProgressValue() {

					@Override
					public String getDisplayValue(float progress) {
						return "" + (int) (PaintManager.alpha / 2.55f);
					}

				}, opacitySeek.getOnSeekBarChangeListener());
				slider.setProgress(opacitySeek.getProgress());
				popup(activity, wrapper, v);

			}

		});
		opacitySeek.setColorFilter(ThemeManager.getIconColor());

		// This runs only after every control has its listener, so the first update sees the fully
		// wired toolbar.
		update(activity);

	}

}

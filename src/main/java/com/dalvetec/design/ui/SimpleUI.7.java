package com.dalvetec.design.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.dalvetec.design.DesignColorPickerDialog;
import com.dalvetec.design.ExportManager;
import com.dalvetec.design.GraphicsRenderer;
import com.dalvetec.design.brushes.BrushPackManager;
import com.dalvetec.design.tools.ToolManager;
import com.dalvetec.idfree.R;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.color.ColorPickerView;
import com.dalvetec.infinitestudio.color.PaintManager;
import com.dalvetec.infinitestudio.sketchbook.tools.TransformFrame;
import com.dalvetec.infinitestudio.ui.ColorFillButton;
import com.dalvetec.infinitestudio.ui.CustomSeekBar;
import com.dalvetec.infinitestudio.ui.HorizontalPager;
import com.dalvetec.infinitestudio.ui.ShadowImageView;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.ui.UI;

public class SimpleUI extends UI {

	private ShadowImageView menu;

	private ImageView cancel;
	private View acceptBar;

	private ShadowImageView more;
	private ImageView tools;
	private ColorFillButton colorButton;
	private CustomSeekBar historySeek;

	private boolean showLayers;
	private View historyBar;
	/**
	 * Static, so its value is shared across instances. Cleared by the fade runner before the fade
	 * starts, which also lets a stale runner see it is no longer needed.
	 */
	public static boolean showHistoryBar;
	private Runnable historyRunner;

	protected View brushesView;
	protected View colorsView;
	protected View moreView;
	private ViewGroup layersBar;
	protected ViewGroup toolBar;
	private View topBar;

	private boolean showBars;
	/**
	 * Starts true, and while it stays true both showMenuBars and hideMenuBars return without
	 * changing anything.
	 */
	boolean bindingInterface = true;

	protected void showHistoryBar() {

		// The bar is only worth showing once there are at least five undo and redo steps combined;
		// below that the call does nothing at all.
		if (ToolManager.tool.numberOfUndos() + ToolManager.tool.numberOfRedos() < 5) {
			return;
		}

		showHistoryBar = true;

		// Drop any pending fade so that each call restarts the full two-second idle timer instead
		// of stacking several runners.
		if (historyRunner != null) {
			historySeek.removeCallbacks(historyRunner);
		}

		// A fade-out may still be running from an earlier timeout; cancel it and restore full
		// opacity so the bar shows again at once.
		Animation animation = historySeek.getAnimation();
		if (animation != null) {
			animation.cancel();
		}
		historySeek.setAlpha(1.0f);

		// Fades the history bar out once it has been idle for a while
		historyRunner = new Runnable() {
			@Override
			public void run() {
				if (showHistoryBar) {
					// While a rewind is in progress the bar stays visible. The runner is not
					// posted again, so it stays until the next call to this method.
					if (!GraphicsRenderer.rewind) {
						showHistoryBar = false;

						Animation fadeOut = new AlphaAnimation(1, 0);
						fadeOut.setDuration(800);
						fadeOut.setInterpolator(new DecelerateInterpolator(1));
						historySeek.startAnimation(fadeOut);

						Main.handler.sendEmptyMessage(10);
					}
				}
			}
		};

		// Idle for 2000 ms, then an 800 ms fade, so the bar is gone about 2.8 seconds after the
		// last call.
		historySeek.postDelayed(historyRunner, 2000);
	}

	private void handleBrushPanel(Activity activity) {
		if (brushesView == null) {
			return;
		}

		final View dialogView = brushesView;
		// A view can have only one parent, so the reused panel is detached from wherever it was
		// last shown before it is popped up again.
		ViewParent parent = dialogView.getParent();
		if (parent != null) {
			((ViewGroup) parent).removeView(dialogView);
		}

		popup(activity, dialogView, tools);
		BrushPackManager.show(activity, dialogView, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissPopup();
			}
		});

	}

	protected void handleColorPanel(Activity activity, View view) {
		// Read before any listener overwrites PaintManager.color, so the picker opens on the color
		// that was active when the panel was requested.
		int initialColor = PaintManager.color;

		if (colorsView == null) {
			return;
		}

		final View dialogView = colorsView;
		// Same detach-before-reuse rule as the brush panel.
		ViewParent parent = dialogView.getParent();
		if (parent != null) {
			((ViewGroup) parent).removeView(dialogView);
		}

		DesignColorPickerDialog.setupView(activity, activity.getLayoutInflater(), dialogView,
				new ColorPickerView.OnColorChangeListener() {
			@Override
			public void colorChanged(int color) {
				// Only the final color updates the color button. Intermediate colors while
				// dragging change the paint and brush but leave the button alone.
				PaintManager.color = color;

				colorButton.setBackgroundColor(PaintManager.color);

				if (GraphicsRenderer.brush != null) {
					GraphicsRenderer.brush.updateStrict();
					Main.handler.sendEmptyMessage(10);
				}

			}
			@Override
			public void colorChanging(int color) {
				PaintManager.color = color;
				if (GraphicsRenderer.brush != null) {
					GraphicsRenderer.brush.updateStrict();
					Main.handler.sendEmptyMessage(10);
				}

			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissPopup();
			}
		}, PaintManager.getOpaqueColor(initialColor), true);


		int size = Main.res.getDimensionPixelSize(R.dimen.button_size);
		int margin = Main.res.getDimensionPixelSize(R.dimen.margin_medium);
		RelativeLayout.LayoutParams candidateParams = new RelativeLayout.LayoutParams(size, size);
		candidateParams.setMargins(margin, 0, margin, 0);
		
		// The same eyedropper view is looked up twice, once as the click target and once as the
		// icon to tint.
		View candidateView = dialogView.findViewById(R.id.eyedropper_button);
		ImageView candidateImageView = (ImageView) dialogView.findViewById(R.id.eyedropper_button);
		SimpleElement element = getElement(180);

		bind(activity, candidateParams, candidateView, candidateImageView, element);

		popup(activity, dialogView, view);

	}

	/**
	 * The flip actions close the popup after one use. The rotate actions leave it open so several
	 * quarter turns can be applied in a row.
	 */
	public void handleTransformOptions(Activity activity, View view) {

		View paramView = view.findViewById(R.id.transform_flip_vertical_button);
		setPressAction(paramView);
		paramView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				TransformFrame.flipVertical();
				dismissPopup();
				Main.handler.sendEmptyMessage(2);
			}
		});
		ImageView imageView = (ImageView)view.findViewById(R.id.transform_flip_vertical_image);
		imageView.setColorFilter(ThemeManager.getIconColor());

		paramView = view.findViewById(R.id.transform_flip_horizontal_button);
		setPressAction(paramView);
		paramView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				TransformFrame.flipHorizontal();
				dismissPopup();
				Main.handler.sendEmptyMessage(2);
			}
		});
		imageView = (ImageView)view.findViewById(R.id.transform_flip_horizontal_image);
		imageView.setColorFilter(ThemeManager.getIconColor());


		paramView = view.findViewById(R.id.transform_rotate_ccw_button);
		setPressAction(paramView);
		paramView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				TransformFrame.rotate90CCW();
				Main.handler.sendEmptyMessage(2);
			}
		});
		imageView = (ImageView)view.findViewById(R.id.transform_rotate_ccw_image);
		imageView.setColorFilter(ThemeManager.getIconColor());


		paramView = view.findViewById(R.id.transform_rotate_cw_button);
		setPressAction(paramView);
		paramView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				TransformFrame.rotate90CW();
				Main.handler.sendEmptyMessage(2);
			}
		});
		imageView = (ImageView)view.findViewById(R.id.transform_rotate_cw_image);
		imageView.setColorFilter(ThemeManager.getIconColor());

	}
	
	private void launchExportDialog(Activity activity) {
		ExportManager.export(activity);

	}

	protected void showMoreOptions(Activity activity) {
		final View container = moreView;
		if (moreView == null) {
			return;
		}

		final ShadowImageView anchor = more;
		ViewParent parent = container.getParent();
		if (parent != null) {
			((ViewGroup) parent).removeView(container);
		}

		// The popup is shown before the buttons are bound, so binding works on views that are
		// already attached to the popup.
		popup(activity, container, anchor);

		int size = Main.res.getDimensionPixelSize(R.dimen.button_size);
		int margin = Main.res.getDimensionPixelSize(R.dimen.margin_medium);
		RelativeLayout.LayoutParams candidateParams = new RelativeLayout.LayoutParams(size, size);
		candidateParams.setMargins(margin, 0, margin, 0);

		// Shape tools
		bind(activity, candidateParams, container.findViewById(R.id.move_button),
				(ImageView) container.findViewById(R.id.move_image), getElement(116));
		bind(activity, candidateParams, container.findViewById(R.id.fill_button),
				(ImageView) container.findViewById(R.id.fill_image), getElement(101));
		bind(activity, candidateParams, container.findViewById(R.id.fill_gradient_button),
				(ImageView) container.findViewById(R.id.fill_gradient_image), getElement(105));
		bind(activity, candidateParams, container.findViewById(R.id.fill_pattern_button),
				(ImageView) container.findViewById(R.id.fill_pattern_image), getElement(106));
		bind(activity, candidateParams, container.findViewById(R.id.fill_transfer_button),
				(ImageView) container.findViewById(R.id.fill_transfer_image), getElement(107));
		bind(activity, candidateParams, container.findViewById(R.id.duplicate_button),
				(ImageView) container.findViewById(R.id.duplicate_image), getElement(114));
		bind(activity, candidateParams, container.findViewById(R.id.offset_button),
				(ImageView) container.findViewById(R.id.offset_image), getElement(115));
		bind(activity, candidateParams, container.findViewById(R.id.remove_segs_button),
				(ImageView) container.findViewById(R.id.remove_segs_image), getElement(111));
		bind(activity, candidateParams, container.findViewById(R.id.erase_objects_button),
				(ImageView) container.findViewById(R.id.erase_objects_image), getElement(112));
		bind(activity, candidateParams, container.findViewById(R.id.edit_button),
				(ImageView) container.findViewById(R.id.edit_image), getElement(113));
		bind(activity, candidateParams, container.findViewById(R.id.select_button),
				(ImageView) container.findViewById(R.id.select_image), getElement(102));
		bind(activity, candidateParams, container.findViewById(R.id.text_button),
				(ImageView) container.findViewById(R.id.text_image), getElement(103));

		// Symmetry
		bind(activity, candidateParams, container.findViewById(R.id.sym_x_button),
				(ImageView) container.findViewById(R.id.sym_x_image), getElement(120));
		bind(activity, candidateParams, container.findViewById(R.id.sym_y_button),
				(ImageView) container.findViewById(R.id.sym_y_image), getElement(121));
		bind(activity, candidateParams, container.findViewById(R.id.sym_r_button),
				(ImageView) container.findViewById(R.id.sym_r_image), getElement(122));
		bind(activity, candidateParams, container.findViewById(R.id.sym_k_button),
				(ImageView) container.findViewById(R.id.sym_k_image), getElement(123));

		// Guides
		bind(activity, candidateParams, container.findViewById(R.id.guide_lazy_button),
				(ImageView) container.findViewById(R.id.guide_lazy_image), getElement(131));
		bind(activity, candidateParams, container.findViewById(R.id.pen_button),
				(ImageView) container.findViewById(R.id.pen_image), getElement(130));

		// Drawing modes
		bind(activity, candidateParams, container.findViewById(R.id.mode_line_button),
				(ImageView) container.findViewById(R.id.mode_line_image), getElement(140));
		bind(activity, candidateParams, container.findViewById(R.id.mode_circle_button),
				(ImageView) container.findViewById(R.id.mode_circle_image), getElement(141));
		bind(activity, candidateParams, container.findViewById(R.id.mode_rect_button),
				(ImageView) container.findViewById(R.id.mode_rect_image), getElement(142));
		bind(activity, candidateParams, container.findViewById(R.id.mode_arc_button),
				(ImageView) container.findViewById(R.id.mode_arc_image), getElement(143));

		// Perspectives
		bind(activity, candidateParams, container.findViewById(R.id.perspective_one_button),
				(ImageView) container.findViewById(R.id.perspective_one_image), getElement(150));
		bind(activity, candidateParams, container.findViewById(R.id.perspective_two_button),
				(ImageView) container.findViewById(R.id.perspective_two_image), getElement(151));
		bind(activity, candidateParams, container.findViewById(R.id.perspective_three_button),
				(ImageView) container.findViewById(R.id.perspective_three_image), getElement(152));
		bind(activity, candidateParams, container.findViewById(R.id.perspective_five_button),
				(ImageView) container.findViewById(R.id.perspective_five_image), getElement(153));
		bind(activity, candidateParams, container.findViewById(R.id.perspective_iso_button),
				(ImageView) container.findViewById(R.id.perspective_iso_image), getElement(154));

		// Camera
		bind(activity, candidateParams, container.findViewById(R.id.crop_button),
				(ImageView) container.findViewById(R.id.crop_image), getElement(170));
		bind(activity, candidateParams, container.findViewById(R.id.reset_button),
				(ImageView) container.findViewById(R.id.reset_image), getElement(160));
		bind(activity, candidateParams, container.findViewById(R.id.flip_button),
				(ImageView) container.findViewById(R.id.flip_image), getElement(161));
		bind(activity, candidateParams, container.findViewById(R.id.camera_lock_button),
				(ImageView) container.findViewById(R.id.camera_lock_image), getElement(162));

		int iconColor = ThemeManager.getIconColor();
		ImageView left = (ImageView) container.findViewById(R.id.shapes_pager_hint_left);
		left.setColorFilter(iconColor);
		ImageView right = (ImageView) container.findViewById(R.id.shapes_pager_hint_right);
		right.setColorFilter(iconColor);
		HorizontalPager pager = (HorizontalPager) container.findViewById(R.id.shapes_pager);
		pager.setHintArrows(left, right);

		left = (ImageView) container.findViewById(R.id.perspectives_pager_hint_left);
		left.setColorFilter(iconColor);
		right = (ImageView) container.findViewById(R.id.perspectives_pager_hint_right);
		right.setColorFilter(iconColor);
		pager = (HorizontalPager) container.findViewById(R.id.perspectives_pager);
		pager.setHintArrows(left, right);
		
		ImageView resetIcon = (ImageView) container.findViewById(R.id.reset_image);
		// Guarded because this layout may not contain a reset image.
		if (resetIcon != null) {
			updateCameraResetIcon(resetIcon);
		}

	}
	
	/**
	 * The top bar's visibility is the only state consulted, so the other bars follow whatever the
	 * top bar shows.
	 */
	public void toggleMenuBars(Activity activity) {
		if (topBar.getVisibility() == View.VISIBLE) {
			hideMenuBars(activity, false);
		} else {
			showMenuBars(activity, false);
		}
	}

	public void showMenuBars(Activity activity, boolean ignoreToggle) {
		if (bindingInterface == true) {
			return;
		}

		// With ignoreToggle, bars come back only if hideMenuBars recorded that they were showing
		// when it hid them.
		if (ignoreToggle) {
			if (!showBars) {
				return;
			}
		}

		// Bars never appear over a visible accept bar.
		if (acceptBar.getVisibility() == View.VISIBLE) {
			return;
		}

		// The tool bar and layers bar are optional and appear only when their conditions hold. The
		// top bar, history bar and menu button always appear.
		if(useTools())toolBar.setVisibility(View.VISIBLE);
		if (showLayers) {

			layersBar.setVisibility(View.VISIBLE);
		}

		topBar.setVisibility(View.VISIBLE);
		historyBar.setVisibility(View.VISIBLE);
		// The menu button stays visible in both states; only its icon changes to show whether
		// pressing it hides or shows the bars.
		menu.setVisibility(View.VISIBLE);
		menu.setImageResource(R.drawable.menu_hide_thin);

	}

	public void hideMenuBars(Activity activity, boolean ignoreToggle) {
		if (bindingInterface == true) {
			return;
		}
		// This records the state before the already-hidden check below, so bars that were hidden
		// at this point stay hidden when showMenuBars is later called with ignoreToggle.
		if (ignoreToggle) {
			// Remember whether the bars were showing so they can be restored later
			showBars = topBar.getVisibility() == View.VISIBLE;

			if (!showBars) {
				return;
			}
		}

		// Already hidden: leave the menu icon and the other bars untouched.
		if (topBar.getVisibility() == View.GONE) {
			return;
		}

		// The bars are not hidden while the accept bar is visible.
		if (acceptBar.getVisibility() == View.VISIBLE) {
			return;
		}

		topBar.setVisibility(View.GONE);
		toolBar.setVisibility(View.GONE);

		layersBar.setVisibility(View.GONE);

		menu.setVisibility(View.VISIBLE);
		menu.setImageResource(R.drawable.menu_show_thin);
	}

}

package com.dalvetec.design.ui;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.app.Activity;
import android.graphics.Matrix;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import com.dalvetec.design.CanvasView;
import com.dalvetec.design.DesignProjectGallery;
import com.dalvetec.design.GraphicsRenderer;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.NewProjectManager;
import com.dalvetec.design.PurchaseManager;
import com.dalvetec.design.SaveManager;
import com.dalvetec.design.shapes.ShapeManager;
import com.dalvetec.design.tools.ToolManager;
import com.dalvetec.idfree.R;
import com.dalvetec.infinitestudio.CustomDialog;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.MenuOption;
import com.dalvetec.infinitestudio.ProjectZip;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.color.ColorPickerView;
import com.dalvetec.infinitestudio.color.PaintManager;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;
import com.dalvetec.infinitestudio.sketchbook.cursors.LazyFinger;
import com.dalvetec.infinitestudio.sketchbook.tools.Eyedropper;
import com.dalvetec.infinitestudio.sketchbook.tools.Hand;
import com.dalvetec.infinitestudio.ui.UI;
import java.util.ArrayList;
import java.util.List;

public class SimpleUI extends UI {

	/**
	 * Save button. Demo users only get the demo prompt. Others get a dialog offering to save in
	 * place or save as a copy.
	 */
	private class OptionsSaveElement extends SimpleElement {

		@Override
		public String getToolTip() {
			return Strings.get(R.string.save);
		}

		@Override
		public OnClickListener getOnClickListener(final Activity activity) {
			return new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (PurchaseManager.isDemoUser()) {
						PurchaseManager.promptDemo(activity);
					} else {
						dismissPopup();
						// The dialog is shown first and its options are filled in after. Each
						// option dismisses the dialog before doing its work.
						final CustomDialog d = new CustomDialog(activity);
						d.show();
						List<MenuOption> list = new ArrayList<MenuOption>();
						list.add(new MenuOption(Strings.get(R.string.save), 0, R.drawable.save_thin) {
							@Override
							public void onClicked() {
								d.dismiss();
								// Layers are stored before the project is zipped, so the zip step
								// that follows works from the current layers.
								SaveManager.saveLayers(LayersManager.getLayersCopy());
								ProjectZip.save("temp", Main.projectName);
								Main.handler.sendEmptyMessage(2);
							}
						});
						list.add(new MenuOption(Strings.get(R.string.save_copy), 0, R.drawable.save_as) {
							@Override
							public void onClicked() {
								d.dismiss();
								SaveManager.saveLayers(LayersManager.getLayersCopy());
								// With no project name yet, the copy is named from "Project".
								// getNewProjectName then derives the final name from it.
								String name = Main.projectName;
								if (name == null)
									name = "Project";
								final String newName = DesignProjectGallery.getNewProjectName(name, false);
								ProjectZip.save("temp", newName);
								// After this the copy becomes the open project. The name goes into
								// memory and into the saved preference, so later plain saves go to
								// the copy, not the original.
								Main.projectName = newName;
								Main.prefs.edit().putString("PREF_PROJECT_NAME", newName).commit();
								Main.handler.sendEmptyMessage(2);
							}
						});
						d.setOptions(list);
					}
				}
			};
		}

		@Override
		public int getResourceId() {
			return R.drawable.save_thin;
		}

		@Override
		public int getId() {
			return 202;
		}

	}

	private class OptionsOpenElement extends SimpleElement {

		@Override
		public String getToolTip() {
			return Strings.get(R.string.open);
		}

		@Override
		public OnClickListener getOnClickListener(final Activity activity) {
			return new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (PurchaseManager.isDemoUser()) {
						PurchaseManager.promptDemo(activity);
					} else {
						dismissPopup();
						Main.handler.sendEmptyMessage(207);
					}
				}
			};
		}

		@Override
		public int getResourceId() {
			return R.drawable.folder;
		}

		@Override
		public int getId() {
			return 201;
		}

	}

	private class OptionsNewElement extends SimpleElement {

		@Override
		public String getToolTip() {
			return Strings.get(R.string.new_string);
		}

		@Override
		public OnClickListener getOnClickListener(final Activity activity) {
			return new OnClickListener() {
				@Override
				public void onClick(final View v) {
					// The new-project flow does not run here. It is wrapped in a listener and
					// posted to the main handler as message 205, and the handler decides when to
					// run it.
					OnClickListener o = new OnClickListener() {
						@Override
						public void onClick(View view) {
							// The inner listener is the confirm callback. Layers, the base image
							// and both camera matrices are reset only when a new project is
							// actually chosen, not when the chooser opens.
							NewProjectManager.show(activity, v, new OnClickListener() {
								@Override
								public void onClick(View v) {
									// new wipes out all layers
									LayersManager.clear();
									LayersManager.image = null;
									Camera.globalMatrix = new Matrix();
									Camera.setMatrix(new Matrix());
								}
							});
							dismissPopup();
						}
					};
					Message message = Main.handler.obtainMessage(205);
					message.obj = o;
					Main.handler.sendMessage(message);
				}
			};
		}

		@Override
		public int getResourceId() {
			return R.drawable.add;
		}

		@Override
		public int getId() {
			return 200;
		}

	}

	private class EyedropperElement extends SimpleElement {

		@Override
		public String getToolTip() {
			return Strings.get(R.string.eyedropper);
		}

		@Override
		public boolean isElementActive() {
			return GraphicsRenderer.eyedropper;
		}

		@Override
		public OnClickListener getOnClickListener(final Activity activity) {
			return new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is reassigned on every click, including the click that turns
					// the eyedropper off. A picked colour becomes the paint colour and sends
					// messages 2 and 10.
					Eyedropper.listener = new ColorPickerView.OnColorChangeListener() {
						public void colorChanged(int color) {
							PaintManager.color = color;
							Main.handler.sendEmptyMessage(2);
							Main.handler.sendEmptyMessage(10);
						}

						public void colorChanging(int color) {
						}
					};
					// This flips the same flag that isElementActive reads, so the button's
					// highlight follows the eyedropper state.
					GraphicsRenderer.eyedropper = !GraphicsRenderer.eyedropper;
					dismissPopup();
					update(activity);
				}
			};
		}

		@Override
		public int getResourceId() {
			return R.drawable.eyedropper;
		}

		@Override
		public int getId() {
			return 180;
		}

	}

	private class EditCropElement extends SimpleElement {

		@Override
		public String getToolTip() {
			return Strings.get(R.string.crop);
		}

		@Override
		public boolean isElementActive() {
			return ToolManager.getToolType() == 15;
		}

		@Override
		public OnClickListener getOnClickListener(final Activity activity) {
			return new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The crop tool is reset whether crop is being entered or left. Tool type 15
					// toggles with the default type 0.
					ToolManager.cropTool.reset();
					if (ToolManager.getToolType() == 15)
						ToolManager.setToolType(0);
					else
						ToolManager.setToolType(15);
					// The accept bar is requested in both directions, not only when crop is
					// switched on.
					showAcceptBar(activity);
					dismissPopup();
					update(activity);
				}
			};
		}

		@Override
		public int getResourceId() {
			return R.drawable.crop;
		}

		@Override
		public int getId() {
			return 170;
		}

	}

	private class CameraLockElement extends SimpleElement {

		@Override
		public String getToolTip() {
			return Strings.get(R.string.lock);
		}

		@Override
		public boolean isElementActive() {
			return Hand.lock;
		}

		@Override
		public OnClickListener getOnClickListener(final Activity activity) {
			return new OnClickListener() {
				@Override
				public void onClick(View v) {
					Hand.lock = !Hand.lock;
					dismissPopup();
					update(activity);
				}
			};
		}

		@Override
		public int getResourceId() {
			return R.drawable.camera_lock;
		}

		@Override
		public int getId() {
			return 162;
		}

	}

	private class CameraFlipElement extends SimpleElement {

		@Override
		public String getToolTip() {
			return Strings.get(R.string.flip_canvas);
		}

		@Override
		public OnClickListener getOnClickListener(final Activity activity) {
			return new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The flip is centred on the middle of the screen.
					Point point = new Point(Camera.screen_w / 2f, Camera.screen_h / 2f);
					Camera.flip(point.x, point.y, true, new AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							// Message 2 is sent on every animation frame. Message 203 is sent once
							// more when the animated fraction reaches 1, at the end of the
							// animation.
							Main.handler.sendEmptyMessage(2);
							if (animation.getAnimatedFraction() == 1f) {
								Main.handler.sendEmptyMessage(203);
							}
						}
					});
					// Message 2 is also sent right away, so the first change appears without
					// waiting for a frame.
					Main.handler.sendEmptyMessage(2);
					dismissPopup();
					update(activity);
				}
			};
		}

		@Override
		public int getResourceId() {
			return R.drawable.flip_horizontal_thin;
		}

		@Override
		public int getId() {
			return 161;
		}

	}

	private class CameraResetElement extends SimpleElement {

		@Override
		public String getToolTip() {
			return Strings.get(R.string.reset);
		}

		@Override
		public OnClickListener getOnClickListener(final Activity activity) {
			return new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same frame messages as the flip: 2 on every update, 203 when the animation
					// finishes.
					CanvasView.center(360, new AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							Main.handler.sendEmptyMessage(2);
							if (animation.getAnimatedFraction() == 1f) {
								Main.handler.sendEmptyMessage(203);
							}
						}
					});
					Main.handler.sendEmptyMessage(2);
					dismissPopup();
					update(activity);
				}
			};
		}

		@Override
		public int getResourceId() {
			return R.drawable.camera_reset;
		}

		@Override
		public int getId() {
			return 160;
		}

	}

	private class GuideLazyElement extends SimpleElement {

		@Override
		public String getToolTip() {
			return Strings.get(R.string.guide_lazy);
		}

		@Override
		public boolean isElementActive() {
			// The button lights only while no guide type is set. If lazy finger is on and a
			// perspective guide is selected, it shows as inactive.
			return LazyFinger.active && GuideLines.type == 0;
		}

		@Override
		public OnClickListener getOnClickListener(final Activity activity) {
			return new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only the lazy-finger flag is toggled. The guide type is left as it is.
					LazyFinger.active = !LazyFinger.active;
					Main.handler.sendEmptyMessage(2);
					dismissPopup();
					update(activity);
				}
			};
		}

		/**
		 * This empty override means a long click does nothing.
		 */
		@Override
		public void handleLongClick(View v) {
		}

		@Override
		public int getResourceId() {
			return R.drawable.lazy_finger;
		}

		@Override
		public int getId() {
			return 131;
		}

	}

	/**
	 * The five perspective elements share one pattern: a purchase check, then a toggle between
	 * their own guide type and 0.
	 */
	private class PerpectiveIsoElement extends SimpleElement {

		@Override
		public String getToolTip() {
			return Strings.get(R.string.perspective_iso);
		}

		@Override
		public boolean isElementActive() {
			// Active needs both a built guide and a matching type. Setting the type alone is not
			// enough.
			return GuideLines.guide != null && GuideLines.type == 9;
		}

		@Override
		public OnClickListener getOnClickListener(final Activity activity) {
			return new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without the perspective-guide purchase, only the purchase dialog opens and
					// no state changes.
					if (PurchaseManager.hasPerspectiveGuides()) {
						// Lazy finger is switched off whenever a perspective guide is toggled, in
						// either direction, so the two are never left on together by this button.
						LazyFinger.active = false;
						if (GuideLines.type == 9)
							GuideLines.type = 0;
						else
							GuideLines.type = 9;
						// setGuide runs after the type changes so the guide is rebuilt for the new
						// type, or for type 0.
						GuideLines.setGuide();
						Main.handler.sendEmptyMessage(2);
						dismissPopup();
						update(activity);
					} else {
						PurchaseManager.launchPerspectiveGuidesDialog(activity);
					}
				}
			};
		}

		@Override
		public void handleLongClick(View v) {
		}

		@Override
		public int getResourceId() {
			return R.drawable.perspective_iso;
		}

		@Override
		public int getId() {
			return 154;
		}

	}

	private class Perpective5Element extends SimpleElement {

		@Override
		public String getToolTip() {
			return Strings.get(R.string.perspective_5);
		}

		@Override
		public boolean isElementActive() {
			return GuideLines.guide != null && GuideLines.type == 8;
		}

		@Override
		public OnClickListener getOnClickListener(final Activity activity) {
			return new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (PurchaseManager.hasPerspectiveGuides()) {
						LazyFinger.active = false;
						if (GuideLines.type == 8)
							GuideLines.type = 0;
						else
							GuideLines.type = 8;
						GuideLines.setGuide();
						Main.handler.sendEmptyMessage(2);
						dismissPopup();
						update(activity);
					} else {
						PurchaseManager.launchPerspectiveGuidesDialog(activity);
					}
				}
			};
		}

		@Override
		public void handleLongClick(View v) {
		}

		@Override
		public int getResourceId() {
			return R.drawable.perspective_5;
		}

		@Override
		public int getId() {
			return 153;
		}

	}

	private class Perpective3Element extends SimpleElement {

		@Override
		public String getToolTip() {
			return Strings.get(R.string.perspective_3);
		}

		@Override
		public boolean isElementActive() {
			return GuideLines.guide != null && GuideLines.type == 7;
		}

		@Override
		public OnClickListener getOnClickListener(final Activity activity) {
			return new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (PurchaseManager.hasPerspectiveGuides()) {
						LazyFinger.active = false;
						if (GuideLines.type == 7)
							GuideLines.type = 0;
						else
							GuideLines.type = 7;
						GuideLines.setGuide();
						Main.handler.sendEmptyMessage(2);
						dismissPopup();
						update(activity);
					} else {
						PurchaseManager.launchPerspectiveGuidesDialog(activity);
					}
				}
			};
		}

		@Override
		public void handleLongClick(View v) {
		}

		@Override
		public int getResourceId() {
			return R.drawable.perspective_3;
		}

		@Override
		public int getId() {
			return 152;
		}

	}

	private class Perpective2Element extends SimpleElement {

		@Override
		public String getToolTip() {
			return Strings.get(R.string.perspective_2);
		}

		@Override
		public boolean isElementActive() {
			return GuideLines.guide != null && GuideLines.type == 6;
		}

		@Override
		public OnClickListener getOnClickListener(final Activity activity) {
			return new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (PurchaseManager.hasPerspectiveGuides()) {
						LazyFinger.active = false;
						if (GuideLines.type == 6)
							GuideLines.type = 0;
						else
							GuideLines.type = 6;
						GuideLines.setGuide();
						Main.handler.sendEmptyMessage(2);
						dismissPopup();
						update(activity);
					} else {
						PurchaseManager.launchPerspectiveGuidesDialog(activity);
					}
				}
			};
		}

		@Override
		public void handleLongClick(View v) {
		}

		@Override
		public int getResourceId() {
			return R.drawable.perspective_2;
		}

		@Override
		public int getId() {
			return 151;
		}

	}

	private class Perpective1Element extends SimpleElement {

		@Override
		public String getToolTip() {
			return Strings.get(R.string.perspective_1);
		}

		@Override
		public boolean isElementActive() {
			return GuideLines.guide != null && GuideLines.type == 5;
		}

		@Override
		public OnClickListener getOnClickListener(final Activity activity) {
			return new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (PurchaseManager.hasPerspectiveGuides()) {
						LazyFinger.active = false;
						if (GuideLines.type == 5)
							GuideLines.type = 0;
						else
							GuideLines.type = 5;
						GuideLines.setGuide();
						Main.handler.sendEmptyMessage(2);
						dismissPopup();
						update(activity);
					} else {
						PurchaseManager.launchPerspectiveGuidesDialog(activity);
					}
				}
			};
		}

		@Override
		public void handleLongClick(View v) {
		}

		@Override
		public int getResourceId() {
			return R.drawable.perspective_1;
		}

		@Override
		public int getId() {
			return 150;
		}

	}

	/**
	 * The shape elements share one pattern: each shape type toggles with type 0 under tool type 0.
	 */
	private class ShapeArcElement extends SimpleElement {

		@Override
		public String getToolTip() {
			return Strings.get(R.string.mode_arc);
		}

		@Override
		public boolean isElementActive() {
			// Active means tool type 0 with this shape. The same shape type under another tool
			// does not count.
			return ToolManager.getToolType() == 0 && ShapeManager.type == 6;
		}

		@Override
		public OnClickListener getOnClickListener(final Activity activity) {
			return new OnClickListener() {
				@Override
				public void onClick(View v) {
					// When another tool is active, the click selects this shape instead of
					// clearing it, because isElementActive is false.
					if (isElementActive())
						ShapeManager.type = 0;
					else
						ShapeManager.type = 6;
					// Tool type 0 is set in both branches. Clearing the shape still leaves the
					// default tool selected.
					ToolManager.setToolType(0);
					LazyFinger.active = false;
					// Selecting or clearing a shape also turns lazy finger off and sets addStroke.
					GraphicsRenderer.addStroke = true;
					Main.handler.sendEmptyMessage(2);
					dismissPopup();
					update(activity);
				}
			};
		}

		@Override
		public int getResourceId() {
			return R.drawable.arc;
		}

		@Override
		public int getId() {
			return 143;
		}

	}

	private class ShapeRectElement extends SimpleElement {

		@Override
		public String getToolTip() {
			return Strings.get(R.string.mode_rectangle);
		}

		@Override
		public boolean isElementActive() {
			return ToolManager.getToolType() == 0 && ShapeManager.type == 3;
		}

		@Override
		public OnClickListener getOnClickListener(final Activity activity) {
			return new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isElementActive())
						ShapeManager.type = 0;
					else
						ShapeManager.type = 3;
					ToolManager.setToolType(0);
					LazyFinger.active = false;
					GraphicsRenderer.addStroke = true;
					Main.handler.sendEmptyMessage(2);
					dismissPopup();
					update(activity);
				}
			};
		}

		@Override
		public int getResourceId() {
			return R.drawable.rect;
		}

		@Override
		public int getId() {
			return 142;
		}

	}

	private class ShapeCircleElement extends SimpleElement {

		@Override
		public String getToolTip() {
			return Strings.get(R.string.mode_oval);
		}

		@Override
		public boolean isElementActive() {
			return ToolManager.getToolType() == 0 && ShapeManager.type == 4;
		}

		@Override
		public OnClickListener getOnClickListener(final Activity activity) {
			return new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isElementActive())
						ShapeManager.type = 0;
					else
						ShapeManager.type = 4;
					ToolManager.setToolType(0);
					LazyFinger.active = false;
					GraphicsRenderer.addStroke = true;
					Main.handler.sendEmptyMessage(2);
					dismissPopup();
					update(activity);
				}
			};
		}

		@Override
		public int getResourceId() {
			return R.drawable.shapes_circle;
		}

		@Override
		public int getId() {
			return 141;
		}

	}

	private class PenElement extends SimpleElement {

		@Override
		public String getToolTip() {
			return Strings.get(R.string.pen);
		}

		@Override
		public boolean isElementActive() {
			return ToolManager.getToolType() == 0 && ShapeManager.type == 5;
		}

		@Override
		public OnClickListener getOnClickListener(final Activity activity) {
			return new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isElementActive())
						ShapeManager.type = 0;
					else
						ShapeManager.type = 5;
					ToolManager.setToolType(0);
					LazyFinger.active = false;
					GraphicsRenderer.addStroke = true;
					Main.handler.sendEmptyMessage(2);
					dismissPopup();
					update(activity);
				}
			};
		}

		@Override
		public int getResourceId() {
			return R.drawable.quick_curve;
		}

		@Override
		public int getId() {
			return 130;
		}

	}

	private class ShapeLineElement extends SimpleElement {

		@Override
		public String getToolTip() {
			return Strings.get(R.string.mode_line);
		}

		@Override
		public boolean isElementActive() {
			return ToolManager.getToolType() == 0 && ShapeManager.type == 1;
		}

		@Override
		public OnClickListener getOnClickListener(final Activity activity) {
			return new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isElementActive())
						ShapeManager.type = 0;
					else
						ShapeManager.type = 1;
					ToolManager.setToolType(0);
					LazyFinger.active = false;
					GraphicsRenderer.addStroke = true;
					Main.handler.sendEmptyMessage(2);
					dismissPopup();
					update(activity);
				}
			};
		}

		@Override
		public int getResourceId() {
			return R.drawable.line;
		}

		@Override
		public int getId() {
			return 140;
		}

	}

}

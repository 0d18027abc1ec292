package com.dalvetec.design.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.dalvetec.design.GraphicsRenderer;
import com.dalvetec.design.Layer;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.PurchaseManager;
import com.dalvetec.design.SelectionManager;
import com.dalvetec.design.text.TextManager;
import com.dalvetec.design.tools.ToolManager;
import com.dalvetec.design.utils.TransformHelper;
import com.dalvetec.idfree.R;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.symmetry.Symmetry;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.ui.UI;
import com.dalvetec.infinitestudio.ui.UIManager;
import java.util.ArrayList;

public class SimpleUI extends UI {

	private ViewGroup adjustmentOptions;

	private abstract class MoveableElement {
		public abstract View getView(Activity activity);
		public abstract View.OnClickListener getOnClickListener(final Activity activity);

		/**
		 * For a view built elsewhere: attaches this element's click behaviour to it without
		 * creating a new view.
		 */
		public void bind(Activity activity, View v) {
			v.setOnClickListener(getOnClickListener(activity));
		}
	}

	private abstract class SimpleElement extends MoveableElement {
		/**
		 * Builds a square icon button, button_size wide and high, with margin_medium on the left
		 * and right only. The view's tag carries getId(), so the element's id stays with its view.
		 */
		public View getView(final Activity activity) {
			int buttonSize = Main.res.getDimensionPixelSize(R.dimen.button_size);
			int margin = Main.res.getDimensionPixelSize(R.dimen.margin_medium);

			final RelativeLayout.LayoutParams paramsSquare = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
			paramsSquare.setMargins(margin, 0, margin, 0);

			ImageView imageView = new ImageView(activity);
			imageView.setTag(getId());
			imageView.setColorFilter(ThemeManager.getIconColor());
			imageView.setContentDescription(getToolTip());
			UIManager.setPressAction(imageView);
			imageView.setLayoutParams(paramsSquare);
			imageView.setImageResource(getResourceId());
			// Set here as well as in bind(), so views built by getView need no separate bind call.
			imageView.setOnClickListener(getOnClickListener(activity));

			setDragListener(activity, imageView, this, getToolListener(), paramsSquare);

			return imageView;
		}

		/**
		 * Defaults to false, so elements that don't override this are never shown as active.
		 */
		protected boolean isElementActive() {
			return false;
		}

		/**
		 * Default long press does nothing; the overrides below keep that.
		 */
		protected void handleLongClick(View view) {
		}

		public abstract String getToolTip();

		public abstract int getId();

		/**
		 * Subclasses override this with their own drawable; only the default returns 0.
		 */
		public int getResourceId() {
			return 0;
		}

		/**
		 * A new listener is made on each call. It reads isElementActive at query time, so it
		 * follows later tool changes.
		 */
		public ToolListener getToolListener() {
			return new ToolListener() {
				public boolean isActive() {
					return isElementActive();
				}

				@Override
				public void onLongClick(View view) {
					handleLongClick(view);
				}
			};
		}
	}

	/**
	 * Lets the drag handling ask whether an element is active and forward long presses without
	 * knowing the element type.
	 */
	private interface ToolListener {
		boolean isActive();
		void onLongClick(View view);
	}

	private class TransformElement extends SimpleElement {
		/**
		 * Not a toggle: every click rebuilds the frame and selects tool type 1. Because
		 * isElementActive is not overridden, this button is never drawn as active.
		 */
		public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				public void onClick(View v) {
					ArrayList<Point> points = new ArrayList<Point>();
					// A non-empty selection limits the frame to the selected items. Otherwise the
					// frame covers every point of the selected layer, so a layer must be selected
					// whenever the selection is empty.
					if(!SelectionManager.isEmpty()) {
						SelectionManager.populatePoints(points);
					} else {
						LayersManager.getSelected().populatePoints(points);
					}
					// The frame is built from the collected points before the tool type changes,
					// so the transform tool starts with a frame already in place.
					TransformHelper.createFrame(points);
					ToolManager.setToolType(1);
					Main.handler.sendEmptyMessage(10);
					GraphicsRenderer.addStroke = true;
					Main.handler.sendEmptyMessage(2);
					dismissPopup();
					update(activity);
				}
			};
		}

		/**
		 * The ids shown here are all different from one another.
		 */
		public int getId() {
			return 100;
		}

		public int getResourceId() {
			return R.drawable.transform;
		}

		public String getToolTip() {
			return Strings.get(R.string.transform);
		}
	}

	private class FillElement extends SimpleElement {

		@Override
		public void handleLongClick(View view) {

		}

		public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				public void onClick(View v) {
					// Toggle rule shared by the tool buttons: clicking the active tool goes back
					// to type 0, anything else switches to this tool. The popup is closed before
					// update(), so the refreshed UI reads the new type.
					if(ToolManager.getToolType() == 11) {
						ToolManager.setToolType(0);
					} else {
						ToolManager.setToolType(11);
					}
					dismissPopup();
					update(activity);
				}
			};
		}

		public boolean isElementActive() {
			return ToolManager.getToolType() == 11;
		}

		public int getId() {
			return 101;
		}

		public String getToolTip() {
			return Strings.get(R.string.fill);
		}

		public int getResourceId() {
			return R.drawable.bucket;
		}

	}

	private class FillGradientElement extends SimpleElement {

		@Override
		public void handleLongClick(View view) {

		}

		public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				public void onClick(View v) {
					// Without the purchase, the tool type is left unchanged and only the purchase
					// dialog opens.
					if(PurchaseManager.hasGradientFills()) {
						if(ToolManager.getToolType() == 12) {
							ToolManager.setToolType(0);
						} else {
							ToolManager.setToolType(12);
							// Clearing first keeps controls from an earlier tool from piling up
							// beside the gradient controls. This requires adjustmentOptions to be
							// assigned before the click. The controls are rebuilt only when
							// switching on, not when switching off.
							adjustmentOptions.removeAllViews();
							ToolManager.gradientTool.populateControls(activity, adjustmentOptions, SimpleUI.this);
						}
						dismissPopup();
						update(activity);
					} else {
						PurchaseManager.launchGradientFillsDialog(activity);
					}
				}
			};
		}

		public boolean isElementActive() {
			return ToolManager.getToolType() == 12;
		}

		public int getId() {
			return 105;
		}

		public String getToolTip() {
			return Strings.get(R.string.gradient);
		}

		public int getResourceId() {
			return R.drawable.fill_gradient;
		}

	}

	private class FillPatternElement extends SimpleElement {

		@Override
		public void handleLongClick(View view) {

		}

		public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				public void onClick(View v) {
					if(PurchaseManager.hasPatternTools()) {
						if(ToolManager.getToolType() == 13) {
							ToolManager.setToolType(0);
						} else {
							ToolManager.setToolType(13);
							// Same rebuild as the gradient fill, here with the pattern tool's
							// controls.
							adjustmentOptions.removeAllViews();
							ToolManager.patternTool.populateControls(activity, adjustmentOptions, SimpleUI.this);
						}
						dismissPopup();
						update(activity);
					} else {
						PurchaseManager.launchPatternToolsDialog(activity);
					}
				}
			};
		}

		public boolean isElementActive() {
			return ToolManager.getToolType() == 13;
		}

		public int getId() {
			return 106;
		}

		public String getToolTip() {
			return Strings.get(R.string.pattern);
		}

		public int getResourceId() {
			return R.drawable.fill_dynamic;
		}

	}

	private class FillTransferElement extends SimpleElement {

		@Override
		public void handleLongClick(View view) {

		}

		public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				public void onClick(View v) {
					if(ToolManager.getToolType() == 14) {
						ToolManager.setToolType(0);
					} else {
						ToolManager.setToolType(14);
					}
					dismissPopup();
					update(activity);
				}
			};
		}

		public boolean isElementActive() {
			return ToolManager.getToolType() == 14;
		}

		public int getId() {
			return 107;
		}

		public String getToolTip() {
			return Strings.get(R.string.transfer);
		}

		public int getResourceId() {
			return R.drawable.fill_transfer;
		}

	}

	private class TextElement extends SimpleElement {

		@Override
		public void handleLongClick(View view) {

		}

		public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				public void onClick(View v) {
					// Unlike the toggles, this always selects type 19. A second click re-applies
					// it rather than turning it off.
					if(PurchaseManager.hasText()) {
						ToolManager.setToolType(19);
						TextManager.updateFormat();
						// Checked again after updateFormat, so the text size reset and message 232
						// only happen if the tool type is still 19 at that point.
						if(ToolManager.getToolType() == 19) {
							TextManager.textSize = 100;
							Main.handler.sendEmptyMessage(232);
						}
						Main.handler.sendEmptyMessage(2);
						update(activity);
						dismissPopup();
					} else {
						PurchaseManager.launchTextDialog(activity);
					}
				}
			};
		}

		public boolean isElementActive() {
			return ToolManager.getToolType() == 19;
		}

		public int getId() {
			return 103;
		}

		public String getToolTip() {
			return Strings.get(R.string.text);
		}

		public int getResourceId() {
			return R.drawable.text;
		}

	}

	private class SelectElement extends SimpleElement {

		@Override
		public void handleLongClick(View view) {

		}

		public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				public void onClick(View v) {
					if(ToolManager.getToolType() == 4) {
						ToolManager.setToolType(0);
					} else {
						ToolManager.setToolType(4);
					}
					update(activity);
					dismissPopup();
				}
			};
		}

		public boolean isElementActive() {
			return ToolManager.getToolType() == 4;
		}

		public int getId() {
			return 102;
		}

		public String getToolTip() {
			return Strings.get(R.string.selection);
		}

		public int getResourceId() {
			return R.drawable.selection_tools;
		}

	}

	/**
	 * Placeholder shown in place of an element that could not be loaded. Its id is 0, outside the
	 * 100–123 range the other elements use. Its tooltip is null, so the icon gets no content
	 * description.
	 */
	private class NonExistentElement extends SimpleElement {

		@Override
		public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				public void onClick(View v) {
					Toast.makeText(activity, "Error loading element", Toast.LENGTH_LONG).show();
				}
			};
		}

		public int getId() {
			return 0;
		}

		public String getToolTip() {
			return null;
		}

		public int getResourceId() {
			return R.drawable.error;
		}

	}

	private class EraseObjectsElement extends SimpleElement {

		@Override
		public void handleLongClick(View view) {

		}

		public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				public void onClick(View v) {
					if(ToolManager.getToolType() == 10) {
						ToolManager.setToolType(0);
					} else {
						ToolManager.setToolType(10);
					}
					dismissPopup();
					update(activity);
				}
			};
		}

		public boolean isElementActive() {
			return ToolManager.getToolType() == 10;
		}

		public int getId() {
			return 112;
		}

		public String getToolTip() {
			return Strings.get(R.string.remove);
		}

		public int getResourceId() {
			return R.drawable.erase_objects;
		}

	}

	private class RemoveSegmentsElement extends SimpleElement {

		@Override
		public void handleLongClick(View view) {

		}

		public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				public void onClick(View v) {
					if(ToolManager.getToolType() == 9) {
						ToolManager.setToolType(0);
					} else {
						ToolManager.setToolType(9);
					}
					dismissPopup();
					update(activity);
				}
			};
		}

		public boolean isElementActive() {
			return ToolManager.getToolType() == 9;
		}

		public int getId() {
			return 111;
		}

		public String getToolTip() {
			return Strings.get(R.string.remove_segs);
		}

		public int getResourceId() {
			return R.drawable.remove_segments;
		}

	}

	private class EditElement extends SimpleElement {

		@Override
		public void handleLongClick(View view) {

		}

		public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				public void onClick(View v) {
					if(ToolManager.getToolType() == 3) {
						ToolManager.setToolType(0);
					} else {
						ToolManager.setToolType(3);
					}
					dismissPopup();
					update(activity);
				}
			};
		}

		public boolean isElementActive() {
			return ToolManager.getToolType() == 3;
		}

		public int getId() {
			return 113;
		}

		public String getToolTip() {
			return Strings.get(R.string.enhance);
		}

		public int getResourceId() {
			return R.drawable.edit_path;
		}

	}

	private class MoveElement extends SimpleElement {

		@Override
		public void handleLongClick(View view) {

		}

		public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				public void onClick(View v) {
					if(ToolManager.getToolType() == 2) {
						ToolManager.setToolType(0);
					} else {
						ToolManager.setToolType(2);
					}
					dismissPopup();
					update(activity);
				}
			};
		}

		public boolean isElementActive() {
			return ToolManager.getToolType() == 2;
		}

		public int getId() {
			return 116;
		}

		public String getToolTip() {
			return Strings.get(R.string.move);
		}

		public int getResourceId() {
			return R.drawable.move;
		}

	}

	private class DuplicateElement extends SimpleElement {

		@Override
		public void handleLongClick(View view) {

		}

		public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				public void onClick(View v) {
					if(ToolManager.getToolType() == 7) {
						ToolManager.setToolType(0);
					} else {
						ToolManager.setToolType(7);
					}
					dismissPopup();
					update(activity);
				}
			};
		}

		public boolean isElementActive() {
			return ToolManager.getToolType() == 7;
		}

		public int getId() {
			return 114;
		}

		public String getToolTip() {
			return Strings.get(R.string.duplicate);
		}

		public int getResourceId() {
			return R.drawable.edit_duplicate;
		}

	}

	private class OffsetElement extends SimpleElement {

		@Override
		public void handleLongClick(View view) {

		}

		public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				public void onClick(View v) {
					if(ToolManager.getToolType() == 8) {
						ToolManager.setToolType(0);
					} else {
						ToolManager.setToolType(8);
					}
					dismissPopup();

					update(activity);
				}
			};
		}

		public boolean isElementActive() {
			return ToolManager.getToolType() == 8;
		}

		public int getId() {
			return 115;
		}

		public String getToolTip() {
			return Strings.get(R.string.offset);
		}

		public int getResourceId() {
			return R.drawable.offset;
		}

	}

	private class SymXElement extends SimpleElement {

		@Override
		public void handleLongClick(View view) {

		}

		public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				public void onClick(View v) {
					// The four symmetry buttons share one Symmetry type (1, 2, 4, 5), so turning
					// one on replaces whichever was on. Clicking the active one sets type 0.
					if(Symmetry.getType() == 1) {
						Symmetry.setType(0);
					} else {
						Symmetry.setType(1);
					}
					// Sent on both on and off, so the canvas is notified of every symmetry change.
					Main.handler.sendEmptyMessage(2);
					dismissPopup();
					update(activity);
				}
			};
		}

		public boolean isElementActive() {
			return Symmetry.getType() == 1;
		}

		public int getId() {
			return 120;
		}

		public String getToolTip() {
			return Strings.get(R.string.symmetry);
		}

		public int getResourceId() {
			return R.drawable.sym_x;
		}

	}

	private class SymYElement extends SimpleElement {

		@Override
		public void handleLongClick(View view) {

		}

		public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				public void onClick(View v) {
					if(Symmetry.getType() == 2) {
						Symmetry.setType(0);
					} else {
						Symmetry.setType(2);
					}
					Main.handler.sendEmptyMessage(2);
					dismissPopup();
					update(activity);
				}
			};
		}

		public boolean isElementActive() {
			return Symmetry.getType() == 2;
		}

		public int getId() {
			return 121;
		}

		/**
		 * All four symmetry buttons share the same tooltip; only the icon tells them apart.
		 */
		public String getToolTip() {
			return Strings.get(R.string.symmetry);
		}

		public int getResourceId() {
			return R.drawable.sym_y;
		}

	}

	private class SymRadialElement extends SimpleElement {

		@Override
		public void handleLongClick(View view) {

		}

		public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				public void onClick(View v) {
					if(Symmetry.getType() == 4) {
						Symmetry.setType(0);
					} else {
						Symmetry.setType(4);
					}
					Main.handler.sendEmptyMessage(2);
					dismissPopup();
					update(activity);
				}
			};
		}

		public boolean isElementActive() {
			return Symmetry.getType() == 4;
		}

		public int getId() {
			return 122;
		}

		public String getToolTip() {
			return Strings.get(R.string.symmetry);
		}

		public int getResourceId() {
			return R.drawable.sym_r;
		}
	}

	private class SymKaleidoElement extends SimpleElement {

		@Override
		public void handleLongClick(View view) {

		}

		public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				public void onClick(View v) {
					if(Symmetry.getType() == 5) {
						Symmetry.setType(0);
					} else {
						Symmetry.setType(5);
					}
					Main.handler.sendEmptyMessage(2);
					dismissPopup();
					update(activity);
				}
			};
		}

		public boolean isElementActive() {
			return Symmetry.getType() == 5;
		}

		public int getId() {
			return 123;
		}

		public String getToolTip() {
			return Strings.get(R.string.symmetry);
		}

		public int getResourceId() {
			return R.drawable.sym_k;
		}
	}

	// Counts a layer's points off the UI thread and shows the count in the given view.
	private class GetLayerPointsTask extends AsyncTask<Void, Void, Integer> {

		/**
		 * Held for the life of the task; both fields are set once in the constructor.
		 */
		private Layer layer;
		private TextView textView;

		public GetLayerPointsTask(Layer layer, TextView textView) {
			this.layer = layer;
			this.textView = textView;
		}

		/**
		 * Runs on a worker thread, so counting a large layer doesn't block the UI.
		 */
		protected Integer doInBackground(Void... params) {
			return layer.getNumberOfPoints();
		}

		@Override
		protected void onPostExecute(Integer result) {
			textView.setText(result+"");
		}

	}

}

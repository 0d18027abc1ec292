package com.dalvetec.design.ui;

import android.animation.Animator;
import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.dalvetec.design.ExportManager;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.PurchaseManager;
import com.dalvetec.design.SelectionManager;
import com.dalvetec.design.tools.ToolManager;
import com.dalvetec.idfree.R;
import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.ui.CircleDrawable;
import com.dalvetec.infinitestudio.ui.CustomSeekBar;
import com.dalvetec.infinitestudio.ui.KnobDrawable;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.ui.TileDrawable;
import com.dalvetec.infinitestudio.ui.UI;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Simple interface: slider value bubbles, a draggable quick bar saved to interface.json, the
 * crop-ratio popup, and the elements that fill them.
 */
public class SimpleUI extends UI {

    /**
     * Static and used by every slider's progress callback, so it must be set before any bar is
     * dragged.
     */
    protected static LayoutInflater inflater;
    private View acceptBar;
    private ImageView cancel;
    private LinearLayout quickBar;
    private View quickBarContainer;

    /**
     * Shared by every slider, and holds at most one value bubble at a time.
     */
    protected static ViewGroup seekPopupContainer;
    private ViewGroup hoverContainer;

    @Override
    public void setSliderControl(final Context context, final CustomSeekBar ctrl, final OnDisplayProgressValue displayProgressListener, final SeekBar.OnSeekBarChangeListener listener) {
        ctrl.setThumb(new KnobDrawable());

        // Half of 28dp on every side. At a density of 2.0 that is 56px / 2 = 28px.
        int padding = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, Main.res.getDisplayMetrics()) / 2f);
        ctrl.setPadding(padding, padding, padding, padding);

        // Registering a listener, even an empty one, makes the bar clickable.
        ctrl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        ctrl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(final SeekBar bar) {
                listener.onStopTrackingTouch(bar);
                final ViewGroup container = seekPopupContainer;
                // Bubbles are tagged with the SeekBar object itself, so each bar finds only its
                // own bubble.
                final View controller = container.findViewWithTag(bar);
                if (controller != null) {
                    // Fades the bubble from opaque to invisible over 400 ms, slow at first and
                    // then faster.
                    ValueAnimator animator = ValueAnimator.ofObject(new FloatEvaluator(), 1, 0);
                    animator.setDuration(400);
                    animator.setInterpolator(new AccelerateInterpolator(2f));
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float alpha = (Float) animation.getAnimatedValue();
                            controller.setAlpha(alpha);
                        }
                    });
                    animator.addListener(new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator animation) {
                        }
                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            container.removeView(controller);
                        }
                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }
                    });
                    animator.start();
                }
            }

            public void onStartTrackingTouch(SeekBar bar) {
                listener.onStartTrackingTouch(bar);
            }

            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                listener.onProgressChanged(bar, progress, fromUser);
                // Programmatic progress changes still reach the listener, but they never show or
                // move the bubble.
                if(fromUser) {
                    final ViewGroup container = seekPopupContainer;
                    View controller = container.findViewWithTag(bar);

                    int[] location = new int[2];
                    bar.getLocationOnScreen(location);
                    boolean create = controller == null;
                    int buttonSize = Main.res.getDimensionPixelSize(R.dimen.button_size);
                    // Centers the bubble on the thumb. With location[0]=100, thumbX=50 and
                    // buttonSize=48, x is 126.
                    int x = ((int) (location[0] + ctrl.getThumbX())) - buttonSize/2;
                    // Places the bubble above the thumb: thumb center minus half a button, minus
                    // another 1.1 buttons, then minus Camera.titleBarHeight. With location[1]=300,
                    // thumbY=20, buttonSize=48 and titleBarHeight=50 this is 300+20-24-52.8=243.2,
                    // cut to 243, giving 193.
                    int y = (int) ((int) (location[1] + ctrl.getThumbY() - buttonSize/2 - buttonSize*1.1f) - Camera.titleBarHeight);
                    // When that would land above the container's top, the bubble goes 1.1 button
                    // sizes below the thumb instead. With the numbers above, 300+20+52.8 gives
                    // 372.
                    if(y < 0) {
                        y = (int) (location[1] + ctrl.getThumbY() + buttonSize*1.1f);
                    }
                    if(create) {
                        controller = inflater.inflate(R.layout.seek_thumb_control, null);
                    }
                    // Re-tagging on every update keeps the bubble findable by the stop handler,
                    // which fades and removes it.
                    controller.setTag(bar);
                    controller.setX(x);
                    controller.setY(y);

                    TextView text = (TextView) controller.findViewById(R.id.value);
                    if(displayProgressListener != null) {
                        // The listener gets the position as a fraction from 0 to 1, not the raw
                        // progress.
                        text.setText(displayProgressListener.getDisplayValue(ctrl.getProgress() / (float)ctrl.getMax()));
                    }
                    else {
                        // With a max of 0 this is NaN, and the int casts below turn it into 0.
                        float percent = ctrl.getProgress() / (float)ctrl.getMax();
                        if(ctrl.isMiddlePivot()) {
                            // A middle-pivot bar shows a signed value from -max to max. With max
                            // 100, progress 25 shows -50, 50 shows 0 and 100 shows 100.
                            text.setText(((int)(2*(percent - 0.5) * ctrl.getMax())) + "");
                        }
                        else {
                            // Equals the raw progress, so 37 of 100 shows 37.
                            text.setText(((int)(percent * ctrl.getMax())) + "");
                        }
                    }
                    if(create) {
                        text.setBackgroundDrawable(new CircleDrawable(ThemeManager.getActiveColor()));
                        text.setTextColor(ThemeManager.getForegroundColor());
                        // Only one value bubble shows at a time. A new bubble replaces whatever
                        // another bar left in the shared container.
                        container.removeAllViews();
                        container.addView(controller);
                    }
                }
            }
        });
    }

    /**
     * Wires a button for an element. Click and long-press drag come from the element. An active
     * element gets the tile background instead of press feedback.
     */
    private void bind(Activity activity, RelativeLayout.LayoutParams params, View button, ImageView icon, SimpleElement element) {
        button.setOnClickListener(element.getOnClickListener(activity));
        setDragListener(activity, button, element, params);
        icon.setColorFilter(ThemeManager.getIconColor());
        if (element.isElementActive())
            button.setBackgroundDrawable(new TileDrawable());
        else {
            setPressAction(button);
        }
    }
    /**
     * Starts a drag only on tablets, and only when no quick-bar view carries this element's id
     * yet, so an element cannot be added twice.
     */
    private void setDragListener(final Activity activity, final View v, final SimpleElement element, final RelativeLayout.LayoutParams params) {
        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if(quickBar.findViewWithTag(element.getId()) == null && Main.res.getBoolean(R.bool.isTablet)) {
                    quickBar.setVisibility(View.VISIBLE);
                    quickBarContainer.setVisibility(View.VISIBLE);
                    Main.handler.sendEmptyMessage(2);
                    // This id tag is what the duplicate check above and the other overload's
                    // lookup match against.
                    v.setTag(element.getId());
                    v.setBackgroundResource(R.drawable.tile);
                    ClipData data = ClipData.newPlainText("name", "fill");
                    // The element travels as the drag's local state, which the drop target reads
                    // through DragEvent.getLocalState().
                    v.startDrag(data, new View.DragShadowBuilder(v), element, 0);
                    quickBar.removeView(v);
                    dismissPopup();
                }
                // Returning false leaves the long press unconsumed, unlike the other overload.
                return false;
            }
        });
    }
    private void setDragListener(final Activity activity, final View v, final SimpleElement element, final ToolListener listener, final RelativeLayout.LayoutParams params) {
        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // && binds tighter than ||, so on phones this branch is always taken and nothing
                // is ever dragged. On tablets, a view already in the quick bar with an active
                // listener hands the long press to the listener. Any other view is dragged out of
                // the bar.
                if (quickBar.findViewWithTag(v.getTag()) != null && listener != null && listener.isActive() || !Main.res.getBoolean(R.bool.isTablet)) {
                    if (listener != null && listener.isActive())
                        listener.onLongClick(view);
                } else {
                    v.setBackgroundResource(R.drawable.tile);
                    ClipData data = ClipData.newPlainText("name", "fill");
                    v.startDrag(data, new View.DragShadowBuilder(v), element, 0);
                    quickBar.removeView(v);
                    // The view is already gone from the bar in memory. A failed save is only
                    // printed, so the file can lag behind the bar until the next successful save.
                    try {
                        saveQuickBar();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Always consumes the long press, whichever branch ran.
                return true;
            }
        });
    }

    /**
     * Each ratio button stores an index in the crop tool: custom -1, 1:1 0, 4:3 1, 3:2 2, 16:9 3,
     * 5:7 4. Only the infinite button also posts message 2 to Main.handler.
     */
    protected void handleCropRatios(final Activity activity, View v) {
        View view = activity.getLayoutInflater().inflate(R.layout.options_crop_ratios, null);
        popup(activity, view, v);

        ImageView infiniteImage = (ImageView) view.findViewById(R.id.ratio_infinite_image);
        infiniteImage.setColorFilter(ThemeManager.getIconColor());
        View infiniteButton = view.findViewById(R.id.ratio_infinite_button);
        setPressAction(infiniteButton);
        infiniteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sets the flag directly rather than going through setRatio.
                ToolManager.cropTool.infinite = true;
                updateCropBar(activity);
                Main.handler.sendEmptyMessage(2);
                dismissPopup();
            }
        });

        ImageView customImage = (ImageView) view.findViewById(R.id.ratio_custom_image);
        customImage.setColorFilter(ThemeManager.getIconColor());
        View customButton = view.findViewById(R.id.ratio_custom_button);
        setPressAction(customButton);
        customButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ToolManager.cropTool.setRatio(-1);
                updateCropBar(activity);
                dismissPopup();
            }
        });

        ImageView ratio_1_1_image = (ImageView) view.findViewById(R.id.ratio_1_1_image);
        ratio_1_1_image.setColorFilter(ThemeManager.getIconColor());
        View ratio_1_1_button = view.findViewById(R.id.ratio_1_1_button);
        setPressAction(ratio_1_1_button);
        ratio_1_1_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ToolManager.cropTool.setRatio(0);
                updateCropBar(activity);
                dismissPopup();
            }
        });

        ImageView ratio_4_3_image = (ImageView) view.findViewById(R.id.ratio_4_3_image);
        ratio_4_3_image.setColorFilter(ThemeManager.getIconColor());
        View ratio_4_3_button = view.findViewById(R.id.ratio_4_3_button);
        setPressAction(ratio_4_3_button);
        ratio_4_3_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ToolManager.cropTool.setRatio(1);
                updateCropBar(activity);
                dismissPopup();
            }
        });

        ImageView ratio_3_2_image = (ImageView) view.findViewById(R.id.ratio_3_2_image);
        ratio_3_2_image.setColorFilter(ThemeManager.getIconColor());
        View ratio_3_2_button = view.findViewById(R.id.ratio_3_2_button);
        setPressAction(ratio_3_2_button);
        ratio_3_2_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ToolManager.cropTool.setRatio(2);
                updateCropBar(activity);
                dismissPopup();
            }
        });

        ImageView ratio_5_7_image = (ImageView) view.findViewById(R.id.ratio_5_7_image);
        ratio_5_7_image.setColorFilter(ThemeManager.getIconColor());
        View ratio_5_7_button = view.findViewById(R.id.ratio_5_7_button);
        setPressAction(ratio_5_7_button);
        ratio_5_7_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ToolManager.cropTool.setRatio(4);
                updateCropBar(activity);
                dismissPopup();
            }
        });

        ImageView ratio_16_9_image = (ImageView) view.findViewById(R.id.ratio_16_9_image);
        ratio_16_9_image.setColorFilter(ThemeManager.getIconColor());
        View ratio_16_9_button = view.findViewById(R.id.ratio_16_9_button);
        setPressAction(ratio_16_9_button);
        ratio_16_9_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ToolManager.cropTool.setRatio(3);
                updateCropBar(activity);
                dismissPopup();
            }
        });
    }

    /**
     * Long-press hook for the second setDragListener overload. isActive decides whether it gets
     * the press or the view is dragged instead.
     */
    private interface ToolListener {
        void onLongClick(View view);
        boolean isActive();
    }

    /**
     * Returns true when Back was consumed. An open popup is only closed. Otherwise an active tool
     * (type not 0) is cancelled and the menu bars come back. With neither, false leaves Back to
     * the activity.
     */
    public boolean back(Activity activity) {
        //Dismiss Popup windows
        if(hoverContainer != null && hoverContainer.getChildCount() > 0) {
            dismissPopup();
            return true;
        }
        else if (ToolManager.getToolType() != 0) {
            cancel.callOnClick();
        }
        else return false;

        acceptBar.setVisibility(View.GONE);
        showMenuBars(activity, false);
        Main.handler.sendEmptyMessage(2);
        update(activity);
        return true;
    }

    /**
     * Maps the ids stored in interface.json back to elements, so each case must keep the id that
     * its element's getId returns. An unknown id gives a NonExistentElement instead of null, so a
     * stale file still loads. Every call builds a new instance.
     */
    private SimpleElement getElement(int id) {
        switch (id) {
            case 170:
                return new EditCropElement();
            case 180:
                return new EyedropperElement();
            case 140:
                return new ShapeLineElement();
            case 141:
                return new ShapeCircleElement();
            case 142:
                return new ShapeRectElement();
            case 143:
                return new ShapeArcElement();
            case 130:
                return new PenElement();
            case 131:
                return new GuideLazyElement();
            case 123:
                return new SymKaleidoElement();
            case 122:
                return new SymRadialElement();
            case 121:
                return new SymYElement();
            case 120:
                return new SymXElement();
            case 116:
                return new MoveElement();
            case 115:
                return new OffsetElement();
            case 114:
                return new DuplicateElement();
            case 113:
                return new EditElement();
            case 112:
                return new EraseObjectsElement();
            case 111:
                return new RemoveSegmentsElement();
            case 102:
                return new SelectElement();
            case 107:
                return new FillTransferElement();
            case 106:
                return new FillPatternElement();
            case 105:
                return new FillGradientElement();
            case 103:
                return new TextElement();
            case 101:
                return new FillElement();
            case 100:
                return new TransformElement();
            case 200:
                return new OptionsNewElement();
            case 201:
                return new OptionsOpenElement();
            case 202:
                return new OptionsSaveElement();
            case 203:
                return new OptionsImportElement();
            case 204:
                return new OptionsShareElement();
            case 205:
                return new OptionsExportElement();
            case 210:
                return new OptionsPasteElement();
            case 150:
                return new Perpective1Element();
            case 151:
                return new Perpective2Element();
            case 152:
                return new Perpective3Element();
            case 153:
                return new Perpective5Element();
            case 154:
                return new PerpectiveIsoElement();
            case 162:
                return new CameraLockElement();
            case 161:
                return new CameraFlipElement();
            case 160:
                return new CameraResetElement();
            case 251:
                return new LayerClearElement();
            case 300:
                return new SelectAllElement();
            case 301:
                return new SelectInvertElement();
            case 302:
                return new SelectClearElement();
        }
        return new NonExistentElement();
    }

    /**
     * Overwrites interface.json in the projects folder with the current bar layout. The writer is
     * closed even when writing fails.
     */
    private void saveQuickBar() throws JSONException, IOException {
        JSONObject json = getQuickBarJSON();
        Writer writer = null;
        try {
            FileOutputStream stream = FileManager.getFileOutputStream(FileManager.getProjectsPath(), "interface.json");
            writer = new OutputStreamWriter(stream);
            writer.write(json.toString());
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Rebuilds the quick bar from interface.json. The file must hold an object whose "elements"
     * array lists element ids in bar order.
     */
    private void loadQuickBar(Activity activity) throws JSONException, IOException {
        // Clearing first keeps a reload from duplicating buttons, so a missing file leaves the bar
        // empty.
        quickBar.removeAllViews();
        BufferedReader reader = null;
        try {
            FileInputStream stream = FileManager.getFile(FileManager.getProjectsPath(), "interface.json");
            // This return skips the visibility step below, which would not fire for an empty bar
            // anyway.
            if(stream == null) return;
            reader = new BufferedReader(new InputStreamReader(stream));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators, which the parse tolerates because newlines
                // are only whitespace between JSON tokens.
                builder.append(line);
            }
            JSONTokener tokener = new JSONTokener(builder.toString());
            // A top-level value that is not an object fails this cast with a ClassCastException.
            JSONObject json = (JSONObject) tokener.nextValue();
            JSONArray array = json.getJSONArray("elements");
            for(int i = 0; i < array.length(); i++) {
                int id = array.getInt(i);
                View element = getElement(id).getView(activity);
                quickBar.addView(element);
            }
        } catch (FileNotFoundException e) {
            // no saved quick bar yet
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        // The bar is only ever shown here, never hidden, so an already visible bar stays visible
        // when the file lists no elements.
        if(quickBar.getChildCount() > 0) {
            quickBar.setVisibility(View.VISIBLE);
            quickBarContainer.setVisibility(View.VISIBLE);
        }
    }

    private class SelectAllElement extends SimpleElement {
        @Override
        public int getId() {
            // Must match the case in getElement, since saved quick bars store this number.
            return 300;
        }

        @Override
        public String getToolTip() {
            return Strings.get(R.string.select_all);
        }

        @Override
        public View.OnClickListener getOnClickListener(final Activity activity) {
            return new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismissPopup();
                    SelectionManager.selectAll();
                }
            };
        }
        @Override
        public int getResourceId() {
            return R.drawable.selection_all2;
        }
    }

    private class SelectInvertElement extends SimpleElement {
        @Override
        public int getId() {
            return 301;
        }

        @Override
        public String getToolTip() {
            return Strings.get(R.string.invert);
        }
        @Override
        public View.OnClickListener getOnClickListener(final Activity activity) {
            return new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismissPopup();
                    SelectionManager.invert();
                }
            };
        }
        @Override
        public int getResourceId() {
            return R.drawable.selection_invert3;
        }
    }

    private class SelectClearElement extends SimpleElement {
        @Override
        public int getId() {
            return 302;
        }

        @Override
        public String getToolTip() {
            return Strings.get(R.string.clear);
        }
        @Override
        public View.OnClickListener getOnClickListener(final Activity activity) {
            return new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismissPopup();
                    SelectionManager.clear();
                }
            };
        }
        @Override
        public int getResourceId() {
            return R.drawable.selection_clear2;
        }
    }

    private class LayerClearElement extends SimpleElement {
        @Override
        public int getId() {
            return 251;
        }

        @Override
        public String getToolTip() {
            return Strings.get(R.string.clear);
        }

        @Override
        public View.OnClickListener getOnClickListener(final Activity activity) {
            return new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismissPopup();
                    LayersManager.clear(LayersManager.getSelected(), true);
                    Main.handler.sendEmptyMessage(2);
                }
            };
        }

        @Override
        public int getResourceId() {
            return R.drawable.clear;
        }
    }

    private class OptionsPasteElement extends SimpleElement {

        @Override
        public int getId() {
            return 210;
        }

        @Override
        public String getToolTip() {
            return Strings.get(R.string.paste);
        }

        @Override
        public View.OnClickListener getOnClickListener(final Activity activity) {
            return new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    SelectionManager.paste();
                    SimpleUI.this.update(activity);
                    Main.handler.sendEmptyMessage(2);
                }
            };
        }

        @Override
        public int getResourceId() {
            return R.drawable.export;
        }
    }

    private class OptionsExportElement extends SimpleElement {

        @Override
        public int getId() {
            return 205;
        }

        @Override
        public String getToolTip() {
            return Strings.get(R.string.export);
        }

        @Override
        public View.OnClickListener getOnClickListener(final Activity activity) {
            return new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismissPopup();
                    launchExportDialog(activity);
                }
            };
        }

        @Override
        public int getResourceId() {
            return R.drawable.export;
        }
    }

    private class OptionsShareElement extends SimpleElement {

        @Override
        public int getId() {
            return 204;
        }

        @Override
        public String getToolTip() {
            return Strings.get(R.string.share);
        }

        @Override
        public View.OnClickListener getOnClickListener(final Activity activity) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Demo users get PurchaseManager.promptDemo instead, and the popup stays open.
                    if(!PurchaseManager.isDemoUser()) {
                        ExportManager.share(activity);
                        dismissPopup();
                    }
                    else {
                        PurchaseManager.promptDemo(activity);
                    }
                }
            };
        }

        @Override
        public int getResourceId() {
            return R.drawable.share;
        }
    }

}

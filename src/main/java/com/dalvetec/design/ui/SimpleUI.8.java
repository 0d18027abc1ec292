package com.dalvetec.design.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvetec.design.BooleanOp;
import com.dalvetec.design.GraphicsRenderer;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.PurchaseManager;
import com.dalvetec.design.Rewinder;
import com.dalvetec.design.SelectionManager;
import com.dalvetec.design.shapes.ShapeManager;
import com.dalvetec.design.text.TextManager;
import com.dalvetec.design.tools.ToolManager;
import com.dalvetec.idfree.R;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.color.PaintManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;
import com.dalvetec.infinitestudio.sketchbook.cursors.LazyFinger;
import com.dalvetec.infinitestudio.sketchbook.symmetry.Symmetry;
import com.dalvetec.infinitestudio.sketchbook.tools.Hand;
import com.dalvetec.infinitestudio.sketchbook.tools.TransformFrame;
import com.dalvetec.infinitestudio.ui.BarDrawable;
import com.dalvetec.infinitestudio.ui.ColorFillButton;
import com.dalvetec.infinitestudio.ui.CustomSeekBar;
import com.dalvetec.infinitestudio.ui.HorizontalPager;
import com.dalvetec.infinitestudio.ui.RadialSeek;
import com.dalvetec.infinitestudio.ui.RoundButton;
import com.dalvetec.infinitestudio.ui.ShadowImageView;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.ui.TileDrawable;
import com.dalvetec.infinitestudio.ui.UI;
import com.dalvetec.infinitestudio.ui.UIManager;

/**
 * Rebuilds the visibility and tint of every bar and button from the static state of the tool,
 * selection, paint and camera managers each time update runs.
 */
public class SimpleUI extends UI {

    protected int toolbarPosition = 0;

    private ImageView tools;
    private ImageView select;
    private ImageView eraser;

    private ShadowImageView layers;
    private ShadowImageView undo;
    private ShadowImageView redo;
    private ShadowImageView more;

    private RoundButton backgroundImage;
    private ColorFillButton colorButton;
    private RadialSeek sizeSeek;
    private RadialSeek opacitySeek;
    private ViewGroup adjustmentOptions;
    private LinearLayout quickBar;
    private ViewGroup hintBar;

    //Horizontal tray that allows user to scrub through history
    private CustomSeekBar historySeek;
    /**
     * Static, so the setting is shared by every instance.
     */
    public static boolean showHistoryBar;

    private ViewGroup layersBar;
    private View acceptBar;
    private View bottomAcceptBar;
    private ImageView accept;
    private ImageView cancel;
    private View cropRatiosBar;
    private ImageView cropLock;
    private View topBar;
    protected ViewGroup toolBar;
    private View fontBar;
    private View quickBarContainer;
    /**
     * Static, so every instance shows and hides the same container.
     */
    protected static ViewGroup floatContainer;

    protected ViewGroup mainContainerBottom;
    private View toolsTransform;
    private ImageView transformFree;
    private ImageView transformScale;
    private ImageView transformRotate;
    private ImageView transformDistort;

    private View toolsAlign;

    private View toolsText;
    private ImageView textFormatHorizontal;
    private ImageView textFormatPath;
    private ImageView textFormatCircle;
    private ImageView textFormatVertical;

    private View toolsCombine;
    private ImageView booleanCombine;
    private ImageView booleanUnion;
    private ImageView booleanIntersect;
    private ImageView booleanSubtract;
    private ImageView booleanSubtractReverse;
    private ImageView booleanDifference;
    private ImageView booleanCut;

    private View toolsSpacing;

    private ViewGroup toolsEdit;

    private View toolsSimplify;
    private CustomSeekBar simplifySeek;
    private TextView simplifyText;

    private Bitmap checkeredBitmap;

    boolean bindingInterface = true;

    @Override
    public void update(Activity context) {
        // While bindingInterface is true, update does nothing, so none of the view fields below
        // are touched.
        if(bindingInterface) return;

        layers.setVisibility(View.VISIBLE);
        more.setVisibility(View.VISIBLE);

        // Without a visible background, the checkered bitmap over white stands in for
        // transparency.
        if (GraphicsRenderer.backgroundVisible) {
            backgroundImage.setImageBitmap(null);
            backgroundImage.setBackgroundColor(GraphicsRenderer.background);
        } else {
            backgroundImage.setImageBitmap(checkeredBitmap);
            backgroundImage.setBackgroundColor(Color.WHITE);
        }

        // The thin layers icon marks that the layers bar is open.
        if(layersBar.getVisibility() == View.GONE) {
            layers.setImageResource(R.drawable.simple_layers);
        } else {
            layers.setImageResource(R.drawable.simple_layers_thin);
        }

        // INVISIBLE rather than GONE keeps the button's space, so the neighbouring buttons do not
        // shift when history runs out.
        if(!ToolManager.tool.hasUndos()) {
            undo.setVisibility(View.INVISIBLE);
        } else {
            undo.setVisibility(View.VISIBLE);
        }
        if(!ToolManager.tool.hasRedos()) {
            redo.setVisibility(View.INVISIBLE);
        } else {
            redo.setVisibility(View.VISIBLE);
        }

        int toolType = ToolManager.getToolType();
        // Selection options appear only while the accept bar is hidden. The layout is inflated
        // once, when the container is empty, but the options are rebound on every update.
        if((toolType == 4 || !SelectionManager.isEmpty() || toolType == 2) && acceptBar.getVisibility() != View.VISIBLE) {
            if(mainContainerBottom.getChildCount() == 0) {
                View test = context.getLayoutInflater().inflate(R.layout.tools_selection, null);
                test.setBackgroundDrawable(new BarDrawable(test));
                mainContainerBottom.addView(test);

                HorizontalPager pager = (HorizontalPager) test.findViewById(R.id.selection_pager);
                ImageView left = (ImageView) test.findViewById(R.id.selection_pager_hint_left);
                left.setColorFilter(ThemeManager.getIconColor());
                ImageView right = (ImageView) test.findViewById(R.id.selection_pager_hint_right);
                right.setColorFilter(ThemeManager.getIconColor());
                pager.setHintArrows(left, right);
            }
            bindSelectionOptions(context, mainContainerBottom);
        } else {
            mainContainerBottom.removeAllViews();
        }

        if(showHistoryBar) {
            // The bar is rebuilt only when it goes from hidden to shown. While it stays visible,
            // later updates leave its max and progress alone, so a scrub in progress is not reset.
            if(historySeek.getVisibility() == View.INVISIBLE) {
                setupHistoryBar(context);
            }
            historySeek.setVisibility(View.VISIBLE);
        } else {
            historySeek.setVisibility(View.INVISIBLE);
        }

        // The main tool bar shows only when the current tool has no bar of its own and the top bar
        // is visible.
        if(useTools() && topBar.getVisibility() == View.VISIBLE) {
            toolBar.setVisibility(View.VISIBLE);
        } else {
            toolBar.setVisibility(View.GONE);
        }

        if(toolType == 1 ||
                toolType == 16 ||
                toolType == 17 ||
                toolType == 18 ||
                toolType == 19 ||
                toolType == 12 ||
                toolType == 5 ||
                toolType == 13 ||
                toolType == 15 ||
                toolType == 22 ||
                ToolManager.tool.editObject != null) {
            // showAcceptBar sets the accept bar visible and then calls update again. This
            // visibility check is what stops that call from recursing without end, so it must
            // stay.
            if(acceptBar.getVisibility() != View.VISIBLE) {
                showAcceptBar(context);
            }
        } else {
            acceptBar.setVisibility(View.GONE);
        }

        // This runs after the accept-bar logic above, so accept and cancel always follow the
        // accept bar's final visibility in this pass.
        if(acceptBar.getVisibility() == View.VISIBLE) {
            bottomAcceptBar.setVisibility(View.VISIBLE);
            accept.setVisibility(View.VISIBLE);
            cancel.setVisibility(View.VISIBLE);
        } else {
            accept.setVisibility(View.GONE);
            cancel.setVisibility(View.GONE);
            bottomAcceptBar.setVisibility(View.GONE);
        }

        if(toolType == 15) {
            cropRatiosBar.setVisibility(View.VISIBLE);
            updateCropBar(context);
        } else {
            cropRatiosBar.setVisibility(View.GONE);
        }

        // Without the essentials purchase, these buttons stay shown but are dimmed to half
        // opacity.
        if(!PurchaseManager.hasEssentials()) {
            layers.setAlpha(0.5f);
            more.setAlpha(0.5f);
        } else {
            layers.setAlpha(1.0f);
            more.setAlpha(1.0f);
        }

        if(toolType == 1) {
            toolsTransform.setVisibility(View.VISIBLE);
            // Any mode other than 0, 1 or 2 highlights distort.
            if(TransformFrame.mode == 0) {
                transformFree.setColorFilter(ThemeManager.getActiveColor());
                transformScale.setColorFilter(ThemeManager.getInactiveColor());
                transformRotate.setColorFilter(ThemeManager.getInactiveColor());
                transformDistort.setColorFilter(ThemeManager.getInactiveColor());
            } else if(TransformFrame.mode == 1) {
                transformScale.setColorFilter(ThemeManager.getActiveColor());
                transformFree.setColorFilter(ThemeManager.getInactiveColor());
                transformRotate.setColorFilter(ThemeManager.getInactiveColor());
                transformDistort.setColorFilter(ThemeManager.getInactiveColor());
            } else if(TransformFrame.mode == 2) {
                transformRotate.setColorFilter(ThemeManager.getActiveColor());
                transformFree.setColorFilter(ThemeManager.getInactiveColor());
                transformScale.setColorFilter(ThemeManager.getInactiveColor());
                transformDistort.setColorFilter(ThemeManager.getInactiveColor());
            } else {
                transformDistort.setColorFilter(ThemeManager.getActiveColor());
                transformFree.setColorFilter(ThemeManager.getInactiveColor());
                transformScale.setColorFilter(ThemeManager.getInactiveColor());
                transformRotate.setColorFilter(ThemeManager.getInactiveColor());
            }
        } else {
            toolsTransform.setVisibility(View.GONE);
        }

        if(toolType == 16) {
            toolsAlign.setVisibility(View.VISIBLE);
        } else {
            toolsAlign.setVisibility(View.GONE);
        }

        if(toolType == 17) {
            toolsSpacing.setVisibility(View.VISIBLE);
        } else {
            toolsSpacing.setVisibility(View.GONE);
        }

        if(toolType == 18) {
            toolsCombine.setVisibility(View.VISIBLE);
            booleanCombine.setColorFilter(ThemeManager.getInactiveColor());
            booleanUnion.setColorFilter(ThemeManager.getInactiveColor());
            booleanIntersect.setColorFilter(ThemeManager.getInactiveColor());
            booleanSubtract.setColorFilter(ThemeManager.getInactiveColor());
            booleanSubtractReverse.setColorFilter(ThemeManager.getInactiveColor());
            booleanDifference.setColorFilter(ThemeManager.getInactiveColor());
            booleanCut.setColorFilter(ThemeManager.getInactiveColor());
            // Every boolean button is dimmed first, then one is lit. A type outside 0 to 6 leaves
            // all of them dimmed.
            if(BooleanOp.type == 0) {
                booleanCombine.setColorFilter(ThemeManager.getActiveColor());
            } else if(BooleanOp.type == 1) {
                booleanUnion.setColorFilter(ThemeManager.getActiveColor());
            } else if(BooleanOp.type == 2) {
                booleanIntersect.setColorFilter(ThemeManager.getActiveColor());
            } else if(BooleanOp.type == 3) {
                booleanSubtract.setColorFilter(ThemeManager.getActiveColor());
            } else if(BooleanOp.type == 4) {
                booleanSubtractReverse.setColorFilter(ThemeManager.getActiveColor());
            } else if(BooleanOp.type == 5) {
                booleanDifference.setColorFilter(ThemeManager.getActiveColor());
            } else if(BooleanOp.type == 6) {
                booleanCut.setColorFilter(ThemeManager.getActiveColor());
            }
        } else {
            toolsCombine.setVisibility(View.GONE);
        }

        if(toolType == 19) {
            toolsText.setVisibility(View.VISIBLE);
            fontBar.setVisibility(View.VISIBLE);
            textFormatHorizontal.setColorFilter(ThemeManager.getInactiveColor());
            textFormatCircle.setColorFilter(ThemeManager.getInactiveColor());
            textFormatPath.setColorFilter(ThemeManager.getInactiveColor());
            textFormatVertical.setColorFilter(ThemeManager.getInactiveColor());
            // Format types map as 0 horizontal, 1 vertical, 2 circle and 3 path.
            if(TextManager.formatType == 0) {
                textFormatHorizontal.setColorFilter(ThemeManager.getActiveColor());
            } else if(TextManager.formatType == 2) {
                textFormatCircle.setColorFilter(ThemeManager.getActiveColor());
            } else if(TextManager.formatType == 3) {
                textFormatPath.setColorFilter(ThemeManager.getActiveColor());
            } else if(TextManager.formatType == 1) {
                textFormatVertical.setColorFilter(ThemeManager.getActiveColor());
            }
        } else {
            toolsText.setVisibility(View.GONE);
            fontBar.setVisibility(View.GONE);
        }

        if(toolType == 21) {
            if(ToolManager.tool.editObject != null) {
                toolsSimplify.setVisibility(View.VISIBLE);
                // The seek bar holds the amount in tenths, and the cast truncates. For example, an
                // amount of 2.57 becomes progress 25.
                simplifySeek.setProgress((int) (ToolManager.simplifyTool.amount*10));
                ToolManager.simplifyTool.updateText(simplifyText);
            }
        } else {
            toolsSimplify.setVisibility(View.GONE);
        }

        // Edit controls are hidden for tool types 21 and 1, and whenever there is no object being
        // edited.
        if(toolType == 21 || toolType == 1 || ToolManager.tool.editObject == null) {
            toolsEdit.setVisibility(View.GONE);
        } else {
            toolsEdit.setVisibility(View.VISIBLE);
        }

        // The colour, size and opacity controls are updated only when the opacity seek exists.
        // sizeSeek receives the width truncated to an int.
        if(opacitySeek != null) {
            colorButton.setBackgroundColor(PaintManager.color);
            sizeSeek.setProgress((int) PaintManager.width);
            opacitySeek.setProgress(PaintManager.alpha);
            if (ToolManager.getToolType() == 4) {
                colorButton.setDrawable(null);
                colorButton.setBackgroundColor(PaintManager.color);
                tools.setColorFilter(ThemeManager.getInactiveColor());
                select.setColorFilter(ThemeManager.getActiveColor());
                eraser.setColorFilter(ThemeManager.getInactiveColor());
            } else if (GraphicsRenderer.erase) {
                colorButton.setDrawable(Main.res.getDrawable(R.drawable.paint_erase));
                // In toolbar position 4, the tools button stands for whichever of pen or eraser is
                // active and always gets the active tint. The eraser button shows the other icon.
                // The select tint is not changed in this layout.
                if (toolbarPosition == 4) {
                    tools.setColorFilter(ThemeManager.getActiveColor());
                    eraser.setColorFilter(ThemeManager.getInactiveColor());

                    tools.setImageResource(R.drawable.brush_erase);
                    eraser.setImageResource(R.drawable.pen);
                } else {
                    tools.setColorFilter(ThemeManager.getInactiveColor());
                    select.setColorFilter(ThemeManager.getInactiveColor());
                    eraser.setColorFilter(ThemeManager.getActiveColor());
                }
            } else {
                colorButton.setDrawable(null);
                colorButton.setBackgroundColor(PaintManager.color);
                if (toolbarPosition == 4) {
                    tools.setColorFilter(ThemeManager.getActiveColor());
                    eraser.setColorFilter(ThemeManager.getInactiveColor());

                    tools.setImageResource(R.drawable.pen);
                    eraser.setImageResource(R.drawable.brush_erase);
                } else {
                    tools.setColorFilter(ThemeManager.getActiveColor());
                    select.setColorFilter(ThemeManager.getInactiveColor());
                    eraser.setColorFilter(ThemeManager.getInactiveColor());
                }
            }
        }

        if(toolType == 12 ||
                toolType == 13 ||
                toolType == 5) {
            adjustmentOptions.setVisibility(View.VISIBLE);
        } else {
            adjustmentOptions.setVisibility(View.GONE);
        }

        // An empty quick bar hides its container as well, so no empty strip is left on screen.
        if(quickBar.getChildCount() == 0) {
            quickBar.setVisibility(View.GONE);
            quickBarContainer.setVisibility(View.GONE);
        } else {
            quickBar.setVisibility(View.VISIBLE);
            quickBarContainer.setVisibility(View.VISIBLE);
        }

        // The floating container shows only while both the tool bar and the colour button are
        // visible.
        if(toolBar != null && colorButton != null &&
                toolBar.getVisibility() == View.VISIBLE &&
                colorButton.getVisibility() == View.VISIBLE) {
            floatContainer.setVisibility(View.VISIBLE);
        } else {
            floatContainer.setVisibility(View.GONE);
        }

        LayersManager.rotateThumbs();

        updateHints(context);
    }

    private void populateEditBar(Activity context) {
        if(ToolManager.tool.editObject != null) {
            // The bar is cleared first, so repeated calls replace the edit controls instead of
            // appending to them.
            toolsEdit.removeAllViews();
            ToolManager.tool.editObject.populateEditBar(context, toolsEdit, this);
        }
    }

    protected void updateHints(Activity context) {
        // The clipboard hint shows whenever a paste is possible, regardless of the tool.
        updateHint(context, SelectionManager.canPaste(), 210, R.drawable.clipboard);
        int toolType = ToolManager.getToolType();
        updateHint(context, toolType == 11, 101, R.drawable.bucket);
        updateHint(context, toolType == 14, 107, R.drawable.fill_transfer);
        updateHint(context, toolType == 10, 112, R.drawable.erase_objects);
        updateHint(context, toolType == 9, 111, R.drawable.remove_segments);
        updateHint(context, toolType == 3 || ToolManager.tool.editObject != null, 113, R.drawable.edit_path);
        updateHint(context, toolType == 2, 116, R.drawable.move);
        updateHint(context, toolType == 7, 114, R.drawable.edit_duplicate);
        updateHint(context, toolType == 8, 115, R.drawable.offset);

        updateHint(context, LazyFinger.active, 131, R.drawable.lazy_finger);

        updateHint(context, Symmetry.getType() == 2, 121, R.drawable.sym_y);
        updateHint(context, Symmetry.getType() == 1, 120, R.drawable.sym_x);
        updateHint(context, Symmetry.getType() == 4, 122, R.drawable.sym_r);
        updateHint(context, Symmetry.getType() == 5, 123, R.drawable.sym_k);

        updateHint(context, toolType == 0 &&
                ShapeManager.type == 1, 140, R.drawable.line);
        updateHint(context, toolType == 0 &&
                ShapeManager.type == 4, 141, R.drawable.shapes_circle);
        updateHint(context, toolType == 0 &&
                ShapeManager.type == 3, 142, R.drawable.rect);
        updateHint(context, toolType == 0 &&
                ShapeManager.type == 5, 130, R.drawable.quick_curve);
        updateHint(context, toolType == 0 &&
                ShapeManager.type == 6, 143, R.drawable.arc);

        updateHint(context, GuideLines.guide != null && GuideLines.type == 5, 150, R.drawable.perspective_1);
        updateHint(context, GuideLines.guide != null && GuideLines.type == 6, 151, R.drawable.perspective_2);
        updateHint(context, GuideLines.guide != null && GuideLines.type == 7, 152, R.drawable.perspective_3);
        updateHint(context, GuideLines.guide != null && GuideLines.type == 8, 153, R.drawable.perspective_5);
        updateHint(context, GuideLines.guide != null && GuideLines.type == 9, 154, R.drawable.perspective_iso);

        updateHint(context, Hand.lock, 162, R.drawable.camera_lock);

        updateHint(context, GraphicsRenderer.eyedropper, 180, R.drawable.eyedropper);

        updateCameraResetIcon();
    }

    /**
     * Rotate the icon to show the global rotation and camera rotation/flipping
     */
    public void updateCameraResetIcon() {
        // Tag 160 is looked up only in the quick bar. Outside it, the icon is not rotated.
        ImageView hint = (ImageView) quickBar.findViewWithTag(160);
        if( hint != null) {
            updateCameraResetIcon(hint);
        }
    }

    private void updateCameraResetIcon(View view) {
        float rotation = Camera.getGlobalRotation();
        // When the global view is flipped, the global rotation is mirrored before the camera's own
        // rotation is added. For example, global 30 flipped gives -210, and camera rotation 15
        // gives a final -195.
        if(Camera.isGlobalFlipped()) rotation = -(rotation + 180);
        view.setRotation(rotation + Camera.getRotation());
    }

    /**
     * Highlights a hint icon in the quick bar.  If the quick bar doesn't hold it,
     * the icon is added to or removed from the hint bar instead
     */
    protected void updateHint(Activity context, boolean show, int id, int resource) {
        // Icons already in the quick bar are only re-tinted, never added or removed. Icons not
        // there live in the hint bar, created when shown and removed when hidden. The int id is
        // boxed as the view tag, and findViewWithTag matches it by equals.
        if(show) {
            ImageView hint = (ImageView) quickBar.findViewWithTag(id);

            if(hint == null) {
                //Check the hint bar instead
                hint = (ImageView) hintBar.findViewWithTag(id);
                // A hint is created only once per id, so repeated updates with show true do not
                // add duplicates.
                if(hint == null) {
                    hint = new ImageView(context);
                    hint.setImageResource(resource);
                    hint.setColorFilter(Color.WHITE);
                    hint.setTag(id);
                    hint.setBackgroundDrawable(new TileDrawable());

                    int buttonSize = (int) context.getResources().getDimension(R.dimen.button_size);
                    int margin = (int) context.getResources().getDimension(R.dimen.margin_small);
                    LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(buttonSize, buttonSize);
                    llparams.setMargins(margin, margin, margin, margin);

                    // The click action comes from the element registered under the same id as the
                    // tag.
                    hint.setOnClickListener(getElement(id).getOnClickListener(context));

                    hintBar.addView(hint, llparams);
                }
            } else {
                hint.setColorFilter(ThemeManager.getHighlightColor());
            }
        } else {
            ImageView hint = (ImageView) quickBar.findViewWithTag(id);
            if(hint == null) {
                hint = (ImageView) hintBar.findViewWithTag(id);
                if(hint != null) {
                    hintBar.removeView(hint);
                }
            } else {
                hint.setColorFilter(ThemeManager.getIconColor());
            }
        }
    }

    /**
     * True only for tools that have no bar of their own and no object being edited. These are the
     * cases where the main tool bar may show.
     */
    private boolean useTools() {
        int toolType = ToolManager.getToolType();
        return !(
                toolType == 1 ||
                        toolType == 19 ||
                        toolType == 12 ||
                        toolType == 13 ||
                        toolType == 5 ||
                        toolType == 3 ||
                        toolType == 7 ||
                        toolType == 9 ||
                        toolType == 10 ||
                        toolType == 14 ||
                        toolType == 15 ||
                        toolType == 2 ||
                        toolType == 16 ||
                        toolType == 17 ||
                        toolType == 18 ||
                        toolType == 21 ||
                        ToolManager.tool.editObject != null
        );
    }

    /**
     * Set the crop bar textviews to the current settings
     */
    private void updateCropBar(Activity context) {
        ((TextView) context.findViewById(R.id.crop_ratio_text)).setText(ToolManager.cropTool.getRatioString());
        // Width and height are shown truncated to whole numbers and cannot be edited while the
        // crop is infinite.
        TextView widthText = ((TextView) context.findViewById(R.id.crop_size_width_text));
        widthText.setText(((int) ToolManager.cropTool.getWidth())+"");
        TextView heightText = ((TextView) context.findViewById(R.id.crop_size_height_text));
        heightText.setText(((int) ToolManager.cropTool.getHeight())+"");
        widthText.setEnabled(!ToolManager.cropTool.infinite);
        heightText.setEnabled(!ToolManager.cropTool.infinite);
        if(ToolManager.cropTool.isLocked()) {
            cropLock.setColorFilter(ThemeManager.getActiveColor());
        } else {
            cropLock.setColorFilter(ThemeManager.getInactiveColor());
        }
    }

    /**
     * Shows the accept bar (cancel and accept buttons) and hides the layers bar and tool bar
     */
    protected void showAcceptBar(Activity context) {
        // This has to be set before update is called below. Otherwise update's accept-bar check
        // would call showAcceptBar again and recurse.
        acceptBar.setVisibility(View.VISIBLE);
        layersBar.setVisibility(View.GONE);
        toolBar.setVisibility(View.GONE);
        populateEditBar(context);
        update(context);
    }

    /**
     * Updates the history seek bar with the correct values
     */
    private void setupHistoryBar(Activity context) {
        // The seek range spans the whole history and the thumb starts at the present. For example,
        // 3 undos and 2 redos give max 5 and progress 3.
        int redos = ToolManager.tool.numberOfRedos();
        int undos = ToolManager.tool.numberOfUndos();
        Rewinder.reset(undos);
        historySeek.setMax(redos+undos);
        historySeek.setProgress(undos);
        UIManager.setSliderControl(context, historySeek, null, new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only touch-driven changes rewind. The setProgress calls in setupHistoryBar
                // report fromUser false, so they never move the Rewinder.
                if(fromUser) {
                    Rewinder.update(progress);
                    GraphicsRenderer.rewind = true;
                    Main.handler.sendEmptyMessage(2);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                GraphicsRenderer.rewind = true;
                Main.handler.sendEmptyMessage(2);
                showHistoryBar();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Rewind is cleared before update runs, so the refresh and the thumb redraw below
                // see the final state. Message 234 follows after a 3000 ms delay.
                GraphicsRenderer.rewind = false;
                update(context);
                Main.handler.sendEmptyMessage(2);
                showHistoryBar();
                LayersManager.getSelected().refreshThumb();
                Main.handler.sendEmptyMessageDelayed(234, 3000L);
            }
        });
    }

}

/*
 * Drives the brush picker panel. show wires the favorite, add and settings buttons, builds one tab
 * view per brush folder when needed, and aligns the selected folder with the renderer's current
 * brush type. All state is static and shared between calls, so show must run before any click
 * handler or refreshPresets, since those read activity, packs, brushes and brushPresets. A folder
 * click updates selected, then refreshPresets swaps the preset list, recolors the old and new tabs
 * and pushes that folder's selected brush into GraphicsRenderer. BrushAdapter renders one folder's
 * brushes as rows, and a row click sets the folder selection and the renderer brush directly.
 */
package com.dalvetec.design.brushes;

import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetec.design.GraphicsRenderer;
import com.dalvetec.design.brushes.brushfolders.ArtisticFolder;
import com.dalvetec.design.brushes.brushfolders.Brush;
import com.dalvetec.design.brushes.brushfolders.BrushFolder;
import com.dalvetec.design.brushes.brushfolders.BrushHistory;
import com.dalvetec.design.brushes.brushfolders.DashFolder;
import com.dalvetec.design.brushes.brushfolders.InkFolder;
import com.dalvetec.design.brushes.brushfolders.SketchFolder;
import com.dalvetec.design.brushes.brushfolders.TechnoFolder;
import com.dalvetec.idfree.R;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.color.ColorUtils;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.ui.UIManager;

import java.io.IOException;

import org.json.JSONException;

public class BrushPackManager {

    /**
     * Callback passed to show. The add button invokes it, refreshPresets hands it to the folder's
     * refreshView, and adapter rows call it with a null view after a brush is picked.
     */
    private static View.OnClickListener listener;
    private static Activity activity;

    private static ViewGroup brushes;
    private static ViewGroup brushPresets;
    private static ViewGroup brushSettings;
    private static ImageView newBrush;

    /**
     * Built once per rebuild in show. The index of a folder here equals the index of its tab
     * inside brushes, which refreshPresets relies on when it calls getChildAt(selected). Only
     * packs[0] is saved after a favorite toggle.
     */
    private static BrushFolder[] packs;
    /**
     * Index into both packs and brushes of the folder currently shown; prevSelected is the tab
     * still drawn as highlighted, so refreshPresets knows which one to un-highlight.
     */
    private static int selected = 0;
    private static int prevSelected = 0;

    private static float offset;

    public static void show(Activity activity, View brushSelect, View.OnClickListener listener) {
        BrushPackManager.activity = activity;
        offset = activity.getResources().getDimension(R.dimen.button_size);
        BrushPackManager.listener = listener;

        final ImageView favorites = (ImageView) brushSelect.findViewById(R.id.brush_favorite);
        favorites.setColorFilter(ThemeManager.getIconColor());
        UIManager.setPressAction(favorites);
        // Toggles the selected brush in BrushHistory: remove it if present, otherwise add
        // brush.getBrush(). The list and icon are then redrawn and packs[0] is saved; save
        // failures are printed and otherwise ignored.
        favorites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Brush brush = packs[selected].getSelectedBrush();
                if (brush != null) {
                    if (BrushHistory.has(brush)) {
                        BrushHistory.remove(brush);
                    } else {
                        BrushHistory.add(brush.getBrush());
                    }
                }

                refreshPresets(true);
                updateFavoritesIcon(favorites);

                try {
                    packs[0].save();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        });

        ImageView add = (ImageView) brushSelect.findViewById(R.id.brush_add);
        add.setColorFilter(ThemeManager.getIconColor());
        UIManager.setPressAction(add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(BrushPackManager.activity, "Not implemented", Toast.LENGTH_LONG).show();
                listener.onClick(v);
            }
        });

        ImageView settings = (ImageView) brushSelect.findViewById(R.id.settings);
        settings.setColorFilter(ThemeManager.getIconColor());
        UIManager.setPressAction(settings);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setupBrushSettings();
                brushSettings.setVisibility(View.VISIBLE);
            }
        });

        brushSettings = (ViewGroup) brushSelect.findViewById(R.id.brush_settings_container);
        brushSettings.setBackgroundColor(ThemeManager.getForegroundColor());

        brushes = (ViewGroup) brushSelect.findViewById(R.id.brushes2);

        // Folders and tabs are rebuilt only when packs is not created yet or the tab container is
        // empty; otherwise the existing tab views and their listeners are reused.
        if (packs == null || brushes.getChildCount() == 0) {
            packs = new BrushFolder[] {
                    new InkFolder(activity),
                    new DashFolder(activity),
                    new ArtisticFolder(activity),
                    new SketchFolder(activity),
                    new TechnoFolder(activity)
            };

            for (int i = 0; i < packs.length; i++) {
                final int j = i;
                BrushFolder brush = packs[i];

                try {
                    brush.load();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                //Skip the first folder when it is empty
                if (i == 0 && selected == 0 && brush.brushes.isEmpty()) {
                    // Runs only while selected is still 0, so a folder chosen during an earlier
                    // show call is kept across a rebuild.
                    selected = 1;
                }

                // j is a final copy of the loop index for the click listener. The tab is created
                // already in its selected or plain state, and updateBrushFolderView paints its
                // colors without animation.
                View brushFolder = brush.getView(activity, selected == i, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // prevSelected is recorded before selected changes so refreshPresets can
                        // animate the old tab back to its plain colors.
                        prevSelected = selected;
                        selected = j;
                        refreshPresets(true);

                        Brush brush = packs[selected].getSelectedBrush();
                        if (brush != null) {
                            GraphicsRenderer.setBrushType(brush.getId());
                            BrushTypes.brushName = brush.getName();
                        }

                        updateFavoritesIcon(favorites);
                        Main.handler.sendEmptyMessage(2);
                    }
                });

                updateBrushFolderView(brushFolder, i == selected, false);
                brushes.addView(brushFolder);
            }
        }

        // Snapshot taken before the renderer match below, so that if the current brush belongs to
        // another folder, refreshPresets sees prevSelected differ from selected and moves the
        // highlight.
        prevSelected = selected;

        brushPresets = (ViewGroup) brushSelect.findViewById(R.id.brush_presets);
        brushPresets.setVisibility(View.VISIBLE);

        // Builds a new brush for the renderer's current type. If the selected folder does not hold
        // it, the first folder that does becomes selected; set is then called on the selected
        // folder, which stays the old one when no folder holds the brush.
        DesignBrush brush = GraphicsRenderer.brushTypes.getBrush(GraphicsRenderer.getBrushType(), 0);
        if (brush != null) {
            if (!packs[selected].has(brush)) {
                for (int i = 0; i < packs.length; i++) {
                    if (packs[i].has(brush)) {
                        selected = i;
                        break;
                    }
                }
            }

            packs[selected].set(brush);
        }

        refreshPresets(false);
        updateFavoritesIcon(favorites);
    }

    /**
     * Favorited brushes get a fixed pink tint; any other case, including no selected brush, falls
     * back to the theme icon color.
     */
    private static void updateFavoritesIcon(ImageView favorites) {
        Brush brush = packs[selected].getSelectedBrush();
        if (brush != null && BrushHistory.has(brush)) {
            favorites.setColorFilter(0xFFFF5177);
        } else {
            favorites.setColorFilter(ThemeManager.getIconColor());
        }
    }

    /**
     * The preset list rebuild is posted to brushPresets' message queue, so it runs after this
     * method returns and reads selected at that later time; the tab recolor and the brush sync
     * below happen at once. show passes false so opening the panel never changes the renderer's
     * brush.
     */
    private static void refreshPresets(final boolean updateBrush) {

        brushPresets.post(new Runnable() {
            @Override
            public void run() {
                View brushPreview = activity.getLayoutInflater().inflate(R.layout.fragment_list, null);
                BrushFolder folder = packs[selected];
                folder.refresh();
                folder.refreshView(brushPreview, listener);

                brushPresets.removeAllViews();
                brushPresets.addView(brushPreview);
            }
        });

        if (prevSelected != selected) {
            updateBrushFolderView(brushes.getChildAt(prevSelected), false, true);
            updateBrushFolderView(brushes.getChildAt(selected),     true,  true);
        }
        prevSelected = selected;

        if (updateBrush) {
            Brush brush = packs[selected].getSelectedBrush();
            // The renderer is touched only when the id differs, so reselecting a folder whose
            // brush is already active leaves it alone.
            if (brush != null && GraphicsRenderer.getBrushType() != brush.getId()) {
                GraphicsRenderer.setBrushType(brush.getId());
                BrushTypes.brushName = brush.getName();
            }
        }
    }

    /**
     * reverse is the selected state: a selected tab takes the icon color as background and the
     * foreground color for icon and text, inverting a plain tab. When animating, the value runs 0
     * to 1 over 400 ms with a decelerating curve, and reverse flips it to 1 minus the value, so a
     * tab being selected and one being deselected in the same call run their color blends in
     * opposite directions.
     */
    private static void updateBrushFolderView(View view, final boolean reverse, boolean animate) {
        final View background = view.findViewById(R.id.folder_items);
        final ImageView image = (ImageView) view.findViewById(R.id.brush_folder_icon);
        final TextView text = (TextView) view.findViewById(R.id.brush_folder_text);

        final int colorStart =     ThemeManager.getForegroundColor();
        final int colorEnd =       ThemeManager.getIconColor();
        final int colorIconStart = ThemeManager.getIconColor();
        final int colorIconEnd =   ThemeManager.getForegroundColor();

        if (animate) {
            ValueAnimator animator = ValueAnimator.ofObject(new FloatEvaluator(), 0, 1);
            animator.setDuration(400);
            animator.setInterpolator(new DecelerateInterpolator(2));
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator linear) {
                    float alpha = (float) linear.getAnimatedValue();
                    if (reverse) alpha = 1f - alpha;
                    background.setBackgroundColor(ColorUtils.interpolate(colorEnd, colorStart, alpha));
                    image.setColorFilter(ColorUtils.interpolate(colorIconEnd, colorIconStart, alpha));
                    text.setTextColor(ColorUtils.interpolate(colorIconEnd, colorIconStart, alpha));
                }
            });
            animator.start();
        } else {
            if (reverse) {
                background.setBackgroundColor(colorEnd);
                image.setColorFilter(colorIconEnd);
                text.setTextColor(colorIconEnd);
            } else {
                background.setBackgroundColor(colorStart);
                image.setColorFilter(colorIconStart);
                text.setTextColor(colorIconStart);
            }
        }
    }

    /**
     * Rebinds both buttons each time the panel opens. Cancel only hides it; accept saves
     * GraphicsRenderer.brush first, printing any failure, then hides it. The frame is cleared
     * before addBrushSettings so repeated opens do not stack settings views.
     */
    private static void setupBrushSettings() {
        ImageView scratchCancel = (ImageView) brushSettings.findViewById(R.id.scratch_cancel_button);
        scratchCancel.setColorFilter(ThemeManager.getIconColor());
        UIManager.setPressAction(scratchCancel);
        scratchCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                brushSettings.setVisibility(View.GONE);
            }
        });

        ImageView scratchAccept = (ImageView) brushSettings.findViewById(R.id.scratch_accept_button);
        scratchAccept.setColorFilter(ThemeManager.getIconColor());
        UIManager.setPressAction(scratchAccept);
        scratchAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    GraphicsRenderer.brush.save();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                brushSettings.setVisibility(View.GONE);
            }
        });

        ViewGroup frame = (ViewGroup) brushSettings.findViewById(R.id.settings_container);
        frame.removeAllViews();
        GraphicsRenderer.brush.addBrushSettings(activity, brushSettings, frame);
    }

    /**
     * Adapter over one folder's brushes, backed by folder.getBrushes(); rows read folder.brushes
     * by position.
     */
    public static class BrushAdapter extends ArrayAdapter<Brush> {

        public BrushFolder folder;

        public BrushAdapter(Context context, BrushFolder folder) {
            super(context, R.layout.brush_card, folder.getBrushes());
            this.folder = folder;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Brush brush = folder.brushes.get(position);

            View row = convertView;

            // A recycled row is reused as is; refreshView reconfigures it every time, including
            // the selected flag from folder.selected == position.
            if (row == null) {
                row = brush.getView(activity);
            }

            brush.refreshView(activity, row, null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row click marks this position selected, sets addStroke, switches the
                    // renderer to the chosen brush id and name, posts message 2 to Main.handler
                    // and finally notifies the panel listener.
                    folder.selected = position;
                    GraphicsRenderer.addStroke = true;
                    GraphicsRenderer.setBrushType(folder.getSelectedBrush().getId());
                    BrushTypes.brushName = folder.getSelectedBrush().getName();
                    Main.handler.sendEmptyMessage(2);

                    if (listener != null) {
                        listener.onClick(null);
                    }
                }
            }, folder.selected == position);

            return row;
        }

    }

}

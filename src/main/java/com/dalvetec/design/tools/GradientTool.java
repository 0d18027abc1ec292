/*
 * Applies and edits gradient fills on design objects, and holds the list of colour stops the
 * gradient is built from. A touch is converted from screen to canvas coordinates and hit-tested
 * against the selected layer. On release, a hit object gets a gradient style that is recorded for
 * undo. A release on empty space lets the fill tool create an object, which is then filled
 * instead. Both paths hand the object to paintEditTool and switch to tool type 5. Every stop edit
 * invalidates the GradientBar and, when a style is bound, pushes the stops into that style.
 */
package com.dalvetec.design.tools;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvetec.design.GraphicsRenderer;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.SelectionManager;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.design.paintstyles.GradientPaintStyle;
import com.dalvetec.design.paintstyles.PaintStyle;
import com.dalvetec.design.ui.GradientBar;
import com.dalvetec.design.ui.SimpleUI;
import com.dalvetec.idfree.ActivityGradients;
import com.dalvetec.idfree.R;
import com.dalvetec.infinitestudio.CustomDialog;
import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.MenuOption;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.color.ColorBook;
import com.dalvetec.infinitestudio.color.ColorPoint;
import com.dalvetec.infinitestudio.color.ColorUtils;
import com.dalvetec.infinitestudio.color.ColourLovers;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.ActionManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.CorrectionManager;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.ui.UIManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

public class GradientTool extends Tool {

    /**
     * Colour stops in ascending order of position f, from 0 to 1. Each colour is a four-float
     * array with alpha first, converted with ColorUtils.getARGBInt. setColors refills this same
     * list in place, so the list returned by getColors stays the live one.
     */
    private List<ColorPoint> colors = new ArrayList<ColorPoint>();
    /**
     * Gradient kind used for new styles: 0 is linear and 1 is radial, as shown by updateTypeView.
     */
    public int type = 0;
    /**
     * Null until populateControls runs, so every redraw request checks it first.
     */
    private GradientBar bar;
    /**
     * Object hit under the finger between onDown and onUp. Null means the release fell on empty
     * space, which sends onUp to the fill tool.
     */
    private DesignObject object = null;
    /**
     * Stop that getColor and setColor act on. Both dereference it, so setAdjust must be called
     * first.
     */
    private ColorPoint adjust;
    private boolean removing = false;
    /**
     * Live style being edited, if any; stop and type changes are pushed into it. When null, edits
     * change only the stops.
     */
    private GradientPaintStyle style;

    /**
     * Starts with two fully opaque stops at positions 0 and 1.
     */
    GradientTool(){
        colors.add(new ColorPoint(0f, new float[] {1f, 1f, 1f, 1f}));
        colors.add(new ColorPoint(1f, new float[] {1f, 0f, 0f, 0f}));
    }

    @Override
    public void init() {
        // Prepares the fill tool up front because onUp delegates to it when the release hits no
        // object.
        ToolManager.fillBooleanTool.prepare();
    }

    public void onDown(float x, float y){
        Point tPoint = new Point(x, y);
        // Undoing the camera matrix and then the global matrix turns the screen point into canvas
        // coordinates, the space selectObject hit-tests in.
        tPoint.transform(Camera.getReverseMatrix());
        tPoint.transform(Camera.getReverseGlobalMatrix());
        x = tPoint.x; y = tPoint.y;
        object = LayersManager.getSelected().selectObject(x, y);
        waitingToDraw = true;
    }

    public void onMove(float x, float y){
        Point tPoint = new Point(x, y);
        tPoint.transform(Camera.getReverseMatrix());
        tPoint.transform(Camera.getReverseGlobalMatrix());
        x = tPoint.x; y = tPoint.y;
        // draw clears waitingToDraw, so a drag hit-tests again at most once per rendered frame
        // instead of on every move event.
        if(!waitingToDraw){
            object = LayersManager.getSelected().selectObject(x, y);
            waitingToDraw = true;
        }
    }

    public void onUp(float x, float y){
        Point tPoint = new Point(x, y);
        tPoint.transform(Camera.getReverseMatrix());
        tPoint.transform(Camera.getReverseGlobalMatrix());
        x = tPoint.x; y = tPoint.y;
        if(object == null){
            // No object was hit, so the fill tool works out the filled region and calls back with
            // the resulting object. A null object in the callback is ignored.
            ToolManager.fillBooleanTool.onUp(x, y, new FillBooleanTool.OnFillListener() {
                @Override
                public void onFill(final DesignObject object) {
                    if(object == null) return;
                    // Builds the style from the current stops as parallel colour and position
                    // arrays, in stop order.
                    GradientPaintStyle style = new GradientPaintStyle(type);
                    int[] colorArray = new int[colors.size()];
                    float[] weightArray = new float[colors.size()];
                    for(int i = 0;i < colors.size();i++){
                        ColorPoint point = colors.get(i);
                        colorArray[i] = ColorUtils.getARGBInt(point.color);
                        weightArray[i] = point.f;
                    }
                    RectF bounds = object.getBounds();
                    // The gradient runs horizontally across the object's bounds at their vertical
                    // centre. For example, bounds 10..110 by 0..40 give a line from (10,20) to
                    // (110,20). CLAMP extends the end colours beyond that line.
                    style.setData(bounds.left, bounds.centerY(), bounds.right, bounds.centerY(),
                            colorArray, weightArray, Shader.TileMode.CLAMP);
                    object.setPaintStyle(style);
                    // Hands the filled object to the paint edit tool and switches tools so its
                    // gradient can be adjusted straight away.
                    ToolManager.paintEditTool.init(object);
                    ToolManager.setToolType(5);
                    GraphicsRenderer.redraw = true;
                    Main.handler.sendEmptyMessage(10);
                    Main.handler.sendEmptyMessage(2);
                }
            });
            return;
        }

        DesignObject o = object;
        // An object that already has a gradient keeps it and goes straight to editing; only other
        // styles are replaced and recorded.
        if(!(o.getPaintStyle() instanceof GradientPaintStyle)){
            final PaintStyle oldStyle = o.getPaintStyle();
            final GradientPaintStyle newStyle = new GradientPaintStyle(type);
            int[] colorArray = new int[colors.size()];
            float[] weightArray = new float[colors.size()];
            for(int i = 0;i < colors.size();i++){
                ColorPoint point = colors.get(i);
                colorArray[i] = ColorUtils.getARGBInt(point.color);
                weightArray[i] = point.f;
            }
            RectF bounds = o.getBounds();
            newStyle.setData(bounds.left, bounds.centerY(), bounds.right, bounds.centerY(),
                    colorArray, weightArray, Shader.TileMode.CLAMP);
            // The object receives a copy() of newStyle, never newStyle itself, and redo applies a
            // fresh copy() of the same instance each time.
            o.setPaintStyle(newStyle.copy());
            // Undo restores the style object that was replaced and redo re-applies the new
            // gradient; both force a full redraw.
            CorrectionManager.add(new ActionManager.Action(0) {

                @Override
                public void redo() {
                    o.setPaintStyle(newStyle.copy());
                    GraphicsRenderer.redraw = true;
                    Main.handler.sendEmptyMessage(2);
                }

                @Override
                public void undo() {
                    o.setPaintStyle(oldStyle);
                    GraphicsRenderer.redraw = true;
                    Main.handler.sendEmptyMessage(2);
                }

            });
            // The layer thumbnail is refreshed only when a style was actually replaced.
            LayersManager.getSelected().refreshThumb();
        }
        ToolManager.paintEditTool.init(o);
        ToolManager.setToolType(5);
        GraphicsRenderer.redraw = true;
        Main.handler.sendEmptyMessage(10);
        Main.handler.sendEmptyMessage(2);
        Main.handler.sendEmptyMessageDelayed(234, 3000);

        // Clearing object ends the gesture so draw stops outlining it.
        object = null;
    }

    @Override
    public void onCancel() {
        object = null;
    }

    @Override
    public void draw(Canvas canvas) {
        // Clearing the flag lets the next onMove hit-test again.
        waitingToDraw = false;
        if(object != null){
            SelectionManager.draw(canvas, object);
        }
    }

    public void populateControls(final Activity activity, ViewGroup view, final SimpleUI simpleUI) {
        // Adds the type tile, the stop bar and the options tile in that order. The bar is kept in
        // a field so later stop edits can invalidate it.
        view.addView(getTypeTile(activity, simpleUI));
        bar = new GradientBar(activity);
        view.addView(bar, new LinearLayout.LayoutParams(
                Main.res.getDimensionPixelSize(R.dimen.dialog_inner_width),
                Main.res.getDimensionPixelSize(R.dimen.button_size),
                1));
        view.addView(getOptionsTile(activity, simpleUI));
    }

    private View getTypeTile(final Activity activity, final SimpleUI simpleUI){

        final View getTypeTile = activity.getLayoutInflater().inflate(R.layout.adjustment_tile, null);

        // Sets the icon and text for the current type before the tile is shown.
        updateTypeView(getTypeTile);

        ImageView icon = (ImageView) getTypeTile.findViewById(R.id.adjustment_image);
        icon.setColorFilter(ThemeManager.getIconColor());
        UIManager.setPressAction(icon);
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the tile along so the chosen type can relabel it.
                showGradientTypes(activity, simpleUI, v, getTypeTile);
            }
        });

        return getTypeTile;

    }

    private void updateTypeView(View view){

        ImageView icon = (ImageView) view.findViewById(R.id.adjustment_image);
        TextView description = (TextView) view.findViewById(R.id.description);

        // Only types 0 and 1 are handled; any other value leaves the tile as inflated.
        switch(type){
            case 0:
                icon.setImageResource(R.drawable.fill_linear);
                description.setText(Strings.get(R.string.linear));
                break;
            case 1:
                icon.setImageResource(R.drawable.fill_radial);
                description.setText(Strings.get(R.string.radial));
                break;
        }

    }

    protected void showGradientTypes(final Activity activity, final SimpleUI simpleUI, final View clickedIcon, final View view) {

        final View spinView = activity.getLayoutInflater().inflate(R.layout.options_gradients, null);

        simpleUI.popup(activity, spinView, clickedIcon);

        ImageView linearImageView = (ImageView) spinView.findViewById(R.id.gradient_linear_image);
        linearImageView.setColorFilter(ThemeManager.getIconColor());
        View linearButton = spinView.findViewById(R.id.gradient_linear_button);
        linearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Sets the type for future styles and, when a style is bound, switches that style
                // to linear as well.
                type = 0;
                simpleUI.update(activity);
                if(style != null) style.setType(type);
                Main.handler.sendEmptyMessage(2);
                updateTypeView(view);
                simpleUI.dismissPopup();
            }
        });

        ImageView radialImageView = (ImageView) spinView.findViewById(R.id.gradient_radial_image);
        radialImageView.setColorFilter(ThemeManager.getIconColor());
        View radialButton = spinView.findViewById(R.id.gradient_radial_button);
        radialButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same steps as the linear button, with type 1.
                type = 1;
                simpleUI.update(activity);
                if(style != null) style.setType(type);
                Main.handler.sendEmptyMessage(2);
                updateTypeView(view);
                simpleUI.dismissPopup();
            }
        });

    }

    private View getOptionsTile(final Activity activity, final SimpleUI simpleUI){

        final View getOptionsTile = activity.getLayoutInflater().inflate(R.layout.adjustment_tile, null);

        // The layout is shared with the type tile. Here the label and description are hidden so
        // only the options icon shows.
        TextView label = (TextView)getOptionsTile.findViewById(android.support.v4.R.id.text);
        label.setVisibility(View.GONE);

        ImageView icon = (ImageView) getOptionsTile.findViewById(R.id.adjustment_image);
        icon.setImageResource(R.drawable.options);
        icon.setColorFilter(ThemeManager.getIconColor());
        TextView description = (TextView) getOptionsTile.findViewById(R.id.description);
        description.setText(Strings.get(R.string.options));
        description.setVisibility(View.GONE);

        UIManager.setPressAction(icon);
        // Tapping the icon opens a dropdown of flip, save and search actions.
        icon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                final CustomDialog optionsDialog = new CustomDialog(activity);

                List<MenuOption> options = new ArrayList<MenuOption>();

                options.add(new MenuOption(Strings.get(R.string.flip), Color.TRANSPARENT, R.drawable.flip_horizontal_thin) {
                    public void onClicked() {
                        // Mirrors the stops, then redraws the bar and the canvas.
                        flipColors();
                        if(bar != null) bar.postInvalidate();
                        Main.handler.sendEmptyMessage(2);
                        optionsDialog.dismiss();
                    }
                });

                options.add(new MenuOption(Strings.get(R.string.save), Color.TRANSPARENT, R.drawable.save_thin) {
                    public void onClicked() {

                        final CustomDialog dialog = new CustomDialog(activity);

                        dialog.show();
                        View dialogView = activity.getLayoutInflater().inflate(R.layout.rename, null);
                        final EditText edit = (EditText) dialogView.findViewById(R.id.edit_name);
                        // Proposes the first gradient name not yet saved, selected so that typing
                        // replaces it.
                        edit.setText(getNewColorPaletteName());
                        edit.selectAll();
                        dialog.setView(dialogView);
                        dialog.setPositiveButton(Strings.get(R.string.ok), new View.OnClickListener() {
                            public void onClick(View v) {

                                optionsDialog.dismiss();

                                String name = edit.getText().toString().trim();


                                // Converts the stops to a palette with one colour and one width
                                // per stop. A width is the distance to the next stop's position,
                                // and the last stop's width is 1 minus its position. Stops at 0,
                                // 0.3 and 1 give widths 0.3, 0.7 and 0.
                                ColourLovers.Palette palette = new ColourLovers.Palette("");
                                List<ColorPoint> colors = getColors();
                                for(int i = 0;i < colors.size();i++){
                                    ColorPoint point = colors.get(i);
                                    float width = 1f;
                                    if(i < colors.size() - 1) width = colors.get(i + 1).f;
                                    float[] color = point.color;
                                    // The float channels are scaled to 0..255 and truncated, with
                                    // color[0] used as alpha.
                                    int colorInt = Color.argb(
                                            (int)(color[0] * 255),
                                            (int)(color[1] * 255),
                                            (int)(color[2] * 255),
                                            (int)(color[3] * 255));
                                    ColourLovers.Colour colour = new ColourLovers.Colour("");
                                    colour.set(colorInt);
                                    palette.addColor(colour);
                                    palette.addWidth(width - point.f);
                                }

                                // JSON or I/O errors while saving are caught and their stack
                                // traces printed.
                                try {
                                    ColorBook.saveGradient(name, palette);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                        dialog.setNegativeButton(Strings.get(R.string.cancel), new View.OnClickListener() {
                            public void onClick(View v) {
                                optionsDialog.dismiss();
                            }
                        });
                        // The options dropdown closes as soon as the naming dialog opens.
                        optionsDialog.dismiss();
                    }

                    // Tries "Gradient", then "Gradient 1", "Gradient 2" and so on, returning the
                    // first name with no matching .json file in the gradients folder.
                    private String getNewColorPaletteName(){
                        int counter = 0;
                        String name;
                        while(true){
                            if(counter > 0) name = "Gradient "+counter;
                            else name = "Gradient";

                            if(!FileManager.fileExists(FileManager.getColorGradientsPath(), name+".json")){
                                break;
                            }
                            counter++;
                        }
                        return name;
                    }
                });

                options.add(new MenuOption(Strings.get(R.string.search), Color.TRANSPARENT, R.drawable.search) {
                    public void onClicked() {
                        Intent i = new Intent(activity, ActivityGradients.class);
                        activity.startActivity(i);
                        optionsDialog.dismiss();
                    }
                });

                // Orders the entries by MenuOption's own comparison before showing them.
                Collections.sort(options);

                optionsDialog.showDropDown(activity, v, options);

            }
        });

        return getOptionsTile;
    }

    public List<ColorPoint> getColors() {
        // Returns the tool's own list, so changes made through it affect the tool directly.
        return colors;
    }

    public void setAdjust(ColorPoint adjust) {
        this.adjust = adjust;
    }

    public void setRemoving(boolean removing){
        this.removing  = removing;
    }

    public void addPoint(float x) {

        // find the neighbouring stops around x and insert an interpolated stop between them
        ColorPoint left = null, right = null;
        // The loop stops at the first stop positioned after x and leaves left as the stop before
        // it. Stops at a position equal to x count as before x, so the new stop goes after them.
        // With stops at 0 and 1 and x at 0.25, it ends with left at 0 and right at 1. The list
        // must not be empty, since right is dereferenced.
        int i = 0;
        while(i < colors.size()){
            right = colors.get(i);
            if(i == 0) left = right;
            if(right.f > x) break;
            i++;
            left = right;
        }

        // weight is x's fraction of the gap, 0.25 in that example. When x lies before the first
        // stop, or at or after the last, left and right are the same stop. Weight is then 0 and
        // that stop's colour is copied.
        float weight = right.f == left.f ? 0f : (x - left.f) / (right.f - left.f);
        int color = ColorUtils.interpolate(ColorUtils.getARGBInt(left.color), ColorUtils.getARGBInt(right.color), weight);
        // Inserting at right's index places the new stop just before right. If x is at or past the
        // last stop, that stop is right, so the new one goes just before it.
        colors.add(colors.indexOf(right), new ColorPoint(x, ColorUtils.getARGBArray(color)));

        if(bar != null) bar.postInvalidate();

        if(style != null) style.update(colors);
    }

    public void setColor(int color) {
        // Replaces the adjusted stop's colour array with a new one built from the int.
        adjust.color = ColorUtils.getARGBArray(color);

        if(bar != null) bar.postInvalidate();

        if(style != null) style.update(colors);
    }

    private void flipColors(){
        // Mirrors each position, so f becomes 1 - f, and reverses the list so positions stay
        // ascending. Stops at 0, 0.3 and 1 become 0, 0.7 and 1, with the colours in reverse order.
        for(ColorPoint point : colors){
            point.f = 1f - point.f;
        }
        Collections.reverse(colors);
        if(bar != null) bar.postInvalidate();
        if(style != null) style.update(colors);
    }

    public int getColor() {
        return ColorUtils.getARGBInt(adjust.color);
    }

    public void setColors(List<ColorPoint> colors) {
        // Clears and refills the existing list rather than replacing it, so holders of getColors
        // keep seeing the current stops. The given ColorPoint instances themselves are stored.
        this.colors.clear();
        for(ColorPoint color : colors){
            this.colors.add(color);
        }
        if(bar != null) bar.postInvalidate();
        // With a bound style, also passes the updated style to paintEditTool.
        if(style != null) {
            style.update(this.colors);
            ToolManager.paintEditTool.updateStyle(style);
        }

    }

    @Override
    public boolean hasRedos() {
        return false;
    }

    @Override
    public boolean hasUndos() {
        return false;
    }

    @Override
    public void redo() {

    }

    @Override
    public void undo() {

    }

    @Override
    public int numberOfRedos() {
        return 0;
    }

    @Override
    public int numberOfUndos() {
        return 0;
    }

    public void setStyle(GradientPaintStyle style) {
        // Binds the style that later stop and type edits update; null unbinds it.
        this.style = style;
    }

}

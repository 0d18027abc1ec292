/*
 * Represents a text object as a group of child design objects, built by its Format from the text
 * string, a typeface name and a paint style. load rebuilds the children from the saved text,
 * format and paint style, and getJSON writes back only those values, not the children. copy
 * duplicates the children and the format, and transform moves both together. Turning on edit hands
 * the object to TextManager and switches to the text tool.
 */
package com.dalvetec.design.objects;

import android.app.Activity;
import android.graphics.Matrix;
import android.view.ViewGroup;

import com.dalvetec.design.LayersManager;
import com.dalvetec.design.paintstyles.PaintStyle;
import com.dalvetec.design.text.TextManager;
import com.dalvetec.design.text.formats.Format;
import com.dalvetec.design.text.formats.HorizontalFormat;
import com.dalvetec.design.tools.ToolManager;
import com.dalvetec.design.ui.SimpleUI;
import com.dalvetec.idfree.R;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.MenuOption;
import com.dalvetec.infinitestudio.Strings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DesignText extends DesignGroup {


    /**
     * Saved under the "text" key, which getObjectFromJSON uses to choose DesignText.
     */
    public String text = "";
    public String typeface = "";
    public Format format = new HorizontalFormat();

    public DesignText(){}

    @Override
    public void populateEditBar(Activity activity, ViewGroup container, SimpleUI ui) {
        }

    /**
     * Children and format are deep-copied, and strings are shared since they are immutable.
     * Symmetry is not copied here.
     */
    @Override
    public DesignObject copy(){
        DesignText stroke = new DesignText();
        stroke.strokePaint = strokePaint.copy();
        List<DesignObject> copyObjects = new ArrayList<DesignObject>();
        for(DesignObject obj : objects){
            copyObjects.add(obj.copy());
        }
        stroke.objects = copyObjects;
        stroke.text = text;
        stroke.format = format.copy();
        stroke.typeface = typeface;
        stroke.edit = edit;
        return stroke;
    }

    @Override
    public void transform(Matrix matrix) {
        // The format is transformed with the children so later rebuilds keep their placement.
        super.transform(matrix);
        format.transform(matrix);
    }

    @Override
    public List<MenuOption> getEditOptions(){
        List<MenuOption> list = new ArrayList<MenuOption>();
        for(MenuOption option : super.getEditOptions()){
            list.add(option);
        }
        list.add(new MenuOption(Strings.get(R.string.ungroup), 0, R.drawable.ungroup){
            @Override
            public void onClicked() {
                LayersManager.getSelected().ungroup(DesignText.this);
            }
        });
        return list;
    }

    @Override
    public void set(DesignObject obj){
        super.set(obj);
        if(obj instanceof DesignText){
            DesignText b = (DesignText) obj;
            set(b);
        }
    }

    /**
     * The format instance is shared with b, not copied as copy() does.
     */
    public void set(DesignText b){
        super.set(b);
        this.format = b.format;
        this.text = b.text;
        this.typeface = b.typeface;
    }

    public static final String JSON_PAINT_STYLE = "paint-style";
    public static final String JSON_TEXT = "text";
    public static final String JSON_FORMAT = "format";
    public static final String JSON_TYPEFACE = "typeface";
    @Override
    public JSONObject getJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(JSON_TEXT, text);
        json.put(JSON_FORMAT, format.getJSON());
        json.put(JSON_TYPEFACE, typeface);
        json.put(JSON_PAINT_STYLE, getPaintStyle().getJSON());
        return json;
    }

    @Override
    public void load(JSONObject json) throws JSONException {
        String text = json.getString(JSON_TEXT);
        String typeface = json.getString(JSON_TYPEFACE);
        Format format = Format.fromJSON(json.getJSONObject(JSON_FORMAT));
        PaintStyle paintStyle = PaintStyle.fromJSON(json.getJSONObject(JSON_PAINT_STYLE));
        TextManager.load(typeface);
        TextManager.text = text;
        DesignObject directObject = format.getDesignObject(text, paintStyle);
        set(directObject);
        this.text = text;
        this.typeface = typeface;
        this.format = format;
    }

    @Override
    public void edit(boolean edit){
        this.edit = edit;
        if(this.edit) {
            TextManager.set(this);
            ToolManager.setToolType(19);
            Main.handler.sendEmptyMessage(2);
        }
    }

    @Override
    public List<DesignObject> unlinkSymmetry(){
        return objects;
    }

    @Override
    public boolean isGroup(){
        return true;
    }
}

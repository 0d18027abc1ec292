/*
 * Holds a layer that starts with a single image, read from ImageManager.imageUri by either
 * constructor. Its JSON is the image's own JSON with opacity and visibility added at the same
 * level. load reads those two back, hands the same object to the image and refreshes the
 * thumbnail.
 */
package com.dalvetec.design;

import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.design.objects.Image;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.image.ImageManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageLayer extends Layer {

    public static final String JSON_OPACITY = "opacity", JSON_VISIBLE = "visible";

    public ImageLayer() {
        objects.add(getImage());
        refreshThumb();
    }

    public ImageLayer(int w){
        super(w);
        objects.add(getImage());
        refreshThumb();
    }

    private DesignObject getImage(){
        Image image = new Image();
        image.setImageLocation(ImageManager.imageUri, true);
        return image;
    }

    @Override
    public JSONObject getJSON() throws JSONException {
        JSONObject object = objects.get(0).getJSON();
        object.put(JSON_OPACITY, opacity);
        object.put(JSON_VISIBLE, visible);
        return object;
    }

    @Override
    public void load(JSONObject object) throws JSONException {
        opacity = (float) object.getDouble(JSON_OPACITY);
        visible = object.getBoolean(JSON_VISIBLE);
        objects.get(0).load(object);
        refreshThumb();
        // Message 206 goes to the main handler once loading is done.
        Main.handler.sendEmptyMessage(206);
    }

}

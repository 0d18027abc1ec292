package com.dalvetec.design;

import android.content.Context;
import android.widget.Toast;

import com.dalvetec.idfree.R;
import com.dalvetec.infinitestudio.ProjectZip;
import com.dalvetec.infinitestudio.utils.Debugger;

import org.json.JSONException;

import java.io.IOException;
import java.util.List;

/**
 * Writes the project into the temp project folder: each layer's objects to layer_[id].json, then
 * the project's properties, layer list, references, trace, guides, symmetry, colours and brushes
 * (LayersManager.saveProject). LayersManager.loadProject reads it all back.
 */
public class SaveManager {

	/**
	 * Returns false when a layer or a project step could not be written.
	 */
	public static synchronized boolean saveLayers(List<Layer> layers) {
		boolean saved = true;
		for(Layer layer : layers) {
			try {
				layer.save();
			} catch (JSONException | IOException e) {
				Debugger.print("saving layer error: " + e.getMessage());
				saved = false;
			}
		}
		return LayersManager.saveProject() && saved;
	}

	/**
	 * Saves a copy of the layers, then zips the temp folder as <name>. When either step fails the
	 * user is told, an older archive of that name is kept, and the answer is false.
	 */
	public static boolean saveAs(Context context, String name) {
		if (saveLayers(LayersManager.getLayersCopy()) && ProjectZip.save("temp", name)) return true;
		Toast.makeText(context, R.string.project_not_saved, Toast.LENGTH_LONG).show();
		return false;
	}
}

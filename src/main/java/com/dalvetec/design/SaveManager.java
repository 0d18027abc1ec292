package com.dalvetec.design;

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
}

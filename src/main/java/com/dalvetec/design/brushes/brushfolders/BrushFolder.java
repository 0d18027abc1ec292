package com.dalvetec.design.brushes.brushfolders;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvetec.design.brushes.BrushPackManager;
import com.dalvetec.design.brushes.DesignBrush;
import com.dalvetec.idfree.R;
import com.dalvetec.infinitestudio.FileManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tab of the brush panel: a fixed list of brush types. The selected entry is remembered in
 * folder_&lt;key&gt;.json in the brushes folder; saving a folder also saves the favourites.
 */
public class BrushFolder {

	public List<Brush> brushes = new ArrayList<Brush>();
	public int selected = 0;

	protected final Activity activity;
	/** Key of the saved state file. */
	private final String key;
	private final int title, icon;
	/** Brush type ids in panel order, and the brushes' names in the same order. */
	private final int[] ids;
	private final String[] names;

	public BrushFolder(Activity activity, String key, int title, int icon, int[] ids, String[] names) {
		this.activity = activity;
		this.key = key;
		this.title = title;
		this.icon = icon;
		this.ids = ids;
		this.names = names;
		refresh();
	}

	public List<Brush> getBrushes() {
		return brushes;
	}

	public Brush getSelectedBrush() {
		if(selected < 0 || selected >= brushes.size())
			return null;
		return brushes.get(selected);
	}

	/**
	 * The folder's tab. The panel colours it for the selected state.
	 */
	public View getView(Activity activity, boolean selected, View.OnClickListener listener) {
		View view = activity.getLayoutInflater().inflate(R.layout.brush_folder, null);
		((ImageView) view.findViewById(R.id.brush_folder_icon)).setImageResource(icon);
		((TextView) view.findViewById(R.id.brush_folder_text)).setText(title);
		view.setSelected(selected);
		view.setOnClickListener(listener);
		return view;
	}

	/**
	 * Fills the preset list inflated from fragment_list with this folder's brushes. Rows report a
	 * pick through the panel's BrushAdapter, which calls the panel listener; listener is the same
	 * one and is also called when the empty list is tapped.
	 */
	public void refreshView(View view, final View.OnClickListener listener) {
		ListView list = (ListView) view.findViewById(R.id.brush_list);
		list.setAdapter(new BrushPackManager.BrushAdapter(activity, this));
		if(selected >= 0 && selected < brushes.size())
			list.setSelection(selected);
		View empty = view.findViewById(R.id.brush_list_empty);
		list.setEmptyView(empty);
		empty.setOnClickListener(listener);
	}

	private int indexOf(DesignBrush brush) {
		for(int i = 0; i < brushes.size(); i++) {
			Brush b = brushes.get(i);
			if(b.getId() == brush.getBrushId() && (b.getName() == null || b.getName().equals(brush.getName())))
				return i;
		}
		return -1;
	}

	public boolean has(DesignBrush brush) {
		return indexOf(brush) >= 0;
	}

	/**
	 * Selects the entry of the brush's type; a brush of another type leaves the selection.
	 */
	public void set(DesignBrush brush) {
		int i = indexOf(brush);
		if(i >= 0)
			selected = i;
	}

	/**
	 * Builds the entries again from the folder's brush types, keeping the selection in range.
	 */
	public void refresh() {
		List<Brush> list = new ArrayList<Brush>(ids.length);
		for(int i = 0; i < ids.length; i++)
			list.add(new Brush(ids[i], names[i]));
		brushes = list;
		if(selected >= brushes.size())
			selected = brushes.size() - 1;
		if(selected < 0)
			selected = 0;
	}

	public void load() throws JSONException, IOException {
		BrushHistory.load();
		String text = BrushHistory.read("folder_" + key + ".json");
		if(text != null) {
			JSONObject json = new JSONObject(text);
			selected = json.optInt("selected", selected);
			refresh();
		}
	}

	public void save() throws JSONException, IOException {
		JSONObject json = new JSONObject();
		json.put("selected", selected);
		String file = "folder_" + key + ".json";
		if(FileManager.save(FileManager.getBrushesPath(), file, json.toString().getBytes(StandardCharsets.UTF_8)) == null)
			throw new IOException("Could not save " + file);
		BrushHistory.save();
	}
}

/*
 * Keeps a static in-memory list of favourite brushes, keyed by type id and name, and stores it as
 * a JSON array in the brushes folder. BrushFolder.load calls load before reading its own state,
 * and BrushFolder.save calls save after writing it. Brush.refreshView asks has to decide whether
 * to show the favourite mark. read is shared with BrushFolder for its folder_<key>.json files.
 */
package com.dalvetec.design.brushes.brushfolders;

import com.dalvetec.design.brushes.DesignBrush;
import com.dalvetec.infinitestudio.FileManager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The favourite brushes, by type id and name, kept in favorites.json in the brushes folder.
 */
public class BrushHistory {

	private static final String FILE = "favorites.json";

	private static List<Brush> favorites = new ArrayList<Brush>();

	public static boolean has(Brush brush) {
		return indexOf(brush.getId(), brush.getName()) >= 0;
	}

	public static void add(DesignBrush brush) {
		// A brush that is already listed is not added again, so add never creates a duplicate id
		// and name pair.
		if(indexOf(brush.getBrushId(), brush.getName()) < 0)
			favorites.add(new Brush(brush.getBrushId(), brush.getName()));
	}

	public static void remove(Brush brush) {
		int i = indexOf(brush.getId(), brush.getName());
		if(i >= 0)
			favorites.remove(i);
	}

	private static int indexOf(int id, String name) {
		for(int i = 0; i < favorites.size(); i++) {
			Brush b = favorites.get(i);
			// A null name matches only a null name; unlike BrushFolder.indexOf, null is not a
			// wildcard here.
			if(b.getId() == id && (b.getName() == null ? name == null : b.getName().equals(name)))
				return i;
		}
		return -1;
	}

	static void save() throws JSONException, IOException {
		JSONArray array = new JSONArray();
		for(Brush b : favorites) {
			JSONObject o = new JSONObject();
			o.put("id", b.getId());
			o.put("name", b.getName());
			array.put(o);
		}
		// FileManager.save returning null is treated as a failed write.
		if(FileManager.save(FileManager.getBrushesPath(), FILE, array.toString().getBytes(StandardCharsets.UTF_8)) == null)
			throw new IOException("Could not save " + FILE);
	}

	static void load() throws JSONException, IOException {
		String text = read(FILE);
		if(text == null)
			return;
		JSONArray array = new JSONArray(text);
		List<Brush> list = new ArrayList<Brush>();
		for(int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			// A missing id throws JSONException; an entry with no name key comes back with a null
			// name.
			list.add(new Brush(o.getInt("id"), o.optString("name", null)));
		}
		// The list is replaced only after every entry has parsed, so a malformed file leaves the
		// current favourites in place.
		favorites = list;
	}

	static String read(String file) throws IOException {
		FileInputStream in = FileManager.getFile(FileManager.getBrushesPath(), file);
		// A null stream means there is no file, and callers take null as nothing saved.
		if(in == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			int n;
			// Copies the file in 4096-byte chunks until read returns -1 at end of stream.
			while((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
		} finally {
			// The stream is closed even when reading throws.
			in.close();
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}

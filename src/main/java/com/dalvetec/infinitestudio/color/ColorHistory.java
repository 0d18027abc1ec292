/*
 * Keeps a shared list of recently used colors, newest first and capped at twelve, and persists it
 * as JSON in the temporary project folder. New colors come in through add, which skips near
 * duplicates and notifies the picker and color book listeners. The list is read back by index or
 * as a prefix. add, load, getHistory and the JSON export lock both the class and the list, while
 * getColor and setColor use the list directly.
 */
package com.dalvetec.infinitestudio.color;

import android.graphics.Color;

import com.dalvetec.infinitestudio.FileManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ColorHistory {

    public static final String JSON_COLORS = "colors";

    /**
     * Upper bound on the history length; add trims entries from the end once the list grows past
     * it.
     */
    public static final int MAX_SIZE = 12;
    public static List<Integer> colors = new ArrayList<>();

    /**
     * Per-channel difference below which a new color counts as already present, so differences of
     * 0 to 4 on every channel match.
     */
    public static final int THRESHOLD = 5;
    /**
     * Columns per row in the grid addressed by getColor(row, col).
     */
    public static final int ROW = 2;

    public static ColorPickerView.OnColorChangeListener colorChangeListener;

    /**
     * Replaces the list with twelve preset opaque colors, exactly MAX_SIZE.
     */
    public static void init(){
        colors.clear();
        colors.add(Color.rgb(250, 84, 34));
        colors.add(Color.rgb(249, 152, 39));
        colors.add(Color.rgb(248, 187, 44));
        colors.add(Color.rgb(254, 252, 75));
        colors.add(Color.rgb(208, 232, 65));
        colors.add(Color.rgb(104, 174, 59));
        colors.add(Color.rgb(24, 146, 204));
        colors.add(Color.rgb(16, 79, 250));
        colors.add(Color.rgb(61, 20, 161));
        colors.add(Color.rgb(133, 23, 172));
        colors.add(Color.rgb(165, 29, 76));
        colors.add(Color.rgb(251, 43, 36));
    }

    public static synchronized void add(int color){
        synchronized (colors){
            int exists = -1;
            for(int i = 0; i < colors.size(); i++){
                int check = colors.get(i);
                // A color matches only if all three channels are within THRESHOLD, and alpha is
                // ignored. For example, 100,50,20 matches 103,46,20 but not 105,50,20.
                if(Math.abs(Color.red(check) - Color.red(color))  < THRESHOLD &&
                    Math.abs(Color.green(check) - Color.green(color)) < THRESHOLD &&
                    Math.abs(Color.blue(check) - Color.blue(color)) < THRESHOLD){
                        exists = i;
                        break;
                }
            }
            // A near match leaves the list untouched: the matched color is not moved forward and
            // no listener fires.
            if(exists == -1){
                colors.add(0, color);
                if(colorChangeListener != null) colorChangeListener.colorChanged(color);
                if(ColorBook.listener != null) ColorBook.listener.onClick(null);
            }

            // Inserting at the front can push the list past MAX_SIZE, so the oldest entries at the
            // end are dropped.
            while (colors.size() > MAX_SIZE){
                colors.remove(colors.size() - 1);
            }
        }
    }

    public static JSONObject toJSON() throws JSONException {
        JSONObject object = new JSONObject();
        object.put(JSON_COLORS, getColorsJSON());
        return object;
    }

    private static synchronized JSONArray getColorsJSON(){
        synchronized (colors){
            JSONArray array = new JSONArray();
            // Colors are stored as packed ARGB ints, so opaque colors appear as negative numbers
            // in the JSON.
            for(Integer i : colors) array.put(i);
            return array;
        }
    }

    public static void save() throws JSONException, IOException {
        JSONObject object = toJSON();
        Writer writer = null;
        try {
            FileOutputStream ostream = FileManager.getFileOutputStream(FileManager.getTempProjectPath(), "color-history.json");
            writer = new OutputStreamWriter(ostream);
            writer.write(object.toString());
        } finally {
            // Closing the writer in finally also closes the underlying stream, even when writing
            // throws.
            if(writer != null) writer.close();
        }
    }

    public static synchronized void load() throws JSONException, IOException {
        synchronized (colors){
            // Resets to the defaults first, so a missing file or a null stream leaves the default
            // palette. Saved colors replace the defaults.
            init();
            BufferedReader reader = null;
            try {
                FileInputStream istream = FileManager.getFile(FileManager.getTempProjectPath(), "color-history.json");
                if(istream == null) return;
                reader = new BufferedReader(new InputStreamReader(istream));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                String json = sb.toString();
                JSONTokener tokenizer = new JSONTokener(json);
                // The file must hold a JSON object; any other top-level value makes this cast
                // throw, after the defaults have already been restored.
                JSONObject jsonObject = (JSONObject)tokenizer.nextValue();
                JSONArray array = jsonObject.getJSONArray(JSON_COLORS);
                // Clearing only after getJSONArray succeeds keeps the defaults if the colors key
                // is absent. The saved list is taken as is, with no trimming to MAX_SIZE.
                colors.clear();
                for(int i = 0; i < array.length(); i++){
                    Integer color = array.getInt(i);
                    colors.add(color);
                }
            } catch (FileNotFoundException e) {
                // no saved history; keep the defaults
            } finally {
                if(reader != null) reader.close();
            }
        }
    }

    public static synchronized List<Integer> getHistory(int size){
        synchronized (colors){
            List<Integer> history = new ArrayList<>();
            // Returns a new list holding the first size entries, newest first. A size past the end
            // returns every entry, and zero or a negative size returns an empty list.
            for(int i = 0; i < size && i < colors.size(); i++){
                history.add(colors.get(i));
            }
            return history;
        }
    }

    public static int getColor(int index){
        // An index past the end yields 0, which is transparent black.
        if(index > colors.size() - 1) return 0;
        else return colors.get(index);
    }

    public static void setColor(int color, int index){
        // An index inside the list replaces that entry; any larger index appends the color at the
        // end instead of at that position.
        if(colors.size() > index){
            colors.remove(index);
            colors.add(index, color);
        }
        else colors.add(color);
    }

    public static int getColor(int row, int col){
        // Row and column are 1-based with ROW colors per row, so row 2, column 1 maps to index 2.
        return getColor((col - 1) + (row - 1) * ColorHistory.ROW);
    }

}

package com.dalvetec.infinitestudio.sketchbook.symmetry;

import android.graphics.Matrix;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The symmetry one object was drawn with, kept in the object's own coordinates. It starts as no
 * symmetry. The JSON form is the one each Sym writes in getJSON: "type" with a Symmetry code and
 * "data" with the points, plus the type's own settings.
 */
public class SymmetryAttributes {

    private Sym symmetry = new SymNone();

    public SymmetryAttributes() {
    }

    /**
     * A deep copy, so transforming the copy leaves this one alone.
     */
    public SymmetryAttributes copy() {
        SymmetryAttributes attrs = new SymmetryAttributes();
        attrs.symmetry = symmetry.copy();
        return attrs;
    }

    public int getType() {
        return symmetry.getType();
    }

    public Sym getSymmetry() {
        return symmetry;
    }

    public void setSymmetry(Sym symmetry) {
        this.symmetry = symmetry;
    }

    /**
     * The transforms that map the object onto each of its copies, the identity first.
     */
    public List<Matrix> getSymmetries() {
        return symmetry.getMatrices();
    }

    public void transform(Matrix matrix) {
        symmetry.transform(matrix);
    }

    /**
     * @return null for no symmetry, which has nothing to save
     */
    public JSONObject getJSON() throws JSONException {
        return symmetry.getJSON();
    }

    /**
     * Replaces the symmetry with the one described. A missing or unknown type gives no symmetry.
     * Both mirror types are stored as type 1 with the two points of the mirror line.
     */
    public void loadJSON(JSONObject json) throws JSONException {
        int type = json.optInt("type", Symmetry.NONE);
        JSONArray data = json.optJSONArray("data");
        switch (type) {
            case Symmetry.X:
            case Symmetry.Y:
                symmetry = new SymLine((float) data.getDouble(0), (float) data.getDouble(1),
                        (float) data.getDouble(2), (float) data.getDouble(3));
                break;
            case Symmetry.RADIAL:
                symmetry = new SymRadial((float) data.getDouble(0), (float) data.getDouble(1),
                        json.getInt("r-count"), (float) json.getDouble("sweep"));
                break;
            case Symmetry.KALEIDO:
                symmetry = new SymKaleido((float) data.getDouble(0), (float) data.getDouble(1),
                        json.getInt("planes"), (float) json.getDouble("angle"));
                break;
            default:
                symmetry = new SymNone();
                break;
        }
    }
}

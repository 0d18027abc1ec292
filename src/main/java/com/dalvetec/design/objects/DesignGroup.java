/*
 * Composite of design objects that forwards nearly every drawing, editing, transforming and saving
 * call to each member in list order, so a group acts as one object to its callers. Members sit in
 * the public objects list and are rebuilt, not shared, when a group is copied, set or loaded.
 * Containment, change after subtraction and software-renderer need are true when any member
 * reports true. Paint questions are answered by the first member, while paint changes go to all
 * members.
 */
package com.dalvetec.design.objects;

import android.graphics.Canvas;
import android.graphics.Matrix;

import com.dalvetec.design.geom.APath;
import com.dalvetec.design.geom.Area;
import com.dalvetec.design.geom.PathRef;
import com.dalvetec.design.paintstyles.PaintStyle;
import com.dalvetec.design.paintstyles.SolidPaintStyle;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.image.svg.SVGDef;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Objects kept together: drawn in list order (first at the bottom), transformed, saved and exported
 * as one. Its path is all member paths appended. It saves as {"group": [member, ...]}.
 */
public class DesignGroup extends DesignObject {

	public static final String JSON_GROUP = "group";

	/**
	 * Order matters: drawing, SVG export and getPaintStyle all read front to back, so index 0 is
	 * painted first and also supplies the group's paint.
	 */
	public List<DesignObject> objects = new ArrayList<DesignObject>();

	public DesignGroup() {
	}

	@Override
	public void draw(Canvas canvas) {
		for(DesignObject o : objects)
			o.draw(canvas);
	}

	@Override
	public void redraw(Canvas canvas) {
		for(DesignObject o : objects)
			o.redraw(canvas);
	}

	/**
	 * Draws a path computed for the whole group with the paint of the first member.
	 */
	@Override
	public void redraw(Canvas canvas, APath path) {
		// Members are not visited here, so a group with mixed paints is drawn wholly in its first
		// member's style, or in a default solid paint when it is empty.
		getPaintStyle().drawPath(canvas, path);
	}

	@Override
	public void drawControls(Canvas canvas) {
		for(DesignObject o : objects)
			o.drawControls(canvas);
	}

	@Override
	public DesignObject copy() {
		DesignGroup group = new DesignGroup();
		for(DesignObject o : objects)
			group.objects.add(o.copy());
		// Members are copied deeply through their own copy(), and the group's stroke paint and
		// symmetry are copied rather than shared.
		group.strokePaint = strokePaint.copy();
		group.symmetry = symmetry.copy();
		group.erase = erase;
		group.edit = edit;
		return group;
	}

	@Override
	public void set(DesignObject d) {
		// The base class copies the shared fields first; the member list is replaced only when the
		// source is itself a group, and then with fresh copies so later edits to either group stay
		// apart.
		super.set(d);
		if(d instanceof DesignGroup) {
			List<DesignObject> list = new ArrayList<DesignObject>();
			for(DesignObject o : ((DesignGroup) d).objects)
				list.add(o.copy());
			objects = list;
		}
	}

	@Override
	public APath getPath() {
		APath path = new APath();
		for(DesignObject o : objects)
			path.addPath(o.getPath(true));
		return path;
	}

	@Override
	public APath getConstructorPath() {
		APath path = new APath();
		for(DesignObject o : objects)
			path.addPath(o.getConstructorPath());
		return path;
	}

	@Override
	public boolean contains(float x, float y) {
		// Hit testing stops at the first member that contains the point; an empty group contains
		// nothing.
		for(DesignObject o : objects)
			if(o.contains(x, y))
				return true;
		return false;
	}

	@Override
	public void load(JSONObject json) throws JSONException {
		// Each element is rebuilt through the general factory, so nested groups load recursively;
		// objects is replaced only after every element has loaded, so a bad element throws before
		// the current members change.
		JSONArray array = json.getJSONArray(JSON_GROUP);
		List<DesignObject> list = new ArrayList<DesignObject>(array.length());
		for(int i = 0; i < array.length(); i++)
			list.add(DesignObject.getObjectFromJSON(array.getJSONObject(i)));
		objects = list;
	}

	@Override
	public JSONObject getJSON() throws JSONException {
		JSONArray array = new JSONArray();
		for(DesignObject o : objects)
			array.put(o.getJSON());
		JSONObject json = new JSONObject();
		json.put(JSON_GROUP, array);
		return json;
	}

	@Override
	public void populatePoints(List<Point> points) {
		for(DesignObject o : objects)
			o.populatePoints(points);
	}

	@Override
	public void transform(Matrix matrix) {
		// The matrix goes to every member, then to the group's own stroke paint and symmetry so
		// those stay aligned with the moved members.
		for(DesignObject o : objects)
			o.transform(matrix);
		strokePaint.transform(matrix);
		symmetry.transform(matrix);
	}

	@Override
	public void applyTransform(Matrix matrix) {
		// Same order as transform, but members receive applyTransform while the group's own fields
		// still get transform.
		for(DesignObject o : objects)
			o.applyTransform(matrix);
		strokePaint.transform(matrix);
		symmetry.transform(matrix);
	}

	@Override
	public void transformSize(float scale) {
		// Only members are rescaled; the group's own fields are left as they are.
		for(DesignObject o : objects)
			o.transformSize(scale);
	}

	@Override
	public void edit(boolean edit) {
		// The group's own edit flag is set before every member is switched the same way.
		super.edit(edit);
		for(DesignObject o : objects)
			o.edit(edit);
	}

	/**
	 * This handler and the four below ignore touch input on the group itself.
	 */
	@Override
	public void onDown(float x, float y) {
	}

	@Override
	public void onMove(float x, float y) {
	}

	@Override
	public void onUp() {
	}

	@Override
	public void onCancel() {
	}

	@Override
	public void onShowPressed(float x, float y) {
	}

	@Override
	public void finish() {
		for(DesignObject o : objects)
			o.finish();
	}

	/**
	 * The paint of the first member stands for the group. An empty group reports a new solid
	 * paint.
	 */
	@Override
	public PaintStyle getPaintStyle() {
		if(objects.isEmpty())
			return new SolidPaintStyle();
		return objects.get(0).getPaintStyle();
	}

	/**
	 * Every member gets its own copy of the style.
	 */
	@Override
	public void setPaintStyle(PaintStyle paint) {
		for(DesignObject o : objects)
			o.setPaintStyle(paint.copy());
	}

	@Override
	public void restyle(DesignStroke brush) {
		for(DesignObject o : objects)
			o.restyle(brush);
	}

	@Override
	public void simplify(float amount, boolean editable) {
		for(DesignObject o : objects)
			o.simplify(amount, editable);
	}

	@Override
	public boolean subtract(Area area, APath clipPath) {
		boolean changed = false;
		// Every member is visited even after one reports a change, so the area is cut from all of
		// them; the result is true if any changed.
		for(DesignObject o : objects)
			if(o.subtract(area, clipPath))
				changed = true;
		return changed;
	}

	@Override
	public void populatePathRefs(List<PathRef> pathRefs) {
		for(DesignObject o : objects)
			o.populatePathRefs(pathRefs);
	}

	@Override
	public boolean needsSoftwareRenderer() {
		// One member needing the software renderer is enough for the whole group.
		for(DesignObject o : objects)
			if(o.needsSoftwareRenderer())
				return true;
		return false;
	}

	@Override
	public boolean isGroup() {
		return true;
	}

	@Override
	public DesignGroup asGroup() {
		return this;
	}

	@Override
	public void toSVG(int depth, BufferedWriter writer, Map<String, SVGDef> defs) throws IOException {
		// Members are written at depth + 1 inside a plain g element; the g tags themselves are
		// written without using depth.
		writer.write("<g>\n");
		for(DesignObject o : objects)
			o.toSVG(depth + 1, writer, defs);
		writer.write("</g>\n");
	}
}

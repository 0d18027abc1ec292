package com.dalvetec.design.shapes;

import android.graphics.Canvas;
import android.graphics.Matrix;

import com.dalvetec.design.editors.DistortFrameEdit;
import com.dalvetec.design.editors.MultiChainEdit;
import com.dalvetec.design.editors.PathEdit;
import com.dalvetec.design.editors.PathEditor;
import com.dalvetec.design.editors.ReshapeEdit;
import com.dalvetec.design.editors.SmoothEdit;
import com.dalvetec.design.geom.APath;
import com.dalvetec.idfree.R;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.MenuOption;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.ActionManager;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A free path with no defining points of its own: converted strokes, imported shapes, boolean and
 * vectorised outlines. In edit mode the touches go to one of the path editors (nodes by default;
 * smooth, reshape, distort and drag are chosen from the edit options), and each finished gesture
 * that changed the path is one undo step.
 */
public class PathConstructor extends Constructor {

    public static final int TYPE = 7;

    public static final int EDIT_NODES = 0, EDIT_SMOOTH = 1, EDIT_RESHAPE = 2, EDIT_DISTORT = 3, EDIT_DRAG = 4;

    private int editMode = EDIT_NODES;
    private PathEditor editor;
    /** True between the press and the release of an edit gesture. */
    private boolean editing;
    private APath before;

    public PathConstructor() {
    }

    public PathConstructor(APath path) {
        setPath(path);
    }

    public void setPath(APath path) {
        this.path.set(path);
        editor = null;
    }

    private PathEditor getEditor() {
        if (editor == null) {
            switch (editMode) {
                case EDIT_SMOOTH: editor = new SmoothEdit(); break;
                case EDIT_RESHAPE: editor = new ReshapeEdit(); break;
                case EDIT_DISTORT: editor = new DistortFrameEdit(); break;
                case EDIT_DRAG: editor = new MultiChainEdit(); break;
                default: editor = new PathEdit(); break;
            }
            APath source = new APath();
            source.set(path);
            editor.set(source);
        }
        return editor;
    }

    /**
     * The path is kept when a gesture ends; only the gesture state is cleared.
     */
    @Override
    public void destroy() {
        adjust = null;
        removing = false;
    }

    @Override
    public void onShowPressed(float x, float y) {
        destroy();
        if (edit) {
            before = new APath();
            before.set(path);
            editing = true;
            getEditor().onShowPressed(x, y);
        }
    }

    @Override
    public void onDown(float x, float y) {
        downX = x;
        downY = y;
        if (edit) {
            if (!editing) {
                before = new APath();
                before.set(path);
                editing = true;
            }
            getEditor().onDown(x, y);
        }
    }

    @Override
    public void onMove(float x, float y) {
        if (edit && editor != null) {
            editor.onMove(x, y);
        }
    }

    @Override
    public void onUp() {
        if (edit && editor != null) {
            editor.onUp();
            APath after = new APath();
            after.set(editor.getPath(true));
            editing = false;
            path.set(after);
            // The nodes editor keeps its own state between gestures (its point options); the
            // others are set again on the path they produced.
            if (!(editor instanceof PathEdit)) {
                APath source = new APath();
                source.set(after);
                editor.set(source);
            }
            if (before != null && !samePoints(before, after)) {
                final APath from = before;
                final APath to = new APath();
                to.set(after);
                corrections.add(new ActionManager.Action(0) {
                    @Override
                    public void redo() {
                        setPath(to);
                        Main.handler.sendEmptyMessage(2);
                    }

                    @Override
                    public void undo() {
                        setPath(from);
                        Main.handler.sendEmptyMessage(2);
                    }
                });
            }
            before = null;
        }
        destroy();
    }

    private static boolean samePoints(APath a, APath b) {
        List<Point> pa = a.getPoints();
        List<Point> pb = b.getPoints();
        if (pa.size() != pb.size()) return false;
        for (int i = 0; i < pa.size(); i++) {
            if (pa.get(i).x != pb.get(i).x || pa.get(i).y != pb.get(i).y) return false;
        }
        return true;
    }

    /**
     * While a gesture is in progress the path follows the editor.
     */
    @Override
    public APath getPath(boolean transform) {
        APath p = new APath();
        if (editing && editor != null) {
            p.set(editor.getPath(true));
        } else {
            p.set(path);
        }
        return p;
    }

    /**
     * Points every 2 units along the whole path, so an outline built on them (a tapered stroke)
     * follows long straight segments to their ends. A short path keeps the general sampling.
     */
    @Override
    public List<Point> getPoints() {
        List<Point> points = getPath(true).getPoints(2f);
        return points.size() < 9 ? super.getPoints() : points;
    }

    @Override
    public List<Point> getControlPoints() {
        return path.getPoints();
    }

    @Override
    public void drawControls(Canvas canvas, boolean transform) {
        if (edit) {
            getEditor().draw(canvas);
        }
    }

    @Override
    public void edit(boolean value) {
        super.edit(value);
        if (!value) {
            editor = null;
            editing = false;
        }
    }

    /**
     * A free path is already the most general shape, so there is nothing to convert it to.
     */
    @Override
    public Constructor convert() {
        return null;
    }

    @Override
    public void populateEditOptions(List<MenuOption> options) {
        if (!edit) return;
        addEditOption(options, EDIT_NODES, R.string.edit_nodes, R.drawable.edit_nodes);
        addEditOption(options, EDIT_SMOOTH, R.string.edit_smooth, R.drawable.edit_smooth);
        addEditOption(options, EDIT_RESHAPE, R.string.edit_reshape, R.drawable.edit_reshape);
        addEditOption(options, EDIT_DISTORT, R.string.edit_distort, R.drawable.edit_distort);
        addEditOption(options, EDIT_DRAG, R.string.edit_drag, R.drawable.edit_drag);
    }

    private void addEditOption(List<MenuOption> options, final int mode, int name, int icon) {
        if (mode == editMode) return;
        options.add(new MenuOption(Strings.get(name), 0, icon) {
            @Override
            public void onClicked() {
                editMode = mode;
                editor = null;
                Main.handler.sendEmptyMessage(2);
                Main.handler.sendEmptyMessage(10);
            }
        });
    }

    @Override
    public boolean isRigid() {
        return false;
    }

    @Override
    public Constructor copy() {
        PathConstructor copy = new PathConstructor(getPath(true));
        copy.anchor = anchor;
        copy.edit = edit;
        copy.editMode = editMode;
        return copy;
    }

    @Override
    public int getType() {
        return TYPE;
    }

    @Override
    public void transform(Matrix matrix) {
        path.transform(matrix);
        editor = null;
        editing = false;
    }

    @Override
    protected void populateJSON(JSONObject holder) throws JSONException {
        holder.put(JSON_DATA, path.toJSONArray());
    }

    @Override
    protected void loadJSON(JSONObject holder) throws JSONException {
        setPath(APath.fromJSONArray(holder.getJSONArray(JSON_DATA)));
    }
}

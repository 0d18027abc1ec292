/*
 * Edits a compound path by giving each of its subpaths its own ChainEdit and passing every touch,
 * draw and teardown call on to all of them in subpath order. getPath builds a new path by
 * appending each editor's result in that same order. set must run first, because editors stays
 * null until then.
 */
package com.dalvetec.design.editors;

import android.graphics.Canvas;

import com.dalvetec.design.geom.APath;

import java.util.List;

public class MultiChainEdit extends PathEditor {

    ChainEdit[] editors;

    @Override
    public void set(APath path) {
        super.set(path);
        List<APath> paths = path.getPaths();
        // There is one editor per subpath, at the same index as in getPaths(), so getPath puts the
        // results back in the original order.
        editors = new ChainEdit[paths.size()];
        for(int i = 0; i < editors.length; i++) {
            editors[i] = new ChainEdit(0);
            editors[i].set(paths.get(i));
        }
    }

    @Override
    public void onDown(float x, float y) {
        for(ChainEdit edit : editors) edit.onDown(x,y);
    }

    @Override
    public void onMove(float x, float y) {
        for(ChainEdit edit : editors) edit.onMove(x,y);
    }

    @Override
    public void onUp() {
        for(ChainEdit edit : editors) edit.onUp();
    }

    @Override
    public void destroy() {
        for(ChainEdit edit : editors) edit.destroy();
    }

    @Override
    public void draw(Canvas canvas) {
        for(ChainEdit edit : editors) edit.draw(canvas);
    }

    @Override
    public APath getPath(boolean apply) {
        APath path = new APath();
        for(ChainEdit edit : editors) path.addPath(edit.getPath(apply));
        return path;
    }
}

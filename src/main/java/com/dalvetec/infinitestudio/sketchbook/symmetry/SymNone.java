package com.dalvetec.infinitestudio.sketchbook.symmetry;

import android.graphics.Canvas;
import android.graphics.Matrix;

import com.dalvetec.infinitestudio.geometry.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * No symmetry: a stroke is drawn once, as it is. It has no controls and nothing to move.
 */
public class SymNone extends Sym {

    public SymNone() {
    }

    @Override
    public Sym copy() {
        return new SymNone();
    }

    /**
     * Only the identity, so each stroke has a single copy.
     */
    @Override
    public List<Matrix> getMatrices() {
        List<Matrix> list = new ArrayList<Matrix>(1);
        list.add(new Matrix());
        return list;
    }

    @Override
    public void draw(Canvas canvas) {
    }

    @Override
    public void transform(Matrix matrix) {
    }

    @Override
    public int close(float x, float y) {
        return NONE;
    }

    @Override
    public Point getCenterPoint() {
        return new Point(0, 0);
    }

    @Override
    public float getAngle() {
        return 0;
    }

    @Override
    public int getType() {
        return Symmetry.NONE;
    }
}

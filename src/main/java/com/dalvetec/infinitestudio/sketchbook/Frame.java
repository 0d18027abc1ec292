package com.dalvetec.infinitestudio.sketchbook;

import android.graphics.Canvas;

/**
 * Something drawn as one piece of the picture, known by its id.
 */
public abstract class Frame {

    public int id;

    public Frame() {
    }

    public abstract void draw(Canvas canvas);
}

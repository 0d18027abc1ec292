package com.dalvetec.design.shapes;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * The shape that the draw tool makes, chosen from the shape buttons, and the factory of
 * constructors by type id (the id getType() writes into saved files): 0 freehand, 1 line,
 * 2 circle, 3 rectangle, 4 oval, 5 pen, 6 arc, 7 free path, 9 distorted shape.
 */
public class ShapeManager {

    public static int type = 0;

    /**
     * A new constructor for the current shape.
     */
    public static Constructor getConstructor() {
        return getConstructor(type);
    }

    public static Constructor getConstructor(int type) {
        switch (type) {
            case 1: return new LineConstructor();
            case 2: return new CircleConstructor();
            case 3: return new RectangleConstructor();
            case 4: return new EllipseConstructor();
            case 5: return new PenConstructor();
            case 6: return new ArcConstructor();
            case PathConstructor.TYPE: return new PathConstructor();
            case 9: return new DistortConstructor();
            default: return new FreeConstructor();
        }
    }

    /**
     * The settings of the current shape.
     */
    public static void populateSettings(Activity activity, ViewGroup container) {
        getConstructor().populateSettings(activity, container);
    }
}

package com.dalvetec.infinitestudio.sketchbook;

import android.graphics.Matrix;
import android.view.MotionEvent;

/**
 * One touch, stylus, eraser or mouse pointer, read from a MotionEvent by its index. The id is the
 * event's pointer id and stays fixed; update and updateFromHistory refresh everything else.
 */
public class Pointer {

    public int id;
    public float x;
    public float y;
    public float pressure = 1;
    /**
     * Radians away from perpendicular to the screen, 0 for tools that do not report it.
     */
    public float tilt;
    /**
     * Orientation of the tool in radians, as MotionEvent.getOrientation reports it.
     */
    public float rotation;
    /**
     * The event this pointer was last read from.
     */
    public MotionEvent event;
    public long eventTime;

    private int toolType = MotionEvent.TOOL_TYPE_UNKNOWN;

    public Pointer(int id) {
        this.id = id;
    }

    public void update(MotionEvent event, int index) {
        this.event = event;
        x = event.getX(index);
        y = event.getY(index);
        pressure = event.getPressure(index);
        tilt = event.getAxisValue(MotionEvent.AXIS_TILT, index);
        rotation = event.getOrientation(index);
        toolType = event.getToolType(index);
        eventTime = event.getEventTime();
    }

    /**
     * Reads the batched sample pos (0 is the oldest) of the pointer at index.
     */
    public void updateFromHistory(MotionEvent event, int index, int pos) {
        this.event = event;
        x = event.getHistoricalX(index, pos);
        y = event.getHistoricalY(index, pos);
        pressure = event.getHistoricalPressure(index, pos);
        tilt = event.getHistoricalAxisValue(MotionEvent.AXIS_TILT, index, pos);
        rotation = event.getHistoricalOrientation(index, pos);
        toolType = event.getToolType(index);
        eventTime = event.getHistoricalEventTime(pos);
    }

    public Pointer copy() {
        Pointer p = new Pointer(id);
        p.x = x;
        p.y = y;
        p.pressure = pressure;
        p.tilt = tilt;
        p.rotation = rotation;
        p.event = event;
        p.eventTime = eventTime;
        p.toolType = toolType;
        return p;
    }

    /**
     * Maps the position only; pressure, tilt and rotation are left as read.
     */
    public void transform(Matrix matrix) {
        float[] pts = new float[]{x, y};
        matrix.mapPoints(pts);
        x = pts[0];
        y = pts[1];
    }

    /**
     * Events that do not name their tool count as finger input.
     */
    public boolean isFinger() {
        return toolType == MotionEvent.TOOL_TYPE_FINGER || toolType == MotionEvent.TOOL_TYPE_UNKNOWN;
    }

    public boolean isStylus() {
        return toolType == MotionEvent.TOOL_TYPE_STYLUS;
    }

    public boolean isEraser() {
        return toolType == MotionEvent.TOOL_TYPE_ERASER;
    }
}

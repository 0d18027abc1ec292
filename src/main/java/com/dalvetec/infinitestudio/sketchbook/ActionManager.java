package com.dalvetec.infinitestudio.sketchbook;

import java.util.ArrayList;

/**
 * An undo history. An edit is made first and then recorded with add; undo and redo move the
 * newest entry between the two stacks and replay it.
 */
public class ActionManager {

    /**
     * Oldest first; the last entry is the next to undo or redo.
     */
    public ArrayList<Action> undos = new ArrayList<Action>();
    public ArrayList<Action> redos = new ArrayList<Action>();

    public ActionManager() {
    }

    /**
     * Records an edit that has already been made. Anything that could be redone is dropped, since
     * it no longer follows from the current state.
     */
    public void add(Action action) {
        undos.add(action);
        redos.clear();
    }

    public void undo() {
        if (undos.isEmpty()) return;
        Action action = undos.remove(undos.size() - 1);
        action.undo();
        redos.add(action);
    }

    public void redo() {
        if (redos.isEmpty()) return;
        Action action = redos.remove(redos.size() - 1);
        action.redo();
        undos.add(action);
    }

    public boolean undosIsEmpty() {
        return undos.isEmpty();
    }

    public boolean redosIsEmpty() {
        return redos.isEmpty();
    }

    /**
     * Forgets the whole history.
     */
    public void destroy() {
        undos.clear();
        redos.clear();
    }

    /**
     * One recorded edit, able to take itself back and to make itself again.
     */
    public static abstract class Action {

        public int type;

        public Action(int type) {
            this.type = type;
        }

        public abstract void undo();

        public abstract void redo();
    }
}

/*
 * Gives the whole app one undo and redo history through static calls, each passed straight to a
 * single ActionManager that no caller can reach or replace, so every part that records or replays
 * edits shares the same two stacks.
 */
package com.dalvetec.infinitestudio.sketchbook;

/**
 * The app-wide undo history of the drawing.
 */
public class CorrectionManager {

    private static ActionManager history = new ActionManager();

    public static void add(ActionManager.Action action) {
        history.add(action);
    }

    public static void undo() {
        history.undo();
    }

    public static void redo() {
        history.redo();
    }

    public static int numberOfUndos() {
        return history.undos.size();
    }

    public static int numberOfRedos() {
        return history.redos.size();
    }

    public static boolean undosIsEmpty() {
        return history.undosIsEmpty();
    }

    public static boolean redosIsEmpty() {
        return history.redosIsEmpty();
    }

    public static void destroy() {
        history.destroy();
    }
}

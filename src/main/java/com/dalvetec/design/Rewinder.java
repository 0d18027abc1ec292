package com.dalvetec.design;

import com.dalvetec.design.tools.ToolManager;

/**
 * The history scrub. reset takes the present position (the number of undos); update sets the
 * position the history bar points at; apply, run from the renderer, undoes or redoes the current
 * tool's history until the drawing stands at that position.
 */
public class Rewinder {

	private static int position;
	private static int target;

	public static void reset(int undos) {
		position = undos;
		target = undos;
	}

	public static void update(int progress) {
		target = progress;
	}

	public static void apply() {
		while(position > target && ToolManager.tool.hasUndos()) {
			ToolManager.tool.undo();
			position--;
		}
		while(position < target && ToolManager.tool.hasRedos()) {
			ToolManager.tool.redo();
			position++;
		}
	}
}

package com.dalvetec.infinitestudio.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * Shortcuts listed together under a title (null: not listed under a heading).
 */
public class KeyCommandGroup {

	final String title;
	final List<KeyCommand> commands = new ArrayList<>();

	public KeyCommandGroup(String title) {
		this.title = title;
	}

	public void add(KeyCommand command) {
		commands.add(command);
	}

	/**
	 * Fires the first command of the group that matches the key and modifiers exactly. A matching
	 * command without an action handles the key without doing anything.
	 */
	public boolean handled(int keyCode, boolean ctrl, boolean alt, boolean shift) {
		for (KeyCommand command : commands) {
			if (command.matches(keyCode, ctrl, alt, shift)) {
				if (command.action != null) command.action.fire();
				return true;
			}
		}
		return false;
	}

}

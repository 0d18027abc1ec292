package com.dalvetec.infinitestudio.ui;

import android.view.KeyEvent;

/**
 * A keyboard shortcut: a key with the exact set of Ctrl, Alt and Shift that must be held, the
 * action it fires and the label the shortcut list shows (null keeps it out of the list).
 */
public class KeyCommand {

	/**
	 * What a shortcut does. id() names the action, so a saved shortcut can be matched to it.
	 */
	public static abstract class Action {

		public abstract void fire();

		public abstract int id();

	}

	int keyCode;
	boolean ctrl, alt, shift;
	final Action action;
	final String label;

	public KeyCommand(int keyCode, boolean ctrl, boolean alt, boolean shift, Action action, String label) {
		this.keyCode = keyCode;
		this.ctrl = ctrl;
		this.alt = alt;
		this.shift = shift;
		this.action = action;
		this.label = label;
	}

	/**
	 * True when the key and all three modifiers are exactly the command's. Ctrl+Shift+Z is not
	 * Ctrl+Z.
	 */
	boolean matches(int keyCode, boolean ctrl, boolean alt, boolean shift) {
		return this.keyCode == keyCode && this.ctrl == ctrl && this.alt == alt && this.shift == shift;
	}

	/**
	 * For example "Ctrl+Shift+Z".
	 */
	String getKeyText() {
		StringBuilder text = new StringBuilder();
		if (ctrl) text.append("Ctrl+");
		if (alt) text.append("Alt+");
		if (shift) text.append("Shift+");
		String key = KeyEvent.keyCodeToString(keyCode);
		if (key.startsWith("KEYCODE_")) key = key.substring("KEYCODE_".length());
		text.append(key);
		return text.toString();
	}

}

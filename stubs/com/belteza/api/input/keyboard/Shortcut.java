// Stand-in for the host's com.belteza.api.input.keyboard.Shortcut: a named keyboard shortcut.
package com.belteza.api.input.keyboard;

public class Shortcut {

	final String id;
	private final String label;
	private final ShortcutKeyCode keyCode;
	private final boolean shift, ctrl, alt;

	public Shortcut(String id, String label, ShortcutKeyCode keyCode, boolean shift, boolean ctrl, boolean alt) {
		this.id = id;
		this.label = label;
		this.keyCode = keyCode;
		this.shift = shift;
		this.ctrl = ctrl;
		this.alt = alt;
	}
}

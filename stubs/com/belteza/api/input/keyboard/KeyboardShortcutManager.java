// Stand-in for the host's com.belteza.api.input.keyboard.KeyboardShortcutManager: one shortcut per id.
package com.belteza.api.input.keyboard;

import java.util.HashMap;
import java.util.Map;

public class KeyboardShortcutManager {

	private static final KeyboardShortcutManager instance = new KeyboardShortcutManager();
	private final Map<String, Shortcut> shortcuts = new HashMap<>();

	public static KeyboardShortcutManager getInstance() {
		return instance;
	}

	/** Answers the shortcut already known under the same id, else keeps this one. */
	public synchronized Shortcut syncShortcut(Shortcut shortcut) {
		return shortcuts.computeIfAbsent(shortcut.id, id -> shortcut);
	}
}

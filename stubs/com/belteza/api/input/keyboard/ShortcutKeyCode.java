// Stand-in for the host's com.belteza.api.input.keyboard.ShortcutKeyCode: a key code.
package com.belteza.api.input.keyboard;

public class ShortcutKeyCode {

	private final int keyCode;

	public ShortcutKeyCode(int keyCode) {
		this.keyCode = keyCode;
	}
}

/*
 * Declares three keypad callbacks: pressed key text, delete and clear.
 */
package com.zendenix.jink.widget;

public interface JinkNumberKeyPadInterface {
	void onKeyPadPressed(String text);
	void onDeletePressed();
	void onClear();
}

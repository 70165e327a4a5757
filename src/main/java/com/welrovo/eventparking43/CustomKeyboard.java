/*
 * Attaches the numbers keyboard to a KeyboardView and applies each key to the field's text
 * directly: delete removes the selection or the character before the cursor, enter is sent to the
 * field as a key press, and any other code is inserted as its character over the selection.
 */
package com.welrovo.eventparking43;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.view.KeyEvent;
import android.widget.EditText;

/** The on-screen keyboards that type into a field; NUMBERS is digits with delete and enter. */
public class CustomKeyboard {

	/**
	 * 10 is the code of '\n', so a key with that code acts as enter.
	 */
	static final int KEYCODE_ENTER = 10;

	public static void PickAKeyboard(final EditText field, String type, final Context context, KeyboardView keyboardView) {
		// NUMBERS is the only keyboard there is
		keyboardView.setKeyboard(new Keyboard(context, R.xml.numbers));
		keyboardView.setOnKeyboardActionListener(new KeyboardView.OnKeyboardActionListener() {
			public void onKey(int primaryCode, int[] keyCodes) {
				CustomVibrate.VibrateButton(context);
				Editable text = field.getText();
				// Selection ends may come in either order; for a selection from 5 back to 2, start
				// becomes 2 and end 5.
				int start = Math.max(0, Math.min(field.getSelectionStart(), field.getSelectionEnd()));
				int end = Math.max(field.getSelectionStart(), field.getSelectionEnd());
				// With no selection both ends are -1, so the edit goes to the end of the text.
				if (end < 0)
					start = end = text.length();
				if (primaryCode == Keyboard.KEYCODE_DELETE) {
					if (start < end)
						text.delete(start, end);
					else if (start > 0)
						text.delete(start - 1, start);
				} else if (primaryCode == KEYCODE_ENTER) {
					// Sending both down and up gives the field a full press, so a listener on
					// either action sees it.
					field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
					field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
				} else {
					// Code 49, for example, inserts "1", replacing any selected text.
					text.replace(start, end, String.valueOf((char) primaryCode));
				}
			}

			public void onPress(int primaryCode) {
			}

			public void onRelease(int primaryCode) {
			}

			public void onText(CharSequence text) {
			}

			public void swipeLeft() {
			}

			public void swipeRight() {
			}

			public void swipeDown() {
			}

			public void swipeUp() {
			}
		});
	}
}

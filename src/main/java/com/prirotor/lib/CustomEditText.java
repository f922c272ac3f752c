/*
 * An EditText whose input connection wraps the one the base class creates. When the input method
 * finishes composing, the widget's whole current text is saved in inputStr and printed, and then
 * the call is passed on. commitText and sendKeyEvent go straight to the wrapped connection.
 */
package com.prirotor.lib;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

public class CustomEditText extends EditText {

	private final String TAG = "CustomEditText";

	private String inputStr = "";

	public CustomEditText(Context context) {
		super(context);
		this.inputStr = "";
	}
	
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		// The wrapper is created as non-mutable and gets this widget, so finishComposingText can
		// read the widget's text.
		return new CustomInputConnection(super.onCreateInputConnection(outAttrs), false, CustomEditText.this);
	}

	class CustomInputConnection extends InputConnectionWrapper {
		
		private final String TAG = "CustomInputConnection";
		
		public CustomEditText cet = null;
		
		public CustomInputConnection(InputConnection target, boolean mutable, CustomEditText cet) {
			super(target, mutable);
			this.cet = cet;
		}

		@Override
		public boolean finishComposingText() {
			// cet is the same instance as CustomEditText.this, because onCreateInputConnection
			// passes that in. The text is read before the call is delegated.
			CustomEditText.this.inputStr = cet.getText().toString();
			System.out.println("finishComposingText = " + inputStr);
			return super.finishComposingText();
		}
		
		@Override
		public boolean commitText(CharSequence text, int newCursorPosition) {
			return super.commitText(text, newCursorPosition);
		}

		@Override
		public boolean sendKeyEvent(KeyEvent event) {
			return super.sendKeyEvent(event);
		}
	}
}

/*
 * Text field that sets the phone input type in each constructor and checks its content with
 * RegistrationDaemon.isValidPhoneCharacters.
 */
package com.obtazo.nemo.regist;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

public class PhoneEditText extends EditText {

	public PhoneEditText(Context context) {
		super(context);
		setInputType(InputType.TYPE_CLASS_PHONE);
	}

	public PhoneEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
        setInputType(InputType.TYPE_CLASS_PHONE);
	}

	public PhoneEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        setInputType(InputType.TYPE_CLASS_PHONE);
	}
	
	/**
	 * Throws IllegalStateException unless the text is valid, then returns it trimmed, which drops
	 * the surrounding whitespace that the pattern allows.
	 */
	public String getPhoneNumber() {
		if (!isValid()) {
			throw new IllegalStateException("only valid phone number allow get");
		}
		return getText().toString().trim();
	}
	
	public boolean isValid() {
		return RegistrationDaemon.isValidPhoneCharacters(getText().toString());
	}
}

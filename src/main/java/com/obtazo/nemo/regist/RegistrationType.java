/*
 * Records which sign-up path created the profile; RegistrationDaemon saves it to preferences.
 */
package com.obtazo.nemo.regist;

public enum RegistrationType {
	PHONE, FACEBOOOK, GOOGLE
}

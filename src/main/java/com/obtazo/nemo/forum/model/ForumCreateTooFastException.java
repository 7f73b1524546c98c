/*
 * Domain error with no arguments, reported under the create_forum_too_fast i18n key.
 */
package com.obtazo.nemo.forum.model;

import com.obtazo.nemo.model.DomainException;

public class ForumCreateTooFastException extends DomainException{

	private static final long serialVersionUID = 5656456802286602832L;

	@Override
	public String getI18nKey() {
		return "create_forum_too_fast";
	}

}

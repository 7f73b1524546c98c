/*
 * A field-less exception that reports the key forum_article_not_found_exception and is marked
 * LogAsWarn. Being final, it cannot be subclassed, so its "@type" name always resolves to this
 * class.
 */
package com.obtazo.nemo.model;

import com.obtazo.nemo.rpc.LogAsWarn;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@LogAsWarn
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public final class ForumArticleNotFoundException extends DomainException {
	private static final long serialVersionUID = 3446303288847425265L;

	@JsonCreator
	public ForumArticleNotFoundException() {
		super();
	}

	@Override
	public String getI18nKey() {
		return "forum_article_not_found_exception";
	}
}

/*
 * A field-less, final exception marked LogAsWarn that reports the key forum_deauthorized; it adds
 * no JSON properties of its own beyond its "@type" name.
 */
package com.obtazo.nemo.model;

import com.obtazo.nemo.rpc.LogAsWarn;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@LogAsWarn
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public final class ForumDeauthorizedException extends DomainException {
	private static final long serialVersionUID = 8003507083669420237L;

	@JsonCreator
	public ForumDeauthorizedException() {
		super();
	}

	@Override
	public String getI18nKey() {
		return "forum_deauthorized";
	}
}

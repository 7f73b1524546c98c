/*
 * Fieldless domain error for a URL that could not be parsed. Jackson restores it by type name, and
 * getI18nKey supplies its message key.
 */
package com.obtazo.nemo.model.tongzhi;

import com.obtazo.nemo.model.DomainException;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.annotate.JsonTypeInfo.Id;

@JsonTypeInfo(use = Id.NAME)
public class CannotParseUrlException extends DomainException {

	@JsonCreator
	public CannotParseUrlException() {
	}

	@Override
	public String getI18nKey() {
		return "error_cannot_parse_url";
	}

}

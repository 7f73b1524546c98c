/*
 * Abstract base for messages that ask the other party for something; it makes subclasses pushed,
 * visible and not copyable unless they override these flags.
 */
package com.obtazo.nemo.message.model;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public abstract class AskMessage extends DomainMessage {

	private static final long serialVersionUID = -220319403607569343L;
	
	@JsonCreator
	protected AskMessage() {
		super();
	}

	@Override
	public boolean isCopyable() {
		return false;
	}
	
	@Override
	public boolean isHidden() {
		return false;
	}
	
	@Override
	public boolean requirePush() {
		return true;
	}

}

/*
 * Holds the deletion timer of a self-destructing message. It starts sealed (deleteTime 0), is
 * opened once to start a countdown of expireDuration, and is then judged opened or expired against
 * the wall clock each time isState is called. For example, with expireDuration 10000 and open() at
 * time 1000, deleteTime becomes 11000: at 5000 the state is OPENED, and at 12000 it is EXPIRED.
 */
package com.obtazo.nemo.message.model;

import java.io.Serializable;

public final class DeleteTimeSecret implements Serializable {

	private static final long serialVersionUID = -5147596986255208027L;

	public static DeleteTimeSecret create(long timerExpireLength) {
		return new DeleteTimeSecret(SEALED_TIME, timerExpireLength);
	}

	private static final long BUFFER_DURATION = 5 * 1000;
	private static final long SEALED_TIME = 0;

	private long deleteTime;
	private final long expireDuration;

	public DeleteTimeSecret(long deleteTime, long expireDuration) {
		this.deleteTime = deleteTime;
		this.expireDuration = expireDuration;
	}

	/**
	 * A deleteTime more than expireDuration plus the 5-second buffer ahead of now also counts as
	 * EXPIRED, as happens when the device clock is set back after opening.
	 */
	private ISecret.State calcState() {
		if (getDeleteTime() == SEALED_TIME) {
			return ISecret.State.SEALED;
		}

		long currentTime = System.currentTimeMillis();
		if (currentTime <= getDeleteTime() && getDeleteTime() - currentTime <= expireDuration + BUFFER_DURATION) {
			return ISecret.State.OPENED;
		} else {
			return ISecret.State.EXPIRED;
		}

	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DeleteTimeSecret other = (DeleteTimeSecret) obj;
		if (deleteTime != other.deleteTime) {
			return false;
		} else if (expireDuration != other.expireDuration) {
			return false;
		}

		return true;
	}

	public long getDeleteTime() {
		return deleteTime;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (deleteTime ^ (deleteTime >>> 32));
		result = prime * result + (int) (expireDuration ^ (expireDuration >>> 32));
		return result;
	}

	public boolean isState(ISecret.State expected) {
		return expected == calcState();
	}

	/**
	 * Only a sealed secret starts its countdown, so a second call leaves deleteTime unchanged.
	 */
	public void open() {
		if (isState(ISecret.State.SEALED)) {
			setDeleteTime(System.currentTimeMillis() + expireDuration);
		}
	}

	private void setDeleteTime(long deleteTime) {
		this.deleteTime = deleteTime;
	}

	/**
	 * After expiry the result is negative. While still sealed it equals minus the current time,
	 * because deleteTime is 0.
	 */
	public long timeToExpireInMilli() {
		return getDeleteTime() - System.currentTimeMillis();
	}

	@Override
	public String toString() {
		return "DeleteTimeSecret [deleteTime=" + deleteTime + ", expireDuration=" + expireDuration + "]";
	}

}

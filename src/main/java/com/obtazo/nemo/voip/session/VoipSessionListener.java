package com.obtazo.nemo.voip.session;

public interface VoipSessionListener {

	/**
	 * The method is called when the current session has closed.
	 */
	void onSessionClosed();

	void onSessionError(String error);
	
	void onSessionPeerLost();

	/**
	 * The method is called with a human readable string when the current
	 * session state has been changed.
	 */
	void onSessionStateChanged(String state);

	/**
	 * The method reports the session information.
	 */
	void onSessinoReport(VoipSessionReport report);

	/**
	 * Dummy Listener implemented as enum Singleton.
	 */
	static enum Dummy implements VoipSessionListener {

		INSTANCE;

		public void onSessinoReport(VoipSessionReport report) {
		}

		public void onSessionClosed() {
		}

		public void onSessionError(String error) {
		}
		
		public void onSessionPeerLost() {
		}

		public void onSessionStateChanged(String state) {
		}
	}
}

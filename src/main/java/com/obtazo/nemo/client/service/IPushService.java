/*
 * Declares one blocking call that pushes a VoIP dialing JSON message for a user and an
 * application.
 */
package com.obtazo.nemo.client.service;

import com.obtazo.nemo.client.AsyncException;

public interface IPushService {

	public void pushVoipDialing(String jsonMsg, String userId, String applicationId) throws AsyncException;

}

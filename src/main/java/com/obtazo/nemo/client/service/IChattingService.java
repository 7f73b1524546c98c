/*
 * Declares chat messaging calls: sending domain messages and status, acknowledging offline syncs,
 * fetching the next sync after a number, and tracking acknowledgements by JSON string. Only
 * acknowledge and getNextSync declare AsyncException; the rest declare no checked exception.
 */
package com.obtazo.nemo.client.service;

import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.model.message.OfflineMessageDto;
import com.obtazo.nemo.model.message.OfflineSyncDto;
import com.obtazo.nemo.status.model.IChatStatus;

public interface IChattingService {

	public void sendMessage(DomainMessage msg);

	public void acknowledge(OfflineSyncDto offlineSync) throws AsyncException;
	
	public DomainMessage convertDomainMessage(OfflineMessageDto string);

	public void sendReceiveAck(String jsonString);

	public OfflineSyncDto getNextSync(int lastSyncNo) throws AsyncException;

	public void sendStatus(String statusJsonString, IChatStatus chatStatus);

	public boolean removeWaitSendAcks(String jsonString);
	
	public boolean isWaitSendAck(String jsonString);
	
	public boolean isMessageResendable(String messageType);
	
}

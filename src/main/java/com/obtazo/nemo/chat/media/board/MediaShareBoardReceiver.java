/*
 * Listens for the media message transfer broadcast on behalf of a MediaShareBoardActivity, and on
 * each one has the activity re-read its downloading list from the transfer service. registerAction
 * and unregisterAction both check whether fulltimeReceiver is null, so a repeated registration is
 * ignored and unregistering without a prior registration does nothing.
 */
package com.obtazo.nemo.chat.media.board;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.obtazo.nemo.chat.model.MediaMessageTransferEvent;

public class MediaShareBoardReceiver {
    
    private final MediaShareBoardActivity chatGroupMediaShareBoard;
    /**
     * Non-null exactly while registered with a context; unregisterAction must be given the same
     * context.
     */
    private DownloadedReceiver fulltimeReceiver;

    public MediaShareBoardReceiver(MediaShareBoardActivity chatGroupMediaShareBoard) {
        this.chatGroupMediaShareBoard = chatGroupMediaShareBoard;
    }
    
    public void registerAction(Context context) {
        if (fulltimeReceiver == null) {
            fulltimeReceiver= new DownloadedReceiver(chatGroupMediaShareBoard);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.obtazo.nemo.chat.model.MEDIA_MESSAGE_TRANSFER_EVENT");
            context.registerReceiver(fulltimeReceiver, intentFilter);
        }
    }
    
    public void unregisterAction(Context context) {
        if (fulltimeReceiver != null) {
            context.unregisterReceiver(fulltimeReceiver);
            fulltimeReceiver = null;
        }
    }

    /**
     * A static nested class, so it reaches the activity only through its explicit field, which
     * stays referenced until the receiver is unregistered.
     */
    private static class DownloadedReceiver extends BroadcastReceiver {

        private final MediaShareBoardActivity chatGroupMediaShareBoard;

        public DownloadedReceiver( MediaShareBoardActivity chatGroupMediaShareBoard) {
            this.chatGroupMediaShareBoard = chatGroupMediaShareBoard;
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //Refresh the downloading list on any transfer event
            if("com.obtazo.nemo.chat.model.MEDIA_MESSAGE_TRANSFER_EVENT".equals(action)) {
                MediaMessageTransferEvent event = (MediaMessageTransferEvent)intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");
                // The refresh re-reads the list from the bound service, so every transfer event of
                // any kind leads to the same call.
                this.chatGroupMediaShareBoard.updateDownloadingList();                
            }
          
        }
        
    }
}

/*
 * Models a sticker message identified by a code string, with a sticker version and a local
 * transfer state. createBySender fixes the version at 3 and calls initial(); Jackson uses the same
 * private constructor, which rejects a null code. The transfer state starts PENDING and moves
 * through the updateTransferAs methods, where COMPLETE is final: every update except
 * updateTransferAsComplete is ignored once the state is COMPLETE.
 */
package com.obtazo.nemo.message.model;

import android.content.Context;

import com.obtazo.nemo.R;
import com.obtazo.nemo.sticker.model.StickerManager;
import com.obtazo.util.DesignContract;

import org.apache.commons.lang3.StringEscapeUtils;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use=JsonTypeInfo.Id.NAME)
public class StickerMessage extends DomainMessage {

    private static final long serialVersionUID = 3194512955216541677L;

    /**
     * The states a sticker transfer moves through; the update methods below treat COMPLETE as
     * terminal.
     */
    public static enum StickerTransferState {
        PENDING, TRANSFERING, COMPLETE, NOT_FOUND, NOT_VISIBLE, READY
    }
    
    public static StickerMessage createBySender(String code) {
        // New stickers are sent as version 3; data read through the JSON constructor may carry
        // another value.
        StickerMessage message = new StickerMessage(code, 3);
        message.initial();
        return message;
    }
    
    private final String code;
    private final int stickerVersion;
    /**
     * Each new instance starts PENDING, whichever constructor path built it.
     */
    private StickerTransferState state = StickerTransferState.PENDING;
    
    @JsonCreator
    private StickerMessage(@JsonProperty("code") String code, @JsonProperty("stickerVersion") int stickerVersion) {
        DesignContract.preCondition(code != null, "code should not be null");
        this.stickerVersion = stickerVersion;
        this.code = code;
    }

    @Override
    public boolean isCopyable() {
        return false;
    }

    @Override
    public boolean requirePush() {
        return true;
    }
    
    @Override
    public boolean isHidden() {
        return false;
    }
    
    @Override
    public MessageItemViewType getItemViewType(String myUid) {
        return isSender(myUid) ? MessageItemViewType.STICKER_SELF : MessageItemViewType.STICKER_OTHER;
    }
    
    @Override
    public String getNotificationMsg(Context context, String... params) {
        return String.format(context.getText(R.string.last_sticker_msg).toString(), (Object[])params);
    }
    
    @JsonProperty
    public String getCode() {
        return this.code;
    }
    
    // A missing version is read as 0 and reported as version 1.
    @JsonProperty
    public final int getStickerVersion() {
        return this.stickerVersion == 0 ? 1 : this.stickerVersion;
    }
    
    public String getPackageCode() {
        // Delegates to StickerManager, so the package code is derived from code alone.
        return StickerManager.getPackageCode(this.code);
    }

    
    
    public StickerTransferState getTransferState() {
        return this.state;
    }
    
    public boolean isTransferring() {
        return this.getTransferState() == StickerTransferState.TRANSFERING;
    }
    
    public final void updateTransferAsNotVisible() {
        // The guard keeps COMPLETE from being overwritten; for example, a late NOT_VISIBLE update
        // after COMPLETE leaves the state COMPLETE.
        if (state != StickerTransferState.COMPLETE) {
            state = StickerTransferState.NOT_VISIBLE;
        }
    }
    
    public final void updateTransferAsNotFound() {
        if (state != StickerTransferState.COMPLETE) {
            state =  StickerTransferState.NOT_FOUND;
        }
    }
    
    public final void updateTransferAsComplete() {
        // The only update with no guard, so it can move any state, including PENDING or NOT_FOUND,
        // straight to COMPLETE.
        state =  StickerTransferState.COMPLETE;
    }
    
    public final void updateTransferAsTransfering(int pct) {
        if (state != StickerTransferState.COMPLETE) {
            state = StickerTransferState.TRANSFERING;
        }
    }
    public void updateTransferAsPending() {
        if (state != StickerTransferState.COMPLETE) {
            state = StickerTransferState.PENDING;
        }
    }
    public void updateTransferAsReady() {
        if (state != StickerTransferState.COMPLETE) {
            state = StickerTransferState.READY;
        }
    }

    @Override
    public String toString() {
        return "StickerMessage [code=" + getCode() + "]";
    }

    @Override
    public String getBackupMessage(Context context) {
        // Example: code "happy_cat" becomes "happy cat", HTML-escaped and wrapped in an italic
        // span.
        return "<span class=\"italic-font\">" + StringEscapeUtils.escapeHtml4(this.getCode().replace("_", " ")) + "</span>";
    }
}

/*
 * Records that a user liked a picture message, holding the liked message's id and the uid of the
 * picture's owner. Senders build it through createBySender, and Jackson restores it through the
 * private creator, so both paths pass the same precondition. The owner uid decides the
 * notification wording (the current user's own photo or someone else's) and supplies the nickname
 * in the exported backup text.
 */
package com.obtazo.nemo.message.model;

import android.content.Context;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.util.DesignContract;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.annotate.JsonTypeInfo.Id;

@JsonTypeInfo(use=Id.NAME)
public class LikePictureMessage extends DomainMessage {

	private static final long serialVersionUID = 123041229150791120L;
	private final String likedMessageId;
	private final String ownerUid;

	public static LikePictureMessage createBySender(String likedMessageId, String ownerUid) {
		LikePictureMessage m = new LikePictureMessage(likedMessageId, ownerUid);
		m.initial();
		return m;
	}
	
	@JsonCreator
	private LikePictureMessage(
			@JsonProperty("likedMessageId") final String likedMessageId, 
			@JsonProperty("ownerUid") final String ownerUid ) {
		// The check sits in the constructor rather than the factory, so it also covers decoded
		// payloads.
		DesignContract.preCondition(likedMessageId != null, "content should not be null");
		this.likedMessageId = likedMessageId;
		this.ownerUid = ownerUid;
	}

	@Override
	public MessageItemViewType getItemViewType(final String uid) {
		// The viewer's uid picks the side: the sender sees LIKE_PICTURE_SELF and everyone else
		// sees LIKE_PICTURE_OTHER.
		return isSender(uid)?MessageItemViewType.LIKE_PICTURE_SELF:MessageItemViewType.LIKE_PICTURE_OTHER;
	}

	@Override
	public String getNotificationMsg(Context context, String... args) {
		// When the current user owns the liked picture, all args feed the "your photo" template;
		// otherwise only args[0] is used, paired with the owner's nickname, so args must hold at
		// least one element.
		if (StringUtils.equals(getOwnerUid(), NemoManagers.pref.getUid())) {
			return context.getString(R.string.last_like_your_photo_msg, (Object[]) args);
		}
		return context.getString(R.string.last_like_photo_msg, args[0], NemoManagers.friendManager.getNickname(context, getOwnerUid()));
	}

	@Override
	public boolean requirePush() {
		return true;
	}

	@Override
	public boolean isCopyable() {
		return false;
	}

	@JsonProperty
	public String getLikedMessageId() {
		return likedMessageId;
	}


	@JsonProperty
	public String getOwnerUid() {
		return ownerUid;
	}

	@Override
	public String toString() {
		return "LikePictureMessage [likedMessageId=" + likedMessageId + ", ownerUid=" + ownerUid + "]";
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public String getBackupMessage(Context context) {
		// The nickname is HTML-escaped because the backup text is HTML.
		return context.getString(R.string.export_msg_like_picture, StringEscapeUtils.escapeHtml4(NemoManagers.friendManager.getNickname(context, getOwnerUid())));	
	}
}

package com.obtazo.nemo.message.model;

import android.content.Context;

import com.obtazo.nemo.R;
import com.obtazo.nemo.storage.ExternalLocalKeyPath;
import com.obtazo.nemo.storage.LocalKeyPath;
import com.obtazo.nemo.storage.aws.RemoteKeyPath;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use=JsonTypeInfo.Id.NAME)
public class UpdateGroupIconMessage extends DomainMessage {
	
	private static final long serialVersionUID = -4008921710610620820L;

	public static UpdateGroupIconMessage createBySender(String topic, String iconFileName) {
		UpdateGroupIconMessage msg = new UpdateGroupIconMessage(topic, iconFileName);
		msg.initial();
		return msg;
	}
	
	/**
	 * The relative path passes through checkedRelativePath before use, so a topic or file name
	 * holding a ".." segment throws instead of yielding a path.
	 */
	public static LocalKeyPath createLocalKeyPath(String topic, String iconFileName){
		return new ExternalLocalKeyPath(checkedRelativePath(String.format("cubie/chatgroup/%s/%s", topic, iconFileName)));
	}
	
	/**
	 * Splits on both slash and backslash and compares whole segments: "t/../x.png" gives "t",
	 * "..", "x.png" and throws, while "..x.png" is one segment and passes.
	 */
	private static String checkedRelativePath(String path) {
		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment)) {
				throw new IllegalArgumentException("invalid local path: " + path);
			}
		}
		return path;
	}
	
	public static RemoteKeyPath createRemoteKeyPathOfIcon(String topic, String iconFileName){
		return RemoteKeyPath.createDefaultRegionKeyPath(remoteKeyPathOfIcon(topic, iconFileName));
	}
	
	private static String remoteKeyPathOfIcon(String topic, String fileName){
		return String.format("cubie/chatgroup/%s/%s", topic, fileName);
	}
	
	private final String topic;
	private final String iconFileName;

	@JsonCreator
	private UpdateGroupIconMessage(
			@JsonProperty("topic") String topic,
			@JsonProperty("iconFileName") String iconFileName) {
		super();
		this.topic = topic;
		this.iconFileName = iconFileName;
	}

	@JsonProperty
	public String getIconFileName() {
		return iconFileName;
	}

	@Override
	public MessageItemViewType getItemViewType(String senderUid) {
		return MessageItemViewType.UPDATE_CHAT_GROUP_ICON;
	}

	public LocalKeyPath getLocalKeyPathOfIcon() {
		return createLocalKeyPath(topic, iconFileName);
	}

	@Override
	public String getNotificationMsg(Context ctx, String... senderName) {
		// senderName is cast to Object[] so each name fills its own placeholder in the resource
		// string, instead of the whole array being passed as one argument.
		return String.format(ctx.getText(R.string.msg_update_chat_group_icon).toString(), (Object[]) senderName);
	}

	public RemoteKeyPath getRemoteKeyPathOfIcon() {
		return RemoteKeyPath.createDefaultRegionKeyPath(remoteKeyPathOfIcon(topic, iconFileName));
	}

	@JsonProperty
	public String getTopic() {
		return topic;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public boolean isCopyable() {
		return false;
	}

	@Override
	public String getBackupMessage(Context ctx) {
		return "<span class=\"italic-font\">" + ctx.getString(R.string.export_msg_update_group_icon) + "</span>";
	}

	
}

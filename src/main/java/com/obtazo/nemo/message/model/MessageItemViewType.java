/*
 * Integer codes for each kind of chat list row, mostly split into SELF and OTHER variants by who
 * sent the message. The codes run without gaps from 0 to 50, with IGNORE at -1 for messages that
 * get no row. fromItemViewType maps a code back and returns IGNORE for any code it does not find.
 */
package com.obtazo.nemo.message.model;

public enum MessageItemViewType {
	IGNORE(-1),
	TEXT_SELF(0),
	TEXT_OTHER(1),
	ADD_CHAT_GROUP_MEMBER(2),
	CREATE_CHAT_GROUP(3),
	LEAVE_CHAT_GROUP(4),
	UPDATE_CHAT_GROUP_NAME(5),
	PICTURE_SELF(6),
	PICTURE_OTHER(7),
	AUDIO_SELF(8),
	AUDIO_OTHER(9),
	VIDEO_SELF(10),
	VIDEO_OTHER(11),
	PAINT_SELF(12),
	PAINT_OTHER(13),
	UNKNOWN_SELF(14),
	STICKER_SELF(15),
	STICKER_OTHER(16),
	VOICE_SELF(17),
	VOICE_OTHER(18),
	UNKNOWN_OTHER(19),
	LOCATION_SELF(20),
	LOCATION_OTHER(21),
	SECRET_TEXT_SELF(22),
	SECRET_TEXT_OTHER(23),
	ASK_PICTURE_SELF(24),
	ASK_PICTURE_OTHER(25),
	ASK_LOCATION_SELF(26),
	ASK_LOCATION_OTHER(27),
	YOUTUBE_SELF(28),
	YOUTUBE_OTHER(29),
	SECRET_PICTURE_SELF(30),
	SECRET_PICTURE_OTHER(31),
	CALL_LOG_SELF(32),
	CALL_LOG_OTHER(33),
	MISSED_CALL_OTHER(34),
	UPDATE_CHAT_GROUP_ICON(35),
	PICTURE_SELF_BIG(36),
	PICTURE_OTHER_BIG(37),
	PIN_ASSET_SELF(38),
	PIN_ASSET_OTHER(39),
	LIKE_PICTURE_SELF(40),
	LIKE_PICTURE_OTHER(41),
	REMOVE_CHAT_GROUP_MEMBER(42),
	FILE_SELF(43),
	FILE_OTHER(44),
	CUSTOM_STICKER_SELF(45),
	CUSTOM_STICKER_OTHER(46),
	OPEN_API_APP_SELF(47),
	OPEN_API_APP_OTHER(48),
	PUB_CHANNEL_SELF(49),
	PUB_CHANNEL_OTHER(50)
	;

	private int itemViewType;

	public static MessageItemViewType fromItemViewType(int itemViewType) {
		// A linear scan over every constant; the first matching code wins.
		for (MessageItemViewType it: MessageItemViewType.values()) {
			if (it.getItemViewType() == itemViewType) {
				return it;
			}
		}
		return IGNORE;
	}

	public static int getViewTypeCount() {
		// Excludes IGNORE: 52 constants minus one gives 51, matching codes 0 to 50. A new constant
		// whose code leaves a gap would break that match.
		return values().length - 1;
	}

	private MessageItemViewType(int itemViewType) {
		this.itemViewType = itemViewType;
	}

	public int getItemViewType() {
		return itemViewType;
	}
}

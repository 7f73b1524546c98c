/*
 * Holds an immutable, JSON-mapped message that carries an app card: body text, a notification
 * string, an optional sized image, an optional link and an optional button with per-platform URLs,
 * and store URLs. Jackson builds it through the annotated constructor and writes it back through
 * the @JsonProperty getters, so the property names on both sides must stay matched. The
 * notification string feeds all three text summaries (backup, last-message preview and push text).
 * The has* checks report which optional parts are filled in.
 */
package com.obtazo.nemo.message.model;

import android.content.Context;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class OpenApiAppMessage extends DomainMessage {

	private static final long serialVersionUID = -7829521655996039845L;
	
	private final String appName;
	private final String text;
	
	/**
	 * May be null; the summary methods trim it, which turns null into an empty string.
	 */
	private final String notification;
	
	private final String imageUrl;
	/**
	 * Both must be above zero for hasImage() to report an image.
	 */
	private final int imageWidth, imageHeight;
	
	private final String linkText;
	private final String linkUrlForAndroid, linkUrlForIos;
	private final String linkGooglePlayUrl;
	private final boolean googlePlayUrlAsApkUrl;
	
	private final String buttonText;
	private final String buttonImageUrl;
	private final String buttonUrlForAndroid, buttonUrlForIos;
	private final String buttonGooglePlayUrl;
	
	private final String iphoneAppStoreUrl;
	private final String ipadAppStoreUrl;
	
	
	@JsonCreator
	public OpenApiAppMessage(
			@JsonProperty("appName") String appName, 
			@JsonProperty("text") String text,
			@JsonProperty("notification") String notification,
			@JsonProperty("imageUrl") String imageUrl, 
			@JsonProperty("imageWidth") int imageWidth, 
			@JsonProperty("imageHeight") int imageHeight, 
			@JsonProperty("linkText") String linkText, 
			@JsonProperty("linkUrlForAndroid") String linkUrlForAndroid, 
			@JsonProperty("linkUrlForIos") String linkUrlForIos, 
			@JsonProperty("linkGooglePlayUrl") String linkGooglePlayUrl, 
			@JsonProperty("googlePlayUrlAsApkUrl") boolean googlePlayUrlAsApkUrl, 
			@JsonProperty("buttonText") String buttonText,
			@JsonProperty("buttonImageUrl") String buttonImageUrl, 
			@JsonProperty("buttonUrlForAndroid") String buttonUrlForAndroid, 
			@JsonProperty("buttonUrlForIos") String buttonUrlForIos, 
			@JsonProperty("buttonGooglePlayUrl") String buttonGooglePlayUrl, 
			@JsonProperty("iphoneAppStoreUrl") String iphoneAppStoreUrl, 
			@JsonProperty("ipadAppStoreUrl") String ipadAppStoreUrl) {
		this.appName = appName;
		this.text = text;
		this.notification = notification;
		this.imageUrl = imageUrl;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		this.linkText = linkText;
		this.linkUrlForAndroid = linkUrlForAndroid;
		this.linkUrlForIos = linkUrlForIos;
		this.linkGooglePlayUrl = linkGooglePlayUrl;
		this.googlePlayUrlAsApkUrl = googlePlayUrlAsApkUrl;
		this.buttonText = buttonText;
		this.buttonImageUrl = buttonImageUrl;
		this.buttonUrlForAndroid = buttonUrlForAndroid;
		this.buttonUrlForIos = buttonUrlForIos;
		this.buttonGooglePlayUrl = buttonGooglePlayUrl;
		this.iphoneAppStoreUrl = iphoneAppStoreUrl;
		this.ipadAppStoreUrl = ipadAppStoreUrl;
	}

	
	@JsonProperty
	public String getAppName() {
		return appName;
	}

	
	/**
	 * Trims before escaping, so null becomes "" and surrounding whitespace is dropped; for example
	 * "  a<b " becomes "a&lt;b".
	 */
	@Override
	public String getBackupMessage(Context context) {
		return StringEscapeUtils.escapeHtml4(StringUtils.trimToEmpty(getNotification()));
	}

	
	@JsonProperty
	public String getButtonGooglePlayUrl() {
		return buttonGooglePlayUrl;
	}

	
	@JsonProperty
	public String getButtonImageUrl() {
		return buttonImageUrl;
	}

	
	@JsonProperty
	public String getButtonText() {
		return buttonText;
	}

	
	@JsonProperty
	public String getButtonUrlForAndroid() {
		return buttonUrlForAndroid;
	}

	
	@JsonProperty
	public String getButtonUrlForIos() {
		return buttonUrlForIos;
	}


	@JsonProperty
	public int getImageHeight() {
		return imageHeight;
	}


	@JsonProperty
	public String getImageUrl() {
		return imageUrl;
	}


	@JsonProperty
	public int getImageWidth() {
		return imageWidth;
	}


	@JsonProperty
	public String getIpadAppStoreUrl() {
		return ipadAppStoreUrl;
	}


	@JsonProperty
	public String getIphoneAppStoreUrl() {
		return iphoneAppStoreUrl;
	}


	/**
	 * Chooses between the self and other view types by isSender(senderUid).
	 */
	@Override
	public MessageItemViewType getItemViewType(String senderUid) {
		return isSender(senderUid) ? MessageItemViewType.OPEN_API_APP_SELF : MessageItemViewType.OPEN_API_APP_OTHER;
	}

	/**
	 * Same trimmed notification as getBackupMessage() but not HTML-escaped; context and args are
	 * ignored.
	 */
	public String getLastMsgText(Context context, String... args) {
		return StringUtils.trimToEmpty(getNotification());
	}


	@JsonProperty
	public String getLinkGooglePlayUrl() {
		return linkGooglePlayUrl;
	}


	@JsonProperty
	public String getLinkText() {
		return linkText;
	}


	@JsonProperty
	public String getLinkUrlForAndroid() {
		return linkUrlForAndroid;
	}


	@JsonProperty
	public String getLinkUrlForIos() {
		return linkUrlForIos;
	}


	@JsonProperty
	public String getNotification() {
		return notification;
	}


	/**
	 * params must hold at least one element, since params[0] is read with no length check, and
	 * later elements are ignored; with {"Bot"} and notification " hi " the result is "Bot : hi".
	 */
	@Override
	public String getNotificationMsg(Context context, String... params) {
		return params[0] + " : " + StringUtils.trimToEmpty(getNotification());
	}


	@JsonProperty
	public String getText() {
		return text;
	}
	
	
	/**
	 * Only the label is checked, so button text with no URLs still counts; null, empty or
	 * whitespace-only text means no button.
	 */
	public boolean hasAppButton() {
		return !StringUtils.isBlank(buttonText);
	}
	
	
	/**
	 * As in hasAppButton(), only the label decides and the link URLs are not looked at.
	 */
	public boolean hasAppLink() {
		return !StringUtils.isBlank(linkText);
	}
	
	
	/**
	 * A URL alone is not enough: imageUrl "x" with width 0 gives false, since all three conditions
	 * must hold.
	 */
	public boolean hasImage() {
		return !StringUtils.isBlank(imageUrl) && imageWidth > 0 && imageHeight > 0;
	}


	/**
	 * Fixed at false here, whereas PaintMessage and PictureMessage return true.
	 */
	@Override
	public boolean isCopyable() {
		return false;
	}

	@JsonProperty
	public boolean isGooglePlayUrlAsApkUrl() {
		return googlePlayUrlAsApkUrl;
	}

	@Override
	public boolean isHidden() {
		return false;
	}


	@Override
	public boolean requirePush() {
		return true;
	}
	
	
	/**
	 * Prints all eighteen fields, with notification last rather than in declaration order; null
	 * fields appear as "null".
	 */
	@Override
	public String toString() {
		return "OpenApiAppMessage [appName=" + appName + ", text=" + text
				+ ", imageUrl=" + imageUrl + ", imageWidth=" + imageWidth
				+ ", imageHeight=" + imageHeight + ", linkText=" + linkText
				+ ", linkUrlForAndroid=" + linkUrlForAndroid
				+ ", linkUrlForIos=" + linkUrlForIos + ", linkGooglePlayUrl="
				+ linkGooglePlayUrl + ", buttonText=" + buttonText
				+ ", buttonImageUrl=" + buttonImageUrl
				+ ", buttonUrlForAndroid=" + buttonUrlForAndroid
				+ ", buttonUrlForIos=" + buttonUrlForIos
				+ ", buttonGooglePlayUrl=" + buttonGooglePlayUrl
				+ ", iphoneAppStoreUrl=" + iphoneAppStoreUrl
				+ ", ipadAppStoreUrl=" + ipadAppStoreUrl
				+ ", googlePlayUrlAsApkUrl=" + googlePlayUrlAsApkUrl
				+ ", notification=" + notification + "]";
	}

}

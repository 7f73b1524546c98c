/*
 * Represents a chat message that carries a custom sticker: a list of sticker image key paths plus
 * optional effect key paths, with the sticker and effect sizes and the effect offsets. A sender
 * builds it from a CustomSticker through createBySender, and Jackson rebuilds it through the
 * annotated private constructor, with the annotated getters giving the serialized field names. The
 * remaining methods turn the stored key strings into local and remote storage paths, or into
 * local/remote pairs, so that sticker files and effect files can be moved between device storage
 * and the remote store. The sticker files use the message's s3endpoint, while the effect files use
 * the default region.
 */
package com.obtazo.nemo.message.model;

import android.content.Context;
import android.util.Pair;

import com.obtazo.nemo.R;
import com.obtazo.nemo.sticker.custom.model.CustomSticker;
import com.obtazo.nemo.storage.ExternalLocalKeyPath;
import com.obtazo.nemo.storage.LocalKeyPath;
import com.obtazo.nemo.storage.aws.RemoteKeyPath;
import com.obtazo.util.DesignContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class CustomStickerMessage extends DomainMessage {
	private static final long serialVersionUID = -5079204953502950806L;

	/**
	 * Wraps the sticker's single key path in a one-element list, so a message built here always
	 * has exactly one sticker key path. It then calls initial() to mark it read, in SEND state,
	 * with the current receive time, which createContentValues needs.
	 */
	public static CustomStickerMessage createBySender(CustomSticker customSticker) {
		CustomStickerMessage customStickerMessage = new CustomStickerMessage(customSticker.getCustomStickerCode(), Arrays.asList(customSticker.getKeyPath()),
				customSticker.getS3endpoint(), customSticker.getWidth(), customSticker.getHeight(), customSticker.getEffectKeyPaths(), customSticker
						.getEffectOffsetX(), customSticker.getEffectOffsetY(), customSticker.getEffectWidth(), customSticker.getEffectHeight());

		customStickerMessage.initial();
		return customStickerMessage;
	}

	private final String customStickerCode;
	private final List<String> keyPaths;
	private final String s3endpoint;
	private final int width;
	private final int height;
	private final List<String> effectKeyPaths;
	private final int effectOffsetX;
	private final int effectOffsetY;
	private final int effectWidth;
	private final int effectHeight;

	/**
	 * Jackson calls this constructor when decoding, so a null customStickerCode fails the
	 * precondition during decoding. The other values are stored as given, and keyPaths or
	 * effectKeyPaths may arrive as null.
	 */
	@JsonCreator
	private CustomStickerMessage(@JsonProperty("customStickerCode") String code, @JsonProperty("keyPaths") List<String> keyPaths,
			@JsonProperty("s3endpoint") String s3endpoint, @JsonProperty("width") int width, @JsonProperty("height") int height,
			@JsonProperty("effectKeyPaths") List<String> effectKeyPaths, @JsonProperty("effectOffsetX") int effectOffsetX,
			@JsonProperty("effectOffsetY") int effectOffsetY, @JsonProperty("effectWidth") int effectWidth,
			@JsonProperty("effectHeight") int effectHeight) {

		DesignContract.preCondition(code != null, "code should not be null");
		customStickerCode = code;
		this.keyPaths = keyPaths;
		this.s3endpoint = s3endpoint;
		this.width = width;
		this.height = height;
		this.effectKeyPaths = effectKeyPaths;
		this.effectOffsetX = effectOffsetX;
		this.effectOffsetY = effectOffsetY;
		this.effectWidth = effectWidth;
		this.effectHeight = effectHeight;
	}

	/**
	 * Builds one animated path per effect from the first sticker key path, so it needs a non-empty
	 * keyPaths list whenever effects are present. With no effects it returns an immutable empty
	 * list, which callers must not add to.
	 */
	public List<LocalKeyPath> getAnimatedKeyPaths() {
		List<LocalKeyPath> keyPaths = Collections.emptyList();
		if (effectKeyPaths != null) {
			keyPaths = CustomSticker.createAnimatedKeyPaths(this.keyPaths.get(0), effectKeyPaths.size());
		}
		return keyPaths;
	}

	@Override
	public String getBackupMessage(Context context) {
		return "<span class=\"italic-font\">" + context.getString(R.string.export_msg_custom_sticker) + "</span>";
	}

	@JsonProperty
	public String getCustomStickerCode() {
		return customStickerCode;
	}

	/**
	 * Goes through getEffectKeyPaths, so a null effect list gives an empty result instead of
	 * failing. Each remote path uses the default region rather than s3endpoint.
	 */
	public List<Pair<LocalKeyPath, RemoteKeyPath>> getEffectFileKeyPaths() {
		List<Pair<LocalKeyPath, RemoteKeyPath>> pairs = new ArrayList<Pair<LocalKeyPath, RemoteKeyPath>>();
		for (String effectKeyPath : this.getEffectKeyPaths()) {
			pairs.add(new Pair<LocalKeyPath, RemoteKeyPath>(new ExternalLocalKeyPath(effectKeyPath), RemoteKeyPath.createDefaultRegionKeyPath(effectKeyPath)));
		}
		return pairs;
	}

	@JsonProperty
	public int getEffectHeight() {
		return effectHeight;
	}

	/**
	 * Normalizes a missing effect list to an immutable empty list, so code that loops over effects
	 * never sees null.
	 */
	@JsonProperty
	public List<String> getEffectKeyPaths() {
		List<String> keyPaths = Collections.emptyList();
		if (effectKeyPaths != null) {
			keyPaths = effectKeyPaths;
		}
		return keyPaths;
	}

	public List<LocalKeyPath> getEffectLocalKeyPaths() {
		List<LocalKeyPath> localKeyPaths = Collections.emptyList();
		if (effectKeyPaths != null) {
			localKeyPaths = new ArrayList<LocalKeyPath>();
			for (String effectKeyPath : this.effectKeyPaths) {
				localKeyPaths.add(new ExternalLocalKeyPath(effectKeyPath));
			}
		}
		return localKeyPaths;
	}

	@JsonProperty
	public int getEffectOffsetX() {
		return effectOffsetX;
	}

	@JsonProperty
	public int getEffectOffsetY() {
		return effectOffsetY;
	}

	@JsonProperty
	public int getEffectWidth() {
		return effectWidth;
	}

	/**
	 * Returns null when there are no effects, and the second-effect getter below does the same
	 * when there are fewer than two; neither method throws.
	 */
	public String getFirstEffectKeyPath() {
		return getEffectKeyPaths().size() < 1 ? null : getEffectKeyPaths().get(0);
	}

	@JsonProperty
	public int getHeight() {
		return height;
	}

	@Override
	public MessageItemViewType getItemViewType(String loginedUid) {
		return this.isSender(loginedUid) ? MessageItemViewType.CUSTOM_STICKER_SELF : MessageItemViewType.CUSTOM_STICKER_OTHER;
	}

	@JsonProperty
	public List<String> getKeyPaths() {
		return keyPaths;
	}

	/**
	 * Unlike the effect getters, this one and the other sticker-path methods loop over keyPaths
	 * directly, so they need a non-null list; a null list would throw.
	 */
	public List<LocalKeyPath> getLocalKeyPaths() {
		List<LocalKeyPath> keyPaths = new ArrayList<LocalKeyPath>();
		for (String keyPath : this.keyPaths) {
			keyPaths.add(new ExternalLocalKeyPath(keyPath));
		}
		return keyPaths;
	}

	@Override
	public String getNotificationMsg(Context context, String... args) {
		return String.format(context.getText(R.string.last_custom_sticker_msg).toString(), (Object[]) args);
	}

	/**
	 * Each sticker key is paired with this message's s3endpoint to get a regional remote path.
	 */
	public List<RemoteKeyPath> getRemoteKeyPaths() {
		List<RemoteKeyPath> keyPaths = new ArrayList<RemoteKeyPath>();
		for (String keyPath : this.keyPaths) {
			keyPaths.add(RemoteKeyPath.createRegionKeyPath(this.s3endpoint, keyPath));
		}
		return keyPaths;
	}

	@JsonProperty
	public String getS3endpoint() {
		return s3endpoint;
	}

	public String getSecondEffectKeyPath() {
		return getEffectKeyPaths().size() < 2 ? null : getEffectKeyPaths().get(1);
	}

	/**
	 * Pairs each sticker key's local path with its remote path on the message's endpoint, in the
	 * same order as keyPaths.
	 */
	public List<Pair<LocalKeyPath, RemoteKeyPath>> getStickerFileKeyPaths() {
		List<Pair<LocalKeyPath, RemoteKeyPath>> pairs = new ArrayList<Pair<LocalKeyPath, RemoteKeyPath>>();
		for (String stickerKeyPath : this.keyPaths) {
			pairs.add(new Pair<LocalKeyPath, RemoteKeyPath>(new ExternalLocalKeyPath(stickerKeyPath), RemoteKeyPath.createRegionKeyPath(this.s3endpoint,
					stickerKeyPath)));
		}
		return pairs;
	}

	@JsonProperty
	public int getWidth() {
		return width;
	}

	@Override
	public boolean isCopyable() {
		return false;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	/**
	 * Custom sticker messages ask for a push, while the base class returns false.
	 */
	@Override
	public boolean requirePush() {
		return true;
	}

}

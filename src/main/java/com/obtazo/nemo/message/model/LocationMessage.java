/*
 * Shared location with an address, coordinates, zoom and a rendered map image stored as a file.
 * Each createBySender overload copies either an existing message or a SharableLocation, calls
 * initial() and resets transfer progress to zero. complete() sets a flag that both isComplete and
 * isUploadComplete report, and that flag is serialized with the other fields. One file name yields
 * two paths: a sanitized local path under cubie/map, and a remote key under the sender's folder.
 * The remote key resolves against the stored s3endpoint or against the default region when none is
 * stored.
 */
package com.obtazo.nemo.message.model;

import android.content.Context;

import com.obtazo.nemo.R;
import com.obtazo.nemo.map.SharableLocation;
import com.obtazo.nemo.storage.ExternalLocalKeyPath;
import com.obtazo.nemo.storage.LocalKeyPath;
import com.obtazo.nemo.storage.aws.RemoteKeyPath;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.annotate.JsonTypeInfo.Id;

@JsonTypeInfo(use=Id.NAME)
public class LocationMessage extends AbstractMediaMessage {

	private static final long serialVersionUID = 2974574439650304650L;
	/**
	 * Fixed map size used when sharing from a SharableLocation; the copy factory keeps the source
	 * message's size instead.
	 */
	public static final int WIDTH_OF_MAP = 640;
	public static final int HEIGHT_OF_MAP = 480;

	private final String address;
	private final double latitude;
	private final double longitude;
	private final String fileName;
	private final int mapWidth;
	private final int mapHeight;
	private final int zoom;
	/**
	 * The only non-final field, so complete() can set it after construction; nothing here resets
	 * it to false.
	 */
	private boolean complete;

	public static LocationMessage createBySender(LocationMessage message, String fileName, String s3endpoint) {
		LocationMessage m = new LocationMessage(message.getAddress(), message.getLatitude(), message.getLongitude(), fileName, message.getMapWidth(), message.getMapHeight(), message.getZoom(), false, s3endpoint);
		m.initial();
		m.updateTransferAsTransfering(0);
		return m;
	}
	
	public static LocationMessage createBySender(SharableLocation sharableLocation, String fileName, String s3endpoint) {
		LocationMessage m = new LocationMessage(sharableLocation.getAddress(), sharableLocation.getLatitude(), sharableLocation.getLongitude(), fileName, WIDTH_OF_MAP, HEIGHT_OF_MAP, sharableLocation.getZoom(), false, s3endpoint);
		m.initial();
		m.updateTransferAsTransfering(0);
		return m;
	}
	
	@JsonCreator
	private LocationMessage(@JsonProperty("address") String address, @JsonProperty("latitude") double latitude, @JsonProperty("longitude") double longitude, @JsonProperty("fileName") String fileName , @JsonProperty("mapWidth") int mapWidth, @JsonProperty("mapHeight") int mapHeight, @JsonProperty("zoom") int zoom, @JsonProperty("complete") boolean complete, @JsonProperty("s3endpoint") String s3endpoint) {
		super(s3endpoint);
		this.address = address;
		this.latitude = latitude;
		this.longitude = longitude;
		this.fileName = fileName;
		this.mapWidth = mapWidth;
		this.mapHeight = mapHeight;
		this.zoom = zoom;
		this.complete = complete;
		// Runs for decoded instances too, so every LocationMessage starts with transfer progress 0
		// whatever its stored complete flag says.
		updateTransferAsTransfering(0);
	}

	@Override
	public MessageItemViewType getItemViewType(String uid) {
		return isSender(uid) ? MessageItemViewType.LOCATION_SELF : MessageItemViewType.LOCATION_OTHER;
	}

	@Override
	public LocalKeyPath getAssetLocalKeyPath() {
		return getLocalKeyPath();
	}

	public LocalKeyPath getLocalKeyPath() {
		return createLocalKeyPath(fileName);
	}

	@Override
	public RemoteKeyPath getAssetRemoteKeyPath() {
		return getRemoteKeyPathWithS3EndPoint();
	}

	public void complete() {
		complete = true;
	}

	@JsonProperty
	public boolean isComplete() {
		return complete;
	}

	@JsonProperty
	public String getFileName() {
		return fileName;
	}

	public RemoteKeyPath getRemoteKeyPathWithS3EndPoint() {
		String remoteKeyPath = getRemoteKeyPath();
		// A null endpoint means the default region; otherwise the key is bound to the recorded
		// endpoint, e.g. key cubie/u1/map/a.png with endpoint E resolves under E.
		return getS3endpoint() == null ? RemoteKeyPath.createDefaultRegionKeyPath(remoteKeyPath) : RemoteKeyPath.createRegionKeyPath(getS3endpoint(), remoteKeyPath);
	}

	@Override
	public String getNotificationMsg(Context context, final String... args) {
		// A blank address (null, empty or whitespace) uses a generic template with the sender name
		// args[0]; otherwise the text reads "name : address".
		if (StringUtils.isBlank(address)) {
			return String.format(context.getString(R.string.last_location_msg), args[0]);
		}
		return args[0] + " : " +  getAddress();
	}

	@Override
	public String getShareEvent() {
		return "share_map";
	}

	@Override
	public boolean isCopyable() {
		return true;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public boolean isPastableToBoard() {
		return true;
	}

	public boolean isUploadComplete() {
		return complete;
	}

	@Override
	public List<RemoteKeyPath> getAllRemoteKeyPaths() {
		// The map image is the only stored file, so this list and the local one each hold exactly
		// one path.
		List<RemoteKeyPath> list = new ArrayList<RemoteKeyPath>();
		list.add(getRemoteKeyPathWithS3EndPoint());
		return list;
	}

	@Override
	public List<LocalKeyPath> getAllLocalKeyPaths() {
		List<LocalKeyPath> list = new ArrayList<LocalKeyPath>();
		list.add(getLocalKeyPath());
		return list;
	}

	public static LocalKeyPath createLocalKeyPath(String fileName) {
		// Local files go under cubie/map with a flattened name, e.g. fileName "a/b.png" becomes
		// cubie/map/a_b.png.
		return new ExternalLocalKeyPath(String.format("cubie/map/%s", toLocalFileName(fileName)));
	}

	private static String toLocalFileName(String fileName) {
		// Each slash or backslash becomes an underscore, so the name cannot add directory levels
		// to the local path.
		String name = StringUtils.replaceChars(fileName, "/\\", "__");
		// After flattening, "." and ".." are the only names that could still refer to a directory;
		// they become "_" and "__".
		if (".".equals(name) || "..".equals(name)) {
			return StringUtils.replaceChars(name, '.', '_');
		}
		return name;
	}

	@JsonProperty
	public final String getAddress() {
		return address;
	}

	@JsonProperty
	public final double getLatitude() {
		return latitude;
	}

	@JsonProperty
	public final double getLongitude() {
		return longitude;
	}

	@JsonProperty
	public final int getMapWidth() {
		return mapWidth;
	}

	@JsonProperty
	public final int getMapHeight() {
		return mapHeight;
	}

	@JsonProperty
	public final int getZoom() {
		return zoom;
	}

	private String getRemoteKeyPath() {
		// Unlike the local path, the remote key keeps the raw file name under the sender's folder,
		// e.g. sender u1 and a.png give cubie/u1/map/a.png.
		return String.format("cubie/%s/map/%s", getSenderId(), fileName);
	}

	@Override
	public String getBackupMessage(Context context) {
		return "<span class=\"italic-font\">" + StringEscapeUtils.escapeHtml4(address) + "</span>";
	}

	@Override
	public String toString() {
		return "LocationMessage [address=" + address + ", latitude=" + latitude + ", longitude=" + longitude + ", complete=" + complete + ", fileName=" + fileName + ", mapWidth=" + mapWidth + ", mapHeight=" + mapHeight + ", zoom=" + zoom + ", getS3endpoint()=" + getS3endpoint() + "]";
	}
}

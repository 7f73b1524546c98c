/*
 * Models a self-expiring picture message whose caption is AES-encrypted and whose image bytes go
 * through the static encrypt and decrypt helpers. createBySender trims and encrypts the caption,
 * attaches a five-second DeleteTimeSecret, calls initial() and starts the transfer at 0. The JSON
 * constructor rebuilds the DeleteTimeSecret from the stored deleteTime with the same duration, and
 * open, timeToExpireInMilli and isState all delegate to it. Local paths sit under a temp folder
 * keyed by file name, while the remote path adds the sender id and uses the default region when no
 * S3 endpoint is set.
 */
package com.obtazo.nemo.message.model;

import android.content.Context;

import com.obtazo.nemo.R;
import com.obtazo.nemo.crypt.Encryption;
import com.obtazo.nemo.storage.ExternalLocalKeyPath;
import com.obtazo.nemo.storage.LocalKeyPath;
import com.obtazo.nemo.storage.aws.RemoteKeyPath;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use=JsonTypeInfo.Id.NAME)
public class SecretPictureMessage extends AbstractMediaMessage implements ISecret {

    private static final long serialVersionUID = 8720345576733748032L;

    /**
     * Five seconds in milliseconds; the same value is used when sending and when rebuilding from
     * JSON, so both copies count down the same span.
     */
    private final static long EXPIRE_DURATION = 5 * 1000L;
    
    public static SecretPictureMessage createBySender(String fileName, long fileLength, String text, String s3endpoint) throws GeneralSecurityException {
        Encryption encryption = Encryption.createAESEncryption();
        // trimToEmpty turns a null caption into "" so encrypt always gets a string; for example "
        // hi " becomes "hi".
        text = StringUtils.trimToEmpty(text);
        String encryptedText = encryption.encrypt(text);
        
        SecretPictureMessage message = new SecretPictureMessage(
                DeleteTimeSecret.create(EXPIRE_DURATION),
                fileName, 
                fileLength, 
                false, 
                encryptedText, 
                s3endpoint
                );
        
        message.initial();
        // Puts the sender's copy into the transferring state at 0 percent.
        message.updateTransferAsTransfering(0);
        
        return message;
    }

    
    /**
     * Not serialized itself; getDeleteTime writes its deleteTime, and the JSON constructor
     * rebuilds the secret from that.
     */
    @JsonIgnore
    private final DeleteTimeSecret deleteTimeSecret;
    private final String fileName;
    private final long fileLength;
    /**
     * The only mutable field: complete() sets it, and isComplete exposes it to JSON.
     */
    private boolean complete;
    
    private final String encryptedText;
    
    private SecretPictureMessage(DeleteTimeSecret deleteTimeSecret, String fileName, long fileLength, boolean complete, String encryptedText, String s3endpoint) {
        super(s3endpoint);
        this.deleteTimeSecret = deleteTimeSecret;
        this.fileName = fileName;
        this.fileLength = fileLength;
        this.complete = complete;
        this.encryptedText = encryptedText;
    }
    
    @JsonCreator
    private SecretPictureMessage(
            @JsonProperty("deleteTime") long deleteTime,
            @JsonProperty("fileName") String fileName, 
            @JsonProperty("fileLength") long fileLength, 
            @JsonProperty("complete") boolean complete, 
            @JsonProperty("encryptedText") String encryptedText,
            @JsonProperty("s3endpoint") String s3endpoint
            ) {
        // The JSON form carries only the delete time, so the duration always comes from
        // EXPIRE_DURATION and never from the data.
        this(new DeleteTimeSecret(deleteTime, EXPIRE_DURATION), fileName, fileLength, complete, encryptedText, s3endpoint);
    }


    /**
     * Example: "a.jpg" yields "thumb-a.jpg".
     */
    public static String createTemporaryLocalThumbnailFileName(String fileName) {
        return "thumb-" + fileName;
    }
    
    public void complete() {
        this.complete = true;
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
        return isSender(myUid) ? MessageItemViewType.SECRET_PICTURE_SELF : MessageItemViewType.SECRET_PICTURE_OTHER;
    }
    
    @Override
    public String getShareEvent() {
        return "share_secret_picture";
    }

    @Override
    public String getNotificationMsg(Context context, String ... params) {
        return String.format(context.getText(R.string.last_secret_picture_msg).toString(), (Object[])params);
    }


    @Override
    public boolean isAutoCountDown(String myUid) {
        // Only the sender's copy counts down automatically; a receiver's copy returns false here.
        return isSender(myUid);
    }
    
    @JsonProperty
    private long getDeleteTime() {
        return deleteTimeSecret.getDeleteTime();
    }
    
    @JsonProperty
    public String getFileName() {
        return fileName;
    }


    public LocalKeyPath getLocalKeyPath() {
        return createLocalKeyPath(fileName);
    }
    
    /**
     * Both helpers build a new AES Encryption on each call, the same way the caption is encrypted.
     */
    public static byte[] encryptBitmap(byte[] bitmapBytes) throws GeneralSecurityException{
        return Encryption.createAESEncryption().encrypt(bitmapBytes);
    }
    
    public static byte[] decryptBitmap(byte[] bitmapBytes) throws GeneralSecurityException{
        return Encryption.createAESEncryption().decrypt(bitmapBytes);
    }

    private String getRemoteKeyPath() {
        // Example: sender "s1" and file "p.jpg" give "cubie/s1/secret_pic/p.jpg".
        return String.format("cubie/%s/secret_pic/%s", getSenderId(), fileName);
    }

    public RemoteKeyPath getRemoteKeyPathWithS3EndPoint() {
        // A null endpoint selects the default region; otherwise the stored endpoint picks the
        // region for the same key.
        return getS3endpoint() == null ? RemoteKeyPath.createDefaultRegionKeyPath(getRemoteKeyPath()) : RemoteKeyPath.createRegionKeyPath(getS3endpoint(), getRemoteKeyPath());
    }

    @Override
    public List<LocalKeyPath> getAllLocalKeyPaths() {
        // Each list holds exactly one path, the picture itself; the thumbnail path is not
        // included.
        List<LocalKeyPath> list = new ArrayList<LocalKeyPath>();
        list.add(getLocalKeyPath());
        return list;
    }
    @Override
    public List<RemoteKeyPath> getAllRemoteKeyPaths() {
        List<RemoteKeyPath> list = new ArrayList<RemoteKeyPath>();
        list.add(getRemoteKeyPathWithS3EndPoint());
        return list;
    }
    @JsonProperty
    public long getFileLength() {
        return this.fileLength;
    }

    @JsonProperty
    public boolean isComplete() {
        return this.complete;
    }
    
    
    @Override
    public LocalKeyPath getAssetLocalKeyPath() {
        return getLocalKeyPath();
    }
    @Override
    public RemoteKeyPath getAssetRemoteKeyPath() {
        return getRemoteKeyPathWithS3EndPoint();
    }

    @Override
    public String getBackupMessage(Context context) {
        // Secret pictures put an empty string into backups, so neither caption nor image reference
        // is exported.
        return "";
    }
    
    public static LocalKeyPath createLocalKeyPath(String fileName) {
        // Example: "p.jpg" maps to the external path "cubie/temp/p.jpg", and its thumbnail sits
        // beside it as "cubie/temp/thumb-p.jpg".
        return new ExternalLocalKeyPath(String.format("cubie/temp/%s", fileName));
    }
    public static LocalKeyPath createTemporaryLocalThumbnailKeyPath(String fileName) {
        return new ExternalLocalKeyPath(String.format("cubie/temp/%s", createTemporaryLocalThumbnailFileName(fileName)));
    }
    
    public LocalKeyPath getTemporaryLocalThumbnailKeyPath() {
        return createTemporaryLocalThumbnailKeyPath(fileName);
    }


    @Override
    public void open() {
        deleteTimeSecret.open();
    }

    @Override
    public long timeToExpireInMilli() {
        return deleteTimeSecret.timeToExpireInMilli();
    }
    
    @Override
    public boolean isState(ISecret.State state) {
        return deleteTimeSecret.isState(state);
    }
    
    public String getDecryptedText() throws GeneralSecurityException {
        Encryption encryption = Encryption.createAESEncryption();
        // Decrypts the stored caption; a message from createBySender with a null caption decrypts
        // to "".
        return encryption.decrypt(encryptedText);
    }
    
    @JsonProperty
    private String getEncryptedText(){
        return encryptedText;
    }


    @Override
    public String toString() {
        // Prints the encrypted caption, never the plain text.
        return "SecretPictureMessage [fileName=" + fileName + ", complete=" + complete + ", encryptedText="
                + encryptedText + ", deleteTimeSecret=" + deleteTimeSecret + ", fileLength=" + fileLength
                + ", getS3endpoint()=" + getS3endpoint() + "]";
    }
    
    


}

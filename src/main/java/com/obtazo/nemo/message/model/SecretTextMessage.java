/*
 * Models a secret text message whose body is AES-encrypted before it is stored and whose lifetime
 * is a ten-second DeleteTimeSecret. createBySender encrypts the plain text, builds the message
 * with a fresh secret and calls initial(); the JSON constructor rebuilds the secret from the
 * stored deleteTime instead. open, isState and timeToExpireInMilli pass straight through to that
 * secret, and getDecryptedContent reverses the encryption on demand.
 */
package com.obtazo.nemo.message.model;

import android.content.Context;

import com.obtazo.nemo.R;
import com.obtazo.nemo.crypt.Encryption;
import com.obtazo.util.DesignContract;

import java.security.GeneralSecurityException;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use=JsonTypeInfo.Id.NAME)
public class SecretTextMessage extends DomainMessage implements ISecret {
    
    /**
     * Ten seconds in milliseconds, twice the secret picture's span; applied both when sending and
     * when rebuilding from JSON.
     */
    private final static long EXPIRE_DURATION = 10 * 1000L;

    private static final long serialVersionUID = -7234439519810623892L;

    
    public static SecretTextMessage createBySender(String content) throws GeneralSecurityException {
        Encryption encryption = Encryption.createAESEncryption();
        // Only the ciphertext is kept, so the message never holds the plain text.
        String encryptedContent = encryption.encrypt(content);
        
        SecretTextMessage textMessage = new SecretTextMessage(encryptedContent, 
                DeleteTimeSecret.create(EXPIRE_DURATION));
        textMessage.initial();
        return textMessage;
    }
    

    private final String content;
    @JsonIgnore
    private final DeleteTimeSecret deleteTimeSecret;

    private SecretTextMessage(String content, DeleteTimeSecret deleteTimeSecret){
        // DesignContract rejects a null body here, which covers both the factory path and the JSON
        // path.
        DesignContract.preCondition(content != null, "content should not be null");
        this.content = content;
        this.deleteTimeSecret = deleteTimeSecret;
    }
    
    @JsonCreator
    private SecretTextMessage(@JsonProperty("content") String content,
            @JsonProperty("deleteTime") long deleteTime
            ) {
        this(content, new DeleteTimeSecret(deleteTime, EXPIRE_DURATION));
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
        return isSender(myUid) ? MessageItemViewType.SECRET_TEXT_SELF : MessageItemViewType.SECRET_TEXT_OTHER;
    }

    @Override
    public String getNotificationMsg(Context context, String... params) {
        return String.format(context.getText(R.string.last_secret_text_msg).toString(), (Object[]) params);
    }

    @Override
    public boolean isAutoCountDown(String myUid) {
        // Unlike secret pictures, both the sender's and the receiver's copies count down
        // automatically.
        return true;
    }


    @Override
    public String toString() {
        // Shows the encrypted content, not the plain text.
        return "SecretTextMessage [content=" + content + ", deleteTimeSecret=" + deleteTimeSecret + "]";
    }

    public String getDecryptedContent() throws GeneralSecurityException {
        Encryption encryption = Encryption.createAESEncryption();
        return encryption.decrypt(this.content);
    }
    
    @JsonProperty
    public String getContent() {
        // Serialized as ciphertext, so the JSON never carries the plain body.
        return content;
    }
    
    @JsonProperty
    private long getDeleteTime() {
        return deleteTimeSecret.getDeleteTime();
    }

    @Override
    public String getBackupMessage(Context context) {
        // Secret text puts an empty string into backups.
        return "";
    }

    @Override
    public void open() {
        deleteTimeSecret.open();
    }

    
    @Override
    public boolean isState(ISecret.State state) {
        return deleteTimeSecret.isState(state);
    }

    @Override
    public long timeToExpireInMilli() {
        return deleteTimeSecret.timeToExpireInMilli();
    }

}

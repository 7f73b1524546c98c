/*
 * Holds a publishing channel's identifiers, keys and unsubscribe callback URL in final fields,
 * filled once by Jackson through the annotated constructor. The getters' bean names match the
 * constructor's property names, so Jackson output from the getters can be read back by the same
 * constructor. equals and hashCode both cover all seven fields, so two instances match only when
 * every value matches. toString prints every field except the secret key, which it replaces with a
 * fixed word.
 */
package com.obtazo.nemo.model.channel;

import com.obtazo.nemo.rpc.IDataTransferObject;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class PubChannelDto implements IDataTransferObject {

    private static final long serialVersionUID = -4108083410770960896L;

    private final String pubChannelId;
    private final String openApiAccountId;
    private final String broadcasterUid;
    private final String broadcasterNickname;
    private final String channelKey;
    /**
     * The secret takes part in equals, hashCode and the getter, and so in Jackson output, but
     * toString never prints it.
     */
    private final String secretKey;
    private final String unsubscribeCallbackUrl;

    @JsonCreator
    public PubChannelDto(@JsonProperty("pubChannelId") String pubChannelId,
            @JsonProperty("openApiAccountId") String openApiAccountId,
            @JsonProperty("broadcasterUid") String broadcasterUid,
            @JsonProperty("broadcasterNickname") String broadcasterNickname,
            @JsonProperty("channelKey") String channelKey,
            @JsonProperty("secretKey") String secretKey,
            @JsonProperty("unsubscribeCallbackUrl") String unsubscribeCallbackUrl) {
        super();
        this.pubChannelId = pubChannelId;
        this.openApiAccountId = openApiAccountId;
        this.broadcasterUid = broadcasterUid;
        this.broadcasterNickname = broadcasterNickname;
        this.channelKey = channelKey;
        this.secretKey = secretKey;
        this.unsubscribeCallbackUrl = unsubscribeCallbackUrl;
    }

    @Override
    public boolean equals(Object obj) {
        // The flag starts true, so both the identity case and a full match of every field fall
        // through to return it.
        boolean equal = true;

        if (this == obj) {
            equal = true;
        } else if (obj == null) {
            equal = false;
        } else if (getClass() != obj.getClass()) {
            equal = false;
        } else {

            PubChannelDto other = (PubChannelDto) obj;

            // Each of the first six fields is compared null-safely: two nulls count as equal, one
            // null as unequal, and otherwise String.equals decides. The first mismatch returns
            // false at once.
            if (broadcasterNickname == null) {
                if (other.broadcasterNickname != null) {
                    return false;
                }
            } else if (!broadcasterNickname.equals(other.broadcasterNickname)) {
                return false;
            }
            if (broadcasterUid == null) {
                if (other.broadcasterUid != null) {
                    return false;
                }
            } else if (!broadcasterUid.equals(other.broadcasterUid)) {
                return false;
            }
            if (channelKey == null) {
                if (other.channelKey != null) {
                    return false;
                }
            } else if (!channelKey.equals(other.channelKey)) {
                return false;
            }
            if (openApiAccountId == null) {
                if (other.openApiAccountId != null) {
                    return false;
                }
            } else if (!openApiAccountId.equals(other.openApiAccountId)) {
                return false;
            }
            if (pubChannelId == null) {
                if (other.pubChannelId != null) {
                    return false;
                }
            } else if (!pubChannelId.equals(other.pubChannelId)) {
                return false;
            }
            if (secretKey == null) {
                if (other.secretKey != null) {
                    return false;
                }
            } else if (!secretKey.equals(other.secretKey)) {
                return false;
            }
            // The last field clears the flag instead of returning, and the flag is returned below,
            // so a mismatch here still yields false.
            if (unsubscribeCallbackUrl == null) {
                if (other.unsubscribeCallbackUrl != null) {
                    equal = false;
                }
            } else if (!unsubscribeCallbackUrl.equals(other.unsubscribeCallbackUrl)) {
                equal = false;
            }
        }

        return equal;
    }

    public String getBroadcasterNickname() {
        return broadcasterNickname;
    }

    public String getBroadcasterUid() {
        return broadcasterUid;
    }

    public String getChannelKey() {
        return channelKey;
    }

    public String getOpenApiAccountId() {
        return openApiAccountId;
    }

    public String getPubChannelId() {
        return pubChannelId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getUnsubscribeCallbackUrl() {
        return unsubscribeCallbackUrl;
    }

    /**
     * Applies a multiplier-31 fold over the same seven fields that equals compares, so equal
     * objects hash alike, and a null field adds 0. With all seven fields null the result is 31^7 =
     * 27512614111, which wraps in int arithmetic to 1742810335.
     */
    @Override
    public int hashCode() {
        int prime = 31;
        int result = 1;
        result = prime * result + ((broadcasterNickname == null) ? 0 : broadcasterNickname.hashCode());
        result = prime * result + ((broadcasterUid == null) ? 0 : broadcasterUid.hashCode());
        result = prime * result + ((channelKey == null) ? 0 : channelKey.hashCode());
        result = prime * result + ((openApiAccountId == null) ? 0 : openApiAccountId.hashCode());
        result = prime * result + ((pubChannelId == null) ? 0 : pubChannelId.hashCode());
        result = prime * result + ((secretKey == null) ? 0 : secretKey.hashCode());
        result = prime * result + ((unsubscribeCallbackUrl == null) ? 0 : unsubscribeCallbackUrl.hashCode());
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("PubChannelDto [pubChannelId=");
        builder.append(pubChannelId);
        builder.append(", openApiAccountId=");
        builder.append(openApiAccountId);
        builder.append(", broadcasterUid=");
        builder.append(broadcasterUid);
        builder.append(", broadcasterNickname=");
        builder.append(broadcasterNickname);
        builder.append(", channelKey=");
        builder.append(channelKey);
        // The fixed word keeps the key's value out of any log line that prints this object.
        builder.append(", secretKey=MASKED");
        builder.append(", unsubscribeCallbackUrl=");
        builder.append(unsubscribeCallbackUrl);
        builder.append("]");
        return builder.toString();
    }

}

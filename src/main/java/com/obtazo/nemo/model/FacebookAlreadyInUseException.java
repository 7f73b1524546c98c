/*
 * Reports that an fbuid is already linked to another account, carrying the fbuid plus that
 * account's uid, username and nickname through JSON by type name and the @JsonCreator constructor.
 * The nickname also feeds the message text: getI18nValues returns it as the only argument in place
 * of the null default from DomainException. equals, hashCode and toString cover all four fields.
 */
package com.obtazo.nemo.model;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public final class FacebookAlreadyInUseException extends DomainException {

  private static final long serialVersionUID = -1294289198703339981L;
  private final String fbuid;
  private final String uid;
  private final String username;
  private final String nickname;

  @JsonCreator
  public FacebookAlreadyInUseException(@JsonProperty("fbuid") String fbuid, @JsonProperty("uid") String uid,
      @JsonProperty("username") String username, @JsonProperty("nickname") String nickname) {
    this.fbuid = fbuid;
    this.uid = uid;
    this.username = username;
    this.nickname = nickname;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Objects of any other class are unequal even when they hold the same four values.
    if (getClass() != obj.getClass())
      return false;
    FacebookAlreadyInUseException other = (FacebookAlreadyInUseException) obj;
    // Fields are compared in the order fbuid, nickname, uid, username, stopping at the first
    // mismatch; two nulls count as a match.
    if (fbuid == null) {
      if (other.fbuid != null)
        return false;
    } else if (!fbuid.equals(other.fbuid))
      return false;
    if (nickname == null) {
      if (other.nickname != null)
        return false;
    } else if (!nickname.equals(other.nickname))
      return false;
    if (uid == null) {
      if (other.uid != null)
        return false;
    } else if (!uid.equals(other.uid))
      return false;
    if (username == null) {
      if (other.username != null)
        return false;
    } else if (!username.equals(other.username))
      return false;
    return true;
  }

  @JsonProperty
  public String getFbuid() {
    return fbuid;
  }

  @Override
  public String getI18nKey() {
    return "facebook_already_in_use";
  }

  @Override
  public Object[] getI18nValues() {
    // A new one-element array is built on each call from the current nickname, so a null nickname
    // gives an array holding null, not a null array.
    return new Object[] { nickname };
  }

  @JsonProperty
  public String getNickname() {
    return nickname;
  }

  @JsonProperty
  public String getUid() {
    return uid;
  }

  @JsonProperty
  public String getUsername() {
    return username;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // With all four fields null the result is 31 to the fourth power, 923521.
    result = prime * result + ((fbuid == null) ? 0 : fbuid.hashCode());
    result = prime * result + ((nickname == null) ? 0 : nickname.hashCode());
    result = prime * result + ((uid == null) ? 0 : uid.hashCode());
    result = prime * result + ((username == null) ? 0 : username.hashCode());
    return result;
  }

  @Override
  public String toString() {
    return "FacebookAlreadyInUseException [fbuid=" + fbuid + ", uid=" + uid + ", username=" + username + ", nickname=" + nickname + "]";
  }

}

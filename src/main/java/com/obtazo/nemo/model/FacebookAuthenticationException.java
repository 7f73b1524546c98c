/*
 * Signals a failed authentication for an fbuid, carrying that fbuid and the access token through
 * JSON by type name and the @JsonCreator constructor. equals and hashCode use the token first and
 * the fbuid second, null-safely, and toString prints both values.
 */
package com.obtazo.nemo.model;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class FacebookAuthenticationException extends DomainException {

  private static final long serialVersionUID = -5289888585160889890L;
  private final String fbuid;
  private final String accessToken;

  @JsonCreator
  public FacebookAuthenticationException(@JsonProperty("fbuid") String fbuid,
      @JsonProperty("accessToken") String accessToken) {
    this.fbuid = fbuid;
    this.accessToken = accessToken;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // The class is not final; this exact class check keeps subclass instances unequal to it.
    if (getClass() != obj.getClass())
      return false;
    FacebookAuthenticationException other = (FacebookAuthenticationException) obj;
    if (accessToken == null) {
      if (other.accessToken != null)
        return false;
    } else if (!accessToken.equals(other.accessToken))
      return false;
    // Reached only when the tokens match or are both null.
    if (fbuid == null) {
      if (other.fbuid != null)
        return false;
    } else if (!fbuid.equals(other.fbuid))
      return false;
    return true;
  }

  @JsonProperty
  public String getAccessToken() {
    return accessToken;
  }

  @JsonProperty
  public String getFbuid() {
    return fbuid;
  }

  @Override
  public String getI18nKey() {
    return "facebook_authentication_exception";
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // With a null token this step gives 31, and a null fbuid then gives 961.
    result = prime * result + ((accessToken == null) ? 0 : accessToken.hashCode());
    result = prime * result + ((fbuid == null) ? 0 : fbuid.hashCode());
    return result;
  }

  @Override
  public String toString() {
    return "FacebookAuthenticationException [fbuid=" + fbuid + ", accessToken=" + accessToken + "]";
  }

}

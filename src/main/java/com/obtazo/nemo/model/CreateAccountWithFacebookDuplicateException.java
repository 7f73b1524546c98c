/*
 * Reports that an account with the given fbuid already exists, round-tripped through JSON by type
 * name and the @JsonCreator constructor. Equality and hash depend on fbuid alone, with null
 * allowed on either side.
 */
package com.obtazo.nemo.model;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public final class CreateAccountWithFacebookDuplicateException extends DomainException {

  private static final long serialVersionUID = -1077518572080484934L;
  private final String fbuid;

  @JsonCreator
  public CreateAccountWithFacebookDuplicateException(@JsonProperty("fbuid") String fbuid) {
    this.fbuid = fbuid;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    CreateAccountWithFacebookDuplicateException other = (CreateAccountWithFacebookDuplicateException) obj;
    // Two instances with a null fbuid are equal; one null and one non-null are not.
    if (fbuid == null) {
      if (other.fbuid != null)
        return false;
    } else if (!fbuid.equals(other.fbuid))
      return false;
    return true;
  }

  @JsonProperty
  public String getFbuid() {
    return fbuid;
  }

  @Override
  public String getI18nKey() {
    return "account_duplicate";
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // This is 31 * 1 plus the fbuid hash, so a null fbuid hashes to 31.
    result = prime * result + ((fbuid == null) ? 0 : fbuid.hashCode());
    return result;
  }

  @Override
  public String toString() {
    return "CreateAccountWithFacebookDuplicateException [fbuid=" + fbuid + "]";
  }

}

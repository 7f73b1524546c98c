/*
 * Reports a duplicate account creation with the raw phone number and pincode that were sent,
 * serialized by type name so Jackson can rebuild it through the @JsonCreator constructor. equals,
 * hashCode and toString all work on these two fields, with two nulls counting as equal, and the
 * i18n key is the same one CreateAccountWithFacebookDuplicateException returns.
 */
package com.obtazo.nemo.model;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public final class CreateAccountDuplicateException extends DomainException {

  private static final long serialVersionUID = -1123389323426101185L;
  private final String rawPhoneNumber;
  private final String pincode;

  @JsonCreator
  public CreateAccountDuplicateException(@JsonProperty("rawPhoneNumber") String rawPhoneNumber,
      @JsonProperty("pincode") String pincode) {
    this.rawPhoneNumber = rawPhoneNumber;
    this.pincode = pincode;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Objects of any other class compare unequal, even when they hold the same field values.
    if (getClass() != obj.getClass())
      return false;
    CreateAccountDuplicateException other = (CreateAccountDuplicateException) obj;
    if (pincode == null) {
      if (other.pincode != null)
        return false;
    } else if (!pincode.equals(other.pincode))
      return false;
    if (rawPhoneNumber == null) {
      if (other.rawPhoneNumber != null)
        return false;
    } else if (!rawPhoneNumber.equals(other.rawPhoneNumber))
      return false;
    return true;
  }

  @Override
  public String getI18nKey() {
    return "account_duplicate";
  }

  @JsonProperty
  public String getPincode() {
    return pincode;
  }

  @JsonProperty
  public String getRawPhoneNumber() {
    return rawPhoneNumber;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // pincode is folded first and rawPhoneNumber second, so swapping the two values changes the
    // hash; with both null the result is 961.
    result = prime * result + ((pincode == null) ? 0 : pincode.hashCode());
    result = prime * result + ((rawPhoneNumber == null) ? 0 : rawPhoneNumber.hashCode());
    return result;
  }

  @Override
  public String toString() {
    return "CreateAccountDuplicateException [rawPhoneNumber=" + rawPhoneNumber + ", pincode=" + pincode + "]";
  }

}

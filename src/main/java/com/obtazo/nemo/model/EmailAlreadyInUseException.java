/*
 * Reports that an email address is already taken, carrying the address through JSON by type name
 * and the @JsonCreator constructor. Equality and hash depend on the email alone, with nulls
 * handled on both sides.
 */
package com.obtazo.nemo.model;

import com.obtazo.nemo.rpc.LogAsWarn;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@LogAsWarn
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public final class EmailAlreadyInUseException extends DomainException {

  private static final long serialVersionUID = 7156480928318764916L;
  private final String email;

  @JsonCreator
  public EmailAlreadyInUseException(
      @JsonProperty("email") String email) {
    // Runs DomainException's no-argument constructor, which leaves the i18n values null.
    super();
    this.email = email;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    EmailAlreadyInUseException other = (EmailAlreadyInUseException) obj;
    if (email == null) {
      if (other.email != null)
        return false;
    } else if (!email.equals(other.email))
      return false;
    return true;
  }

  @Override
  public String getI18nKey() {
    return "email_already_in_use";
  }

  @JsonProperty
  public String getEmail() {
    return email;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // For a null email the result is 31 * 1 + 0 = 31.
    result = prime * result + ((email == null) ? 0 : email.hashCode());
    return result;
  }

  @Override
  public String toString() {
    // Puts the email in single quotes inside braces, so a null email prints as 'null'.
    return "EmailAlreadyInUseException{" +
        "email='" + email + '\'' +
        '}';
  }
}

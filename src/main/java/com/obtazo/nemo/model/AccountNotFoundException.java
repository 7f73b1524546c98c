/*
 * Reports that no account matches a username, which travels through JSON via the @JsonCreator
 * constructor and the @JsonProperty getter, with a fixed i18n key.
 */
package com.obtazo.nemo.model;

import com.obtazo.nemo.rpc.LogAsWarn;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@LogAsWarn
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public final class AccountNotFoundException extends DomainException {

  private static final long serialVersionUID = -5676637640414293820L;
  private final String username;

  /**
   * Jackson refills the final field through this constructor, as the class has no setters.
   */
  @JsonCreator
  public AccountNotFoundException(@JsonProperty("username") String username) {
    this.username = username;
  }

  @JsonProperty
  public String getUsername() {
    return username;
  }

  @Override
  public String getI18nKey() {
    return "unknown_exception";
  }

}

/*
 * Carries the value of a failed echo call under key echo_failed; since equals and hashCode are not
 * overridden, two instances compare by identity as Throwable does.
 */
package com.obtazo.nemo.model;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class EchoException extends DomainException {

  private static final long serialVersionUID = -7473173251713224499L;
  private final String value;

  public EchoException(@JsonProperty("value") String value) {
    this.value = value;
  }

  @Override
  public String getI18nKey() {
    return "echo_failed";
  }

  @JsonProperty
  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return "EchoException [value=" + value + "]";
  }

}

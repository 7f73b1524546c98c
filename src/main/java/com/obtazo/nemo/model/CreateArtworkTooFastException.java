/*
 * Signals that the user with the given uid created artwork too quickly, carrying that uid through
 * JSON by type name and the @JsonCreator constructor. Equality, hash and text form all depend on
 * uid alone.
 */
package com.obtazo.nemo.model;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class CreateArtworkTooFastException extends DomainException {

  private static final long serialVersionUID = -2499531313227460959L;
  private final String uid;

  @JsonCreator
  public CreateArtworkTooFastException(@JsonProperty("uid") String uid) {
    this.uid = uid;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // The class is not final, so this exact class check keeps a subclass instance from equaling
    // this one.
    if (getClass() != obj.getClass())
      return false;
    CreateArtworkTooFastException other = (CreateArtworkTooFastException) obj;
    if (uid == null) {
      if (other.uid != null)
        return false;
    } else if (!uid.equals(other.uid))
      return false;
    return true;
  }

  @Override
  public String getI18nKey() {
    return "artwork_create_too_fast";
  }

  @JsonProperty
  public String getUid() {
    return uid;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // A null uid yields 31, since result starts at 1 and null adds 0.
    result = prime * result + ((uid == null) ? 0 : uid.hashCode());
    return result;
  }

  @Override
  public String toString() {
    return "CreateArtworkTooFastException [uid=" + uid + "]";
  }

}

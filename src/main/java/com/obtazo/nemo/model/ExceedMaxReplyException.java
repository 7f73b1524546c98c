/*
 * Signals that a replier hit the reply limit on an artwork, carrying both ids through JSON by type
 * name and the @JsonCreator constructor. equals compares artworkId and then replierUid
 * null-safely, and hashCode folds them in the same order, so the two stay consistent.
 */
package com.obtazo.nemo.model;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class ExceedMaxReplyException extends DomainException {

  private static final long serialVersionUID = -2499531313227460959L;
  private final String replierUid;
  private final String artworkId;

  @JsonCreator
  public ExceedMaxReplyException(@JsonProperty("replierUid") String replierUid,
      @JsonProperty("artworkId") String artworkId) {
    this.replierUid = replierUid;
    this.artworkId = artworkId;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // As the class is not final, this exact class check makes a subclass instance unequal to this
    // one even with matching ids.
    if (getClass() != obj.getClass())
      return false;
    ExceedMaxReplyException other = (ExceedMaxReplyException) obj;
    if (artworkId == null) {
      if (other.artworkId != null)
        return false;
    } else if (!artworkId.equals(other.artworkId))
      return false;
    if (replierUid == null) {
      if (other.replierUid != null)
        return false;
    } else if (!replierUid.equals(other.replierUid))
      return false;
    return true;
  }

  @JsonProperty
  public String getArtworkId() {
    return artworkId;
  }

  @Override
  public String getI18nKey() {
    return "artwork_reply_exceed_max";
  }

  @JsonProperty
  public String getReplierUid() {
    return replierUid;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // With artworkId null this step gives 31; a null replierUid then gives 31 * 31 = 961.
    result = prime * result + ((artworkId == null) ? 0 : artworkId.hashCode());
    result = prime * result + ((replierUid == null) ? 0 : replierUid.hashCode());
    return result;
  }

  @Override
  public String toString() {
    return "ExceedMaxReplyException [replierUid=" + replierUid + ", artworkId=" + artworkId + "]";
  }

}

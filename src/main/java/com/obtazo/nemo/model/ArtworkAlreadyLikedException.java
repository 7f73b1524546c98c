/*
 * Carries the liker uid and artwork id of a rejected like across JSON, where the type name lets
 * Jackson pick this class and the @JsonCreator constructor refills the final fields. Two instances
 * are equal when both ids match, nulls included, and hashCode folds the same two fields so equal
 * objects hash alike.
 */
package com.obtazo.nemo.model;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class ArtworkAlreadyLikedException extends DomainException {

  private static final long serialVersionUID = 5779922959507915592L;
  private final String likerUid;
  private final String artworkId;

  @JsonCreator
  public ArtworkAlreadyLikedException(@JsonProperty("likerUid") String likerUid, @JsonProperty("artworkId") String artworkId) {
    this.likerUid = likerUid;
    this.artworkId = artworkId;
  }
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Because the class is not final, this exact class check keeps a subclass instance from
    // equaling one of this class.
    if (getClass() != obj.getClass())
      return false;
    ArtworkAlreadyLikedException other = (ArtworkAlreadyLikedException) obj;
    if (artworkId == null) {
      if (other.artworkId != null)
        return false;
    } else if (!artworkId.equals(other.artworkId))
      return false;
    if (likerUid == null) {
      if (other.likerUid != null)
        return false;
    } else if (!likerUid.equals(other.likerUid))
      return false;
    return true;
  }
  @JsonProperty
  public String getArtworkId() {
    return artworkId;
  }
  @Override
  public String getI18nKey() {
    return "artwork_already_liked";
  }
  @JsonProperty
  public String getLikerUid() {
    return likerUid;
  }
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Starts at 1 and folds each field in with 31, a null counting as 0; with both ids null the
    // result is 31 * 31 = 961.
    result = prime * result + ((artworkId == null) ? 0 : artworkId.hashCode());
    result = prime * result + ((likerUid == null) ? 0 : likerUid.hashCode());
    return result;
  }

  @Override
  public String toString() {
    return "ArtworkAlreadyLikedException [likerUid=" + likerUid + ", artworkId=" + artworkId + "]";
  }

}

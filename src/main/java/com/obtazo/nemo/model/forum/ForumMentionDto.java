/*
 * Identifies one user mentioned in forum text by uid and display name, and Jackson builds it from
 * those two properties. equals and hashCode use both fields null-safely, so the same uid under a
 * different name counts as a different mention.
 */
package com.obtazo.nemo.model.forum;

import com.obtazo.nemo.rpc.IDataTransferObject;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class ForumMentionDto implements IDataTransferObject {

  private final String uid;
  private final String name;

  @JsonCreator
  public ForumMentionDto(@JsonProperty("uid") String uid,
                         @JsonProperty("name") String name) {
    this.uid = uid;
    this.name = name;
  }

  @Override
  public String toString() {
    return "ForumMentionDto{" +
      "uid='" + uid + '\'' +
      ", name='" + name + '\'' +
      '}';
  }

  public String getUid() {
    return uid;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ForumMentionDto that = (ForumMentionDto) o;

    if (uid != null ? !uid.equals(that.uid) : that.uid != null) return false;
    if (name != null ? !name.equals(that.name) : that.name != null) return false;

    return true;
  }

  /**
   * Combines uid then name as 31 * uidHash + nameHash, using 0 for a null field.
   */
  @Override
  public int hashCode() {
    int result = uid != null ? uid.hashCode() : 0;
    result = 31 * result + (name != null ? name.hashCode() : 0);
    return result;
  }
}

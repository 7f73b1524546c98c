/*
 * Chat status with no fields, identified in JSON by its Jackson type name; the status view shows
 * its enter icon for three seconds.
 */
package com.obtazo.nemo.status.model;

import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class EnterGroupStatus implements IChatStatus {

  private static final long serialVersionUID = -7688790266064865020L;
  
  public static final int DISPLAY_DURATION_IN_MS = 3000;

}

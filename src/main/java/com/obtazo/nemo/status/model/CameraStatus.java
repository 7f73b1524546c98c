/*
 * Chat status with no fields, identified in JSON by its Jackson type name; the status view shows
 * it for ten seconds.
 */
package com.obtazo.nemo.status.model;

import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class CameraStatus implements IChatStatus {

  private static final long serialVersionUID = 885343501462849974L;

  public static final int DISPLAY_DURATION_IN_MS = 10000;
  
}

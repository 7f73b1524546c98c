/*
 * Chat status with no fields, identified in JSON only by its Jackson type name, with a display
 * duration of three seconds.
 */
package com.obtazo.nemo.status.model;

import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class ExitGroupStatus implements IChatStatus {
  
  private static final long serialVersionUID = 1502875261075446085L;
  
  public static final int DISPLAY_DURATION_IN_MS = 3000;

}

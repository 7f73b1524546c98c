/*
 * Chat status with no fields; the status view shows it with the paint icon for ten seconds. It
 * also declares a send interval of eight seconds.
 */
package com.obtazo.nemo.status.model;

import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class PaintingStatus implements IChatStatus {

  private static final long serialVersionUID = 3668450262180787911L;
  
  public static final int SEND_INTERVAL_IN_MS = 8000;
  public static final int DISPLAY_DURATION_IN_MS = 10000;
  
}

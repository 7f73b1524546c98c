package com.obtazo.nemo.android.service;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Heartbeat ids are "n-&lt;seq&gt;" for periodic heartbeats and "e-&lt;seq&gt;" for emergency
 * probes; the server echoes the id, so the response tells which kind it answers.
 */
public class HeartbeatIdGenerator {

  private static final String EMERGENCY_PREFIX = "e-";
  private static final String NORMAL_PREFIX = "n-";

  private final AtomicLong sequence = new AtomicLong(System.currentTimeMillis());

  public String generateId(boolean emergency) {
    return (emergency ? EMERGENCY_PREFIX : NORMAL_PREFIX) + sequence.incrementAndGet();
  }

  public boolean isEmergencyCheck(String id) {
    return id != null && id.startsWith(EMERGENCY_PREFIX);
  }
}

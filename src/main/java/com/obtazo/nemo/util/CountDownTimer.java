package com.obtazo.nemo.util;

/**
 * Tells when a fixed period has passed since the last restart. A new timer is already up, so the
 * first check runs its task.
 */
public class CountDownTimer {

  private final long periodMillis;
  private volatile long startTime = Long.MIN_VALUE / 2;

  private CountDownTimer(long periodMillis) {
    this.periodMillis = periodMillis;
  }

  public static CountDownTimer minute(int minutes) {
    return new CountDownTimer(minutes * 60L * 1000L);
  }

  public static CountDownTimer hour(int hours) {
    return new CountDownTimer(hours * 60L * 60L * 1000L);
  }

  public boolean isTimeUp() {
    return System.currentTimeMillis() - startTime >= periodMillis;
  }

  public void restart() {
    startTime = System.currentTimeMillis();
  }

  public void timeUpImmediately() {
    startTime = Long.MIN_VALUE / 2;
  }
}

/*
 * Picks a random long between a quarter and three quarters of a non-negative value, e.g. 25 to 75
 * for 100.
 */
package com.obtazo.nemo.util;

import com.obtazo.util.DesignContract;

public final class Times {
  public static long randomMiddle(final long value) {
    DesignContract.preCondition(value>=0, "random middle only allow >=0");
    final double order20 = value/4d;
    final double order30 = value*3d/4d;
    return Math.round(order20 + (Math.random()*(order30-order20)));
  }

  private Times() {}
}

package com.obtazo.nemo.endpoint.frame;

/**
 * Stands for a received frame whose "@type" names no class in this package; receivers ignore it.
 */
public final class UnknownTypeFrame implements IEpFrame {

  private static final long serialVersionUID = -3071468832545376245L;

  @Override
  public String toString() {
    return "UnknownTypeFrame";
  }
}

package com.obtazo.nemo;

/**
 * A version of the client or server protocol: major.minor.patch, compared part by part.
 */
public final class NemoVersion implements Comparable<NemoVersion> {
  private final int major;
  private final int minor;
  private final int patch;

  private NemoVersion(int major, int minor, int patch) {
    this.major = major;
    this.minor = minor;
    this.patch = patch;
  }

  /**
   * @param version "major.minor.patch", e.g. "1.0.412"
   * @throws IllegalArgumentException when version is null or not of that form
   */
  public static NemoVersion fromString(String version) {
    if (version == null) {
      throw new IllegalArgumentException("null version");
    }
    String[] parts = version.trim().split("\\.");
    if (parts.length != 3) {
      throw new IllegalArgumentException("not a major.minor.patch version: " + version);
    }
    return new NemoVersion(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
  }

  public int getPatch() {
    return patch;
  }

  /**
   * @return true when this version is later than other
   */
  public boolean isNewer(NemoVersion other) {
    return compareTo(other) > 0;
  }

  @Override
  public int compareTo(NemoVersion other) {
    if (major != other.major) {
      return major < other.major ? -1 : 1;
    }
    if (minor != other.minor) {
      return minor < other.minor ? -1 : 1;
    }
    if (patch != other.patch) {
      return patch < other.patch ? -1 : 1;
    }
    return 0;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof NemoVersion)) {
      return false;
    }
    return compareTo((NemoVersion) o) == 0;
  }

  @Override
  public int hashCode() {
    return (major * 31 + minor) * 31 + patch;
  }

  @Override
  public String toString() {
    return major + "." + minor + "." + patch;
  }
}

/*
 * Immutable, serializable address of one S3 object: an endpoint host plus a key. Equality and hash
 * use both fields, which NemoS3Service relies on when it matches aborts against running transfers.
 * The endpoint also selects the cached client and, through S3EndPointPicker, the bucket.
 */
package com.obtazo.nemo.storage.aws;

import com.obtazo.nemo.client.ServerType;
import java.io.Serializable;

public class RemoteKeyPath implements Serializable{

  private static final long serialVersionUID = 5168640311080413789L;

  private final String s3EndPoint;

  private final String keyPath;

  public static RemoteKeyPath createDefaultRegionKeyPath(String keyPath) {
    // Default region endpoint.
    return new RemoteKeyPath("s3.amazonaws.com", keyPath);
  }

  public static RemoteKeyPath createRegionKeyPath(String s3EndPoint, String keyPath) {
    return new RemoteKeyPath(s3EndPoint, keyPath);
  }

  private RemoteKeyPath(String s3EndPoint, String keyPath) {
    this.s3EndPoint = s3EndPoint;
    this.keyPath = keyPath;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (!(o instanceof RemoteKeyPath))
      return false;

    RemoteKeyPath that = (RemoteKeyPath) o;

    if (!keyPath.equals(that.keyPath))
      return false;
    if (!s3EndPoint.equals(that.s3EndPoint))
      return false;

    return true;
  }

  public String getKeyPath() {
    return keyPath;
  }

  public String getS3EndPoint() {
    return s3EndPoint;
  }

  @Override
  public int hashCode() {
    // Example: with key hash k and endpoint hash e, the result is 31 * (31 + k) + e.
    int result = 31 + (keyPath == null ? 0 : keyPath.hashCode());
    result = 31 * result + (s3EndPoint != null ? s3EndPoint.hashCode() : 0);
    return result;
  }

  public String toPublicUrl() {
    // Path-style URL: host, then bucket, then key.
    return "http://" + ServerType.localServer(s3EndPoint) + "/" + S3EndPointPicker.getBucket(s3EndPoint) + "/" + keyPath;
  }

  /**
   * URL for showing the picture at up to size pixels; S3 keeps one stored picture, which serves
   * every size.
   */
  public String toPublicUrl(int size) {
    return toPublicUrl();
  }

  @Override
  public String toString() {
    return "RemoteKeyPath [s3EndPoint=" + s3EndPoint + ", keyPath=" + keyPath + "]";
  }

}

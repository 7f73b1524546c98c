/*
 * Immutable, serializable host and port pair whose equality and hash use both fields, with a null
 * address allowed.
 */
package com.obtazo.nemo.client;

import java.io.Serializable;

/**
 * Host and port of an end point server.
 */
public final class ServerInfo implements Serializable {

  private static final long serialVersionUID = -4178360185926641063L;
  private final String address;
  private final int port;

  public ServerInfo(String address, int port) {
    this.address = address;
    this.port = port;
  }

  public String getAddress() {
    return address;
  }

  public int getPort() {
    return port;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof ServerInfo)) {
      return false;
    }
    ServerInfo other = (ServerInfo) obj;
    // A null address equals only another null address on the same port.
    return port == other.port && (address == null ? other.address == null : address.equals(other.address));
  }

  @Override
  public int hashCode() {
    // Example: a null address with port 443 hashes to 443.
    return 31 * (address == null ? 0 : address.hashCode()) + port;
  }

  @Override
  public String toString() {
    // A null address prints as "null:port".
    return address + ":" + port;
  }
}

/*
 * Holds server lists keyed by region name, in insertion order, and maps them to and from JSON.
 * While reading, Jackson hands every top-level key to putRegion, which converts the raw list into
 * Server objects. While writing, regions() is emitted as top-level keys, and isEmpty is kept out
 * of the output. Builder collects servers one at a time for code that builds the regions directly.
 */
package com.obtazo.nemo.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Servers by region. In JSON each region is a key holding its list of servers:
 * {"jp":[{"host":"relay.example","port":443}]}.
 */
public class ServerRegions {

  public static class Server {
    private final String host;
    private final int port;

    @JsonCreator
    public Server(@JsonProperty("host") String host, @JsonProperty("port") int port) {
      this.host = host;
      this.port = port;
    }

    /**
     * Reads "host:port".
     */
    public static Server parse(String hostAndPort) {
      // Only the last colon splits, so a host containing colons stays whole: "a:b:80" gives host
      // "a:b" and port 80; a port that is not a number makes parseInt throw NumberFormatException.
      int colon = hostAndPort.lastIndexOf(':');
      if (colon < 0) {
        throw new IllegalArgumentException("not host:port: " + hostAndPort);
      }
      return new Server(hostAndPort.substring(0, colon), Integer.parseInt(hostAndPort.substring(colon + 1)));
    }

    @JsonProperty
    public String getHost() {
      return host;
    }

    @JsonProperty
    public int getPort() {
      return port;
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof Server)) {
        return false;
      }
      Server other = (Server) obj;
      // Equal only when both port and host match; a null host equals only another null host.
      return port == other.port && (host == null ? other.host == null : host.equals(other.host));
    }

    @Override
    public int hashCode() {
      return 31 * (host == null ? 0 : host.hashCode()) + port;
    }

    @Override
    public String toString() {
      return host + ":" + port;
    }
  }

  public static class Builder {
    /**
     * A LinkedHashMap keeps regions in the order they were first put.
     */
    private final Map<String, List<Server>> regions = new LinkedHashMap<String, List<Server>>();

    public Builder() {
    }

    public Builder put(String region, String host, int port) {
      List<Server> servers = regions.get(region);
      // The first server of a region creates its list, and later servers for that region are
      // appended to it.
      if (servers == null) {
        servers = new ArrayList<Server>();
        regions.put(region, servers);
      }
      servers.add(new Server(host, port));
      return this;
    }

    public ServerRegions build() {
      ServerRegions serverRegions = new ServerRegions();
      serverRegions.regions.putAll(regions);
      return serverRegions;
    }
  }

  private static final ObjectMapper CONVERTER = new ObjectMapper();

  private final Map<String, List<Server>> regions = new LinkedHashMap<String, List<Server>>();

  public ServerRegions() {
  }

  @JsonAnySetter
  public void putRegion(String region, Object servers) {
    // Jackson delivers the region's value as generic maps and lists; convertValue rebuilds each
    // entry through the @JsonCreator constructor.
    List<Server> list = CONVERTER.convertValue(servers, new TypeReference<List<Server>>() {});
    // A region key seen twice keeps only the later list.
    regions.put(region, new ArrayList<Server>(list));
  }

  @JsonAnyGetter
  public Map<String, List<Server>> regions() {
    return Collections.unmodifiableMap(regions);
  }

  @JsonIgnore
  public boolean isEmpty() {
    // True when there are no regions or every region's list is empty.
    for (List<Server> servers : regions.values()) {
      if (!servers.isEmpty()) {
        return false;
      }
    }
    return true;
  }

  public Set<Map.Entry<String, List<Server>>> regionEntries() {
    return Collections.unmodifiableMap(regions).entrySet();
  }

  @Override
  public String toString() {
    return "ServerRegions" + regions;
  }
}

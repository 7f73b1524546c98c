/*
 * Holds one RPC call as an immutable frame that Jackson builds through the annotated constructor
 * and writes with an "@type" name. Identity rests on the id alone, so two requests with the same
 * id are equal and hash alike whatever their method or params.
 */
package com.obtazo.nemo.endpoint.frame;

import com.obtazo.nemo.NemoVersion;
import com.obtazo.util.DesignContract;

import java.util.Arrays;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

/**
 * RPC call over the end point: {"@type":"RpcRequest","id":..,"method":"service.method",
 * "params":[..],"clientVersion":..}. Answered by an RpcResponse or RpcError with the same id.
 */
@JsonTypeInfo(use=JsonTypeInfo.Id.NAME)
public final class RpcRequest implements IEpFrame {

  private static final long serialVersionUID = 2385746620177513542L;
  private final String id;
  private final String method;
  private final Object[] params;
  private final NemoVersion clientVersion;

  @JsonCreator
  public RpcRequest(@JsonProperty("id") String id,
                    @JsonProperty("method") String method,
                    @JsonProperty("params") Object[] params,
                    @JsonProperty("clientVersion") NemoVersion clientVersion) {
    // Both checks run before any field is set; equals and hashCode dereference id, so a null id
    // would fail later.
    DesignContract.preCondition(id != null, "id must not null");
    DesignContract.preCondition(method != null, "method must not null");
    this.id = id;
    this.method = method;
    this.params = params;
    this.clientVersion = clientVersion;
  }

  public String getId() {
    return id;
  }

  public String getMethod() {
    return method;
  }

  public Object[] getParams() {
    return params;
  }

  public NemoVersion getClientVersion() {
    return clientVersion;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    return id.equals(((RpcRequest) obj).id);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public String toString() {
    // params may be null, and Arrays.deepToString then yields "null"; nested arrays are printed
    // element by element. clientVersion is left out.
    return "RpcRequest [id=" + id + ", method=" + method + ", params=" + Arrays.deepToString(params)
        + "]";
  }
}

/*
 * Immutable frame pairing a call id with its result, which may be any object or null;
 * RpcResponseModule supplies a custom Jackson serializer and deserializer for it.
 */
package com.obtazo.nemo.endpoint.frame;

import com.obtazo.util.DesignContract;

import java.util.Arrays;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use=JsonTypeInfo.Id.NAME)
public final class RpcResponse implements IEpFrame 
{
	
	private static final long serialVersionUID = 4108434597331957217L;
	private final String id;
	private final Object result;
    
    /**
     * id is required through DesignContract.preCondition; result is stored as given, so a mutable
     * result stays shared with the caller.
     */
    @JsonCreator
	public RpcResponse(@JsonProperty("id") String id,  @JsonProperty("result") Object result) 
	{
		DesignContract.preCondition(id != null, "id must not null");
		this.id = id;
		this.result = result;
	}

	@Override
	public boolean equals(Object obj) 
	{
		boolean eq;
		
		if (this == obj)
			return true;
		
		if (obj == null) {
			eq = false;
		}
		
		else if (getClass() != obj.getClass()) {
			eq = false;
		}
		
		else {
			RpcResponse other = (RpcResponse) obj;
			if (this.id == null) {
				if (other.id != null) {
					return false;
				}
			} else if (!this.id.equals(other.id)) {
				return false;
			}
			if (this.result == null) {
				if (other.result != null) {
					return false;
				}
			} else if (!this.result.equals(other.result)) {
				return false;
			}
			
			eq = true;
		}
		
		return eq;
	}
	
	public String getId() {
		return this.id;
	}
	
	public Object getResult() {
		return this.result;
	}

	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.id == null) ? 0 : this.id.hashCode());
		result = prime * result + ((this.result != null) ? this.result.hashCode() : 0);
		return result;
	}
	
	@Override
	public String toString() 
	{
		// Array results are printed element by element with Arrays.deepToString, nested arrays
		// included; any other value, null included, goes through String.valueOf.
		return "RpcResponse [id=" + id + ", result=" + ((result instanceof Object[]) ? Arrays.deepToString((Object[]) result) : String.valueOf(result)) + "]";
	}

}

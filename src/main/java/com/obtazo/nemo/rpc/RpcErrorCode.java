/*
 * Error categories, each carrying a fixed integer code read through getValue.
 */
package com.obtazo.nemo.rpc;

public enum RpcErrorCode {
	PLATFORM_ERROR(0),
	SYNTAX_ERROR(2),
	DOMAIN_ERROR(4),
	SECURITY_ERROR(5)
	;
	
	private final int value;
	private RpcErrorCode(int value){
		this.value = value;
	}
	public int getValue(){
		return this.value;
	}
}

/*
 * Marker interface with no methods; implementing it makes a type Serializable.
 */
package com.obtazo.nemo.rpc;

import java.io.Serializable;

public interface IDataTransferObject extends Serializable {
	// marker interface
}

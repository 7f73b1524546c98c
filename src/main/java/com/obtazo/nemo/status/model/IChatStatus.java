/*
 * Marker interface for chat status payloads; it adds nothing beyond Serializable.
 */
package com.obtazo.nemo.status.model;

import java.io.Serializable;

public interface IChatStatus extends Serializable {
}

/*
 * Singleton placeholder that ChatStatusMapper returns for undecodable status JSON.
 */
package com.obtazo.nemo.status.model;

public enum UnknownStatus implements IChatStatus {

  INSTANCE;
  
}

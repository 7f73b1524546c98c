/*
 * Base for the domain exceptions: every concrete subclass supplies a fixed i18n key, and the
 * optional i18n values are set once at construction, null through the no-argument constructor.
 */
package com.obtazo.nemo.model;

import com.obtazo.nemo.rpc.IDataTransferObject;

public abstract class DomainException extends Exception implements IDataTransferObject {
  private static final long serialVersionUID = 1171770627251096648L;

  public DomainException() {
    this(null);
  }

  public DomainException(Object[] i18nValues) {
    this.i18nValues = i18nValues;
  }

  public abstract String getI18nKey();

  public Object[] getI18nValues() {
    return i18nValues;
  }

  private final Object[] i18nValues;
}

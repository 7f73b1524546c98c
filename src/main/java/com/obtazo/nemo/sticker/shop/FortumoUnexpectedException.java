/*
 * Unchecked exception that FortumoDaemon builds for billing states it does not expect;
 * onUseAlternativeMethod throws it, while the receipt-check limit only passes it to
 * CrittercismService.
 */
package com.obtazo.nemo.sticker.shop;

public class FortumoUnexpectedException extends RuntimeException {
    private static final long serialVersionUID = -64034241007425576L;

    public FortumoUnexpectedException() {
        super();
    }

    public FortumoUnexpectedException(final String detailMessage) {
        super(detailMessage);
    }

    public FortumoUnexpectedException(final String detailMessage, final Throwable throwable) {
        super(detailMessage, throwable);
    }

    public FortumoUnexpectedException(final Throwable throwable) {
        super(throwable);
    }

}

package com.obtazo.nemo.ads.model;

import com.obtazo.nemo.model.ads.IAdItemDto;

/**
 * Stands for an ad item of a kind this client does not know; callers drop it.
 */
public final class UnknownAdItemDto implements IAdItemDto {

    private static final long serialVersionUID = 1L;

    public static final UnknownAdItemDto INSTANCE = new UnknownAdItemDto();

    private UnknownAdItemDto() {
    }

    private Object readResolve() {
        return INSTANCE;
    }
}

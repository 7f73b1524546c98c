/*
 * Signals that creating a custom sticker failed; its message is looked up by a fixed i18n key.
 */
package com.obtazo.nemo.sticker.custom.model;

import com.obtazo.nemo.model.DomainException;

public class CustomStickerCreateFailedException extends DomainException {
    private static final long serialVersionUID = -5769114248065673386L;

    @Override
    public String getI18nKey() {
        return "create_custom_sticker_failed";
    }

}

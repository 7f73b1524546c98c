/*
 * Error used to fail a download request when the same URL is already being downloaded.
 */
package com.obtazo.nemo.http;

import com.obtazo.nemo.model.DomainException;

public class DownloadDuplicateException extends DomainException {

    private static final long serialVersionUID = 5319973804560579589L;

    @Override
    public String getI18nKey() {
        return "file_downloading";
    }
}

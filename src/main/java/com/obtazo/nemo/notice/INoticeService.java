package com.obtazo.nemo.notice;

import com.obtazo.nemo.client.AsyncException;

import java.util.List;

/**
 * Server lookups of system notices in a locale; failures surface as AsyncException.
 */
public interface INoticeService {

    BaseSystemNotice findSystemNoticeById(String systemId, String locale) throws AsyncException;

    List<BaseSystemNotice> listSystemNotices(String locale) throws AsyncException;

}

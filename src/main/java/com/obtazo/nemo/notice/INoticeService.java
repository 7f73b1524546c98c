package com.obtazo.nemo.notice;

import com.obtazo.nemo.client.AsyncException;

import java.util.List;

/**
 * Server lookups of system notices for an account; failures surface as AsyncException.
 */
public interface INoticeService {

    BaseSystemNotice findSystemNoticeById(String accountId, String systemId) throws AsyncException;

    List<BaseSystemNotice> listSystemNotices(String accountId) throws AsyncException;

}

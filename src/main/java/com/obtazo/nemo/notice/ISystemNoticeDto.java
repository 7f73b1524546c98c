/*
 * Common view of server system-notice payloads, each exposing a title and a system id.
 */
package com.obtazo.nemo.notice;

import com.obtazo.nemo.rpc.IDataTransferObject;

public interface ISystemNoticeDto extends IDataTransferObject {

    public String getTitle();

    public String getSystemId();

}

/*
 * Contract that each notice implements: a localized title, a time, hidden and read flags, an exact
 * type test and a click action.
 */
package com.obtazo.nemo.notice;

import android.content.Context;

import java.util.Date;

public interface INotice {

    String getDisplayTitle(Context context);

    Date getNoticeTime();

    boolean isHidden();

    boolean isRead();

    boolean isType(Class<? extends INotice> noticeClass);

    void onNoticeClick(Context context);
}

/*
 * Defines notification broadcast events and the Intent action and extra keys used to recognise
 * them.
 */
package com.obtazo.nemo.tongzhi;

import android.content.Intent;

public enum TongZhiEvent {

    REMAIN_COUNT_CHANGED,
    DIRTY;

    public static final String ACTION_NAME = "com.obtazo.nemo.tongzhi.model.TONG_ZHI_EVENT";
    public static final String REMAIN_COUNT = "com.obtazo.nemo.tongzhi.model.TONG_ZHI_EVENT.REMAIN_COUNT";

    /**
     * 比对是否相同.
     * 
     * @param intent
     *            android中内建数据包
     * @param event
     *            事件
     * @return 如果相同返回true，否则返回false
     */
    public static boolean match(Intent intent, TongZhiEvent event) {
        // Needs both the action and the event extra; == holds because a deserialized enum is the
        // same constant.
        return ACTION_NAME.equals(intent.getAction()) && event == intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");
    }
}

/*
 * Lazily created entry point that hands notice decoding and encoding to the shared
 * JacksonNoticeDataMapper. In production, decode failures return a fallback notice instead of
 * throwing.
 */
package com.obtazo.nemo.notice;

public class NoticeProcessor {
    private static NoticeProcessor INSTANCE;

    public static NoticeProcessor getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new NoticeProcessor();
        }

        return INSTANCE;
    }

    private NoticeProcessor() {
    }

    public INotice decode(String content) {
        return JacksonNoticeDataMapper.getInstance().decode(content);
    }

    public String encode(INotice noticeDto) {
        return JacksonNoticeDataMapper.getInstance().encode(noticeDto);
    }
}

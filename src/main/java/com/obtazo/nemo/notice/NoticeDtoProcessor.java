/*
 * Lazily created entry point that forwards system notice DTO decoding and encoding to the shared
 * JacksonNoticeDtoDataMapper, adding no logic of its own.
 */
package com.obtazo.nemo.notice;

public class NoticeDtoProcessor {
    
    private static NoticeDtoProcessor INSTANCE;
    
    public static NoticeDtoProcessor getInstance() {
        // The instance holds no state, so concurrent first calls that each create one behave
        // alike.
        if(INSTANCE == null) {
            INSTANCE = new NoticeDtoProcessor();
        }
        
        return INSTANCE;
    }
    
    private NoticeDtoProcessor() {
    }
    
    public ISystemNoticeDto decode(String noticeDto) {
        return JacksonNoticeDtoDataMapper.getInstance().decode(noticeDto);
    }
    
    public String encode(ISystemNoticeDto noticeDto) {
        return JacksonNoticeDtoDataMapper.getInstance().encode(noticeDto);
    }
    
    

}

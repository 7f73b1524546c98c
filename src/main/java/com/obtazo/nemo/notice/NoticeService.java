/*
 * Fetches system notices for a locale through the home server client and converts each DTO into a
 * BaseSystemNotice with BaseSystemNotice.createFromDto.
 */
package com.obtazo.nemo.notice;

import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.client.home.HomeServerClient;

import java.util.ArrayList;
import java.util.List;

public class NoticeService implements INoticeService {

  private final HomeServerClient homeServerClient; 

  public NoticeService(HomeServerClient homeServerClient) {
    this.homeServerClient = homeServerClient;
  }

  @Override
  public BaseSystemNotice findSystemNoticeById(String systemId, String locale) throws AsyncException {
    ISystemNoticeDto systemNoticeDto = homeServerClient.findSystemNoticeDtoById(systemId, locale);
    // An unknown id yields a null DTO, which is returned as null instead of being converted.
    return systemNoticeDto == null ? null : BaseSystemNotice.createFromDto(systemNoticeDto);
  }

  @Override
  public List<BaseSystemNotice> listSystemNotices(String locale) throws AsyncException {
    List<ISystemNoticeDto> systemNoticeDtos = homeServerClient.listSystemNoticeDtos(locale);
    List<BaseSystemNotice> systemNotices = new ArrayList<BaseSystemNotice>();
    // Creates one notice per DTO, in the order the server client returned them.
    for (ISystemNoticeDto dto : systemNoticeDtos) {
      systemNotices.add(BaseSystemNotice.createFromDto(dto));
    }
    return systemNotices;
  }


}

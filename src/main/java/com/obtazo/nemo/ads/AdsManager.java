/*
 * Fetches ad items from the ads service, keeps each one as JSON text through AdsDao, and decodes
 * the text again on reading. The stored text is the only link between syncAdItems and listAdItems,
 * so whatever SimpleJsonMapper writes must stay readable by AdItemDtoMapper.
 */
package com.obtazo.nemo.ads;

import android.content.Context;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.ads.model.AdItemDtoMapper;
import com.obtazo.nemo.ads.model.AdsDao;
import com.obtazo.nemo.ads.model.UnknownAdItemDto;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.client.service.AdsService;
import com.obtazo.nemo.db.Dao;
import com.obtazo.nemo.json.SimpleJsonMapper;
import com.obtazo.nemo.message.model.MessageProcessor;
import com.obtazo.nemo.model.ads.IAdItemDto;
import com.obtazo.nemo.notice.NoticeMapper;
import com.obtazo.nemo.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps the ad items of the ads service in the local database: syncAdItems fetches and stores
 * them, purgeAdItems forgets them, listAdItems reads what is stored.
 */
public class AdsManager {

    private static final Logger logger = Logger.getInstance(AdsManager.class);

    private final AdsDao adsDao;
    private final AdsService adsService;

    public AdsManager(Context context) {
        // The ads table is reached through the holder returned by Dao.getInstance, which is built
        // with the message processor and the notice mapper.
        this.adsDao = Dao.getInstance(context, MessageProcessor.getInstance(), NoticeMapper.getInstance()).adsDao;
        this.adsService = new AdsService(NemoManagers.rpcRestClient);
    }

    /**
     * Every item is fetched and encoded before the table is touched. A failing fetch therefore
     * throws AsyncException and leaves the old rows in place.
     */
    public void syncAdItems() throws AsyncException {
        List<String> datas = new ArrayList<String>();
        for (IAdItemDto dto : adsService.listAdItemDtos()) {
            datas.add(SimpleJsonMapper.getInstance().encode(dto));
        }
        // An empty answer from the service empties the table.
        adsDao.replaceAll(datas);
    }

    public void purgeAdItems() {
        adsDao.deleteAll();
    }

    /**
     * The stored items in the order the service gave them; unreadable ones are left out.
     */
    public List<IAdItemDto> listAdItems() {
        List<String> datas = adsDao.listAll();
        List<IAdItemDto> result = new ArrayList<IAdItemDto>();
        try {
            // Each row holds one JSON object, so joining the rows with commas inside brackets
            // makes one array. For example, rows {"a":1} and {"b":2} become [{"a":1},{"b":2}], and
            // no rows give "[]", which decodes to an empty list. If the joined text cannot be
            // parsed, the catch below returns the list still empty.
            for (IAdItemDto dto : AdItemDtoMapper.INSTANCE.decodeList("[" + StringUtils.join(datas, ',') + "]")) {
                // A reference comparison is enough because the mapper returns the one shared
                // INSTANCE for every item it cannot bind.
                if (dto != UnknownAdItemDto.INSTANCE) {
                    result.add(dto);
                }
            }
        } catch (IOException e) {
            logger.warn("listAdItems: " + e);
        }
        return result;
    }
}

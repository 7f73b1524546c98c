package com.obtazo.nemo.tongzhi;

import com.obtazo.future.IFuture;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.client.service.TongZhiService;
import com.obtazo.nemo.json.SimpleJsonMapper;
import com.obtazo.nemo.model.tongzhi.ITongZhiBody;
import com.obtazo.nemo.model.tongzhi.TongZhiDto;
import com.obtazo.nemo.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The user's notification feed: pages of TongZhiItems, the read marks and the "seen up to the
 * latest" acknowledgement.
 */
public class TongZhiDaemon {

    private static final Logger logger = Logger.getInstance(TongZhiDaemon.class);

    private static final int PAGE_SIZE = 20;

    private final Set<String> readTongZhiIds = Collections.synchronizedSet(new HashSet<String>());

    private TongZhiService tongZhiService;

    private TongZhiService service() {
        if (tongZhiService == null) {
            tongZhiService = new TongZhiService(NemoManagers.rpcRestClient);
        }
        return tongZhiService;
    }

    /**
     * Acknowledges every notification up to the newest; when broadcast is set, tells the app the
     * unseen count is now 0.
     */
    public IFuture<?> acknowledgeToLatest(final boolean broadcast) {
        return service().acknowledgeToLatest().consume(v -> {
            if (broadcast) {
                NemoManagers.broadcastService.broadcastTongZhiRemainCountChanged(0);
            }
        });
    }

    /**
     * The page after lastTongZhiId (null: the newest page). Notifications whose body this client
     * cannot read are left out.
     */
    public IFuture<List<TongZhiItem>> listLatest(String lastTongZhiId) {
        return service().listTongZhis(lastTongZhiId, PAGE_SIZE).map(dtos -> {
            List<TongZhiItem> items = new ArrayList<TongZhiItem>();
            for (TongZhiDto dto : dtos) {
                ITongZhiBody body = decodeBody(dto);
                if (body != null) {
                    items.add(new TongZhiItem(dto, body));
                }
            }
            return items;
        });
    }

    public void markAsRead(TongZhiItem item) {
        if (readTongZhiIds.add(item.getTongZhiId()) && !item.isMarkedAsRead()) {
            service().markAsRead(item.getTongZhiId());
        }
    }

    public boolean isMarkedAsRead(TongZhiItem item) {
        return item.isMarkedAsRead() || readTongZhiIds.contains(item.getTongZhiId());
    }

    private static ITongZhiBody decodeBody(TongZhiDto dto) {
        try {
            return dto.getData() == null ? null : SimpleJsonMapper.getInstance().decode(dto.getData(), ITongZhiBody.class);
        } catch (IOException e) {
            logger.warn("unreadable tong zhi " + dto.getTongZhiId() + ": " + e);
            return null;
        }
    }
}

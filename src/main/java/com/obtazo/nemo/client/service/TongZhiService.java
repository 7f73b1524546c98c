/*
 * Wraps three notification endpoints as futures: an uncached GET for a page of the feed, and two
 * POSTs that return no value.
 */
package com.obtazo.nemo.client.service;

import com.obtazo.future.IFuture;
import com.obtazo.nemo.client.rpcrest.RpcRestClient;
import com.obtazo.nemo.model.tongzhi.TongZhiDto;

import java.util.List;

import org.codehaus.jackson.type.TypeReference;

/**
 * Client for the notification ("tong zhi") feed endpoints over RpcRestClient.
 */
public class TongZhiService {
    private final RpcRestClient rpcRestClient;

    public TongZhiService(RpcRestClient rpcRestClient) {
        this.rpcRestClient = rpcRestClient;
    }

    /**
     * Newest first; startTongZhiId (exclusive) null starts from the newest.
     */
    public IFuture<List<TongZhiDto>> listTongZhis(final String startTongZhiId, final int size) {
        // No cache so each page reflects the server's current feed. For the next page, pass the id
        // of the last item of the previous page, since the start id is excluded.
        return rpcRestClient.executeWithFuture(builder -> builder.withHttpGetNoCache()
                .withPath("/tongZhiService/listTongZhis")
                .withAddParam("startTongZhiId", startTongZhiId)
                .withAddParam("size", size)
                .build(new TypeReference<List<TongZhiDto>>() {
                }));
    }

    public IFuture<Void> acknowledgeToLatest() {
        // Takes no parameters; the server decides what the latest notification is.
        return rpcRestClient.executeWithFuture(builder -> builder.withHttpPost()
                .withPath("/tongZhiService/acknowledgeToLatest")
                .build(Void.class));
    }

    public IFuture<Void> markAsRead(final String tongZhiId) {
        // Marks a single notification by id and yields no result.
        return rpcRestClient.executeWithFuture(builder -> builder.withHttpPost()
                .withPath("/tongZhiService/markAsRead")
                .withAddParam("tongZhiId", tongZhiId)
                .build(Void.class));
    }
}

/*
 * Fetches the recent ad list with a GET request that allows caching. The request carries the
 * default locale, the Android platform value and ad version 1. The body is decoded as UTF-8 text
 * by AdItemDtoMapper, and entries the mapper did not recognise are dropped. The list is returned
 * directly rather than as a future.
 */
package com.obtazo.nemo.client.service;

import com.obtazo.nemo.ads.model.AdItemDtoMapper;
import com.obtazo.nemo.ads.model.UnknownAdItemDto;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.client.SyntaxErrorException;
import com.obtazo.nemo.client.rpcrest.RpcRestClient;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.model.ads.IAdItemDto;
import com.obtazo.util.ClientPlatform;
import com.obtazo.volley.request.ByteMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AdsService {
    private final RpcRestClient rpcRestClient;

    public AdsService(RpcRestClient rpcRestClient) {
        this.rpcRestClient = rpcRestClient;
    }

    public List<IAdItemDto> listAdItemDtos() throws AsyncException {
        try {
            return rpcRestClient.execute(builder -> builder.withHttpGetAllowCache()
                    .withPath("/adsService/recentAds")
                    .withAddParam("locale", Locale.getDefault().toString())
                    .withAddParam("platform", ClientPlatform.ANDROID.getClientValue())
                    .withAddParam("adVersion", "1")
                    .build(new ByteMapper<List<IAdItemDto>>() { @Override public List<IAdItemDto> map(byte[] data) throws IOException {
                        // UTF-8 is named explicitly so decoding does not depend on the platform's
                        // default charset.
                        List<IAdItemDto> value = AdItemDtoMapper.INSTANCE.decodeList(new String(data, "UTF-8"));
                        // skip ad items the mapper does not recognize
                        List<IAdItemDto> result = new ArrayList<>();
                        for (IAdItemDto adItemDto : value) {
                            // This is a reference comparison, so only the shared
                            // UnknownAdItemDto.INSTANCE is removed. Example: [A, unknown, B]
                            // becomes [A, B].
                            if (adItemDto != UnknownAdItemDto.INSTANCE) {
                                result.add(adItemDto);
                            }
                        }
                        return result;
                    }}));
        } catch (DomainException e) {
            // Callers see any DomainException from the call as a SyntaxErrorException.
            throw new SyntaxErrorException();
        }
    }
}

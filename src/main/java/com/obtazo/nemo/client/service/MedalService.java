/*
 * Client for the medal endpoints. Each method builds one RPC-REST request and returns an IFuture
 * of the decoded result. Listing achievements is a GET request marked no-cache. Accepting a medal
 * and achieveRetroactiveMedal are POST requests.
 */
package com.obtazo.nemo.client.service;

import com.obtazo.future.IFuture;
import com.obtazo.nemo.client.rpcrest.RpcRestClient;
import com.obtazo.nemo.model.achievement.AchievementDto;

import java.util.List;
import java.util.Locale;

import org.codehaus.jackson.type.TypeReference;

public class MedalService {
    private final RpcRestClient rpcRestClient;

    public MedalService(RpcRestClient rpcRestClient) {
        this.rpcRestClient = rpcRestClient;
    }

    public IFuture<List<AchievementDto>> listAchievements(final String uid, final Locale locale) {
        return rpcRestClient.executeWithFuture(builder -> builder.withHttpGetNoCache()
                .withPath("/medalService/listAchievements")
                .withAddParam("uid", uid)
                .withAddParam("locale", locale)
                .build(new TypeReference<List<AchievementDto>>() {
                }));
    }

    public IFuture<Void> accept(final String medalCode) {
        return rpcRestClient.executeWithFuture(builder -> builder.withHttpPost()
                .withPath("/medalService/accept")
                .withAddParam("medalCode", medalCode)
                .build(Void.class));
    }

    /**
     * No parameters are sent, only the path, and the future yields an Integer.
     */
    public IFuture<Integer> achieveRetroactiveMedal() {
        return rpcRestClient.executeWithFuture(builder -> builder.withHttpPost()
                .withPath("/medalService/achieveRetroactiveMedal")
                .build(Integer.class));
    }


}

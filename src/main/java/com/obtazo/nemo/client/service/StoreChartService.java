package com.obtazo.nemo.client.service;

import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.client.SyntaxErrorException;
import com.obtazo.nemo.client.rpcrest.RpcRestClient;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.model.storechart.StoreAppDto;

import java.util.List;

import org.codehaus.jackson.type.TypeReference;

/**
 * Client for the app-store chart endpoints over RpcRestClient.
 */
public class StoreChartService {
    private final RpcRestClient rpcRestClient;

    public StoreChartService(RpcRestClient rpcRestClient) {
        this.rpcRestClient = rpcRestClient;
    }

    /**
     * Blocking: the chart of top games in the given store country. A DomainException becomes
     * SyntaxErrorException.
     */
    public List<StoreAppDto> listGamesSync(final String country) throws AsyncException {
        try {
            return rpcRestClient.execute(builder -> builder.withHttpGetAllowCache()
                    .withPath("/storeChartService/listGames")
                    .withAddParam("country", country)
                    .build(new TypeReference<List<StoreAppDto>>() {
                    }));
        } catch (DomainException e) {
            throw new SyntaxErrorException();
        }
    }
}

/*
 * Chooses the base URL for RPC requests from the server type fixed at construction, ignoring the
 * request info. LOCAL builds an http address through ServerType.localServer, TEST uses a plain
 * http staging host, and TEST_ON_PRODUCTION and PRODUCTION share one https endpoint.
 */
package com.obtazo.nemo.client.rpcrest;

import com.obtazo.nemo.client.ServerType;
import com.obtazo.volley.request.RequestInfo;
import com.obtazo.volley.request.UrlPrefixComposer;

final class RpcRestUrlComposer extends UrlPrefixComposer {

    private final ServerType serverType;

    public RpcRestUrlComposer(ServerType serverType) {
        this.serverType = serverType;
    }

    @Override
    protected String createUrlPrefix(RequestInfo requestInfo) {
        String urlPrefix;
        switch (serverType) {
        case LOCAL:
            urlPrefix = "http://" + ServerType.localServer("192.168.56.1:5580") + "/rpc-api";
            break;
        case TEST:
            urlPrefix = "http://stage.chatservice.example:5580/rpc-api";
            break;
        case TEST_ON_PRODUCTION:
        case PRODUCTION:
            urlPrefix = "https://rpc.chatservice.example/rpc-api";
            break;
        // Any server type without a case fails here instead of producing a URL.
        default:
            throw new IllegalStateException();
        }
        return urlPrefix;
    }

}

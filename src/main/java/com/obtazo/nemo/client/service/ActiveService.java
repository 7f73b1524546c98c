/*
 * Reports the device's activation details to the server as one positional RPC call and returns
 * nothing. A DomainException from the call is turned into SyntaxErrorException, so callers only
 * handle AsyncException.
 */
package com.obtazo.nemo.client.service;

import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.client.SyntaxErrorException;
import com.obtazo.nemo.client.mapper.VoidMapper;
import com.obtazo.nemo.model.DomainException;

public class ActiveService {

    private final NemoRpcService nemoRpcService;

    public ActiveService(NemoRpcService nemoRpcService) {
        this.nemoRpcService = nemoRpcService;
    }

    public void submitActivation(String uid, String osType, String osVersion, String phoneModel,
                                 String javaLocale, String clientVersion) throws AsyncException {
        try {
            // The array order must match the parameters of the remote method; VoidMapper is used
            // because no value is returned.
            nemoRpcService.sendFrameWithResult("activeService.submitActivation3",
                    new Object[]{uid, osType, osVersion, phoneModel, javaLocale, clientVersion},
                    VoidMapper.INSTANCE);
        } catch (DomainException e) {
            throw new SyntaxErrorException();
        }

    }
}

/*
 * Fetches AWS session credentials for a user through an RPC call and decodes the reply with the
 * credentials mapper. A DomainException from the call is reported as SyntaxErrorException, so only
 * AsyncException reaches callers.
 */
package com.obtazo.nemo.client.service;

import com.obtazo.aws.AwsSessionCredentialsDto;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.client.SyntaxErrorException;
import com.obtazo.nemo.client.mapper.AwsSessionCredentialsDtoMapper;
import com.obtazo.nemo.model.DomainException;

public class AwsSecurityService {

    NemoRpcService nemoRpcService;

    public AwsSecurityService(NemoRpcService nemoRpcService) {
        this.nemoRpcService = nemoRpcService;
    }

    public AwsSessionCredentialsDto getSessionCredentials(String uniqueUserId) throws AsyncException {
        try{
            // The user id is sent as the single positional argument.
            return nemoRpcService.sendFrameWithResult("awsSecurityService.getSessionCredentials", new String[]{uniqueUserId}, AwsSessionCredentialsDtoMapper.INSTANCE);
        } catch (DomainException e) {
            throw new SyntaxErrorException();
        }
    }
}

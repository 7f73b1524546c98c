/*
 * Pairs an account with the friend state toward it, plus the state before a block, all as raw
 * strings from JSON. No enum mapping happens here, so both strings pass through exactly as they
 * were received.
 */
package com.obtazo.nemo.model.friend;

import com.obtazo.nemo.model.account.AccountDto;
import com.obtazo.nemo.rpc.IDataTransferObject;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class FriendDto implements IDataTransferObject {

    private static final long serialVersionUID = 1L;

    private final AccountDto account;
    private final String friendState;
    /**
     * Kept as a value separate from friendState. It is null when the JSON has no such key, and the
     * constructor does not check it against friendState.
     */
    private final String friendStateBeforeBlock;

    @JsonCreator
    public FriendDto(
            @JsonProperty("account") AccountDto account,
            @JsonProperty("friendState") String friendState,
            @JsonProperty("friendStateBeforeBlock") String friendStateBeforeBlock) {
        this.account = account;
        this.friendState = friendState;
        this.friendStateBeforeBlock = friendStateBeforeBlock;
    }

    public AccountDto getAccount() {
        return account;
    }

    public String getFriendState() {
        return friendState;
    }

    public String getFriendStateBeforeBlock() {
        return friendStateBeforeBlock;
    }

    @Override
    public String toString() {
        return "FriendDto{" + "account=" + account + ", "
                + "friendState=" + friendState + ", "
                + "friendStateBeforeBlock=" + friendStateBeforeBlock + "}";
    }
}

/*
 * Carries one friend recommendation: the recommended account plus a list of mutual friend
 * accounts, both filled by Jackson through the annotated constructor. The uid and nickname
 * accessors read through to the recommended account, so callers can use the item like that
 * account.
 */
package com.obtazo.nemo.model.account;

import com.obtazo.nemo.rpc.IDataTransferObject;

import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class RecommendFriendDto implements IDataTransferObject {

    private static final long serialVersionUID = 1L;

    private final AccountDto recommendFriend;
    private final List<AccountDto> mutualFriends;

    @JsonCreator
    public RecommendFriendDto(
            @JsonProperty("recommendFriend") AccountDto recommendFriend,
            @JsonProperty("mutualFriends") List<AccountDto> mutualFriends) {
        this.recommendFriend = recommendFriend;
        this.mutualFriends = mutualFriends;
    }

    public AccountDto getRecommendFriend() {
        return recommendFriend;
    }

    public List<AccountDto> getMutualFriends() {
        return mutualFriends;
    }

    /**
     * Marked ignored so Jackson writes only the two properties the constructor reads back. It
     * throws NullPointerException when recommendFriend is null, and getNickname does the same.
     */
    @JsonIgnore
    public String getUid() {
        return recommendFriend.getUid();
    }

    @JsonIgnore
    public String getNickname() {
        return recommendFriend.getNickname();
    }

    @Override
    public String toString() {
        return "RecommendFriendDto{" + "recommendFriend=" + recommendFriend + ", "
                + "mutualFriends=" + mutualFriends + "}";
    }
}

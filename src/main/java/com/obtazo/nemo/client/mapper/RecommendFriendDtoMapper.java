/*
 * Builds one recommend-friend DTO from a map by handing its recommendFriend entry to the account
 * mapper and its mutualFriends entry to the account list mapper; null input returns null.
 */
package com.obtazo.nemo.client.mapper;

import com.obtazo.nemo.model.account.AccountDto;
import com.obtazo.nemo.model.account.RecommendFriendDto;

import java.util.List;
import java.util.Map;

public enum RecommendFriendDtoMapper implements ResultMapper<RecommendFriendDto> {
	INSTANCE;
	
	@SuppressWarnings("unchecked")
	@Override
	public RecommendFriendDto map(final Object result) {
		RecommendFriendDto recommendFriendDto = null;
		
		if (result != null) {
			// Throws ClassCastException if the result is not a Map.
			final Map<String, Object> map = (Map<String, Object>)result;
	
			final AccountDto recommendFriend = AccountDtoMapper.INSTANCE.map(map.get("recommendFriend"));
			final List<AccountDto> mutualFriends = AccountDtoListMapper.INSTANCE.map(map.get("mutualFriends"));

			recommendFriendDto = new RecommendFriendDto(recommendFriend, mutualFriends);
		}
		
		return recommendFriendDto;
	}
}

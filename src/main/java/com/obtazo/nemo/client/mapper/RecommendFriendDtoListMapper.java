/*
 * Maps a raw list of maps to recommend-friend DTOs by passing each element to
 * RecommendFriendDtoMapper, keeping order; null input gives an immutable empty list.
 */
package com.obtazo.nemo.client.mapper;

import com.obtazo.nemo.model.account.RecommendFriendDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public enum RecommendFriendDtoListMapper implements ResultMapper<List<RecommendFriendDto>> {
	INSTANCE;
	
	@SuppressWarnings("unchecked")
	@Override
	public List<RecommendFriendDto> map(final Object result) {
		List<RecommendFriendDto> resultList;
		
		if (result == null) {
			resultList = Collections.emptyList();
		} else {
			final List<Map<String, Object>> list = (List<Map<String, Object>>)result;
			
			resultList = new ArrayList<RecommendFriendDto>();
			for (final Map<String, Object> map : list) {
				// A null element becomes a null entry, since that mapper returns null for null
				// input.
				resultList.add(RecommendFriendDtoMapper.INSTANCE.map(map));
			}
		}
		
		return resultList;
	}
}

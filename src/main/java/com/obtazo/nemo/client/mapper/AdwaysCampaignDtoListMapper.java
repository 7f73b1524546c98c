/*
 * Turns a raw RPC result, a list of string-keyed maps, into campaign DTOs in list order; a null
 * result gives an empty list.
 */
package com.obtazo.nemo.client.mapper;

import com.obtazo.nemo.model.ads.AdwaysCampaignDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public enum AdwaysCampaignDtoListMapper implements ResultMapper<List<AdwaysCampaignDto>> {
	INSTANCE;
	
	@SuppressWarnings("unchecked")
	@Override
	public List<AdwaysCampaignDto> map(final Object result) {
		List<AdwaysCampaignDto> resultList;
		
		if (result == null) {
			// The empty list from Collections is immutable, unlike the ArrayList built for a
			// non-null result.
			resultList = Collections.emptyList();
		} else {
			final List<Map<String, Object>> list = (List<Map<String, Object>>)result;
			
			resultList = new ArrayList<AdwaysCampaignDto>();
			for (final Map<String, Object> map : list) {
				// A missing key yields null; a value of another type throws ClassCastException.
				final AdwaysCampaignDto dto = new AdwaysCampaignDto((Integer)map.get("advertisementPoint"),
						(String)map.get("id"),
						(String)map.get("name"),
						(String)map.get("icon"),
						(String)map.get("location"),
						(String)map.get("detail"),
						(String)map.get("remark"));
				resultList.add(dto);
			}
		}
		
		return resultList;
	}
}

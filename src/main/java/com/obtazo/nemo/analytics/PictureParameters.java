/*
 * Holds optional picture-send details under a fixed set of enum keys for the picture send events,
 * and flattens them to an alternating key and value list or to one readable line.
 */
package com.obtazo.nemo.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class PictureParameters extends HashMap<PictureParameters.Key, Object> {
	public enum Key{
		num_paint_text,
		num_paint_sticker,
		with_paint,
		with_text,
		use_native_camera
	}
	
	private static final long serialVersionUID = -6800313323777400035L;
	
	/**
	 * A map holding only with_paint set to true gives the list with_paint then true; order follows
	 * HashMap iteration, not enum order.
	 */
	public List<String> toList(){
		List<String> params = new ArrayList<String>();
		Set<Entry<Key, Object>> entries = this.entrySet();
		for(Entry<Key, Object> entry : entries){
			params.add(entry.getKey().name());
			// A null value throws NullPointerException here and in toString, so values must be
			// non-null.
			params.add(entry.getValue().toString());
		}
		return params;
	}
	
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		Set<Entry<Key, Object>> entries = this.entrySet();
		for(Entry<Key, Object> entry : entries){
			if(first){
				first = false;
			}else{
				sb.append(", ");
			}				
			sb.append(entry.getKey().name());
			sb.append(" => ");
			sb.append(entry.getValue().toString());
		}
		return sb.toString();
	}
}

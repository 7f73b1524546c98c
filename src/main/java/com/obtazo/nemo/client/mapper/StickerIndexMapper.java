/*
 * Builds a StickerIndex from a result map by turning each entry of its stickerPackages list into a
 * StickerPackage of category, summary, new flag and sticker codes, keeping list order.
 */
package com.obtazo.nemo.client.mapper;

import com.obtazo.nemo.setting.sticker.model.StickerIndex;
import com.obtazo.nemo.setting.sticker.model.StickerPackage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public enum StickerIndexMapper implements ResultMapper<StickerIndex> {
	
    INSTANCE;

    @SuppressWarnings("unchecked")
    @Override
    public StickerIndex map(Object result) {
        final StickerIndex index;
        if (result == null) {
            // Null input gives a null index, not an empty one.
            index = null;
        } else {
            final Map<String, Object> map = (Map<String, Object>)result;
            // The stickerPackages list must be present; an empty list yields an index with no
            // packages.
            final List<Map<String, Object>> stickerNodes = (List<Map<String, Object>>) map.get("stickerPackages");
            final List<StickerPackage> stickerPackages = new ArrayList<StickerPackage>();
            
            for (Map<String, Object> node : stickerNodes) {
                List<String> codes = (List<String>) node.get("stickerCodes");
                // newSticker passes as a Boolean object and may be null.
                StickerPackage stickerPackage = new StickerPackage((String) node.get("category"), (String) node.get("summary"), (Boolean) node.get("newSticker"), codes);
                stickerPackages.add(stickerPackage);
            }

            index = new StickerIndex(stickerPackages);
        }

        return index;
    }

}

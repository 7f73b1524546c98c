/*
 * Parses the whole text once as a JSON tree, then binds each element of the array to IAdItemDto
 * separately. An element that fails binding becomes UnknownAdItemDto.INSTANCE, and the rest of the
 * list still decodes.
 */
package com.obtazo.nemo.ads.model;

import com.obtazo.nemo.json.SimpleJsonMapper;
import com.obtazo.nemo.model.ads.IAdItemDto;
import com.obtazo.nemo.util.ClientObjectMappers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;

/**
 * Decodes a JSON array of ad items; an item of an unknown kind becomes UnknownAdItemDto.INSTANCE.
 */
public enum AdItemDtoMapper {
    INSTANCE;

    public List<IAdItemDto> decodeList(String content) throws IOException {
        List<IAdItemDto> result = new ArrayList<IAdItemDto>();
        // Syntax errors in the text are not caught here; they reach the caller as IOException.
        for (JsonNode node : SimpleJsonMapper.getInstance().readTree(content)) {
            result.add(decode(node));
        }
        return result;
    }

    private IAdItemDto decode(JsonNode node) {
        try {
            return ClientObjectMappers.getSimple().readValue(node, IAdItemDto.class);
        } catch (IOException e) {
            return UnknownAdItemDto.INSTANCE;
        }
    }
}

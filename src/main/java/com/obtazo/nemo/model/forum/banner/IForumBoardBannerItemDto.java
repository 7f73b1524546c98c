package com.obtazo.nemo.model.forum.banner;

import com.obtazo.nemo.rpc.IDataTransferObject;

import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonSubTypes.Type;
import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.annotate.JsonTypeInfo.Id;

/**
 * A forum board's banner item; the JSON names its kind by the simple class name in "@type".
 */
@JsonTypeInfo(use = Id.NAME)
@JsonSubTypes({ @Type(ButtonBannerItemDto.class), @Type(ImageBannerItemDto.class) })
public interface IForumBoardBannerItemDto extends IDataTransferObject {
}

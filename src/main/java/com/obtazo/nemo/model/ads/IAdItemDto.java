package com.obtazo.nemo.model.ads;

import com.obtazo.nemo.rpc.IDataTransferObject;

import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.annotate.JsonTypeInfo.Id;

/**
 * An ad item from the ads service; the JSON names its kind by the simple class name in "@type".
 */
@JsonTypeInfo(use = Id.NAME)
public interface IAdItemDto extends IDataTransferObject {
}

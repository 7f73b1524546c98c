/*
 * Notice for a completed purchase, holding order, product and recipient data that Jackson reads
 * through the annotated constructor and writes through the annotated getters. Its title is a
 * localized message that names the product, and clicking it opens the sticker shop.
 */
package com.obtazo.nemo.notice;

import android.content.Context;
import android.content.Intent;

import com.obtazo.nemo.R;
import com.obtazo.nemo.sticker.StickerShopActivity;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class PurchasedNotice extends BaseNotice {

  private final String to;
  private final String productName;
  private final String orderId;
  private final String productId;

  /**
   * Kept as a Date built from the epoch milliseconds passed to the constructor.
   */
  private final Date noticeTime;

  @JsonCreator
  public PurchasedNotice(@JsonProperty("orderId") String orderId,
      @JsonProperty("productId") String productId,
      @JsonProperty("productName") String productName,
      @JsonProperty("to") String to, @JsonProperty("noticeTime") long noticeTime) {
    this.orderId = orderId;
    this.productId = productId;
    this.productName = productName;
    this.to = to;
    this.noticeTime = new Date(noticeTime);
  }

  @Override
  public String getDisplayTitle(Context context) {
    // The product name fills the first format specifier of the purchased_successfully resource
    // string.
    return String.format(context.getString(R.string.purchased_successfully), productName);
  }

  @Override
  @JsonProperty
  public Date getNoticeTime() {
    return noticeTime;
  }

  /**
   * These getters are final, so subclasses cannot change what Jackson writes for these fields.
   */
  @JsonProperty
  public final String getOrderId() {
    return orderId;
  }

  @JsonProperty
  public final String getProductId() {
    return productId;
  }

  @JsonProperty
  public final String getProductName() {
    return productName;
  }

  @JsonProperty
  public final String getTo() {
    return to;
  }

  @Override
  public void onNoticeClick(Context context) {
    Intent intent = new Intent(context, StickerShopActivity.class);
    context.startActivity(intent);
  }

}

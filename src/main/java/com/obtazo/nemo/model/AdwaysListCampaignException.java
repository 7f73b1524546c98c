/*
 * Signals a failed campaign listing with no payload; the no-argument @JsonCreator lets Jackson
 * rebuild it, and its i18n values stay null.
 */
package com.obtazo.nemo.model;

import com.obtazo.nemo.rpc.LogAsWarn;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@LogAsWarn
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class AdwaysListCampaignException extends DomainException {

  private static final long serialVersionUID = 3196157875532375738L;

  @JsonCreator
  public AdwaysListCampaignException() {
  }

  @Override
  public String getI18nKey() {
    return "adways_list_campaign_failed";
  }

}

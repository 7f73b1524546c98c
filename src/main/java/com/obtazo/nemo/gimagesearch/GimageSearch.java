package com.obtazo.nemo.gimagesearch;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * One image search hit: the full picture's URL and its thumbnail's URL.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GimageSearch implements Serializable {

  private static final long serialVersionUID = 1L;

  private String url;
  private String tbUrl;

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getTbUrl() {
    return tbUrl;
  }

  public void setTbUrl(String tbUrl) {
    this.tbUrl = tbUrl;
  }
}

package com.obtazo.nemo.youtube;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import java.util.Collections;
import java.util.List;

/**
 * One page of a YouTube Data API v3 list reply: the videos, the token of the next page (null on
 * the last page) and the total number of results.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class YoutubeResponseData {

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class PageInfo {
    private int totalResults;

    public int getTotalResults() {
      return totalResults;
    }

    public void setTotalResults(int totalResults) {
      this.totalResults = totalResults;
    }
  }

  private List<YoutubeVideo> items = Collections.emptyList();
  private String nextPageToken;
  private PageInfo pageInfo = new PageInfo();

  public List<YoutubeVideo> getItems() {
    return items;
  }

  public void setItems(List<YoutubeVideo> items) {
    this.items = items;
  }

  public String getNextPageToken() {
    return nextPageToken;
  }

  public void setNextPageToken(String nextPageToken) {
    this.nextPageToken = nextPageToken;
  }

  public int getTotalResults() {
    return pageInfo.getTotalResults();
  }

  public void setPageInfo(PageInfo pageInfo) {
    this.pageInfo = pageInfo;
  }
}

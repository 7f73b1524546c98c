/*
 * Runs a paged image search for a typed query and shows the thumbnails in a three-column grid
 * inside a dialog. A submitted query resets the paging state and loads page zero, and each idle
 * scroll that reaches the last cell asks for the next page. Every load goes through
 * tryLoadPictures, gated by the keyword, the hasMore flag and the in-flight future, which doubles
 * as a token so callbacks from a replaced request are ignored. Tapping a cell sends that result,
 * as a serializable extra, to the target fragment's onActivityResult with RESULT_OK and closes the
 * dialog.
 */
package com.obtazo.nemo.forum.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.obtazo.future.IFuture;
import com.obtazo.nemo.BaseDialogFragment;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.gimagesearch.GimageSearch;
import com.obtazo.nemo.gimagesearch.GoogleImageSearchApiClient;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.widget.SearchBarWidget;
import com.obtazo.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GImagePickerFragment extends BaseDialogFragment implements SearchView.OnQueryTextListener{

  public final static int NUM_COLUMNS = 3;

  public static String G_IMAGE_SEARCH_RESULT_KEY = "G_IMAGE_SEARCH_RESULT_KEY";

  private GoogleImageSearchApiClient googleImageSearchApiClient;

  /**
   * Non-null only while a request is in flight; it blocks overlapping loads and identifies the
   * current request to its callbacks.
   */
  private IFuture<List<GimageSearch>> searchResponseDataIFuture;

  private String keyword;

  /**
   * Zero-based page index passed to getData, advanced only after a page comes back non-empty.
   */
  private int currentPage = 0;

  /**
   * Cleared by an empty or null page, and reset by a new submit or by blank query text.
   */
  private boolean hasMore = true;

  private GridView searchResultTable;

  private View progressBar;

  private GridViewAdapter gridViewAdapter;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(STYLE_NO_TITLE, R.style.NemoDialogTheme);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_g_image_picker, container, false);

    progressBar = view.findViewById(R.id.progressBar);
    searchResultTable = (GridView) view.findViewById(R.id.gridView);
    googleImageSearchApiClient = new GoogleImageSearchApiClient(NemoManagers.asyncHttpClient);

    gridViewAdapter = new GridViewAdapter();
    searchResultTable.setAdapter(gridViewAdapter);
    searchResultTable.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads the next page when scrolling stops with the last cell visible, for example with 30
        // results and a last visible position of 29.
        if ((scrollState == SCROLL_STATE_IDLE)
            && (view.getAdapter() == gridViewAdapter)
            && (view.getLastVisiblePosition() == gridViewAdapter.getCount() - 1)) {
          tryLoadPictures();
        }
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
      }
    });
    searchResultTable.setOnItemClickListener((AdapterView<?> parent, View view1, int position, long id) -> {
      Intent intent = new Intent();
      GimageSearch item = (GimageSearch) searchResultTable.getItemAtPosition(position);
      Bundle bundle = new Bundle();
      bundle.putSerializable(G_IMAGE_SEARCH_RESULT_KEY, item);
      intent.putExtras(bundle);
      // The caller must set a target fragment before showing this dialog, since the result is
      // handed to it directly.
      this.getTargetFragment().onActivityResult(this.getTargetRequestCode(), Activity.RESULT_OK, intent);
      dismiss();
    });

    SearchBarWidget searchWidget = (SearchBarWidget) view.findViewById(R.id.searchWidget);
    searchWidget.init(R.string.g_image_search_hint, this);
    searchWidget.requestEditTextFocus();

    return view;
  }

  @Override
  public boolean onQueryTextSubmit(String query) {
    keyword = query;
    gridViewAdapter.searchResults.clear();
    gridViewAdapter.notifyDataSetChanged();
    hasMore = true;
    currentPage = 0;
    // Dropping the old future both reopens the load gate and makes the callbacks of any earlier
    // request fail their identity check.
    searchResponseDataIFuture = null;
    tryLoadPictures();
    return false;
  }

  private void tryLoadPictures() {
    if (searchResponseDataIFuture == null && !StringUtils.isBlank(keyword) && hasMore) {
      progressBar.setVisibility(View.VISIBLE);
      final IFuture<List<GimageSearch>> future = googleImageSearchApiClient.getData(keyword, currentPage);
      // Stored before the callbacks are attached, so each callback compares against this exact
      // request.
      searchResponseDataIFuture = future;
      future
        .consume(gimageSearches -> {
          // Results of a request that a newer query replaced are dropped.
          if (future != searchResponseDataIFuture) {
            return;
          }
          // An empty page ends paging without advancing currentPage.
          if (gimageSearches == null || gimageSearches.size() == 0) {
            hasMore = false;
          } else {
            gridViewAdapter.searchResults.addAll(gimageSearches);
            this.currentPage++;
            gridViewAdapter.notifyDataSetChanged();
            searchResultTable.scrollTo(0, 0);
          }
        })
      .consumeError(Exception.class, e -> {
          if (future != searchResponseDataIFuture) {
            return;
          }
          // currentPage and hasMore are left unchanged, so the next load attempt asks for the same
          // page again.
          progressBar.setVisibility(View.GONE);
          NemoUIs.showToast(getActivity(), e);
        })
      .whenComplete(() -> {
          if (future != searchResponseDataIFuture) {
            return;
          }
          progressBar.setVisibility(View.GONE);
          // Clearing the future here reopens the gate so the next scroll can load the following
          // page.
          searchResponseDataIFuture = null;
        });
    }
  }

  @Override
  public boolean onQueryTextChange(String newText) {
    // Results and paging are reset only for blank text. Other edits keep the current list and
    // paging until the query is submitted.
    if (StringUtils.isBlank(newText)) {
      gridViewAdapter.searchResults.clear();
      gridViewAdapter.notifyDataSetChanged();
      // A blank keyword keeps tryLoadPictures from loading until a new query is submitted.
      keyword = newText;
      currentPage = 0;
      hasMore = true;
    }
    return false;
  }

  private static class GridViewAdapter extends BaseAdapter {

    private final List<GimageSearch> searchResults = new ArrayList<>();

    /**
     * Shared by every cell and computed, from the grid's measured width, whenever a new cell view
     * is inflated.
     */
    private int squareSide;

    public GridViewAdapter() {
      //Empty Constructor
    }

    @Override
    public int getCount() {
      return searchResults.size();
    }

    @Override
    public GimageSearch getItem(int position) {
      return searchResults.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      NetworkImageView imageView;
      if (convertView == null) {
        imageView = (NetworkImageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_g_image_search,
          parent, false);
        // Width minus the padding on both sides, split across the columns: a 1080 px grid with 12
        // px padding gives (1080 - 24) / 3 = 352 px.
        squareSide = (parent.getMeasuredWidth() -
            (parent.getContext().getResources().getDimensionPixelSize(R.dimen.pp_padding_small_extra) * 2)) / NUM_COLUMNS;
      } else {
        imageView = (NetworkImageView) convertView;
      }

      // Applied to recycled views too, so every cell is square at the current size.
      imageView.getLayoutParams().width = squareSide;
      imageView.getLayoutParams().height = squareSide;

      GimageSearch gImageSearchResult = getItem(position);
      imageView.setImageUrl(gImageSearchResult.getTbUrl(), NemoManagers.imageLoader);
      return imageView;
    }
  }
}

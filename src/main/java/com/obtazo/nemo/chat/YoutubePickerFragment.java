/*
 * Fragment that shows a paged list of standard-feed YouTube videos for one category and opens a
 * send screen when a video is tapped. onCreateView reads the category from the arguments, wires
 * the adapter and the load-more listener, and starts loading. Each load-more calls
 * tryListYoutubes, which asks for the next page using nextPageToken and appends the items to the
 * adapter. Paging stops once a response carries no next token. After a failure, further requests
 * are suppressed for MIN_RETRY_INTERVAL ms.
 */
package com.obtazo.nemo.chat;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtazo.future.Futures;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.widget.LoadMoreRecyclerView;
import com.obtazo.nemo.youtube.YoutubeApiClient;
import com.obtazo.nemo.youtube.YoutubeVideo;

public class YoutubePickerFragment extends BaseFragment {

    /**
     * Time in ms of the last failed request. It starts at 0, so the first request is never
     * throttled.
     */
    private long lastFail;
    private static final long MIN_RETRY_INTERVAL = 2000;

    private final YoutubeApiClient apiClient = new YoutubeApiClient(NemoManagers.asyncHttpClient);

    private YoutubeApiClient.Category category;
    private static final int MAX_RESULTS = 25;
    private boolean noMoreData = false;

    /**
     * This is null on the first request and is then replaced by each response's token.
     */
    private String nextPageToken;

    private LoadMoreRecyclerView recyclerView;
    private YoutubePickerAdapter.Recycler adapter;


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_youtube_picker, container, false);

        category = YoutubePickerActivity.getCategory(getArguments());

        recyclerView = (LoadMoreRecyclerView) view.findViewById(R.id.recyclerView);

        adapter = new YoutubePickerAdapter.Recycler(item -> onItemClick(item));

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        recyclerView.setOnLoadMoreListener(() -> tryListYoutubes());
        recyclerView.startLoading();

        return view;
    }

    final IFuture<?> tryListYoutubes() {
        // Example: a failure at t=10,000 and a load-more at t=11,500 give 1,500 < 2,000, so no
        // request is sent.
        if (!noMoreData && System.currentTimeMillis() - lastFail >= MIN_RETRY_INTERVAL) {
            return addToSession(apiClient.getStandardFeed(category, nextPageToken, MAX_RESULTS))
                    .consume(rsp -> {
                        nextPageToken = rsp.getNextPageToken();
                        // A response without a next token ends paging for the life of this
                        // fragment.
                        noMoreData = rsp.getNextPageToken() == null;

                        if (rsp.getItems().isEmpty()) {
                            // An empty page shows a toast rather than touching the adapter.
                            NemoUIs.showToast(getActivity(), R.string.empty_search_result);
                        } else {
                            adapter.add(rsp.getItems());
                        }
                    })
                    .consumeError(Exception.class, e -> {
                        lastFail = System.currentTimeMillis();
                        NemoUIs.showToast(getActivity(), R.string.error_please_try_later);
                    });
        }

        // When throttled or out of data, the method returns an already-completed null future, so
        // callers always receive a future.
        return Futures.value(null);
    }

    final void onItemClick(YoutubeVideo item) {
        Intent data = YoutubeSendActivity.createIntent(getActivity(), item);
        // The activity, not the fragment, starts the request, so the result arrives in the
        // activity with the PICK_YOUTUBE ordinal as its request code.
        getActivity().startActivityForResult(data, ChattingRequestCode.PICK_YOUTUBE.ordinal());
    }

}

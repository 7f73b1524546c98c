/*
 * Runs HTTP work off the caller's thread and reports results through futures. File downloads run
 * on a three-thread pool and also broadcast completion or failure. API GET calls run one at a time
 * on a single thread, in the order they were submitted. A shared concurrent map of in-flight URLs
 * stops the same URL from being downloaded twice at once.
 */
package com.obtazo.nemo.http;

import com.obtazo.future.Completer;
import com.obtazo.future.Futures;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.android.BroadcastManager;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.urlimage.UrlFileType;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;

public class AsyncHttpClient {
    private static final Logger logger = Logger.getInstance(AsyncHttpClient.class);
    private final NemoHttpService nemoHttpService;
    private final BroadcastManager broadcaster;
    private final ExecutorService downloadExecutorService;
    private final ExecutorService apiExecutorService;

    /**
     * Keys are URLs currently being downloaded; an entry exists from the moment a request is
     * accepted until its worker finishes, with success or failure.
     */
    private final ConcurrentHashMap<String, Boolean> downloadingUrls = new ConcurrentHashMap<String, Boolean>();

    public AsyncHttpClient(NemoHttpService nemoHttpService, BroadcastManager broadcaster) {
        this.nemoHttpService = nemoHttpService;
        this.broadcaster = broadcaster;
        this.downloadExecutorService = Executors.newFixedThreadPool(3);
        this.apiExecutorService = Executors.newSingleThreadExecutor();
    }

    public IFuture<File> startDownloadWithFuture(final String url, final UrlFileType urlFileType, final int imageHashCode) {
        // putIfAbsent is atomic, so when two concurrent calls arrive for one URL only one starts;
        // the other gets an already failed future and no broadcast.
        if (downloadingUrls.putIfAbsent(url, true) != null) {
            return Futures.error(new DownloadDuplicateException());
        }

        final Completer<File> completer = Futures.<File>createCompleter();

        downloadExecutorService.execute(() -> {
                    try {
                        File file = getDownloadFile(url, urlFileType);
                        nemoHttpService.download(url, file);
                        // The broadcast goes out before the future completes, and it carries the
                        // file type and hash code given by the caller rather than the file.
                        broadcaster.broadcastUrlFileDownloadComplete(urlFileType, imageHashCode);
                        completer.complete(file);
                    } catch (Exception e) {
                        error("AsyncHttpClient.startDownload() failed, URL: " + url, e);
                        broadcaster.broadcastUrlFileDownloadFailed(urlFileType, imageHashCode);
                        completer.completeError(e);
                    } finally {
                        // Removed in finally so that a later request for the same URL can download
                        // it again, even after a failure.
                        downloadingUrls.remove(url);
                    }
                }
        );

        return completer.getFuture();
    }


    /**
     * Fire-and-forget variant; the outcome is seen only through the broadcasts and the log.
     */
    public void startDownload(final String url, final UrlFileType urlFileType, final int imageHashCode) {
        startDownloadWithFuture(url, urlFileType, imageHashCode);
    }

    private void error(String message, Exception e) {
        logger.error(message, e);
    }

    public IFuture<NemoHttpResult> get(final String url, final List<? extends NameValuePair> pairList, final Map<String, String> headers) {
        // HTTP error status codes do not fail this future, because the service returns them inside
        // the result; only thrown exceptions do.
        final Completer<NemoHttpResult> completer = Futures.createCompleter();
        apiExecutorService.execute(() -> {
                    try {
                        NemoHttpResult result = nemoHttpService.get(url, pairList, headers);
                        completer.complete(result);
                    } catch (Exception e) {
                        error("AsyncHttpClient.get() failed, URL: " +url, e);
                        completer.completeError(e);
                    }
                }
        );

        return completer.getFuture();
    }

    private File getDownloadFile(String url, UrlFileType urlFileType) {
        return urlFileType.getFile(url);
    }
}

package com.obtazo.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtazo.future.Completer;
import com.obtazo.future.Futures;
import com.obtazo.future.IFuture;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * GETs a URL and saves the response body to a file, creating its folders. Not cached by Volley:
 * the file is the copy.
 */
public class FileRequest extends Request<File> {
    private final File saveTo;
    private Completer<File> completer;

    public FileRequest(String url, File saveTo) {
        super(Method.GET, url, null);
        this.saveTo = saveTo;
        setShouldCache(false);
    }

    /**
     * Adds this request to queue; the future completes with the saved file or fails with the
     * VolleyError.
     */
    public IFuture<File> executeAsync(RequestQueue queue) {
        completer = Futures.createCompleter();
        IFuture<File> future = completer.getFuture();
        queue.add(this);
        return future;
    }

    @Override
    protected Response<File> parseNetworkResponse(NetworkResponse response) {
        try {
            FileUtils.writeByteArrayToFile(saveTo, response.data);
        } catch (IOException e) {
            return Response.error(new VolleyError(e));
        }
        return Response.success(saveTo, null);
    }

    @Override
    protected void deliverResponse(File response) {
        completer.complete(response);
    }

    @Override
    public void deliverError(VolleyError error) {
        completer.completeError(error);
    }
}

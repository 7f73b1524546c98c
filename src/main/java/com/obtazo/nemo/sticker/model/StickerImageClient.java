/*
 * Turns a sticker package's key paths into CDN URLs and fetches images, bitmaps or bytes from
 * them. Key paths come from StickerDto and carry a suffix chosen by screen density. The same key
 * path names both the remote object and the local file chosen by NemoFileService. s3Download
 * fetches that file through FileTransferManager, and cdnDownload fetches it over HTTP through
 * Volley. Both report to the same FileTransferListener.
 */
package com.obtazo.nemo.sticker.model;

import com.obtazo.nemo.client.ServerType;
import android.content.Context;
import android.graphics.Bitmap;

import com.obtazo.future.IFuture;
import com.obtazo.nemo.android.service.ExtraFileType;
import com.obtazo.nemo.android.service.FileTransferManager;
import com.obtazo.nemo.model.sticker.StickerDto;
import com.obtazo.nemo.storage.NemoFileService;
import com.obtazo.nemo.storage.aws.DataTransferProgressListener;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.volley.VolleyEnv;
import com.obtazo.volley.toolbox.ByteArrayRequest;
import com.obtazo.volley.toolbox.FileRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class StickerImageClient {

    /**
     * URLs are built by plain concatenation of this plain-http prefix and a key path, with no
     * encoding.
     */
    public static final String S3_EN_STATIC_CDN_URL_PREFIX = "http://" + ServerType.localServer("static-cdn.example") + "/";

    /**
     * Public URLs always use this suffix, while key paths use it only on screens with density
     * above 1.0.
     */
    private static final String REPLY_IMAGE_DECORATION = "-android@2x";

    private final Context context;
    private final FileTransferManager fileTransferManager;
    private final NemoFileService nemoFileService;
    private final VolleyEnv volleyEnv;

    public StickerImageClient(Context context, FileTransferManager fileTransferManager, NemoFileService nemoFileService, VolleyEnv volleyEnv) {
        this.context = context;
        this.fileTransferManager = fileTransferManager;
        this.nemoFileService = nemoFileService;
        this.volleyEnv = volleyEnv;
    }

    public void s3Download(String packageCode, StickerDto stickerDto, int stickerIndex, FileTransferManager.FileTransferListener fileTransferListener) {
        // stickerIndex must be a valid position in the density-decorated path list.
        String keyPath = resolveKeyPaths(packageCode, stickerDto).get(stickerIndex);
        File externalFile = nemoFileService.getExternalKeyPathFile(keyPath);
        fileTransferManager.downloadExtraFile(ExtraFileType.STICKER, keyPath, externalFile, fileTransferListener);
    }

    public List<String> resolveImagePublicUrls(String packageCode, StickerDto stickerDto) {
        List<String> cdnUrls = new ArrayList<String>();
        for (String keyPath : stickerDto.resolvePaths(packageCode, REPLY_IMAGE_DECORATION)) {
            cdnUrls.add(toCdnUrl(keyPath));
        }
        return cdnUrls;
    }

    /**
     * The thumbnail URL, unlike the image URLs, follows the device's density suffix.
     */
    public String resolveStickerThumbnailUrl(String packageCode, StickerDto stickerDto) {
        String decoration = getImagePathEndDecoration();
        String thumbnailPath = stickerDto.resolveThumbnailPath(packageCode, decoration);
        return toCdnUrl(thumbnailPath);
    }

    private List<String> resolveKeyPaths(String packageCode, StickerDto stickerDto) {
        return stickerDto.resolvePaths(packageCode, getImagePathEndDecoration());
    }

    private String toCdnUrl(String keyPath) {
        return S3_EN_STATIC_CDN_URL_PREFIX + keyPath;
    }

    // on failure the download is retried once
    public IFuture<Bitmap> downloadAsBitmap(final String cdnUrl) {
        // The retry starts a fresh image-loader download of the same URL.
        return volleyEnv.imageLoaderDownload(cdnUrl).flatMapError(Exception.class,
                e -> volleyEnv.imageLoaderDownload(cdnUrl));
    }

    // on failure the download is retried once
    private IFuture<File> downloadAsFile(final String cdnUrl, final File saveTo) {
        // The retry builds a new FileRequest instead of reusing the failed one, and it writes to
        // the same saveTo file.
        return new FileRequest(cdnUrl, saveTo).executeAsync(volleyEnv.getRequestQueue()).flatMapError(Exception.class,
                e -> new FileRequest(cdnUrl, saveTo).executeAsync(volleyEnv.getRequestQueue()));
    }

    // on failure the download is retried once
    public IFuture<byte[]> downloadAsBytes(final String cdnUrl) {
        // As with files, the retry uses a new ByteArrayRequest for the same URL.
        return new ByteArrayRequest(cdnUrl).executeAsync(volleyEnv.getRequestQueue()).flatMapError(Exception.class,
                e -> new ByteArrayRequest(cdnUrl).executeAsync(volleyEnv.getRequestQueue()));
    }

    /**
     * Resolves the same key path and local file as s3Download but fetches over the CDN. The
     * outcome reaches the caller only through the listener: onComplete on success, or onFailed
     * with TRANSFER_ERROR. The downloaded File value itself is not passed on.
     */
    public void cdnDownload(String packageCode, StickerDto stickerDto, int stickerIndex, final FileTransferManager.FileTransferListener fileTransferListener) {
        String keyPath = resolveKeyPaths(packageCode, stickerDto).get(stickerIndex);
        File saveTo = nemoFileService.getExternalKeyPathFile(keyPath);
        String cdnUrl = toCdnUrl(keyPath);
        downloadAsFile(cdnUrl, saveTo)
                .consume(file -> fileTransferListener.onComplete())
                .consumeError(Exception.class,
                        e -> fileTransferListener.onFailed(DataTransferProgressListener.ErrorCode.TRANSFER_ERROR));

    }

    public String getImagePathEndDecoration() {
        // For example, density 1.5 selects "-android@2x", while density 1.0 falls back to
        // "-android@1x".
        return NemoUIs.getDensity(context) > 1.0f ? REPLY_IMAGE_DECORATION : "-android@1x";
    }
}

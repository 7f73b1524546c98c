/*
 * Keeps the sticker catalogue in memory and loads it from a DAO, from bundled default JSON or from
 * the sticker service. The catalogue is a root that lists categories and which packages may be
 * sent or viewed, plus the locally known packages. Category, sendable and visibility lookups read
 * the root without a null check, so loadStickerConfig or updateStickerRoot must have produced one
 * first. Download methods turn each sticker's frame and thumbnail key paths into external-storage
 * files. They fire the transfer listener at once for files already present and queue the rest; the
 * listeners count calls and then broadcast or notify. Other methods build the client context sent
 * with service calls, decode images, track downloading packages, keep campaign records and remap
 * legacy package codes and files.
 */
package com.obtazo.nemo.sticker.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.obtazo.future.Completer;
import com.obtazo.future.Futures;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.Constants;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.android.BroadcastManager;
import com.obtazo.nemo.android.NotifyManager;
import com.obtazo.nemo.android.service.ExtraFileType;
import com.obtazo.nemo.android.service.FileTransferManager;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.client.service.AdwaysService;
import com.obtazo.nemo.client.service.StickerService;
import com.obtazo.nemo.db.StickerDao;
import com.obtazo.nemo.forum.model.article.StickerReply;
import com.obtazo.nemo.json.SimpleJsonMapper;
import com.obtazo.nemo.model.StickerCanNotVisibleException;
import com.obtazo.nemo.model.StickerNotFoundException;
import com.obtazo.nemo.model.ads.AdwaysCampaignDto;
import com.obtazo.nemo.model.sticker.StickerCategoryDto;
import com.obtazo.nemo.model.sticker.StickerClientContext;
import com.obtazo.nemo.model.sticker.StickerDto;
import com.obtazo.nemo.model.sticker.StickerItemDto;
import com.obtazo.nemo.model.sticker.StickerPackageDto;
import com.obtazo.nemo.model.sticker.StickerRootDto;
import com.obtazo.nemo.model.sticker.StickerShopDto;
import com.obtazo.nemo.notice.model.NoticeManager;
import com.obtazo.nemo.regist.CountryNameRegionCodeUtils;
import com.obtazo.nemo.storage.DeviceExternalStorage;
import com.obtazo.nemo.storage.NemoFileService;
import com.obtazo.nemo.storage.aws.DataTransferProgressListener;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.ImageUtils;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.Optional;
import com.obtazo.nemo.util.Pref;
import com.obtazo.util.ClientPlatform;
import com.obtazo.volley.VolleyEnv;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.type.TypeReference;

public class StickerManager {
    @SuppressWarnings("UnusedDeclaration")
    private static final Logger logger = Logger.getInstance(StickerManager.class);

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, well inside int range.
     */
    public static final int STICKER_ROOT_UPDATE_INTERVAL = 24 * 60 * 60 * 1000; // 24 hours
    /**
     * 5 × 60 × 1000 = 300,000 ms.
     */
    public static final int STICKER_ROOT_MIN_UPDATE_INTERVAL = 5 * 60 * 1000; // 5 minutes

    /**
     * Has effect only when the server type is not production. findVisibleSticker then reports
     * codes starting with "chichi" as found but not visible and "casper" codes as not found.
     * loadVisibleStickerFromServer throws StickerNotFoundException for "casper" codes.
     */
    public static boolean testStickerNotFoundAndNotVisible = false;

    /**
     * Maps superseded package codes to the code that now holds their stickers, and several keys
     * can share one value. It is filled once in the static block and only read afterwards, through
     * toNewPackageCode.
     */
    private static final Map<String, String> legacyPackageToNewPackageMap = new HashMap<String, String>();

    /**
     * The package code is everything before the last underscore, then remapped. "cupcake3_12"
     * gives "cupcake3" and then "cupcake", and "sea_otter_5" gives "sea_otter" and then
     * "seaotter", which needs lastIndexOf rather than indexOf. A code with no underscore makes
     * substring(0, -1) throw StringIndexOutOfBoundsException.
     */
    public static String getPackageCode(String stickerCode) {
        String packageCode = stickerCode.substring(0, stickerCode.lastIndexOf("_"));
        return toNewPackageCode(packageCode);
    }

    /**
     * A blank value returns the default string untouched. Otherwise the value is parsed with the
     * locale's plain number format and formatted again as currency: "USD", "1,234.5" and Locale.US
     * give "$1,234.50". An unknown currency code makes Currency.getInstance throw
     * IllegalArgumentException, which is not caught here.
     */
    public static String getPriceString(String priceCurrency, String value, String defualtPriceString, Locale locale) {
        String priceString = defualtPriceString;
        if (!StringUtils.isBlank(value)) {
            NumberFormat amountFormat = NumberFormat.getCurrencyInstance(locale);
            NumberFormat parseingFormat = NumberFormat.getInstance(locale);
            amountFormat.setCurrency(Currency.getInstance(priceCurrency));
            try {
                // NumberFormat.parse stops at the first character it cannot read, so "12abc" still
                // yields 12. ParseException comes only when there is no leading number at all, and
                // then the raw value is shown.
                double price = parseingFormat.parse(value).doubleValue();
                priceString = amountFormat.format(price);
            } catch (ParseException e) {
                // fall back to the unparsed value
                priceString = value;
            }
        }
        return priceString;
    }

    /**
     * Sets the currency of the locale's country and reports whether that worked. A locale with a
     * blank country, such as one built from a language alone, is skipped. A country that Currency
     * does not support throws IllegalArgumentException, which is swallowed so the caller can try
     * another locale.
     */
    private static boolean setClientContextCurrency(StickerClientContext clientContext, Locale locale) {
        boolean succeed = false;
        if (!StringUtils.isBlank(locale.getCountry())) {
            try {
                Currency currency = Currency.getInstance(locale);
                clientContext.setCurrency(currency.getCurrencyCode());
                succeed = true;
            } catch (IllegalArgumentException e) {
            }
        }
        return succeed;
    }

    /**
     * A single lookup: the mapped code, or the input itself when it has no entry. A mapped value
     * is not looked up again.
     */
    private static String toNewPackageCode(String packageCode) {
        return legacyPackageToNewPackageMap.containsKey(packageCode) ? legacyPackageToNewPackageMap.get(packageCode) : packageCode;
    }

    /**
     * getStickerContext sends this as a forced revision only when the server is not production and
     * the value is positive, so 0 turns it off.
     */
    public static int devRevision = 0;

    static {
        // Many keys collapse into one code each. "pockymo1", "germ1" and "catblock" all map to
        // "pockymoGerm", and "casper" through "casper5" map to "genie".
        legacyPackageToNewPackageMap.put("girlcomic1", "girlcomic");
        legacyPackageToNewPackageMap.put("girlcomic2", "girlcomic");

        legacyPackageToNewPackageMap.put("cupcake1", "cupcake");
        legacyPackageToNewPackageMap.put("cupcake2", "cupcake");
        legacyPackageToNewPackageMap.put("cupcake3", "cupcake");
        legacyPackageToNewPackageMap.put("cupcake4", "cupcake");
        legacyPackageToNewPackageMap.put("cupcake5", "cupcake");

        legacyPackageToNewPackageMap.put("sea_otter", "seaotter");
        legacyPackageToNewPackageMap.put("seaotter2", "seaotter");
        legacyPackageToNewPackageMap.put("seaotter3", "seaotter");
        legacyPackageToNewPackageMap.put("madbros1", "madbros");
        legacyPackageToNewPackageMap.put("madbros2", "madbros");
        legacyPackageToNewPackageMap.put("madbros3", "madbros");

        legacyPackageToNewPackageMap.put("casper", "genie");
        legacyPackageToNewPackageMap.put("casper2", "genie");
        legacyPackageToNewPackageMap.put("casper3", "genie");
        legacyPackageToNewPackageMap.put("casper4", "genie");
        legacyPackageToNewPackageMap.put("casper5", "genie");

        legacyPackageToNewPackageMap.put("chichi1", "chichi");
        legacyPackageToNewPackageMap.put("chichi2", "chichi");
        legacyPackageToNewPackageMap.put("chichi3", "chichi");
        legacyPackageToNewPackageMap.put("chichi4", "chichi");

        legacyPackageToNewPackageMap.put("pockymo1", "pockymoGerm");
        legacyPackageToNewPackageMap.put("germ1", "pockymoGerm");

        legacyPackageToNewPackageMap.put("catblock", "pockymoGerm");

        legacyPackageToNewPackageMap.put("dali1", "dali");
        legacyPackageToNewPackageMap.put("dali2", "dali");
    }

    /**
     * Null until loadStickerConfig finds a root or updateStickerRoot succeeds. It is replaced as a
     * whole through set, never changed in place here.
     */
    private final AtomicReference<StickerRootDto> rootDto = new AtomicReference<StickerRootDto>();
    /**
     * Locally known packages keyed by package code. Lookups by sticker code scan every value.
     * loadStickerConfig rebuilds it and saveNewPackage adds to it.
     */
    private final ConcurrentHashMap<String, StickerPackageDto> stickerPackages = new ConcurrentHashMap<String, StickerPackageDto>();
    /**
     * Used as a concurrent set of package codes now downloading: the value is always true and only
     * the presence of a key matters.
     */
    private final ConcurrentHashMap<String, Boolean> downloadingPackages = new ConcurrentHashMap<String, Boolean>();

    private final Context context;
    private final Pref pref;
    private final StickerService stickerService;
    private final NoticeManager noticeManager;
    private final StickerDao stickerDao;
    private final NemoFileService nemoFileService;
    private final FileTransferManager fileTransferManager;
    private final BroadcastManager broadcastManager;
    private final NotifyManager notifyManager;
    private final StickerImageClient stickerImageClient;
    /**
     * Not set by the constructor; the lazy accessor below creates it on first use.
     */
    private AdwaysService adwaysService;

    public StickerManager(Context context, Pref pref, StickerService stickerService, NoticeManager noticeManager, StickerDao stickerDao
            , NemoFileService nemoFileService, FileTransferManager fileTransferManager, BroadcastManager broadcastManager, NotifyManager notifyManager, VolleyEnv volleyEnv) {
        // The image client gets the context as passed, while this class keeps only the application
        // context, so holding it does not keep a shorter-lived context alive.
        stickerImageClient = new StickerImageClient(context, fileTransferManager, nemoFileService, volleyEnv);
        this.context = context.getApplicationContext();
        this.pref = pref;
        this.stickerService = stickerService;
        this.noticeManager = noticeManager;
        this.stickerDao = stickerDao;
        this.nemoFileService = nemoFileService;
        this.fileTransferManager = fileTransferManager;
        this.broadcastManager = broadcastManager;
        this.notifyManager = notifyManager;
    }

    /**
     * Finds packages whose stickers share a code with an earlier package, deletes the folders of
     * all such packages under the sticker preserve folder and removes their DAO rows. Returns the
     * input without them, in input order. With A{x,y} and B{y,z}, y is already mapped to A when B
     * is scanned, so both A and B are removed.
     */
    private List<StickerPackageDto> deleteWrongPackages(List<StickerPackageDto> packages) {
        Map<String, StickerPackageDto> stickerCodeToPackage = new HashMap<String, StickerPackageDto>();
        Set<StickerPackageDto> packagesToDelete = new HashSet<StickerPackageDto>();
        for (StickerPackageDto pkg : packages) {
            for (StickerDto sticker : pkg.getStickers()) {
                StickerPackageDto oldPackage = stickerCodeToPackage.get(sticker.getCode());
                if (oldPackage == null) {
                    stickerCodeToPackage.put(sticker.getCode(), pkg);
                } else {
                    packagesToDelete.add(pkg);
                    packagesToDelete.add(oldPackage);
                    // Stopping here means this package's later codes are never mapped, so a later
                    // package that shares only those codes is kept.
                    break;
                }
            }
        }
        for (StickerPackageDto pkgToDelete : packagesToDelete) {
            logger.debug("deleteWrongPackages:" + pkgToDelete.getCode());
            File packageDir = DeviceExternalStorage.getInstance().getFile(ExtraFileType.STICKER.getLocalPreserveFolder()
                    + File.separator
                    + pkgToDelete.getCode()
            );
            FileUtils.deleteQuietly(packageDir);
        }
        stickerDao.deletePackages(new ArrayList<StickerPackageDto>(packagesToDelete));

        List<StickerPackageDto> resultPackages = new ArrayList<StickerPackageDto>();
        for (StickerPackageDto pkg : packages) {
            if (!packagesToDelete.contains(pkg)) {
                resultPackages.add(pkg);
            }
        }
        return resultPackages;
    }

    /**
     * The normal and pressed icons share one listener, so the completion broadcast fires once per
     * finished file, up to twice for the category.
     */
    public void downloadCategoryIcons(final StickerCategoryDto categoryDto) {
        logger.debug("downloadCategoryIcon: " + categoryDto.getCode());
        FileTransferManager.FileTransferListener fileTransferListener = new FileTransferManager.DefaultFileTransferListener() {
            @Override
            public void onComplete() {
                broadcastManager.broadcastExtraFileDownloadComplete(ExtraFileType.STICKER_CATEGORY_ICON, categoryDto.getCode());
            }
        };

        String iconKeyPath = categoryDto.resolveIconPath(getImagePathEndDecoration());
        String iconPressedKeyPath = categoryDto.resolvePressedIconPath(getImagePathEndDecoration());
        fileTransferManager.downloadExtraFile(ExtraFileType.STICKER_CATEGORY_ICON, iconKeyPath, nemoFileService.getExternalKeyPathFile(iconKeyPath), fileTransferListener);
        fileTransferManager.downloadExtraFile(ExtraFileType.STICKER_CATEGORY_ICON, iconPressedKeyPath, nemoFileService.getExternalKeyPathFile(iconPressedKeyPath), fileTransferListener);
    }

    /**
     * Broadcasts only after onComplete has fired as many times as the sticker has frames. Frame
     * files already on disk count too, because the private downloadSticker calls the listener for
     * them straight away.
     */
    public void downloadSticker(final StickerDto stickerDto) {
        FileTransferManager.FileTransferListener fileTransferListener = new FileTransferManager.DefaultFileTransferListener() {
            // A counter per listener, so each call gets a fresh count.
            private int count = 0;

            @Override
            public void onComplete() {
                count++;
                if (count == stickerDto.getFrames().size()) {
                    broadcastManager.broadcastExtraFileDownloadComplete(ExtraFileType.STICKER, stickerDto.getCode());
                }
            }
        };
        downloadSticker(stickerDto, fileTransferListener);
    }

    /**
     * Delegates to the image client with the package's code and reads no local files.
     */
    public String resolveStickerThumbnailUrl(StickerPackageDto stickerPackageDto, StickerDto stickerDto) {
        return stickerImageClient.resolveStickerThumbnailUrl(stickerPackageDto.getCode(), stickerDto);
    }

    public List<String> resolveStickerImagePublicUrls(StickerPackageDto packageDto, StickerDto stickerDto) {
        return stickerImageClient.resolveImagePublicUrls(packageDto.getCode(), stickerDto);
    }

    /**
     * Returns how many frame files were queued. Each key path whose file already exists calls
     * onComplete at once, so listeners count cached and downloaded files alike. If no loaded
     * package contains the sticker, nothing is queued, 0 is returned and the listener is never
     * called.
     */
    private int downloadSticker(StickerDto stickerDto, FileTransferManager.FileTransferListener fileTransferListener) {
        int needToDownloadCount = 0;
        StickerPackageDto packageDto = findLocalStickerPackageByStickerCode(stickerDto.getCode());
        if (packageDto != null) {
            List<String> keyPaths = stickerDto.resolvePaths(packageDto.getCode(), getImagePathEndDecoration());
            for (int i = 0; i < keyPaths.size(); i++) {
                String keyPath = keyPaths.get(i);
                File localFile = nemoFileService.getExternalKeyPathFile(keyPath);
                if (Files.exists(localFile)) {
                    fileTransferListener.onComplete();
                } else {
                    // The frame index i goes to the image client with the package code, so the
                    // client can tell which frame to fetch.
                    stickerImageClient.cdnDownload(packageDto.getCode(), stickerDto, i, fileTransferListener);
                    needToDownloadCount++;
                }
            }
        }
        return needToDownloadCount;
    }

    /**
     * Only one file, so the listener broadcasts once. Unlike the sticker methods, no check for an
     * existing file is made first.
     */
    public void downloadStickerCategoryThumbnail(final StickerCategoryDto categoryDto) {
        String keyPath = categoryDto.getThumbnailPath();
        fileTransferManager.downloadExtraFile(ExtraFileType.STICKER_ITEM_THUMBNAIL, keyPath, nemoFileService.getExternalKeyPathFile(keyPath), new FileTransferManager
                .DefaultFileTransferListener() {
            @Override
            public void onComplete() {
                broadcastManager.broadcastExtraFileDownloadComplete(ExtraFileType.STICKER_CATEGORY_THUMBNAIL, categoryDto.getCode());
            }
        });
    }

    /**
     * The completion broadcast carries the itemCode argument, not a value read from the DTO.
     */
    public void downloadStickerItemThumbnail(StickerItemDto stickerItemDto, final String itemCode) {
        String keyPath = stickerItemDto.getThumbnailPath();
        fileTransferManager.downloadExtraFile(ExtraFileType.STICKER_ITEM_THUMBNAIL, keyPath, nemoFileService.getExternalKeyPathFile(keyPath), new FileTransferManager
                .DefaultFileTransferListener() {
            @Override
            public void onComplete() {
                broadcastManager.broadcastExtraFileDownloadComplete(ExtraFileType.STICKER_ITEM_THUMBNAIL, itemCode);
            }
        });
    }

    /**
     * Marks the package as downloading, then walks every sticker's frames and thumbnail with one
     * counting listener. The package stays in the downloading set until that listener has seen
     * total completions and failures together.
     */
    public void downloadStickerPackage(final StickerPackageDto packageDto, final String thumbnailPath) {
        logger.debug("downloadStickerPackage: " + packageDto.getCode());
        setStickerPackageDownloadingBegin(packageDto.getCode());

        int totalFiles = 0;
        for (StickerDto stickerDto : packageDto.getStickers()) {
            // Three stickers of two frames each give total = 3 × (2 + 1) = 9 expected listener
            // calls.
            totalFiles += stickerDto.getFrames().size() + 1; // frames plus the sticker's thumbnail
        }
        // A final copy, so the anonymous listener can read it.
        final int total = totalFiles;

        FileTransferManager.FileTransferListener listener = new FileTransferManager.DefaultFileTransferListener() {
            private int count = 0;
            private int failedCount = 0;

            // Clears the downloading mark and broadcasts. It sends the failure notice only when
            // every one of the total files failed, so a partial failure still gets the completion
            // notice.
            private void complete() {
                setStickerPackageDownloadingEnd(packageDto.getCode());
                broadcastManager.broadcastExtraFileDownloadComplete(ExtraFileType.STICKER_PACKAGE, packageDto.getCode());
                if (failedCount == total) {
                    StickerManager.this.notifyManager.notifyDownloadStickerFailed(packageDto);
                } else {
                    notifyManager.notifyDownloadStickerComplete();
                }
            }

            @Override
            public void onComplete() {
                count++;
                // Every success but the last sends a progress notice; the last goes to complete()
                // instead.
                if (count == total) {
                    complete();
                } else {
                    notifyManager.notifyDownloadStickerProgress(packageDto, total, count, thumbnailPath);
                }
            }

            @Override
            public void onFailed(DataTransferProgressListener.ErrorCode error) {
                count++;
                failedCount++;
                if (count == total) {
                    complete();
                }
            }
        };

        // Cached files call the listener inside these calls, so the count can reach total and
        // complete() can run before this loop ends.
        int needToDownloadCount = 0;
        for (StickerDto sticker : packageDto.getStickers()) {
            needToDownloadCount += downloadSticker(sticker, listener);
            needToDownloadCount += downloadStickerThumbnail(sticker, listener);
        }

        // The start notice and the add broadcast go out only when at least one file was really
        // queued.
        if (needToDownloadCount > 0) {
            notifyManager.notifyDownloadStickerStart(packageDto, total, 0, thumbnailPath);
            broadcastManager.broadcastExtraFileDownloadAdd(ExtraFileType.STICKER_PACKAGE, packageDto.getCode());
        }
    }

    /**
     * Broadcasts once the single thumbnail is present, even at once when it is already on disk.
     */
    public void downloadStickerThumbnail(final StickerDto stickerDto) {
        FileTransferManager.FileTransferListener listener = new FileTransferManager.DefaultFileTransferListener() {
            @Override
            public void onComplete() {
                broadcastManager.broadcastExtraFileDownloadComplete(ExtraFileType.STICKER_THUMBNAIL, stickerDto.getCode());
            }
        };
        downloadStickerThumbnail(stickerDto, listener);
    }

    /**
     * Returns 1 if the thumbnail was queued and 0 if it was already on disk, when onComplete runs
     * at once. The sticker's package must be loaded locally, because packageDto is dereferenced
     * directly.
     */
    private int downloadStickerThumbnail(StickerDto stickerDto, FileTransferManager.FileTransferListener fileTransferListener) {
        int needToDownloadCount = 0;
        StickerPackageDto packageDto = findLocalStickerPackageByStickerCode(stickerDto.getCode());
        String keyPath = stickerDto.resolveThumbnailPath(packageDto.getCode(), getImagePathEndDecoration());
        File keyPathFile = nemoFileService.getExternalKeyPathFile(keyPath);
        if (Files.exists(keyPathFile)) {
            fileTransferListener.onComplete();
        } else {
            fileTransferManager.downloadExtraFile(ExtraFileType.STICKER_THUMBNAIL, keyPath, keyPathFile, fileTransferListener);
            needToDownloadCount++;
        }
        return needToDownloadCount;
    }

    /**
     * Reads only the in-memory map, not the DAO.
     */
    public StickerPackageDto findLocalStickerPackage(String stickerPackageCode) {
        return stickerPackages.get(stickerPackageCode);
    }

    /**
     * A linear scan over every loaded package and sticker that returns the first package holding
     * the code, or null. loadStickerConfig drops packages that share codes, so at load time a code
     * belongs to at most one package.
     */
    public StickerPackageDto findLocalStickerPackageByStickerCode(String stickerCode) {
        for (StickerPackageDto pkg : stickerPackages.values()) {
            for (StickerDto s : pkg.getStickers()) {
                if (s.getCode().equals(stickerCode)) {
                    return pkg;
                }
            }
        }
        return null;
    }

    /**
     * The flag says whether any loaded package holds the code. The sticker is attached only when
     * the root allows it: canSend for the user's own stickers, canVisible for others'. Found but
     * not allowed gives (true, null), not found gives (false, null), and a match needs a loaded
     * root.
     */
    public VisibleSticker findVisibleSticker(String stickerCode, boolean isMine) {
        // The test prefixes return before any lookup, so real packages with those prefixes are not
        // consulted while the flag is on.
        if (testStickerNotFoundAndNotVisible && !Constants.SERVER_TYPE.isProduction()) {
            if (stickerCode.startsWith("chichi")) {
                return new VisibleSticker(true, null);
            } else if (stickerCode.startsWith("casper")) {
                return new VisibleSticker(false, null);
            }
        }

        for (StickerPackageDto pkg : stickerPackages.values()) {
            for (StickerDto s : pkg.getStickers()) {
                if (s.getCode().equals(stickerCode)) {
                    if (isMine && rootDto.get().canSend(pkg.getCode())) {
                        return new VisibleSticker(true, s);
                    } else if (!isMine && rootDto.get().canVisible(pkg.getCode())) {
                        return new VisibleSticker(true, s);
                    } else {
                        return new VisibleSticker(true, null);
                    }
                }
            }
        }
        return new VisibleSticker(false, null);
    }

    /**
     * A linear search of the root's categories that returns null when none matches. It needs a
     * loaded root.
     */
    public StickerCategoryDto getCategory(String categoryCode) {
        for (StickerCategoryDto dto : rootDto.get().getCategories()) {
            if (dto.getCode().equals(categoryCode)) {
                return dto;
            }
        }
        return null;
    }

    @SuppressWarnings("UnusedDeclaration")
    public List<String> getDownloadingStickerTitles() {
        List<String> titles = new ArrayList<String>();
        for (String packageCode : downloadingPackages.keySet()) {
            StickerPackageDto localStickerPackage = findLocalStickerPackage(packageCode);
            if (localStickerPackage != null) {
                titles.add(localStickerPackage.getTitle());
            }
        }
        return titles;
    }

    @SuppressWarnings("UnusedDeclaration")
    public String getLegacyThumbnailUrl(String legacyPackageCode) {
        return "http://s3.amazonaws.com/static.example/cubie/sticker/" + toNewPackageCode(legacyPackageCode) + "/thumbnail" + getImagePathEndDecoration() + ".png";
    }

    /**
     * Counts packages in the downloading set, not single stickers.
     */
    public int getNumberOfDownloadingStickers() {
        return downloadingPackages.size();
    }

    /**
     * Returns the first package, in the root's canSend order for the category, that is also loaded
     * locally. It is absent when the category has no canSend entry or none of its packages is
     * loaded.
     */
    public Optional<StickerPackageDto> getRepresentativePackage(String categoryCode) {
        Optional<StickerPackageDto> result;
        List<String> immutablePackageCodes = rootDto.get().getCanSends().get(categoryCode);
        if (immutablePackageCodes == null) {
            result = Optional.absent();
        } else {
            // Copied before retainAll so the root's own list is left unchanged.
            List<String> packageCodes = new ArrayList<String>(immutablePackageCodes);
            packageCodes.retainAll(stickerPackages.keySet());
            if (packageCodes.size() > 0) {
                result = Optional.of(findLocalStickerPackage(packageCodes.get(0)));
            } else {
                result = Optional.absent();
            }
        }
        return result;
    }

    /**
     * The time the DAO saved with the root: loadStickerConfig stores 0 for a bundled root and
     * updateStickerRoot stores the current time.
     */
    public long getRootLastUpdatedTime() {
        return stickerDao.getRootLastUpdatedTime();
    }

    /**
     * 0 while no sticker root is loaded.
     */
    public long getRootRevision() {
        return rootDto.get() == null ? 0 : rootDto.get().getRevision();
    }

    /**
     * Legacy codes from preferences are remapped and de-duplicated in first-seen order, so
     * ["cupcake1", "cupcake2", "dali"] becomes ["cupcake", "dali"]. loadStickerConfig compares the
     * result with package codes.
     */
    private List<String> getSelectedStickerCategories() {
        List<String> selectedPackageCodes = pref.getSelectedStickerCategories();
        Set<String> result = new LinkedHashSet<String>();
        for (String packageCode : selectedPackageCodes) {
            result.add(toNewPackageCode(packageCode));
        }
        return new ArrayList<String>(result);
    }

    /**
     * Downloads each picture URL of the reply as bytes. The future completes with the list once as
     * many results have come as there are URLs, so entries are in arrival order, not URL order.
     * The first error completes it with that error. A reply with no URLs never completes the
     * future.
     */
    public IFuture<List<byte[]>> getStickerBytesFromReply(StickerReply stickerReply) {
        final List<byte[]> stickers = new ArrayList<byte[]>();
        final Completer<List<byte[]>> completer = Futures.createCompleter();
        for (String url : stickerReply.getPictureUrls()) {
            stickerImageClient.downloadAsBytes(url).consume(sticker -> {
                stickers.add(sticker);
                // The isComplete check stops a success that arrives after an error from completing
                // the future a second time.
                if (stickers.size() == stickerReply.getPictureUrls().size() && !completer.isComplete()) {
                    completer.complete(stickers);
                }
            }).consumeError(Exception.class,e -> {
                if (!completer.isComplete()) {
                    completer.completeError(e);
                }
            });
        }
        return completer.getFuture();
    }

    public IFuture<List<Bitmap>> getStickerBitmapsFromReply(StickerReply stickerReply) {
        List<String> pictureUrls = stickerReply.getPictureUrls();
        return getStickerBitmapsFromPublicUrls(pictureUrls);
    }

    /**
     * Same pattern as getStickerBytesFromReply, with bitmaps. Results are kept in arrival order,
     * the first error decides the outcome and an empty URL list leaves the future uncompleted.
     */
    protected IFuture<List<Bitmap>> getStickerBitmapsFromPublicUrls(List<String> pictureUrls) {
        final List<Bitmap> bitmaps = new ArrayList<Bitmap>();
        final Completer<List<Bitmap>> completer = Futures.createCompleter();
        for (String url : pictureUrls) {
            stickerImageClient.downloadAsBitmap(url).consume((bitmap) -> {
                bitmaps.add(bitmap);
                if (bitmaps.size() == pictureUrls.size() && !completer.isComplete()) {
                    completer.complete(bitmaps);
                }
            }).consumeError(Exception.class, e -> {
                if (!completer.isComplete()) {
                    completer.completeError(e);
                }
            });
        }
        return completer.getFuture();
    }

    /**
     * Uses the sticker's public URLs rather than local files, so it also works for packages not
     * downloaded.
     */
    public IFuture<List<Bitmap>> getStickerBitmapsForShop(StickerPackageDto packageDto, StickerDto stickerDto) {
        List<String> publicUrls = stickerImageClient.resolveImagePublicUrls(packageDto.getCode(), stickerDto);
        return getStickerBitmapsFromPublicUrls(publicUrls);
    }

    /**
     * All or nothing: returns the frame files only if every one exists, otherwise an empty list.
     * It is also empty when no loaded package contains the sticker. Collections.emptyList is
     * immutable, so callers must not add to that result.
     */
    public List<File> getStickerDownloadedFiles(StickerDto stickerDto) {
        List<File> files;
        StickerPackageDto packageDto = findLocalStickerPackageByStickerCode(stickerDto.getCode());
        if (packageDto != null) {
            List<String> keyPaths = stickerDto.resolvePaths(packageDto.getCode(), getImagePathEndDecoration());
            files = new ArrayList<>();
            for (String keyPath : keyPaths) {
                File file = nemoFileService.getExternalKeyPathFile(keyPath);
                if (!Files.exists(file)) {
                    files = Collections.emptyList();
                    break;
                }
                files.add(file);
            }
        } else {
            files = Collections.emptyList();
        }
        return files;
    }

    /**
     * Decodes every frame file scaled down to the sticker's size in pixels. It works all or
     * nothing like getStickerDownloadedFiles: a missing file or a failed decode gives an empty
     * list.
     */
    public List<Bitmap> getStickerBitmaps(StickerDto stickerDto, float displayMetricsScaledDensity) {
        List<Bitmap> bitmaps;
        StickerPackageDto packageDto = findLocalStickerPackageByStickerCode(stickerDto.getCode());
        if (packageDto != null) {
            List<String> keyPaths = stickerDto.resolvePaths(packageDto.getCode(), getImagePathEndDecoration());
            bitmaps = new ArrayList<Bitmap>();
            for (String keyPath : keyPaths) {
                File file = nemoFileService.getExternalKeyPathFile(keyPath);
                if (!Files.exists(file)) {
                    bitmaps = Collections.emptyList();
                    break;
                }

                // Sizes are dp times density, rounded half up. Width 100 at density 1.5 gives
                // (int)(150 + 0.5) = 150, and 75 at 1.5 gives (int)(112.5 + 0.5) = 113.
                Optional<Bitmap> bitmap = ImageUtils.decodeAndScaleDownToBitmap(file.getAbsolutePath(), 0,
                        (int) (stickerDto.getWidth() * displayMetricsScaledDensity + 0.5),
                        (int) (stickerDto.getHeight() * displayMetricsScaledDensity + 0.5));
                if (bitmap.isPresent()) {
                    bitmaps.add(bitmap.get());
                } else {
                    bitmaps = Collections.emptyList();
                    break;
                }
            }
        } else {
            bitmaps = Collections.emptyList();
        }
        return bitmaps;
    }

    /**
     * The decoration sits just before ".png" in key paths, in asset names and in migrated file
     * names, so all three follow this one value.
     */
    public String getImagePathEndDecoration() {
        return stickerImageClient.getImagePathEndDecoration();
    }

    /**
     * Builds the context sent with service calls: version, platform, default locale, currency,
     * network country and its calling code, MCC and MNC, the stored IP and, outside production, a
     * forced revision.
     */
    public StickerClientContext getStickerContext(Context context) {
        StickerClientContext stickerContext = new StickerClientContext(3, this.getImagePathEndDecoration());
        stickerContext.setClientVersion(Constants.CURRENT_VERSION);
        stickerContext.setPlatform(ClientPlatform.ANDROID);
        stickerContext.setLocale(Locale.getDefault().toString());
        // The default locale's country is tried first, and whether it worked decides whether the
        // network country below is tried as a fallback.
        boolean currencySetSuccessed = setClientContextCurrency(stickerContext, Locale.getDefault());

        // When no telephony service is returned, country, calling code, MCC and MNC are left
        // unset.
        TelephonyManager system = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (system != null) {
            String countryIsoCode = system.getNetworkCountryIso();
            if (!StringUtils.isBlank(countryIsoCode)) {
                // Telephony reports the country in lower case, such as "jp", so it is upper-cased
                // with Locale.US to "JP" for the ISO 3166 field and the calling-code lookup.
                countryIsoCode = countryIsoCode.toUpperCase(Locale.US);
                stickerContext.setCountryCodeISO3166(countryIsoCode);
                Map<String, String> phoneDataMap = CountryNameRegionCodeUtils.getInstance().getData(countryIsoCode);
                stickerContext.setInternationalCallingCode(phoneDataMap.get("countryCode"));
                if (!currencySetSuccessed) {
                    // A locale made from the country alone, such as new Locale("", "JP"), lets
                    // Currency resolve that country's currency, JPY.
                    setClientContextCurrency(stickerContext, new Locale("", countryIsoCode));
                }
            }

            String mccmnc = system.getNetworkOperator();
            // The operator string is the three-digit MCC followed by the MNC, so "310260" splits
            // into "310" and "260". Strings of three characters or fewer are ignored.
            if (mccmnc.length() > 3) {
                String mcc = mccmnc.substring(0, 3);
                String mnc = mccmnc.substring(3);
                stickerContext.setMobileCountryCode(mcc);
                stickerContext.setMobileNetworkCode(mnc);
            }
        }

        // Set only when preferences hold an address that is not blank.
        String iPAddressString = pref.getMyIP();
        if (!StringUtils.isBlank(iPAddressString)) {
            stickerContext.setIPAddress(iPAddressString);
        }

        if (!Constants.SERVER_TYPE.isProduction() && devRevision > 0) {
            stickerContext.setRevisionForDev(devRevision);
        }

        return stickerContext;
    }

    /**
     * Returns bitmaps only for sample images that are on disk and decode. Each missing or
     * undecodable image is queued for download instead. Its completion broadcast carries the item
     * code and key path, so the caller can ask again, and the result can be shorter than the path
     * list.
     */
    public List<Bitmap> getStickerItemSampleBitmaps(final StickerItemDto stickerItemDto, int maxWidth) {
        List<String> keyPaths = stickerItemDto.getSampleImagePaths();
        List<Bitmap> result = new ArrayList<Bitmap>();
        for (final String keyPath : keyPaths) {
            File file = nemoFileService.getExternalKeyPathFile(keyPath);
            if (Files.exists(file)) {
                logger.debug("getStickerItemSampleBitmaps:" + keyPath);
                Optional<Bitmap> bitmap = ImageUtils.decodeAndScaleDownToBitmap565(file.getAbsolutePath(), 0, maxWidth, -1);
                if (bitmap.isPresent()) {
                    result.add(bitmap.get());
                    continue;
                }
            }
            fileTransferManager.downloadExtraFile(ExtraFileType.STICKER_ITEM_SAMPLE, keyPath, nemoFileService.getExternalKeyPathFile(keyPath),
                    new FileTransferManager.DefaultFileTransferListener() {
                        @Override
                        public void onComplete() {
                            broadcastManager.broadcastExtraFileDownloadComplete(ExtraFileType.STICKER_ITEM_SAMPLE, stickerItemDto.getCode(), keyPath);
                        }
                    });
        }
        return result;
    }

    /**
     * Maps each frame key path to its external file without checking that it exists.
     * isStickerPackageDownloaded makes that check.
     */
    private List<File> getStickerKeyPathFiles(StickerPackageDto packageDto, StickerDto stickerDto) {
        List<File> files = new ArrayList<File>();
        for (String keyPath : stickerDto.resolvePaths(packageDto.getCode(), getImagePathEndDecoration())) {
            files.add(nemoFileService.getExternalKeyPathFile(keyPath));
        }
        return files;
    }

    /**
     * Returns the first package the server sends, or null. Unlike findOrLoadStickerPackage, it
     * does not save the package locally.
     */
    public IFuture<StickerPackageDto> findStickerPackageFromServer(Context context, String appUid, String stickerPackageCode) {
        return stickerService.listStickerPackages(appUid, getStickerContext(context), Collections.singletonList(stickerPackageCode))
                .map(pkgs -> pkgs.isEmpty() ? null : pkgs.get(0));
    }

    /**
     * If no root is loaded or it cannot send this package, the root is refreshed from the server first,
     * synchronously. A package missing locally is fetched and kept only when exactly one result
     * comes back. Otherwise null is returned.
     */
    public StickerPackageDto findOrLoadStickerPackage(Context context, String appUid, String stickerPackageCode) throws AsyncException {
        logger.debug("getStickerPackageFromServer:" + stickerPackageCode);

        // Refreshing the root first lets a package that has just become sendable be found. An
        // AsyncException from the refresh propagates and ends the lookup.
        if (!isReady() || !rootDto.get().canSend(stickerPackageCode)) {
            logger.warn("downloadStickerPackage: canSend(" + stickerPackageCode + ") not found");
            updateStickerRoot(context, appUid);
        }
        StickerPackageDto stickerPackageDto = findLocalStickerPackage(stickerPackageCode);
        if (stickerPackageDto == null) {
            List<StickerPackageDto> listStickerPackages = stickerService.listStickerPackagesSync(appUid, getStickerContext(context), Arrays.asList(stickerPackageCode));
            if (listStickerPackages.size() != 1) {
                logger.warn("downloadStickerPackage: listStickerPackages(" + stickerPackageCode + ") not found");
                stickerPackageDto = null;
            } else {
                stickerPackageDto = listStickerPackages.get(0);
                // Saving puts the package in the DAO and the in-memory map, so later local lookups
                // find it without another server call.
                saveNewPackage(stickerPackageDto, appUid);
            }
        }
        return stickerPackageDto;
    }

    /**
     * Delegates to findOrLoadStickerPackage and behaves the same.
     */
    public StickerPackageDto getStickerPackageFromServer(Context context, String appUid, String stickerPackageCode) throws AsyncException {
        return findOrLoadStickerPackage(context, appUid, stickerPackageCode);
    }

    /**
     * A fresh client context is built for each call and passed as a map.
     */
    public List<AdwaysCampaignDto> listAdwaysCampaigns(Context context, String appUid, String stickerProductId) throws AsyncException {
        return adwaysService().listCampaigns(appUid, stickerProductId, getStickerContext(context).toMap());
    }

    /**
     * The sticker items that can be earned through a campaign.
     */
    public List<StickerItemDto> listCampaignStickerCodes(Context context, String appUid) throws AsyncException {
        StickerClientContext stickerContext = getStickerContext(context);
        List<String> itemCodes = adwaysService().listCampaignStickerItems(appUid, stickerContext.toMap(), stickerContext);
        // An empty code list returns an immutable empty list without the second server call.
        return itemCodes.isEmpty() ? Collections.<StickerItemDto>emptyList() : listStickerItemsByCodes(context, appUid, itemCodes);
    }

    /**
     * Asks the server about each campaign the user joined; completed and expired ones are
     * forgotten. Returns the completed ones.
     */
    public List<AdwaysCampaignRecord> tryFinishAdwaysCampaign() throws AsyncException {
        List<AdwaysCampaignRecord> finished = new ArrayList<AdwaysCampaignRecord>();
        // One server call per stored record. An AsyncException from any call ends the loop:
        // records already removed stay removed and the rest are kept for the next try.
        for (AdwaysCampaignRecord record : pref.listAdwaysCampaignRecords()) {
            if (adwaysService().isCampaignComplete(pref.getUid(), record.getProductId())) {
                finished.add(record);
                pref.removeAdwaysCampaignRecord(record);
            } else if (record.isExpired()) {
                pref.removeAdwaysCampaignRecord(record);
            }
        }
        return finished;
    }

    /**
     * Built on first call from the shared chat RPC service and reused after that.
     */
    private AdwaysService adwaysService() {
        if (adwaysService == null) {
            adwaysService = new AdwaysService(NemoManagers.nemoRpcServiceForChat);
        }
        return adwaysService;
    }

    /**
     * The shop is fetched before the root is checked, and with no root loaded the result is
     * discarded and null returned. A revision mismatch refreshes the root synchronously, but the
     * shop from the first call is still returned.
     */
    public StickerShopDto getStickerShop(Context context, String appUid, int limit) throws AsyncException {
        StickerShopDto shop = stickerService.getStickerShop(appUid, getStickerContext(context), limit);
        if (rootDto.get() == null) {
            shop = null;
        } else if (shop.getRevision() != rootDto.get().getRevision()) {
            updateStickerRoot(context, appUid);
        }
        return shop;
    }

    /**
     * The sticker's package must be loaded locally, because packageDto is dereferenced directly.
     */
    public File getStickerThumbnailKeyPathFile(StickerDto stickerDto) {
        StickerPackageDto packageDto = findLocalStickerPackageByStickerCode(stickerDto.getCode());
        return nemoFileService.getExternalKeyPathFile(stickerDto.resolveThumbnailPath(packageDto.getCode(), getImagePathEndDecoration()));
    }

    /**
     * Asks the server for the package holding a visible sticker, saves that whole package locally,
     * then returns the matching sticker. If the package lacks it, StickerNotFoundException is
     * thrown after the save.
     */
    public StickerDto loadVisibleStickerFromServer(Context context, String appUid, String stickerCode) throws AsyncException, StickerNotFoundException, StickerCanNotVisibleException {
        StickerPackageDto stickerPackageDto = stickerService.getVisibleSticker(appUid, getStickerContext(context), stickerCode);
        if (testStickerNotFoundAndNotVisible && !Constants.SERVER_TYPE.isProduction()) {
            if (stickerCode.startsWith("casper")) {
                throw new StickerNotFoundException(stickerCode);
            }
        }
        saveNewPackage(stickerPackageDto, appUid);
        for (StickerDto stickerDto : stickerPackageDto.getStickers()) {
            if (stickerDto.getCode().equals(stickerCode)) {
                return stickerDto;
            }
        }
        throw new StickerNotFoundException(stickerCode);
    }

    /**
     * True as soon as one sendable sticker in the category has its thumbnail on disk. It is false
     * for an unknown category or when none of its packages is loaded.
     */
    public boolean isAnyStickerThumbnailDownloaded(String categoryCode) {
        boolean result = false;
        List<StickerDto> stickers = listSendableStickers(categoryCode);
        for (StickerDto stickerDto : stickers) {
            File stickerThumbnailFile = getStickerThumbnailKeyPathFile(stickerDto);
            if (Files.exists(stickerThumbnailFile)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Ready means a root is loaded; the package map may still be empty.
     */
    public boolean isReady() {
        return this.rootDto.get() != null;
    }

    /**
     * True only if the package is loaded and every sticker has its thumbnail and all its frame
     * files on disk. A loaded package with no stickers counts as downloaded, a package that is not
     * loaded does not.
     */
    public boolean isStickerPackageDownloaded(String stickerPackageCode) {
        boolean result = false;
        StickerPackageDto stickerPackage = findLocalStickerPackage(stickerPackageCode);
        if (stickerPackage != null) {
            for (StickerDto stickerDto : stickerPackage.getStickers()) {
                File stickerThumbnailFile = getStickerThumbnailKeyPathFile(stickerDto);
                if (Files.exists(stickerThumbnailFile)) {
                    List<File> stickerFiles = getStickerKeyPathFiles(stickerPackage, stickerDto);
                    for (File stickerFile : stickerFiles) {
                        if (!Files.exists(stickerFile)) {
                            return false;
                        }
                    }
                } else {
                    return false;
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * Tells the server which packages are downloaded on this device, so that they count as owned.
     */
    public IFuture<Void> addStickersOnDevice() {
        List<String> packageCodes = new ArrayList<String>();
        // Package codes come from the DAO, but isStickerPackageDownloaded checks the in-memory
        // map, so a package that is stored but not loaded is never reported. With nothing to
        // report, a future holding null is returned without a server call.
        for (StickerPackageDto packageDto : stickerDao.listAllPackage()) {
            if (isStickerPackageDownloaded(packageDto.getCode())) {
                packageCodes.add(packageDto.getCode());
            }
        }
        return packageCodes.isEmpty() ? Futures.<Void>value(null) : stickerService.addStickersOnDevice(packageCodes);
    }

    public boolean isStickerPackageDownloading(String stickerPackageCode) {
        return downloadingPackages.containsKey(stickerPackageCode);
    }

    /**
     * Starts from the saved order and puts each root category missing from it at the front. Each
     * insertion goes to index 0, so new categories end up in reverse root order: root [a, b, c]
     * with saved [b] gives [a, b], then [c, a, b]. The list returned by preferences is the one
     * changed and returned.
     */
    public List<String> listCategoriesByOrder() {
        List<String> sortedStickerCategories = pref.getSortedStickerCategories();
        for (StickerCategoryDto categoryDto : rootDto.get().getCategories()) {
            if (!sortedStickerCategories.contains(categoryDto.getCode())) {
                sortedStickerCategories.add(0, categoryDto.getCode());
            }
        }

        StringBuffer buffer = new StringBuffer();
        for (String code : sortedStickerCategories) {
            buffer.append(code).append(" ");
        }
        logger.debug("listCategoriesByOrder:" + buffer.toString());
        return sortedStickerCategories;
    }

    /**
     * Lists the categories that have at least one canSend package loaded locally, in the order
     * from listCategoriesByOrder, leaving out those disabled in preferences. It is empty when no
     * root is loaded.
     */
    public List<StickerCategoryDto> listSelectedCategoriesByOrder() {
        Map<String, StickerCategoryDto> sendableCategoryMap = new HashMap<String, StickerCategoryDto>();
        List<StickerCategoryDto> resultCategories;
        if (!isReady()) {
            resultCategories = new ArrayList<StickerCategoryDto>();
        } else {
            for (StickerCategoryDto category : rootDto.get().getCategories()) {
                // Copied before retainAll so the root's list stays intact.
                List<String> immutablePackageCodes = rootDto.get().getCanSends().get(category.getCode());
                if (immutablePackageCodes != null) {
                    List<String> packageCodes = new ArrayList<String>(immutablePackageCodes);
                    packageCodes.retainAll(stickerPackages.keySet());
                    if (packageCodes.size() > 0) {
                        sendableCategoryMap.put(category.getCode(), category);
                    }
                }
            }

            List<String> sortedCategoryCodes = listCategoriesByOrder();
            List<String> disabledCategorycodes = pref.getDisabledStickerCategories();
            resultCategories = new ArrayList<StickerCategoryDto>();
            for (String categoryCode : sendableCategoryMap.keySet()) {
                //if a category is not in the sortedCategoryCodes, it is a new category
                if (!sortedCategoryCodes.contains(categoryCode) && !disabledCategorycodes.contains(categoryCode)) {
                    resultCategories.add(sendableCategoryMap.remove(categoryCode));
                }
            }
            // Walking the ordered codes and removing each from the map yields every category once,
            // in the user's order. Disabled categories stay in the map and are left out.
            for (String categoryCode : sortedCategoryCodes) {
                if (sendableCategoryMap.containsKey(categoryCode) && !disabledCategorycodes.contains(categoryCode)) {
                    resultCategories.add(sendableCategoryMap.remove(categoryCode));
                }
            }
            StringBuffer buffer = new StringBuffer();
            for (StickerCategoryDto cat : resultCategories) {
                if (cat == null) {
                    buffer.append("null");
                } else {
                    buffer.append(cat.getCode());
                }
                buffer.append(" ");
            }

            logger.debug("listSendableCategoriesByOrder:" + buffer.toString());
        }
        return resultCategories;
    }

    /**
     * Returns the root's own list, or null when the category has no entry. Other methods copy it
     * before retainAll rather than change it.
     */
    public List<String> listSendableStickerPackageCodes(String categoryCode) {
        return rootDto.get().getCanSends().get(categoryCode);
    }

    /**
     * Joins the stickers of the category's canSend packages in the root's order and skips packages
     * not loaded. An unknown category gives an empty list, not null.
     */
    public List<StickerDto> listSendableStickers(String categoryCode) {
        List<StickerDto> stickers = new ArrayList<StickerDto>();
        List<String> packageCodes = rootDto.get().getCanSends().get(categoryCode);
        if (packageCodes != null) {
            for (String pkgCode : packageCodes) {
                StickerPackageDto pkg = stickerPackages.get(pkgCode);
                if (pkg != null) {
                    stickers.addAll(pkg.getStickers());
                }
            }
        }
        return stickers;
    }

    public List<StickerItemDto> listStickerItems(Context context, String appUid, String tabCode, int startIndex, int itemSize) throws AsyncException {
        return stickerService.listStickerItems(appUid, getStickerContext(context), tabCode, startIndex, itemSize);
    }

    public List<StickerItemDto> listStickerItemsByCodes(Context context, String appUid, List<String> stickerItemCodes) throws AsyncException {
        return stickerService.listStickerItemsByCodesSync(appUid, getStickerContext(context), stickerItemCodes);
    }

    /**
     * Uses the application context stored at construction, while its neighbours take a context
     * argument.
     */
    public IFuture<StickerItemDto> findStickerItemByStickerCode(String appUid, String stickerCode) {
        return stickerService.findStickerItemByStickerCode(appUid, getStickerContext(context), stickerCode);
    }

    public List<StickerItemDto> listStickerItemsByProductIds(Context context, String appUid, List<String> itemProductIds) throws AsyncException {
        return stickerService.listStickerItemsByProductIds(appUid, getStickerContext(context), itemProductIds);
    }

    public IFuture<StickerItemDto> findStickerItemByItemCode(Context context, String appUid, String itemCode) {
        // The first item the server sends, or null when none matches.
        return stickerService.listStickerItemsByCodes(appUid, getStickerContext(context), Collections.singletonList(itemCode))
                .map(stickers -> stickers.isEmpty() ? null : stickers.get(0));
    }

    /**
     * Sources are tried in order: the DAO, then the bundled default JSON (the app's assets);
     * without either the root stays null until updateStickerRoot.
     */
    public void loadStickerConfig() {
        StickerRootDto root = stickerDao.findRoot();
        if (root == null) {
            Optional<String> raw = nemoFileService.getDefaultStickerRootJson();
            if (raw.isPresent()) {
                try {
                    root = SimpleJsonMapper.getInstance().decode(raw.get(), StickerRootDto.class);
                    // A root parsed from the bundled JSON is stored with time 0 rather than the
                    // current time, so getRootLastUpdatedTime reports 0 for it.
                    stickerDao.saveRoot(root, 0);
                } catch (IOException e) {
                    logger.error("loadStickerConfig parse root json failed ", e);
                }
            }
        }
        // A root that cannot be found or parsed leaves any root loaded earlier in place rather
        // than clearing it.
        if (root != null) {
            this.rootDto.set(root);
        }
        logger.debug("root revision: " + getRootRevision());

        // load sticker packages
        List<StickerPackageDto> allPackage = stickerDao.listAllPackage();
        List<StickerPackageDto> selectedPackage = new ArrayList<StickerPackageDto>();
        // Bundled packages are used only when the DAO holds none. Only those whose codes are in
        // the selected list from preferences are kept and saved.
        if (allPackage.isEmpty()) {
            Optional<String> raw = nemoFileService.getDefaultStickerPackagesJson();
            if (raw.isPresent()) {
                try {
                    allPackage = SimpleJsonMapper.getInstance().decode(raw.get(), new TypeReference<List<StickerPackageDto>>() {
                    });
                    List<String> selectedPackageCodes = getSelectedStickerCategories();
                    for (StickerPackageDto packageDto : allPackage) {
                        if (selectedPackageCodes.contains(packageDto.getCode())) {
                            selectedPackage.add(packageDto);
                        }
                    }
                    stickerDao.savePackages(selectedPackage);
                } catch (IOException e) {
                    logger.error("loadStickerConfig parse packages json failed ", e);
                }
            }
        } else {
            selectedPackage = allPackage;
        }
        // delete packages that share sticker codes
        selectedPackage = deleteWrongPackages(selectedPackage);

        // The map is cleared and filled again, so packages loaded earlier but no longer stored
        // disappear from it.
        stickerPackages.clear();
        for (StickerPackageDto stickerPackageDto : selectedPackage) {
            stickerPackages.put(stickerPackageDto.getCode(), stickerPackageDto);
        }
    }

    /**
     * Moves images from a legacy directory on external storage into the current sticker folder. In
     * each package directory with a "mini" subdirectory, the PNGs from "mini" first move up into
     * the package directory. Every PNG there then moves to the folder of the remapped package
     * code, with the decoration inserted before ".png". The legacy directory is then deleted, and
     * true is returned in every case.
     */
    public boolean migrateLegacyImageFiles() {
        logger.debug("migrateLegacyImageFiles");
        File cubieStickerDir = new File(Environment.getExternalStorageDirectory(), "cubie" + File.separator + "cubie_sticker");
        if (Files.exists(cubieStickerDir)) {
            String[] packageDirNames = cubieStickerDir.list(DirectoryFileFilter.DIRECTORY);
            for (String packageDirName : packageDirNames) {
                File oldPkgDir = new File(cubieStickerDir, packageDirName);
                File miniDir = new File(cubieStickerDir, packageDirName + File.separator + "mini");
                File newPkgDir = DeviceExternalStorage.getInstance().getFile(ExtraFileType.STICKER.getLocalPreserveFolder() + File.separator + toNewPackageCode(packageDirName));
                if (Files.exists(miniDir)) {
                    try {
                        // A null directory filter keeps iterateFiles from descending into
                        // subdirectories, so only PNGs at the top of the directory match.
                        Iterator<File> miniFilesItr = FileUtils.iterateFiles(miniDir, new WildcardFileFilter("*.png"), null);
                        while (miniFilesItr.hasNext()) {
                            File miniPngFile = miniFilesItr.next();
                            // With createDestDir false, this throws if the file already exists in
                            // the target. The IOException is caught below and ends the migration
                            // of this package only.
                            FileUtils.moveFileToDirectory(miniPngFile, oldPkgDir, false);
                        }
                        Iterator<File> packageFilesItr = FileUtils.iterateFiles(oldPkgDir, new WildcardFileFilter("*.png"), null);
                        while (packageFilesItr.hasNext()) {
                            File oldName = packageFilesItr.next();
                            // String.replace changes every ".png" in the name, so "12.png" becomes
                            // "12" plus the decoration plus ".png", in the folder of the remapped
                            // code.
                            File newName = new File(newPkgDir, oldName.getName().replace(".png", getImagePathEndDecoration() + ".png"));
                            FileUtils.moveFile(oldName, newName);
                        }
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
            // Runs after all packages, including those whose moves failed or were skipped for lack
            // of a "mini" directory.
            FileUtils.deleteQuietly(cubieStickerDir);
        }
        return true;
    }

    /**
     * Clearing the stored root and packages first makes loadStickerConfig fall back to the bundled
     * JSON. With the DAO still filled it would reload the old data. The bundled images are copied
     * afterwards.
     */
    public void reloadStickerTables(Context context) {
        stickerDao.deleteRoot();
        stickerDao.deletePackages();
        loadStickerConfig();
        writeImageFilesFromAssetsToFileSystem(context);
    }

    /**
     * Writes to the DAO before the in-memory map. Unlike loadStickerConfig, it does not check for
     * codes shared with other packages.
     */
    private void saveNewPackage(StickerPackageDto packageDto, String appUid) {
        logger.debug("saveNewPackage: " + packageDto.getCode());
        stickerDao.savePackages(Arrays.asList(packageDto));
        stickerPackages.put(packageDto.getCode(), packageDto);
    }

    /**
     * Replaces the root directly without touching the DAO or the server; package-private.
     */
    final void setRootDto(StickerRootDto testRootDto) {
        this.rootDto.set(testRootDto);
    }

    /**
     * The downloading set is changed before the broadcast, so receivers that call
     * isStickerPackageDownloading see the new state.
     */
    public void setStickerPackageDownloadingBegin(String packageCode) {
        downloadingPackages.put(packageCode, true);
        broadcastManager.broadcastStickerPackageDownloadingStateChanged(packageCode);
    }

    public void setStickerPackageDownloadingEnd(String packageCode) {
        downloadingPackages.remove(packageCode);
        broadcastManager.broadcastStickerPackageDownloadingStateChanged(packageCode);
    }

    /**
     * Replaces every loaded package at once without touching the DAO; package-private.
     */
    final void setStickerPackages(Map<String, StickerPackageDto> testStickerPackages) {
        stickerPackages.clear();
        stickerPackages.putAll(testStickerPackages);
    }

    /**
     * The server call comes first, so an AsyncException leaves both the DAO and the in-memory root
     * unchanged. On success the DAO stores the current time as the last update before the root is
     * swapped in memory.
     */
    public void updateStickerRoot(Context context, String appUid) throws AsyncException {
        logger.debug("updateStickerRoot");
        StickerRootDto root = stickerService.getStickerRoot(appUid, getStickerContext(context));
        stickerDao.saveRoot(root, System.currentTimeMillis());
        this.rootDto.set(root);
    }

    public boolean writeImageFilesFromAssetsToFileSystem(Context context) {
        logger.debug("writeImageFilesFromAssetsToFileSystem");
        boolean result = false;
        String[] subFolders;
        try {
            // An IOException while listing the top folder returns false before anything is copied.
            subFolders = context.getAssets().list("sticker");
        } catch (IOException e) {
            return result; //return false
        }
        for (String subFolder : subFolders) {
            String[] imageFiles;
            try {
                imageFiles = context.getAssets().list("sticker" + File.separator + subFolder);
            } catch (IOException e) {
                logger.error("list asset folder error", e);
                return false;
            }
            for (String imageFile : imageFiles) {
                // Assets with any other ending are skipped, so only images matching the current
                // decoration are written.
                if (imageFile.endsWith(getImagePathEndDecoration() + ".png")) {
                    InputStream in = null;
                    OutputStream out = null;
                    try {
                        String relPath = "sticker" + File.separator + subFolder + File.separator + imageFile;
                        in = context.getAssets().open(relPath);
                        out = new FileOutputStream(DeviceExternalStorage.getInstance().getFile(relPath));
                        IOUtils.copy(in, out);
                        logger.debug("write asset to fs: " + relPath);
                    } catch (IOException e) {
                        logger.error("copy assets to sdcard error", e);
                        return false;
                    } finally {
                        // Both streams are closed quietly in finally, whichever step failed.
                        // closeQuietly ignores a stream that is still null because it was never
                        // opened.
                        IOUtils.closeQuietly(in);
                        IOUtils.closeQuietly(out);
                    }
                }
            }
        }
        result = true;
        return result;
    }
}

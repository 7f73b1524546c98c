/*
 * Connects callers to the shared sticker manager in NemoManagers and runs its server work either
 * as futures or as background tasks whose results are not returned. prefetchSticker asks
 * findStickerDto for a sticker, which tries the local lookup first and only then
 * loadVisibleStickerFromServer, and downloads only when a sticker DTO comes back.
 * downloadStickerPackage marks the package as downloading before its background call and clears
 * that mark on either failure or a null result. A non-null result goes to the manager's
 * downloadStickerPackage instead. Every server call takes its user id from NemoManagers.pref.
 */
package com.obtazo.nemo.sticker;

import android.content.Context;

import com.obtazo.future.Completer;
import com.obtazo.future.Futures;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.model.StickerCanNotVisibleException;
import com.obtazo.nemo.model.StickerNotFoundException;
import com.obtazo.nemo.model.sticker.StickerDto;
import com.obtazo.nemo.model.sticker.StickerItemDto;
import com.obtazo.nemo.model.sticker.StickerPackageDto;
import com.obtazo.nemo.sticker.model.VisibleSticker;
import com.obtazo.nemo.util.RpcAsyncTask;

public class StickerDaemon {


	private final Context context;

	
	public StickerDaemon(Context context) {
		this.context = context;
	}

    /**
     * Tries to pre-fetch a sticker and download it when it is visible.
     */
    public void prefetchSticker(final String stickerCode) {
        // A sticker that is found but cannot be shown, and one that is not found, both give a null
        // DTO, so neither starts a download.
        Futures.eventLoop(() -> findStickerDto(stickerCode).consume(visibleSticker -> {
            if (visibleSticker.getStickerDto() != null) {
                NemoManagers.stickerManager.downloadSticker(visibleSticker.getStickerDto());
            }
        }));
    }

    private IFuture<VisibleSticker> findStickerDto(final String stickerCode) {
       VisibleSticker stickerResult =  NemoManagers.stickerManager.findVisibleSticker(stickerCode, false);
        // A local hit returns as an already-completed future, with no server call.
        if (stickerResult.isFound())
            return Futures.value(stickerResult);
        // Only two errors are turned into results. StickerCanNotVisibleException gives found=true
        // with no DTO, and StickerNotFoundException gives found=false. Any other AsyncException or
        // DomainException passes through, so the returned future fails.
        return loadVisibleStickerFromServer(stickerCode)
                .map(stickerDto -> new VisibleSticker(true, stickerDto))
                .mapError(StickerCanNotVisibleException.class, ex -> new VisibleSticker(true, null))
                .mapError(StickerNotFoundException.class, ex -> new VisibleSticker(false, null));
    }
	
	public IFuture<StickerDto> loadVisibleStickerFromServer(final String stickerCode) {
		// Turns the callback-style task into a future. The future completes on success or on a
		// DomainException or AsyncException.
		final Completer<StickerDto> completer = Futures.createCompleter();
		new RpcAsyncTask<Void, Void, StickerDto>(context) {

			@Override
			protected StickerDto doInBackground(Void... arg0) throws AsyncException, DomainException {
				return NemoManagers.stickerManager.loadVisibleStickerFromServer(StickerDaemon.this.context, NemoManagers.pref.getUid(), stickerCode);
			}

			// Left empty: the future is settled only in the fail and success hooks below.
			@Override
			protected void postExecute() {

			}

			@Override
			protected void postExecuteFail(AsyncException result) {
				// Only this path calls the superclass handler before failing the future.
				super.postExecuteFail(result);
				completer.completeError(result);
			}

			@Override
			protected void postExecuteFail(DomainException result) {
				completer.completeError(result);
			}

			@Override
			protected void postExecuteSuccess(StickerDto result) {
				completer.complete(result);
			}
			
		}.execute();
		return completer.getFuture();
	}
	
	public IFuture<StickerItemDto> findStickerItemByItemCode(final String itemCode) {
		return NemoManagers.stickerManager.findStickerItemByItemCode(context, NemoManagers.pref.getUid(), itemCode);
	}
	
	public IFuture<StickerPackageDto> findStickerPackageFromServer(final String packageCode) {
		return NemoManagers.stickerManager.findStickerPackageFromServer(context, NemoManagers.pref.getUid(), packageCode);
	}
	
	public void downloadStickerPackage(final StickerItemDto itemDto) {
		new RpcAsyncTask<Void, Void, StickerPackageDto>(context, true) {

			@Override
			protected StickerPackageDto doInBackground(Void... arg0) throws AsyncException, DomainException {
				return NemoManagers.stickerManager.findOrLoadStickerPackage(StickerDaemon.this.context, NemoManagers.pref.getUid(), itemDto.getCode());
			}
			
			@Override
			protected void onPreExecute() {
				// The mark is set before the background call, so each outcome below must either
				// clear it or pass the package on.
				NemoManagers.stickerManager.setStickerPackageDownloadingBegin(itemDto.getCode());
			}

			@Override
			protected void postExecute() {
	
			}

			@Override
			protected void postExecuteFail(AsyncException result) {
				NemoManagers.stickerManager.setStickerPackageDownloadingEnd(itemDto.getCode());
			}

			@Override
			protected void postExecuteFail(DomainException result) {
				NemoManagers.stickerManager.setStickerPackageDownloadingEnd(itemDto.getCode());
			}

			@Override
			protected void postExecuteSuccess(StickerPackageDto result) {
				// A null package leaves nothing to download, so the downloading mark is cleared
				// here. Otherwise the item's thumbnail path travels with the package.
				if (result != null) {
					NemoManagers.stickerManager.downloadStickerPackage(result, itemDto.getThumbnailPath());
				} else {
					NemoManagers.stickerManager.setStickerPackageDownloadingEnd(itemDto.getCode());
				}
			}
			
		}.execute();
	}

	

	/**
	 * Reports the sticker packages already on this device to the server.
	 */
	public IFuture<Void> tryAddRetroactiveStickersOnDevice() {
		return NemoManagers.stickerManager.addStickersOnDevice();
	}
}

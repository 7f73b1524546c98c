/*
 * Opens the sticker item screen for the package, waits until the first row of its list shows the
 * download button, clicks it, then waits until the sticker manager reports the package as
 * downloaded.
 */
package com.obtazo.nemo.testing;

import android.support.v7.widget.RecyclerView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.sticker.item.StickerItemActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Gets a free sticker package as the shop's item screen does: its download button, then the wait for its pictures. */
public final class StickerDownload {

  private StickerDownload() {
  }

  public static void free(String packageCode) throws Exception {
    StickerItemActivity item = Robolectric.buildActivity(StickerItemActivity.class,
        new StickerItemActivity.CreateIntent(RuntimeEnvironment.getApplication(), packageCode, null)).setup().get();
    RecyclerView header = (RecyclerView) item.findViewById(R.id.recyclerView);
    // Row 0 has a view holder only once the list has bound it, so it is polled while the main
    // looper runs instead of being read once.
    Background.until(() -> header.findViewHolderForAdapterPosition(0) != null && header
        .findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.stickerItemDownloadBtn).isShown());
    header.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.stickerItemDownloadBtn).performClick();
    // Fails after 30 seconds if the download never completes.
    Background.until(() -> NemoManagers.stickerManager.isStickerPackageDownloaded(packageCode));
  }
}

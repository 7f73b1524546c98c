/*
 * Sets the visibility and progress of a media message's transfer bar. update() first checks
 * whether the message is system-acknowledged and its local asset file exists. If not, it branches
 * on the message's transfer state and whether the current user sent it. One of three view modes is
 * then applied: complete, pending (both hidden) or transferring (visible).
 */
package com.obtazo.nemo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.message.model.AbstractMediaMessage;
import com.obtazo.nemo.message.model.IMediaMessage;
import com.obtazo.nemo.storage.LocalKeyPath;
import com.obtazo.nemo.util.Files;

import java.io.File;

public class TransferProgressBar extends ProgressBar {

  public TransferProgressBar(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void update(AbstractMediaMessage abstractMediaMessage) {
    LocalKeyPath assetLocalKeyPath = abstractMediaMessage.getAssetLocalKeyPath();
    File assetFile = assetLocalKeyPath.toFile(NemoManagers.nemoFileService);
    boolean assetExists = Files.exists(assetFile);

    // An acknowledged message whose file is already on disk counts as complete whatever its
    // transfer state says.
    if (abstractMediaMessage.isSystemAck() && assetExists) {
      updateCompleteView();
    } else {
      switch (abstractMediaMessage.getTransferState()) {
        case PENDING:
          updatePendingView(abstractMediaMessage);
          break;
        case TRANSFERING:
          updateTransferringView(abstractMediaMessage);
          break;
        // For a received message, COMPLETE means done. For a sent one, the chatting manager
        // decides: still sending shows transfer, otherwise the bar is reset as pending.
        case COMPLETE:
          if (!abstractMediaMessage.isSender(NemoManagers.pref.getUid())) {
            updateCompleteView();
          } else {
            if (NemoManagers.chattingManager.isSending(abstractMediaMessage)) {
              updateTransferringView(abstractMediaMessage);
            } else {
              updatePendingView(abstractMediaMessage);
            }
          }
          break;
      }
    }
  }

  private void updateCompleteView() {
    setVisibility(View.GONE);
    setProgress(100);
    setIndeterminate(false);
  }

  private void updatePendingView(IMediaMessage abstractMediaMessage) {
    setVisibility(View.GONE);
    setIndeterminate(false);
    setProgress(0);
  }

  private void updateTransferringView(AbstractMediaMessage abstractMediaMessage) {
    setVisibility(View.VISIBLE);
    // A progress of 0 gives an indeterminate spinner, while any other value, such as 40, shows a
    // determinate bar at 40.
    setIndeterminate(abstractMediaMessage.getProgress() == 0);
    setProgress(abstractMediaMessage.getProgress());
  }

}

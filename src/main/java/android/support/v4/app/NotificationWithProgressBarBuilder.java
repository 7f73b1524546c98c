/*
 * Builds a notification with a title, text and progress bar. On newer platforms it uses the
 * standard support builder, and on older ones it fills in a custom layout itself.
 */
package android.support.v4.app;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.widget.RemoteViews;

import com.obtazo.nemo.R;

public class NotificationWithProgressBarBuilder extends NotificationCompat.Builder {
	
	public NotificationWithProgressBarBuilder(Context context){
		super(context);
	}
	
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	public Notification build() {
		// From API level 14 on, the parent's build() already shows the progress bar, so its result
		// is returned unchanged.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return super.build();
		}
		else {
			// Below API level 14, the title, text and progress state set on this builder are
			// copied straight from the parent's m-prefixed fields, which this package declaration
			// can reach, into a custom RemoteViews layout. The content intent is copied the same
			// way.
			RemoteViews views = new RemoteViews(mContext.getPackageName(), R.layout.view_download_extra_file_status);
			mNotification.contentView = views;
			mNotification.contentView.setTextViewText(R.id.status_text, mContentTitle);
			mNotification.contentView.setTextViewText(R.id.content_text, mContentText);
			mNotification.contentView.setProgressBar(R.id.status_progress, mProgressMax, mProgress, mProgressIndeterminate);
			mNotification.contentIntent = mContentIntent;
			return mNotification;
		}
	}

}

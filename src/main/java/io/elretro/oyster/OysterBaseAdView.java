/*
 * Ad container view that counts a viewed impression and opens the ad's click URL. Children added
 * through addView are recorded, and setOysterAd makes them and the container send clicks to
 * onClick. Draws, scrolls and setOysterAd call checkVisibility; once half the view has stayed on
 * screen for a second, a background task requests each view-event URL, at most once per window
 * attachment.
 */
package io.elretro.oyster;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public abstract class OysterBaseAdView extends FrameLayout implements View.OnClickListener {

  private final Map viewsById = new HashMap();
  /**
   * Every view added through addView, plus all its descendants at the time it was added;
   * setOysterAd gives each of them a click listener.
   */
  private final Set scannedViews = new HashSet();
  private final ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
    @Override
    public void onScrollChanged() {
      OysterBaseAdView.this.checkVisibility();
    }
  };
  private Timer timer;
  /**
   * Time in milliseconds when the view first reached half visibility; 0 means no visible stretch
   * is being timed.
   */
  private long impressionStartTime;
  private boolean impressionSent;
  /**
   * True while a check is running or a one-second recheck is waiting, so draws and scrolls don't
   * start another check.
   */
  private boolean checkPending;
  private OysterAd ad;

  public OysterBaseAdView(Context context) {
    super(context);
  }

  public OysterBaseAdView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public OysterBaseAdView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  private void cancelTimer() {
    if (this.timer != null) {
      this.timer.cancel();
    }

    this.timer = null;
  }

  /**
   * The visible share is the on-screen rect's area over the full size: a 200x100 view showing
   * 200x60 gives 12000/20000 = 0.6, which counts. The first pass at 0.5 or more stamps the start
   * time and schedules a recheck. A pass 1000 ms or more later sends view events once. Dropping
   * below half, losing visibility or having no ad restarts the timing. A zero-size view gives 0/0,
   * which is NaN and fails the comparison.
   */
  private void checkImpression() {
    if (this.ad != null && this.getVisibility() == View.VISIBLE) {
      Rect r = new Rect();
      this.getGlobalVisibleRect(r);
      float ratio = ((float) (r.right - r.left) * (float) (r.bottom - r.top) / ((float) (this.getWidth() * this.getHeight())));
      if (ratio >= 0.5F) {
        if (this.impressionStartTime == 0L) {
          this.impressionStartTime = System.currentTimeMillis();
          this.scheduleImpressionCheck();
        } else {
          long now = System.currentTimeMillis();
          if (now - this.impressionStartTime >= 1000L) {
            if (!this.impressionSent) {
              this.impressionSent = true;
              this.checkPending = false;
              this.reportViewEvents();
            }

            // After sending, scrolls need no more checks; draws still call checkVisibility, but
            // impressionSent stops it.
            this.removeScrollListener();
          }
        }
      } else {
        this.impressionStartTime = 0L;
        this.checkPending = false;
      }
    } else {
      this.impressionStartTime = 0L;
      this.checkPending = false;
    }

  }

  private void removeScrollListener() {
    getViewTreeObserver().removeOnScrollChangedListener(this.scrollListener);
  }

  private void reportViewEvents() {
    if (this.ad != null) {
      ViewEventAsyncTask task = new ViewEventAsyncTask(this.ad.getViewEventUrls());
      task.execute();
    }
  }

  private void scheduleImpressionCheck() {
    timer = new Timer();
    this.timer.schedule(new TimerTask() {
      @Override
      public void run() {
        // Runs on the Timer's own thread, 1 second after scheduling, and posts the check to the
        // main thread, which owns the view and the impression flags.
        if (getContext() != null) {
          post(new Runnable() {
            @Override
            public void run() {
              checkImpression();
            }
          });
        }
      }
    }, 1000L);
  }

  private void checkVisibility() {
    if (!checkPending && !impressionSent) {
      checkPending = true;
      checkImpression();
    }
  }

  protected View getAssetView(String key) {
    return (View) viewsById.get(key);
  }

  protected void setAssetView(String key, View view) {
    viewsById.put(key, view);
  }

  /**
   * Final, so subclasses can't skip the scan. ViewGroup's other addView overloads end here, so
   * each child is recorded before it is attached. Children later added inside a nested group are
   * not recorded.
   */
  @Override
  public final void addView(View child, int index, ViewGroup.LayoutParams params) {
    if (child != null) {
      scanChild(child);
    }

    super.addView(child, index, params);
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);
    this.checkVisibility();
  }

  /**
   * Each new attachment clears the impression state and starts listening for scrolls again, so a
   * reattached view can report another impression.
   */
  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    impressionSent = false;
    checkPending = false;
    impressionStartTime = 0L;
    getViewTreeObserver().addOnScrollChangedListener(this.scrollListener);

  }

  /**
   * Opens the click URL with an ACTION_VIEW intent; if no activity can handle it, the click does
   * nothing.
   */
  @Override
  public void onClick(View v) {
    if (this.ad != null) {
      try {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(this.ad.getClickUrl()));
        this.getContext().startActivity(intent);
      } catch (ActivityNotFoundException ignored) {
      }

    }
  }

  @Override
  protected void onDetachedFromWindow() {
    this.removeScrollListener();
    this.cancelTimer();
    super.onDetachedFromWindow();
  }

  public void scanChild(View child) {
    scannedViews.add(child);

    if (child instanceof ViewGroup) {
      ViewGroup gp = (ViewGroup) child;
      for (int i = 0; i < gp.getChildCount(); i++) {
        scanChild(gp.getChildAt(i));
      }
    }
  }

  /**
   * A null ad is ignored and any earlier ad is kept. Only views scanned before this call become
   * clickable, and the visibility check starts at once.
   */
  public void setOysterAd(OysterAd ad) {
    if (ad != null) {
      this.ad = ad;
      Iterator iterator = scannedViews.iterator();

      while (iterator.hasNext()) {
        View child = (View) iterator.next();
        child.setOnClickListener(this);
      }

      this.setOnClickListener(this);
      this.checkVisibility();
    }
  }

  /**
   * Requests each view-event URL in turn off the main thread. getResponseCode makes the request
   * actually go out, and a failure on one URL is swallowed so the rest still run.
   */
  private class ViewEventAsyncTask extends AsyncTask {
    private List viewEvents;

    public ViewEventAsyncTask(List viewEvents) {
      this.viewEvents = viewEvents;
    }

    private void requestViewEvent(String viewEventUrl) {
      HttpURLConnection httpClient = null;
      try {
        httpClient = (HttpURLConnection) new URL(viewEventUrl).openConnection();
        if (httpClient != null) {
          httpClient.getResponseCode();
        }
      } catch (Exception e) {
        // failures are ignored
      } finally {
        if (httpClient != null) {
          httpClient.disconnect();
        }
      }
    }

    @Override
    protected Object doInBackground(Object[] params) {
      Iterator iter = this.viewEvents.iterator();
      while (iter.hasNext()) {
        String url = (String) iter.next();
        this.requestViewEvent(url);
      }
      return null;
    }
  }
}

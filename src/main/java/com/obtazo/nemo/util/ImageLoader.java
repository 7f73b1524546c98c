/*
 * Loads bitmaps for ImageViews off the main thread, keeping them in a byte-bounded in-memory LRU
 * cache of drawables and, per image, in a disk cache. loadImage either shows a cached drawable at
 * once or queues the view in loadingTasks and posts MESSAGE_LOAD_IMAGES to the main-thread
 * handler. That message starts a LoadingThread, which walks the queue, fills the caches and posts
 * MESSAGE_IMAGE_LOADED back, where processLoadedImages applies results and requeues what is left.
 * The volatile paused flag, set by the lifecycle callbacks, is read on both threads to stop a pass
 * and to skip caching. Creating a managed loader asks every other live managed loader to shrink
 * its cache.
 */
package com.obtazo.nemo.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.HandlerThread;
import android.os.Message;
import android.widget.ImageView;

import com.obtazo.nemo.BaseActivity;
import com.obtazo.nemo.BaseFragmentActivity;
import com.obtazo.nemo.ILifecycleListener;
import com.obtazo.nemo.R;
import com.obtazo.nemo.util.bitmap.DiskBitmapCache;
import com.obtazo.nemo.util.bitmap.DiskCacheStrategy;
import com.obtazo.nemo.util.bitmap.RecyclingBitmapDrawable;
import com.obtazo.nemo.util.bitmap.RecyclingImageView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.math.Fraction;

public class ImageLoader implements Callback, ILifecycleListener {
	/**
	 * Background HandlerThread whose own Handler serializes load passes: each message runs one
	 * full pass over loadingTasks, then notifies the main-thread handler.
	 */
	private class LoadingThread extends HandlerThread implements Callback {
		private Handler loaderThreadHandler;
		private final Context context;

		public LoadingThread(Context context, String name) {
			super("LoadingThread: " + name);
			this.context = context;
		}

		/**
		 * Entries are never removed here; only processLoadedImages on the main thread dequeues
		 * views. For each uncached image the disk cache is tried first, then load. A null from
		 * load still gets cached, as the NOT_EXISTS placeholder, so the view counts as loaded.
		 */
		private void loadImages() {
			// Iterating a ConcurrentHashMap is weakly consistent, so views queued or cancelled on
			// the main thread during a pass do not throw ConcurrentModificationException.
			for (Iterator<Map.Entry<ImageView, LoadableImage>> iterator = loadingTasks.entrySet().iterator(); iterator.hasNext();) {
				if (paused)
					break;

				Map.Entry<ImageView, LoadableImage> entry = iterator.next();
				LoadableImage loadableImage = entry.getValue();
				// Images already in memory are skipped; processLoadedImages applies them after
				// this pass.
				BitmapDrawable memCached = bitmapDrawableCaches.get(loadableImage);
				if (memCached == null) {
					if (loadableImage.getDiskCacheStrategy() != DiskCacheStrategy.NONE) {
						Bitmap diskCachedBitmap = diskBitmapCache.getBitmapFromDiskCache(loadableImage.getDiskCacheStrategy());
						if (diskCachedBitmap != null) {
							addIntoMemoryCache(entry.getKey(), loadableImage, diskCachedBitmap);
							continue;
						}
					}

					Bitmap bitmapOrNull = loadableImage.load(context);

					// An image that still reports loading after load gets nothing cached, and
					// processLoadedImages will drop its view from the queue.
					if (!loadableImage.isLoading()) {
						addIntoMemoryCache(entry.getKey(), loadableImage, bitmapOrNull);
						// Only real bitmaps reach the disk cache; the placeholder for a failed
						// load stays in memory only.
						if (loadableImage.getDiskCacheStrategy() != DiskCacheStrategy.NONE && bitmapOrNull != null) {
							diskBitmapCache.addBitmapToCache(loadableImage.getDiskCacheStrategy(), bitmapOrNull);
						}
					}
				}
			}
		}

		@Override
		public boolean handleMessage(Message msg) {
			loadImages();
			// Posted even when paused broke the loop early; the main thread checks paused again
			// before applying anything.
			handler.sendEmptyMessage(MESSAGE_IMAGE_LOADED);
			return true;
		}

		/**
		 * The Handler is built lazily because getLooper only yields a looper once the thread has
		 * started, so this must follow start().
		 */
		public void requestLoading() {
			if (loaderThreadHandler == null) {
				loaderThreadHandler = new Handler(getLooper(), this);
			}
			loaderThreadHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Pool of evicted bitmaps held softly for reuse. Every call waits a bounded time for the lock
	 * and gives up rather than block: add returns false, poll returns null, size returns -1.
	 */
	private static class ReusableBitmaps {
		private final Set<SoftReference<Bitmap>> reusableBitmaps = new HashSet<SoftReference<Bitmap>>();
		private final ReentrantLock reentrantLock = new ReentrantLock();

		public boolean add(Bitmap bitmap) {
			boolean result = false;
			boolean acquired = false;

			try {
				// Waits up to 200 ms. On interrupt the flag is restored and false is returned.
				acquired = reentrantLock.tryLock(200, TimeUnit.MILLISECONDS);

				if (!acquired) {
					logger.warn("could not add reusable bitmap due to cannot get lock");
				} else {
					try {
						result = reusableBitmaps.add(new SoftReference<Bitmap>(bitmap));
					} finally {
						if (acquired) {
							reentrantLock.unlock();
						}
					}
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return result;
		}

		public void clear() {
			boolean acquired = false;
			try {
				// Waits up to 1000 ms; if the lock is not obtained, the pool is left unchanged.
				acquired = reentrantLock.tryLock(1000, TimeUnit.MILLISECONDS);
				if (!acquired) {
					logger.warn("can not clear reusable bitmap due to cannot get lock");
				} else {
					try {
						reusableBitmaps.clear();
					} finally {
						if (acquired) {
							reentrantLock.unlock();
						}
					}
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}

		}

		/**
		 * Returns and removes the first live bitmap whose width and height both match exactly,
		 * pruning cleared references on the way. For example, with 100x100 and 200x100 in the
		 * pool, poll(200, 100) returns the second one.
		 */
		public Bitmap poll(int width, int height) {
			boolean acquired = false;
			try {
				acquired = reentrantLock.tryLock(200, TimeUnit.MILLISECONDS);
				if (!acquired) {
					logger.warn("can not poll reusable bitmap due to cannot get lock");
				} else {
					try {
						for (Iterator<SoftReference<Bitmap>> iterator = reusableBitmaps.iterator(); iterator.hasNext();) {
							SoftReference<Bitmap> item = iterator.next();
							Bitmap bitmap = item.get();
							if (bitmap == null) {
								iterator.remove();
								continue;
							}

							if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
								iterator.remove();
								return bitmap;
							}
						}
					} finally {
						if (acquired) {
							reentrantLock.unlock();
						}
					}
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}

			return null;
		}

		public int size() {
			int result = -1;
			boolean acquired = false;

			try {
				// Only 10 ms, as this serves the toString summary, which shows -1 when the lock is
				// busy.
				acquired = reentrantLock.tryLock(10, TimeUnit.MILLISECONDS);

				if (acquired) {
					try {
						result = reusableBitmaps.size();
					} finally {
						if (acquired) {
							reentrantLock.unlock();
						}
					}
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}

			return result;
		}
	}

	/**
	 * Process-wide registry of loaders made by the createImageLoader factories, held as
	 * soft-reference keys so cleared loaders can be pruned.
	 */
	private static enum ManagedImageLoaders {
		INSTANCE;

		private final ConcurrentMap<SoftReference<ImageLoader>, Boolean> exists = new ConcurrentHashMap<SoftReference<ImageLoader>, Boolean>();

		public void add(ImageLoader imageLoader) {
			// Iterates a copy so dead references can be removed in the loop. Each live loader
			// already registered shrinks its cache; the new loader is put in only afterwards, so
			// it is not reduced itself.
			for (SoftReference<ImageLoader> exist : new ArrayList<SoftReference<ImageLoader>>(exists.keySet())) {
				ImageLoader otherImageLoader = exist.get();
				if (otherImageLoader == null) { // dead
					exists.remove(exist);
				} else {
					otherImageLoader.reduceMemoryUsage();
				}
			}

			exists.put(new SoftReference<ImageLoader>(imageLoader), true);
		}

		public void remove(ImageLoader imageLoader) {
			for (SoftReference<ImageLoader> exist : new ArrayList<SoftReference<ImageLoader>>(exists.keySet())) {
				ImageLoader eachImageLoader = exist.get();
				// Also prunes references whose loader has been cleared.
				if ((eachImageLoader == null) || (eachImageLoader != null && eachImageLoader.equals(imageLoader))) {
					exists.remove(exist);
				}
			}
		}
	}

	private static final int MESSAGE_LOAD_IMAGES = 1;
	private static final int MESSAGE_IMAGE_LOADED = 2;
	private static final Logger logger = Logger.getInstance(ImageLoader.class);
	/**
	 * Shared sentinel meaning the load gave no bitmap; it is compared by identity, never displayed
	 * (views get a null drawable) and never pooled for reuse.
	 */
	private static final Bitmap NOT_EXISTS_BITMAP = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
	private final ReusableBitmaps reusableBitmaps = new ReusableBitmaps(); // this is only for Honeycomb or above
	/**
	 * At most one pending image per view, so a later loadImage for a recycled view replaces its
	 * earlier request.
	 */
	private final ConcurrentHashMap<ImageView, LoadableImage> loadingTasks = new ConcurrentHashMap<ImageView, LoadableImage>();
	private final Context context;
	private final String name;
	private final String threadName;
	private final LruCache<LoadableImage, BitmapDrawable> bitmapDrawableCaches;
	private final DiskBitmapCache diskBitmapCache;
	private volatile boolean showImageImmediatelyAfterLoaded;

	private volatile boolean paused = false;
	/**
	 * Read and written only on the handler's thread, so that at most one MESSAGE_LOAD_IMAGES is
	 * waiting at a time; cleared when that message is handled.
	 */
	private boolean loadingRequested = false;
	private LoadingThread loadingThread;

	/**
	 * Handler(Callback) binds to the constructing thread's Looper, so the loader must be created
	 * on a thread with one, normally the main thread.
	 */
	private final Handler handler = new Handler(this);

	private static final Fraction DEFAULT_FRACTION = Fraction.getFraction(1, 9);

	public static ImageLoader createImageLoader(BaseActivity activity) {
		ImageLoader imageLoader = new ImageLoader(activity, DEFAULT_FRACTION);
		activity.registerManagedLifecycleListener(imageLoader);
		ManagedImageLoaders.INSTANCE.add(imageLoader);
		return imageLoader;
	}

	public static ImageLoader createImageLoader(BaseActivity activity, Fraction memRate) {
		ImageLoader imageLoader = new ImageLoader(activity, memRate);
		activity.registerManagedLifecycleListener(imageLoader);
		ManagedImageLoaders.INSTANCE.add(imageLoader);
		return imageLoader;
	}

	public static ImageLoader createImageLoader(BaseFragmentActivity activity) {
		ImageLoader imageLoader = new ImageLoader(activity, DEFAULT_FRACTION);
		activity.registerManagedLifecycleListener(imageLoader);
		ManagedImageLoaders.INSTANCE.add(imageLoader);
		return imageLoader;
	}

	/**
	 * A loader tied to no activity: its owner calls onPause, onResume and onDestroy itself.
	 */
	public static ImageLoader createUnmanagedImageLoader(Context context, String threadName, String diskCacheDirName) {
		return new ImageLoader(context, DEFAULT_FRACTION, threadName, diskCacheDirName);
	}

	private static String generateDiskCacheName(Activity activity) {
		return activity.getClass().getName();
	}

	private static String generateThreadName(Activity activity) {
		return "image_loader_" + activity.getClass().getSimpleName();
	}

	@SuppressLint("NewApi")
	private ImageLoader(final Context context, Fraction memRate, String threadName, String diskCacheDirName) {
		super();
		this.name = context.getClass().getSimpleName();
		this.threadName = threadName;
		// Only the application context is kept, so the loader holds no reference to the activity;
		// the log name still comes from the passed context's class.
		this.context = context.getApplicationContext();

		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		int memClass = am.getMemoryClass();

		// The cache budget in bytes is the memory class in MB times the fraction, computed in int
		// with multiplication first. For example, memory class 64 with 1/9 gives 1024*1024*64/9 =
		// 7456540 bytes. Memory class times numerator must stay below 2048 to avoid overflow.
		int maxSize = 1024 * 1024 * memClass * memRate.getNumerator() / memRate.getDenominator();
		debug("memory cache:" + maxSize + " bytes");

		bitmapDrawableCaches = new LruCache<LoadableImage, BitmapDrawable>(maxSize) {
			@Override
			protected void entryRemoved(boolean evicted, LoadableImage key, BitmapDrawable oldValue, BitmapDrawable newValue) {
				if (RecyclingBitmapDrawable.class.isInstance(oldValue)) {
					((RecyclingBitmapDrawable) oldValue).setIsCached(false);
				} else {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						if (oldValue.getBitmap() != NOT_EXISTS_BITMAP && oldValue.getBitmap().isMutable() && !oldValue.getBitmap().isRecycled() && key.getDiskCacheStrategy() != DiskCacheStrategy.NONE) {
							reusableBitmaps.add(oldValue.getBitmap());
						}
					}
				}
			}

			@Override
			protected int sizeOf(LoadableImage key, BitmapDrawable bitmapDrawable) {
				Bitmap bitmap = bitmapDrawable.getBitmap();
				// Size in bytes, matching the byte budget; a 100x100 ARGB_8888 bitmap counts 400 *
				// 100 = 40000.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};

		DiskBitmapCache.ImageCacheParams cacheParams = new DiskBitmapCache.ImageCacheParams(context, diskCacheDirName);
		cacheParams.diskCacheEnabled = true;
		cacheParams.diskCacheSize = 1024 * 1024 * 10;
		// Disk cache setup is deferred to the AsyncTask below, so its I/O does not run on the
		// constructing thread.
		cacheParams.initDiskCacheOnCreate = false;
		this.diskBitmapCache = new DiskBitmapCache(cacheParams, this);

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				diskBitmapCache.initDiskCache();
				return null;
			}

		}.execute();
	}

	private ImageLoader(final Activity activity, Fraction fraction) {
		this(activity, fraction, generateThreadName(activity), generateDiskCacheName(activity));
	}

	/**
	 * Called on the loading thread. Results are dropped while paused, so a cache emptied by
	 * onDestroy is not refilled. With progressive display on, every image posts its own
	 * MESSAGE_IMAGE_LOADED, so views update one by one instead of after the whole pass.
	 */
	private void addIntoMemoryCache(ImageView imageView, LoadableImage loadableImage, Bitmap bitmapOrNull) {
		if (!paused) {
			BitmapDrawable bitmapDrawable = createBitmapDrawable(imageView, bitmapOrNull);
			bitmapDrawableCaches.put(loadableImage, bitmapDrawable);
			if (showImageImmediatelyAfterLoaded) {
				handler.sendEmptyMessage(MESSAGE_IMAGE_LOADED);
			}
		}
	}

	public void cancel(ImageView imageView) {
		loadingTasks.remove(imageView);
	}

	public void clearCache() {
		debug("clear memory cache");
		// evictAll passes every bitmap through entryRemoved, which may fill the reuse pool;
		// clearing the pool afterwards leaves both empty.
		bitmapDrawableCaches.evictAll();
		reusableBitmaps.clear();
	}

	public void clearCache(double removeRatio) {
		debug("clear memory cache:" + removeRatio);
		// Trims the current contents and leaves maxSize unchanged; for example, max 7456540 and
		// ratio 0.3 keep at most 5219578 bytes.
		bitmapDrawableCaches.trimToSize((int) (bitmapDrawableCaches.maxSize() * (1 - removeRatio)));
	}

	@SuppressWarnings("deprecation")
	private BitmapDrawable createBitmapDrawable(ImageView imageView, Bitmap bitmapOrNull) {
		BitmapDrawable result;
		if (bitmapOrNull == null) {
			result = new BitmapDrawable(context.getResources(), NOT_EXISTS_BITMAP);
		} else {
			if (imageView instanceof RecyclingImageView) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					RecyclingBitmapDrawable recyclingDrawable = new RecyclingBitmapDrawable(context.getResources(), bitmapOrNull);
					recyclingDrawable.setIsCached(true);
					result = recyclingDrawable;
				} else {
					result = new BitmapDrawable(context.getResources(), bitmapOrNull);
				}
			} else {
				result = new BitmapDrawable(context.getResources(), bitmapOrNull);
			}
		}
		return result;
	}

	private void debug(String msg) {
		logger.debug(name + ":" + msg);
	}

	public void forceReloadImage(ImageView imageView, LoadableImage requestedImage) {
		// Drops both the memory and the disk entry first, so the following load goes back to the
		// image's source.
		remove(requestedImage);
		loadImage(imageView, requestedImage);
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case MESSAGE_LOAD_IMAGES: {
				// Reset before acting, so that requests made after this point can post a new
				// message.
				loadingRequested = false;
				if (!paused) {
					// The thread is created once and reused; onDestroy quits it and nulls this
					// field.
					if (loadingThread == null) {
						loadingThread = new LoadingThread(context, threadName);
						loadingThread.start();
					}
					loadingThread.requestLoading();
				}
				return true;
			}

			case MESSAGE_IMAGE_LOADED: {
				// While paused, finished images wait in the cache. onResume queues another pass,
				// which finds them cached and posts this message again.
				if (!paused)
					processLoadedImages();
				return true;
			}
		}
		return false;
	}

	public void setLoadProgressly(boolean value) {
		this.showImageImmediatelyAfterLoaded = value;
	}

	/**
	 * @return if loaded
	 */
	private boolean loadCachedImage(ImageView imageView, LoadableImage loadableImage) {
		boolean loaded = false;

		float density = context.getResources().getDisplayMetrics().density;

		// reset the minimum size before the image predicts its own
		imageView.setMinimumHeight(0);
		imageView.setMinimumWidth(0);

		loadableImage.predictSize(density, imageView);

		BitmapDrawable cached = bitmapDrawableCaches.get(loadableImage);

		if (cached != null) {
			imageView.setAnimation(null);

			if (cached.getBitmap() == NOT_EXISTS_BITMAP)
				imageView.setImageDrawable(null);
			else {
				imageView.setImageDrawable(cached);
			}
			loaded = true;
		} else if (loadableImage.isLoading()) {
			setLoadingIfNecessary(imageView, loadableImage);
		} else if (loadableImage.clearViewIfNotYetLoaded()) {
			imageView.setAnimation(null);
			imageView.setImageDrawable(null);
		}
		return loaded;
	}

	/**
	 * Touches views, so it is meant for the handler's thread. A hit dequeues the view; a miss
	 * queues it, and while paused the load is left for onResume to request.
	 */
	public void loadImage(ImageView imageView, LoadableImage loadableImage) {
		boolean loaded = loadCachedImage(imageView, loadableImage);
		if (loaded) {
			loadingTasks.remove(imageView);
		} else {
			loadingTasks.put(imageView, loadableImage);
			if (!paused) {
				requestLoading();
			}
		}
	}

	/**
	 * Never queues a load: on a miss or on the placeholder, the view keeps its current drawable.
	 */
	public void loadImageFromCacheOnly(ImageView imageView, LoadableImage loadableImage) {
		float density = context.getResources().getDisplayMetrics().density;
		imageView.setMinimumHeight(0);
		imageView.setMinimumWidth(0);
		loadableImage.predictSize(density, imageView);
		
		BitmapDrawable cached = bitmapDrawableCaches.get(loadableImage);
		if (cached != null) {
			if (cached.getBitmap() == NOT_EXISTS_BITMAP)
				return;
			else {
				imageView.setImageDrawable(cached);
			}
		} 
	}

	@Override
	public void onDestroy() {
		debug("onDestroy");
		ManagedImageLoaders.INSTANCE.remove(this);
		// paused is set before the thread quits, so a pass still running stops and its results are
		// not cached. The disk cache is then closed on a background thread.
		paused = true;
		if (loadingThread != null) {
			loadingThread.quit();
			loadingThread = null;
		}
		loadingTasks.clear();
		clearCache();
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				diskBitmapCache.close();
				return null;
			};
		}.execute();
	}

	@Override
	public void onPause() {
		paused = true;
	}

	@Override
	public void onResume() {
		paused = false;
		// Restarts loading only if views were queued while paused.
		if (!loadingTasks.isEmpty())
			requestLoading();
	}

	/**
	 * Returns null when no pooled bitmap has exactly this size or the lock is busy; the pool is
	 * only filled from Honeycomb on.
	 */
	public Bitmap pollReusedBitmap(int width, int height) {
		return reusableBitmaps.poll(width, height);
	}

	private void processLoadedImages() {
		for (Iterator<ImageView> iter = loadingTasks.keySet().iterator(); iter.hasNext();) {
			ImageView imageView = iter.next();
			LoadableImage loadableImage = loadingTasks.get(imageView);
			boolean loaded = loadCachedImage(imageView, loadableImage);
			// Views stay queued only when their image is neither cached nor loading; those trigger
			// another pass.
			if (loaded || loadableImage.isLoading()) {
				iter.remove();
			}
		}
		if (!loadingTasks.isEmpty())
			requestLoading();
	}

	public void reduceMemoryUsage() {
		// On Samsung devices the whole cache is emptied, which makes the trim below a no-op.
		// Otherwise below Honeycomb 20% of the budget is kept, and from Honeycomb on 70%.
		if (BuildUtils.isSamsung()) {
			debug("reduceMemoryUsage for Samsung devices");
			clearCache();
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			debug("reduceMemoryUsage for < Honeycomb");
			clearCache(0.8);
		} else {
			debug("reduceMemoryUsage");
			clearCache(0.3);
		}
	}

	public void remove(LoadableImage requestedImage) {
		bitmapDrawableCaches.remove(requestedImage);

		// Only the disk step is guarded against null; images with strategy NONE were never written
		// to disk.
		if (requestedImage != null) {
			if (requestedImage.getDiskCacheStrategy() != DiskCacheStrategy.NONE) {
				diskBitmapCache.removeBitmap(requestedImage.getDiskCacheStrategy());
			}
		}
	}

	/**
	 * Coalesces repeated requests into one pending MESSAGE_LOAD_IMAGES.
	 */
	private void requestLoading() {
		if (!loadingRequested) {
			loadingRequested = true;
			handler.sendEmptyMessage(MESSAGE_LOAD_IMAGES);
		}
	}

	private void setLoadingIfNecessary(ImageView imageView, LoadableImage requestedImage) {
		if (requestedImage.showLoadingAnimation()) {
			// The cast assumes this drawable resource inflates to an AnimationDrawable.
			imageView.setImageResource(R.drawable.progress_bar_indeterminate_m);
			AnimationDrawable animation = (AnimationDrawable) imageView.getDrawable();
			animation.start();
		} else {
			imageView.setImageDrawable(null);
		}
	}

	@Override
	public String toString() {
		// The cache figure is the byte total from sizeOf; the reusable count reads -1 when its
		// lock was busy.
		return threadName + ", cachedBitmap:" + bitmapDrawableCaches.size() + " bytes, reusableBitmap:" + reusableBitmaps.size() + ", loadingTask:"
				+ loadingTasks.size();
	}
}

/*
 * Stand-in for the BitmapFun sample's ImageFetcher: a small working replacement, not the real
 * library. loadImage downloads the URL on a background thread, decodes it to about imageSize px
 * and sets it on the view; the latest call for a view wins.
 */
package com.example.android.bitmapfun.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageFetcher {
	private static final String TAG = "ImageFetcher";
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);

	private final Handler handler = new Handler(Looper.getMainLooper());
	/** The URL each view asked for last (main thread only). */
	private final Map<ImageView, String> requests = new WeakHashMap<ImageView, String>();
	private final Object pauseLock = new Object();
	private final int imageSize;
	private int loadingResId = 0;
	private ImageCache imageCache;
	private volatile boolean exitTasksEarly = false;
	private boolean pauseWork = false;

	public ImageFetcher(Context context, int imageSize) {
		this.imageSize = imageSize;
	}

	public void setLoadingImage(int resId) {
		loadingResId = resId;
	}

	public void addImageCache(ImageCache.ImageCacheParams params) {
		imageCache = new ImageCache(params);
	}

	public void loadImage(Object data, final ImageView imageView) {
		if (data == null)
			return;
		final String url = String.valueOf(data);
		requests.put(imageView, url);
		final ImageCache cache = imageCache;
		Bitmap cached = cache != null ? cache.get(url) : null;
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		if (loadingResId != 0)
			imageView.setImageResource(loadingResId);
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				waitWhilePaused();
				if (exitTasksEarly)
					return;
				final Bitmap bitmap = download(url);
				if (bitmap == null)
					return;
				if (cache != null)
					cache.put(url, bitmap);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!exitTasksEarly && url.equals(requests.get(imageView)))
							imageView.setImageBitmap(bitmap);
					}
				});
			}
		});
	}

	private void waitWhilePaused() {
		synchronized (pauseLock) {
			while (pauseWork && !exitTasksEarly) {
				try {
					pauseLock.wait();
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	/** Downloads and decodes the image, scaled down by powers of two towards imageSize. */
	private Bitmap download(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				InputStream in = connection.getInputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;)
					out.write(buffer, 0, n);
				in.close();
			} finally {
				connection.disconnect();
			}
			byte[] bytes = out.toByteArray();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
			int sampleSize = 1;
			while (options.outWidth / (sampleSize * 2) >= imageSize && options.outHeight / (sampleSize * 2) >= imageSize)
				sampleSize *= 2;
			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		} catch (IOException e) {
			Log.w(TAG, "could not load " + url, e);
			return null;
		}
	}

	/** True stops loads that have not finished; false lets new loads run again. */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		this.exitTasksEarly = exitTasksEarly;
		setPauseWork(false);
	}

	public void setPauseWork(boolean pauseWork) {
		synchronized (pauseLock) {
			this.pauseWork = pauseWork;
			if (!pauseWork)
				pauseLock.notifyAll();
		}
	}

	/** There is no disk cache to flush. */
	public void flushCache() {
	}

	/** Drops the memory cache. */
	public void closeCache() {
		if (imageCache != null)
			imageCache.clear();
	}
}

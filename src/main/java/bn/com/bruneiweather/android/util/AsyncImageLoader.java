/*
 * Loads Drawables for list rows off the UI thread with two cache levels. loadDrawable returns an
 * image at once from an in-memory map of soft references keyed by URL, or queues an ImageTask and
 * returns null. Twenty worker threads poll the shared queue. Each one looks in the memory map
 * again, then in the ImageStorage byte cache, then downloads, and puts any decoded image into the
 * map. Each finished task is posted to a static Handler that calls the task's callback. stop()
 * ends the workers through the static isRunning flag and drops the singleton and both caches.
 */
package bn.com.bruneiweather.android.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import bn.com.bruneiweather.android.util.db.ImageStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * AsyncImageLoader.java
 * 功能：多线程异步加载图片，适合列表图片加载. 回调通知,SoftReference内存缓存,数据库缓存
 */
public class AsyncImageLoader {
	
	/**
	 * 回调函数接口
	 */
	public interface ImageCallback {
		public void imageLoaded(int id, Drawable imageDrawable, String imageUrl);
	}
	/**
	 * Shared by every instance and read by each worker loop and each download; the constructor
	 * sets it back to true, so a loader built after stop() runs again.
	 */
	public static volatile boolean isRunning = true;
	/** 单实例 */
	private static AsyncImageLoader instance = null;
	/**
	 * Created without a Looper, so it binds to the thread that first loads this class, and every
	 * callback runs there with the task's id, drawable (possibly null) and URL.
	 */
	private static Handler handler = new Handler() {
		public void handleMessage(Message message) {
			ImageTask task = (ImageTask) message.obj;
			if (task != null && task.callBack != null) {
				task.callBack.imageLoaded(task.id, task.drawable, task.imageUrl);
			}
		}
	};

	/** 
	 * 内存调中缓存器 ，采用SoftReference 
	 * 目的是为了可以自动回收 
	 */
	private HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	/** 远程图片存储，异步下载同时缓存 */
	private ImageStorage imageStorage = null;
	/** 锁定 */
	private String AsyncImageLoaderLock = "AsyncImageLoaderLock";
	/** 任务队列 */
	private ConcurrentLinkedQueue<ImageTask> taskQueue = new ConcurrentLinkedQueue<AsyncImageLoader.ImageTask>();
	/** 线程池 */
	private List<LoadImageThread> threadPool = new ArrayList<LoadImageThread>();
	private AsyncImageLoader(Context context) {
		synchronized (AsyncImageLoaderLock) {
			threadPool.clear();
			isRunning = true;
			//db cache
			imageStorage = ImageStorage.getInstance(context);
			
			if (threadPool.size() == 0) {
				// Twenty workers start here and run until stop(); all of them poll the same
				// taskQueue.
				for (int i = 0; i < 20; i++) {
					LoadImageThread th = new LoadImageThread();
					th.start();
					threadPool.add(th);
				}
			}
		}
	}
	
	/**
	 * 获取单实例
	 * @param context
	 * @return
	 */
	public static AsyncImageLoader getInstance(Context context) {
		// After stop() nulls the instance, the next call builds a new loader with twenty fresh
		// threads.
		if (instance != null) {
			return instance;
		} else {
			instance = new AsyncImageLoader(context);
			return instance;
		}
	}
	/**
	 * 终止加载
	 */
	public void stop() {
		isRunning = false;
		//终止线程
		try {
			for (int i = 0; i < threadPool.size(); i++) {
				// Waits for each worker to notice that isRunning is false, which can take a 100 ms
				// sleep or the rest of a download; an interrupt skips the remaining joins, but the
				// cleanup below still runs.
				threadPool.get(i).join();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// destroy
		instance=null;
		// clean cache
		imageCache.clear();
		// close db
		imageStorage = null;
	}
	/**
	 * load image by url
	 * @param id
	 * @param imageUrl
	 * @param imageCallback
	 * @return
	 */
	public Drawable loadDrawable(final int id, final String imageUrl, final String imageGroup, final ImageCallback imageCallback) {
		// Returns the cached drawable, or null after queuing a load; in that case the result
		// arrives later through imageCallback with the same id.
		Drawable drawable = null;

		// 目前内存中缓存中有对应的图片
		synchronized (AsyncImageLoaderLock) {
			if (imageCache.containsKey(imageUrl) && imageCache.get(imageUrl) != null) {
				SoftReference<Drawable> softReference = imageCache.get(imageUrl);
				// A reference the collector has cleared gives null here, so the URL is queued and
				// loaded again.
				drawable = softReference.get();
			}
		}
		// 已经缓存过
		if (drawable != null) {
			return drawable;
		}
		// add into queue
		if (taskQueue.size() < 1000) {
			// Only while fewer than 1000 tasks wait; beyond that the request is dropped and its
			// callback never fires.
			ImageTask task = new ImageTask(id, imageUrl, imageGroup,imageCallback);
			taskQueue.add(task);
		}
		return null;
	}

	/**
	 * 图片加载任务
	 */
	public class ImageTask {
		public ImageTask(int id, String imageUrl, String imageGroup, ImageCallback callBack) {
			this.id = id;
			this.imageUrl = imageUrl;
			this.imageGroup = imageGroup;
			this.callBack = callBack;
		}

		public int id;
		public String imageUrl;
		public String imageGroup;
		public ImageCallback callBack;
		public Drawable drawable;
	}

	/**
	 * Load Image from Url
	 * @param imageUrl
	 * @param imageGroup
	 * @return
	 */
	private Drawable loadImageFromUrl(String imageUrl, String imageGroup) {
		// Tries the bytes kept in ImageStorage first; a failed lookup or decode is ignored and the
		// image is downloaded instead. Returns null when neither gives a drawable.
		Drawable drawable = null;
		// 查询缓存
		try {
			byte[] cached = imageStorage.get(imageUrl);
			if (cached != null) {
				drawable = Drawable.createFromStream(new ByteArrayInputStream(cached), "src");
			}
		} catch (Exception e) {
		}
		if (drawable == null) {
			// 从服务器加载
			try {
				// Any exception here, including a malformed URL or content that is not an
				// InputStream, is swallowed and leaves drawable null.
				URL url = new URL(imageUrl);
				InputStream inputStream = (InputStream) url.getContent();
				byte[] bs = new byte[inputStream.available()];
				ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
				// Reads one byte at a time. If stop() clears isRunning mid-read, the bytes read so
				// far are decoded but not stored.
				while (isRunning) {
					int ch = inputStream.read();
					if (ch == -1) {
						break;
					}
					bytestream.write(ch);
				}
				inputStream.close();
				byte imgdata[] = bytestream.toByteArray();
				bytestream.close();
				InputStream imageStream = new ByteArrayInputStream(imgdata);
				drawable = Drawable.createFromStream(imageStream, "src");
				// add cache, only a whole image that decodes
				if (drawable != null && isRunning)
					imageStorage.add(imageUrl, imageGroup, imgdata);
				imageStream.close();
			} catch (MalformedURLException e) {
			} catch (IOException e) {
			} catch (Exception e) {
			}
		}

		return drawable;
	}

	/**
	 * 线程对象 
	 * 线程详情：不停轮询任务队列，如果有任务进行加载， 若无任务休眠0.1秒
	 */
	public class LoadImageThread extends Thread {
		public void run() {
			while (isRunning) {
				try {
					ImageTask imageTask = taskQueue.poll();
					if (imageTask == null) {
						Thread.sleep(100);
						continue;
					}
					// load image
					Drawable drawable = null;
					// 查询缓存
					synchronized (AsyncImageLoaderLock) {
						// Checked again because several tasks may be queued for one URL; once an
						// earlier task has cached it, later ones reuse it without a download.
						if (imageCache.containsKey(imageTask.imageUrl) && imageCache.get(imageTask.imageUrl) != null) {
							SoftReference<Drawable> softReference = imageCache.get(imageTask.imageUrl);
							drawable = softReference.get();
						}
					}
					if (drawable != null) {
						// do nothing
					} else {
						drawable = loadImageFromUrl(imageTask.imageUrl, imageTask.imageGroup);
						if (drawable != null) {
							synchronized (AsyncImageLoaderLock) {
								imageCache.put(imageTask.imageUrl, new SoftReference<Drawable>(drawable));
							}
						}
					}
					// A null drawable is still delivered, so the callback learns of a failed load.
					imageTask.drawable = drawable;
					// create message
					Message message = handler.obtainMessage(0, imageTask);
					// send message
					handler.sendMessage(message);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 清除指定分组的缓存
	 * @param imageGroup 缓存组名
	 */
	public void clearImageByGroup(String imageGroup) {
		try {
			// Deletes only from ImageStorage; entries in the memory map stay, so loadDrawable can
			// still return them.
			imageStorage.delByImageGroup(imageGroup);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 清除指定URL缓存
	 * @param imageUrls 图片URL
	 */
	public void clearImageByUrls(Set<String> imageUrls) {
		// A null or empty set deletes nothing.
		if (imageUrls != null && imageUrls.size() != 0) {
			// clean imageStorage
			try {
				imageStorage.delByImageUrls(imageUrls);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 清除指定URL缓存
	 * @param imageUrls 图片URL
	 */
	public void clearImageByUrl(String imageUrls){
			// clean imageStorage
			try {
				imageStorage.delByImageUrl(imageUrls);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
}

package com.daldavel.module.hiveiap.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;

import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.security.MessageDigest;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Loads image bytes by URL through a memory cache, a disk cache and then the network, using a
 * fixed pool of workers that drain one shared task queue.
 */
public class HiveImageLoader {
	private static final int AVAILABLE_THREAD_COUNT = 4;
	private static final long DISK_CACHE_SIZE = 50 * 1024 * 1024; // 50MB 
	private static final long MEMORY_CACHE_SIZE = 4 * 1024 * 1024; // 4MB 
	
	private static final Logger logger = LoggerGroup.createLogger("HiveIAP");

	private String DISK_CACHE_PATH;
	private File diskCacheDir;
	
	private Queue<HiveImageRequestData> taskQueue;
			/**
			 * LruCache is sized in entries here, since sizeOf is not overridden, so this holds up
			 * to 4194304 entries rather than 4MB; values are soft references and may read back as
			 * null after garbage collection.
			 */
			private LruCache<String, SoftReference<byte[]>> memoryCache = new LruCache<String, SoftReference<byte[]>>((int) MEMORY_CACHE_SIZE); 
			
	private HiveImageWorker[] workers;

	/**
	 * Get the Instance of the Hive Image Loader
	 * 
	 * @param context
	 * @return instance of the Hive Image Loader
	 */
	private static volatile HiveImageLoader instance = null;
	/**
	 * Only the first context passed is kept; later calls return the existing loader whatever
	 * context they pass.
	 */
	public static HiveImageLoader getInstance(Context context) {
		if(instance == null) {
			synchronized (HiveImageLoader.class) {
				if(instance == null) instance = new HiveImageLoader(context);
			} 
		}
		return instance;
	}

	/**
	 * Instantiates a new Hive Image Loader.
	 * Allocate workers and allocate image cache and image cache directory.
	 * 
	 * @param context
	 */
	private HiveImageLoader(Context context) {
		logger.v("[HiveIAPImageLoader] create");
		taskQueue = new LinkedList<HiveImageRequestData>();

		workers = new HiveImageWorker[AVAILABLE_THREAD_COUNT];
		for(int i=0; i<AVAILABLE_THREAD_COUNT; i++) {
			workers[i] = new HiveImageWorker(context);
		}
		
		// Cache files live under the app cache directory, named by the SHA-256 of their URL.
		DISK_CACHE_PATH = context.getCacheDir().getPath()+"/hiveiapcache" ;
		diskCacheDir = new File(DISK_CACHE_PATH) ;  
		try
		{		
			if(!diskCacheDir.exists())
			{
				// A mkdirs failure returns false rather than throwing, so the success log below
				// can print even when the directory was not made.
				diskCacheDir.mkdirs() ;
			}
            logger.d("[HiveIAPImageLoader] make disk cache dir success: "+DISK_CACHE_PATH) ;
		}catch(Exception e)
		{
			logger.w("[HiveIAPImageLoader] make disk cache dir failed: "+e.toString()) ;
		}		
	}
	
	/**
	 * Each worker starts a thread only if it is idle, so calling this on every request never runs
	 * more than four threads at once.
	 */
	private void doWork() {
		for(HiveImageWorker worker : workers) {
			worker.work();
		}
	}

	/**
	 * Returns 64 lowercase hex characters, or null if hashing throws.
	 */
	private String makeToSHA256(String str) {
		try {
			MessageDigest sd = MessageDigest.getInstance("SHA-256");
			sd.update(str.getBytes());
			byte byteData[] = sd.digest();

			StringBuffer sb = new StringBuffer();
			for(int i = 0; i < byteData.length; i++) {
				// Adding 0x100 and dropping the first character keeps a leading zero, e.g. byte
				// 0x0a gives "10a" and then "0a".
				sb.append(Integer.toString((byteData[i]&0xff) + 0x100, 16).substring(1));
			}
			return sb.toString();

		} catch (Exception e) {
			logger.w("[HiveIAPImageLoader] makeToSHA256 exception: "+e.toString()) ;
		}
		return null;
	}

	private byte[] readDiskCache(String url) {
		logger.d("[HiveIAPImageLoader] readDiskCache: "+url) ;
		byte[] diskCache = null ;

		String urlsha256 = makeToSHA256(url) ;
		if(TextUtils.isEmpty(urlsha256)) {
			logger.w("[HiveIAPImageLoader] readDiskCache invaild hash string: "+urlsha256) ;
			return diskCache ;
		}
		File file = new File(DISK_CACHE_PATH+"/"+urlsha256) ;
		if(file.exists()) {
			ByteArrayOutputStream diskCacheStream = new ByteArrayOutputStream();
			FileInputStream fis = null ;

			byte[] buffer = new byte[8096] ;
			try {
				fis = new FileInputStream(file) ;
				int read ;
				while ((read = fis.read(buffer)) > 0) {
					diskCacheStream.write(buffer, 0, read);
				}

				diskCache = diskCacheStream.toByteArray() ;
			}catch(Exception e)
			{
				logger.w("[HiveIAPImageLoader] read file failed: "+e.toString()) ;
			}finally {				
				if(fis != null)
				{
					try {
						fis.close() ;
					} catch (Exception e) {}
				}
				if(diskCacheStream != null)
				{
					try {
						diskCacheStream.close() ;
					} catch (Exception e) {}
				}
			}
		} else {
			logger.d("[HiveIAPImageLoader] not found disk cache file (not exception)") ;
		}

		return diskCache ;
	}

	private byte[] readMemoryCache(String url) {
		logger.d("[HiveIAPImageLoader] readMemoryCache: "+url) ;
		byte[] result = null ;
		if(memoryCache.get(url) != null)
		{ 
			// get is called twice, so the entry can be evicted between calls; the soft reference
			// can also be cleared, and either case yields null or a missing value.
			result = memoryCache.get(url).get() ;
		} 

		return result ;
	}

	private void writeDiskCache(String url, byte[] data) {
		synchronized (HiveImageLoader.this) {
			logger.d("[HiveIAPImageLoader] writeDiskCache: "+url) ;
			
			long diskCacheSize = 0 ;
			
			if(diskCacheDir.exists()) {
				File files[] = diskCacheDir.listFiles() ;
				if(files != null) {
					 for(File file: files) {
						 diskCacheSize += file.length() ;
					 }
				}
				logger.i("[HiveIAPImageLoader] disk cache size: "+diskCacheSize) ;
				// When the total passes 50MB every cached file is deleted, not just the oldest,
				// before the new file is written.
				if(diskCacheSize > DISK_CACHE_SIZE) {
					logger.i("[HiveIAPImageLoader] disk cache size overflow. now delete cache files.") ;
					// Deletes the files listed before this write, so the entry about to be written
					// survives.
					if(files != null) for(File file: files) file.delete() ;
				}
			}

			String urlsha256 = makeToSHA256(url) ;
			if(TextUtils.isEmpty(urlsha256)) {
				logger.w("[HiveIAPImageLoader] writeDiskCache invaild hash string: "+urlsha256) ;
				return ;
			}
			FileOutputStream fos = null ;
			File file = new File(DISK_CACHE_PATH+"/"+urlsha256) ;
			try {
				if(!file.getParentFile().exists()) file.getParentFile().mkdirs() ;
				if(!file.exists()) file.createNewFile() ;
			}catch(Exception e)
			{
				logger.w("[HiveIAPImageLoader] create file failed: "+e.toString()) ;
				return ;
			}
			try {
				fos = new FileOutputStream(file) ;
				fos.write(data) ;
				fos.flush() ;
			}catch(Exception e)
			{
				logger.w("[HiveIAPImageLoader] write file failed: "+e.toString()) ;
			}finally {
				if(fos!= null) {
					try {
						fos.close() ;
					} catch (Exception e) {}
				}
			}
		}
	}

	private void writeMemoryCache(String url, byte[] data) {
		synchronized (HiveImageLoader.this) {
			logger.d("[HiveIAPImageLoader] writeMemoryCache: "+url) ;
			// Passing null data would throw here; writeCache checks for this first.
			memoryCache.put(url, new SoftReference<byte[]>(data)) ;
		}
	}
	
	/**
	 * Gets the byte array of image synchronously in the memory or disk cache.
	 *
	 * @param url
	 * @return the byte array of image if it exist in the memory or disk cache, else null
	 */
	protected byte[] readCache(String url) {
		logger.d("[HiveIAPImageLoader] readCache: "+url) ;
		byte[] result = null ;
		// A null or empty URL returns null without touching either cache.
		if(TextUtils.isEmpty(url))
			return result ;

		result = readMemoryCache(url) ;
		if(result == null) {
			result = readDiskCache(url) ;
		}

		return result ;
	}

	/**
	 * Stores the byte array of the image in the memory and disk cache.
	 *
	 * @param url
	 * @param data
	 */
	protected void writeCache(String url, byte[] data) {
		synchronized (HiveImageLoader.this) {	
			logger.d("[HiveIAPImageLoader] writeCache: "+url) ;
			// Memory is written before disk so readers on other threads can hit the faster cache
			// first.
			if(TextUtils.isEmpty(url) || data == null) return ;

			writeMemoryCache(url, data) ;
			writeDiskCache(url, data) ;
		}
	}

	/**
	 * Gets the byte array of the image at a given URL.
	 * In the worker thread, it first receives the return value of readCache() and then returns it if it exists.
	 * If it does not exist, request a byte array of images to be downloaded from getByteFromUrl().
	 * Otherwise, if the worker fails to receive the byte array of image, it calls to onLoadingFailed().
	 *
	 * @param url the URL of the image
	 * @param listener the HiveImageLoadingListener for HiveImageLoader callbacks
	 */
	public void loadImage(String url, HiveImageLoadingListener listener) {	
		synchronized (HiveImageLoader.this) {
			logger.d("[HiveIAPImageLoader] loadImage: "+url) ;
			if(listener == null) {
				logger.w("[HiveIAPImageLoader] loadImage: "+url+" listener is null") ;
				return ;
			}

			// An empty URL fails at once on the calling thread, not through the handler.
			if(TextUtils.isEmpty(url) == true) {
				logger.w("[HiveIAPImageLoader] loadImage url is empty") ;
				listener.onLoadingFailed(url, "loadImage url is empty") ;
				return ;
			}

			// The handler is tied to the main looper, so listener callbacks always run on the UI
			// thread, whatever thread called this.
			taskQueue.offer(new HiveImageRequestData(new Handler(Looper.getMainLooper()), url, listener)) ;

			doWork();
		}
	}

	/**
	 * Used only as a loop test; the task may be taken by another worker before pollTaskQueue, so
	 * poll can return null.
	 */
	protected HiveImageRequestData peekTaskQueue() {
		synchronized (HiveImageLoader.this) {
			return taskQueue.peek();
		}
	}

	protected HiveImageRequestData pollTaskQueue() {	
		synchronized (HiveImageLoader.this) {
			return taskQueue.poll();
		}
	}

}

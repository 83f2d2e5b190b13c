package com.daldavel.module.hiveiap.helper;

import android.content.Context;

import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Runs queued loads on its own background thread, one at a time, while the shared queue has tasks.
 */
class HiveImageWorker {
	/**
	 * Kept only to tag log lines, so messages from different workers can be told apart.
	 */
	int hashCode;
	private static final Logger logger = LoggerGroup.createLogger("HiveIAP");

	Context context;	
	/**
	 * Guarded by this worker's lock, both when set to busy and when reset to idle from the
	 * background thread.
	 */
	boolean isIdle = true;

	protected HiveImageWorker(Context context) {
		this.context = context;
		hashCode = hashCode();
	}

	/**
	 * Gets the byte array of image synchronously in url
	 *
	 * @param url
	 * @return byte[]
	 * @throws IOException, IllegalArgumentException, Exception
	 */
	private byte[] getByteFromUrl(String url) throws IOException, IllegalArgumentException, Exception {

		URL imgUrl = null;
		byte[] fdata = null;

		try {
			imgUrl = new URL(url) ;
		} catch (MalformedURLException e) {
			logger.w("[HiveIAPImageWorker]("+this.hashCode+") invalid url: "+url) ;
			throw new IllegalArgumentException("[HiveIAPImageWorker]("+this.hashCode+") invalid url: "+url);
		}

		HttpURLConnection conn = null;
		InputStream is = null ;
		ByteArrayOutputStream fos = null ;
		logger.v("[HiveIAPImageLoader] request to "+imgUrl);
		try {
			byte[] buffer = new byte[8096] ;
			int read ;

			fos = new ByteArrayOutputStream();

			conn = (HttpURLConnection) imgUrl.openConnection();

			if (conn instanceof HttpsURLConnection) {
				((HttpsURLConnection)conn).setHostnameVerifier(new HostnameVerifier() {
					@Override
					public boolean verify(String hostname, SSLSession session) {
						logger.d("[HiveIAPImageWorker]("+HiveImageWorker.this.hashCode+") hostname: " +hostname) ;
						logger.d("[HiveIAPImageWorker]("+HiveImageWorker.this.hashCode+") session: " +session.isValid()) ;

						// Keeps the platform default hostname check and also needs the session to
						// be valid.
						return session.isValid() && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
					}
				});
			}
			// Each timeout is 15 seconds; a stalled connect or read ends up as a failure callback.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);

			// getResponseMessage opens the connection; an error status later makes getInputStream
			// throw.
			String msg = conn.getResponseMessage() ;

			logger.i("[HiveIAPImageWorker]("+this.hashCode+") Response Message : " + msg) ;

			is = conn.getInputStream();
			// Reads to end of stream; an empty body gives a zero-length array, which is still
			// reported as success.
			while((read = is.read(buffer)) > 0) {
				fos.write(buffer, 0, read);
			}
			fdata = fos.toByteArray() ; 
			logger.i("[HiveIAPImageWorker]("+this.hashCode+") Response data success") ;
		} catch (Exception e) {
			logger.w("[HiveIAPImageWorker]("+this.hashCode+") getByteFromUrl failed with exception: "+e.toString()) ;
			throw new Exception("[HiveIAPImageWorker]("+this.hashCode+") getByteFromUrl failed with exception: "+e.toString()) ;
		} finally {
			if(is != null) try{is.close();}catch(IOException e){};
			if(fos != null) try{fos.close();}catch(IOException e){};
			if(conn != null) { 
				try {
					conn.disconnect(); 
				} catch (Exception e) {
				}
			}
		}
		return fdata;

	}

	/**
	 * Try to pull out the task one by one from the task queue in the main HiveImageLoader.
	 * If the image is not in the memory or disk cache, it is downloaded with getByteFromUrl()
	 * on another thread and then stored.
	 * When finished to download, this worker should be set to idle state.
	 */
	public void work() {
		synchronized (HiveImageWorker.this) {
			logger.v("[HiveIAPImageWorker]("+this.hashCode+") work!") ;
			// If a thread is already running it will pick up the new task, so none is started.
			if(isIdle == false) {
				logger.d("[HiveIAPImageWorker]("+this.hashCode+") is working") ;
				return;
			}
			// The loader is surely built by now, because workers are only created by its
			// constructor and work is only called from it.
			final HiveImageLoader loader = HiveImageLoader.getInstance(context);
			isIdle = false ;
			logger.d("[HiveIAPImageWorker]("+this.hashCode+") worker state: working") ;
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Runs until the queue is empty; the check and the idle reset hold this
					// worker's lock, so a task queued afterwards makes work start a new thread.
					while(true)
					{ 
						synchronized (HiveImageWorker.this) {
							if(loader.peekTaskQueue() == null) {
								isIdle = true ;
								break ;
							}
						}
						final HiveImageRequestData requestData = loader.pollTaskQueue();
						logger.d("[HiveIAPImageLoader]("+HiveImageWorker.this.hashCode+") pollTaskQueue") ;
						// Another worker may take the last task between peek and poll.
						if(requestData == null) continue ; 
						final byte[] cacheData = loader.readCache(requestData.getUrl());
						if(cacheData != null) {
							logger.d("[HiveIAPImageWorker]("+HiveImageWorker.this.hashCode+") cache data exist: "+requestData.getUrl()) ;
							requestData.getHandler().post(new Runnable() {
								@Override
								public void run() {
									logger.v("[HiveIAPImageWorker]("+HiveImageWorker.this.hashCode+") onLoadingComplete: "+requestData.getUrl()) ;
									requestData.getListener().onLoadingComplete(requestData.getUrl(), cacheData) ;
								}
							});
							continue ;
						} else {
							byte[] data = null ;
							String exception = null ;
							try {
								// Make a request to a given path 
								data = getByteFromUrl(requestData.getUrl()) ;
							}catch(IllegalArgumentException e)
							{
								exception = e.toString() ;
							} catch (IOException e) {
								exception = e.toString() ;
							} catch (Exception e) {
								exception = e.toString() ;
							}
							if(data != null) {
								// Only successful downloads are cached; failures are retried on
								// the next request.
								loader.writeCache(requestData.getUrl(), data);
								final byte[] sendData = data ;
								requestData.getHandler().post(new Runnable() {
									@Override
									public void run() {
										logger.v("[HiveIAPImageWorker]("+HiveImageWorker.this.hashCode+") onLoadingComplete: "+requestData.getUrl()) ;
										requestData.getListener().onLoadingComplete(requestData.getUrl(), sendData) ;
									}
								});
							} else {
								// Failure callbacks pass only the exception text, not the
								// exception.
								final String sendFailReason = exception ;
								requestData.getHandler().post(new Runnable() {
									@Override
									public void run() {
										logger.w("[HiveIAPImageWorker]("+HiveImageWorker.this.hashCode+") onLoadingFailed: "+sendFailReason+", url: "+requestData.getUrl()) ;
										requestData.getListener().onLoadingFailed(requestData.getUrl(), sendFailReason) ;
									}
								});
							}
						}
					}

					logger.d("[HiveIAPImageWorker]("+HiveImageWorker.this.hashCode+") worker state: idle") ;
				}
			}).start();
		}
	}
}

/*
 * Base for social-media integrations: subclasses implement the abstract login, friends and
 * messaging calls, and report each outcome through resultPostSocialMedia or
 * resultPostImageFromUrl. Those two methods route a result one of two ways. When a native
 * reference and a SurfaceViewWrapper are set, they queue a JNI call on the wrapper's event queue;
 * otherwise resultPostSocialMedia calls the Java SocialMediaCallback and resultPostImageFromUrl
 * calls the listener. setCallbackParams supplies the callback, wrapper and reference, so it must
 * run before any result is posted. Static helpers download images or raw bytes, and PropertyUtil
 * keeps key/value settings in one properties file shared by the process.
 */
package com.daldavel.module.socialmedia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.text.TextUtils;

import com.daldavel.module.view.SurfaceViewWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Enumeration;
import java.util.Properties;

public abstract class DefaultMedia {
	/**
	 * Static, so every instance and PropertyUtil share one tag; each constructor overwrites it,
	 * and the last one constructed wins.
	 */
	protected static String LOG_TAG = "SocialMedia";
	protected String SDKVersion = "";
	protected Activity activity = null;
	protected SocialMediaCallback socialMediaCallback;
	protected SurfaceViewWrapper surfaceViewWrapper;
	protected int callbackRef = 0;
	/**
	 * Public and static, so it is one value shared by all instances.
	 */
	public static String postMsg = null;
	protected PropertyUtil propertyUtil = null;
	
	public DefaultMedia(Activity a, String logTag) {
		activity = a;
		LOG_TAG = logTag;
	}
	
	/**
	 * Process-wide singleton; its Properties and File live in static fields. A new instance starts
	 * empty, so loadProperty must be called before getProperty returns stored values.
	 */
	protected static class PropertyUtil {
		
		/**
		 * Read when the singleton is built, so the file name follows whatever LOG_TAG holds at
		 * that moment; later tag changes do not move the file.
		 */
		private final String PROPERTIY_FILE = "/" + DefaultMedia.LOG_TAG + ".properties"; 
		private static PropertyUtil m_propertyUtil = null;
		private static File m_profile = null;
		private static Properties m_pros = null;
		private static Context context = null;
		
		private PropertyUtil() {
	        
	        // Uses the context set by getInstance just before this constructor runs.
	        m_profile = new File(context.getFilesDir().getPath() + PROPERTIY_FILE);
	        LogI("m_profile Path : " + context.getFilesDir().getPath() + PROPERTIY_FILE);
	        
	        m_pros = new Properties();
	        
	        // Creates the directory and an empty file when missing, so the first loadProperty has
	        // something to read; a failure here is only logged.
	        try {
	            if (!m_profile.getParentFile().exists()) {
	                m_profile.getParentFile().mkdir();
	            }
	            
	            if (!m_profile.exists()) {
	            	m_profile.createNewFile();
	            }
	            
	        } catch (Exception e) {
	            e.printStackTrace();
	            LogI("Property File Load Failed -> " + e.getMessage());
	        }

	    }


		/**
		 * Each call replaces the stored context, but the file path is fixed by the first call,
		 * because the instance is created only once.
		 */
		public synchronized static PropertyUtil getInstance(Context context) {
	        PropertyUtil.context = context;

			if (m_propertyUtil == null)
				m_propertyUtil = new PropertyUtil();
			
			return m_propertyUtil;
		}
		
		public String getProperty(String key) {
			return m_pros.getProperty(key);
		}
		
		/**
		 * Changes only the in-memory table; nothing reaches disk until storeProperty.
		 */
		public void setProperty(String key, String value) {
			synchronized(PropertyUtil.this) {
				m_pros.setProperty(key, value);
			}
		}
		
		public Enumeration<Object> keysProperty() {
			return m_pros.keys();
		}
		
		public void clearProperty() { 
			m_pros.clear();
		}
		
		/**
		 * Loads on top of the current entries: keys in the file overwrite matching keys in memory,
		 * and other in-memory keys remain. An IOException leaves the table as it was.
		 */
		public void loadProperty() {
			
			synchronized(PropertyUtil.this) {
				FileInputStream fis = null;
				
				try {
					fis =  new FileInputStream(m_profile);
					m_pros.load(fis);
					
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						
					}
				}	    	
		        

			}

		}
		
		/**
		 * Rewrites the whole file from the in-memory table, so entries removed from memory are
		 * dropped from disk as well.
		 */
		public void storeProperty(String comments) {
			synchronized(PropertyUtil.this) {
				FileOutputStream fos = null;
				
				try {
					fos = new FileOutputStream(m_profile);
					m_pros.store(fos, comments);
					
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}			

			}
		}
		
		public void deleteFile() {
			m_profile.delete();
		}
	}
	
	/**
	 * The native path sends ordinal() to JNI, so reordering or inserting constants changes the
	 * integers native code receives.
	 */
	protected static enum SocialMediaListnerType {
		LOGIN,
		LOGOUT,
		UNREGISTER,
		LOCALUSER,
		FRIENDS,
		SENDMESSAGE,
		GUESTLOGIN,
		OLDUSER,
		POSTSTORY,
		SENDPAYMENTINFO,
		CHECKBANNER,
		SENDLINKMESSAGE,
		ONRESUME,
		ONACTIVITYRESULT
	}
	
	protected abstract boolean initialize(String appName, String appId, String gameAPIKey);
	protected abstract void uninitialize();
	protected abstract String getAccessToken();
	protected abstract void login();
	protected abstract void guestLogin();
	protected abstract void oldUser();
	protected abstract void logout();
	protected abstract void unregister();
	protected abstract void localUser();
	protected abstract void friends();
	/**
	 * These deprecated hooks default to no-ops that return false where a boolean is needed;
	 * subclasses may override them.
	 */
	@Deprecated
	protected boolean clickBanner(String postId) { return false; }
	@Deprecated
	protected void checkBanner() {}
	protected abstract void sendMessage(String access_token, String receiveId, String msg);
	protected abstract void sendLinkMessage(String receiveId, String msg, Bitmap bitmap, byte[] byteData, int frames, int width, int height, String linkUrl, String linkText);
	protected void postStory(Bitmap bitmap, byte[] byteArray, int width, int height, String appName) {}
	protected void onActivityResumed() {}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {}
	
	@Deprecated
	protected boolean canGiveItem() { return false; }
	
	@Deprecated
	protected void sendPaymentInfo(String productId, float price, String currency) {}
	protected void destroy() {}
	
	/**
	 * Every message carries the current shared LOG_TAG prefix, for example "SocialMedia :
	 * getByteFromUrl".
	 */
	protected static void LogI(String msg) {
		StringBuffer strBuf = new StringBuffer();
		strBuf.append(LOG_TAG);
		strBuf.append(" : ");
		strBuf.append(msg);
		SocialMedia.logger.v(strBuf.toString());
	}
	
	/**
	 * Returns null for an empty or null string, for any exception, and when BitmapFactory cannot
	 * decode the stream.
	 */
	protected static Bitmap getDataFromUrl(String s) {
		Bitmap returnValue = null;

		if (!TextUtils.isEmpty(s)) {
			try {
				URL url = new URL(s);
				URLConnection connection = url.openConnection();
				returnValue = BitmapFactory.decodeStream(connection.getInputStream());
			}
			catch (Exception e) {
			}
		}

		return returnValue;
	}
	
	/**
	 * Has no effect in this class.
	 */
	protected void getUserImgFromUrl(final int imgIdx, final String key, final String url, final int _defaultRef, final ImageFromUrlListner listner, final int resizeWidth, final int resizeHeight) {
	}
	
	/**
	 * Returns the full response body, or null if the URL is empty or any step throws.
	 */
	protected byte[] getByteFromUrl(String s) {
		byte[] returnValue = null;
		LogI("getByteFromUrl");

		if ( TextUtils.isEmpty(s) ) {
			LogI("url is Empty");
		}
		else {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buff = new byte[8096];
			InputStream is = null;
			HttpURLConnection httpUrlConnect = null;

			try {				
				URL url = new URL( s );
				httpUrlConnect = (HttpURLConnection)url.openConnection();
				is = httpUrlConnect.getInputStream();
				
				int size = 0;
				// read returns -1 at end of stream, which ends the loop; for example, a 20000-byte
				// body arrives in chunks of at most 8096 bytes.
				while ((size = is.read(buff)) > 0) {
					baos.write(buff, 0, size);
				}
				
				// Assigned only after the whole body has been read, so an exception mid-read
				// discards partial data and the method returns null.
				returnValue = baos.toByteArray();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
				
				if (baos != null) {
					try {
						baos.close();
					} catch (IOException e) {
					}
				}

				if (httpUrlConnect != null) {
					try {
						httpUrlConnect.disconnect();
					} catch (Exception e) {
					}
				}
				
			}
		}
		
		return returnValue;
	}
	
	/**
	 * callbackRef 0 or a missing wrapper selects the Java callback path, and that path needs
	 * socialMediaCallback to be non-null.
	 */
	protected void resultPostSocialMedia(final SocialMediaListnerType type, final int responseCode, final String resultMsg, final Object json, final Object user, final Object token) {
		LogI("resultPostSocialMedia : " +  type + ", status : " + responseCode + ", message : " + resultMsg);
		
		LogI("json : " + (json != null ? json.toString() : null));
		
		if (callbackRef != 0 && surfaceViewWrapper != null) {
			
			surfaceViewWrapper.queueEvent(new Runnable() {
	            public void run() {
	                // Runs later on the wrapper's queue, which is why the parameters are final; a
	                // null message is sent as "" and json as its toString text or null.
	                SocialMedia.jniResultPostSocialMedia(callbackRef, type.ordinal(), responseCode, resultMsg != null ? resultMsg : "", json != null ? json.toString() : null, user, token);
	            }
	        });
			
		} else {
			
			// GUESTLOGIN, OLDUSER, ONRESUME and ONACTIVITYRESULT have no case here, so on this
			// path those results are dropped.
			switch (type) {
			case LOGIN:
				socialMediaCallback.onLogin(responseCode, resultMsg, json, token);
				break;
			case LOGOUT:
				socialMediaCallback.onLogout(responseCode, resultMsg, json, token);
				break;
			case UNREGISTER:
				socialMediaCallback.onUnregister(responseCode, resultMsg, json, token);
				break;
			case LOCALUSER:
				socialMediaCallback.onLocalUser(responseCode, resultMsg, json, user, token);
				break;
			case FRIENDS:
				socialMediaCallback.onFriends(responseCode, resultMsg, json, user, token);
				break;
			case SENDMESSAGE:
				socialMediaCallback.onSendMessage(responseCode, resultMsg, json, token);
				break;
			case POSTSTORY:
				socialMediaCallback.onPostStory(responseCode, resultMsg, json, token);
				break;
			case SENDPAYMENTINFO:
				socialMediaCallback.onSendPaymentInfo(responseCode, resultMsg, json, token);
				break;
			case CHECKBANNER:
				socialMediaCallback.onCheckBanner(responseCode, resultMsg, json, token);
				break;
			case SENDLINKMESSAGE:
				socialMediaCallback.onSendLinkMessage(responseCode, resultMsg, json, token);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * imgIdx picks the output encoding, and a positive resizeWidth and resizeHeight scale the
	 * image first. The native path gets encoded bytes plus size and dimensions; the listener gets
	 * the Bitmap.
	 */
	protected void resultPostImageFromUrl(final int imgIdx, final String key, final byte[] imgData, final int _defaultRef, final ImageFromUrlListner listner, final int resizeWidth, final int resizeHeight) {
		LogI("resultPostImageFromUrl");
		
		if (imgData != null) { 
			byte[] retImgByteData = null;
			int retImgSize = 0;
			int retImgWidth = 0;
			int retImgHeight = 0;
			Bitmap bitmap = null;
			Bitmap resultImg = null;
			
			// decodeByteArray returns null for bytes it cannot decode; that case is reported the
			// same way as a null download.
			bitmap = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
			if (bitmap == null) {
				// Re-enters with null data, so the else branch below reports the failure to the
				// same receiver.
				resultPostImageFromUrl(imgIdx, key, null, _defaultRef, listner, resizeWidth, resizeHeight);
				return;
			}
			
			// Both sizes must be positive; if either is zero or negative, the image keeps its
			// decoded size.
			if (resizeWidth > 0 && resizeHeight > 0) {
				resultImg = Bitmap.createScaledBitmap(bitmap, resizeWidth, resizeHeight, true);
			} else {
				resultImg = bitmap;
			}
			
			// 1: JPEG, 2: PNG, 3: raw RGBA ints, 4: raw pixel copy
			switch (imgIdx)
			{
			case 1:
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				resultImg.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				retImgByteData = baos.toByteArray();
				retImgSize = baos.size();
				retImgWidth = resultImg.getWidth();
				retImgHeight = resultImg.getHeight();
				break;
			case 2:
				ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
				resultImg.compress(Bitmap.CompressFormat.PNG, 100, baos2);
				retImgByteData = baos2.toByteArray();
				retImgSize = baos2.size();
		        retImgWidth = resultImg.getWidth();
		        retImgHeight = resultImg.getHeight();
				break;
			case 3:
				// Redraws into ARGB_8888 so the pixel layout is known whatever config the decoder
				// chose.
				Bitmap bitmap3 = Bitmap.createBitmap(resultImg.getWidth(), resultImg.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas3 = new Canvas(bitmap3);
				canvas3.drawBitmap(resultImg, 0, 0, null);
				// For a 2x2 image without row padding, rowBytes is 8, which gives 16 bytes: one
				// 4-byte int per pixel.
				retImgSize = bitmap3.getRowBytes() * bitmap3.getHeight();
		        retImgWidth = bitmap3.getWidth();
		        retImgHeight = bitmap3.getHeight();
		        
		        ByteBuffer byteBuffer3 = ByteBuffer.allocate(retImgSize);
		        byteBuffer3.order(ByteOrder.BIG_ENDIAN);
				IntBuffer intBuffer = byteBuffer3.asIntBuffer();
				int[] argb = new int[retImgWidth*retImgHeight];
				bitmap3.getPixels(argb, 0, retImgWidth, 0, 0, retImgWidth, retImgHeight);
				// ARGB -> RGBA
		        for (int i=0; i<argb.length; ++i) {
		        	// Rotates alpha from the top byte to the bottom: 0x80FF0000 (alpha 0x80, red
		        	// 0xFF) becomes 0xFF000080, and big-endian order writes the bytes as R, G, B,
		        	// A.
		        	intBuffer.put(((argb[i] << 8) | (argb[i] >>> 24)));
		        }
		        retImgByteData = byteBuffer3.array();
				
				break;
			case 4:
				Bitmap bitmap4 = Bitmap.createBitmap(resultImg.getWidth(), resultImg.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas4 = new Canvas(bitmap4);
				canvas4.drawBitmap(resultImg, 0, 0, null);
				retImgSize = bitmap4.getRowBytes() * bitmap4.getHeight();
		        retImgWidth = bitmap4.getWidth();
		        retImgHeight = bitmap4.getHeight();
		        
		        ByteBuffer byteBuffer4 = ByteBuffer.allocate(retImgSize);
		        // Copies the bitmap's stored pixel memory as it is, without the channel rotation
		        // done in case 3.
		        bitmap4.copyPixelsToBuffer(byteBuffer4);
		        retImgByteData = byteBuffer4.array();
				
				break;
			// For any other imgIdx, the data stays null and the sizes stay 0; both are still
			// posted to native, while a listener still receives the decoded bitmap.
			default:
				break;
			}
		
			
			if (retImgByteData == null) {
				LogI("imgByteData is null");
			}
			
			LogI("imgSize : " + retImgSize);
			LogI("imgWidth : " + retImgWidth);
			LogI("imgHeight : " + retImgHeight);
			
			// This uses _defaultRef rather than callbackRef to choose the native path.
			if (_defaultRef != 0 && surfaceViewWrapper != null) {
				// Copied into finals so the queued Runnable can capture them.
				final byte[] imgByteData = retImgByteData;
				final int imgSize = retImgSize;
				final int imgWidth = retImgWidth;
				final int imgHeight = retImgHeight;
			
				surfaceViewWrapper.queueEvent(new Runnable() {
		            public void run() {
		                SocialMedia.jniResultPostImageFromUrl(key, _defaultRef, imgByteData, imgSize, imgWidth, imgHeight);
		            }
		        });
				
			} else if (listner != null) {
				
				LogI("call listner");
				listner.onImageFromUrl(key, resultImg);
			}

		} else {
			LogI("imgData is null");
			
			if (_defaultRef != 0 && surfaceViewWrapper != null) {
				
				surfaceViewWrapper.queueEvent(new Runnable() {
		            public void run() {
		                SocialMedia.jniResultPostImageFromUrl(key, _defaultRef, null, 0, 0, 0);
		            }
		        });
				
			} else if (listner != null) {
				
				listner.onImageFromUrl(key, null);
			}
		}
	}
	
	/**
	 * A callbackRef of 0 routes later results to the Java callback instead of native code.
	 */
	protected void setCallbackParams(SocialMediaCallback callback, SurfaceViewWrapper surfaceViewWrapperRef, int callbackRef) {
		this.socialMediaCallback = callback;
		this.surfaceViewWrapper = surfaceViewWrapperRef;
		this.callbackRef = callbackRef;
	}
}

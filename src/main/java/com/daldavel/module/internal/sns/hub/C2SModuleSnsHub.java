/*
 * Connects this module's social API to the Peppermint library and to the login-center calls in
 * C2SModuleNetwork. The API covers sign-in, sign-out, friends, user lookup, messages, posts, save
 * data and dialogs. Most *Internal entry points check their C2SModuleArgument and start one of two
 * kinds of work. The first is a Peppermint request, whose callback lands in FnHubCallbackWithJSON,
 * FnHubFacebookCallback, FnHubGoogleplusCallback, FnHubDialogCallback or FnPGSCallbackWithJSON.
 * The second is a worker thread that waits on processNetworkTask. The method returns a
 * C2SModuleError at once, and the real result reaches the completion handler later. Sign-in state
 * lives in the activity's SharedPreferences as three id/token pairs (guest, auth, hub) and in the
 * vid2uid/uid2vid maps, which are written under the vid2uid lock. The progressLogin and
 * progressShow flags turn away a second login or dialog while one is still running.
 */
package com.daldavel.module.internal.sns.hub;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.daldavel.module.C2SModule;
import com.daldavel.module.C2SModuleApi;
import com.daldavel.module.C2SModuleAppInfo;
import com.daldavel.module.C2SModuleArgument;
import com.daldavel.module.C2SModuleCompletionHandler;
import com.daldavel.module.C2SModuleError;
import com.daldavel.module.C2SModuleNetwork;
import com.daldavel.module.C2SModuleNetwork.RequestNetworkCmd;
import com.daldavel.module.C2SModuleNetwork.ResponseGetuidData;
import com.daldavel.module.C2SModuleNetwork.ResponseGetvidData;
import com.daldavel.module.C2SModuleNetwork.ResponseGuestloginData;
import com.daldavel.module.C2SModuleNetwork.ResponseLoginData;
import com.daldavel.module.C2SModuleNetwork.ResponseLogoutData;
import com.daldavel.module.C2SModuleNetwork.ResponsePreloginData;
import com.daldavel.module.C2SModuleNetwork.ResponseUpdateData;
import com.daldavel.module.C2SModuleSns;
import com.daldavel.module.activeuser.ActiveUser;
import com.daldavel.module.internal.sns.hub.C2SModuleSnsHubDialog.OnFinishListener;
import com.daldavel.module.manager.ModuleManager;
import com.daldavel.peppermint.Peppermint;
import com.daldavel.peppermint.PeppermintCallback;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class C2SModuleSnsHub extends C2SModuleSns {
	
	/**
	 * Keys into the activity's private preferences (getPreferences(0)), in three pairs: auth vid
	 * and auth session token, guest vid and guest session token, hub uid and hub session token.
	 * The login flows below move the device between these pairs. A successful login-center login
	 * or update removes the guest pair and writes the auth pair. A guest login removes the auth
	 * pair and writes the guest pair. TryAuthLogout removes all six.
	 */
	private static final String LAST_AUTH_SESSION_TOKEN = "awdaskjfllasjfafs";
	private static final String LAST_AUTH_VID = "awdaskfjdsalkkl";
	private static final String LAST_GUEST_VID = "adjlkefjlsdf";
	private static final String LAST_GUEST_SESSION_TOKEN = "adjsdaflkefjlsdf";
	/**
	 * The hub pair is written by the "guest/create", "guest/bind" and "auth" responses.
	 * TryAuthLogin, UpdateUser and the "select" and "customSelect" login flows read it.
	 */
	private static final String LAST_HUB_UID = "awdaskjjksasfsiojlf";
	private static final String LAST_HUB_SESSION_TOKEN = "awdaskjflsdfjkjvcc";

	/**
	 * Built once in the constructor and reused afterwards. Hub requests, social-service requests,
	 * dialogs, auth, guest binding and logout all go through it. Their callbacks come back into
	 * this class through the Fn* dispatchers.
	 */
	private Peppermint libPeppermint = null;
	/**
	 * LoginInternal sets this, and while it is set a second login gets OperationPending. The
	 * login, guest, auth, update and bind paths clear it when they report a result. The user and
	 * message lookups also clear it when the login center gives no response.
	 */
	private boolean progressLogin = false;
	/**
	 * Guards ShowInternal the same way. It is cleared when showDialog fails to start or when
	 * FnHubDialogCallback runs.
	 */
	private boolean progressShow = false;
	
	public C2SModuleSnsHub() {
		super();

		// Uses the activity that weakActivity holds at construction time. Later calls keep using
		// this instance, even if weakActivity later refers to another activity.
		libPeppermint = new Peppermint(weakActivity.get());
	}
	
	//------------------------------------------------------------------------------------------------------------
	// Activity life cycle
	//------------------------------------------------------------------------------------------------------------
	
	public void onStartInternal() {
		
	}
	
	public void onRestartInternal() {

	}
	
	public void onResumeInternal() {
		
	}
	
	public void onNewIntentInternal(Intent intent) {
		
	}
	
	public void onPauseInternal() {
		
	}
	
	public void onStopInternal() {
		
	}
	
	public void onDestroyInternal() {
		
	}

	public void onWindowFocusChangedInternal(boolean hasFocus) {
		
	}
	
	/**
	 * Passes every activity result on to Peppermint without filtering; the only check is that the
	 * instance exists.
	 */
	public void onActivityResultInternal(int requestCode, int resultCode, Intent data) {
		if (null != libPeppermint) {
			libPeppermint.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Permission results are forwarded only while Peppermint reports an open dialog
		// (getDialog() is non-null). Otherwise they are dropped.
		if (null != libPeppermint && null != libPeppermint.getDialog()) {
			libPeppermint.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	/**
	 * Initializes Peppermint, then decides whether the device is already in the prelogin state.
	 * The server type is 0 by default, 1 when ModuleManager reports the sandbox server, and 2 when
	 * useStaging is set. Sandbox is checked first, so sandbox with useStaging still gives 1. Every
	 * outcome reaches the handler through runOnUiThread, and success carries an empty
	 * C2SModuleError.
	 */
	public void Initialize(final C2SModuleArgument arg, final C2SModuleSnsInitCompletionHandler completionHandler) {
		String appId = C2SModuleAppInfo.getInstance().getAppId();
		int serverType = 0;
		boolean isStaging = arg.getBoolean("useStaging");
		
		if( ModuleManager.getInstance().getServerState() == ModuleManager.SERVER_STATE.SANDBOX_SERVER ){
			serverType = 1;
		}else if(isStaging){
			serverType = 2;
		}
		
		//----------------------------------------------------------------------------
		// prelogin API
		//----------------------------------------------------------------------------
		final int result = libPeppermint.initializeEx(appId, serverType);

		// initializeEx returns 0 on success. Any other value is reported as FailInitialization
		// with that number in the message, and no prelogin is tried.
		if (0 == result) {
			JSONObject obj = new JSONObject();
			String appID = C2SModuleAppInfo.getInstance().getAppId();
			String deviceID = ActiveUser.getDID();

			try {
				obj.put("appid", appID);
				obj.put("did", deviceID);
			} catch (JSONException e) {
				e.printStackTrace();
				
				weakActivity.get().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						C2SModuleError error = new C2SModuleError("logincenter prelogin error(prelogin sendData JSONException)", C2SModuleError.Code.FailConvertToJsonFormat);
						completionHandler.onComplete(error);
					}
				});
				return;
			}

			SharedPreferences pref = weakActivity.get().getPreferences(0);
			// This boolean caches the last prelogin authorization result. When it is true, the
			// network prelogin is skipped and only autoLoginType is worked out again from the
			// stored tokens.
			boolean isAuthorized = pref.getBoolean("akfiekslfkeifjalgr", false);
			String guestToken = pref.getString(LAST_GUEST_SESSION_TOKEN, null);
			String authToken = pref.getString(LAST_AUTH_SESSION_TOKEN, null);

			if (isAuthorized) {
				// The already 'prelogin' state.
				social.isAuthorized = true;

				// A stored guest session token wins over a stored auth session token. For example,
				// with both tokens present the type is "guest". Here isAuthorized was just set to
				// true, so the last branch always gives "authorized".
				if (!TextUtils.isEmpty(guestToken)) {
					social.autoLoginType = "guest";
				}
				else if (!TextUtils.isEmpty(authToken)) {
					social.autoLoginType = "platform";
				}
				else {
					social.autoLoginType = social.isAuthorized ? "authorized" : "";
				}

				weakActivity.get().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						C2SModuleError error = new C2SModuleError();
						completionHandler.onComplete(error);
					}
				});
			}
			else {
				// The prelogin request runs on its own thread because processNetworkTask returns
				// its response directly to the caller, which waits for it.
				final JSONObject sendData = obj;

				Thread preloginThread = new Thread( new Runnable() {
					public void run() {
						// PrelogIn
						Object obj = C2SModuleNetwork.processNetworkTask(weakActivity.get(), RequestNetworkCmd.LoginCenter_preLogin, sendData);
						// A null result means the login center gave no response. It is reported as
						// FailOperation on the UI thread.
						if (null == obj) {
							weakActivity.get().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									C2SModuleError error = new C2SModuleError("logincenter prelogin error(response nothing)", C2SModuleError.Code.FailOperation);
									completionHandler.onComplete(error);
								}
							});
						}
						else {
							ResponsePreloginData data = (ResponsePreloginData)obj;
							
							switch (data.errno) {
							case 0:
								{
									String vid = data.vid;
									String platform = data.platform;
									String uid = data.uid;

									// The device counts as authorized only when vid, platform and
									// uid are all non-empty. The result is saved under the cached
									// flag, so the next Initialize can skip this request when it
									// is true.
									social.isAuthorized = !TextUtils.isEmpty(vid) && !TextUtils.isEmpty(platform) && !TextUtils.isEmpty(uid);
									
									SharedPreferences pref = weakActivity.get().getPreferences(0);
									String guestToken = pref.getString(LAST_GUEST_SESSION_TOKEN, null);
									String authToken = pref.getString(LAST_AUTH_SESSION_TOKEN, null);

									SharedPreferences.Editor editor = pref.edit();
									editor.putBoolean("akfiekslfkeifjalgr", social.isAuthorized);
									editor.commit();

									// Same guest-then-platform order as the cached path. Here
									// isAuthorized may be false, which gives an empty
									// autoLoginType when neither token is stored.
									if (!TextUtils.isEmpty(guestToken)) {
										social.autoLoginType = "guest";
									}
									else if (!TextUtils.isEmpty(authToken)) {
										social.autoLoginType = "platform";
									}
									else {
										social.autoLoginType = social.isAuthorized ? "authorized" : "";
									}

									weakActivity.get().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											C2SModuleError error = new C2SModuleError();
											completionHandler.onComplete(error);
										}
									});
								}
							break;

							default:
								// Any non-zero errno is reported as FailOperation with the errno
								// in the message. The cached flag is left as it was, because only
								// case 0 writes it.
								final C2SModuleError error = new C2SModuleError("logincenter prelogin error(" + data.errno + ")", C2SModuleError.Code.FailOperation);
								weakActivity.get().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										completionHandler.onComplete(error);
									}
								});

								break;
							}
						}
					}
				});

				preloginThread.start();
			}
		}
		else {
			weakActivity.get().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					C2SModuleError error = new C2SModuleError("initialize error(" + result + ")", C2SModuleError.Code.FailInitialization);
			    	completionHandler.onComplete(error);
				}
			});		    	
		}
	}

	//------------------------------------------------------------------------------------------------------------
	// Manage facebook, google plus etc.
	//------------------------------------------------------------------------------------------------------------

	protected C2SModuleError ConnectInternal(final C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
		C2SModuleError error;
		
		// Only service "googleplus" starts a request. Any other service, including null, returns
		// an empty error and never touches the handler. The googleplus reply goes to
		// FnHubGoogleplusCallback.
		String service = arg.getString("service");
		
		if ("googleplus".equals(service)) {
			error = new C2SModuleError();
			
			libPeppermint.socialRequest("googleplus", "social/connect", null, new PeppermintCallback() {
				@Override
				public void run(JSONObject json) {
					FnHubGoogleplusCallback(json, completionHandler);
				}
			});
		}
		else {
			error = new C2SModuleError();
		}
		
		return error;
	}
	
	//------------------------------------------------------------------------------------------------------------
	// Manage user information
	//------------------------------------------------------------------------------------------------------------
	
	protected C2SModuleError FriendsInternal(final C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
		C2SModuleError error;
		
		String service = arg.getString("service");
		String type = arg.getString("type");

		// A null service selects the hub's own friend and invitation requests. A non-null service
		// goes to the social-service branch below.
		if (null == service) {
			String apiStr;
			JSONObject sendData = null;
			
			// type picks the request path: null or "all" gives "friends", "other" and "game" give
			// their sub-paths, "getInvitations" gives "message/get_invitations", and anything else
			// is InvalidArg. FnHubCallbackWithJSON has a branch for each of these type strings.
			if (null == type || "all".equals(type)) {
				apiStr = "friends";
			}
			else if ("other".equals(type)) {
				apiStr = "friends/other";
			}
			else if ("game".equals(type)) {
				apiStr = "friends/game";
			}
			else if ("getInvitations".equals(type)) {
				int limit = arg.getInteger("limit");
				
				// A non-positive limit becomes 50. For example, limit -3 sends {"limit":50}.
				if (limit <= 0) {
					limit = 50;
				}
				
				sendData = new JSONObject();
				try {
					sendData.put("limit", limit);
				} catch (JSONException e) {
					e.printStackTrace();
					error = new C2SModuleError("get_invitation error(JSONException)", C2SModuleError.Code.FailConvertToJsonFormat);
					return error;
				}
				
				apiStr = "message/get_invitations";
			}
			else {
				error = new C2SModuleError("invalid type", C2SModuleError.Code.InvalidArg);
				return error;
			}
			
			int requestID = libPeppermint.asyncRequest(apiStr, sendData, new PeppermintCallback() {
				@Override
				public void run(JSONObject json) {
					FnHubCallbackWithJSON(json, completionHandler);
				}
			});
			
			// A negative request id means asyncRequest could not start, and the error is returned
			// at once. Otherwise the empty error is returned and the handler is left to the
			// callback.
			if (requestID < 0) {
				error = new C2SModuleError("friends error(" + requestID + ")", C2SModuleError.Code.FailOperation);
			}
			else {
				error = new C2SModuleError();
			}
		}
		else {
			// Only "facebook", "googleplus" and "sinaweibo" are handled. Any other service returns
			// an empty error without completing the handler. The API-level check applies only to
			// "facebook".
			if ("facebook".equals(service) || "googleplus".equals(service) || "sinaweibo".equals(service)) {
				if ("facebook".equals(service)) {
					int version = Build.VERSION.SDK_INT;
					if (version < 15) {
						// In 4.0.4 below version it does not support ICS MR1.
						error = new C2SModuleError("Not Supported API.", C2SModuleError.Code.NotSupported);
						return error;
					}
				}

				if ("receivedInvite".equals(type)) {
					int limit = arg.getInteger("limit");
					
					// Unlike the hub invitation request, a non-positive limit here becomes 1. For
					// example, limit 0 sends {"limit":1}.
					if (limit <= 0) {
						limit = 1;
					}
					
					JSONObject sendData = new JSONObject();
					try {
						sendData.put("limit", limit);
					} catch (JSONException e) {
						e.printStackTrace();
						error = new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
						return error;
					}

					int requestID = libPeppermint.socialRequest(service, "social/received_invite", sendData, new PeppermintCallback() {
						@Override
						public void run(JSONObject json) {
							FnHubFacebookCallback(json, completionHandler);
						}
					});

					if (requestID < 0) {
						error = new C2SModuleError("received invite error(" + requestID + ")", C2SModuleError.Code.FailOperation);
					}
					else {
						error = new C2SModuleError();
					}
				}
				else if ("friendsList".equals(type)) {
					// The token request always names service "facebook" and the "friends"
					// permission, even when service is "googleplus" or "sinaweibo". The
					// "social/request_user_token" callback then forwards the reply to the hub
					// "friends/facebook" request.
					JSONObject sendData = new JSONObject();
					JSONArray requestPermissionArray = new JSONArray();

					try {
						requestPermissionArray.put("friends");
						sendData.put("service", "facebook");
						sendData.put("requestPermission", requestPermissionArray);
					} catch (JSONException e) {
						e.printStackTrace();
						error = new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
						return error;
					}
					
					int requestID = libPeppermint.socialRequest(service, "social/request_user_token", sendData, new PeppermintCallback() {
						@Override
						public void run(JSONObject json) {
							FnHubFacebookCallback(json, completionHandler);
						}
					});
					
					if (requestID < 0) {
						error = new C2SModuleError("facebook get friends list error(" + requestID + ")", C2SModuleError.Code.FailOperation);
					}
					else {
						error = new C2SModuleError();
					}
				}
				else {			
					// Any other type, including null, asks for the invitation list. The callback
					// reshapes that list into "game" and "other" entries.
					int requestID = libPeppermint.socialRequest(service, "social/request_invitation_list", null, new PeppermintCallback() {
						@Override
						public void run(JSONObject json) {
							FnHubFacebookCallback(json, completionHandler);
						}						
					});
					
					if (requestID < 0) {
						error = new C2SModuleError("friends error(" + requestID + ")", C2SModuleError.Code.FailOperation);
					}
					else {
						error = new C2SModuleError();
					}
				}
			}
			else {
				error = new C2SModuleError();
			}
		}
		
		return error;
	}
	
	protected C2SModuleError UserInternal(final C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
		C2SModuleError error;
		
		// Order of inputs: vid wins over facebookId, which wins over type "facebook" and then
		// "message". With none of these, the notification request runs.
		Object vidValue = arg.getObject("vid");
		Object facebookIdValue = arg.getObject("facebookId");
		String type = arg.getString("type");

		JSONArray vidArray = new JSONArray();
		// vid may be an Object[] of strings or a single value. A non-string array element throws
		// ClassCastException, which is reported at once as InvalidArg before any request is made.
		if (null != vidValue) {
			if (vidValue instanceof Object[]) {
				Object[] vidObject = null;
				
				try {
					vidObject = (Object[])vidValue;
					
					for (Object vid : vidObject) {
						vidArray.put((String)vid);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					error = new C2SModuleError("InvalidArg Exception", C2SModuleError.Code.InvalidArg);
					return error;
				}
			}
			else {
				try {
					vidArray.put(vidValue);
				}
				catch (Exception e) {
					e.printStackTrace();
					error = new C2SModuleError("InvalidArg Exception", C2SModuleError.Code.InvalidArg);
					return error;
				}
			}
			
			JSONObject sendData = new JSONObject();
			// Credentials come from the auth pair and fall back to the guest pair when either auth
			// value is empty. The same fallback appears in MessageInternal, in the friends
			// branches of FnHubCallbackWithJSON and in TryAuthLogout.
			SharedPreferences pref = weakActivity.get().getPreferences(0);
			String vid = pref.getString(LAST_AUTH_VID, null);
			String sessionToken = pref.getString(LAST_AUTH_SESSION_TOKEN, null);

			if (TextUtils.isEmpty(vid) || TextUtils.isEmpty(sessionToken)) {
				vid = pref.getString(LAST_GUEST_VID, null);
				sessionToken = pref.getString(LAST_GUEST_SESSION_TOKEN, null);
			}

			try {
				sendData.put("appid", C2SModuleAppInfo.getInstance().getAppId());
				sendData.put("did", ActiveUser.getDID());
				sendData.put("vid", vid);
				sendData.put("sessionkey", sessionToken);
				sendData.put("platform", "hub");
				sendData.put("vid_list", vidArray);
			} catch (JSONException e) {
				e.printStackTrace();
				error = new C2SModuleError("logincenter user error(user sendData JSONException)", C2SModuleError.Code.FailConvertToJsonFormat);
				return error;
			}

			final JSONObject sendDataTemp = sendData;

			// The uid lookup runs on a worker thread. Results from this thread go to
			// C2SModuleCompletionHandlerList.Run with the caller's arg, not through runOnUiThread.
			Thread getvidThread = new Thread( new Runnable() {
				public void run() {
					Object obj = C2SModuleNetwork.processNetworkTask(weakActivity.get(), RequestNetworkCmd.LoginCenter_GetUid, sendDataTemp);

					if (null == obj) {
						// getUid
						progressLogin = false;
						C2SModuleError error = new C2SModuleError("logincenter user error(response nothing)", C2SModuleError.Code.FailOperation);
				    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, arg, error);
					}
					else {
						ResponseGetuidData data = (ResponseGetuidData)obj;
						
						switch (data.errno) {
						case 0:
							JSONArray uidArray = data.uid_list;
							C2SModuleError error;
							
							// The login center must return one uid for each vid sent. If the
							// lengths differ, the result is Unknown and no user request follows,
							// because uids are matched to vids by position.
							if (vidArray.length() != uidArray.length()) {
								// Unknwon error.
								error = new C2SModuleError("logincenter user error(unknown error)", C2SModuleError.Code.Unknown);
						    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, arg, error);
								break;
							}

							// Both maps are written together inside the vid2uid lock, pairing the
							// i-th uid with the i-th vid. A missing element falls back to "0".
							synchronized (vid2uid) {
								for (int i = 0; i < uidArray.length(); i++) {
									String uid = uidArray.optString(i, "0");
									String vid = vidArray.optString(i, "0");
									
									uid2vid.put(uid, vid);
									vid2uid.put(vid, uid);
								}
							}

							// Several uids use the batched "users" request, and one uid uses
							// "user/<uid>". For example, uid_list ["17"] requests "user/17". An
							// empty list also reaches the single-user path, where optString(0) is
							// empty, so it fails as "not exist uid".
							if (uidArray.length() > 1) {
								JSONObject sendData = new JSONObject();
								try {
									sendData.put("uid_list", uidArray);
								} catch (JSONException e) {
									e.printStackTrace();
									
									error = new C2SModuleError("logincenter user error(JSONException)", C2SModuleError.Code.FailConvertToJsonFormat);
							    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, arg, error);
							    	
									return;
								}
								
								int requestID = libPeppermint.asyncRequest("users", sendData, new PeppermintCallback() {
									@Override
									public void run(JSONObject json) {
										FnHubCallbackWithJSON(json, completionHandler);
									}
								});

								if (requestID < 0) {
									error = new C2SModuleError("user asyncRequest error(" + requestID + ")", C2SModuleError.Code.FailOperation);
							    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, arg, error);
								}
							}
							else {
								String api = null;
								String uid = uidArray.optString(0);

								if (TextUtils.isEmpty(uid)) {
									error = new C2SModuleError("logincenter user error(not exist uid)", C2SModuleError.Code.Fail);
							    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, arg, error);
							    	
									return;
								}
								
								api = "user/" + uid;

								int requestID = libPeppermint.asyncRequest(api, null, new PeppermintCallback() {
									@Override
									public void run(JSONObject json) {
										FnHubCallbackWithJSON(json, completionHandler);
									}	
								});
								
								if (requestID < 0) {
									error = new C2SModuleError("user asyncRequest error(" + requestID + ")", C2SModuleError.Code.FailOperation);
							    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, arg, error);
								}
							}

							break;

						default:
							error = new C2SModuleError("logincenter user error(" + data.errno + ")", C2SModuleError.Code.Unknown);
					    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, arg, error);
							break;
						}
					}
				}
			});

			getvidThread.start();
			
			
			// The empty error only means the lookup thread has started. The real result reaches
			// the handler later, from the thread or from the user-request callback.
			error = new C2SModuleError();
		}
		else if (null != facebookIdValue) {
			int version = Build.VERSION.SDK_INT;
			
			if (version < 15) {
				// In 4.0.4 below version it does not support ICS MR1.
				error = new C2SModuleError("Not Supported API.", C2SModuleError.Code.NotSupported);
				return error;
			}
			
			JSONObject sendData = new JSONObject();

			try {
				// facebookIdValue is sent unchanged as user_id, so the JSON layer decides which
				// value types are accepted.
				sendData.put("user_id", facebookIdValue);
			} catch (JSONException e) {
				e.printStackTrace();
				error = new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
				return error;
			}

			int requestID = libPeppermint.socialRequest("facebook", "social/user_profile_image", sendData, new PeppermintCallback() {
				@Override
				public void run(JSONObject json) {
					FnHubFacebookCallback(json, completionHandler);
				}
			});

			if (requestID < 0) {
				error = new C2SModuleError("user profile image error(" + requestID + ")", C2SModuleError.Code.FailOperation);
			}
			else {
				error = new C2SModuleError();
			}
		}
		else if ("facebook".equals(type)) {
			int version = Build.VERSION.SDK_INT;
			
			if (version < 15) {
				// In 4.0.4 below version it does not support ICS MR1.
				error = new C2SModuleError("Not Supported API.", C2SModuleError.Code.NotSupported);
				return error;
			}
			
			int requestID = libPeppermint.socialRequest("facebook", "social/request_user_profile", null, new PeppermintCallback() {
				@Override
				public void run(JSONObject json) {
					FnHubFacebookCallback(json, completionHandler);
				}
			});
			
			if (requestID < 0) {
				error = new C2SModuleError("user profile image error(" + requestID + ")", C2SModuleError.Code.FailOperation);
			}
			else {
				error = new C2SModuleError();
			}
		}
		else if ("message".equals(type)) {
			// type "message" asks only for the unread notification count. The "message/noticount"
			// branch of FnHubCallbackWithJSON turns it into messageCount.
			int requestID = libPeppermint.asyncRequest("message/noticount", null, new PeppermintCallback() { 
				@Override
				public void run(JSONObject json) {
					FnHubCallbackWithJSON(json, completionHandler);
				}
			});
			
			if (requestID < 0) {
				error = new C2SModuleError("notification error(" + requestID + ")", C2SModuleError.Code.FailOperation);
			}
			else {
				error = new C2SModuleError();
			}
		}
		else {
			// Default: the notification request. Its callback stores the three counts and then
			// chains to "user/me", whose result carries them.
			int requestID = libPeppermint.asyncRequest("user/me/notifications", null, new PeppermintCallback() {
				@Override
				public void run(JSONObject json) {
					FnHubCallbackWithJSON(json, completionHandler);
				}
			});
			
			if (requestID < 0) {
				error = new C2SModuleError("user error(" + requestID + ")", C2SModuleError.Code.FailOperation);
			}
			else {
				error = new C2SModuleError();
			}
		}

		return error;
	}
	
	//------------------------------------------------------------------------------------------------------------
	// Send message
	//------------------------------------------------------------------------------------------------------------
	
	protected C2SModuleError MessageInternal(final C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
		C2SModuleError error;
		
		final Object vidValue = arg.getObject("vid");
		final Object uidValue = arg.getObject("uid");
		final String fbAccoutId = arg.getString("facebookId");
		final String gpAccoutId = arg.getString("googleplusId");
		final String sincaweiboAccoutId = arg.getString("sinaweiboId");
		final String service = arg.getString("service");
		final String type = arg.getString("type");
		final boolean invite = arg.getBoolean("invite");
		final boolean hiveMsgLinkShare = arg.getBoolean("linkShare");
		final String hiveMsgLinkUrl = arg.getString("linkShareURL");

		// With neither vid nor uid, the message goes through a social service. With either one, it
		// goes to the hub's "message/write" on a worker thread, after vids are turned into uids.
		if (null == vidValue && null == uidValue) {
			// message write by Facebook, Google plus and Sinaweibo.
			if (null != fbAccoutId || null != gpAccoutId || null != sincaweiboAccoutId) {
				// At most one of the three account ids may be set. For example, facebookId
				// together with googleplusId counts 2 and is rejected as InvalidArg before message
				// is checked.
				int cnt = 0;

				if (null != fbAccoutId) {
					cnt++;
				}
				if (null != gpAccoutId) {
					cnt++;
				}
				if (null != sincaweiboAccoutId) {
					cnt++;
				}

				if (1 < cnt) {
					error = new C2SModuleError("service detection", C2SModuleError.Code.InvalidArg);
					return error;
				}

				String message = arg.getString("message");
				if (null == message) {
					error = new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
					return error;
				}

				JSONObject sendData = new JSONObject();
				String snsService = null;
				String accountId = null;

				if (null != fbAccoutId) {
					int version = Build.VERSION.SDK_INT;
					if (version < 15) {
						// In 4.0.4 below version it does not support ICS MR1.
						error = new C2SModuleError("Not Supported API.", C2SModuleError.Code.NotSupported);
						return error;
					}

					snsService = "facebook";
					accountId = fbAccoutId;
				}
				// Google plus
				else if (null != gpAccoutId) {
					snsService = "googleplus";
					accountId = gpAccoutId;
				}
				// Sinaweibo
				else if (null != sincaweiboAccoutId) {
					snsService = "sinaweibo";
					accountId = sincaweiboAccoutId;
				}

				// If array object, count ','and make string.
				if (((Object)accountId) instanceof Object[]) {
					// An Object[] account id is joined with commas. For example, {"a","b","c"}
					// becomes "a,b,c": the first element gets no leading comma, and inputCnt marks
					// that it has been written. A plain string is sent as it is.
					Object[] accountArray = (Object[])(Object)accountId;
					accountId = "";
					int inputCnt = 0;

					for (Object id : accountArray) {
						if (0 != inputCnt) {
							accountId += ",";
						}
						accountId += id;
						
						if (0 == inputCnt) {
							inputCnt = 1;
						}
					}
				}

				try {
					sendData.put("message", message);
					sendData.put("to", accountId);
				} catch (JSONException e) {
					e.printStackTrace();
					error = new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
					return error;
				}

				int requestID = libPeppermint.socialRequest(snsService, "social/send_app_invitation", sendData, new PeppermintCallback() {
					@Override
					public void run(JSONObject json) {
						FnHubFacebookCallback(json, completionHandler);
					}
				});
				
				if (requestID < 0) {
					error = new C2SModuleError("message write error(" + requestID + ")", C2SModuleError.Code.FailOperation);
				}
				else {
					error = new C2SModuleError();
				}
			}
			// Facebook invite dialog.
			else {
				// With no account id, only service "facebook" with type "inviteDialog" and a
				// non-null message is accepted. The checks run in that order, so a wrong service
				// is reported before the API level or the type.
				if (!"facebook".equals(service)) {
					error = new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
					return error;
				}

				int version = Build.VERSION.SDK_INT;
				if (version < 15) {
					// In 4.0.4 below version it does not support ICS MR1.
					error = new C2SModuleError("Not Supported API.", C2SModuleError.Code.NotSupported);
					return error;
				}

				// Check type
				if (!"inviteDialog".equals(type)) {
		        	error = new C2SModuleError("invalid argument (service:facebook)", C2SModuleError.Code.InvalidArg);
					return error;
		        }

				String message = arg.getString("message");
				if (null == message) {
		        	error = new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
					return error;
				}

				JSONObject sendData = new JSONObject();
				try {
					sendData.put("message", message);
				} catch (JSONException e) {
					e.printStackTrace();
					error = new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
					return error;
				}

				int requestID = libPeppermint.socialRequest("facebook", "social/invite_dialog", sendData, new PeppermintCallback() {
					@Override
					public void run(JSONObject json) {
						FnHubFacebookCallback(json, completionHandler);
					}
				});

				if (requestID < 0) {
					error = new C2SModuleError("invite dialog call error(" + requestID + ")", C2SModuleError.Code.FailOperation);
				}
				else {
					error = new C2SModuleError();
				}
			}
		}
		else {
			final String message = arg.getString("message");
			
			if (null != vidValue && null != uidValue) {
				// Only the case where both vid and uid equal "0" is rejected. One "0" next to a
				// real id passes the check.
				if (vidValue.equals("0") && uidValue.equals("0")) {
			        error = new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
			        return error;
				}
			}
			
			if (null == message) {
		        error = new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
		        return error;
			}
			
			// Check linkShare, linkShareURL option.
			if (hiveMsgLinkShare && TextUtils.isEmpty(hiveMsgLinkUrl)) {
				error = new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
				return error;
			}
			
			Thread getUidThread = new Thread(new Runnable() {
				public void run() {		
					JSONObject sendData = new JSONObject();

					ArrayList<String> uidTable = new ArrayList<String>();

					try {
						if (hiveMsgLinkShare && !invite) {
							sendData.put("text", message + "\n<a href='c2shub://openbrowser?url=" + hiveMsgLinkUrl + "'>" + hiveMsgLinkUrl + "</a>");
						}
						else {
							sendData.put("text", message);
						}

						JSONArray vidArray = new JSONArray();
						// Vids go to the login center only when vid is given. Uids passed directly
						// skip the lookup and are appended afterwards.
						if (null != vidValue) {
							if (vidValue instanceof Object[]) {
								Object[] vidObject = null;
								try {
									vidObject = (Object[])vidValue;
									
									for (Object vid : vidObject) {
										vidArray.put((String)vid);
									}
								}
								catch (Exception e) {
									e.printStackTrace();
									C2SModuleError error = new C2SModuleError("logincenter message error(InvalidArg Exception 1)", C2SModuleError.Code.InvalidArg);
							    	// Errors raised on this thread complete the handler with a
							    	// null argument, whereas UserInternal passes the caller's arg
							    	// back.
							    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
									return;
								}			
							}
							else {
								try {
									vidArray.put(vidValue);
								}
								catch (Exception e) {
									e.printStackTrace();
									C2SModuleError error = new C2SModuleError("logincenter message error(InvalidArg Exception 2)", C2SModuleError.Code.InvalidArg);
							    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
									return;
								}
							}

							JSONObject getUidData = new JSONObject();
							SharedPreferences pref = weakActivity.get().getPreferences(0);
							String vid = pref.getString(LAST_AUTH_VID, null);
							String sessionToken = pref.getString(LAST_AUTH_SESSION_TOKEN, null);

							if (TextUtils.isEmpty(vid) || TextUtils.isEmpty(sessionToken)) {
								vid = pref.getString(LAST_GUEST_VID, null);
								sessionToken = pref.getString(LAST_GUEST_SESSION_TOKEN, null);
							}

							try {
								getUidData.put("appid", C2SModuleAppInfo.getInstance().getAppId());
								getUidData.put("did", ActiveUser.getDID());
								getUidData.put("vid", vid);
								getUidData.put("sessionkey", sessionToken);
								getUidData.put("platform", "hub");
								getUidData.put("vid_list", vidArray);
							} catch (JSONException e) {
								e.printStackTrace();
								C2SModuleError error = new C2SModuleError("logincenter message error(sendData JSONException)", C2SModuleError.Code.FailConvertToJsonFormat);
						    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
								return;
							}

							Object obj = C2SModuleNetwork.processNetworkTask(weakActivity.get(), RequestNetworkCmd.LoginCenter_GetUid, getUidData);

							if (null == obj) {
								// getUid
								progressLogin = false;
								C2SModuleError error = new C2SModuleError("logincenter message error(response nothing)", C2SModuleError.Code.FailOperation);
						    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
								return;
							}

							ResponseGetuidData data = (ResponseGetuidData)obj;

							switch (data.errno) {
							case 0:
								JSONArray uidArray = data.uid_list;
								
								if (vidArray.length() != uidArray.length()) {
									C2SModuleError error = new C2SModuleError("logincenter message error(unknown error)", C2SModuleError.Code.Unknown);
							    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
									return;
								}
								
								synchronized (vid2uid) {
									for (int i = 0; i < uidArray.length(); i++) {
										// Unlike UserInternal, uids are read here as integers and
										// turned back into strings. For example, 123 becomes
										// "123", and a value that is not a number is stored as
										// "0".
										String uid = String.valueOf(uidArray.optInt(i, 0));
										String v = vidArray.optString(i, "0");

										uid2vid.put(uid, v);
										vid2uid.put(v, uid);
									}
								}
								break;

							default:
								C2SModuleError error = new C2SModuleError("logincenter message error(" + data.errno + ")", C2SModuleError.Code.Unknown);
						    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
								return;
							}
						}
						
						// uidTable first takes the mapped uid for each requested vid from vid2uid,
						// then the uids given directly. A null or empty single vid or uid is
						// skipped by TextUtils.isEmpty.
						if (vidValue instanceof Object[]) {
							synchronized (vid2uid) {
								Object[] vid = (Object[])vidValue;
								
								for (Object v : vid) {
									uidTable.add(vid2uid.get(v));
								}
							}
						}
						else {
							if (!TextUtils.isEmpty((String)vidValue)) {
								uidTable.add(vid2uid.get(vidValue));
							}
						}
						
						if (uidValue instanceof Object[]) {
							Object[] uid = (Object[])uidValue;
							
							for (Object v : uid) {
								uidTable.add((String)v);
							}
						}
						else {
							if (!TextUtils.isEmpty((String)uidValue)) {
								uidTable.add((String)uidValue);
							}
						}

						// An empty recipient list is rejected as InvalidArg before any message is
						// sent.
						if (null == uidTable || uidTable.size() <= 0) {
							C2SModuleError error = new C2SModuleError("logincenter message error(InvalidArg Exception 3)", C2SModuleError.Code.InvalidArg);
					    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
							return;
						}

						String uidStr = "";
						int inputCnt = 0;

						// A single entry is sent as it is. Several entries are joined with commas,
						// leaving out empty or null ones. For example, ["5", null, "9"] gives
						// "5,9".
						if (1 == uidTable.size()) {
							uidStr = uidTable.get(0);
						}
						else {
							for (String str : uidTable) {
								if (!TextUtils.isEmpty(str)) {
									if (0 != inputCnt) {
										uidStr += ",";
									}
									uidStr += str;

									if (0 == inputCnt) {
										inputCnt = 1;
									}
								}
							}
						}

						sendData.put("uid", uidStr);
						
						String imageURL = arg.getString("imageURL");
						if (!TextUtils.isEmpty(imageURL)) {
							sendData.put("picture", imageURL);
						}

						String thumbnailURL = arg.getString("thumbnailURL");
						if (!TextUtils.isEmpty(thumbnailURL)) {
							sendData.put("thumbnail", thumbnailURL);
						}
						
						// push and invite are copied from usePush and invite. The response goes to
						// the "message/write" branch, which maps the comma-separated uids back to
						// vids.
						sendData.put("push", arg.getBoolean("usePush"));
						sendData.put("invite", arg.getBoolean("invite"));

						int requestID = libPeppermint.asyncRequest("message/write", sendData, new PeppermintCallback() {
							@Override
							public void run(JSONObject json) {
								FnHubCallbackWithJSON(json, completionHandler);
							}
						});

						if (requestID < 0) {
							C2SModuleError error = new C2SModuleError("message write error(" + requestID + ")", C2SModuleError.Code.FailOperation);
					    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
						}
					}
					catch (JSONException e) {
						e.printStackTrace();
						
						C2SModuleError error = new C2SModuleError("logincenter message error(JSONException)", C2SModuleError.Code.FailConvertToJsonFormat);
				    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
						return;
					}
				}
			});

			getUidThread.start();

			error = new C2SModuleError();
		}

		return error;
	}
	
	//------------------------------------------------------------------------------------------------------------
	// Register
	//------------------------------------------------------------------------------------------------------------
	
	protected C2SModuleError LoginInternal(final C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
		C2SModuleError error;

		// Only one login runs at a time. A call made while progressLogin is set gets
		// OperationPending and starts nothing. The flag is set before the type is even read.
		if (progressLogin) {
			error = new C2SModuleError("login proceed", C2SModuleError.Code.OperationPending);
		}
		else {
			progressLogin = true;
			String type = arg.getString("type");
			
			// type selects the flow. "guest" logs in through the login center. "select" and
			// "customSelect" finish a pending vid choice through UpdateUser. Anything else starts
			// hub authentication through TryHubLogin.
			if ("guest".equals(type)) {
				final JSONObject sendData = new JSONObject();
				SharedPreferences pref = weakActivity.get().getPreferences(0);
				String vid = pref.getString(LAST_AUTH_VID, null);

				// A stored auth vid makes guest login fail with NeedLogin. The handler is
				// completed and the same error is also returned, so callers see the error twice.
				if (!TextUtils.isEmpty(vid)) {
					progressLogin = false;
					final C2SModuleArgument returnArg = new C2SModuleArgument();
					returnArg.put("type", "guest");
					error = new C2SModuleError("logincenter error(need auth login)", C2SModuleError.Code.NeedLogin);
			    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg, error);
					return error;
				}
				
				try {
					vid = pref.getString(LAST_GUEST_VID, null);
					String sessionToken = pref.getString(LAST_GUEST_SESSION_TOKEN, null);
					
					sendData.put("appid", C2SModuleAppInfo.getInstance().getAppId());
					sendData.put("did", ActiveUser.getDID());
					sendData.put("country", ModuleManager.getDatas(weakActivity.get()).getCountry());
					sendData.put("language", ModuleManager.getDatas(weakActivity.get()).getLanguage());

					// The earlier guest vid and session key are sent only when present. A first
					// guest login therefore sends only app id, device id, country and language.
					if(!TextUtils.isEmpty(vid))
						sendData.put("vid", vid);

					if(!TextUtils.isEmpty(sessionToken))
						sendData.put("sessionkey", sessionToken);
				} catch (JSONException e) {
					e.printStackTrace();
					progressLogin = false;
					final C2SModuleArgument returnArg = new C2SModuleArgument();
					returnArg.put("type", "guest");
					error = new C2SModuleError("logincenter error(guestlogin sendData JSONException)", C2SModuleError.Code.FailOperation);
			    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg, error);
					return error;
				}
				
				Thread guestLoginThread = new Thread( new Runnable() {
					public void run() {
						Object obj = C2SModuleNetwork.processNetworkTask(weakActivity.get(), RequestNetworkCmd.LoginCenter_GuestLogin, sendData);

						if (null == obj) {
							// guestLogin
							progressLogin = false;
							final C2SModuleArgument returnArg = new C2SModuleArgument();
							returnArg.put("type", "guest");
							C2SModuleError error = new C2SModuleError("logincenter error(guestlogin response nothing)", C2SModuleError.Code.FailOperation);
					    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg, error);
						}
						else {
							ResponseGuestloginData data = (ResponseGuestloginData)obj;

							SharedPreferences pref = weakActivity.get().getPreferences(0);

							switch (data.errno) {
							case 0:
								// Writes the inherited sessionToken field. The success branch then
								// removes the auth pair and replaces the guest pair, so later
								// credential lookups fall back to the guest pair.
								sessionToken = data.sessionkey;

								SharedPreferences.Editor editor = pref.edit();
								editor.remove(LAST_AUTH_VID);
								editor.remove(LAST_AUTH_SESSION_TOKEN);
								editor.putString(LAST_GUEST_VID, data.vid);
								editor.putString(LAST_GUEST_SESSION_TOKEN, sessionToken);
								editor.commit();
								
								// The delegate gets SnsSession with the new token on the UI
								// thread. This is separate from the completion handler, which runs
								// from the worker thread below.
								weakActivity.get().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										C2SModuleArgument arg = new C2SModuleArgument();
										arg.put("sessionToken", sessionToken);

										delegate.C2SModuleResult(C2SModuleApi.SnsSession, arg, null);
									}
								});
								
								progressLogin = false;
								C2SModuleArgument returnArg = new C2SModuleArgument();
								returnArg.put("type", "guest");
								returnArg.put("vid", data.vid);
								returnArg.put("sessionToken", sessionToken);
								C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg, null);
								break;

							case 10:
								// errno 10 removes only the stored guest session token. The guest
								// vid stays, so the next guest login sends the vid without a
								// session key.
								SharedPreferences.Editor editor2 = pref.edit();
								editor2.remove(LAST_GUEST_SESSION_TOKEN);
								editor2.commit();
								
								progressLogin = false;
								final C2SModuleArgument returnArg2 = new C2SModuleArgument();
								returnArg2.put("type", "guest");
								C2SModuleError error2 = new C2SModuleError("logincenter error(guestlogin " + data.error + ")", C2SModuleError.Code.FailOperation);
						    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg2, error2);
								break;

							// For 2000 the block dialog is shown. block_action 2 reports back when
							// the dialog is finished, any other block action reports at once.
							case 2000:
								if (1 == data.block_action) {
									weakActivity.get().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											C2SModuleSnsHubDialog dialog = new C2SModuleSnsHubDialog(weakActivity.get(), data);
											dialog.show();
										}
									});
								}
								else if(2 == data.block_action ) {
									weakActivity.get().runOnUiThread( new Runnable() {
										@Override
										public void run() {
											C2SModuleSnsHubDialog dialog = new C2SModuleSnsHubDialog(weakActivity.get(), data);
											dialog.setOnFinishListener(new OnFinishListener() {
												@Override
												public void onFinish() {
													progressLogin = false;
													final C2SModuleArgument returnArg = new C2SModuleArgument();
													returnArg.put("type", "guest");
													C2SModuleError error = new C2SModuleError("logincenter error(guestlogin " + data.error + ")", C2SModuleError.Code.FailOperation);
											    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg, error);
												}
											});
											dialog.show();
										}
									});
								}
								if (2 != data.block_action) {
									progressLogin = false;
									final C2SModuleArgument returnArg4 = new C2SModuleArgument();
									returnArg4.put("type", "guest");
									C2SModuleError error4 = new C2SModuleError("logincenter error(guestlogin " + data.error + ")", C2SModuleError.Code.FailOperation);
									C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg4, error4);
								}
								break;

							default:
								// Other errno values are reported as FailOperation with data.error
								// in the message rather than the errno.
								progressLogin = false;
								final C2SModuleArgument returnArg3 = new C2SModuleArgument();
								returnArg3.put("type", "guest");
								C2SModuleError error3 = new C2SModuleError("logincenter error(guestlogin " + data.error + ")", C2SModuleError.Code.FailOperation);
						    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg3, error3);
								break;
							}
						}
					}
				});
				
				guestLoginThread.start();
			}
			else if ("select".equals(type)) {
				SharedPreferences pref = weakActivity.get().getPreferences(0);
				
				// "select" needs all four stored values: hub uid and token plus guest vid and
				// token. If any one is empty the result is InvalidArg, returned without completing
				// the handler.
				String uid = pref.getString(LAST_HUB_UID, null);
				String hubToken = pref.getString(LAST_HUB_SESSION_TOKEN, null);
				String vid = pref.getString(LAST_GUEST_VID, null);
				String sessionToken = pref.getString(LAST_GUEST_SESSION_TOKEN, null);
				
				if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(hubToken) || TextUtils.isEmpty(vid) || TextUtils.isEmpty(sessionToken)) {
					progressLogin = false;
					error = new C2SModuleError("invalid arg", C2SModuleError.Code.InvalidArg);
					return error;
				}
				
				// First fetches "user/<hub uid>", because its id is sent as userid inside
				// official_account in the post body below.
				String api = "user/" + uid;
				
				int requestId = libPeppermint.asyncRequest(api, null, new PeppermintCallback() {
					@Override
					public void run(JSONObject json) {
						// A missing error_code is read as -1, so a malformed reply is treated as
						// failure. A non-zero code is reported to the caller and clears
						// progressLogin.
						int code = json.optInt("error_code", -1);
						if (0 == code) {
							usedVid_userid = json.optString("id");
							PostWebView webview = new PostWebView(weakActivity.get(), new IPostWebView() {
								@Override
								public void onWebViewFinish(String result) {
									// An empty webview result means no vid was chosen. The hub
									// pair is removed, Peppermint logs out, and UpdateUser reports
									// InvalidArg and clears progressLogin. A non-empty result is
									// the chosen vid, stored as "select" before UpdateUser runs.
									if (TextUtils.isEmpty(result)) {
										SharedPreferences pref = weakActivity.get().getPreferences(0);
										SharedPreferences.Editor editor = pref.edit();
										editor.remove(LAST_HUB_UID);
										editor.remove(LAST_HUB_SESSION_TOKEN);
										editor.commit();
										
										// The logout callback does nothing, so the result reported
										// through UpdateUser does not wait for or depend on it.
										libPeppermint.logout(new PeppermintCallback() {
											@Override
											public void run(JSONObject json) {
											}
										});
										
										C2SModuleError error = new C2SModuleError("webView select error(select : " + result + ")", C2SModuleError.Code.InvalidArg);
										UpdateUser(arg, error, completionHandler);
									}
									else {
										arg.put("select", result);
										UpdateUser(arg, null, completionHandler);
									}
								}
							});
							
							JSONObject jsonObject = new JSONObject();
							
							try {
								// currentVidData and usedVidData must be C2SModuleArgument values.
								// A missing or wrongly typed one throws and is reported as
								// FailConvertToJsonFormat with progressLogin cleared.
								C2SModuleArgument guestDataArg = (C2SModuleArgument)arg.getObject("currentVidData");
								JSONObject guestVidData = guestDataArg.toJSONObject();
								
								C2SModuleArgument usedDataArg = (C2SModuleArgument)arg.getObject("usedVidData");
								JSONObject usedVidData = usedDataArg.toJSONObject();

								// A null from toJSONObject is turned into a JSONException so that
								// it shares the catch below.
								if (null == guestVidData || null == usedVidData) {
									throw new JSONException("Vid data is null");
								}
								
								jsonObject.put("appid", C2SModuleAppInfo.getInstance().getAppId());
								jsonObject.put("guest_account", guestVidData);
								usedVidData.put("userid", usedVid_userid);
								jsonObject.put("official_account", usedVidData);
							}
							catch (Exception e) {
								progressLogin = false;
								C2SModuleError error = new C2SModuleError("invalid post data", C2SModuleError.Code.FailConvertToJsonFormat);
								C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
								return;
							}
							
							String post = jsonObject.toString();
							// selectUrl is set in TryAuthLogin when the login center returns no
							// session key. The post body sends both the guest and the already-used
							// vid data.
							webview.launchView(selectUrl, post);
						}
						else {
							progressLogin = false;
							C2SModuleError error = new C2SModuleError("select user error(" + code + ")", C2SModuleError.Code.FailOperation);
							C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
						}
					}
				});
				
				// If the user request cannot start, the handler is completed and the same error is
				// returned.
				if (requestId < 0) {
					progressLogin = false;
					error = new C2SModuleError("select user/me error(" + requestId + ")", C2SModuleError.Code.FailOperation);
			    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
					return error;
				}
			}
			else if ("customSelect".equals(type)) {
				SharedPreferences pref = weakActivity.get().getPreferences(0);
				
				String uid = pref.getString(LAST_HUB_UID, null);
				String hubToken = pref.getString(LAST_HUB_SESSION_TOKEN, null);
				String vid = pref.getString(LAST_GUEST_VID, null);
				String sessionToken = pref.getString(LAST_GUEST_SESSION_TOKEN, null);
				
				if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(hubToken) || TextUtils.isEmpty(vid) || TextUtils.isEmpty(sessionToken)) {
					progressLogin = false;
					error = new C2SModuleError("invalid arg", C2SModuleError.Code.InvalidArg);
					return error;
				}
				
				// "customSelect" skips the webview: the caller supplies the vid directly as
				// selectVid, and an empty one is InvalidArg.
				String selectVid = arg.getString("selectVid");
				
				if (TextUtils.isEmpty(selectVid)) {
					progressLogin = false;
					error = new C2SModuleError("invalid arg", C2SModuleError.Code.InvalidArg);
					return error;
				}
				
				arg.put("select", selectVid);
				UpdateUser(arg, null, completionHandler);
			}
			else {
				// TryHubLogin clears progressLogin itself when auth cannot start, and its error is
				// returned here unchanged.
				return TryHubLogin(null, completionHandler);
			}
			
			// The "guest", "select" and "customSelect" flows return an empty error here; their
			// real outcome reaches the handler later.
			error = new C2SModuleError();
		}
		
		return error;
	}
	
	protected C2SModuleError LogoutInternal(final C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
		C2SModuleError error;

		// Service "facebook" logs out of that social service only. Stored hub and login-center
		// state is left alone, and the reply goes to FnHubFacebookCallback.
		String service = arg.getString("service");

		// facebook logout
		if ("facebook".equals(service)) {
			libPeppermint.socialRequest("facebook", "social/logout", null, new PeppermintCallback() {
				@Override
				public void run(JSONObject json) {
					FnHubFacebookCallback(json, completionHandler);
				}
			});
		}
		// hub logout
		else {
			int requestID = libPeppermint.logout(new PeppermintCallback() {
				@Override
				public void run(JSONObject json) {
					FnHubCallbackWithJSON(json, completionHandler);
				}
			});

			// If Peppermint's logout cannot start, the login-center logout runs at once. Otherwise
			// it runs from the "logout" branch of FnHubCallbackWithJSON. Either way TryAuthLogout
			// clears all six stored keys.
			if (requestID < 0) {
				TryAuthLogout(arg, completionHandler);
			}
			else {
				error = new C2SModuleError();
				return error;
			}
		}

		error = new C2SModuleError();
		return error;
	}
	
	protected C2SModuleError PGSLoginProcInternal(final C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
		C2SModuleError error;

		// The callback passes the caller's arg to FnPGSCallbackWithJSON, which writes isPGSLogin
		// and the player fields into that same argument.
		int result = libPeppermint.pgsLoginProc(new PeppermintCallback() {
			@Override
			public void run(JSONObject json) {
				FnPGSCallbackWithJSON(arg, json, completionHandler);
			}
		});

		if (result < 0) {
			error = new C2SModuleError("PGSLoginProc error(" + result + ")", C2SModuleError.Code.FailOperation);
		}
		else {
			error = new C2SModuleError();
		}
		
		return error;
	}

	//------------------------------------------------------------------------------------------------------------
	// Post
	//------------------------------------------------------------------------------------------------------------
	
	protected C2SModuleError PostInternal(final C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
		C2SModuleError error;
		
		String message = arg.getString("message");
		
		if (null == message) {
			error = new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
			return error;
		}
		
		String service = arg.getString("service");
		
		// Facebook or Sinaweibo
		if ("facebook".equals(service) || "sinaweibo".equals(service)) {
			String title = arg.getString("title");
			String image = arg.getString("image");
			String appLinkURL = arg.getString("appLinkURL");
			if (null == title || null == image || null == appLinkURL) {
				error = new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
				return error;
			}
		}

		if ("facebook".equals(arg.getString("service"))) {
			int version = Build.VERSION.SDK_INT;
			
			if (version < 15) {
				// In 4.0.4 below version it does not support ICS MR1.
				error = new C2SModuleError("Not Supported API.", C2SModuleError.Code.NotSupported);
				return error;
			}
		}
		
		// image may be a Bitmap (compressed to PNG, which is lossless, so quality 0 loses
		// nothing), a byte[], or a string that is already base64. Any other type is InvalidArg.
		Object value = arg.getObject("image");
		String imageBase64 = null;

		if (null != value) {
			// if bitmap
			if (value instanceof Bitmap) {
				Bitmap bitmap = (Bitmap)value;
				
		        ByteArrayOutputStream stream = new ByteArrayOutputStream();
		        bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
		        imageBase64 = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
			}
			// if is byte array
			else if (value instanceof byte[]) {
				imageBase64 = Base64.encodeToString((byte[])value, Base64.DEFAULT);
			}
			// if is base64 data
			else if (value instanceof String) {
				imageBase64 = (String)value;
			}
			else {
				error = new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
				return error;
			}
		}

		if (null != imageBase64) {
			// In this local, image exists, so make JSON, get image URL, and call internal post API.
			JSONObject json = new JSONObject();

			try {
				json.put("image", imageBase64);
			} catch (JSONException e) {
				e.printStackTrace();
				error = new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
				return error;
			}

			// The parameter object carries the original arg and handler to the upload callback.
			// That callback copies arg without image, adds the returned img_url as imageURL, and
			// calls PostInternalNext.
			C2SModuleSnsImageUploadParameter param = new C2SModuleSnsImageUploadParameter();
			param.arg = arg;
			param.completionHandler = completionHandler;
			
			int requestID = libPeppermint.asyncRequest("upload/image_with_json", json, new PeppermintCallback() {
				@Override
				public void run(JSONObject json) {
					FnHubCallbackWithJSON(json, param);
				}
			});

			if (requestID < 0) {
				error = new C2SModuleError("post error(" + requestID + ")", C2SModuleError.Code.FailOperation);
			}
			else {
				error = new C2SModuleError();
			}
		}
		else {
			// In this local, image not exists, so call internal post API.
			error = PostInternalNext(arg, completionHandler);
		}

		return error;
	}
	
	//------------------------------------------------------------------------------------------------------------
	// Game data function
	//------------------------------------------------------------------------------------------------------------
	
	protected C2SModuleError SaveDataInternal(final C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
		C2SModuleError error;

		String data = arg.getString("data");
		String hash = arg.getString("hash");

		// Both data and hash are required. The "savedata/upload" branch completes the handler with
		// a null argument and only the error, if there is one.
		if (null != data && null != hash) {
			JSONObject parameter = new JSONObject();
			try {
				parameter.put("data", data);
				parameter.put("hash", hash);
			} catch (JSONException e) {
				e.printStackTrace();
				error = new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
				return error;
			}

			int requestID = libPeppermint.asyncRequest("savedata/upload", parameter, new PeppermintCallback() {
				@Override
				public void run(JSONObject json) {
					FnHubCallbackWithJSON(json, completionHandler);
				}
			});

			if (requestID < 0) {
				error = new C2SModuleError("save data error(" + requestID + ")", C2SModuleError.Code.FailOperation);
			}
			else {
				error = new C2SModuleError();
			}
		}
		else {
			error = new C2SModuleError("invalid arg", C2SModuleError.Code.InvalidArg);
		}

		return error;
	}
	
	protected C2SModuleError LoadDataInternal(final C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
		C2SModuleError error;

		// The "savedata/download" branch turns retry_required into OperationPending and returns a
		// missing data or hash as an empty string.
		int requestID = libPeppermint.asyncRequest("savedata/download", null, new PeppermintCallback() {
			@Override
			public void run(JSONObject json) {
				FnHubCallbackWithJSON(json, completionHandler);
			}
		});

		if (requestID < 0) {
			error = new C2SModuleError("load data error(" + requestID + ")", C2SModuleError.Code.FailOperation);
		}
		else {
			error = new C2SModuleError();
		}

		return error;
	}

	@Override
	protected C2SModuleError SessionInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) {
		C2SModuleError error;
		
		String service = arg.getString("service");

		// For "facebook" the service is asked whether it is authorized. Otherwise the in-memory
		// sessionToken, set by the login flows and cleared by TryAuthLogout, decides the result.
		if ("facebook".equals(service)) {
			int version = Build.VERSION.SDK_INT;
			
			if (version < 15) {
				// In 4.0.4 below version it does not support ICS MR1.
				error = new C2SModuleError("Not Supported API.", C2SModuleError.Code.NotSupported);
				return error;
			}

			libPeppermint.socialRequest("facebook", "social/is_authorized", null, new PeppermintCallback() {
				@Override
				public void run(JSONObject json) {
					FnHubFacebookCallback(json, completionHandler);
				}
			});
		}
		else if (null == sessionToken) {
			error = new C2SModuleError("session token is missing", C2SModuleError.Code.NeedLogin);
			return error;
		}
		else {
			C2SModuleArgument arg2 = new C2SModuleArgument();
			arg2.put("sessionToken", sessionToken);
			
			// Completes the handler before this method returns, with the token as sessionToken.
			C2SModuleCompletionHandlerList.Run(completionHandler, arg2, null);
		}

		error = new C2SModuleError();

		return error;
	}

	@Override
	protected C2SModuleError ShowInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) {
		C2SModuleError error;

		String type = arg.getString("type");
		String uid = arg.getString("uid");

		// type is required. "message" with a non-empty uid becomes a view path; for example, uid
		// 42 gives "message/view/42".
		if (null == type) {
			error = new C2SModuleError("invalid type", C2SModuleError.Code.InvalidArg);
			return error;
		}

		if (progressShow) {
			error = new C2SModuleError("show proceed", C2SModuleError.Code.OperationPending);
			return error;
		}
		else {
			if ("message".equals(type) && !TextUtils.isEmpty(uid)) {
				type = "message/view/" + uid;
			}

			// Set before the call, cleared here if showDialog fails to start, and otherwise
			// cleared in FnHubDialogCallback.
			progressShow = true;
			
			int requestID = libPeppermint.showDialog(type, new PeppermintCallback() {
				@Override
				public void run(JSONObject json) {
					FnHubDialogCallback(json, completionHandler);
				}
			});
			
			if (requestID < 0) {
				progressShow = false;
				error = new C2SModuleError("show dialog error(" + requestID + ")", C2SModuleError.Code.FailOperation);
			}
			else {
				error = new C2SModuleError();
			}
		}

		return error;
	}
	
	@Override
	protected C2SModuleError UnregisterInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) {
		C2SModuleError error = new C2SModuleError("deprecated", C2SModuleError.Code.NotSupported);
		return error;
	}
	
	//------------------------------------------------------------------------------------------------------------
	// Static function
	//------------------------------------------------------------------------------------------------------------
	
	public static String getGuestVidKey() {
		// Exposes the guest preference keys so that other code can read the same entries this
		// class writes.
		return LAST_GUEST_VID;
	}
	
	public static String getGuestVidSessionKey() {
		return LAST_GUEST_SESSION_TOKEN;
	}

	//------------------------------------------------------------------------------------------------------------
	// Network response
	//------------------------------------------------------------------------------------------------------------

	private void FnHubCallbackWithJSON(JSONObject json, Object param) {
		// Handles every hub response on its "type" field. param is a completion handler for most
		// types, a C2SModuleSnsImageUploadParameter for "upload/image_with_json" and an init
		// handler for "device/registered".
		LogE(json.toString());
		
		C2SModuleArgument arg = null;
		C2SModuleError error = null;
		
		try {
			arg = new C2SModuleArgument(json);
		} catch (JSONException e) {
			e.printStackTrace();
			C2SModuleError.Code errcode = C2SModuleError.Code.InvalidJsonFormat;
			error = new C2SModuleError("JSONException", errcode);
		}

		String type = arg.getString("type");
		int error_code = arg.getInteger("error_code");

		// Any non-zero error_code becomes FailOperation with the code in the message. Most
		// branches check this error before reading the payload.
		if (0 != error_code) {
			error = new C2SModuleError("hub error(" + error_code + ")", C2SModuleError.Code.FailOperation);
		}

		// create guest account
		if ("guest/create".equals(type)) {
			final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;

			if (null != error) {
				progressLogin = false;
				C2SModuleArgument returnArg = new C2SModuleArgument();
				returnArg.put("type", "guest");
		    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg, error);
				return;
			}

			final String guest_uid = arg.getString("guest_uid");
			
			SharedPreferences pref = weakActivity.get().getPreferences(0);
			SharedPreferences.Editor editor;
			editor = pref.edit();
			editor.putString(LAST_HUB_UID, guest_uid);
			editor.commit();

			JSONObject sendData = new JSONObject();
			try {
				sendData.put("guest_uid", guest_uid);
			} catch (JSONException e1) {
				e1.printStackTrace();
				progressLogin = false;
				final C2SModuleArgument returnArg = new C2SModuleArgument();
				returnArg.put("type", "guest");
				error = new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
		    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg, error);
				return;
			}
			
			int requestID = libPeppermint.asyncRequest("guest/auth", sendData, new PeppermintCallback() {
				public void run(JSONObject json) {
					FnHubCallbackWithJSON(json, param);
				}
			});
			
			if (requestID < 0) {
				progressLogin = false;
				error = new C2SModuleError("fail guest auth", C2SModuleError.Code.FailOperation);
				final C2SModuleArgument returnArg = new C2SModuleArgument();
				returnArg.put("type", "guest");
		    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg, error);
			}
		}
		// guest auth
		else if ("guest/auth".equals(type)) {
			final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;
			progressLogin = false;

			if (null != error) {
				final C2SModuleArgument returnArg = new C2SModuleArgument();
				returnArg.put("type", "guest");
		    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg, error);
				return;
			}

			// When is_auth is false, the handler still gets the stored hub uid as vid, but
			// together with an Unknown error.
			boolean is_auth = arg.getBoolean("is_auth");

			if (!is_auth) {
				error = new C2SModuleError("is auth:false", C2SModuleError.Code.Unknown);
			}

			SharedPreferences pref = weakActivity.get().getPreferences(0);
			String uid = pref.getString(LAST_HUB_UID, null);
			
			final C2SModuleArgument returnArg = new C2SModuleArgument();
			returnArg.put("type", "guest");
			returnArg.put("vid", uid);
	    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg, error);
		}
		// authLogin
		else if ("auth".equals(type)) {
			final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;
			progressLogin = false;

			// If have error, remove sessionToken, vid and return.
			if (null != error) {
				SharedPreferences pref = weakActivity.get().getPreferences(0);
				SharedPreferences.Editor editor;

				editor = pref.edit();
				editor.remove(LAST_HUB_SESSION_TOKEN);
				editor.remove(LAST_HUB_UID);
				editor.remove(LAST_AUTH_SESSION_TOKEN);
				editor.remove(LAST_AUTH_VID);
				editor.commit();
				
		    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
				return;
			}

			// On success the hub session key and uid are saved, then TryAuthLogin exchanges them
			// with the login center with isRetry false.
			String sessionToken = arg.getString("sessionkey");
			String uid = arg.getString("uid");

			SharedPreferences pref = weakActivity.get().getPreferences(0);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(LAST_HUB_SESSION_TOKEN, sessionToken);
			editor.putString(LAST_HUB_UID, uid);
			editor.commit();
			
			TryAuthLogin(completionHandler, false);
		}
		// user information
		else if ("user/me/notifications".equals(type)) {
			final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;
			
			if (null != error) {
		    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
				return;
			}
			
			// The counts are kept in fields and attached only to the "user/me" result that this
			// request leads to.
			newMessageCount = arg.getInteger("new_messages");
			newFriendCount = arg.getInteger("new_friend_count");
			newRequestCount = arg.getInteger("new_friend_request");
			
			int requestID = libPeppermint.asyncRequest("user/me", null, new PeppermintCallback() {
				@Override
				public void run(JSONObject json) {
					FnHubCallbackWithJSON(json, completionHandler);
				}
			});
			
			if (requestID < 0) {
				error = new C2SModuleError("user error(" + requestID + ")", C2SModuleError.Code.FailOperation);
		    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
			}
		}
		else if ("user/me".equals(type) || "users".equals(type) || "user".equals(type) || type.startsWith("user/")) {
			final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;
			
			if (null != error) {
		    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
				return;
			}
			
			// A user_list means a batched reply. Without one, the response itself is a single
			// user.
			Object[] userList = (Object[])arg.getObject("user_list");
			
			C2SModuleArgument returnArg = new C2SModuleArgument();
			
			// Each listed user is converted and given its vid from uid2vid. Users whose uid has no
			// vid in the map are not copied into the list.
			synchronized (vid2uid) {
				if (null != userList) {
					Object[] returnList = new Object[userList.length];
					int cnt = 0;
					
					for (int i = 0; i < userList.length; ++i) {
						C2SModuleArgument pickArg = (C2SModuleArgument)userList[i];
						pickArg = ConvertUserInfoToDictionary(pickArg);
						String vid = uid2vid.get(pickArg.get("uid"));
						
						if (TextUtils.isEmpty(vid)) {
							continue;
						}
						
						pickArg.put("vid", vid);
						returnList[i - cnt] = pickArg;
					}
					
					returnArg.put("list", returnList);
				}
				else {
					Object[] returnList = new Object[1];

					C2SModuleArgument pickArg = ConvertUserInfoToDictionary(arg);
					
					if ("user/me".equals(type)) {
						pickArg.put("newMessageCount", newMessageCount);
						pickArg.put("newFriendCount", newFriendCount);
						pickArg.put("newRequestCount", newRequestCount);
					}
					
					pickArg.put("vid", uid2vid.get(pickArg.get("uid")));
					returnList[0] = pickArg;

					returnArg.put("list", returnList);
				}
			}
		
	    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg, error);
		}
		else if ("friends".equals(type) || "friends/other".equals(type) || "friends/game".equals(type)) {
			final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;

			// On error the handler still gets empty arrays for the lists the type asked for. For
			// example, "friends" gives empty "game" and "other".
			if (null != error) {
				C2SModuleArgument returnArg = new C2SModuleArgument();
				
				if ("friends".equals(type)) {
					returnArg.put("game", new Object[0]);
					returnArg.put("other", new Object[0]);
				}
				else if ("friends/other".equals(type)) {
					returnArg.put("other", new Object[0]);
				}
				else {
					returnArg.put("game", new Object[0]);
				}

		    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg, error);
				return;
			}
			
			// Friend uids are collected in friend_list order and sent to the login center, which
			// must return vids in the same order.
			final JSONArray uidArray = new JSONArray();
			
			Object[] friends = (Object[])arg.getObject("friend_list");
			
			for (Object o : friends) {
				C2SModuleArgument friendArg = (C2SModuleArgument)o;
				String uid = friendArg.getString("uid");
				uidArray.put(uid);
			}

			JSONObject sendData = new JSONObject();
			
			SharedPreferences pref = weakActivity.get().getPreferences(0);			
			String vid = pref.getString(LAST_AUTH_VID, null);
			String sessionToken = pref.getString(LAST_AUTH_SESSION_TOKEN, null);

			if (TextUtils.isEmpty(vid) || TextUtils.isEmpty(sessionToken)) {
				vid = pref.getString(LAST_GUEST_VID, null);
				sessionToken = pref.getString(LAST_GUEST_SESSION_TOKEN, null);
			}

			try {
				sendData.put("appid", C2SModuleAppInfo.getInstance().getAppId());
				sendData.put("did", ActiveUser.getDID());
				sendData.put("vid", vid);
				sendData.put("sessionkey", sessionToken);
				sendData.put("platform", "hub");
				sendData.put("uid_list", uidArray);
			} catch (JSONException e) {
				e.printStackTrace();
				C2SModuleError errcode = new C2SModuleError("logincenter friends error(friends sendData JSONException)", C2SModuleError.Code.FailConvertToJsonFormat);
				C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, arg, errcode);
				return;
			}

			final JSONObject sendDataTemp = sendData;
			final C2SModuleArgument argTemp = arg;

			Thread getvidThread = new Thread( new Runnable() {
				public void run() {
					Object obj = C2SModuleNetwork.processNetworkTask(weakActivity.get(), RequestNetworkCmd.LoginCenter_GetVid, sendDataTemp);
					
					if (null == obj) {
						// getVid
						progressLogin = false;
						C2SModuleError error = new C2SModuleError("logincenter UpdateUser error(response nothing)", C2SModuleError.Code.FailOperation);
				    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
					}
					else {
						ResponseGetvidData data = (ResponseGetvidData)obj;
						
						switch (data.errno) {
						case 0:
							// includeGame and includeOther follow the type: "friends/game" sets
							// one, "friends/other" the other, and "friends" sets both.
							boolean includeOther = "friends/other".equals(type);
							boolean includeGame = "friends/game".equals(type);
							if ("friends".equals(type)) {
								includeOther = true;
								includeGame = true;
							}
							
							LinkedList<C2SModuleArgument> gameList = new LinkedList<C2SModuleArgument>();
							LinkedList<C2SModuleArgument> otherList = new LinkedList<C2SModuleArgument>();
							JSONArray vidArray = data.vid_list;
							C2SModuleError error;
							
							if (uidArray.length() != vidArray.length()) {
								// Unknwon error.
								error = new C2SModuleError("logincenter friends error(unknown error)", C2SModuleError.Code.Unknown);
						    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, argTemp, error);
								break;
							}

							synchronized (vid2uid) {
								for (int i = 0; i < uidArray.length(); i++) {
									String uid = uidArray.optString(i, "0");
									String vid = vidArray.optString(i, "0");
									
									uid2vid.put(uid, vid);
									vid2uid.put(vid, uid);
								}
								
								for (int i = 0; i < friends.length; ++i) {
									C2SModuleArgument og = (C2SModuleArgument)friends[i];

									String uid = og.getString("uid");
									String vid = uid2vid.get(uid);
									// A friend whose uid still has no vid after the update is
									// reported with vid "0".
									vid = TextUtils.isEmpty(vid) ? "0" : vid;
									
									String nickName = og.getString("id");
									String alias = og.getString("name");
									String facebookId = og.getString("fbid");
									String picture = og.getString("picture");
									String country = og.getString("country");
									Object gameFriend = og.getObject("game_friend");
									boolean isFacebook = og.getBoolean("is_facebook");
									boolean isHive = og.getBoolean("is_hive");
									boolean isGame = og.getBoolean("is_game");
									boolean isContact = og.getBoolean("is_contact");

									// A friend without "game_friend" goes to the "other" list if requested, otherwise to "game".
									LinkedList<C2SModuleArgument> targetList;
									// A present game_friend must be a Boolean, and it alone picks
									// the list: true goes to game, false to other.
									if (null != gameFriend) {
										targetList = ((Boolean)gameFriend).booleanValue() ? gameList : otherList;
									}
									else if (includeOther) {
										targetList = otherList;
									}
									else if (includeGame) {
										targetList = gameList;
									}
									else {
										targetList = null;
									}

									C2SModuleArgument buff = new C2SModuleArgument();
									buff.put("vid", vid);
									buff.put("uid", uid);
									buff.put("nickName", nickName);
									buff.put("alias", alias);
									buff.put("facebookId", facebookId);
									buff.put("profileImageURL", picture);
									buff.put("country", country);
									buff.put("messageBlocked", false);
									buff.put("isFacebook", isFacebook);
									buff.put("isHive", isHive);
									buff.put("isGame", isGame);
									buff.put("isContact", isContact);

									targetList.add(buff);
								}
							}

							// Only the requested lists are attached, so "friends/other" returns
							// just "other".
							C2SModuleArgument returnArg = new C2SModuleArgument();
							if (includeGame) {
								returnArg.put("game", gameList.toArray(new Object[gameList.size()]));
							}
							if (includeOther) {
								returnArg.put("other", otherList.toArray(new Object[otherList.size()]));
							}

					    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg, null);
							break;

						default:
							error = new C2SModuleError("logincenter friends getvid error(" + data.errno + ")", C2SModuleError.Code.FailOperation);
					    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
							break;
						}
					}
				}
			});

			getvidThread.start();
		}
		else if ("friends/facebook".equals(type)) {
			final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;

			if (null != error) {
				C2SModuleArgument returnArg = new C2SModuleArgument();
				returnArg.put("service", "facebook");
				returnArg.put("type", "friendsList");
		    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg, error);
				return;
			}
			
			final JSONArray uidArray = new JSONArray();
			
			// "friends/facebook": the friend list arrives under "data". Each result entry keeps
			// its app_scoped_id next to the uid and the resolved vid.
			Object[] friends = (Object[])arg.getObject("data");
			
			for (Object o : friends) {
				C2SModuleArgument friendArg = (C2SModuleArgument)o;
				String uid = friendArg.getString("uid");
				uidArray.put(uid);
			}

			JSONObject sendData = new JSONObject();

			SharedPreferences pref = weakActivity.get().getPreferences(0);
			String vid = pref.getString(LAST_AUTH_VID, null);
			String sessionToken = pref.getString(LAST_AUTH_SESSION_TOKEN, null);

			if (TextUtils.isEmpty(vid) || TextUtils.isEmpty(sessionToken)) {
				vid = pref.getString(LAST_GUEST_VID, null);
				sessionToken = pref.getString(LAST_GUEST_SESSION_TOKEN, null);
			}

			try {
				sendData.put("appid", C2SModuleAppInfo.getInstance().getAppId());
				sendData.put("did", ActiveUser.getDID());
				sendData.put("vid", vid);
				sendData.put("sessionkey", sessionToken);
				sendData.put("platform", "hub");
				sendData.put("uid_list", uidArray);
			} catch (JSONException e) {
				e.printStackTrace();
				C2SModuleError errcode = new C2SModuleError("logincenter facebook friends error(friends sendData JSONException)", C2SModuleError.Code.FailConvertToJsonFormat);
				C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, arg, errcode);
				return;
			}

			final JSONObject sendDataTemp = sendData;
			final C2SModuleArgument argTemp = arg;

			Thread getvidThread = new Thread( new Runnable() {
				public void run() {
					Object obj = C2SModuleNetwork.processNetworkTask(weakActivity.get(), RequestNetworkCmd.LoginCenter_GetVid, sendDataTemp);
					
					if (null == obj) {
						// getVid
						progressLogin = false;
						C2SModuleError error = new C2SModuleError("logincenter facebook friends error(response nothing)", C2SModuleError.Code.FailOperation);
				    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
					}
					else {
						ResponseGetvidData data = (ResponseGetvidData)obj;
						
						switch (data.errno) {
						case 0:
							LinkedList<C2SModuleArgument> list = new LinkedList<C2SModuleArgument>();
							JSONArray vidArray = data.vid_list;
							C2SModuleError error;
							
							if (uidArray.length() != vidArray.length()) {
								// Unknwon error.
								error = new C2SModuleError("logincenter friends error(unknown error)", C2SModuleError.Code.Unknown);
						    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, argTemp, error);
								break;
							}

							synchronized (vid2uid) {
								for (int i = 0; i < uidArray.length(); i++) {
									String uid = uidArray.optString(i, "0");
									String vid = vidArray.optString(i, "0");
									
									uid2vid.put(uid, vid);
									vid2uid.put(vid, uid);
								}
								
								for (int i = 0; i < friends.length; ++i) {
									C2SModuleArgument og = (C2SModuleArgument)friends[i];

									String uid = og.getString("uid");
									String vid = uid2vid.get(uid);
									vid = TextUtils.isEmpty(vid) ? "0" : vid;
									
									String scopedId = og.getString("app_scoped_id");

									C2SModuleArgument buff = new C2SModuleArgument();
									buff.put("vid", vid);
									buff.put("uid", uid);
									buff.put("appScopedId", scopedId);

									list.add(buff);
								}
							}

							C2SModuleArgument returnArg = new C2SModuleArgument();
							returnArg.put("service", "facebook");
							returnArg.put("type", "friendsList");
							returnArg.put("list", list.toArray(new Object[list.size()]));

					    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg, null);
							break;

						default:
							error = new C2SModuleError("logincenter friends getvid error(" + data.errno + ")", C2SModuleError.Code.FailOperation);
					    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
							break;
						}
					}
				}
			});

			getvidThread.start();
		}
		// logout
		else if ("logout".equals(type)) {
			final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;
			// After the Peppermint logout callback, TryAuthLogout clears the stored keys and runs
			// the login-center logout.
			TryAuthLogout(arg, completionHandler);
		}
		// get guest uid or previous vid
		else if ("guest/acquire_uid".equals(type)) {
			final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;

			// This branch checks error_code instead of error, so only a non-zero code stops it
			// here.
			if (0 != error_code) {
				progressLogin = false;
				C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
				return;
			}

			// The returned uid is kept both in formalVid and as the target that the stored hub uid
			// is bound to.
			final String uid = formalVid = arg.getString("uid");
			
			// After a one-second pause on a worker thread, guestBind is posted to the UI thread.
			// Its response comes back through this dispatcher with the same param.
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					weakActivity.get().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							SharedPreferences pref = weakActivity.get().getPreferences(0);
							String newVid = pref.getString(LAST_HUB_UID, null);

							int ret = libPeppermint.guestBind(newVid, uid, new PeppermintCallback() {
								@Override
								public void run(JSONObject json) {
									FnHubCallbackWithJSON(json, param);
								}
							});

							if (0 > ret) {
								progressLogin = false;
								C2SModuleError error = new C2SModuleError("guest bind error(" + ret + ")", C2SModuleError.Code.FailOperation);
								C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
							}
						}
					});
				}
			});

			t.start();
		}
		// guest user bind
		else if ("guest/bind".equals(type)) {
			final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;

			if (null != error) {
				progressLogin = false;
				C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
				return;
			}
			
			// The uid from the bind response becomes the stored hub uid. A missing uid ends the
			// login with FailOperation.
			final String uid = arg.getString("uid");
			
			if (null == uid) {
				progressLogin = false;
				C2SModuleError err = new C2SModuleError("vid is missing", C2SModuleError.Code.FailOperation);
				C2SModuleCompletionHandlerList.Run(completionHandler, null, err);
				return;
			}
			
			// Store formal vid.
			SharedPreferences pref = weakActivity.get().getPreferences(0);
			SharedPreferences.Editor editor;
			editor = pref.edit();
			editor.putString(LAST_HUB_UID, uid);
			editor.commit();
			
			// After another one-second pause, auth is posted to the UI thread. Its response comes
			// back through this dispatcher with the same param.
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					weakActivity.get().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							int requestID = libPeppermint.auth(new PeppermintCallback() {
								@Override
								public void run(JSONObject json) {
									FnHubCallbackWithJSON(json, param);
								}
							});

							if (0 > requestID) {
								progressLogin = false;
								C2SModuleError err = new C2SModuleError("auth error(" + requestID + ")", C2SModuleError.Code.FailOperation);
								C2SModuleCompletionHandlerList.Run(completionHandler, null, err);
							}
						}
					});
				}
			});

			t.start();
		}
		// write message
		else if ("message/write".equals(type)) {
			final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;
			
			if (null != error) {
		    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
				return;
			}
			
			Object uid = arg.getObject("uid");
			C2SModuleArgument returnArg;

			if (null != uid) {
				// The uid string is split on commas, and each uid is mapped back to its vid
				// through uid2vid. Uids without a vid are dropped only from the vid list. For
				// example, "5,9" with only 5 known gives two uids and one vid.
				StringTokenizer tokenizer = new StringTokenizer((String)uid, ",");
				String[] uidList = new String[tokenizer.countTokens()];
				ArrayList<String> vidList = new ArrayList<String>();
				int cnt = 0;
				
				while(tokenizer.hasMoreElements()) {
					String id = tokenizer.nextToken();
					uidList[cnt++] = id;
					id = uid2vid.get(id);
					if (!TextUtils.isEmpty(id)) {
						vidList.add(id);
					}
				}
				
				String vidStr[] = new String[vidList.size()];
				for (int i = 0; i < vidStr.length; ++i) {
					vidStr[i] = vidList.get(i);
				}
				
				if (!(uid instanceof Object[])) {
					Object[] t = {uid};
					uid = t;
				}
				
				returnArg = new C2SModuleArgument();
				returnArg.put("uid", uidList);
				returnArg.put("vid", vidStr);
			}
			else {
				error = new C2SModuleError("vid or uid is missing", C2SModuleError.Code.FailOperation);
		    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
				return;
			}

			C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg, error);
		}
		else if ("message/get_invitations".equals(type)) {
			final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;

			if (null != error) {
				C2SModuleArgument returnArg = new C2SModuleArgument();
				returnArg.put("type", "getInvitations");
		    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg, error);
			}
			else {
				// messages is passed through as it is. A value that cannot be cast to Object[]
				// leaves the empty array in place.
				Object[] messages = new Object[0];
				try {
					messages = (Object[])arg.getObject("messages");
				} catch (Exception e) {
					e.printStackTrace();
				}

				C2SModuleArgument returnArg = new C2SModuleArgument();
				returnArg.put("type", "getInvitations");
				returnArg.put("messages", messages);
		    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg, error);
			}
		}

		// write to own wall
		else if ("wall/write".equals(type) || "wall/write_by_user".equals(type)) {
			final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;
	    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
		}
		else if ("device/registered".equals(type)) {
			// Sets social.isAuthorized from is_registered, or false on error. It then completes an
			// init handler instead of a C2SModuleCompletionHandler.
			if (null != error) {
				social.isAuthorized = false;
			}
			else {
				social.isAuthorized = arg.getBoolean("is_registered");
			}
			
			Object callback = (C2SModuleSns.C2SModuleSnsInitCompletionHandler)param;
			((C2SModuleSns.C2SModuleSnsInitCompletionHandler)callback).onComplete(error);
		}
		// new messages exists
		else if ("message/noticount".equals(type)) {
			final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;

			if (null != error) {
				C2SModuleArgument returnArg = new C2SModuleArgument();
				returnArg.put("type", "message");
		    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg, error);
		    	return;
			}
			
			int messageCount = 0;

			// messages_count is read from the nested data object. A missing object or field is
			// reported as FailOperation with a null argument.
			try {
				C2SModuleArgument data = (C2SModuleArgument)arg.getObject("data");
				
				JSONObject jsonObj = data.toJSONObject();
				
				if( null != jsonObj ){
					messageCount = jsonObj.getInt("messages_count");
					
					C2SModuleArgument returnArg = new C2SModuleArgument();
					returnArg.put("type", "message");
					returnArg.put("messageCount", messageCount);
			    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg, error);
				}else{
					error = new C2SModuleError("messages data is null." , C2SModuleError.Code.FailOperation );
					C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
					return;
				}
			}
			catch (Exception e) {
				error = new C2SModuleError("messages data is null." , C2SModuleError.Code.FailOperation );
				C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
			}
		}
		// other hub logic
		else if ("upload/image_with_json".equals(type)) {
			final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)((C2SModuleSnsImageUploadParameter)param).completionHandler;
			
			if (null != error) {
		    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
				return;
			}
			
			// Second half of a post with an image: the uploaded image's URL replaces the image,
			// and PostInternalNext sends the post.
			String imageURL = arg.getString("img_url");
			C2SModuleArgument oldArg = (C2SModuleArgument)((C2SModuleSnsImageUploadParameter)param).arg;
			C2SModuleArgument newArg = new C2SModuleArgument(oldArg);
			newArg.remove("image");
			newArg.put("imageURL", imageURL);

			error = PostInternalNext(newArg, completionHandler);
		}
		else if ("savedata/upload".equals(type)) {
			final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;

			C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
		}
		else if ("savedata/download".equals(type)) {
			final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;
			
			if (null == error) {
				// retry_required gives OperationPending with a null argument. Otherwise data and
				// hash are returned, with a missing one returned as an empty string.
				if (true == arg.getBoolean("retry_required")) {
					error = new C2SModuleError("retry", C2SModuleError.Code.OperationPending);
				}
				else {
					String data = arg.getString("data");
					String hash = arg.getString("hash");
					
					if (null == data) {
						data = "";
					}
					if (null == hash) {
						hash = "";
					}
					
					C2SModuleArgument returnArg = new C2SModuleArgument();
					returnArg.putData("data", data);
					returnArg.putData("hash", hash);
					
	    			C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg, error);
	    			return;
				}
			}
			
	    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
		}
	}

	private void FnHubFacebookCallback(JSONObject json, Object param) {
		// Handles social-service responses on their "type". error_code 3000 counts as
		// CancelOperation and any other non-zero code as FailOperation, with error_msg added to
		// the message.
		LogE(json.toString());

		C2SModuleArgument arg = null;
		C2SModuleError error = null;
		
		try {
			arg = new C2SModuleArgument(json);
		} catch (JSONException e) {
			e.printStackTrace();
			C2SModuleError.Code errcode = C2SModuleError.Code.InvalidJsonFormat;
			error = new C2SModuleError("JSONException", errcode);
		}
		
		String service = arg.getString("service");
		String type = arg.getString("type");
		int error_code = arg.getInteger("error_code");
		String error_msg = arg.getString("error_msg");
		
		if (0 != error_code) {
			if (3000 == error_code) {
				error = new C2SModuleError("hub error(" + error_code + "), " + error_msg, C2SModuleError.Code.CancelOperation);
			}
			else {
				error = new C2SModuleError("hub error(" + error_code + "), " + error_msg, C2SModuleError.Code.FailOperation);
			}
		}

		if ("social/request_invitation_list".equals(type)) {
			final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;
			
			if (null != error) {
				C2SModuleArgument returnArg = new C2SModuleArgument();
				returnArg.put("service", service);
				returnArg.put("other", new C2SModuleArgument());
				returnArg.put("game", new C2SModuleArgument());
				C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg, error);
			}
			else {
				// Each user is remapped to facebookId, nickName, profileImageURL and, when
				// present, country. "game" is an empty argument on both the success and error
				// paths.
				Object[] users = (Object[])arg.getObject("users");
				LinkedList<C2SModuleArgument> otherFacebookList = new LinkedList<C2SModuleArgument>();;
				
				for (Object o : users) {
					C2SModuleArgument og = (C2SModuleArgument)o;
					
					C2SModuleArgument oa = new C2SModuleArgument();
					oa.put("facebookId", og.getString("uid"));
					oa.put("nickName", og.getString("name"));
					if (og.getString("country") != null) {
						oa.put("country", og.getString("country"));
					}
					oa.put("profileImageURL", og.getString("picture"));
					
					otherFacebookList.add(oa);
				}

				C2SModuleArgument returnArg = new C2SModuleArgument();
				returnArg.put("game", new C2SModuleArgument());
				returnArg.put("other", otherFacebookList.toArray(new Object[otherFacebookList.size()]));
				returnArg.put("service", service);
		    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg, error);
			}
		}
		else if ("social/received_invite".equals(type)) {
			final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;

			if (null != error) {
				C2SModuleArgument returnArg = new C2SModuleArgument();
				returnArg.put("service", service);
				returnArg.put("type", "receivedInvite");
		    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg, error);
			}
			else {
				C2SModuleArgument returnArg = new C2SModuleArgument();
				returnArg.put("receivedInvite", arg.getObject("data"));
				returnArg.put("service", service);
				returnArg.put("type", "receivedInvite");
		    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg, error);
			}
		}
		else if ("social/user_profile_image".equals(type)) {
			final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;

			if (null != error) {
				C2SModuleArgument returnArg = new C2SModuleArgument();
				returnArg.put("service", service);
		    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg, error);
			}
			else {
				C2SModuleArgument returnArg = new C2SModuleArgument();
				returnArg.put("url", arg.getObject("url"));
				returnArg.put("service", service);
		    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg, error);
			}
		}
		else if ("social/request_user_profile".equals(type)) {
			final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;

			if (null != error) {
				C2SModuleArgument returnArg = new C2SModuleArgument();
				returnArg.put("service", service);
		    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg, error);
			}
			else {
				C2SModuleArgument returnArg = new C2SModuleArgument();

				// Reads the raw json rather than arg. A missing field throws, which sets the
				// error, while the fields read before it stay in returnArg.
				try {
					returnArg.put("uid", json.get("uid"));
					returnArg.put("e-mail", json.getString("email"));
					returnArg.put("gender", json.getString("gender"));
					returnArg.put("language", json.getString("language"));
					returnArg.put("country", json.getString("country"));
					returnArg.put("screen_name", json.getString("screen_name"));
					returnArg.put("username", json.getString("username"));
					returnArg.put("second_email", json.getString("second_email"));
					returnArg.put("about", json.getString("about"));
					returnArg.put("service", service);
				} catch (JSONException e) {
					e.printStackTrace();

					error = new C2SModuleError("request user profile error", C2SModuleError.Code.FailOperation);
				}

		    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg, error);
			}
		}
		else if ("social/share_app_activity".equals(type)) {
			final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;

			if (null != error) {
				C2SModuleArgument returnArg = new C2SModuleArgument();
				returnArg.put("service", service);
		    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg, error);
			}
			else {
				C2SModuleArgument returnArg = new C2SModuleArgument();
				returnArg.put("service", service);

		    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg, error);
			}
		}
		else if ("social/logout".equals(type)) {
			final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;
			
			if (null != error) {
				C2SModuleArgument returnArg = new C2SModuleArgument();
				returnArg.put("service", service);
		    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg, error);
			}
			else {
				C2SModuleArgument returnArg = new C2SModuleArgument();
				returnArg.put("service", service);

				try {
					// result 1 gives "result" true and any other number gives false. A missing
					// result is FailOperation.
					int result = json.getInt("result");
					if (1 == result) {
						returnArg.putData("result", true);
					}
					else {
						returnArg.putData("result", false);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					error = new C2SModuleError("facebook request error. (logout)", C2SModuleError.Code.FailOperation);
				}
		    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg, error);
			}
		}
		else if ("social/is_authorized".equals(type)) {
			final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;
			
			if (null != error) {
				C2SModuleArgument returnArg = new C2SModuleArgument();
				returnArg.put("service", service);
		    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg, error);
			}
			else {
				C2SModuleArgument returnArg = new C2SModuleArgument();
				returnArg.put("service", service);

				try {
					// is_authorized 1 gives isAuthorized true and any other number gives false. A
					// missing field is FailOperation.
					int authorized = json.getInt("is_authorized");
					if (1 == authorized) {
						returnArg.putData("isAuthorized", true);
					}
					else {
						returnArg.putData("isAuthorized", false);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					error = new C2SModuleError("facebook request error. (authorized)", C2SModuleError.Code.FailOperation);
				}
		    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg, error);
			}
		}
		else if ("social/request_user_token".equals(type)) {
			final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;

			if (null != error) {
				C2SModuleArgument returnArg = new C2SModuleArgument();
				returnArg.put("service", service);
				returnArg.put("type", "friendsList");
		    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg, error);
			}
			else {
				// A successful token reply is sent unchanged as the body of the hub
				// "friends/facebook" request, whose response goes to FnHubCallbackWithJSON.
				int requestID = libPeppermint.asyncRequest("friends/facebook", json, new PeppermintCallback() {
					@Override
					public void run(JSONObject json) {
						FnHubCallbackWithJSON(json, completionHandler);
					}
				});
				
				if (requestID < 0) {
					error = new C2SModuleError("friends/facebook asyncRequest error(" + requestID + ")", C2SModuleError.Code.FailOperation);

					C2SModuleArgument returnArg = new C2SModuleArgument();
					returnArg.put("service", service);
					returnArg.put("type", "friendsList");
			    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg, error);
				}
			}
		}
		else if ("social/invite_dialog".equals(type)) {
			final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;

			if (null != error) {
				C2SModuleArgument returnArg = new C2SModuleArgument();
				returnArg.put("service", service);
				C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg, error);
			}
			else {
				// The invite dialog and the app invitation both return their receivers under
				// "facebookId", defaulting to an empty array when the cast fails.
				Object[] receivers = new Object[0];
				try {
					receivers = (Object[])arg.getObject("receivers");
				} catch (Exception e) {
					e.printStackTrace();
				}

				C2SModuleArgument returnArg = new C2SModuleArgument();
				returnArg.put("service", service);
				returnArg.put("facebookId", receivers);
		    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg, error);
			}
		}
		else if ("social/send_app_invitation".equals(type)) {
			final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;

			if (null != error) {
				C2SModuleArgument returnArg = new C2SModuleArgument();
				returnArg.put("service", service);
		    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg, error);
			}
			else {
				Object[] receivers = new Object[0];
				try {
					receivers = (Object[])arg.getObject("receivers");
				} catch (Exception e) {
					e.printStackTrace();
				}

				C2SModuleArgument returnArg = new C2SModuleArgument();
				returnArg.put("service", service);
				returnArg.put("facebookId", receivers);
		    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg, error);
			}
		}
	}
	
	private void FnHubGoogleplusCallback(JSONObject json, Object param) {
		LogE(json.toString());

		C2SModuleArgument arg = null;
		C2SModuleError error = null;

		try {
			arg = new C2SModuleArgument(json);
		} catch (JSONException e) {
			e.printStackTrace();
			C2SModuleError.Code errcode = C2SModuleError.Code.InvalidJsonFormat;
			error = new C2SModuleError("JSONException", errcode);
		}

		String service = arg.getString("service");
		String type = arg.getString("type");
		int error_code = arg.getInteger("error_code");
		String error_msg = arg.getString("error_msg");

		// For this service the cancel code is 2004, not 3000 as in FnHubFacebookCallback.
		if (0 != error_code) {
			if (2004 == error_code) {
				error = new C2SModuleError("hub error(" + error_code + "), " + error_msg, C2SModuleError.Code.CancelOperation);
			}
			else {
				error = new C2SModuleError("hub error(" + error_code + "), " + error_msg, C2SModuleError.Code.FailOperation);
			}
		}

		if ("social/connect".equals(type)) {
			final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;
			// error_code 1300 hands off to PGSLoginProc with a null argument and does not complete
			// this handler. Otherwise success and error both return service and type "connect".
			if( 1300 == error_code ){
				PGSLoginProc( (C2SModuleArgument)null );
			}else{
				if (null != error) {
					C2SModuleArgument returnArg = new C2SModuleArgument();
					returnArg.put("service", service);
					returnArg.put("type", "connect");
			    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg, error);
				}
				else {
					C2SModuleArgument returnArg = new C2SModuleArgument();
					returnArg.put("service", service);
					returnArg.put("type", "connect");
			    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg, error);
				}
			}
		}
	}
	
	private void FnHubDialogCallback(JSONObject json, Object param) {
		// The dialog's json is ignored. The handler is completed with neither argument nor error
		// after progressShow is cleared.
		final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;
		progressShow = false;
    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, null);
	}
	
	/**
	 * Completes the handler passed in, or SocialInitialize when there is none (the initialize
	 * flow). Errors are reported only through isPGSLogin false, never as an error object.
	 */
	private void FnPGSCallbackWithJSON(C2SModuleArgument arg, JSONObject json, Object param) {
		if(isShowLog) Log.e("hub PGS log", json.toString());
		
		C2SModuleArgument receivingArg = null;
		C2SModuleError error = null;
		
		try {
			receivingArg = new C2SModuleArgument(json);
		} catch (JSONException e) {
			e.printStackTrace();
			C2SModuleError.Code errcode = C2SModuleError.Code.InvalidJsonFormat;
			error = new C2SModuleError("JSONException", errcode);
		}
		
		boolean isLogout = receivingArg.getBoolean("didLogout");
		String name = receivingArg.getString("playername");
		String id = receivingArg.getString("playerid");
		int error_code = receivingArg.getInteger("error_code");
		String error_msg = receivingArg.getString("error_msg");
		boolean usePGS = receivingArg.getBoolean("use_pgs");

		if (0 != error_code) {
			error = new C2SModuleError("hub PGS error(" + error_code + ") " + error_msg, C2SModuleError.Code.FailOperation);
		}

		final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;
		
		// getIsPGS() returning 1 adds autoLoginType "platform" to arg whatever the error is.
		if( Peppermint.getIsPGS() == 1 ){
			arg.put( "autoLoginType", "platform" );
		}
		
		if( null != error ){
			arg.put("isPGSLogin", false);
		}else{
			arg.put("isPGSLogin", true);
			arg.put("playername", name);
			arg.put("playerid", id);
		}
		if (null == completionHandler) {
			completionHandlerList.Pop(C2SModuleApi.SocialInitialize, arg, null);
		}
		else {
			C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, arg, null);
		}
	}

	private void LogE(String log) {
		// Logs through Log.e only while isShowLog is set.
		if (isShowLog) {
			Log.e(TAG, log);
		}
	}

	private C2SModuleError PostInternalNext(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
		// Second stage of posting, run directly or after the image upload. Social services use
		// "social/share_app_activity", and anything else writes to the hub wall.
		String message = arg.getString("message");
		String service = arg.getString("service");
		int requestID;
		
		// Facebook, Google plus or Sinaweibo share
		if ("facebook".equals(service) || "googleplus".equals(service) || "sinaweibo".equals(service)) {
			JSONObject json = new JSONObject();
			
			try {
				// "googleplus" sends only text. "facebook" and "sinaweibo" send title as name,
				// message as description, imageURL as picture and appLinkURL as link.
				if ("googleplus".equals(service)) {
					json.put("text", message);
				}
				else {
					json.put("name", arg.getString("title"));
					json.put("description", message);
					json.put("picture", arg.getString("imageURL"));
					json.put("link", arg.getString("appLinkURL"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				C2SModuleError.Code errcode = C2SModuleError.Code.FailConvertToJsonFormat;
				C2SModuleError error = new C2SModuleError("JSONException", errcode);
				return error;
			}

			requestID = libPeppermint.socialRequest(service, "social/share_app_activity", json, new PeppermintCallback() {
				@Override
				public void run(JSONObject json) {
					FnHubFacebookCallback(json, completionHandler);
				}
			});

			if (requestID < 0) {
				C2SModuleError error = new C2SModuleError("post error(" + requestID + ")", C2SModuleError.Code.FailOperation);
				return error;
			}
		}
		else {
			// Post to hub wall
			JSONObject json = new JSONObject();
			
			try {
				json.put("text", message);
				
				// videoURL and imageURL are optional for the wall post and are added only when
				// non-null.
				String url = arg.getString("videoURL");
				if (null != url) {
					json.put("video_link", url);
				}
				
				url = arg.getString("imageURL");
				if (null != url) {
					json.put("picture", url);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				C2SModuleError.Code errcode = C2SModuleError.Code.FailConvertToJsonFormat;
				C2SModuleError error = new C2SModuleError("JSONException", errcode);
				return error;
			}

			requestID = libPeppermint.asyncRequest("wall/write", json, new PeppermintCallback() {
				@Override
				public void run(JSONObject json) {
					FnHubCallbackWithJSON(json, completionHandler);
				}
			});
			
			if (requestID < 0) {
				C2SModuleError error = new C2SModuleError("post error(" + requestID + ")", C2SModuleError.Code.FailOperation);
				return error;
			}
		}
		
		C2SModuleError error = new C2SModuleError();

		return error;
	}
	
	/**
	 * When the hub sign-in cannot start, progressLogin is reset and err is returned, or a
	 * FailOperation error when err is null.
	 */
	private C2SModuleError TryHubLogin(C2SModuleError err, final C2SModuleCompletionHandler completionHandler) {
		C2SModuleError error = err;
		
		// The auth response is handled by FnHubCallbackWithJSON with this handler.
		int requestID = libPeppermint.auth(new PeppermintCallback() {
			@Override
			public void run(JSONObject json) {
				FnHubCallbackWithJSON(json, completionHandler);
			}
		});

		if (requestID < 0) {
			progressLogin = false;
			
			if (null == error) {
				error = new C2SModuleError("auth(" + requestID + ")", C2SModuleError.Code.FailOperation);
			}
		}
		else {
			// A request that started returns an empty error, replacing any err passed in.
			error = new C2SModuleError();
		}

		return error;
	}

	/**
	 * Exchanges the stored hub uid and token with the login center on a worker thread. It sends
	 * the auth vid and session key when an auth vid is stored, otherwise the guest pair. isRetry
	 * matters only for errno 103: true starts TryHubLogin again, false reports the error.
	 */
	private void TryAuthLogin(final C2SModuleCompletionHandler completionHandler, final boolean isRetry) {
		C2SModuleError error = new C2SModuleError();

		final JSONObject sendData = new JSONObject();
		SharedPreferences pref = weakActivity.get().getPreferences(0);
		String hubToken = pref.getString(LAST_HUB_SESSION_TOKEN, null);
		String hubUid = pref.getString(LAST_HUB_UID, null);
		
		if (TextUtils.isEmpty(hubToken) || TextUtils.isEmpty(hubUid)) {
			progressLogin = false;
			error = new C2SModuleError("logincenter TryAuthLogin error(hubSessionToken or hubUID is Empty)", C2SModuleError.Code.FailOperation);
	    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
			return;
		}
		
		String appID = C2SModuleAppInfo.getInstance().getAppId();
		String deviceID = ActiveUser.getDID();
		String vid = pref.getString(LAST_AUTH_VID, null);
		String authSessionToken = pref.getString(LAST_AUTH_SESSION_TOKEN, null);
		String guessVid = pref.getString(LAST_GUEST_VID, null);
		String guessSessionToken = pref.getString(LAST_GUEST_SESSION_TOKEN, null);

		try {
			sendData.put("appid", appID);
			sendData.put("did", deviceID);
			sendData.put("platform", "hub");
			sendData.put("uid", hubUid);
			sendData.put("token", hubToken);

			if (!TextUtils.isEmpty(vid)) {
				sendData.put("vid", vid);
				sendData.put("sessionkey", authSessionToken);
			}
			else {
				sendData.put("vid", guessVid);
				sendData.put("sessionkey", guessSessionToken);
			}
			
			sendData.put("country", ModuleManager.getDatas(weakActivity.get()).getCountry());
			sendData.put("language", ModuleManager.getDatas(weakActivity.get()).getLanguage());
		} catch (JSONException e) {
			e.printStackTrace();
			progressLogin = false;
			error = new C2SModuleError("logincenter TryAuthLogin error(auth sendData JSONException)", C2SModuleError.Code.FailConvertToJsonFormat);
	    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
			return;
		}

		// Runs off the calling thread because processNetworkTask returns the login response
		// directly to the caller, which waits for it.
		Thread authoThread = new Thread( new Runnable() {
			public void run() {
				Object obj = C2SModuleNetwork.processNetworkTask(weakActivity.get(), RequestNetworkCmd.LoginCenter_Login, sendData);

				if (null == obj) {
					// Login
					progressLogin = false;
					C2SModuleError err = new C2SModuleError("logincenter TryAuthLogin error(response nothing)", C2SModuleError.Code.FailOperation);
					C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, err);
				}
				else {
					ResponseLoginData data = (ResponseLoginData)obj;
					SharedPreferences pref = weakActivity.get().getPreferences(0);
					final C2SModuleError error;
					
					switch (data.errno) {
					case 0:
						String vid = data.vid;
						sessionToken = data.sessionkey;

						// An empty session key ends this login with type "select", the guest vid
						// as currentVid and the returned vid as usedVid. The url is kept in
						// selectUrl for a later LoginInternal "select" call.
						if (TextUtils.isEmpty(sessionToken)) {
							selectUrl = data.url;
							progressLogin = false;
							
							C2SModuleArgument returnArg = new C2SModuleArgument();
							returnArg.put("type", "select");
							returnArg.put("currentVid", guessVid);
							returnArg.put("usedVid", vid);
							C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg, null);
							return;
						}

						// Replaces the guest vid's mapping with the new vid for the hub uid. For
						// example, guest g, hub uid u and new vid v leave vid2uid v to u and
						// uid2vid u to v.
						synchronized (vid2uid) {
							vid2uid.remove(guessVid);
							vid2uid.put(vid, hubUid);
							uid2vid.put(hubUid, vid);
						}

						// The guest pair is removed and the auth pair written, so later credential
						// lookups use the auth pair.
						SharedPreferences.Editor editor = pref.edit();
						editor.remove(LAST_GUEST_VID);
						editor.remove(LAST_GUEST_SESSION_TOKEN);
						editor.putString(LAST_AUTH_VID, vid);
						editor.putString(LAST_AUTH_SESSION_TOKEN, sessionToken);
						editor.commit();

						progressLogin = false;

						weakActivity.get().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								C2SModuleArgument arg = new C2SModuleArgument();
								arg.put("sessionToken", sessionToken);

								delegate.C2SModuleResult(C2SModuleApi.SnsSession, arg, null);
							}
						});

						C2SModuleArgument returnArg = new C2SModuleArgument();
						returnArg.put("vid", vid);
						returnArg.put("uid", hubUid);
						returnArg.put("sessionToken", sessionToken);
						returnArg.put("uidSession", pref.getString(LAST_HUB_SESSION_TOKEN, null));
						
				    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg, null);
						break;
					
					case 103:
						// errno 103 clears the hub and auth pairs and logs out of Peppermint
						// before it retries or fails.
						SharedPreferences.Editor editor2 = pref.edit();
						editor2.remove(LAST_HUB_SESSION_TOKEN);
						editor2.remove(LAST_HUB_UID);
						editor2.remove(LAST_AUTH_SESSION_TOKEN);
						editor2.remove(LAST_AUTH_VID);
						editor2.commit();

						// Hub logout
						libPeppermint.logout(new PeppermintCallback() {
							@Override
							public void run(JSONObject json) {
							}
						});

						// IF isRetry, retry login.
						// ELSE , error.
						if (isRetry) {
							TryHubLogin(null, completionHandler);
						}
						else {
							progressLogin = false;
							error = new C2SModuleError("logincenter TryAuthLogin error(" + data.errno + ")", C2SModuleError.Code.FailOperation);
					    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
						}
						break;

					case 10:
						// errno 10 removes only the auth session token. The auth vid stays, so the
						// next TryAuthLogin still sends it.
						SharedPreferences.Editor editor3 = pref.edit();
						editor3.remove(LAST_AUTH_SESSION_TOKEN);
						editor3.commit();
						
						progressLogin = false;
						error = new C2SModuleError("logincenter TryAuthLogin error(" + data.errno + ")", C2SModuleError.Code.FailOperation);
				    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
						break;

					case 2000:
						// block_action 2 reports back through the dialog's finish listener, any
						// other block action reports at once.
						if (1 == data.block_action) {
							weakActivity.get().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									C2SModuleSnsHubDialog dialog = new C2SModuleSnsHubDialog(weakActivity.get(), data);
									dialog.show();
								}
							});
						}
						else if(2 == data.block_action) {
							// block_action 2 also clears the hub and auth pairs and logs out
							// before showing the dialog. Its finish listener completes the
							// handler.
							SharedPreferences.Editor editor4 = pref.edit();
							editor4.remove(LAST_HUB_SESSION_TOKEN);
							editor4.remove(LAST_HUB_UID);
							editor4.remove(LAST_AUTH_SESSION_TOKEN);
							editor4.remove(LAST_AUTH_VID);
							editor4.commit();

							// Hub logout
							libPeppermint.logout(new PeppermintCallback() {
								@Override
								public void run(JSONObject json) {
								}
							});

							weakActivity.get().runOnUiThread( new Runnable() {
								@Override
								public void run() {
									C2SModuleSnsHubDialog dialog = new C2SModuleSnsHubDialog(weakActivity.get(), data);
									dialog.setOnFinishListener(new OnFinishListener() {
										@Override
										public void onFinish() {
											progressLogin = false;
											C2SModuleError error = new C2SModuleError("logincenter TryAuthLogin error(auth " + data.errno + ")", C2SModuleError.Code.FailOperation);
									    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
										}
									});
									dialog.show();
								}
							});
						}
						if (2 != data.block_action) {
							progressLogin = false;
							C2SModuleError blockError = new C2SModuleError("logincenter TryAuthLogin error(auth " + data.errno + ")", C2SModuleError.Code.FailOperation);
							C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, blockError);
						}
						break;

					default:
						progressLogin = false;
						error = new C2SModuleError("logincenter TryAuthLogin error(auth " + data.errno + ")", C2SModuleError.Code.FailOperation);
				    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
						break;
					}
				}
			}
		});

		authoThread.start();
	}

	/**
	 * Clears all six stored keys and the in-memory session token first, then tells the login
	 * center on a worker thread, using the credentials read before the clear. errno 0 and 10 both
	 * count as success; 10 also adds isDuplicateLogin true to the caller's arg.
	 */
	private void TryAuthLogout(final C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
		SharedPreferences pref = weakActivity.get().getPreferences(0);

		String vid = pref.getString(LAST_AUTH_VID, null);
		String sessionToken = pref.getString(LAST_AUTH_SESSION_TOKEN, null);

		if (TextUtils.isEmpty(vid) || TextUtils.isEmpty(sessionToken)) {
			vid = pref.getString(LAST_GUEST_VID, null);
			sessionToken = pref.getString(LAST_GUEST_SESSION_TOKEN, null);
		}

		SharedPreferences.Editor editor = pref.edit();
		editor.remove(LAST_HUB_UID);
		editor.remove(LAST_HUB_SESSION_TOKEN);
		editor.remove(LAST_AUTH_VID);
		editor.remove(LAST_AUTH_SESSION_TOKEN);
		editor.remove(LAST_GUEST_VID);
		editor.remove(LAST_GUEST_SESSION_TOKEN);
		editor.commit();
		// Clears the field, not the local copy read from preferences, which is still sent below.
		this.sessionToken = null;

		final C2SModuleArgument returnArg = arg;
		JSONObject sendData = new JSONObject();

		try {
			sendData.put("appid", C2SModuleAppInfo.getInstance().getAppId());
			sendData.put("did", ActiveUser.getDID());
			sendData.put("vid", vid);
			sendData.put("sessionkey", sessionToken);
		} catch (JSONException e) {
			e.printStackTrace();
			C2SModuleError err;
			err = new C2SModuleError("logincenter logout error(logout sendData JSONException)", C2SModuleError.Code.FailConvertToJsonFormat);
	    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg, err);
			return;
		}

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Object obj = C2SModuleNetwork.processNetworkTask(weakActivity.get(), RequestNetworkCmd.LoginCenter_Logout, sendData);

				// With no response the stored keys are still cleared, because clearing happened
				// before the request.
				if (null == obj) {
					C2SModuleError error = new C2SModuleError("logincenter logout error(response nothing)", C2SModuleError.Code.FailOperation);
			    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg, error);
				}
				else {
					ResponseLogoutData data = (ResponseLogoutData)obj;
					C2SModuleError error;

					switch (data.errno) {
					case 0:
				    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg, null);
						break;

					case 10:
						returnArg.putData("isDuplicateLogin", true);
				    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg, null);
						break;

					default:
						error = new C2SModuleError("logincenter logout error(response " + data.error + ")", C2SModuleError.Code.FailOperation);
				    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg, error);
						break;
					}
				}
			}
		});
		t.start();
	}

	/**
	 * Sends the chosen vid (arg "select") as update_vid together with the guest and hub
	 * credentials. An err passed in ends the login at once. Success works like TryAuthLogin:
	 * mappings replaced, guest pair removed, auth pair written, SnsSession sent to the delegate.
	 */
	private void UpdateUser(C2SModuleArgument arg, C2SModuleError err, final C2SModuleCompletionHandler completionHandler) {
		if (null != err) {
			progressLogin = false;
	    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, arg, err);
			return;
		}

		SharedPreferences pref = weakActivity.get().getPreferences(0);

		String hubUid = pref.getString(LAST_HUB_UID, null);
		String hubToken = pref.getString(LAST_HUB_SESSION_TOKEN, null);
		String guestVid = pref.getString(LAST_GUEST_VID, null);
		String guestSessionToken = pref.getString(LAST_GUEST_SESSION_TOKEN, null);

		JSONObject sendData = new JSONObject();
		String appID = C2SModuleAppInfo.getInstance().getAppId();
		String deviceID = ActiveUser.getDID();
		String select = arg.getString("select");
		
		try {
			sendData.put("appid", appID);
			sendData.put("did", deviceID);
			sendData.put("vid", guestVid);
			sendData.put("sessionkey", guestSessionToken);
			sendData.put("platform", "hub");
			sendData.put("uid", hubUid);
			sendData.put("token", hubToken);
			sendData.put("update_vid", select);
			sendData.put("country", ModuleManager.getDatas(weakActivity.get()).getCountry());
			sendData.put("language", ModuleManager.getDatas(weakActivity.get()).getLanguage());
		} catch (JSONException e) {
			e.printStackTrace();
			progressLogin = false;
			err = new C2SModuleError("logincenter UpdateUser error(UpdateUser sendData JSONException)", C2SModuleError.Code.FailConvertToJsonFormat);
	    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, err);
			return;
		}
		
		Thread authoThread = new Thread( new Runnable() {
			public void run() {
				Object obj = C2SModuleNetwork.processNetworkTask(weakActivity.get(), RequestNetworkCmd.LoginCenter_Update, sendData);

				if (null == obj) {
					// Update
					progressLogin = false;
					C2SModuleError err = new C2SModuleError("logincenter UpdateUser error(response nothing)", C2SModuleError.Code.FailOperation);
					C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, err);
				}
				else {
					final ResponseUpdateData data = (ResponseUpdateData)obj;
					SharedPreferences pref = weakActivity.get().getPreferences(0);
					final C2SModuleError error;
					
					switch (data.errno) {
					case 0:
						String vid = data.vid;
						sessionToken = data.sessionkey;

						// Same remapping as TryAuthLogin: the guest vid's entry is dropped and the
						// new vid is paired with the hub uid.
						synchronized (vid2uid) {
							vid2uid.remove(guestVid);
							vid2uid.put(vid, hubUid);
							uid2vid.put(hubUid, vid);
						}

						SharedPreferences.Editor editor = pref.edit();
						editor.remove(LAST_GUEST_VID);
						editor.remove(LAST_GUEST_SESSION_TOKEN);
						editor.putString(LAST_AUTH_VID, vid);
						editor.putString(LAST_AUTH_SESSION_TOKEN, sessionToken);
						editor.commit();

						progressLogin = false;

						weakActivity.get().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								C2SModuleArgument arg = new C2SModuleArgument();
								arg.put("sessionToken", sessionToken);

								delegate.C2SModuleResult(C2SModuleApi.SnsSession, arg, null);
							}
						});

						C2SModuleArgument returnArg = new C2SModuleArgument();
						returnArg.put("vid", vid);
						returnArg.put("uid", hubUid);
						returnArg.put("sessionToken", sessionToken);
						returnArg.put("uidSession", pref.getString(LAST_HUB_SESSION_TOKEN, null));
						
				    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, returnArg, null);
						break;

					case 2000:
						// Block handling reuses the login dialog by converting the update response
						// into ResponseLoginData.
						ResponseLoginData responseData = convertResponseUpdateDataToResponseLoginData(data);
						
						final ResponseLoginData finalResponseData = responseData;

						if (1 == responseData.block_action ) {
							weakActivity.get().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									C2SModuleSnsHubDialog dialog = new C2SModuleSnsHubDialog(weakActivity.get(), finalResponseData);
									dialog.show();
								}
							});
						}
						else if (2 == responseData.block_action) {
							SharedPreferences.Editor editor2 = pref.edit();
							editor2.remove(LAST_HUB_SESSION_TOKEN);
							editor2.remove(LAST_HUB_UID);
							editor2.remove(LAST_AUTH_SESSION_TOKEN);
							editor2.remove(LAST_AUTH_VID);
							editor2.commit();

							// Hub logout
							libPeppermint.logout(new PeppermintCallback() {
								@Override
								public void run(JSONObject json) {
								}
							});

							weakActivity.get().runOnUiThread( new Runnable() {
								@Override
								public void run() {
									C2SModuleSnsHubDialog dialog = new C2SModuleSnsHubDialog(weakActivity.get(), finalResponseData);
									dialog.setOnFinishListener(new OnFinishListener() {
										@Override
										public void onFinish() {
											progressLogin = false;
											C2SModuleError error = new C2SModuleError("logincenter TryAuthLogin error(auth " + finalResponseData.errno + ")", C2SModuleError.Code.FailOperation);
									    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
										}
									});
									dialog.show();
								}
							});
						}
						if (2 != responseData.block_action) {
							progressLogin = false;
							C2SModuleError blockError = new C2SModuleError("logincenter UpdateUser error(auth " + data.errno + ")", C2SModuleError.Code.FailOperation);
							C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, blockError);
						}
						break;

					default:
						progressLogin = false;
						error = new C2SModuleError("logincenter UpdateUser error(auth " + data.errno + ")", C2SModuleError.Code.FailOperation);
				    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
						break;
					}
				}
			}
		});

		authoThread.start();
	}
	
	/**
	 * Copies only errno, vid, sessionkey and the four block fields. Other fields stay as new
	 * ResponseLoginData() sets them.
	 */
	private ResponseLoginData convertResponseUpdateDataToResponseLoginData(ResponseUpdateData responseData) {
		ResponseLoginData data = new ResponseLoginData();
		
		data.errno = responseData.errno;
		data.vid = responseData.vid;
		data.sessionkey = responseData.sessionkey;
		data.block_title = responseData.block_title;
		data.block_message = responseData.block_message;
		data.block_button =  responseData.block_button;
		data.block_action = responseData.block_action;
	
		return data;
	}
	
	/**
	 * Renames hub user fields to the module's names: id to nickName, name to alias, picture to
	 * profileImageURL, fbid to facebookId, email to e-mail, birthday to birthDay. The first six
	 * keys are always put, even with null values. The last four are added only when present.
	 */
	private C2SModuleArgument ConvertUserInfoToDictionary(C2SModuleArgument arg) {
		C2SModuleArgument returnArg = new C2SModuleArgument();
		returnArg.put("uid", arg.getObject("uid"));
		returnArg.put("nickName", arg.getObject("id"));
		returnArg.put("alias", arg.getObject("name"));
		returnArg.put("profileImageURL", arg.getObject("picture"));
		returnArg.put("country", arg.getObject("country"));
		returnArg.put("comment", arg.getObject("comment"));
		
		String value = arg.getString("birthday");
		if (null != value) {
			returnArg.put("birthDay", value);
		}
		value = arg.getString("fbid");
		if (null != value) {
			returnArg.put("facebookId", value);
		}
		value = arg.getString("email");
		if (null != value) {
			returnArg.put("e-mail", value);
		}
		value = arg.getString("gender");
		if (null != value) {
			returnArg.put("gender", value);
		}
		
		return returnArg;
	}
	
	/**
	 * Carries the post argument and handler as one callback param for the image upload. Both are
	 * typed Object and cast back in FnHubCallbackWithJSON.
	 */
	private class C2SModuleSnsImageUploadParameter {
		public Object arg;
		public Object completionHandler;
	}
}

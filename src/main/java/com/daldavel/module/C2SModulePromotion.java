/*
 * Bridges promotion requests to the Mercury promotion library, the Offerwall library and the user
 * acquisition service, and turns their asynchronous events back into module results. Each public
 * static call checks its arguments and login, pushes a completion handler under its API key in
 * completionHandlerList, and then starts the library call. The matching callback class later pops
 * that handler with a result or an error. Info and Show record what was asked in static fields
 * that the callbacks read to route and label replies. The constructor creates the two libraries,
 * initialize must then run to register the callbacks, and the lifecycle overrides forward activity
 * events to both.
 */
package com.daldavel.module;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.daldavel.appinfo.ApplicationContextProvider;
import com.daldavel.module.activeuser.ActiveUser;
import com.daldavel.module.mercury.Mercury;
import com.daldavel.module.offerwall.Offerwall;
import com.daldavel.module.offerwall.OfferwallData;
import com.daldavel.module.useracquisition.Campaign;
import com.daldavel.module.useracquisition.QrcodeShareProvider;
import com.daldavel.module.useracquisition.UAData;
import com.daldavel.module.useracquisition.UAResult;
import com.daldavel.module.useracquisition.UserAcquisition;
import com.daldavel.module.useracquisition.UserAcquisitionInterface;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static entry points reach the single instance through the static promotion field. Only the
 * two library objects belong to the instance, while the handler list, delegate, social state and
 * activity reference are shared by all calls.
 */
public class C2SModulePromotion extends C2SModule {
    private static Logger logger = LoggerGroup.createLogger("HiveSDK");
    final String SOCIAL_LOGIN = "social_login";
    final String SOCIAL_CAFE = "social_cafe";
    final String SOCIAL_INQUERY = "social_inquery";
    final String MERCURY_SHOW = "mercury_show";
    final String OFFERWALL_SHOW = "offerwall_show";

    final String SOCIAL_MESSAGE = "social_message";
    final String SOCIAL_INVITATION = "social_invitation";
    final String SOCIAL_SELECT = "social_select";

    final String GAME_ = "game_";
    final String GAME_IAPSTORE = "game_iapstore";
    final String GAME_POSTBOX = "game_postbox";

	/**
	 * Both are created by the constructor. The lifecycle forwarders null-check them, but Info and
	 * Show call promotion.libMercury and promotion.libOfferwall directly, so an instance must
	 * exist before those are used.
	 */
	public Mercury libMercury = null;
	public Offerwall libOfferwall = null;

	/**
	 * These are the only values stored in callType and showCallType. The callbacks compare against
	 * them to decide whether a Show, badge Info or view Info reply is pending.
	 */
	private static final String CALL_TYPE_SHOW 		= "show";
	private static final String CALL_TYPE_BADGE_INFO = "badgeInfo";
	private static final String CALL_TYPE_VIEW_INFO 	= "viewInfo";

	/**
	 * Info keeps its request in callType, showType and badgeType, and Show its own in showCallType
	 * and shownType, so a request of one kind leaves the other's pending reply alone. The callbacks
	 * read them when the result arrives. If a second request of the same kind starts before the
	 * first one's callback, the first result is labelled with the second request's type.
	 */
	private static String callType;
	private static String showType;
	private static int badgeType;
	private static String showCallType;
	private static String shownType;

	// user acquisition API
	public static C2SModuleError Acquisition(C2SModuleArgument e) {
		// With no handler, a remote result goes to the delegate under PromotionAcquisition.
		return Acquisition(e, null);
	}

	/**
	 * Dispatches on the type argument. linkShare, qrcodeShare and qrcodeSave finish synchronously
	 * and return a default error value on success. Any other type, including a missing one,
	 * requests invitation data from the user acquisition service and reports through the handler.
	 * A null args is replaced by an empty argument, so it falls into that remote branch and fails
	 * on login or gameWorld.
	 */
	public static C2SModuleError Acquisition(C2SModuleArgument args, C2SModuleCompletionHandler handler) {
		if(args == null)
		{
			args = new C2SModuleArgument();
		}

		String strType = args.getString("type");
		C2SModuleError result = new C2SModuleError();

		if ("linkShare".equals(strType)) {
			Object url = args.getObject("url");
			if(TextUtils.isEmpty((String)url)){
				return new C2SModuleError("invite link url is missing", C2SModuleError.Code.InvalidArg);
			}

			String subject = args.getString("title");
			String message = args.getString("message");

			// The shared text puts the message and the link on separate lines. For example,
			// message "Join us" and url "u" give "Join us\nu". With no message, the text is the
			// link alone.
			StringBuffer sb = new StringBuffer();
			if(!TextUtils.isEmpty(message)) {
				sb.append(message).append("\n");
			}
			sb.append((String) url);
			String text = sb.toString();

			// ACTION_SEND inside a chooser lets the user pick any app that accepts text/plain. The
			// subject extra is only attached when a title is given.
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			if(!TextUtils.isEmpty(subject)) {
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			}
			intent.putExtra(Intent.EXTRA_TEXT, text);
			intent.setType("text/plain");
			weakActivity.get().startActivity(Intent.createChooser(intent, "Share"));

		} else if ("qrcodeShare".equals(strType)) {
			// data is the hex string form of the image bytes, as produced by byteArrayToHex,
			// decoded back here for BitmapFactory.
			String qrcodeHexString = args.getString("data");
			byte[] qrcodeData = hexToByteArray(qrcodeHexString);
			if(TextUtils.isEmpty(qrcodeHexString)){
				return new C2SModuleError("qrcode data is missing", C2SModuleError.Code.InvalidArg);
			}

			// checkSelfPermission only exists from API 23. Older devices use
			// checkCallingOrSelfPermission instead, which reports the install-time grant. From API 33
			// no permission is checked: these files need none there.
			if(Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 33) {
				if(ApplicationContextProvider.getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					return new C2SModuleError("permission denied.", C2SModuleError.Code.PermissionDenied);
				}
			} else if(Build.VERSION.SDK_INT < 23) {
				if(ApplicationContextProvider.getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					return new C2SModuleError("permission denied.", C2SModuleError.Code.PermissionDenied);
				}
			}


			Bitmap qrcodeBitmap = BitmapFactory.decodeByteArray(qrcodeData,0,qrcodeData.length);

			// The file lives in the activity's app-specific Pictures directory under one fixed
			// name, so each share overwrites the previous image.
			File image = new File(weakActivity.get().getExternalFilesDir(Environment.DIRECTORY_PICTURES),"hive_share_qrcode.png");

			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(image);
				// PNG is lossless, so the quality value of 100 has no effect on the output.
				qrcodeBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			} catch (Exception e) {
				e.printStackTrace();
				return new C2SModuleError("qrcode share fail.", C2SModuleError.Code.FailOperation);
			} finally {
				if(fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
						return new C2SModuleError("qrcode share fail.", C2SModuleError.Code.FailOperation);
					}
				}
			}

			// This runs only after the stream has been written and closed, so the chooser never
			// receives a partially written file. The other app reads it through this app's
			// provider, QrcodeShareProvider, with the read grant below.
			Uri uri = QrcodeShareProvider.getUri(weakActivity.get());

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/*");

			String subject = args.getString("title");
			String message = args.getString("message");

			if(!TextUtils.isEmpty(subject)) {
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			}

			if(!TextUtils.isEmpty(message)) {
				intent.putExtra(Intent.EXTRA_TEXT, message);
			}

			// EXTRA_STREAM carries the provider URI. FLAG_GRANT_READ_URI_PERMISSION lets the
			// chosen app open it without storage access of its own.
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			weakActivity.get().startActivity(Intent.createChooser(intent, "Share"));

		} else if ("qrcodeSave".equals(strType)) {
			String qrcodeHexString = args.getString("data");
			byte[] qrcodeData = hexToByteArray(qrcodeHexString);
			if(TextUtils.isEmpty(qrcodeHexString)){
				return new C2SModuleError("qrcode data is missing", C2SModuleError.Code.InvalidArg);
			}

			if(Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 33) {
				if(ApplicationContextProvider.getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					return new C2SModuleError("permission denied.", C2SModuleError.Code.PermissionDenied);
				}
			} else if(Build.VERSION.SDK_INT < 23) {
				if(ApplicationContextProvider.getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					return new C2SModuleError("permission denied.", C2SModuleError.Code.PermissionDenied);
				}
			}

			Bitmap qrcodeBitmap = BitmapFactory.decodeByteArray(qrcodeData,0,qrcodeData.length);

			// Unlike qrcodeShare, the image goes to the shared public Pictures directory under the
			// same fixed name, so a later save replaces the earlier file.
			File image = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),"hive_share_qrcode.png");

			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(image);
				qrcodeBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			} catch (Exception e) {
				e.printStackTrace();
				return new C2SModuleError("qrcode save fail.", C2SModuleError.Code.FailOperation);
			}finally {
				if(fos != null) {
					try {
						// Flush and close happen before the scan broadcast, so the media scanner
						// indexes a complete file and the image shows up in gallery apps.
						fos.flush();
						fos.close();
						// let the media scanner pick up the saved image
						Intent media = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						media.setData(Uri.fromFile(image));
						weakActivity.get().sendBroadcast(media);
					} catch (IOException e) {
						e.printStackTrace();
						return new C2SModuleError("qrcode save fail.", C2SModuleError.Code.FailOperation);
					}
				}
			}

		} else {
			// Without a caller handler, the result is forwarded to the delegate under
			// PromotionAcquisition.
			if (handler == null) {
				handler = new C2SModuleCompletionHandler() {
					@Override
					public void onComplete(C2SModuleArgument e, C2SModuleError f) {
						delegate.C2SModuleResult(C2SModuleApi.PromotionAcquisition, e, f);
					}
				};
			}

			// The login and gameWorld checks return before Push, so a refused request leaves no
			// handler waiting in the list.
			if(social.vid == null) {
				return new C2SModuleError("virtual id is missing", C2SModuleError.Code.NeedLogin);
			}

			String vid = social.vid;
			String uid = social.uid;
			String deviceId = ActiveUser.getDID();

			String gameWorld = args.getString("gameWorld");
			if(TextUtils.isEmpty(gameWorld)){
				return new C2SModuleError("gameWorld value is missing", C2SModuleError.Code.InvalidArg);
			}

			// gameLanguage is optional and is passed through exactly as read, which may be null.
			String gameLanguage = args.getString("gameLanguage");

			// The handler must be pushed before the request starts, because the listener pops it
			// by API key when the reply arrives.
			completionHandlerList.Push(C2SModuleApi.PromotionAcquisition, handler);

			UserAcquisition.getInstance(weakActivity.get()).requestUAData(vid, uid, deviceId, gameWorld, gameLanguage, new UserAcquisitionInterface.OnRequestUADataListener() {
				@Override
				public void onRequestUADataListener(UAResult uaResult, UAData uaData) {
					if(uaResult.isSuccess()) {
						C2SModuleArgument resultArg = new C2SModuleArgument();

						resultArg.put("inviteCommonLink", uaData.getInviteCommonLink());
						resultArg.put("inviteHivemsgLink", uaData.getInviteHivemsgLink());
						// The QR code bytes are hex-encoded so they fit in the argument map.
						// byteArrayToHex yields null when the service sent no bytes.
						resultArg.put("qrcode", byteArrayToHex(uaData.getQrcode()));

						List<C2SModuleArgument> eachCampaigns = new LinkedList<C2SModuleArgument>();

						// Each campaign becomes a map with title, desc, imgURL, item, count and
						// limit. The stage campaigns below are built in the same shape.
						for(Campaign campaign : uaData.getEachCampaignList()) {
							C2SModuleArgument eachCampaign = new C2SModuleArgument();
							eachCampaign.put("title", campaign.getTitle());
							eachCampaign.put("desc", campaign.getDesc());
							eachCampaign.put("imgURL", campaign.getImgUrl());

							C2SModuleArgument item = new C2SModuleArgument();
							// The item JSON is copied key by key into an argument map. A
							// JSONException stops the copy, but the partly filled map is still
							// attached. A null item is sent as an empty string.
							JSONObject json = campaign.getItem();
							if (json != null) {
								Iterator<String> jsonIter = json.keys();
								try {
									while(jsonIter.hasNext()) {
										String jsonKey = jsonIter.next();
										item.put(jsonKey, json.get(jsonKey));
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								eachCampaign.put("item", item);
							} else {
								eachCampaign.put("item", "");
							}

							eachCampaign.put("count", campaign.getCount());
							eachCampaign.put("limit", campaign.getLimit());

							eachCampaigns.add(eachCampaign);
						}

						resultArg.put("eachCampaigns", eachCampaigns);

						List<C2SModuleArgument> stageCampaigns = new LinkedList<C2SModuleArgument>();

						for(Campaign campaign : uaData.getStageCampaignList()) {
							C2SModuleArgument stageCampaign = new C2SModuleArgument();
							stageCampaign.put("title", campaign.getTitle());
							stageCampaign.put("desc", campaign.getDesc());
							stageCampaign.put("imgURL", campaign.getImgUrl());

							C2SModuleArgument item = new C2SModuleArgument();
							JSONObject json = campaign.getItem();
							if (json != null) {
								Iterator<String> jsonIter = json.keys();
								try {
									while(jsonIter.hasNext()) {
										String jsonKey = jsonIter.next();
										item.put(jsonKey, json.get(jsonKey));
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								stageCampaign.put("item", item);
							} else {
								stageCampaign.put("item", "");
							}

							stageCampaign.put("count", campaign.getCount());
							stageCampaign.put("limit", campaign.getLimit());

							stageCampaigns.add(stageCampaign);
						}

						resultArg.put("stageCampaigns", stageCampaigns);

						completionHandlerList.Pop(C2SModuleApi.PromotionAcquisition, resultArg, null);

					} else {
						// The failure text is the service message followed by its code in
						// parentheses, for example "timeout(500)".
						completionHandlerList.Pop(C2SModuleApi.PromotionAcquisition, null, new C2SModuleError(uaResult.getResultMsg() + "(" + uaResult.getResultCode() + ")", C2SModuleError.Code.FailOperation));
					}
				}
			});
		}

		return result;
	}

	/**
	 * A null or empty string leaves args null, which the main method turns into an empty argument.
	 * JSON that gson cannot parse returns InvalidJsonFormat without starting any request.
	 */
	public static C2SModuleError Acquisition(String args) {
		C2SModuleArgument e = null;
		if(args != null && !args.isEmpty()) {
			try {
				e = gson.fromJson(args, C2SModuleArgument.class);
			} catch (Exception ex) {
				return new C2SModuleError(ex.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
        return Acquisition(e, null);
	}

	/**
	 * Parses the string in the same way, then passes the caller's handler through.
	 */
	public static C2SModuleError Acquisition(String args, C2SModuleCompletionHandler handler) {
		C2SModuleArgument e = null;
		if(args != null && !args.isEmpty()) {
			try {
				e = gson.fromJson(args, C2SModuleArgument.class);
			} catch (Exception ex) {
				return new C2SModuleError(ex.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
        return Acquisition(e, handler);
	}

	// promotion API
	public C2SModulePromotion() {
		libMercury = new Mercury(weakActivity.get());
		libOfferwall = new Offerwall(weakActivity.get());
    }
  
    /**
     * Returns -15 when there is no promotion instance or no offerwall library yet. Otherwise it
     * returns the library's current state.
     */
    public static int GetOfferwallState() {
        int result = -15;

        if(promotion == null || promotion.libOfferwall == null) {
            return result;
        }

        result = promotion.libOfferwall.getOfferwallState();

        return result;
    }

    public static C2SModuleError Info(C2SModuleArgument args) {
        return Info(args, null);
    }

	/**
	 * Type badge asks Mercury for a badge and replies through FnMercuryCB. Type view asks for view
	 * info and replies through FnMercuryCBWithData. A non-zero integer viewId selects a custom
	 * view by id; otherwise viewId is read as a name. Any other type returns a success value
	 * without pushing a handler, so no callback follows.
	 */
	public static C2SModuleError Info(C2SModuleArgument args, final C2SModuleCompletionHandler handler) {
        if(args == null) {
	    	args = new C2SModuleArgument();
        }

        C2SModuleCompletionHandler callback = handler;
        if (callback == null) {
            callback = new C2SModuleCompletionHandler() {
                @Override
				public void onComplete(C2SModuleArgument e, C2SModuleError f) {
					delegate.C2SModuleResult(C2SModuleApi.PromotionInfo, e, f);
				}
            };
        }

        if(social.vid == null) {
        	return new C2SModuleError("virtual id is missing", C2SModuleError.Code.NeedLogin);
        }

        String strType = args.getString("type");

        if ("badge".equals(strType)) {
        	// view badge info
        	callType = CALL_TYPE_BADGE_INFO;
        	// callType is already set to badgeInfo at this point. An unknown name below clears it
        	// again, so FnMercuryCB stops matching badge events.
        	int viewId = args.getInteger("viewId");
            if (viewId != 0) {
            	// custom view
            	completionHandlerList.Push(C2SModuleApi.PromotionInfo, callback);
                showType = "customWebview";
				// badgeType holds the value FnMercuryCB waits for. A badge event whose result
				// equals it completes this request.
				badgeType = viewId;
            	promotion.libMercury.mercuryGetBadge(viewId);
            } else  {
            	// default view
            	String viewIdStr = args.getString("viewId");
            	int mercuryType = 0;
            	// The names main, notice and event share the badge code -21 and all report viewId
            	// "main". For example, a notice badge request comes back labelled main.
            	if("fullBanner".equals(viewIdStr)) {
            		mercuryType = -20;
					showType = "fullBanner";
					badgeType = mercuryType;
            	} else if("main".equals(viewIdStr)) {
            		mercuryType = -21;
					showType = "main";
					badgeType = mercuryType;
            	} else if("notice".equals(viewIdStr)) {
            		mercuryType = -21;
					showType = "main";
					badgeType = mercuryType;
            	} else if("event".equals(viewIdStr)) {
            		mercuryType = -21;
					showType = "main";
					badgeType = mercuryType;
            	} else if("noticeOnly".equals(viewIdStr)) {
            		mercuryType = -22;
					showType = "noticeOnly";
					badgeType = mercuryType;
            	} else {
            		// The type fields are cleared before returning, so a stray badge event is not
            		// matched to a request that pushed no handler. showType keeps its previous
            		// value.
            		callType = null;
					badgeType = 0;
					return new C2SModuleError("type is missing", C2SModuleError.Code.InvalidArg);
            	}

            	completionHandlerList.Push(C2SModuleApi.PromotionInfo, callback);
            	promotion.libMercury.mercuryGetBadge(mercuryType);
            }
        } else if ("view".equals(strType)) {
    		// view info
    		callType = CALL_TYPE_VIEW_INFO;
    		// For view info, badgeType changes only for custom ids. Named views leave it as it
    		// was, and FnMercuryCBWithData reads badgeType only when showType is customWebview.
    		String uid = social.uid;
    		int viewId = args.getInteger("viewId");
            if (viewId != 0) {
        		// custom view
                showType = "customWebview";
				badgeType = viewId;
            	completionHandlerList.Push(C2SModuleApi.PromotionInfo, callback);
            	promotion.libMercury.mercuryGetCustomViewInfo(uid, viewId, new FnMercuryCBWithData());
            } else {
            	// default view
            	String viewIdStr = args.getString("viewId");
            	int mercuryType = 0;
            	// Named views use the same codes that Show passes for a non-forced display:
            	// fullBanner -11, notice -12, event -13 and noticeOnly -16. The handler is pushed
            	// only after the name is recognised.
            	if("fullBanner".equals(viewIdStr)) {
            		mercuryType = -11;
					showType = "fullBanner";
            		completionHandlerList.Push(C2SModuleApi.PromotionInfo, callback);
            		promotion.libMercury.mercuryGetCustomViewInfo(uid, mercuryType, new FnMercuryCBWithData());
            	} else if("notice".equals(viewIdStr)) {
            		mercuryType = -12;
            		showType = "notice";
            		completionHandlerList.Push(C2SModuleApi.PromotionInfo, callback);
            		promotion.libMercury.mercuryGetCustomViewInfo(uid, mercuryType, new FnMercuryCBWithData());
            	} else if("event".equals(viewIdStr)) {
            		mercuryType = -13;
            		showType = "event";
            		completionHandlerList.Push(C2SModuleApi.PromotionInfo, callback);
            		promotion.libMercury.mercuryGetCustomViewInfo(uid, mercuryType, new FnMercuryCBWithData());
            	} else if("noticeOnly".equals(viewIdStr)) {
            		mercuryType = -16;
            		showType = "noticeOnly";
            		completionHandlerList.Push(C2SModuleApi.PromotionInfo, callback);
            		promotion.libMercury.mercuryGetCustomViewInfo(uid, mercuryType, new FnMercuryCBWithData());
            	} else {
            		callType = null;
            		return new C2SModuleError("type is missing", C2SModuleError.Code.InvalidArg);
            	}
            }
    	}

        // Success here only means the request was sent. The outcome arrives later through the
        // callback.
        return new C2SModuleError();
	}

	public static C2SModuleError Info(String args) {
		C2SModuleArgument e = null;
		if(args != null && !args.isEmpty()) {
			try {
				e = gson.fromJson(args, C2SModuleArgument.class);
			} catch (Exception ex) {
				return new C2SModuleError(ex.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
        return Info(e, null);
	}

	public static C2SModuleError Info(String args, C2SModuleCompletionHandler handler) {
		C2SModuleArgument e = null;
		if(args != null && !args.isEmpty()) {
			try {
				e = gson.fromJson(args, C2SModuleArgument.class);
			} catch (Exception ex) {
				return new C2SModuleError(ex.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
        return Info(e, handler);
	}

    public static C2SModuleError Show(C2SModuleArgument args) {
        return Show(args, null);
    }

	/**
	 * Shows a Mercury view, the review or more-games popup, or the offerwall, chosen by type.
	 * forced picks a different Mercury code for notice, event and noticeOnly. Every branch except
	 * review pushes a handler that FnMercuryCB or FnOfferwallCB later pops. additionalInfo is
	 * passed to the library after stray line breaks are removed.
	 */
	public static C2SModuleError Show(C2SModuleArgument args, final C2SModuleCompletionHandler handler) {
		if(args == null)
		{
			args = new C2SModuleArgument();
		}

		C2SModuleCompletionHandler callback = handler;
		if (callback == null) {
			callback = new C2SModuleCompletionHandler() {
				@Override
				public void onComplete(C2SModuleArgument e, C2SModuleError f) {
					delegate.C2SModuleResult(C2SModuleApi.PromotionShow, e, f);
				}
			};
		}

        if(social.vid == null) {
        	return new C2SModuleError("virtual id is missing", C2SModuleError.Code.NeedLogin);
        }

        String type = args.getString("type");
    	boolean forced = args.getBoolean("forced");
    	String addParam = args.getString("additionalInfo");
    	args.getString("fullBanner");

    	// strip line breaks that are outside of quoted strings
    	if (addParam != null) {
    		if (addParam.contains("\n")) {
	    		StringBuffer strBuf = new StringBuffer(addParam);
	    		StringBuffer strNewLineBuf = new StringBuffer();

	    		// nCounter counts the double quotes seen so far, including the current character,
	    		// and an even count means the position is outside a quoted string. Only \n is
	    		// removed. In {"a":"x\ny"}\n, the first break follows three quotes and is kept,
	    		// while the last follows four and is dropped.
	    		int nCounter = 0;
	    		boolean isEndOfQuotation = false;
	    		boolean isNewLine = false;

	    		for (int i = 0; i < strBuf.length(); i++)
	    		{
	    			if (strBuf.toString().substring(i, i + 1).equals("\""))
	    			{
	    				nCounter++;
	    			}

	    			if (strBuf.toString().substring(i, i + 1).equals("\n"))
	    			{
	    				isNewLine = true;
	    			}
	    			else
	    			{
	    				isNewLine = false;
	    			}

	    			isEndOfQuotation = (nCounter % 2 == 0);

	    			if (isEndOfQuotation && isNewLine)
	    			{
	    				// do nothing
	    			}
	    			else
	    			{
	    				strNewLineBuf.append(strBuf.charAt(i));
	    			}
	    		}
	    		addParam = strNewLineBuf.toString();
    		}
    	}

    	// showCallType is set before the type is checked. The unknown-type branch clears it again,
    	// so FnMercuryCB then ignores show events.
    	showCallType = CALL_TYPE_SHOW;

    	// Each Mercury branch pushes its handler before calling mercuryShowEx and records
    	// shownType, which FnMercuryCB copies into the reply as "type".
    	if ("notice".equals(type)) {
    		// show notice
    		completionHandlerList.Push(C2SModuleApi.PromotionShow, callback);
    		Mercury.setUid(social.uid);
			shownType = "notice";
    		// forced selects -14 instead of -12 for notice. event and noticeOnly follow the same
    		// pattern, with -15 instead of -13 and -17 instead of -16.
    		if(forced){
    			promotion.libMercury.mercuryShowEx(social.uid, -14, addParam);
    		}else {
    			promotion.libMercury.mercuryShowEx(social.uid, -12, addParam);
    		}
        } else if ("event".equals(type)) {
    		// show event
    		completionHandlerList.Push(C2SModuleApi.PromotionShow, callback);
    		Mercury.setUid(social.uid);
			shownType = "event";
    		if(forced){
    			promotion.libMercury.mercuryShowEx(social.uid, -15, addParam);
			}else {
    			promotion.libMercury.mercuryShowEx(social.uid, -13, addParam);
			}
        } else if ("fullBanner".equals(type)) {
    		// show fullBanner
    		completionHandlerList.Push(C2SModuleApi.PromotionShow, callback);
    		Mercury.setUid(social.uid);
			shownType = "fullBanner";
    		promotion.libMercury.mercuryShowEx(social.uid, -11, addParam);
        } else if ("noticeOnly".equals(type)) {
    		// show noticeOnly
    		completionHandlerList.Push(C2SModuleApi.PromotionShow, callback);
    		Mercury.setUid(social.uid);
			shownType = "noticeOnly";
    		if(forced){
    			promotion.libMercury.mercuryShowEx(social.uid, -17, addParam);
			}else {
    			promotion.libMercury.mercuryShowEx(social.uid, -16, addParam);
			}
        } else if ("customWebview".equals(type)) {
    		// The integer viewId is passed to Mercury unchanged as the view type. Unlike Info,
    		// this branch accepts no names.
    		int mercuryViewtype = args.getInteger("viewId");
    		// show custom view
    		completionHandlerList.Push(C2SModuleApi.PromotionShow, callback);
    		Mercury.setUid(social.uid);
			shownType = "customWebview";
            promotion.libMercury.mercuryShowEx(social.uid, mercuryViewtype, addParam);
        } else if("review".equals(type)) {
        	// Review does not push a handler. The network-disconnect callback therefore skips its
        	// Pop when shownType is "review", so it cannot consume another request's entry.
        	final String finalUid = social.uid;
        	final String finalVid = social.vid;
        	// The uid, vid and device id are captured at call time, because the popup is opened
        	// later on the UI thread.
        	final String finalDeviceId = ActiveUser.getDID();

        	shownType ="review";
        	weakActivity.get().runOnUiThread(new Runnable() {
				@Override
				public void run() {
        			promotion.libMercury.showReviewPopup(finalUid, finalVid, finalDeviceId);
				}
			});
        } else if("moreGames".equals(type)) {
			// Unlike review, moreGames pushes a handler, so its close or a network disconnect pops
			// it.
			completionHandlerList.Push(C2SModuleApi.PromotionShow, callback);

        	final String finalUid = social.uid;
        	final String finalVid = social.vid;
        	final String finalDeviceId = ActiveUser.getDID();

			shownType ="moreGames";
        	weakActivity.get().runOnUiThread(new Runnable() {
				@Override
				public void run() {
        			promotion.libMercury.showMoregamesPopup(finalUid, finalVid, finalDeviceId);
				}
			});
        } else if ("offerwall".equals(type)) {
			// shownType is not updated for the offerwall, because FnOfferwallCB builds the close
			// reply with type "offerwall" itself. Without additionalInfo, show is used instead of
			// showEx.
			completionHandlerList.Push(C2SModuleApi.PromotionShow, callback);
			OfferwallData.setUID(social.uid);
			if(TextUtils.isEmpty(addParam)){
				promotion.libOfferwall.show();
			}else{
				promotion.libOfferwall.showEx(addParam);
			}
		} else {
        	// shownType is left unchanged on an unknown type. Only showCallType is cleared.
        	showCallType = null;
        	return new C2SModuleError("type is missing", C2SModuleError.Code.InvalidArg);
        }

        return new C2SModuleError();
	}

	public static C2SModuleError Show(String args) {
		C2SModuleArgument e = null;
		if(args != null && !args.isEmpty()) {
			try {
				e = gson.fromJson(args, C2SModuleArgument.class);
			} catch (Exception ex) {
				return new C2SModuleError(ex.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
        return Show(e, null);
	}

	public static C2SModuleError Show(String args, C2SModuleCompletionHandler handler) {
		C2SModuleArgument e = null;
		if(args != null && !args.isEmpty()) {
			try {
				e = gson.fromJson(args, C2SModuleArgument.class);
			} catch (Exception ex) {
				return new C2SModuleError(ex.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
        return Show(e, handler);
	}

	/**
	 * Receives Mercury events, which are routed by the static showCallType and callType. An event
	 * that arrives after a refused call of its kind has cleared that type is dropped.
	 */
	private class FnMercuryCB implements Mercury.MercuryCB {
        /**
         * The show check and the badge check are independent, so a single event can complete a
         * Show and a badge Info in the same call. Results that are not listed in the switch are
         * ignored, for example the opened codes named in getStringMercuryResult.
         */
        @Override
        public void mercuryCallBack(int result) {
        	if(CALL_TYPE_SHOW.equals(showCallType)) {
        		switch (result) {
        		// full banner, main page or notice only closed
        		case 2 :
        		case 4 :
        		case 6 :
        			// Closed replies are posted to the UI thread and include the offerwall's
        			// current state when that library exists.
        			weakActivity.get().runOnUiThread(new Runnable() {
                        @Override
        				public void run() {
                            C2SModuleArgument resultArg = new C2SModuleArgument();
                            resultArg.put("type", shownType);
                            if(promotion != null && promotion.libOfferwall != null) {
                                resultArg.put("offerwallState", promotion.libOfferwall.getOfferwallState());
                            }
                            completionHandlerList.Pop(C2SModuleApi.PromotionShow, resultArg, null);
        				}
                    });
        			break;
        		// getStringMercuryResult names 8 as a custom view closing. Result 10 gets the same
        		// reply, built on the UI thread exactly as in the closed cases above.
        		case 8 :
        		case 10 :
        			weakActivity.get().runOnUiThread(new Runnable() {
                        @Override
        				public void run() {
                            C2SModuleArgument resultArg = new C2SModuleArgument();
                            resultArg.put("type", shownType);
                            if(promotion != null && promotion.libOfferwall != null) {
                                resultArg.put("offerwallState", promotion.libOfferwall.getOfferwallState());
                            }
                            completionHandlerList.Pop(C2SModuleApi.PromotionShow, resultArg, null);
        				}
                    });
        			break;
        		// Cases 14 and 15 pop on the calling thread and differ only in finishApp, 0 versus
        		// -1.
        		case 14 :
					C2SModuleArgument resultArgument = new C2SModuleArgument();
        			resultArgument.put("type", shownType);
        			if(promotion != null && promotion.libMercury != null) {
        				resultArgument.put("finishApp", 0);
        			}
					completionHandlerList.Pop(C2SModuleApi.PromotionShow, resultArgument, null);
        			break;
        		case 15 :
        			C2SModuleArgument resultArgumentDeactivation = new C2SModuleArgument();
        			resultArgumentDeactivation.put("type", shownType);
        			if(promotion != null && promotion.libMercury != null) {
        				resultArgumentDeactivation.put("finishApp", -1);
        			}
					completionHandlerList.Pop(C2SModuleApi.PromotionShow, resultArgumentDeactivation, null);
        			break;
        		// network disconnected
        		case 16 :
        			if(!shownType.equals("review")) {
        				completionHandlerList.Pop(C2SModuleApi.PromotionShow, null, new C2SModuleError("MERCURY_NETWORK_DISCONNECT", C2SModuleError.Code.FailOperation));
        			}
        			break;
        		}
        	}
        	// A badge reply matches when result equals the pending badgeType. Result -23 completes
        	// the pending request with "none", whichever badge was asked for. viewId is the
        	// numeric id for custom views and the stored name otherwise.
        	if(CALL_TYPE_BADGE_INFO.equals(callType)) {
        		if(badgeType == result) {
        			C2SModuleArgument resultArg = new C2SModuleArgument();
	    			resultArg.put("type","badge");
	    			if(showType.equals("customWebview")){
	    				resultArg.put("viewId", badgeType);
	    			}else{
	    				resultArg.put("viewId", showType);
	    			}

	    			if(promotion != null && promotion.libMercury != null) {
	    				// The badge is reported as "new" only when Mercury maps this result to
	    				// -25.
	    				resultArg.put("badgeType", promotion.libMercury.mercuryGetBadgeType(result) == -25?"new":"none");
	    			}
	    			completionHandlerList.Pop(C2SModuleApi.PromotionInfo, resultArg, null);
        		} else if(result == -23) {
        			C2SModuleArgument resultArg = new C2SModuleArgument();
	    			resultArg.put("type","badge");
	    			if(showType.equals("customWebview")){
	    				resultArg.put("viewId", badgeType);
	    			}else{
	    				resultArg.put("viewId", showType);
	    			}

	    			if(promotion != null && promotion.libMercury != null) {
	    				resultArg.put("badgeType", "none");
	    			}
	    			completionHandlerList.Pop(C2SModuleApi.PromotionInfo, resultArg, null);
        		}
        	}
        }
    }

	/**
	 * Handles replies only while callType is viewInfo. On result 0, the data string is parsed and
	 * written back as JSON text under "data". If parsing fails, "data" is left out but the request
	 * still succeeds. Any other result pops an error.
	 */
	private static class FnMercuryCBWithData implements Mercury.MercuryCBWithData {
        @Override
        public void mercuryCallBackWithData(int result, String data) {
    		if(CALL_TYPE_VIEW_INFO.equals(callType)) {
    			if(result == 0) {
    				C2SModuleArgument resultArg = new C2SModuleArgument();
        			resultArg.put("type","view");
        			if(showType.equals("customWebview")){
        				resultArg.put("viewId", badgeType);
        			}else{
        				resultArg.put("viewId", showType);
        			}
        			try {
        				JSONObject jsonObj = new JSONObject(data);
        				resultArg.put("data", jsonObj.toString());
    				} catch (JSONException e) {
    					e.printStackTrace();
    				}
        			completionHandlerList.Pop(C2SModuleApi.PromotionInfo, resultArg, null);
    			} else {
    				completionHandlerList.Pop(C2SModuleApi.PromotionInfo, null, new C2SModuleError("Mercury data error.", C2SModuleError.Code.FailOperation));
    			}
    		}
        }
    }

	/**
	 * Activation (-14) and deactivation (-15) go straight to the delegate without a pop, so they
	 * leave a pending Show handler in place and never reach a caller's own handler. Close (-12)
	 * pops the Show handler with type offerwall, and network disconnect (-13) pops it with an
	 * error. Other states are ignored.
	 */
	private class FnOfferwallCB implements Offerwall.OfferwallCB {
		@Override
		public void offerwallCallBack(int offerwallState) {
			switch(offerwallState) {
				// OFFERWALL_ACTIVATION
				case -14: {
					weakActivity.get().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							C2SModuleArgument resultArg = new C2SModuleArgument();
							resultArg.put("offerwallState", offerwallState);
							delegate.C2SModuleResult(C2SModuleApi.PromotionShow, resultArg, null);
						}
					});
				} break;

				// OFFERWALL_CLOSE
				case -12: {
					weakActivity.get().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							C2SModuleArgument resultArg = new C2SModuleArgument();
							resultArg.put("type", "offerwall");
							if(promotion != null && promotion.libOfferwall != null) {
								resultArg.put("offerwallState", promotion.libOfferwall.getOfferwallState());
							}
							completionHandlerList.Pop(C2SModuleApi.PromotionShow, resultArg, null);
						}
					});
				} break;

				// OFFERWALL_DEACTIVATION
				case -15: {
					weakActivity.get().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							C2SModuleArgument resultArg = new C2SModuleArgument();
							resultArg.put("offerwallState", offerwallState);
							delegate.C2SModuleResult(C2SModuleApi.PromotionShow, resultArg, null);
						}
					});
				} break;

				// OFFERWALL_NETWORK_DISCONNECT
				case -13: {
					completionHandlerList.Pop(C2SModuleApi.PromotionShow, null, new C2SModuleError("MERCURY_NETWORK_DISCONNECT", C2SModuleError.Code.FailOperation));
				} break;
			}
		}
	}

    /**
     * Codes that are not listed, including 10, 14 and 15 handled by FnMercuryCB, map to an empty
     * string.
     */
    private String getStringMercuryResult(int result) {
        String MRESULT = "";
        switch(result) {
        case 1:MRESULT="MERCURY_FULL_BANNER_OPENED";break;
        case 2:MRESULT="MERCURY_FULL_BANNER_CLOSED";break;
        case 3:MRESULT="MERCURY_MAIN_PAGE_OPENED";break;
        case 4:MRESULT="MERCURY_MAIN_PAGE_CLOSED";break;
        case 5 :MRESULT="MERCURY_NOTICE_ONLY_OPENED";break;
        case 6 :MRESULT="MERCURY_NOTICE_ONLY_CLOSED";break;
        case 7 :MRESULT="MERCURY_CUSTOM_OPENED";break;
        case 8 :MRESULT="MERCURY_CUSTOM_CLOSED";break;
        case 16 :MRESULT="MERCURY_NETWORK_DISCONNECTED";break;
        }
        return MRESULT;
    }

	/**
	 * Codes outside the range -11 to -15 give an empty string.
	 */
	private String getStringOfferwallResult(int result) {
		String OWRESULT = "";
		switch (result) {
		case -11: 		OWRESULT="OFFERWALL_OPEN";		break;
		case -12: 		OWRESULT="OFFERWALL_CLOSE";		break;
		case -14: OWRESULT="OFFERWALL_ACTIVATION";	break;
		case -15: OWRESULT="OFFERWALL_DEACTIVATION";break;
		case -13: OWRESULT="OFFERWALL_NETWORK_DISCONNECT";
		}
		return OWRESULT;
	}

	/**
	 * Each byte is masked to 0-255, given a leading zero and cut to its last two hex digits. For
	 * example, 0x0f gives "0f", and -1 gives "0ff" and then "ff". Null or empty input returns
	 * null.
	 */
	static String byteArrayToHex(byte[] a) {
		if(a == null || a.length == 0) return null;

		StringBuffer sb = new StringBuffer(a.length * 2);
		for(int i = 0; i < a.length; i++) {
			String hexValue = "0" + Integer.toHexString(0xff & a[i]);
			sb.append(hexValue.substring(hexValue.length() - 2));
		}

		return sb.toString();
	}

	/**
	 * An odd-length string gets a leading zero, so "abc" becomes "0abc" and decodes to 0x0a, 0xbc.
	 * The first digit of each pair is shifted into the high nibble and the second is added. Null
	 * or empty input returns null.
	 */
	static byte[] hexToByteArray(String str) {
		if(str == null || str.length() == 0) return null;

		if(str.length() % 2 != 0) {
			str = "0" + str;
		}

		try {
			byte[] result = new byte[str.length() / 2];
			for(int i = 0, j = 0; i < str.length(); i++, j++) {
				result[j] = (byte) (Character.digit(str.charAt(i), 16) << 4);
				result[j] += (byte)Character.digit(str.charAt(++i), 16);
			}
			return result;

		} catch(Exception ignored) {
			return null;
		}
	}


    /**
     * Must run after the constructor, because it wires FnMercuryCB and FnOfferwallCB into the
     * libraries and applies the staging and logging flags from arg. The offerwall is initialized
     * with the uid current at this moment, and Show sets it again before each offerwall display.
     */
    public C2SModuleError initialize(C2SModuleArgument arg) {
        boolean isUsingStaging = arg.getBoolean("useStaging");
        boolean logged = arg.getBoolean("showLog");

        libMercury.setIsUsingStaging(isUsingStaging);
		libMercury.setLogged(logged);
        libMercury.setCallBack(new FnMercuryCB());
		libMercury.setUseHiveModule(true);

        libOfferwall.setLogged(logged);
        libOfferwall.initialize(social.uid, isUsingStaging, new FnOfferwallCB());

		UserAcquisition.getInstance(weakActivity.get()).setLogged(logged);

        return new C2SModuleError();
    }

    /**
     * The QR code paths check WRITE_EXTERNAL_STORAGE at call time and return PermissionDenied
     * instead of requesting it, so permission results need no handling here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

	/**
	 * This and the following lifecycle overrides forward each activity event to both libraries,
	 * skipping any library that was not created.
	 */
	@Override
	public void onActivityResultInternal(int requestCode, int resultCode, Intent data) {
		if (libMercury != null) 		libMercury.onActivityResult(requestCode, resultCode, data);
		if (libOfferwall != null) 		libOfferwall.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroyInternal() {
		if (libMercury != null) 		libMercury.onActivityDestroyed();
		if (libOfferwall != null) 		libOfferwall.onActivityDestroyed();
	}

	@Override
	public void onNewIntentInternal(Intent intent) {
		if (libMercury != null) 		libMercury.onNewIntent(intent);
		if (libOfferwall != null) 		libOfferwall.onNewIntent(intent);
	}

	@Override
	public void onPauseInternal() {
		if (libMercury != null) 		libMercury.onActivityPaused();
		if (libOfferwall != null) 		libOfferwall.onActivityPaused();
	}

	@Override
	public void onRestartInternal() {
		if (libMercury != null) 		libMercury.onActivityRestarted();
		if (libOfferwall != null) 		libOfferwall.onActivityRestarted();
	}

	@Override
	public void onResumeInternal() {
		if (libMercury != null) 		libMercury.onActivityResumed();
		if (libOfferwall != null) 		libOfferwall.onActivityResumed();
	}

	@Override
	public void onStartInternal() {
		if (libMercury != null) 		libMercury.onActivityStarted();
		if (libOfferwall != null) 		libOfferwall.onActivityStarted();
	}

	@Override
	public void onStopInternal() {
		if (libMercury != null) 		libMercury.onActivityStopped();
		if (libOfferwall != null) 		libOfferwall.onActivityStopped();
	}

	@Override
	public void onWindowFocusChangedInternal(boolean hasFocus) {
		if (libMercury != null) 		libMercury.onWindowFocusChanged(hasFocus);
		if (libOfferwall != null) 		libOfferwall.onWindowFocusChanged(hasFocus);
	}
}

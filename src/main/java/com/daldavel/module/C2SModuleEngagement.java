/*
 * Exposes engagement calls as static entry points: coupon consumption, scheme processing and a
 * ready flag. Each takes a JSON string or a C2SModuleArgument, plus an optional completion
 * handler. String overloads decode through the shared Gson and delegate to the argument overloads.
 * Those check the fields, push the handler onto C2SModule's completion list keyed by API, and pass
 * the work to the UserEngagement library. The library's callbacks pop that handler on the UI
 * thread and give it a Success or FailOperation error. Schemes that arrive before any instance is
 * constructed are kept in static queues, and the constructor replays them.
 */
package com.daldavel.module;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.daldavel.module.C2SModuleError.Code;
import com.daldavel.module.activeuser.ActiveUser;
import com.daldavel.module.engagement.C2SModuleEngagementManager;
import com.daldavel.module.manager.ModuleEngagement;
import com.daldavel.module.manager.ModuleManager;
import com.daldavel.module.userengagement.UserEngagement;
import com.daldavel.module.userengagement.UserEngagementCoupon;
import com.daldavel.module.userengagement.UserEngagementCouponCB;
import com.daldavel.module.userengagement.UserEngagementCouponPlatformType;
import com.daldavel.module.userengagement.UserEngagementCouponResult;
import com.daldavel.module.userengagement.UserEngagementEventCB;
import com.daldavel.module.userengagement.UserEngagementNetwork;
import com.daldavel.module.userengagement.UserEngagementProcessResult;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class C2SModuleEngagement extends C2SModule {
	
	
	private static Logger logger = LoggerGroup
			.createLogger("ModuleManager");
	
	/**
	 * Queued schemes and their handlers are kept in two parallel queues, and the entry at each
	 * position of one belongs with the entry at the same position of the other, so both must
	 * always be added together as storeSchemeAndHandler does.
	 */
	private static Queue<C2SModuleArgument> schemesToBeProcessed = new LinkedList<C2SModuleArgument>();
	private static Queue<C2SModuleCompletionHandler> handlersToBeProcessed = new LinkedList<C2SModuleCompletionHandler>();
	/**
	 * Set by the constructor; while it is null, ProcessScheme stores its request instead of
	 * running it.
	 */
	private static C2SModuleEngagement instance = null;

    /**
     * Obtained from the activity in the constructor; ConsumeCoupon returns FailOperation while it
     * is still null.
     */
    public static UserEngagement libEngagement = null;
    public static C2SModuleEngagementManager engagementManager = null;
    
    /**
     * Set through setHiveEngagementListener; it is called without a null check when a game or hive
     * event arrives and from tryToProcessHiveEngagement, so it must be set before either happens.
     */
    static C2SModuleEngagementManager.OnProcessEngagement engagementListener = null;
    
    // whether LogD writes to logcat
    private static boolean isShowLog = false;

    /**
     * Registers C2SModule's argument deserializer so every String overload can decode JSON text
     * straight into a C2SModuleArgument.
     */
    public static Gson gson = new GsonBuilder()
            .registerTypeAdapter(C2SModuleArgument.class, new C2SModule.C2SModuleArgumentDeserializer()).create();
    
	/**
	 * The order of these steps matters. instance is set before the replay, so replayed
	 * ProcessScheme calls run instead of being queued again. libEngagement must exist first
	 * because ProcessScheme calls it directly.
	 */
	public C2SModuleEngagement(){
		super();
		instance = this;
		libEngagement = UserEngagement.getInstance(weakActivity.get());
		engagementManager = new C2SModuleEngagementManager();
		handleScheme();
	}
	
	/**
	 * Walks both queues in step and stops at the shorter one; iterating leaves the queued entries
	 * in place.
	 */
	private void handleScheme() {
		 Iterator<C2SModuleArgument> schemeIterator =  schemesToBeProcessed.iterator();
		 Iterator<C2SModuleCompletionHandler> handlerIterator =  handlersToBeProcessed.iterator();
		 while(schemeIterator.hasNext() && handlerIterator.hasNext())
		 {
			 final C2SModuleArgument arguments = schemeIterator.next();
			 final C2SModuleCompletionHandler handler = handlerIterator.next();
			 ProcessScheme(arguments, handler);
		 }
	}
    
    // store the scheme handler as static
    private static void storeSchemeAndHandler(C2SModuleArgument arguments, C2SModuleCompletionHandler handler)
    {
    	schemesToBeProcessed.add(arguments);
    	handlersToBeProcessed.add(handler);
    }
	

	@Override
	public void onStopInternal() {

	}

	@Override
	public void onNewIntentInternal(Intent intent) {
	}

	@Override
	public void onDestroyInternal() {
	}

	@Override
	public void onActivityResultInternal(int requestCode, int resultCode,
			Intent data) {
	}

	@Override
	public void onWindowFocusChangedInternal(boolean hasFocus) {
	}

	@Override
	public void onStartInternal() {
		
	}

	@Override
	public void onPauseInternal() {
	}

	@Override
	public void onResumeInternal() {
	}

	@Override
	public void onRestartInternal() {
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull
	String[] permissions, @NonNull
	int[] grantResults) {
		
	}
	
	public static void LogD(String msg) {

		if ( isShowLog )
			Log.d("C2SModuleEngagement", msg);
	}
	
	public static boolean getLogged()
	{
		return isShowLog;
	}

	
	/**
	 * Reads and sets the one static flag shared by every LogD call in the process.
	 */
	public static void setLogged(boolean logged)
	{
		isShowLog = logged;
	}
	
	
	/**
     * Consume the coupon which matches the argument you passed.
     *
     * @param argument
     *            The JSON data of coupon information.
     *
     * @return The C2SModuleError object data that have the error information.
     *         InvalidArgument and FailOperation code enumeration and string
     *         message are returned in which provided this method has failed.
     *         The "call back function" should be override by the caller.
     *         Success code enumeration will be returned if method succeeded.
     */
	public static C2SModuleError ConsumeCoupon(String argument) {
        // A null or empty string leaves arg null, which the argument overload rejects with
        // InvalidArg; text Gson cannot parse returns InvalidJsonFormat carrying the parser's own
        // message.
        C2SModuleArgument arg = null;
        
		if (argument != null) {
        	if ( !argument.isEmpty() ) {
        		try {
        			arg = C2SModuleEngagement.gson.fromJson(argument, C2SModuleArgument.class);
        		} catch (Exception e) {
					return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
				}
        	}
        }

		// No handler is passed, so the outcome is reported through the module delegate.
		return ConsumeCoupon(arg, null);
    }

	
	public static C2SModuleError ConsumeCoupon(C2SModuleArgument argument) {
		return ConsumeCoupon(argument, null);
    }


    /**
     * Consume the coupon which matches the argument you passed.
     *
     * @param argument
     *            The JSON data of coupon information.
     * @param handler
     *            Registered completion handler for coupon consumption.
     *
     * @return The C2SModuleError object data that have the error information.
     *         InvalidArgument and FailOperation code enumeration and string
     *         message are returned in which provided this method has failed.
     *         The "call back function" should be override by the caller.
     *         Success code enumeration will be returned if method succeeded.
     */
	public static C2SModuleError ConsumeCoupon(String argument, C2SModuleCompletionHandler handler) {
        C2SModuleArgument arg = null;

		if (argument != null) {
        	if ( !argument.isEmpty() ) {
        		try {
        			arg = C2SModuleEngagement.gson.fromJson(argument, C2SModuleArgument.class);
        		} catch (Exception e) {
					return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
				}
        	}
        }
        
        return ConsumeCoupon(arg, handler);
    }

	
	public static C2SModuleError ConsumeCoupon(C2SModuleArgument argument, C2SModuleCompletionHandler handler) {
		// The default handler forwards the asynchronous outcome to the delegate under
		// EngagementConsumeCoupon; the validation errors below are only returned, never sent to
		// any handler.
		if (handler == null) {
			handler = new C2SModuleCompletionHandler() {

				@Override
				public void onComplete(C2SModuleArgument result, C2SModuleError error) {
					C2SModuleEngagement.delegate.C2SModuleResult(C2SModuleApi.EngagementConsumeCoupon, result, error);
				}

			};
        }

        // A null argument, which the String overloads produce from null, empty or unparsed text,
        // is rejected before any handler is pushed.
        if (argument == null) {
            return new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.INVALID_ARGUMENT.toString(), Code.InvalidArg);
        }

        //{"couponId": , "language": , "additionalInfo": } from args
        String couponId = argument.getString("couponId");
        // getString yields null for a missing key or a non-string value, so a numeric couponId
        // fails the check below just like an absent one; additionalInfo may be null.
        String languageCode = argument.getString("language");
        String tag = argument.getString("additionalInfo");
        
        if ( TextUtils.isEmpty(couponId) || TextUtils.isEmpty(languageCode) ) {
        	return new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.INVALID_ARGUMENT.toString(), Code.InvalidArg);
        }

        if (C2SModuleEngagement.libEngagement == null) {
        	return new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.FAILED_OPERATION.toString(), Code.FailOperation);
        }

        // The handler is pushed once the arguments are accepted; this call's result pops it.
        C2SModule.completionHandlerList.Push(C2SModuleApi.EngagementConsumeCoupon, handler);

        String did = ActiveUser.getDID();
        UserEngagementNetwork.UserEngagementServerType serverType = UserEngagementNetwork.UserEngagementServerType.Live;
        
        // Maps the manager's server state to the library's server type; any state not listed keeps
        // the Live default.
        ModuleManager.SERVER_STATE curStat = ModuleManager.getInstance().getServerState();
        switch ( curStat ) {
        	case LIVE_SERVER:
        		serverType 	= UserEngagementNetwork.UserEngagementServerType.Live;
        		break;
        	case STAGING_SERVER:
        		serverType 	= UserEngagementNetwork.UserEngagementServerType.Staging;
        		break;
        	case SANDBOX_SERVER:
        		serverType 	= UserEngagementNetwork.UserEngagementServerType.Sandbox;
        		break;
        	default:
        		break;
        }
        
        // The coupon platform type is fixed; no argument field selects it.
        UserEngagementCouponPlatformType couponPlatformType = UserEngagementCouponPlatformType.UserEngagementCouponPlatformTypeK;
        String userId = social.vid;
        String socialId = social.uid;
        
        // Current wall-clock time in milliseconds, sent as decimal text.
        String timestamp = String.valueOf(System.currentTimeMillis());
        
        // The package name is read from the library's activity, while userId and socialId come
        // from the inherited social object.
        UserEngagementCoupon coupon = new UserEngagementCoupon(couponPlatformType, serverType, couponId, languageCode,
                userId, socialId, did, tag, timestamp, UserEngagement.getActivity().getPackageName());

        // A true return means the library accepted the request and will call back later; that
        // callback, not this method, pops the pushed handler.
        boolean success = C2SModuleEngagement.libEngagement.consumeCoupon(coupon, new UserEngagementCouponCB() {

            @Override
            public void onConsumeCouponCompleted(UserEngagementCouponResult result, String message) {
                // Every non-success coupon result is reported as an invalid-parameter process
                // result, which always ends in FailOperation for the handler.
                if (result == UserEngagementCouponResult.UserEngagementCouponResultSuccess) onReceiveEvent(message);
                else onFailedWithScheme(UserEngagementProcessResult.UserEngagementProcessResultInvalidParameter);
            }

            public void onReceiveEvent(String jsonData) {
                // the completion handler is called on the UI thread
                weakActivity.get().runOnUiThread(new Runnable() {
                    public void run() {
                    	// Success is reported with a null result and a default error whose code is
                    	// Success.
                    	C2SModuleEngagement.completionHandlerList.Pop(C2SModuleApi.EngagementConsumeCoupon).onComplete(null, new C2SModuleError());
                        LogD("consumeCoupon successful");
                    }
                });
            }

            public void onFailedWithScheme(final UserEngagementProcessResult errorResult) {
                weakActivity.get().runOnUiThread(new Runnable() {
                    public void run() {
                        int ret = errorResult.getResultCode();
                        LogD("Process with scheme FAIL.");

                        // Result code 100 dismisses the blocking popup held by the result and 111
                        // is only logged; either way the popped handler receives FailOperation.
                        switch (ret) {
                            case 100:
                                errorResult.dismissProcessBlockingPopup();
                                break;
                            case 111:
                                LogD("Need to show [ Alert / Update ] Dialog");
                                break;
                        }
                        C2SModuleEngagement.completionHandlerList.Pop(C2SModuleApi.EngagementConsumeCoupon).onComplete(null, new C2SModuleError(
                                ModuleEngagement.ERROR_MESSAGE.FAILED_OPERATION.toString(), C2SModuleError.Code.FailOperation));
                    }
                });
            }
        });

        C2SModuleError error;

        if (success) {
            error = new C2SModuleError();
        } else {
            // The request was refused, so the handler pushed above is popped and discarded to keep
            // the list balanced; the caller learns of the failure only from the returned error.
            C2SModule.completionHandlerList.Pop(C2SModuleApi.EngagementConsumeCoupon);
            error = new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.FAILED_OPERATION.toString(), Code.FailOperation);
        }

        return error;
    }

	
	/**
	 * A null or empty string reaches the argument overload as null and fails there with
	 * InvalidArg.
	 */
	public static C2SModuleError ProcessScheme(String argument) {
        C2SModuleArgument arg = null;
        
	if (argument != null) {
        	if ( !argument.isEmpty() ) {
        		try {
        			arg = C2SModuleEngagement.gson.fromJson(argument, C2SModuleArgument.class);
        		} catch (Exception e) {
					// Unlike the coupon overloads, a parse failure here reports the fixed
					// invalid-JSON message rather than the parser's text.
					return new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.INVALID_JSON_FORMAT.toString(), Code.InvalidJsonFormat);
				}
        	}
        }

		return ProcessScheme(arg, null);
    }

    
    public static C2SModuleError ProcessScheme(C2SModuleArgument argument) {
		return ProcessScheme(argument, null);
    }


    /**
     * Process the engagement function by scheme you passed.
     *
     * @param argument
     *            The scheme to cross promote/interwork.
     * @param handler
     *            Registered completion handler for scheme processing.
     *
     * @return The C2SModuleError object data that have the error information.
     *         InvalidArgument and FailOperation code enumeration and string
     *         message are returned in which provided this method has failed.
     *         The "call back function" should be override by the caller.
     *         Success code enumeration will be returned if method succeeded.
     */
	public static C2SModuleError ProcessScheme(String argument, C2SModuleCompletionHandler handler) {
        C2SModuleArgument arg = null;

        if (argument != null) {
        	if ( !argument.isEmpty() ) {
        		try {
        			arg = C2SModuleEngagement.gson.fromJson(argument, C2SModuleArgument.class);
        		} catch (Exception e) {
					return new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.INVALID_JSON_FORMAT.toString(), Code.InvalidJsonFormat);
				}
        	}
        }

		return ProcessScheme(arg, handler);
    }

	
	public static C2SModuleError ProcessScheme(C2SModuleArgument argument, C2SModuleCompletionHandler handler) {
		if (handler == null) {
            handler = new C2SModuleCompletionHandler() {

                @Override
                public void onComplete(C2SModuleArgument result, C2SModuleError error) {
                    C2SModuleEngagement.delegate.C2SModuleResult(C2SModuleApi.EngagementProcessScheme, result, error);
                }

            };
        }

        if (argument == null) {
            return new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.INVALID_ARGUMENT.toString(), Code.InvalidArg);
        }

        //{"scheme": , "from": } from args
		String scheme = argument.getString("scheme");
		// Only scheme is required; from may be null and is passed unchanged to the listener.
		final String from = argument.getString("from");

		// An empty scheme is rejected before the handler is pushed or queued, so nothing is left
		// on the completion list or in the queues.
		if (TextUtils.isEmpty(scheme)) {
            return new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.INVALID_ARGUMENT.toString(), Code.InvalidArg);
        }
		
		// if this module has not been constructed yet, process the scheme later
        if(instance==null)
        {
        	// The deferred call still returns Success now; its handler is invoked only after a
        	// constructor replays the queue.
        	storeSchemeAndHandler(argument, handler);
        	return new C2SModuleError();
        }
		// From here the call always returns Success, and the real outcome arrives only through the
		// popped handler.
		C2SModule.completionHandlerList.Push(C2SModuleApi.EngagementProcessScheme, handler);

        libEngagement.processEngagementScheme(scheme, new UserEngagementEventCB() {

            @Override
            public void onReceiveEvent(final String jsonData) {
                try {
                    // The payload must look like {"events":[{"event":{"host":"game"}}]}; only the
                    // first entry is read, and any missing key or wrong type throws JSONException,
                    // which ends in FailOperation below.
                    JSONObject obj = new JSONObject(jsonData);
                    JSONArray eventEntries = obj.getJSONArray("events");
                    JSONObject eventObj = eventEntries.getJSONObject(0);
                    JSONObject event = eventObj.getJSONObject("event");
                    String host = event.getString("host");

                    if (TextUtils.equals(host, "game")) {
                        //host == game, need to callback to game
                        weakActivity.get().runOnUiThread(new Runnable() {
                            public void run() {
                                C2SModuleEngagement.completionHandlerList.Pop(C2SModuleApi.EngagementProcessScheme).onComplete(null, new C2SModuleError());
                                LogD("Process with scheme successful : host = game");
                            }
                        });

                        engagementListener.onProcessGameEngagement(from, jsonData);
                    } else if (TextUtils.equals(host, "hive")) {
                        //host == hive, need to process here
                        weakActivity.get().runOnUiThread(new Runnable() {
                            public void run() {
                                C2SModuleEngagement.completionHandlerList.Pop(C2SModuleApi.EngagementProcessScheme).onComplete(null, new C2SModuleError());

                                LogD("Process with scheme successful : host = hive");
                            }
                        });

                        engagementListener.onProcessHiveEngagement(from, jsonData);
                    } else {
                        weakActivity.get().runOnUiThread(new Runnable() {
                            public void run() {
                                C2SModuleEngagement.completionHandlerList.Pop(C2SModuleApi.EngagementProcessScheme).onComplete(null,
                                        new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.FAILED_OPERATION.toString(), Code.FailOperation));
                                LogD("Process with scheme failed : host = something else");
                            }
                        });
                    }
                } catch (JSONException e) {
                    // A parse failure is printed and then reported to the handler as FailOperation
                    // on the UI thread.
                    e.printStackTrace();

                    weakActivity.get().runOnUiThread(new Runnable() {
                        public void run() {
                            C2SModuleEngagement.completionHandlerList.Pop(C2SModuleApi.EngagementProcessScheme).onComplete(null,
                                    new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.FAILED_OPERATION.toString(), Code.FailOperation));
                            LogD("Process with scheme failed : failed parsing");
                        }
                    });
                }
            }

            @Override
            public void onFailedWithScheme(final UserEngagementProcessResult errorResult) {
                weakActivity.get().runOnUiThread(new Runnable() {
                    public void run() {
                        int ret = errorResult.getResultCode();

                        LogD("Process with scheme FAIL.");

						// Code 100 dismisses the blocking popup; 111, 112 and any other code take
						// no extra step, and every code ends in FailOperation.
						switch (ret) {
                            case 100:
                                errorResult.dismissProcessBlockingPopup();
                                break;
                            case 111:
								break;
                            case 112:
								break;
                        }

                        C2SModuleEngagement.completionHandlerList.Pop(C2SModuleApi.EngagementProcessScheme).onComplete(null,
                                new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.FAILED_OPERATION.toString(), Code.FailOperation));
                    }
                });
            }
        });

        // Success here only means the request was handed to the library.
        return new C2SModuleError();
    }

	
	public static C2SModuleError SetReady(String argument) {
        C2SModuleArgument arg = null;

        if (argument != null) {
        	if ( !argument.isEmpty() ) {
        		try {
        			arg = C2SModuleEngagement.gson.fromJson(argument, C2SModuleArgument.class);
        		} catch (Exception e) {
					// The argument is parsed only to reject malformed JSON with InvalidJsonFormat;
					// the overload it reaches ignores any parsed value.
					return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
				}
        	}
        }
     
		return SetReady(arg, null);
    }


    /**
     * Mark the engagement module as ready (logged in).
     *
     * @param argument
     *            The JSON data, not used.
     * @param handler
     *            The completion handler, not used.
     *
     * @return The C2SModuleError object data that have the error information.
     *         InvalidJsonFormat code enumeration and string message are
     *         returned if the argument cannot be parsed.
     *         Success code enumeration will be returned otherwise.
     */
	public static C2SModuleError SetReady(String argument, C2SModuleCompletionHandler handler) {
        C2SModuleArgument arg = null;

        if (argument != null) {
        	if ( !argument.isEmpty() ) {
        		try {
        			arg = C2SModuleEngagement.gson.fromJson(argument, C2SModuleArgument.class);
        		} catch (Exception e) {
					return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
				}
        	}
        }
        
        return SetReady(arg, handler);
    }

	
	public static C2SModuleError SetReady(C2SModuleArgument argument) {
		return SetReady(argument, null);
    }

	
	public static C2SModuleError SetReady(C2SModuleArgument argument, C2SModuleCompletionHandler handler) {
		// marks the module as logged in; argument and handler are not used
		ModuleEngagement.setIsLoggedIn(true);

		// Always returns Success, whatever was passed.
		return new C2SModuleError();		
	}


	/**
	 * Delegates entirely to the listener set by setHiveEngagementListener.
	 */
	public static void tryToProcessHiveEngagement() {
		engagementListener.onProcessEngagement();
    }

	
	public static void setHiveEngagementListener(C2SModuleEngagementManager.OnProcessEngagement listener) {
		// Replaces any earlier listener; later game and hive events go to the new one.
		logger.d("[processHiveInterwork] setHiveEngagementListener");
		engagementListener = listener;
	}

}

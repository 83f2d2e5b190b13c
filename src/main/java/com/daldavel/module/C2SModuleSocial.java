/*
 * Exposes static entry points (Info, Initialize, Show) that accept an argument map or a JSON
 * string and report results through a completion handler, which defaults to one that forwards to
 * the shared result delegate. Initialize records the app id and server state, creates the
 * sub-modules in shared static fields (sns, a payment module, push, promotion, tracking,
 * engagement), pushes its handler, and then calls the instance initialize, which configures and
 * starts ActiveUser. ActiveUser reports back through FnActiveUserCB, which runs InitNext. InitNext
 * initializes sns, then payment, then push, then promotion, and pops the pushed handler on the
 * first failure or on completion. initStatus guards against re-entry: it moves from None to
 * Progress, and then to Initted, or back to None on failure. Activity lifecycle events are
 * forwarded to ActiveUser.
 */
package com.daldavel.module;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import com.daldavel.appinfo.ApplicationContextProvider;
import com.daldavel.module.activeuser.ActiveUser;
import com.daldavel.module.activeuser.ActiveUserData;
import com.daldavel.module.activeuser.ActiveUserNotifier;
import com.daldavel.module.activeuser.ActiveUserProperties;
import com.daldavel.module.activeuser.checkpermission.CheckPermission;
import com.daldavel.module.activeuser.useragree.UserAgreeNotifier;
import com.daldavel.module.hiveauth.adult.HiveAdultAuthorization;
import com.daldavel.module.hiveiap.HiveIAPException;
import com.daldavel.module.hiveiap.HiveIAPUser;
import com.daldavel.module.internal.sns.C2SModuleSnsFactory;
import com.daldavel.module.manager.ModuleManager;

import java.lang.ref.WeakReference;

public class C2SModuleSocial extends C2SModule {
    /**
     * Built in the constructor from the activity currently held by weakActivity, so
     * SetMainActivity must run before the first Initialize creates the shared instance.
     */
    public ActiveUser libActiveUser = null;

	/**
	 * Replaced on every adultAuth Show; the static reference keeps the latest authorization object
	 * reachable while its flow is open.
	 */
	static HiveAdultAuthorization adultAuth = null;

    /**
     * Set by the instance initialize from the top-level "useStaging" key;
     * C2SModuleNetwork.useStaging is instead taken from the "Sns" sub-map's own "useStaging".
     */
    public static boolean useStaging = false;
    public static boolean useSandBox = false;  // sandbox 서버 선택에 사용함
    public static boolean useDevelop = false;  // staging 서버 선택에 사용함

    /**
     * Re-entry state: Progress lasts from the first initialize until InitNext or FnActiveUserCB
     * settles it. Initted is set in InitNext only when the payment module initializes
     * synchronously. None is restored on every failure path so that a retry is accepted.
     */
    public enum C2SModuleSocialInitStatus {
        None,
        Progress,
        Initted,
    }

    public C2SModuleSocialInitStatus initStatus = C2SModuleSocialInitStatus.None;		// 재진입 flag
    /**
     * Reported as "isAuthorized" and "autoLoginType" in the result map InitNext hands back.
     */
    public boolean isAuthorized = false;
    public String autoLoginType = "";
    /**
     * Copied from the argument in initialize and passed to setEnableUserAgreeUI when an agreement
     * check is requested.
     */
    public int agreementColorType;

    public C2SModuleSocial() {
        libActiveUser = new ActiveUser(weakActivity.get());
    }

    public String uid;
    public String vid;

    public boolean checkAgreement;  // 이용약관 동의화면 출력 유무 flag

    /**
     * Sub-maps taken from the Initialize argument under "Sns", "Inapp", "HiveIAP", "Push" and
     * "Promotion". They are kept on the instance because InitNext passes them to each module only
     * after ActiveUser answers, which happens later.
     */
    public C2SModuleArgument argSns = null;
    public C2SModuleArgument argInapp = null;
    public C2SModuleArgument argHiveIAP = null;
    public C2SModuleArgument argPostBox = null;
    public C2SModuleArgument argPush = null;
    public C2SModuleArgument argPromotion = null;

    public static C2SModuleError Info(C2SModuleArgument arg) {
		return Info(arg, null);
	}

	/**
	 * Only the "notice" type is handled. The returned success means the request was started; the
	 * notice fields reach the handler later, from the listener. This relies on Initialize having
	 * already created the shared social instance.
	 */
	public static C2SModuleError Info(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
		// A null argument becomes an empty map, so it reaches the type check instead of failing on
		// a null reference.
		if (arg == null) arg = new C2SModuleArgument();
		// The default handler tags the result with SocialInfo and passes it to the shared
		// delegate, so SetCommonResultDelegate must have been called when no handler is given.
		if (handler == null) {
			handler = new C2SModuleCompletionHandler() {
				@Override
				public void onComplete(C2SModuleArgument result, C2SModuleError error) {
					delegate.C2SModuleResult(C2SModuleApi.SocialInfo, result, error);
				}
			};
		}

        C2SModuleError error;
        String type = arg.getString("type");
        if ("notice".equals(type)) {
            final C2SModuleCompletionHandler completionHandler = handler;
            ActiveUser.OnActiveUserNoticePopupInfoListener listener = new ActiveUser.OnActiveUserNoticePopupInfoListener() {
                @Override
                public void onNoticePopupInfo(String defaultUrl, String url, long remainTime, String cacheNo) {
                    C2SModuleArgument resultArg = new C2SModuleArgument();
                    resultArg.put("defaultUrl", defaultUrl);
                    resultArg.put("url", url);
                    resultArg.put("remainTime", remainTime);
                    resultArg.put("cacheNo", cacheNo);
                    completionHandler.onComplete(resultArg, new C2SModuleError());
                }
            };
            // serverId is passed as found and may be absent from the map.
            social.libActiveUser.getNoticePopupInfo(arg.getString("serverId"), listener);
            error = new C2SModuleError();
        } else {
            error = new C2SModuleError("type is missing", C2SModuleError.Code.InvalidArg);
        }

        return error;
    }

    /**
     * A null or empty string skips parsing and leaves the argument null, which the map overload
     * turns into an empty map. A parse failure returns InvalidJsonFormat without calling that
     * overload, so no handler ever fires.
     */
    public static C2SModuleError Info(String arg) {
    	C2SModuleArgument argument = null;
		if (arg != null && !arg.isEmpty()) {
			try {
				argument = gson.fromJson(arg, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		return Info(argument, null);
	}

	/**
	 * Same parsing as the single-argument form, but the caller's handler is passed through.
	 */
	public static C2SModuleError Info(String arg, C2SModuleCompletionHandler handler) {
		C2SModuleArgument argument = null;
		if (arg != null && !arg.isEmpty()) {
			try {
				argument = gson.fromJson(arg, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		return Info(argument, handler);
	}

    public static C2SModuleError Initialize(C2SModuleArgument arg) {
		return Initialize(arg, null);
	}

	/**
	 * The return value is only the immediate outcome; the final result comes through the handler,
	 * which is pushed under SocialInitialize and popped by InitNext or FnActiveUserCB.
	 */
	public static C2SModuleError Initialize(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
		if (arg == null) arg = new C2SModuleArgument();
		if (handler == null) {
			handler = new C2SModuleCompletionHandler() {
				@Override
				public void onComplete(C2SModuleArgument result, C2SModuleError error) {
					delegate.C2SModuleResult(C2SModuleApi.SocialInitialize, result, error);
				}
			};
		}
		// A call while one is in progress changes nothing: the pending one goes on.
		if (social != null && social.initStatus == C2SModuleSocialInitStatus.Progress) {
			return new C2SModuleError("init progress", C2SModuleError.Code.OperationPending);
		}

        // Without "appId", the package name is used and stored only in C2SModuleAppInfo; a given
        // appId is also saved into ModuleManager's data.
        String appId = arg.getString("appId");
        if(appId == null) {
        	appId = ApplicationContextProvider.getContext().getPackageName();
			C2SModuleAppInfo.getInstance().setAppId(appId);
		} else {
			ModuleManager.getDatas(ApplicationContextProvider.getContext()).setAppID(appId);
			C2SModuleAppInfo.getInstance().setAppId(appId);
		}

        // A new sns instance is created on every call, including re-initialization. A null result
        // returns Broken before the handler is pushed, so the caller learns of it only from the
        // return value.
        sns = C2SModuleSnsFactory.create();
		if (sns == null) {
			return new C2SModuleError("sns lib is missing", C2SModuleError.Code.Broken);
		}

        // The shared instance is created once and reused on later calls, keeping its libActiveUser
        // and initStatus.
        if(social == null) {
            social = new C2SModuleSocial();
        }

        // Pushed only after the early returns above, so a call refused as pending or broken leaves
        // the stack unchanged, and each accepted call adds exactly one handler for the later pop.
        completionHandlerList.Push(C2SModuleApi.SocialInitialize, handler);

        // A missing "Sns" map becomes empty; its "showLog" and "useStaging" drive sns logging and
        // the network staging flag.
        social.argSns = (C2SModuleArgument)arg.getObject("Sns");
        if(social.argSns == null) {
            social.argSns = new C2SModuleArgument();
        }
        sns.isShowLog = social.argSns.getBoolean("showLog");
        C2SModuleNetwork.useStaging = social.argSns.getBoolean("useStaging");

        // Sandbox wins over develop, and live is the fallback. For example, useSandbox true with
        // useDevelop true selects SANDBOX_SERVER, and both false selects LIVE_SERVER. useDevelop
        // stays in the static field for initialize to read.
        boolean sandbox = arg.getBoolean("useSandbox");
		useDevelop = arg.getBoolean("useDevelop");
		if (sandbox ==true) {
			ModuleManager.getInstance().setServerState(ModuleManager.SERVER_STATE.SANDBOX_SERVER);
		} else if (useDevelop == true) {
			ModuleManager.getInstance().setServerState(ModuleManager.SERVER_STATE.STAGING_SERVER);
		}  else {
			ModuleManager.getInstance().setServerState(ModuleManager.SERVER_STATE.LIVE_SERVER);
		}

        // The presence of a "HiveIAP" map selects that payment module; otherwise "Inapp" is used,
        // defaulting to an empty map. InitNext tests inapp first. So if an earlier call created
        // inapp and a later one passes "HiveIAP", the existing inapp is still the module that
        // InitNext initializes.
        social.argHiveIAP = (C2SModuleArgument)arg.getObject("HiveIAP");
        if (social.argHiveIAP != null) {
			if (hiveiap == null) {
				hiveiap = new C2SModuleHiveIAP();
			}
		} else {
			social.argInapp = (C2SModuleArgument)arg.getObject("Inapp");
			if(social.argInapp == null) {
				social.argInapp = new C2SModuleArgument();
			}
			if(inapp == null) {
				inapp = new C2SModuleInapp();
			}
		}

		// push receives the map only when it is first created; on later calls the refreshed
		// argPush reaches it through push.initialize in InitNext.
		social.argPush = (C2SModuleArgument)arg.getObject("Push");
        if(social.argPush == null) {
            social.argPush = new C2SModuleArgument();
        }
        if(push == null) {
            push = new C2SModulePush(social.argPush);
        }

        social.argPromotion = (C2SModuleArgument)arg.getObject("Promotion");
        if(social.argPromotion == null) {
            social.argPromotion = new C2SModuleArgument();
        }
        if(promotion == null) {
            promotion = new C2SModulePromotion();
        }

        // The terms agreement is asked for at start only when this call's checkAgreement says so.
        if(arg.getBoolean("checkAgreement")) {
            // The color type is read from the same argument; initialize also stores it on the
            // instance.
            social.libActiveUser.setEnableUserAgreeUI(arg.getInteger("agreementColorType"));
        }

		// Tracking 모듈 사용 여부 확인.
		// argument 조건 : "Tracking":{}
		C2SModuleArgument Tracking = (C2SModuleArgument)arg.getObject("Tracking");
		// Tracking is created only when a "Tracking" map is present, and only once.
		if(Tracking != null && tracking == null) {
			tracking = new C2SModuleTracker(Tracking);
		}

		// Engagement 모듈 초기화
		C2SModuleEngagement.setLogged(arg.getBoolean("showLog"));
		if(engagement == null)
			engagement = new C2SModuleEngagement();

        return social.initialize(arg, handler);
    }

    public static C2SModuleError Initialize(String arg) {
    	C2SModuleArgument argument = null;
		if (arg != null && !arg.isEmpty()) {
			try {
				argument = gson.fromJson(arg, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		return Initialize(argument, null);
	}

	public static C2SModuleError Initialize(String arg, C2SModuleCompletionHandler handler) {
        C2SModuleArgument argument = null;
        if (arg != null && !arg.isEmpty()) {
            try {
                argument = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Initialize(argument, handler);
    }

	/**
	 * The default handlers of Info, Initialize and Show read this field when they complete, so it
	 * must be set before any call made without a handler.
	 */
	public static void SetCommonResultDelegate(C2SModuleResultDelegate delegate) {
		C2SModuleSocial.delegate = delegate;
	}

	/**
	 * Held weakly, so once the activity is collected get() returns null. The adultAuth and
	 * requestPermission paths, and the constructor, all call get() on it.
	 */
	public static void SetMainActivity(Activity mainActivity) {
    	weakActivity = new WeakReference<Activity>(mainActivity);
	}

	public static C2SModuleError Show(C2SModuleArgument arg) {
		return Show(arg, null);
	}

    /**
     * Only "requestPermission" pushes the handler; "notice" and "adultAuth" call theirs directly
     * from their listeners, and "terms" answers by its return alone. An unknown type returns
     * InvalidArg.
     */
    public static C2SModuleError Show(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
		if (arg == null) arg = new C2SModuleArgument();
		if (handler == null) {
			handler = new C2SModuleCompletionHandler() {
				@Override
				public void onComplete(C2SModuleArgument result, C2SModuleError error) {
					delegate.C2SModuleResult(C2SModuleApi.SocialShow, result, error);
				}
			};
		}

        C2SModuleError error;
        String type = arg.getString("type");
        // A missing or empty redirectURL uses the no-argument form of showUserAgreeTerms.
        if ("terms".equals(type)) {
            String redirectURL = arg.getString("redirectURL");
            if(redirectURL == null || redirectURL.length() == 0) {
                social.libActiveUser.showUserAgreeTerms();
            } else {
                social.libActiveUser.showUserAgreeTerms(redirectURL);
            }
            error = new C2SModuleError();
		} else if ("adultAuth".equals(type)) {
			C2SModuleLoginUserInfo userInfo = C2SModuleLoginUserInfo.getInstance();
			// Either id alone is enough; InvalidArg is returned only when both uid and vid are
			// null.
			if(userInfo.getUid() == null && userInfo.getVid() == null) {
				error = new C2SModuleError("Invalid argument.(uid is null, vid is null.)", C2SModuleError.Code.InvalidArg);

			} else {
				HiveIAPUser iapUser = null;
				// If HiveIAPUser throws, the exception is printed and the authorization still runs
				// with a null user.
				try {
					iapUser = new HiveIAPUser(userInfo.getUid(), userInfo.getUidSessionKey(),
							userInfo.getVid(), userInfo.getVidSessionKey());
				} catch (HiveIAPException e) { e.printStackTrace(); }
				final HiveIAPUser user = iapUser;
				final String gameLanguage = arg.getString("gameLanguage");
				final C2SModuleCompletionHandler completionHandler = handler;
                // Creation and start run on the activity's UI thread. This method returns success
                // at once, and the result arrives later through the listener.
                weakActivity.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
						adultAuth = new HiveAdultAuthorization();
						adultAuth.completeTeenAuthen(weakActivity.get(), user, gameLanguage, new HiveAdultAuthorization.AdultAuthResultListener() {
							@Override
							public void onCompleteTeenAuthentica(String result) {
								C2SModuleArgument resultArg = new C2SModuleArgument();
								resultArg.put("type", "adultAuth");
								resultArg.put("result", result);
								completionHandler.onComplete(resultArg, new C2SModuleError());
							}
						});
                    }
                });

                error = new C2SModuleError();
            }
        } else if ("notice".equals(type)) {
			final C2SModuleCompletionHandler completionHandler = handler;
			ActiveUser.OnActiveUserNoticePopupInfoListener listener = new ActiveUser.OnActiveUserNoticePopupInfoListener() {
				@Override
				public void onNoticePopupInfo(String defaultUrl, String url, long remainTime, String cacheNo) {
					C2SModuleArgument resultArg = new C2SModuleArgument();

					resultArg.put("defaultUrl", defaultUrl);
					resultArg.put("url", url);
					resultArg.put("remainTime", remainTime);
					resultArg.put("cacheNo", cacheNo);
					completionHandler.onComplete(resultArg, new C2SModuleError());
				}
			};
			// Unlike Info's getNoticePopupInfo, this displays the popup; the same four fields are
			// still passed to the handler.
			social.libActiveUser.showNoticePopup(arg.getString("serverId"), listener);
			error = new C2SModuleError();
		} else if ("requestPermission".equals(type)) {
            // Pushed before branching, because every branch below answers through Pop, including
            // those that answer synchronously.
            completionHandlerList.Push(C2SModuleApi.SocialShow, handler);

			boolean permissionWriteExternalStorage = arg.getBoolean("permissionWriteExternalStorage");

			final C2SModuleArgument resultArgument = new C2SModuleArgument();
			resultArgument.put("type", "requestPermission");

			// Runtime permissions exist from API 23 (M). On older versions permissions are granted
			// at install, so the result reports isChecked true without any check.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				ActiveUserProperties.loadProperties(weakActivity.get());
				// The check runs only once. When it is already recorded, the stored flag is
				// answered immediately.
				if (!CheckPermission.getInstance().isChecked()) {
					CheckPermission.OnActiveUserCheckPermissionListener listener = new CheckPermission.OnActiveUserCheckPermissionListener() {

						@Override
						public void onActiveUserCheckPermissionListener() {
							// The check is recorded first, then ActiveUserData is created, and
							// only then is the handler popped with the recorded flag. This inner
							// map shadows the outer resultArgument.
							CheckPermission.getInstance().checked(weakActivity.get());

							ActiveUserData.create(weakActivity.get());

							C2SModuleArgument resultArgument = new C2SModuleArgument();
							resultArgument.put("type", "requestPermission");
							resultArgument.put("isChecked", CheckPermission.getInstance().isChecked());
							completionHandlerList.Pop(C2SModuleApi.SocialShow, resultArgument, null);
						}
					};

					// Storage permission joins the request only when the caller asks for it.
					if(permissionWriteExternalStorage == true) {
						CheckPermission.getInstance().setEnableRequestStoragePermission();
					}

					CheckPermission.getInstance().setListener(listener);
					String[] deniedPermissions = CheckPermission.getInstance().getDeniedPermissionList(weakActivity.get());
					// A permission request is started only when something is denied; else the
					// check is recorded at once.
					if (deniedPermissions.length > 0) {
						CheckPermission.getInstance().requestPermission(weakActivity.get());
					} else {
						listener.onActiveUserCheckPermissionListener();
					}

				} else {
					resultArgument.put("isChecked", CheckPermission.getInstance().isChecked());
					completionHandlerList.Pop(C2SModuleApi.SocialShow, resultArgument, null);
				}
			} else {
				resultArgument.put("isChecked", true);
				completionHandlerList.Pop(C2SModuleApi.SocialShow, resultArgument, null);
			}

			error = new C2SModuleError();

		} else {
            error = new C2SModuleError("type is missing", C2SModuleError.Code.InvalidArg);
        }

        return error;
    }

    public static C2SModuleError Show(String arg) {
        C2SModuleArgument argument = null;
        if (arg != null && !arg.isEmpty()) {
            try {
                argument = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Show(argument, null);
    }

    public static C2SModuleError Show(String arg, C2SModuleCompletionHandler handler) {
        C2SModuleArgument argument = null;
        if (arg != null && !arg.isEmpty()) {
            try {
                argument = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Show(argument, handler);
    }

    /**
     * Android requires colors to hold at least width*height ARGB values, read row by row; for
     * example, a 2x3 bitmap needs six ints.
     */
    public static Bitmap createBitmap(int[] colors,
												  int width, int height) {
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }

    // Initialize 실행 후 sns, inapp, push 모듈 init 시작하는 메소드
    public void InitNext() {
		final C2SModuleSocial current = this;
        sns.Initialize(argSns, new C2SModuleSns.C2SModuleSnsInitCompletionHandler() {
            @Override
            public void onComplete(C2SModuleError error) {
                // A null error from sns counts as success, the same as Code.Success.
                if(error == null || error.getCode() == C2SModuleError.Code.Success) {
					C2SModuleError initError = null;
                    // Inapp Module Init
					if(inapp != null) {
						initError = inapp.initialize(argInapp);
						if (initError.getCode() != C2SModuleError.Code.Success) {
							current.initStatus = C2SModuleSocial.C2SModuleSocialInitStatus.None;
							completionHandlerList.Pop(C2SModuleApi.SocialInitialize, null, initError);
							return;
						}
					} else {
						initError = hiveiap.initialize(argHiveIAP);
						if (initError.getCode() != C2SModuleError.Code.Success) {
							current.initStatus = C2SModuleSocial.C2SModuleSocialInitStatus.None;
							completionHandlerList.Pop(C2SModuleApi.SocialInitialize, null, initError);
							return;
						}
					}

                    // Push Module Init
                    initError = push.initialize(argPush);
                    if(initError.getCode() != C2SModuleError.Code.Success) {
						current.initStatus = C2SModuleSocial.C2SModuleSocialInitStatus.None;
                        completionHandlerList.Pop(C2SModuleApi.SocialInitialize, null, initError);
                        return;
                    }

                    // Promotion Module Init
                    initError = promotion.initialize(argPromotion);
                    if(initError.getCode() != C2SModuleError.Code.Success) {
						current.initStatus = C2SModuleSocial.C2SModuleSocialInitStatus.None;
                        completionHandlerList.Pop(C2SModuleApi.SocialInitialize, null, initError);
                        return;
                    }

					// 결제 모듈이 동기 초기화인 경우 여기서 초기화 완료 처리
                    if(inapp != null && inapp.asyncInitialize == false || hiveiap != null && hiveiap.asyncInitialize == false) {
						current.initStatus = C2SModuleSocialInitStatus.Initted;

						C2SModuleArgument resultArg = new C2SModuleArgument();
						resultArg.put("isAuthorized", social.isAuthorized);
						resultArg.put("autoLoginType", social.autoLoginType);
						resultArg.put("did", ActiveUser.getDID());
						// When this returns non-null, this method does not pop the handler.
						if (null == sns.PGSLoginProcInternal(resultArg, null)) {
							// An SNS with no Play Games step (Kakao) starts none: the initialize is answered here.
							completionHandlerList.Pop(C2SModuleApi.SocialInitialize, resultArg, null);
						}
					}
                } else {
					// An sns failure is forwarded as is, with no result map.
					current.initStatus = C2SModuleSocial.C2SModuleSocialInitStatus.None;
                    completionHandlerList.Pop(C2SModuleApi.SocialInitialize, null, error);
                }
            }
        });
    }

	/**
	 * Logging, server id and both notifiers are reapplied on every call, whatever the state,
	 * before the switch decides whether ActiveUser starts.
	 */
	public C2SModuleError initialize(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
        boolean showLog = arg.getBoolean("showLog");
        useStaging = arg.getBoolean("useStaging");  // staging 사용 여부
        useSandBox = arg.getBoolean("useSandbox");  // sandbox 사용 여부

        boolean permissionWriteExternalStorage = arg.getBoolean("permissionWriteExternalStorage");

        String serverId = arg.getString("serverId");   // Can be null
        if (showLog) {
            HiveAdultAuthorization.setLogged(true);
        } else {
            HiveAdultAuthorization.setLogged(false);
        }
        C2SModuleNetwork.isShowLog = showLog;
        libActiveUser.setLogged(showLog);
        libActiveUser.setServerId(serverId);
        // Replacing the notifier on every call keeps ActiveUser's result routed to FnActiveUserCB,
        // and from there to InitNext, on this instance.
        libActiveUser.setActiveUserNotifier(new FnActiveUserCB());
        libActiveUser.setUserAgreeNotifier(new FnUserAgreeCB());

		if(permissionWriteExternalStorage == true) {
			libActiveUser.setEnableRequestStoragePermission();
		}

        C2SModuleError error;
        // The enum's three constants each have a case, so the default branch is not reached by
        // them.
        switch(initStatus) {
            case None:    // 최초 초기화

				// Progress is set before start, so any Initialize arriving before ActiveUser
				// answers is refused by the static guard with OperationPending.
				initStatus = C2SModuleSocialInitStatus.Progress;
				checkAgreement = arg.getBoolean("checkAgreement");
				agreementColorType = arg.getInteger("agreementColorType");

				// The server choice mirrors the static Initialize: sandbox over develop over live.
				// An absent or true "showNotice" uses the default start; only an explicit false
				// passes false. For example, develop with showNotice false calls
				// start(STAGING_SERVER, false).
				if (useSandBox ==true) {
					if (arg.containsKey("showNotice")) {
						if (arg.getBoolean("showNotice") == false) {
							libActiveUser.start(ModuleManager.SERVER_STATE.SANDBOX_SERVER, false);
						} else {
							libActiveUser.start(ModuleManager.SERVER_STATE.SANDBOX_SERVER);
						}
					}else{
						libActiveUser.start(ModuleManager.SERVER_STATE.SANDBOX_SERVER);
					}
				} else if (useDevelop == true) {
					if (arg.containsKey("showNotice")) {
						if (arg.getBoolean("showNotice") == false) {
							libActiveUser.start(ModuleManager.SERVER_STATE.STAGING_SERVER, false);
						} else {
							libActiveUser.start(ModuleManager.SERVER_STATE.STAGING_SERVER);
						}
					}else{
						libActiveUser.start(ModuleManager.SERVER_STATE.STAGING_SERVER);
					}
				} else {
					if (arg.containsKey("showNotice")) {
						if (arg.getBoolean("showNotice") == false) {
							libActiveUser.start(ModuleManager.SERVER_STATE.LIVE_SERVER, false);
						} else {
							libActiveUser.start();
						}

					}else{
						libActiveUser.start();
					}
				}

				error = new C2SModuleError();

                break;
            // The static Initialize returns before reaching here in this state, so this case is
            // met only when initialize is called directly.
            case Progress:
                // The pending handler stays pushed.
                error = new C2SModuleError("init progress", C2SModuleError.Code.OperationPending);
                break;
			case Initted:
				// Re-initialization applies the agreement setting and restarts ActiveUser with
				// the same server choice. It does not go back to Progress.
				checkAgreement = arg.getBoolean("checkAgreement");
				agreementColorType = arg.getInteger("agreementColorType");
				if (checkAgreement) libActiveUser.setEnableUserAgreeUI(agreementColorType);

				if (useSandBox ==true) {
					if (arg.containsKey("showNotice")) {
						if (arg.getBoolean("showNotice") == false) {
							libActiveUser.start(ModuleManager.SERVER_STATE.SANDBOX_SERVER, false);
						} else {
							libActiveUser.start(ModuleManager.SERVER_STATE.SANDBOX_SERVER);
						}
					}else{
						libActiveUser.start(ModuleManager.SERVER_STATE.SANDBOX_SERVER);
					}
				} else if (useDevelop == true) {
					if (arg.containsKey("showNotice")) {
						if (arg.getBoolean("showNotice") == false) {
							libActiveUser.start(ModuleManager.SERVER_STATE.STAGING_SERVER, false);
						} else {
							libActiveUser.start(ModuleManager.SERVER_STATE.STAGING_SERVER);
						}
					}else{
						libActiveUser.start(ModuleManager.SERVER_STATE.STAGING_SERVER);
					}
				} else {
					if (arg.containsKey("showNotice")) {
						if (arg.getBoolean("showNotice") == false) {
							libActiveUser.start(ModuleManager.SERVER_STATE.LIVE_SERVER, false);
						} else {
							libActiveUser.start();
						}
					}else{
						libActiveUser.start();
					}
				}
				error = new C2SModuleError();
				break;
            default:

                error = new C2SModuleError();
                break;
        }

        return error;
    }

    /**
     * 0 means the DID lookup succeeded, and InitNext continues the chain. Any other code resets
     * initStatus to None and pops the pending handler with FailOperation.
     */
    private class FnActiveUserCB implements ActiveUserNotifier {
        @Override
        public void onActiveUserResult(int initRet) {
			Log.e("ActiveUserNotifier", "onActiveUserResult");
            switch(initRet){
                case 0:    // DID 조회 성공
                    InitNext();
                    break;
				default:
					social.initStatus = C2SModuleSocialInitStatus.None;
                	completionHandlerList.Pop(C2SModuleApi.SocialInitialize, null, new C2SModuleError("ACTIVE_USER_GETDID_FAIL", C2SModuleError.Code.FailOperation));
					break;
            }
        }

    }



    /**
     * Only logs: the agreement result does not affect initStatus or the pending handler.
     */
    private class FnUserAgreeCB implements UserAgreeNotifier{
        @Override
        public void onUserAgreeResult(int ret) {
			Log.e("UserAgreeNotifier","onUserAgreeResult");
        }
    }

	/**
	 * Each lifecycle hook below forwards to ActiveUser only when libActiveUser is non-null.
	 */
	@Override
	public void onPauseInternal() {
		if (libActiveUser != null)
			libActiveUser.onActivityPaused();
	}

	@Override
	public void onResumeInternal() {
		if ( libActiveUser != null )
			libActiveUser.onActivityResumed();
	}

	@Override
	public void onStartInternal() {
		if ( libActiveUser != null )
			libActiveUser.onActivityStarted();
	}

	@Override
	public void onStopInternal() {

		if ( libActiveUser != null )
			libActiveUser.onActivityStopped();
	}

	@Override
	public void onRestartInternal() {
		if ( libActiveUser != null )
			libActiveUser.onActivityRestarted();
	}

	@Override
	public void onDestroyInternal() {
		if (libActiveUser != null)
			libActiveUser.onActivityDestroyed();
	}

	@Override
	public void onActivityResultInternal(int requestCode, int resultCode, Intent data) {
		if (libActiveUser != null)
			libActiveUser.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onNewIntentInternal(Intent intent) {
		if (libActiveUser != null)
			libActiveUser.onNewIntent(intent);
	}

	@Override
	public void onWindowFocusChangedInternal(boolean hasFocus) {
		if (libActiveUser != null)
			libActiveUser.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}
}

package com.daldavel.module.hiveiap;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.daldavel.module.hiveiap.Constants.Network.Gateway.REQUEST_NETWORK_API;
import com.daldavel.module.manager.ModuleData;
import com.daldavel.module.manager.ModuleManager;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Basic process:
// 1. create JSON type 'body' data.
// 2. combine params with default post JSON body.
// 3. post request(with http connection).
// 4. get response data, parse Response object with response data.

/**
 * This module use to request network with the IAP Service server. developer should not use the class.
 * 개발자가 사용할 필요 없음
 */
public class HiveIAPNetwork {

    static final Logger logger = LoggerGroup.createLogger("HiveIAP");

    /**
     * 네트워크 통신 (post) 에 사용할 서버 주소. setStaging 에서 결정됨
     */
    protected static String GATEWAY_TARGET_SERVER = "https://prod.gateway.example/api/call";

    /**
     * Google service 사용 가능 상태 확인용 연결
     */
    private static ServiceConnection mServiceConn;

    /**
     * 서버 상태에 따라 접속 서버 변환
     *
     * @param type
     *            가지고 있는 서버 정보
     */
    protected static void setStaging(ModuleManager.SERVER_STATE type) {
        // The default label sits on the live case, so any server state not listed here falls
        // through to the production address.
        switch (type) {
        default:
        case LIVE_SERVER:
            HiveIAPNetwork.GATEWAY_TARGET_SERVER = "https://prod.gateway.example/api/call";
            break;
        case STAGING_SERVER:
            HiveIAPNetwork.GATEWAY_TARGET_SERVER = "http://stage.gateway.example/api/call";
            break;
        case SANDBOX_SERVER:
            HiveIAPNetwork.GATEWAY_TARGET_SERVER = "https://trial.gateway.example/api/call";
            break;
        }
    }

    /**
     * 구글 서비스 사용 가능 상태인지 확인
     *
     * @param context
     *            이 모듈을 호출한 activity context를 넘겨주면 된다.
     * @param listener
     *            구글 서비스 사용 가능 상태 결과 listener
     */
    static void checkGoogleService(final Context context, final OnCheckGoogleServiceFinishedListener listener) {
        logger.i("[HiveIAPNetwork] checkGoogleService");

        PackageManager pm = context.getPackageManager();
        try {
            // Without the Play Store package, the result is false and no bind is attempted.
            pm.getPackageInfo("com.android.vending", 0);
        } catch (PackageManager.NameNotFoundException e) {
            logger.w("[HiveIAPNetwork] CheckGoogleService, Device does not have package "
                    + "com.android.vending");
            listener.onCheckGoogleServiceFinishedListener(false);
            return;
        }

        // mServiceConn is static, and each check replaces it. The connection is unbound as soon as
        // it reports connected, because the bind only tests availability.
        mServiceConn = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                logger.i("[HiveIAPNetwork] CheckGoogleService, onServiceConnected");
                // The listener goes on to the network, so it is called on a thread of its own.
                new Thread(new Runnable() {
                    public void run() {
                        listener.onCheckGoogleServiceFinishedListener(true);
                    }
                }).start();

                // This unbinds whatever connection is stored at that moment. Overlapping checks
                // share the one static field.
                if (mServiceConn != null) {
                    context.unbindService(mServiceConn);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logger.w("[HiveIAPNetwork] CheckGoogleService, onServiceDisconnected");
                listener.onCheckGoogleServiceFinishedListener(false);
            }

        };
        try {
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            // Binding is only attempted when a matching service exists. Otherwise, or on any
            // exception, the listener gets false right away.
            if (!context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
                context.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
            } else {
                logger.w("[HiveIAPNetwork] CheckGoogleService, No matching google services");
                listener.onCheckGoogleServiceFinishedListener(false);
            }
        } catch (Exception e) {
            logger.w("[HiveIAPNetwork] CheckGoogleService, query google services exception");
            listener.onCheckGoogleServiceFinishedListener(false);
        }

    }

    /**
     * 네트워크를 요청하기 위한 Task
     *
     * @param context
     *            이 모듈을 호출한 activity context를 넘겨주면 된다.
     * @param requestCmd
     *            호출 커맨드(인터페이스 명)
     * @param user
     *            유저 정보
     * @param ext
     *            추가 http body
     * @param listener
     *            결과 listener
     */
    public static void requestNetworkTask(final Context context, final REQUEST_NETWORK_API requestCmd,
            final HiveIAPUser user, final JSONObject ext, final OnRequestNetworkTaskListener listener) {
        logger.i("[HiveIAPNetwork] requestNetworkTask '" + requestCmd + "' user: " + user + " extends json: " + ext);

        // check callback listener
        final Handler handler = new Handler(Looper.getMainLooper());
        // Without a listener no result can be delivered, so the request is dropped after logging.
        if (listener == null) {
            logger.w("[HiveIAPNetwork] listener is null");
            return;
        }
        // A null requestCmd is passed to the listener as is, so listeners must accept a null
        // command on this path.
        if (context == null || requestCmd == null) {
            logger.w("[HiveIAPNetwork] context or requestCmd is null");
            listener.onRequestNetworkTaskListener(requestCmd, new Response(new HiveIAPResult(
                    -1001, "[HiveIAPNetwork] context or requestCmd is null")));
            return;
        }

        // 실제 작업 task 실행
        new Thread(new Runnable() {

            public void run() {
                // 다중 호출을 대비하여 각 작업마다 고유번호를 만들어 로그에 참고
                final int requestNo = hashCode();
                try {
                    // Base 정보를 쌓음
                    JSONObject body = basePostBody(context, requestCmd, user, ext);

                    Response result;
                    switch (requestCmd) {
                    case REQUEST_MARKET:
                        checkGoogleService(context,
                                new OnCheckGoogleServiceFinishedListener() {
                                    public void onCheckGoogleServiceFinishedListener(boolean isAvailable) {

                                        // body is built on the worker thread before
                                        // checkGoogleService is called. The gateway request then
                                        // runs inside the service-check callback, so it waits for
                                        // the availability result.
                                        Response response = internalRequestNetwork(requestNo, requestCmd, body);
                                        if (response.isSuccess()) {
                                            // The Google service flag is kept only when the market
                                            // request succeeds. Any failed market response forces
                                            // it to false, whatever the availability check
                                            // reported.
                                            HiveIAP.ENV.isUseGoogleService = isAvailable;
                                            HiveIAP.ENV.onPurchaseInfoCached(
                                                    ((ResponseMarket) response).mMarketSelectUrl, HiveIAP.gameLanguage);
                                        } else {
                                            HiveIAP.ENV.isUseGoogleService = false;
                                        }
                                        // The result is posted to the main looper, so the listener
                                        // always runs on the main thread.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                listener.onRequestNetworkTaskListener(requestCmd, response);
                                            }
                                        });
                                    }
                                });
                        break;
                    case REQUEST_SHOP:
                        ResponseShop responseShop = (ResponseShop) internalRequestNetwork(requestNo, requestCmd, body);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onRequestNetworkTaskListener(requestCmd, responseShop);
                            }
                        });
                        break;
                    case REQUEST_SHOP_BADGE:
                        ResponseShopBadge responseShopBadge = (ResponseShopBadge) internalRequestNetwork(requestNo,
                                requestCmd, body);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onRequestNetworkTaskListener(requestCmd, responseShopBadge);
                            }
                        });
                        break;
                    case REQUEST_PURCHASE:
                        ResponsePurchase responsePurchase = (ResponsePurchase) internalRequestNetwork(requestNo,
                                requestCmd, body);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onRequestNetworkTaskListener(requestCmd, responsePurchase);
                            }
                        });
                        break;
                    case REQUEST_PURCHASE_CHECK:
                        ResponsePurchaseCheck responsePurchaseCheck = (ResponsePurchaseCheck) internalRequestNetwork(
                                requestNo, requestCmd, body);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onRequestNetworkTaskListener(requestCmd, responsePurchaseCheck);
                            }
                        });
                        break;
                    default:
                        result = new Response(new HiveIAPResult(-1001,
                                "[HiveIAPNetwork] [" + requestNo + "] invaild request cmd: " + String.valueOf(requestCmd)));
                        logger.w("[HiveIAPNetwork] [" + requestNo + "] invaild request cmd: "
                                + String.valueOf(requestCmd));
                        final Response finalResult = result;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onRequestNetworkTaskListener(requestCmd, finalResult);
                            }
                        });
                        break;
                    }
                } catch (JSONException e) {
                    logger.w("[HiveIAPNetwork] [" + requestNo + "] JSONException: " + e.toString());
                    final Response r = new Response(new HiveIAPResult(-1001,
                            "[HiveIAPNetwork] [" + requestNo + "] JSONException: " + e.toString()));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRequestNetworkTaskListener(requestCmd, r);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * 네트워크를 동기 방식으로 요청
     *
     * @param context
     *            이 모듈을 호출한 activity context를 넘겨주면 된다.
     * @param requestCmd
     *            호출 커맨드(인터페이스 명)
     * @param user
     *            유저 정보
     * @param ext
     *            추가 http body
     * @return 요청 결과
     */
    public static Response synchronizedRequestNetworkTask(final Context context, final REQUEST_NETWORK_API requestCmd,
            final HiveIAPUser user, final JSONObject ext) {
        logger.i("[HiveIAPNetwork] synchronizedRequestNetworkTask '" + requestCmd + "' user: " + user
                + " extends json: " + ext);

        if (context == null || requestCmd == null) {
            logger.w("[HiveIAPNetwork] context or requestCmd is null");
            return new Response(new HiveIAPResult(-1001,
                    "[HiveIAPNetwork] context or requestCmd is null"));
        }

        // 다중 호출을 대비하여 각 작업마다 고유번호를 만들어 로그에 참고
        Random random = new Random();
        // A random tag from 0 to 99998 used only in the logs. It is not guaranteed to be unique.
        final int requestNo = random.nextInt(99999);
        Response result = null;
        try {
            // Base 정보를 쌓음
            JSONObject body = basePostBody(context, requestCmd, user, ext);
            // This synchronous path has no REQUEST_MARKET case, so a market request here returns
            // the -1001 invalid command result.
            switch (requestCmd) {
            case REQUEST_SHOP:
                result = (ResponseShop) internalRequestNetwork(requestNo, requestCmd, body);
                break;
            case REQUEST_SHOP_BADGE:
                result = (ResponseShopBadge) internalRequestNetwork(requestNo, requestCmd, body);
                break;
            case REQUEST_PURCHASE:
                result = (ResponsePurchase) internalRequestNetwork(requestNo, requestCmd, body);
                break;
            case REQUEST_PURCHASE_CHECK:
                result = (ResponsePurchaseCheck) internalRequestNetwork(requestNo, requestCmd, body);
                break;
            default:
                result = new Response(new HiveIAPResult(-1001,
                        "[HiveIAPNetwork] [" + requestNo + "] invaild request cmd: " + requestCmd));
                logger.w("[HiveIAPNetwork] [" + requestNo + "] invaild request cmd: " + requestCmd);
                break;
            }
        } catch (JSONException e) {
            logger.w("[HiveIAPNetwork] [" + requestNo + "] JSONException: " + e.toString());
            result = new Response(new HiveIAPResult(-1001,
                    "[HiveIAPNetwork] [" + requestNo + "] JSONException: " + e.toString()));
        }
        return result;
    }

    /**
     * 네트워크 요청시 추가적으로 들어가는 기본 정보를 붙임
     *
     * @param context
     *            이 모듈을 호출한 activity context를 넘겨주면 된다.
     * @param requestCmd
     *            호출 커맨드(인터페이스 명)
     * @param user
     *            유저 정보
     * @param ext
     *            추가 http body
     * @return 붙인 결과 JSON 데이터
     * @throws JSONException
     */
    static JSONObject basePostBody(Context context, REQUEST_NETWORK_API requestCmd, HiveIAPUser user, JSONObject ext)
            throws JSONException {
        logger.i("[HiveIAPNetwork] basePostBody");

        // When ext is given, the base keys are written into the caller's own object. Any keys it
        // already has with these names are overwritten.
        JSONObject postBody = ext;
        if (postBody == null) {
            postBody = new JSONObject();
        }

        postBody.put("api", requestCmd.getValue());
        postBody.put("market_id",
                HiveIAP.selectedMarket == 0 ? JSONObject.NULL
                        : HiveIAP.selectedMarket);
        postBody.put("appid", checkNull(ModuleData.getInstance(context).getAppID()));
        postBody.put("appversion", checkNull(ModuleData.getInstance(context).getAppVersion()));
        postBody.put("did", checkNull(ModuleData.getInstance(context).getDID()));
        postBody.put("country", checkNull(ModuleData.getInstance(context).getCountry()));
        postBody.put("language", checkNull(ModuleData.getInstance(context).getLanguage()));
        postBody.put("game_language", checkNull(HiveIAP.gameLanguage));
        postBody.put("mcc", checkNull(ModuleData.getInstance(context).getMobileCountryCode()));
        postBody.put("mnc", checkNull(ModuleData.getInstance(context).getMobileNetworkCode()));

        // The user keys are added only when a user is given. Without one, the body has no vid or
        // uid keys at all.
        if (user != null) {
            postBody.put("vid", checkNull(user.getVid()));
            postBody.put("uid", checkNull(user.getUid()));
            postBody.put("vid_sessionkey", checkNull(user.getVidSessionkey()));
            postBody.put("uid_sessionkey", checkNull(user.getUidSessionkey()));
        }
        postBody.put("world", checkNull(HiveIAP.gameWorld));
        postBody.put("device_model", checkNull(ModuleData.getInstance(context).getDeviceModel()));

        // 결과 반환
        return postBody;
    }

    /**
     * JSONObject 붙여줄때 비어 있는 값은 무조건 NULL로 변환 처리해준다.
     *
     * @param obj
     *            조건을 확인할 객체
     * @return 결과 객체
     */
    private static Object checkNull(String obj) {
        // Empty and null strings both become JSONObject.NULL, so the key is still sent with a null
        // value and is not dropped.
        return TextUtils.isEmpty(obj) ? JSONObject.NULL : obj;
    }

    /**
     * 네트워크를 실제 요청하는 메서드
     *
     * @param requestNo
     *            호출 순서
     * @param requestCmd
     *            호출 커맨드(인터페이스 명)
     * @param jsonObject
     *            실제 요청 데이터
     * @return 처리 결과
     */
    static synchronized Response internalRequestNetwork(int requestNo, REQUEST_NETWORK_API requestCmd, JSONObject jsonObject) {
        // 현재 서버 선택값에 따라 접속 주소 입력
        String url = GATEWAY_TARGET_SERVER;
        logger.i("[HiveIAPNetwork] [" + requestNo + "] internalRequestNetwork");

        Response result = null;
        String responseText = null;
        try {
            // post 요청 실패시 throw 가 나올 수 있음. (없다면 100% 성공으로 간주)
            responseText = post(requestNo, url, jsonObject);
        } catch (JSONException e) {
            logger.w("[HiveIAPNetwork] [" + requestNo + "] post JSONException: " + e.toString());
            // Error codes from post: JSONException gives -1002, IllegalArgumentException gives
            // -1001, IOException gives -1008, and anything else gives -2000.
            result = new Response(new HiveIAPResult(-1002, e.toString()));
        } catch (IllegalArgumentException e) {
            logger.w("[HiveIAPNetwork] [" + requestNo + "] post IllegalArgumentException: " + e.toString());
            result = new Response(new HiveIAPResult(-1001, e.toString()));
        } catch (IOException e) {
            logger.w("[HiveIAPNetwork] [" + requestNo + "] post IOException: " + e.toString());
            result = new Response(new HiveIAPResult(-1008, e.toString()));
        } catch (Exception e) {
            logger.w("[HiveIAPNetwork] [" + requestNo + "] post Exception: " + e.toString());
            result = new Response(new HiveIAPResult(-2000, e.toString()));
        }

        // 각 커맨드 대로 리스폰 콜백 생성. Exception 발생을 했다면, 만들어진 result를 이용
        switch (requestCmd) {
        case REQUEST_MARKET:
            // A null responseText means post threw and one of the catch blocks above already set
            // result. Every command in this switch therefore builds its typed Response from either
            // the server text or that error.
            result = (responseText != null) ? new ResponseMarket(responseText) : new ResponseMarket(result.mResult);
            break;
        case REQUEST_SHOP:
            result = (responseText != null) ? new ResponseShop(responseText) : new ResponseShop(result.mResult);
            break;
        case REQUEST_SHOP_BADGE:
            result = (responseText != null) ? new ResponseShopBadge(responseText) : new ResponseShopBadge(result.mResult);
            break;
        case REQUEST_PURCHASE:
            result = (responseText != null) ? new ResponsePurchase(responseText) : new ResponsePurchase(result.mResult);
            break;
        case REQUEST_PURCHASE_CHECK:
            result = (responseText != null) ? new ResponsePurchaseCheck(responseText) : new ResponsePurchaseCheck(
                    result.mResult);
            break;
        default:
            logger.w("[HiveIAPNetwork] [" + requestNo + "] internalRequestNetwork invalid requestCmd: " + requestCmd);
            result = new Response(new HiveIAPResult(-1001,
                    "[HiveIAPNetwork] [" + requestNo + "] invalid requestCmd: " + requestCmd));
            break;
        }
        return result;
    }

    /**
     * 네트워크 요청을 요청하는 메서드
     *
     * @param requestNo
     *            호출 순서
     * @param urlString
     *            네트워크 요청할 주소
     * @param params
     *            실제 요청 데이터
     * @return 요청 결과값. JSONObject 데이터를 String 으로 변환한 상태
     *
     * @throws IllegalArgumentException
     * @throws IOException
     * @throws Exception
     */
	private static synchronized String post(final int requestNo, String urlString, JSONObject params)
			throws IOException, IllegalArgumentException, Exception {
		URL url = null;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(
					"[HiveIAPNetwork] [" + requestNo + "] invalid url: " + urlString);
		}
		if (params == null) {
			throw new IllegalArgumentException(
					"[HiveIAPNetwork] [" + requestNo + "] invalid params: " + params);
		}

		String postText = params.toString();
		logger.v("[HiveIAPNetwork] [" + requestNo + "] Posting to " + url);

		// getBytes uses the platform default charset, and that is the byte count declared as the
		// fixed length.
		byte[] postData = postText.getBytes();

		HttpURLConnection conn = null;
		String response = null;
		InputStream is = null;
		ByteArrayOutputStream baos = null;
		try {
			conn = (HttpURLConnection) url.openConnection();

			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// Fixed-length streaming needs the exact byte count of the body. The length must come
			// from the same postData array that is written below.
			conn.setFixedLengthStreamingMode(postData.length);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "text/html");
			conn.setRequestProperty("Accept", "text/html");
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);

			OutputStream out = conn.getOutputStream();
			out.write(postData);
			out.close();

			int responseCode = conn.getResponseCode();
			String responseMessage = conn.getResponseMessage();
			logger.i("[HiveIAPNetwork] [" + requestNo + "] Post Response Message : " + responseMessage);

			// Only a 200 status counts as success. Any other code, including other 2xx codes, is
			// treated as a failure.
			if (responseCode != 200) {
				throw new IOException("[HiveIAPNetwork] [" + requestNo + "] Post failed with error code " + responseCode);
			}

			is = conn.getInputStream();
			baos = new ByteArrayOutputStream();
			byte[] byteBuffer = new byte[8096];
			int byteRead = 0;
			while (true) {
				byteRead = is.read(byteBuffer);
				// read returns -1 at end of stream. Stopping on 0 as well also ends the loop if a
				// read returns no bytes.
				if (byteRead <= 0)
					break;
				baos.write(byteBuffer, 0, byteRead);
			}
			response = baos.toString();
			logger.i("[HiveIAPNetwork] [" + requestNo + "] Post Response data : " + response);

		} catch (Exception e) {
			// Every failure inside this try, including the non-200 status, is rethrown as an
			// IOException, which internalRequestNetwork reports as -1008. Only the URL and params
			// checks above it reach the caller as IllegalArgumentException.
			throw new IOException("[HiveIAPNetwork] [" + requestNo + "] Post failed with exception: " + e.toString());
		} finally {
			// The streams and the connection are closed in finally on both the success and the
			// failure path. Close errors are ignored so they cannot replace the real result.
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
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Exception e) {
				}
			}
		}

		return response;
	}

	// ==================================================================================
	/**
	 * 구글 서비스 사용 가능 여부 확인 listener interface
	 *
	 */
	interface OnCheckGoogleServiceFinishedListener {
		/**
		 * 구글 서비스 사용 가능 여부 확인 listener
		 *
		 * @param isAvailable
		 *            서비스 사용 가능 결과값 (true / false)
		 */
		void onCheckGoogleServiceFinishedListener(boolean isAvailable);
	}

	// ==================================================================================
	/**
	 * 네트워크 요청 후 응답을 받는 listener interface
	 *
	 */
	public interface OnRequestNetworkTaskListener {
		/**
		 * 네트워크 요청 후 응답을 받는 listener
		 *
		 * @param requestCmd
		 *            호출 커맨드(인터페이스 명)
		 * @param result
		 *            요청 결과값
		 */
		void onRequestNetworkTaskListener(REQUEST_NETWORK_API requestCmd, Response result);
	}

	// ==================================================================================
	/**
	 * 일반적인 응답 데이터
	 *
	 */
	public static class Response {

		/** 원본 데이터 */
		public String mOriginalJson;

		/** 결과 데이터. JSONObject 형으로 사용하기 쉽도록 생성 */
		public JSONObject mJson;

		/** 네트워크 결과 */
		public HiveIAPResult mResult;

		//월정액 결제 추가 정보
		//	"subscription_msg_info":{
		//	    "title": "타이틀",
		//	    "message": "메시지 내용",
		//	    "email": "이메일 주소",
		//	    "phone_number": "미아방지서비스용MDN",
		//	    "confirm_button_text": "버튼문구"
		//	}

        /**
         * 월정액 결제상품 확인팝업 제목
         */
        public String title;

        /**
         * 월정액 결제상품 확인팝업 메시지
         */
        public String message;

        /**
         * 월정액 결제상품 확인팝업 이메일
         */
        public String email;

        /**
         * 월정액 결제상품 확인팝업 전화번호
         */
        public String mdn;

        /**
         * 월정액 결제상품 확인팝업 확인버튼 텍스트
         */
        public String button;

        /**
         * 월정액 결제상품 확인팝업 사용유무
         */
        public boolean isShowDialog = false;

		/**
		 * 초기 데이터를 만드는 생성자
		 *
		 * @param result
		 *            요청 결과
		 */
		public Response(HiveIAPResult result) {
            // A null result becomes -1008, so mResult is never null after this constructor.
            if( result == null ){
                mResult = new HiveIAPResult(-1008, "bad response content");
            }else{
                mResult = result;
            }
		}

		/**
		 * 네트워크 응답 데이터로 새로운 데이터를 만드는 생성자
		 *
		 * @param responseText
		 *            네트워크 응답 데이터
		 */
		public Response(String responseText) {
			mOriginalJson = responseText;
			try {
				// responeText가 없다면 정상 응답값이 아님. 무시함.
				if (TextUtils.isEmpty(mOriginalJson)) {
					mResult = new HiveIAPResult(-1008, "request network failed");
					return;
				}
				mJson = new JSONObject(mOriginalJson);

				int result;
				// Server result 0 maps to success (0) and 1000008 maps to -1010. Every other code
				// maps to -1009. A missing or non-integer result throws and ends up as -1008
				// below.
				switch (mJson.getInt("result")) {
				case 0:
					result = 0;
					break;
                case 1000008:
                    result = -1010;
                    break;
				default:
					result = -1009;
					break;
				}
				mResult = new HiveIAPResult(result, mJson.optString("result_msg"));

                //월정액 결제 추가 Info
                try {
                    // The popup fields are filled only when the object is present. Otherwise
                    // isShowDialog stays false and the fields stay null.
                    JSONObject message_info = mJson.optJSONObject("subscription_msg_info");
                    if( message_info != null ){
                        this.title = message_info.optString("title");
                        this.message = message_info.optString("message");
                        this.email = message_info.optString("email");
                        this.mdn = message_info.optString("phone_number");
                        this.button = message_info.optString("confirm_button_text");
                        this.isShowDialog = true;
                    }else{
                        this.isShowDialog = false;
                    }
                } catch (Exception e){
                    logger.w("create Response Popup-data Exception: " + e.toString() + ", original: " + mOriginalJson);
                    this.isShowDialog = false;
                }

			} catch (Exception e) {
                logger.w("create Response Exception: " + e.toString() + ", original: " + mOriginalJson);
				mResult = new HiveIAPResult(-1008, e.toString());
			}
		}

		/**
		 * 요청한 작업의 결과값
		 *
		 * @return 요청 결과값이 '정상'일 때만 true, 이 외에는 false
		 */
		public boolean isSuccess() {
			// Success depends only on mResult. Subclasses can turn a successful response into a
			// failure after super returns.
			return mResult != null ? mResult.isSuccess() : false;
		}

		/**
		 * 응답 테이터를 스트링 형으로 얻기 위한 기본 메서드
		 */
		public String toString() {
			return "Response Info: " + mResult + "\nOriginal Message: " + mOriginalJson;
		}
	}

    public static class ResponseMarket extends Response {

        public Market[] mMarket_list;

        public String mMarketSelectUrl;

        public ResponseMarket(HiveIAPResult result) {
            super(result);
        }

        public ResponseMarket(String responseText) {
            super(responseText);
            // 결과값이 정상적일 때만 마켓 목록과 선택 URL을 파싱
            if (this.mResult.isSuccess()) {
                try {
                    JSONArray json = mJson.optJSONArray("market_list");
                    if (json != null) {
                        mMarket_list = new Market[json.length()];
                        for (int i = 0; i < json.length(); i++) {
                            // Each list entry is read as a string. An entry that is not a string
                            // throws, and the response becomes -1008.
                            mMarket_list[i] = new Market(json.getString(i));
                        }
                    } else {
                        // When market_list is missing, the result becomes -1009. The select URL
                        // below is still read.
                        this.mResult = new HiveIAPResult(-1009,
                                "market list is empty");
                    }

                    // optString gives an empty string, not null, when the key is missing.
                    mMarketSelectUrl = mJson.optString("market_select_url");
                } catch (Exception e) {
                    logger.w("create ResponseMarket Exception: " + e.toString() + ", original: " + responseText);
                    this.mResult = new HiveIAPResult(-1008, e.toString());
                }
            }
        }

    }

    // ==================================================================================
    /**
	 * Badge 콜백 오브젝트
	 *
	 */
	public static class ResponseShopBadge extends Response {

		/**
		 * Badge 데이터
		 */
		public Badge mBadge;

		/**
		 * Badge 오브젝트를 만드는 생성자
		 *
		 * @param result
		 *            결과 오브젝트
		 */
		public ResponseShopBadge(HiveIAPResult result) {
			super(result);
		}

		/**
		 * Badge 오브젝트를 만드는 생성자
		 *
		 * @param responseText
		 *            호출 결과 스트링
		 */
		public ResponseShopBadge(String responseText) {
			super(responseText);
			// 결과값이 정상적이지 않으면 파싱 하지 않음.
			if (this.mResult.isSuccess()) {
				try {
					// shop 정보 추가
					JSONObject json = mJson.optJSONObject("shop");
					if (json != null) {
						mBadge = new Badge(json.toString());
					} else {
						// A successful response without a shop object becomes -1009, so mBadge is
						// non-null whenever isSuccess is true.
						this.mResult = new HiveIAPResult(-1009,
								"badge info is empty");
					}
				} catch (Exception e) {
					logger.w("create ResponseShopBadge Exception: " + e.toString() + ", original: " + responseText);
					this.mResult = new HiveIAPResult(-1008, e.toString());
				}
			}
		}
	}

    // ==================================================================================
    /**
     * Shop 콜백 오브젝트
     *
     */
    public static class ResponseShop extends Response {

        /**
         * Shop 데이터
         */
        public Shop mShop;
        /**
         * Shop 오브젝트를 만드는 생성자
         *
         * @param result
         *            결과 오브젝트
         */
        public ResponseShop(HiveIAPResult result) {
            super(result);
        }

        /**
         * Shop 오브젝트를 만드는 생성자
         *
         * @param responseText
         *            호출 결과 스트링
         */
        public ResponseShop(String responseText) {
            super(responseText);
            // 결과값이 정상적이지 않으면 파싱 하지 않음.
            if (this.mResult.isSuccess()) {
                try {
                    // shop 정보 추가
                    JSONObject json = mJson.optJSONObject("shop");
                    if (json != null) {
                        mShop = new Shop(json.toString());
                    } else {
                        // A successful response without a shop object becomes -1009, so mShop is
                        // non-null whenever isSuccess is true.
                        this.mResult = new HiveIAPResult(-1009, "shop info is empty");
                    }
                } catch (Exception e) {
                    logger.w("create ResponseShop Exception: " + e.toString() + ", original: " + responseText);
                    this.mResult = new HiveIAPResult(-1008, e.toString());
                }
            }
        }
    }

	/**
	 * 결제를 위한 콜백 오브젝트
	 *
	 */
	public static class ResponsePurchase extends Response {

		/**
		 * 결제를 위한 콜백 오브젝트를 만드는 생성자
         *
		 * @param result
		 *            결과 오브젝트
		 */
		public ResponsePurchase(HiveIAPResult result) {
			super(result);
		}

		/**
		 * 결제를 위한 콜백 오브젝트를 만드는 생성자
		 *
		 * @param responseText
		 *            호출 결과 스트링
		 */
		public ResponsePurchase(String responseText) {
			// This adds no parsing beyond the base Response, so the caller reads mJson directly.
			super(responseText);
		}

	}

	/**
	 * 중간 처리 Step으로 중간 체크하는 콜백 오브젝트
	 *
	 */
	public static class ResponsePurchaseCheck extends Response {

		/**
		 * 중간 처리 Step으로 중간 체크하는 콜백 오브젝트를 만드는 생성자
		 *
		 * @param result
		 *            결과 오브젝트
		 */
		public ResponsePurchaseCheck(HiveIAPResult result) {
			super(result);
		}

		/**
		 * 중간 처리 Step으로 중간 체크하는 콜백 오브젝트를 만드는 생성자
		 *
		 * @param responseText
		 *            호출 결과 스트링
		 */
		public ResponsePurchaseCheck(String responseText) {
			// This adds no parsing beyond the base Response, so the caller reads mJson directly.
			super(responseText);
		}

	}
}

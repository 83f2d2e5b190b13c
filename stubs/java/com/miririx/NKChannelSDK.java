/*
 * Stand-in for the channel's own SDK, the implementation that ImplSDK names, over the channel
 * vendor's sign-in and payment service, which cannot be had here; not that SDK. It signs in
 * through the platform server's proto.PlatformLogin/Login with the stored uuid and token. Its
 * payment service answers unpaid unless a test's own call to setPaying(true) lets it pay. It
 * answers the game's listener on the main thread; its other members are as NKFakeSDK's.
 */
package com.miririx;

import com.miririx.nano.PlatformLoginGrpc;
import com.miririx.nano.PlatformProto;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

import io.grpc.StatusRuntimeException;

public class NKChannelSDK extends NKBaseSDK {
    private static volatile boolean paying = false;

    /** Only a test's own call: whether payments are paid. */
    public static void setPaying(boolean pay) {
        paying = pay;
    }

    @Override
    public int getPlatformID() {
        return 0;
    }

    @Override
    public String getVersion() {
        return "0.1";
    }

    @Override
    public void sdkInit() {
        JSONObject result = new JSONObject();
        try {
            result.put(NKConsts.JsonResult, NKConsts.ResultOK);
        } catch (JSONException e) {
            NKLog.MiriRix.e(e);
        }
        this.listener.onInit(NKConsts.ResultOK, result);
    }

    /**
     * Off the main thread, signs in with the stored uuid and token (a new user when there is
     * none) and stores the credentials that the platform gives back.
     */
    @Override
    public void login(String zoneID, String zoneName) {
        super.login(zoneID, zoneName);
        new Thread(new Runnable() {
            @Override
            public void run() {
                NKDataCenter data = NKDataCenter.getInstance();
                PlatformProto.LoginRequest request = new PlatformProto.LoginRequest();
                request.uUID = data.getStringData(NKConsts.KeyUUID);
                request.token = data.getStringData(NKConsts.KeyToken);
                request.gameID = getGameID();
                PlatformProto.LoginReply reply = null;
                try {
                    reply = PlatformLoginGrpc.newBlockingStub(NKPlatformRemoteAPI.getIntance().getChannel())
                            .withDeadlineAfter(15, TimeUnit.SECONDS).login(request);
                    data.putData(NKConsts.KeyUUID, reply.uuid);
                    data.putData(NKConsts.KeyToken, reply.token);
                    data.putData(NKConsts.KeyAutoCode, reply.autoCode);
                    isLogged = true;
                } catch (StatusRuntimeException e) {
                    NKLog.gRPC.e(e);
                }
                final int ret = reply == null ? NKConsts.ResultUnknownError : NKConsts.ResultOK;
                final JSONObject result = new JSONObject();
                try {
                    result.put(NKConsts.JsonResult, ret);
                    if (reply != null) {
                        result.put(NKConsts.JsonUUID, reply.uuid);
                        result.put(NKConsts.JsonToken, reply.token);
                        result.put(NKConsts.JsonAutoCode, reply.autoCode);
                    }
                } catch (JSONException e) {
                    NKLog.MiriRix.e(e);
                }
                mGameActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLogin(ret, result);
                    }
                });
            }
        }, "nksdk-login").start();
    }

    @Override
    public void sdkPay() {
        // No payment is made and only the order id is read from payInfo, unlike the vendor's SDK,
        // which charges through its payment service; a refusal is reported as ResultUserCancel, as
        // if the user had canceled.
        final int ret = paying ? NKConsts.ResultOK : NKConsts.ResultUserCancel;
        final JSONObject result = new JSONObject();
        try {
            result.put(NKConsts.JsonResult, ret);
            result.put(NKConsts.JsonOrderID, payInfo.getOrderID());
        } catch (JSONException e) {
            NKLog.MiriRix.e(e);
        }
        mGameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onPay(ret, result);
            }
        });
    }

    @Override
    public boolean hasUserCenter() {
        return false;
    }

    @Override
    public boolean hasQuitPanel() {
        return true;
    }

    @Override
    public void logout() {
        super.logout();
        JSONObject result = new JSONObject();
        try {
            result.put(NKConsts.JsonResult, NKConsts.ResultOK);
        } catch (JSONException e) {
            NKLog.MiriRix.e(e);
        }
        this.listener.onLogout(NKConsts.ResultOK, result);
    }

    @Override
    public void quit() {
        super.quit();
        JSONObject result = new JSONObject();
        try {
            result.put(NKConsts.JsonResult, NKConsts.ResultOK);
        } catch (JSONException e) {
            NKLog.MiriRix.e(e);
        }
        this.listener.onQuit(NKConsts.ResultOK, result);
    }
}

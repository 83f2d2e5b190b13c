/*
 * createOrder gathers the pay info, the user, the zone and the device data into a PayProto.Order.
 * It sends the order over a fresh gRPC channel with a blocking stub and shuts the channel down. It
 * then hands the reply to the callback on the calling thread. Because the stub blocks for up to
 * its deadline, both the call and the callback run on whatever background thread the caller used.
 */
package com.miririx;

import android.app.Activity;
import android.os.Build;

import com.miririx.nano.PayGrpc;
import com.miririx.nano.PayProto;

import java.util.concurrent.TimeUnit;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.StatusRuntimeException;

/**
 * Client of the pay server (proto.Pay at PayHost:PayPort). Calls block, so they run off the UI
 * thread.
 */
public class NKPayRemoteAPI {

    /**
     * Receives the reply, or null after a gRPC status error; it is invoked on createOrder's thread
     * after the channel shutdown has begun.
     */
    public interface CreateOrderCallback {
        void createOrderReply(PayProto.OrderReply orderReply);
    }

    /**
     * Builds the order from the game's pay info, the user, the zone and the device, and asks the
     * pay server for it. The callback gets the reply, or null when the call fails.
     */
    public static void createOrder(Activity activity, String uuid, String userName, String mode, NKPayInfo payInfo, CreateOrderCallback callback) {
        NKBaseSDK sdk = NKBaseSDK.getInstance();
        NKDeviceUtil device = NKDeviceUtil.getInstance();

        PayProto.Order order = new PayProto.Order();
        // A null getter result, such as a missing IMEI, goes out as "", which the proto treats as
        // an unset field.
        order.zoneID = text(sdk.getLineID());
        order.uUID = text(uuid);
        order.userName = text(userName);
        order.productID = text(payInfo.getProductID());
        order.productName = text(payInfo.getProductName());
        // Numbers are turned into text because every Order field is a string; channel is built the
        // same way from the platform id.
        order.amount = String.valueOf(payInfo.getAmount());
        order.extra = text(payInfo.getExtra());
        order.gameID = text(sdk.getGameID());
        order.channel = String.valueOf(sdk.getPlatformID());
        order.deviceType = text(device.getDeviceModel());
        order.iMEI = text(device.getImei());
        order.mAC = text(device.getMacAddress());
        order.iPv4 = text(device.getOuterWebIp4());
        order.iPv6 = text(device.getIPv6());
        // The OS text is built from the release name, for example "Android 11".
        order.oS = "Android " + Build.VERSION.RELEASE;
        order.mODE = text(mode);

        NKConfig config = NKConfig.getInstatnce();
        // A new channel is built for each order from NKConfig's pay host and port, and the finally
        // block shuts it down whether the call succeeds or fails.
        ManagedChannel channel = ManagedChannelBuilder.forAddress(config.getPayHost(), config.getPayPort()).usePlaintext().build();
        PayProto.OrderReply reply = null;
        try {
            // With a 15 s deadline, a slower server ends in DEADLINE_EXCEEDED, which arrives as
            // the StatusRuntimeException caught below.
            reply = PayGrpc.newBlockingStub(channel).withDeadlineAfter(15, TimeUnit.SECONDS).buildOrder(order);
            NKLog.gRPC.d("BuildOrder reply, order:%s", reply.orderID);
        } catch (StatusRuntimeException e) {
            // Only gRPC status failures are caught here; reply stays null and the callback still
            // runs.
            NKLog.gRPC.e(e);
        } finally {
            // shutdown() starts an orderly close and does not wait for it, so the callback is not
            // delayed.
            channel.shutdown();
        }
        callback.createOrderReply(reply);
    }

    // Every Order field must be a non-null string.
    private static String text(String value) {
        return value == null ? "" : value;
    }
}

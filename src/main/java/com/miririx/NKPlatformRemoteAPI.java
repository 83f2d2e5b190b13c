/*
 * A lazy singleton that holds one ManagedChannel to the platform login server. init builds the
 * channel once from NKConfig's host and port, and repeat calls keep the first one. getChannel
 * returns null until init has run.
 */
package com.miririx;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

/**
 * Holds the channel to the platform server (proto.PlatformLogin at PlatformHost:PlatformPort),
 * opened once in init; the channel implementation's PlatformLoginGrpc calls go over it.
 */
public class NKPlatformRemoteAPI {
    private static NKPlatformRemoteAPI mInstance = null;
    private ManagedChannel channel;

    public static NKPlatformRemoteAPI getIntance() {
        if (mInstance == null) {
            mInstance = new NKPlatformRemoteAPI();
        }
        return mInstance;
    }

    public void init() {
        // This guard keeps a second init from opening another channel; the host and port read at
        // the first call stay in use.
        if (channel == null) {
            NKConfig config = NKConfig.getInstatnce();
            channel = ManagedChannelBuilder.forAddress(config.getPlatformHost(), config.getPlatformPort()).usePlaintext().build();
            // Logged at debug level, so the line appears only when NKLog.gRPC's level has been
            // lowered to DEBUG.
            NKLog.gRPC.d("platform channel: %s:%d", config.getPlatformHost(), config.getPlatformPort());
        }
    }

    public ManagedChannel getChannel() {
        return channel;
    }
}

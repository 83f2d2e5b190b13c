/*
 * A single process-wide RPC client offers two calls. The log upload is synchronous and reads a
 * JSON success flag from the reply. The data report runs on a worker thread (class c) while the
 * caller polls a static result slot. The first call to the factory fixes the gateway URL and
 * builds both service proxies from one RpcClient, and every later call returns that same object.
 */
package com.alipay.b.a.a.c;

import android.content.Context;

import com.alipay.android.phone.mrpc.core.DefaultRpcClient;
import com.alipay.android.phone.mrpc.core.RpcClient;
import com.alipay.android.phone.mrpc.core.RpcParams;
import com.alipay.tscenter.biz.rpc.deviceFp.BugTrackMessageService;
import com.alipay.tscenter.biz.rpc.report.general.DataReportService;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日志上传的客户端
 * 
 *
 */
public final class b implements a {

	/**
	 * Created lazily on the first call to the factory and guarded there by the class lock.
	 */
	private static b d = null;
	private RpcClient a = null;
	/**
	 * 上传日志服务。
	 */
	private BugTrackMessageService b = null;
	/**
	 * Package-private so that the worker in class c can call reportData on it.
	 */
	DataReportService c = null;

	/**
	 * 实例化一个用于日志上传的客户端
	 * 
	 * @param context
	 * @param serviceUrl
	 */
	private b(Context context, String serviceUrl) {
		RpcParams rpcParams = new RpcParams();
		// Both proxies share these params, so they go to the same gateway.
		rpcParams.setGwUrl(serviceUrl);
		a = new DefaultRpcClient(context);
		b = a.getRpcProxy(BugTrackMessageService.class,
				rpcParams);
		c = a.getRpcProxy(DataReportService.class,
				rpcParams);
	}

	/**
	 * 获取一个客户端对象，传入的服务url以最开始的为准
	 * 
	 * @return b
	 */
	public static b a(Context applicationContext,
			String serverUrl) {
		// The first caller's Context and URL build the single instance; later arguments are
		// ignored, and the lock keeps two threads from both creating one.
		synchronized (b.class) {
			if (d == null) {
				d = new b(applicationContext,
						serverUrl);
			}
			return d;
		}
	}

	@Override
	public final boolean a(String data) throws JSONException {
		// Empty input is rejected before any network call.
		if (com.alipay.b.a.a.a.a.a(data)) {
			return false;
		}
		if (b != null) {
			String retString = null;
			// Any failure of the RPC call leaves retString null, so the method returns false
			// instead of throwing.
			try {
				// The text passes through a.e, which returns it unchanged, before it is uploaded.
				retString = b.logCollect(com.alipay.b.a.a.a.a.e(data));
			} catch (Throwable t) {
			}
			// A null or empty reply also ends in false.
			if (!com.alipay.b.a.a.a.a.a(retString)) {
				JSONObject ret = new JSONObject(retString);
				// A reply without a "success" key, or with a non-boolean value, throws here rather
				// than returning false.
				return (Boolean) ret.get("success");
			}
		}
		return false;
	}

	/**
	 * Shared result slot written by the worker thread; a call starts by clearing it, so
	 * overlapping calls can see each other's result.
	 */
	static DataReportResult e;

	@Override
	public final DataReportResult a(DataReportRequest request)
			throws InterruptedException {
		if (c != null) {
			// Cleared before the worker starts, so that a result left by an earlier call is not
			// taken for this one.
			e = null;
			// The request runs on its own thread while this one polls the shared result slot.
			new Thread(new c(this, request)).start();
			// 等待，最长等5分钟
			int myTimeout = 60 * 1000 * 5;
			// With 50 ms slices the loop checks about 6000 times at most, and it sees a result
			// within about 50 ms of its arrival.
			int sleepSlice = 50;
			// Polls every 50 ms for up to 300000 ms; on timeout e is still null and null is
			// returned.
			while (e == null && myTimeout >= 0) {
				Thread.sleep(sleepSlice);
				myTimeout -= sleepSlice;
			}
		}
		// This is also null, returned without waiting, when no report proxy was created.
		return e;
	}
}

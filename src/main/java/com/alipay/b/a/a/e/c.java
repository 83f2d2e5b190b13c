/*
 * Runs cleaner.b() on a thread of its own and drops any JSONException it throws.
 */
package com.alipay.b.a.a.e;

import org.json.JSONException;

/**
 * 日志清除线程，执行{@link b#b()}
 *
 */
final class c implements Runnable {
	private final b cleaner;

	c(b cleaner) {
		this.cleaner = cleaner;
	}

	@Override
	public final void run() {
		try {
			cleaner.b();
		} catch (JSONException e) {
		}
	}
}

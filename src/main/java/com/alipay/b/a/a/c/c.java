/*
 * A worker that makes one data report for b's wait loop: it calls the report service of the given
 * client and publishes the reply through the static slot b.e, which the caller polls.
 */
package com.alipay.b.a.a.c;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;

/**
 * 执行数据上报，结果存入{@link b#e}
 *
 */
final class c implements Runnable {
	private final b uploader;
	private final DataReportRequest request;

	c(b uploader, DataReportRequest request) {
		this.uploader = uploader;
		this.request = request;
	}

	@Override
	public final void run() {
		// A failed call leaves the result null, so the waiting caller times out.
		try {
			b.e = uploader.c.reportData(request);
		} catch (Throwable t) {
		}
	}
}

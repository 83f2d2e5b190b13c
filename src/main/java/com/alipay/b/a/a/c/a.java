package com.alipay.b.a.a.c;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

import org.json.JSONException;

/**
 * 日志上传的接口，也是日志清除器的结果检查器
 *
 */
public interface a {

	/**
	 * 上传一条日志
	 * @param data 日志
	 * @return 服务端是否接收
	 */
	boolean a(String data) throws JSONException;

	/**
	 * 上报数据，等待其结果
	 * @param request 上报请求
	 * @return 上报结果，超时为null
	 */
	DataReportResult a(DataReportRequest request) throws InterruptedException;
}

/*
 * Two string helpers: a null-or-empty test, and an upload hook that returns its input unchanged.
 */
package com.alipay.b.a.a.a;

/**
 * 字符串工具
 *
 */
public final class a {

	/**
	 * @param str 字符串
	 * @return 为空或长度为0时为true
	 */
	public static boolean a(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * 上传前对日志的处理；调用方看不出其处理方式，此处原样返回
	 * @param data 日志
	 * @return 要上传的日志
	 */
	public static String e(String data) {
		return data;
	}
}

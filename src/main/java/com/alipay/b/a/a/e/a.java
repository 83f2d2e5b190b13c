/*
 * A log entry holds seven text fields and renders itself as one comma-separated line. The line
 * starts with the time at which toString is called, not the time the entry was built, so each call
 * can give a different prefix.
 */
package com.alipay.b.a.a.e;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 一个日志元素
 *
 */
public final class a {
	private String a;
	private String b;
	private String c;
	private String d;
	private String e;
	private String f;
	private String g;

	/**
	 * 构造方法设置内部数据
	 * @param eventId
	 * @param userId
	 * @param action
	 * @param module
	 * @param param1
	 * @param param2
	 * @param param3
	 */
	public a(String eventId, String userId, String action,
			String module, String param1, String param2, String param3) {
		// Fields a to g hold the seven constructor arguments in order; toString writes them in
		// that same order.
		this.a = eventId;
		this.b = userId;
		this.c = action;
		this.d = module;
		this.e = param1;
		this.f = param2;
		this.g = param3;
	}

	/**
	 *输出日志元素 
	 */
	@Override
	public final String toString() {
		//构造一个字符缓冲区，并添加日志保存时间作为前缀
		StringBuffer logInfo = new StringBuffer(
				new SimpleDateFormat("yyyyMMddHHmmssSSS").format(Calendar
						.getInstance().getTime()));
		
		//以逗号做分隔符
		logInfo.append("," + a);
		// Like every field here, a null value is written as the text null, because string
		// concatenation converts it.
		logInfo.append("," + b);
		logInfo.append("," + c);
		logInfo.append("," + d);

		//后面三项最多保留前20个字符
		if (!com.alipay.b.a.a.a.a.a(e) && e.length() >= 20) {
			// The value is cut to its first 20 characters. A shorter, empty or null value is
			// appended as it is. Example: a 25-character value keeps characters 0 to 19, and a
			// 20-character value stays whole.
			logInfo.append("," + e.substring(0, 20));
		}else{
			logInfo.append("," + e);
		}
		if (!com.alipay.b.a.a.a.a.a(f) && f.length() >= 20) {
			logInfo.append("," + f.substring(0, 20));
		}else{
			logInfo.append("," + f);
		}
		if (!com.alipay.b.a.a.a.a.a(g) && g.length() >= 20) {
			logInfo.append("," + g.substring(0, 20));
		}else{
			logInfo.append("," + g);
		}

		// Example: 20240101120000000,id,user,act,mod,p1,p2,p3 with a 17-digit timestamp first.
		return logInfo.toString();
	}
}

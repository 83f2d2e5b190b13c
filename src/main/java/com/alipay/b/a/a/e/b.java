/*
 * Deletes older files from one directory while keeping the newest ones. The constructor fixes the
 * directory and the checker, a() hands this instance to a background thread, and b() does the
 * deletion under this instance's lock. Names are ordered by plain string sort, so the newest file
 * is taken to be the last name. A last name equal to today's yyyyMMdd date plus ".log" is always
 * kept, and the checker's answer on the newest remaining file decides whether that file is kept
 * too.
 */
package com.alipay.b.a.a.e;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日志清除器
 * 
 */
public final class b {

	/**
	 * 存储路径
	 */
	private File a = null;

	/**
	 * 结果检查器
	 */
	private com.alipay.b.a.a.c.a b_3 = null;

	/**
	 * 构造方法
	 * @param dir 存储路径
	 * @param checker 结果检查器
	 */
	public b(String dir, com.alipay.b.a.a.c.a checker) {
		// The directory need not exist yet; b() checks for it each time it runs.
		a = new File(dir);
		b_3 = checker;
	}

	
	/**
	 * 开始进行清除
	 * 启动线程{@link c}
	 */
	public final void a() {
		new Thread(new c(this)).start();
	}

	/**
	 * 清除旧的日志文件，保留最近的日志文件。
	 * 
	 * @throws JSONException
	 *             JSON异常，此处不会抛出
	 */
	final void b() throws JSONException {
		// Locking on this keeps two runs on the same instance from listing and deleting at the
		// same time.
		synchronized (this) {
			//若目录不存在或为空则直接返回
			if (a == null || !a.exists() || !a.isDirectory()
					|| a.list().length == 0) {
				return;
			}

			// 按时间顺序排列
			List<String> filenamesSorted = new ArrayList<String>();
			String[] filenames = a.list();
			for (String filename : filenames) {
				filenamesSorted.add(filename);
			}
			// For same-length date-stamped names, string order matches date order, so the last
			// entry is the most recent.
			Collections.sort(filenamesSorted); // 排序
			
			//得到最新的文件名
			String lastFilename = filenamesSorted.get(filenamesSorted.size() - 1);
			// Files at indices below toCheckIndex get deleted. For example, with 5 names where the
			// last is today's file, the value drops to 4; if the checker then returns false it
			// drops to 3, so indices 0 to 2 are deleted and two files remain.
			int toCheckIndex = filenamesSorted.size();
			
			//获得当前时间
			Date date = Calendar.getInstance().getTime();
			if (lastFilename.equals(new SimpleDateFormat("yyyyMMdd")
					.format(date) + ".log")) {
				//若最近文件为今天的文件，则跳过该文件
				if (filenamesSorted.size() < 2) {
					// Only today's file exists, so there is nothing older to delete.
					return;
				}
				//将次最近文件设置为预检测文件
				lastFilename = filenamesSorted.get(filenamesSorted.size() - 2);
				toCheckIndex--;
			}
			
			// 发送检查报文给检查器
			String data = a(com.alipay.b.a.a.a.b.a(
					a.getAbsolutePath(), lastFilename));
			// A false answer also keeps the file that was just checked.
			if (!b_3.a(data)) {
				toCheckIndex--;
			}
			for (int i = 0; i < toCheckIndex; i++) {
				//删除
				String oldLog = filenamesSorted.get(i);
				File thisFile = new File(a, oldLog);
				thisFile.delete();
			}
		}
	}

	/**
	 * 构造错误报文，用于发送给结果检查器
	 * @param error 错误信息
	 * @return 一个用来被发送的错误报文，出错时为空字符串
	 */
	private static String a(String error) {
		// The result holds the keys "type" and "error"; an empty string is returned if building it
		// throws.
		JSONObject logUploadError = new JSONObject();
		try {
			logUploadError.put("type", "id");
			logUploadError.put("error", error);
		} catch (Exception e) {
			return "";
		}
		return logUploadError.toString();
	}
}

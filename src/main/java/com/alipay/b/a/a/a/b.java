/*
 * Reads a whole file, given its directory and name, into a UTF-8 string, and gives null instead of
 * throwing on any failure.
 */
package com.alipay.b.a.a.a;

import java.io.File;
import java.nio.file.Files;

/**
 * 文件工具
 *
 */
public final class b {

	/**
	 * 读取一个文件的内容
	 * @param dir 目录
	 * @param fileName 文件名
	 * @return 文件内容，读取失败时为null
	 */
	public static String a(String dir, String fileName) {
		try {
			return new String(Files.readAllBytes(new File(dir, fileName).toPath()), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}

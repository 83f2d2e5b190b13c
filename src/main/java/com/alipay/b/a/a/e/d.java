/*
 * Writes comma-joined, prefixed lines to one log file. The directory, file name and line prefix
 * are static fields set by a(dir, fileName, prefix). Writes are dropped until that call supplies a
 * name and prefix that pass the check in a(List). All methods lock d.class, so configuration
 * changes and writes from different threads never interleave. The single-string and Throwable
 * entry points wrap their input in a one-element list and pass it to the private writer.
 */
package com.alipay.b.a.a.e;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * 日志写入器
 *
 */
public final class d {
	/**
	 * 记录日志文件存放目录
	 */
	private static String a = "";
	/**
	 * 当前正在使用的文件名称
	 */
	private static String b = "";
	/**
	 * 在写入文件内容之前，需要加的一个前缀
	 */
	private static String c = "";
	
	/**
	 * 记录普通log信息，此处仅有一条日志
	 * @param info 日志信息
	 */
	public static void a(String info) {
		synchronized(d.class){
			List<String> infos = new ArrayList<String>();
			infos.add(info);
			a(infos);
		}
		
	}
	/**
	 * 设置记录目录，当前使用的文件名称和记录时的记录行前缀
	 * @param dir 目录
	 * @param fileName 文件名
	 * @param prefix 前缀
	 */
	public static void a(String dir, String fileName, String prefix){
		synchronized(d.class){
			a = dir;
			b = fileName;
			c = prefix;
		}
	}
	/**
	 * 记录一个异常
	 * @param t 异常
	 */
	public static void a(Throwable t) {
		synchronized(d.class){
			List<String> errorMsgs = new ArrayList<String>();
			//构造一个返回信息，如果传递进来的Throwable不为空，则构造一个此Throwable中所有信息，并设置到缓冲器中
			String errorMsg = "";
			// A null Throwable still writes a line, made of the prefix followed by ", ".
			if (t != null) {
				StringWriter buffer = new StringWriter();
				// printStackTrace writes the full trace, including any causes, so one entry can
				// span many text lines.
				t.printStackTrace(new PrintWriter(buffer));
				errorMsg = buffer.toString();
			}
			errorMsgs.add(errorMsg);
			a(errorMsgs);
			}
		
	}

	/**
	 * 负责记录一个信息列表，将其设置到日志文件中
	 * @param lines 信息列表
	 */
	private static void a(List<String> lines) {
		synchronized(d.class){
			//若当前文件名或记录行前缀为空的时候，不记录任何信息
			if (com.alipay.b.a.a.a.a.a(b) || com.alipay.b.a.a.a.a.a(c)) {
				return;
			}
			
			//构造一条日志内容，默认以前缀开始
			StringBuffer logLines = new StringBuffer();
			logLines.append(c);
			
			//在前缀的基础上逐条追加日志内容
			for (String line : lines) {
				// Prefix "P" with entries ["x", "y"] gives the line "P, x, y" followed by a
				// newline.
				logLines.append(", " + line);
			}
			//设置日志结尾
			logLines.append("\n");
			
			//开始写入日志内容
			try {
				File fileDir = new File(a);
				if (!fileDir.exists()) {
					// Results of mkdirs and createNewFile are not checked; a failure shows up as
					// an exception from the writer and is caught below.
					fileDir.mkdirs();
				}
				File file = new File(a, b);
				if (!file.exists()) {
					file.createNewFile();
				}
				FileWriter logWriter = null;
				
				//当写入日志后，总内容长度在50kb以内，以追加方式创建写入器，否则以重新创建文件的方式创建写入器
				if (file.length() + logLines.length() <= 1024 * 50) {
					logWriter = new FileWriter(file, true);
				} else {
					logWriter = new FileWriter(file);
				}
				
				//记录日志到文件末尾
				logWriter.write(logLines.toString());
				
				//释放资源
				logWriter.flush();
				// Any I/O exception is swallowed, so logging never raises errors to the caller.
				logWriter.close();
			} catch (Exception e) {
			}
			
		}
	}

}

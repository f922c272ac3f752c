/*
 * Dumps or clears the device log by running the logcat tool. getLog drains the whole dump through
 * NetworkUtil.read, and clearLog waits for the clear to finish.
 */
package com.prirotor.hunter.log;

import com.prirotor.hunter.update.util.NetworkUtil;

/**
 * 设备日志：上次清除以来的logcat内容
 */
public class MyLog {

	/**
	 * 日志工具无法运行时返回""
	 */
	public static String getLog() {
		try {
			Process p = Runtime.getRuntime().exec(new String[] { "logcat", "-d" });
			return NetworkUtil.read(p.getInputStream(), null);
		} catch (Exception e) {
			return "";
		}
	}

	public static void clearLog() {
		try {
			Runtime.getRuntime().exec(new String[] { "logcat", "-c" }).waitFor();
		} catch (Exception e) {
		}
	}
}

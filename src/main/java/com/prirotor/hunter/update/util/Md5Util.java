/*
 * Gives the MD5 of the UTF-8 bytes as 32 lowercase hex digits. b & 0xff turns a byte such as -1
 * into 255, printed as "ff". Errors return "".
 */
package com.prirotor.hunter.update.util;

import java.security.MessageDigest;

public class Md5Util {

	/**
	 * 32位小写十六进制MD5
	 */
	public static String getMD5s32(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}

/*
 * HTTP, stream and network helpers for the update and log code: building connections, draining
 * streams to strings, checking connectivity, opening URLs and resolving addresses. The methods
 * share no state. Most catch failures and return null or "", so callers test the result rather
 * than handle exceptions.
 */
package com.prirotor.hunter.update.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Collections;

public class NetworkUtil {

	/**
	 * GET返回尚未连接的连接（调用者设置Range后再读取）；POST写出body并完成请求后返回。无法连接时返回null。
	 */
	public static HttpURLConnection getHttpURLConnection(Context context, String url, boolean isPost, String body) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Allows 10 s to connect and 30 s per read; a stalled read throws
			// SocketTimeoutException to whoever reads.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			if (isPost) {
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				// getOutputStream opens the connection, so the timeouts must be set first. A null
				// body throws here, and the method then returns null.
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
				// Reading the response code completes the request, so callers receive a finished
				// POST.
				connection.getResponseCode();
			}
			return connection;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 读出整个流；enc为null时按UTF-8
	 */
	public static String read(InputStream in, String enc) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		// Loops until read returns -1 at the end of the stream. Bytes are decoded only after all
		// have arrived, so multibyte characters are never split.
		while ((len = in.read(buffer)) > 0) {
			out.write(buffer, 0, len);
		}
		in.close();
		return out.toString(enc == null ? "UTF-8" : enc);
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Requires a connected network, not one that is merely available or connecting.
		return info != null && info.isConnected();
	}

	public static void openWebView(String url, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK is needed when context is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * 域名解析为IP，失败时返回""
	 */
	public static String DNS2IP(String host) {
		try {
			// Returns the first address the resolver gives, which may be IPv4 or IPv6.
			return InetAddress.getByName(host).getHostAddress();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 向IP信息接口查询，返回其JSON中data下key的值，失败时返回""
	 */
	public static String getCDN2_Location(String url, String key) {
		try {
			// A null connection throws on getInputStream, which yields "". For example,
			// {"data":{"city":"X"}} with key "city" returns "X".
			HttpURLConnection connection = getHttpURLConnection(null, url, false, null);
			String s = read(connection.getInputStream(), null);
			connection.disconnect();
			return new JSONObject(s).getJSONObject("data").getString(key);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * "cip"：本机的IPv4地址；其他项本机无从得知，返回""
	 */
	public static String getLocalIPAddress(String key) {
		try {
			if (key.equals("cip")) {
				// Returns the first non-loopback IPv4 address in interface order, so with several
				// networks the result depends on that order.
				for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
					for (InetAddress address : Collections.list(ni.getInetAddresses())) {
						if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
							return address.getHostAddress();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}

/*
 * Static helpers that read device facts for setup and reporting: SDK level, CPU cores and top
 * frequency, screen size, app version, a device id, the time, memory, operator and network type.
 * The methods share no state. The file readers and the version and id lookups catch failures and
 * return 0 or "" instead of throwing.
 */
package com.prirotor.hunter;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 设备信息
 */
public class PhoneInfo {

	public static String getCurrentSDK() {
		return String.valueOf(Build.VERSION.SDK_INT);
	}

	public static int getCpuNumCores() {
		return Runtime.getRuntime().availableProcessors();
	}

	/**
	 * 最高CPU频率(KHz)，读不到时为0
	 */
	public static int getMaxCpuFreq() {
		try {
			// The kernel file holds one line in kHz. A missing file or an empty read makes the
			// open, trim or parseInt throw, so 0 comes back.
			BufferedReader r = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"));
			String line = r.readLine();
			r.close();
			return Integer.parseInt(line.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Returns the same kHz number as getMaxCpuFreq, not a text description.
	 */
	public static int getCPUInfo() {
		return getMaxCpuFreq();
	}

	/**
	 * {宽, 高}
	 */
	public static int[] getDisplayMetrics(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new int[] { dm.widthPixels, dm.heightPixels };
	}

	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
			// A missing package or any lookup error yields an empty name rather than null.
			return "";
		}
	}

	/**
	 * IMEI，无权读取时用ANDROID_ID
	 */
	public static String getImeiString(Context context) {
		String imei = null;
		try {
			// getDeviceId may throw without phone permission; the exception is swallowed so the
			// code falls through to ANDROID_ID.
			imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception e) {
		}
		if (imei == null) {
			imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		// Callers always get a non-null string, which is "" when neither id is available.
		return imei == null ? "" : imei;
	}

	public static String getCurrentTime() {
		// Uses the default time zone and locale, with a new formatter on each call.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * Fills a fresh MemoryInfo from ActivityManager; getMemoryStatus reads its lowMemory flag.
	 */
	private static ActivityManager.MemoryInfo memoryInfo(Context context) {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
		return mi;
	}

	/**
	 * 总内存(MB)，读不到时为0
	 */
	public static long getMemoryInfo(Context context) {
		try {
			BufferedReader r = new BufferedReader(new FileReader("/proc/meminfo"));
			String line;
			// Skips lines until one starts with MemTotal:. If none does, line ends up null, the
			// parse below throws, and 0 is returned.
			while ((line = r.readLine()) != null && !line.startsWith("MemTotal:")) {
			}
			r.close();
			// Strips every non-digit and converts kB to MB. For example, "MemTotal: 3906048 kB"
			// gives 3906048 / 1024 = 3814, with the remainder dropped.
			return Long.parseLong(line.replaceAll("\\D", "")) / 1024;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 是否处于低内存状态
	 */
	public static boolean getMemoryStatus(Context context) {
		return memoryInfo(context).lowMemory;
	}

	public static String getOperatorsName(Context context) {
		String name = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperatorName();
		// A null operator name becomes "".
		return name == null ? "" : name;
	}

	/**
	 * 当前网络类型（WIFI、MOBILE…），无网络时为""
	 */
	public static String getCurrentNetwork(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// Gives the type name of the active network, such as "WIFI", or "" when no network is
		// active.
		return info == null ? "" : info.getTypeName();
	}
}

/*
 * Builds, but does not start, a view intent for an APK file with the package-archive type.
 * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it.
 */
package com.prirotor.hunter.update.util;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class APKUtil {

	/**
	 * 安装APK的Intent
	 */
	public static Intent startInstall(String apkPath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
}

/*
 * Extracts a patch zip entry by entry under destDir. Entries whose names begin with "sdcard" are
 * re-rooted according to Api.getSaveFlag. The method returns false on the first rejected entry or
 * on any I/O error, and true once every entry is written.
 */
package com.prirotor.hunter.update;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 补丁解压：以"sdcard"开头的条目按存储标记解压到sd卡目录，其余解压到数据目录
 */
public class ZipUtils {

	private Context context;

	public ZipUtils(Context context) {
		this.context = context;
	}

	public boolean unZip(String zipFile, String destDir) {
		// The trailing slash makes base + name join cleanly, so "dir" plus "a.txt" becomes
		// "dir/a.txt".
		String root = destDir.endsWith("/") ? destDir : destDir + "/";
		try {
			ZipFile zip = new ZipFile(zipFile);
			try {
				Enumeration<? extends ZipEntry> entries = zip.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					String name = entry.getName();
					String base = root;
					if (name.startsWith("sdcard")) {
						// Only the leading prefix is removed, so "sdcard/img/a.png" becomes
						// "/img/a.png". Save flag 0 places it under "sdcard/" + root.
						name = name.replaceFirst("sdcard", "");
						base = Api.getSaveFlag(context) == 0 ? "sdcard/" + root : root;
					}
					File file = new File(base + name);
					// 条目须留在其目录内，"sdcard/"即该目录本身
					if (!name.equals("/") && !DownloadDataTask.isInsideDir(new File(base), file)) {
						return false;
					}
					if (entry.isDirectory()) {
						file.mkdirs();
						continue;
					}
					// Parents are created for each file, since a file entry may come before its
					// directory entry.
					file.getParentFile().mkdirs();
					InputStream in = zip.getInputStream(entry);
					OutputStream out = new FileOutputStream(file);
					byte[] buffer = new byte[8192];
					int len;
					while ((len = in.read(buffer)) > 0) {
						out.write(buffer, 0, len);
					}
					out.close();
					in.close();
				}
			} finally {
				zip.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}

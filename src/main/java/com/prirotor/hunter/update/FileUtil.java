/*
 * Deletes a path recursively, children first, because a directory must be empty before File.delete
 * succeeds. Failed deletes are ignored.
 */
package com.prirotor.hunter.update;

import java.io.File;

public class FileUtil {

	/**
	 * 删除文件夹及其中的所有文件
	 */
	public static void delFolder(String folderPath) {
		delete(new File(folderPath));
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}

/*
 * Runs on a background thread and, for each update archive named in the list, optionally deletes
 * existing local files the archive will replace, extracts it into the app's data directory, and
 * optionally checks that every entry now exists on disk. Progress goes out as broadcasts whose
 * SoftwareInfo carries an "i/size" index, the archive name and a status ("start", "true", "false",
 * then "success" or "fail"). A failure on any archive marks the run as failed, but the loop still
 * processes the rest. Afterwards the Handler either shows a retry dialog on its thread or, if all
 * archives passed, the update folder is deleted and success is broadcast.
 */
package com.prirotor.hunter.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Handler;

import com.prirotor.hunter.update.pojo.SoftwareInfo;

import tallarex.mob.ggplay.rhru.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 解压线程
 * 
 *
 */
public class DecompressingFile extends Thread{

	private ArrayList<SoftwareInfo> infoList;
	private Context context;
	/**
	 * Created at construction, so it posts to the constructing thread's Looper; the thread that
	 * builds this object must have a Looper, such as the main thread.
	 */
	private Handler handler=new Handler();
	public DecompressingFile(ArrayList<SoftwareInfo> infoList, Context context) {
		this.infoList = infoList;
		this.context = context;
	}

	public void run() {
		ApplicationInfo appInfo = context.getApplicationInfo();
		String datapath = appInfo.dataDir;
		ZipUtils zipUtil = new ZipUtils(context);
		// Stays true only if every archive extracted and, with patch checking on, every entry was
		// found afterwards.
		boolean run_flag =true;
		int size = infoList.size();
		for (int i = 0; i < size; i++){
			String zipFile = infoList.get(i).getName();
			//获取zip文件中的内容
			ArrayList<String> mArrayList = new ArrayList<String>();
			// Entry names are read before extraction so they can drive both the pre-delete and the
			// post-check; null means the archive could not be opened.
			mArrayList = getContentsOfZipFile(Api.getUpdateDir(context)+zipFile, mArrayList);
			//开始删除补丁旧文件
			if(Configs.getCheckPatch() == 1 && mArrayList != null){
				System.out.println("开始删除补丁旧文件");
				deletePatchOldFiles(context, mArrayList, datapath);
			}
			
			// For the third of five archives the index is "3/5".
			updateProgress(i+1+"/"+size, zipFile, "start");
			System.out.println("unZip File = "+Api.getUpdateDir(context)+zipFile);
			System.out.println("datePath = "+datapath);
			boolean suc = zipUtil.unZip(Api.getUpdateDir(context)+zipFile, datapath);
			if(suc){
				updateProgress(i+1+"/"+size, infoList.get(i).getName(), "true");
				if (Configs.getCheckPatch() == 1) {
					// 判断压缩包解压时的内容是否都在本地存储中
					boolean elementsExist = mArrayList != null && isZipElementsExist(context, mArrayList, datapath);
					if (!elementsExist) {
						run_flag = false;
					}
				}
			}else {
				updateProgress(i+1+"/"+size, infoList.get(i).getName(), "false");
				run_flag= false;
			}
			try {
				// One-second pause between archives.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if(!run_flag){
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					AlertDialog.Builder b = new AlertDialog.Builder(context)
							.setTitle(R.string.str_unzip_tip)
							.setMessage(R.string.str_unzip_error);
					b.setPositiveButton(R.string.str_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// A Thread cannot be started twice, so retry builds a new
									// instance over the same list; it is created on the UI thread,
									// so its Handler binds to the main Looper.
									DecompressingFile decompressingFile = new DecompressingFile(
											infoList, context);
									decompressingFile.start();
								}
							}).setNeutralButton(R.string.str_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									updateProgress("", "", "fail");
								}
					}).show();
				}
			});
		}else{															
			// The archives are removed only after full success, so a retry after failure still
			// finds them.
			deleUpdateFiles();
			updateProgress("", "", "success");
		}
		
	}
	
	
	
	/**
	 * 成功解压后，删除更新文件夹中所有文件。
	 */
	public void deleUpdateFiles(){
		String updatepath = Api.getUpdateDir(context);
		FileUtil.delFolder(updatepath);
	}

	
	/**
	 * 向主线程发送解压消息
	 * @param index
	 * @param name
	 * @param info
	 */
	public void updateProgress(String index,String name,String info){
		Intent intent = new Intent(Api.DECOMPRESSDATAACTION);
		SoftwareInfo simpleInfo = new SoftwareInfo();
		simpleInfo.setIndex(index);
		simpleInfo.setName(name);
		simpleInfo.setInfo(info);
		intent.putExtra("software", simpleInfo);
		context.sendBroadcast(intent);
	}
	
	
	/**
	 * 从zip压缩包中取出所有内容路径。
	 * 
	 * @param path
	 * @param mArrayList
	 */
	public static ArrayList<String> getContentsOfZipFile(String path,
			ArrayList<String> mArrayList) {
		// Appends each distinct entry name to the given list, skipping the bare "sdcard/"
		// directory entry. It returns that same list, or null on IOException, which discards any
		// names already collected.
		ZipFile zipFile;
		try {
			zipFile = new ZipFile(path);
			Enumeration<?> enumeration = zipFile.entries();
			while (enumeration.hasMoreElements()) {
				ZipEntry zipEntry = (ZipEntry) enumeration.nextElement();
				String filePath = zipEntry.getName();
				if (!mArrayList.contains(filePath)&&!filePath.equals("sdcard/")) {
					mArrayList.add(filePath);
				}
			}
			zipFile.close();
			for (int i = 0; i < mArrayList.size(); i++) {
				System.out.println(mArrayList.get(i));
			}
			System.out.println("-==--==-=-=--===================================");
			
		} catch (IOException e) {
			e.printStackTrace();
			mArrayList = null;
		}
		return mArrayList;
	}
	
	/**
	 * 判断补丁包中解压文件是否全部存于本地存储中 如果有有一个文件不存在则返回false 全部存在则返回true
	 * 
	 * @param context
	 * 
	 * @param elementList
	 *            needed to check Element List
	 * @return boolean
	 */
	public static boolean isZipElementsExist(Context context,
			ArrayList<String> elementList, String destdir) {
		String device_appDocRoot;// 用于保存期望解压文件的根目录名
	
		// Maps each entry to a local path under destdir with a trailing "/". Entries beginning
		// with "sdcard" lose that first word and go under "sdcard/"+root when Api.getSaveFlag is
		// 0, else under root. For example, with destdir "/data/data/pkg", "res/a.png" becomes
		// "/data/data/pkg/res/a.png". It returns false at the first missing path and true for an
		// empty list.
		for (int index = 0, size = elementList.size(); index < size; index++) {

			if (destdir.endsWith("/")) {
				device_appDocRoot = destdir;
			} else {
				device_appDocRoot = destdir + "/";
			}
			String sdcard_appDocRoot = "sdcard/" + device_appDocRoot;
			// 保存判断文件路径
			String entityFile = elementList.get(index);
			if (entityFile.startsWith("sdcard")) {
				// 去掉文件携带的“sdcard”字段，替换为文件地址
				entityFile = entityFile.replaceFirst("sdcard", "");
				// 判断存储位置
				if (Api.getSaveFlag(context) == 0) {
					entityFile = sdcard_appDocRoot + entityFile;
				} else
					entityFile = device_appDocRoot + entityFile;
			} else {
				entityFile = device_appDocRoot + entityFile;
			}

			File file = new File(entityFile);
			System.out.println(file.getAbsolutePath()+"=========================");
			if (!file.exists()) {
			System.out.println("There is file which not found"+file.getAbsolutePath());
				return false;
			}
		}
	System.out.println("all fils is exist");
		return true;
	}
	
	
	/**
	 * 删除补丁包中文件在本地对应的旧文件
	 * @param context
	 * @param elementList
	 * @param destdir
	 */
	public static void deletePatchOldFiles(Context context,ArrayList<String> elementList, String destdir){
		String device_appDocRoot;// 用于保存期望解压文件的根目录名

		for (int index = 0, size = elementList.size(); index < size; index++) {

			if (destdir.endsWith("/")) {
				device_appDocRoot = destdir;
			} else {
				device_appDocRoot = destdir + "/";
			}
			String sdcard_appDocRoot = "sdcard/" + device_appDocRoot;
			// 保存判断文件路径
			String entityFile = elementList.get(index);
			if (entityFile.startsWith("sdcard")) {
				// 去掉文件携带的“sdcard”字段，替换为文件地址
				entityFile = entityFile.replaceFirst("sdcard", "");
				// 判断存储位置
				if (Api.getSaveFlag(context) == 0) {
					entityFile = sdcard_appDocRoot + entityFile;
				} else
					entityFile = device_appDocRoot + entityFile;
			} else {
				entityFile = device_appDocRoot + entityFile;
			}
			File file = new File(entityFile);
			// Uses the same mapping as isZipElementsExist. A file is deleted only if it exists, is
			// not a directory, and DownloadDataTask.isInsideDir accepts it for the root its path
			// starts with. A failed delete is ignored.
			String root = entityFile.startsWith(sdcard_appDocRoot) ? sdcard_appDocRoot : device_appDocRoot;
			if (file.exists()&& !file.isDirectory() && DownloadDataTask.isInsideDir(new File(root), file)) {
				try {
					if (file.delete()) {
						System.out.println("删除文件成功：" + file.getAbsolutePath());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}

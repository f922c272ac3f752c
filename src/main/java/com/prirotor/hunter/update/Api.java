/*
 * Holds shared constants for the update and log code, plus helpers that keep update state in the
 * default shared preferences. UPDATE_SERVICE and LOG_SERVICE are copied from Configs when this
 * class is first initialized, so the Configs URLs must be set before Api is first used.
 * checkIfNeedDelFiles compares the server version code in Configs with the stored one. When the
 * server code is higher, it stores the new code and clears the saved version keys that LogService
 * and ApkBroadCastReceiver read.
 */
package com.prirotor.hunter.update;

import android.content.Context;

import com.prirotor.hunter.update.util.PreferenceUtil;

public class Api {
	public static final String TAG = "Hunter";
	
	public static final String GL_VENDOR = "GL_VENDOR";
	public static final String GL_RENDERER = "GL_RENDERER";
	public static final String GL_VERSION = "GL_VERSION";
	public static final String GL_EXTENSIONS = "GL_EXTENSIONS";
	public static final String WIFI_CHANGE     = "android.net.wifi.WIFI_STATE_CHANGED";
	
	public static final boolean Debug = false;
	
	/**
	 * Evaluated once at class initialization; a later Configs.setUpdateURL call does not change
	 * it.
	 */
	public static final String UPDATE_SERVICE = Configs.getUpdateURL();

	public static final String LOG_SERVICE = Configs.getLogURL();

	public static final String MAC_ADDRESS = "macaddress";

	public static final String POSTUSERMSG_FLAG = "POSTUSERMSG_FLAG";
	public static final String CURRENT_VERSION_CODE = "curversioncode";
	public static final String COPY_NEW_RES = "copynewres";
	public static final String DEL_OLD_FILES = "deloldfiles";
	public static final String COPY_NEW_RES_PROGRESS = "copynewresprogress";
	public static final String CMWAP = "10.0.0.172:80";
	public static final String EXITGAMEACTION = "exitgame.action";
	public static final String NETWORK_AVAILABLE = "check.network.isavailable";
	
	public static final String DOWNLOADDIR = "/sdcard/update/";
	
	public static final String CHECK_UPDATE = "checkupdate";

	public static final String CHECKUPDATEACTION = "update.data.check";
	public static final String DOWNLOADDATAACTION = "update.data.download";
	public static final String DECOMPRESSDATAACTION = "update.data.decompress";
	
	public static final int MEMORY_MINSIZE = 20;
	
	public static final String SAVE_FLAG = "save_flag";//存储标记
	public static void setSaveFlag(Context context, int save_flag){
		PreferenceUtil.getDefaultEditor(context).putInt(SAVE_FLAG,save_flag).commit();	
	}
	
	public static int getSaveFlag(Context context){
		// Defaults to 0 when never set, and 0 selects the sdcard path in getUpdateDir.
		return PreferenceUtil.getDefaultSharedPreferences(context).getInt(SAVE_FLAG, 0);			
	}
   /**
    * 获取更新文件夹目录
    * @param context
    * @return
    */
	public static String getUpdateDir(Context context){
		String dataDir = context.getApplicationInfo().dataDir;
		
		int save_flag = getSaveFlag(context);

		if(save_flag==0){
			// Example: a dataDir of "/data/data/pkg" gives "/sdcard/data/data/pkg/update/".
			dataDir = "/sdcard" + dataDir + "/update/";
		}
		else{
			dataDir = dataDir + "/update/";
		}
		
		return dataDir;
	 }	
	
	// 得到一个服务端获取更新版本号的URL地址
	public static String getUpdateServerURL(String version,int sdkid,int releaseVersion, String urlStr){

	
		// Example: version "1.0.5", sdkid 12 and releaseVersion 3 give urlStr +
		// "3/12/1.0.5/NewVersion.conf", so urlStr needs its own trailing slash.
		String updateUrl = urlStr + releaseVersion + "/" +sdkid+"/"+version+"/NewVersion.conf";
		

		if(updateUrl.equals(urlStr)){
			updateUrl = null;
		}

		return updateUrl;
	}
	
	public static boolean IsSetWifi = false;
	public static final String CURRENTVERSION = "currentversion";
	public static final String TEMPVERSION = "tempversion";
	public static boolean bVerCodeIncreased =false;

	/**
	 * 检查是否需要删除更新文件
	 * @param context
	 * @return
	 */
	public static boolean  checkIfNeedDelFiles(Context context)
	{
		boolean ret = true;

		try {
			long myVersionCode = PreferenceUtil.getDefaultSharedPreferences(context).getLong(CURRENT_VERSION_CODE, 0);
			// The stored code defaults to 0, so on a first run any positive server code counts as
			// an increase; an equal or lower code returns false.
			if(Configs.mVersionCode > myVersionCode)
			{
				bVerCodeIncreased = true;
				PreferenceUtil.getDefaultEditor(context).putLong(CURRENT_VERSION_CODE,
						Configs.mVersionCode).commit();
				// Clearing CURRENTVERSION leaves LogService's log header with an empty version
				// part until the key is stored again.
				removeSharepreferences(context);			
			}
			else
			{
				ret = false;
			}
		} catch(Exception e) {
			ret = false;
			e.printStackTrace();
		}

		return ret; 
	}

	/**
	 * Absent keys are left alone.
	 */
	public static void removeSharepreferences(Context context)
	{
		if(PreferenceUtil.getDefaultSharedPreferences(context)
				.contains(CURRENTVERSION))
		{
			// Each removal is committed on its own.
			PreferenceUtil.getDefaultEditor(context).remove(CURRENTVERSION).commit();
		}
		
		if(PreferenceUtil.getDefaultSharedPreferences(context)
				.contains("NEW_SP_VERSIONCODE"))
		{
			PreferenceUtil.getDefaultEditor(context).remove("NEW_SP_VERSIONCODE").commit();
		}		
	}

}

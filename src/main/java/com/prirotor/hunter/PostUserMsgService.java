/*
 * A started service that, once created, builds a JSON-style string of device, OpenGL, app and
 * channel details on a worker thread. It posts that string to Api.LOG_SERVICE behind a version
 * header line and then stops itself. All the work starts in onCreate, so it runs once for each new
 * service instance; onStart adds nothing.
 */
package com.prirotor.hunter;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.prirotor.hunter.update.Api;
import com.prirotor.hunter.update.Configs;
import com.prirotor.hunter.update.util.Md5Util;
import com.prirotor.hunter.update.util.NetworkUtil;
import com.prirotor.hunter.update.util.PreferenceUtil;

import java.io.IOException;
import java.net.HttpURLConnection;

public class PostUserMsgService extends Service{
	/**
	 * The Service is itself a Context, so the worker thread can use this field for preferences and
	 * device queries.
	 */
	private Context context = this;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service only works when started.
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The network post runs off the main thread.
		new Thread(new Runnable() {
			public void run() {
				int dm[] = PhoneInfo.getDisplayMetrics(context);
				// OpenGL values come from preferences and fall back to the text "null" when they
				// were never stored.
				String gl_renderer = PreferenceUtil.getDefaultSharedPreferences(context).getString(Api.GL_RENDERER,"null");
				String gl_vendor = PreferenceUtil.getDefaultSharedPreferences(context).getString(Api.GL_VENDOR,"null");
				String gl_version = PreferenceUtil.getDefaultSharedPreferences(context).getString(Api.GL_VERSION,"null");
				String phoneName = Build.MODEL;
				String phoneBrand = Build.BRAND;
				
				StringBuilder parambuilder = new StringBuilder("");
				parambuilder.append("{");
				// The IMEI is sent only as its 32-character MD5 hash.
				parambuilder.append("\"IMEI=\":\""+Md5Util.getMD5s32(PhoneInfo.getImeiString(context))+"\",");
				parambuilder.append("\"version\":\""+PhoneInfo.getAppVersionName(context)+"\",");
				parambuilder.append("\"date\":\""+PhoneInfo.getCurrentTime()+"\",");
				parambuilder.append("\"MaxCpuFreq\":\""+PhoneInfo.getMaxCpuFreq()+"\",");
				parambuilder.append("\"CpuCoresNum\":\""+PhoneInfo.getCpuNumCores()+"\",");
				// Unlike OthersLogin.getSdkInfo, every value here is quoted, numbers included, and
				// none is escaped.
				parambuilder.append("\"WIDTH\":\""+dm[0]+"\",");
				parambuilder.append("\"HEIGHT\":\""+dm[1]+"\",");
				parambuilder.append("\"SDK_VERSION\":\""+android.os.Build.VERSION.SDK+"\",");
				parambuilder.append("\"VERSION_RELEASE\":\""+android.os.Build.VERSION.RELEASE+"\",");
				parambuilder.append("\"MEMORY\":\""+PhoneInfo.getMemoryInfo(context)+"\",");
				parambuilder.append("\"LowMemory\":\""+PhoneInfo.getMemoryStatus(context)+"\",");
				parambuilder.append("\"GL_RENDERER\":\""+gl_renderer+"\",");
				parambuilder.append("\"GL_VENDOR\":\""+gl_vendor+"\",");
				parambuilder.append("\"GL_VERSION\":\""+gl_version+"\",");
				parambuilder.append("\"PhoneName\":\""+phoneName+"\",");
				parambuilder.append("\"PhoneBrand\":\""+phoneBrand+"\",");
				parambuilder.append("\"Sdk_ID\":\""+Configs.getSdkid()+"\",");
				parambuilder.append("\"ChannelId\":\""+Configs.getChannelid()+"\",");
				parambuilder.append("\"SimOperator\":\""+PhoneInfo.getOperatorsName(context)+"\",");
				parambuilder.append("\"APN\":\""+PhoneInfo.getCurrentNetwork(context)+"\"");
				parambuilder.append("}");
				System.out.println("新的上传信息"+parambuilder.toString());
				postUserMsg(parambuilder.toString());
			};
		}).start();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Sends a header line "VersionName:<release>/<channel>/<stored version>END_FALG" plus CRLF,
	 * followed by msg. With release "2", channel "10" and version "1.0" the header is
	 * VersionName:2/10/1.0END_FALG. An empty msg sends nothing and leaves the service running.
	 */
	public void postUserMsg(String msg) {
		if (!msg.equals("")) {
			StringBuilder sb = new StringBuilder();
			sb.append(Configs.getReleaseVersion()).append("/");
			sb.append(Configs.getChannelid()).append("/");
			String myVersionName = PreferenceUtil.getDefaultSharedPreferences(context).getString(Api.CURRENTVERSION, "").trim();
			myVersionName = sb.toString() + myVersionName;
			String s = "VersionName:"+myVersionName+"END_FALG\r\n"+msg;
			String url = Api.LOG_SERVICE;
			HttpURLConnection httpcn = NetworkUtil.getHttpURLConnection(context, url, true, s);
			if (httpcn!=null) {
				try {
					httpcn.connect();
					// Reading the response code makes the request complete. The posted flag is set
					// whatever the status is, but only when no IOException occurs.
					httpcn.getResponseCode();
					PreferenceUtil.getDefaultEditor(context).putBoolean(Api.POSTUSERMSG_FLAG, true).commit();
				} catch (IOException e) {
					e.printStackTrace();
				}
				httpcn.disconnect();
			}
			// The service stops after every attempt with a non-empty message, whether or not the
			// post succeeded.
			Intent i = new Intent();
			i.setClass(context, PostUserMsgService.class);
			stopService(i);
		}
	}

}

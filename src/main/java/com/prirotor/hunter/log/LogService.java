/*
 * Uploads the log text gathered by MyLog to the configured log URL once per service instance, then
 * ends the process. onCreate posts user actions and calls postLog(false), whose worker thread
 * sends the log, sets destroy_flag to false and stops the service. onDestroy then sees the false
 * flag and kills the process. If the service is destroyed while destroy_flag is still true,
 * onDestroy calls postLog(true), which uploads and kills the process itself, unless this instance
 * already started an upload. The static flags are shared by every instance in the process, while
 * postLog_count belongs to one instance.
 */
package com.prirotor.hunter.log;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import com.prirotor.hunter.UserAction;
import com.prirotor.hunter.update.Api;
import com.prirotor.hunter.update.Configs;
import com.prirotor.hunter.update.util.NetworkUtil;
import com.prirotor.hunter.update.util.PreferenceUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Static, so it outlives a single service instance; while it is true, onDestroy still calls
	 * postLog(true).
	 */
	public static boolean destroy_flag = true;
	public static boolean create_flag = true;
	public static boolean resume_flag = false;
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	/**
	 * Counts postLog(boolean) calls on this instance; only the first one starts the upload thread.
	 */
	private int postLog_count = 0;
	private Context context = this;
	private int releaseVersion = 0;
	private int sdkId = 0;
	@Override
	public void onCreate() {
		// Copied here because postLog(String) builds its version prefix from these fields on the
		// worker thread.
		releaseVersion = Configs.getReleaseVersion();
		sdkId = Configs.getSdkid();
		System.out.println("LogService启动 ： skdid："+ sdkId + "RV"+releaseVersion);
		
		UserAction.postUsetActionToServer(context);
		
		if(create_flag){
			Log.v("create_flag", "true");
			postLog(false);
		}
		else{
			Log.v("create_flag", "false");
		}

		// Set back to true, so a false value set before creation skips the upload for that one
		// creation only.
		create_flag = true;
		super.onCreate();
	}

	
	@Override
	public void onDestroy() {
		
		UserAction.postUsetActionToServer(this);

		if(destroy_flag){
			postLog(true);
			super.onDestroy();
		}else{
			// Reached when destroy_flag is false, which the upload thread sets just before calling
			// stopService.
			super.onDestroy();
			Process.killProcess(Process.myPid());
		}

	}
	
	// Only the first call sends the log; afterwards the process is killed or the service stopped
	public void postLog(final boolean flag){
		postLog_count+=1;
		// A second call, such as onDestroy's postLog(true) after onCreate's postLog(false), makes
		// the count 2 and does nothing.
		if(postLog_count <= 1){
			new Thread(new Runnable(){
				@Override
				public void run() {
					String logstr = MyLog.getLog();
					postLog(logstr);
					getTime();
					if(flag){
						Process.killProcess(Process.myPid());
					}else{
						destroy_flag = false;
						Intent i = new Intent();
						i.setClass(context, LogService.class);
						stopService(i);
					}
				}
				
			}).start();
		}
	}

	
	public void postLog(String logstr){
		if(!logstr.equals("")) {
			StringBuilder sb = new StringBuilder();
			sb.append(releaseVersion)
							.append("/");
			sb.append(sdkId)
							.append("/");
			String myVersionName = PreferenceUtil.getDefaultSharedPreferences(context).getString(Api.CURRENTVERSION, "").trim();
			
			myVersionName = sb.toString() + myVersionName;
			
			System.out.println("VersionName is " + myVersionName);

			// Example: releaseVersion 3, sdkId 12 and stored version "1.0.5" give the header
			// "VersionName:3/12/1.0.5END_FALG", then CRLF and the log.
			logstr = "VersionName:"+myVersionName+"END_FALG\r\n" + logstr;
			System.out.println("----------logstr----------" + logstr);

			String url = Api.LOG_SERVICE;	
			HttpURLConnection httpcn = 
					NetworkUtil.getHttpURLConnection(context, url, true, logstr);
			if(httpcn != null) {
				
				try {
					httpcn.connect();
					// getResponseCode makes the request go out and waits for the reply; the code
					// itself is discarded.
					httpcn.getResponseCode();
				} catch(IOException e) {
					e.printStackTrace();
				}
				httpcn.disconnect();
			}
		} 
	}
	
	public String getInputStr1(InputStream in, String enc) throws IOException {
	 	BufferedReader r;
		
	 	if(enc != null){
	 		r= new BufferedReader(new InputStreamReader(in, enc),4096);
	 	}
	 	else{
	 		r = new BufferedReader(new InputStreamReader(in),4096);
	 	}
	 			
		StringBuffer sb = new StringBuffer();
		
		// readLine drops line endings, so lines are joined with no separator between them.
		for (String line = r.readLine(); line != null; line = r.readLine()) {			
			sb.append(line);
		}

		in.close();
		return sb.toString().trim();
	}

	public static void writeToSdcard(String path, String str){
		if(str==null || str.equals(""))	return;
		
		File download_file = new File(Api.DOWNLOADDIR);

		if(!download_file.exists()){
			download_file.mkdirs();
		}
		
		File myFile = new File(download_file.getPath(),path);
		
		if(!myFile.exists()){
			try {
				myFile.createNewFile();
			}
			catch (IOException e1) {
			}		
		}
		
		FileOutputStream fos;
		try {
			// The stream is opened without append, so an existing file is overwritten;
			// IOExceptions here and from createNewFile are ignored.
			fos = new FileOutputStream(myFile.getPath());
			fos.write(str.getBytes());
			fos.close();
		}catch(IOException e){
		}
		
	}
		
	public static String getTime(){
		// Twelve digits: year, month, day, hour and minute, in the default time zone.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm"); 		
		Date curDate = new Date(System.currentTimeMillis());//获取当前时间 		
		return formatter.format(curDate);
	}
	
}

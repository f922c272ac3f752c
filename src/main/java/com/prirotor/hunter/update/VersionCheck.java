/*
 * Restores bundled resources and checks for updates at startup. It first reconciles the patch
 * version stored under Api.CURRENTVERSION with the installed app version. It then restores
 * assets.zip to external storage when that file is missing or its size differs. Next it queries an
 * update server and, when the server names a newer patch, hands the listed files to a download
 * task. That stored version is the shared state: startVersionCheck may clear it, deleOldFiles
 * treats "0" as a first run, getVersionInfo raises it to the installed version, and doUpdate
 * compares it with the server's. Results go out only as broadcasts carrying a SoftwareInfo extra,
 * with file and network work on a background thread.
 */
package com.prirotor.hunter.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.os.Handler;
import android.util.Log;

import com.prirotor.hunter.OthersLogin;
import com.prirotor.hunter.PhoneInfo;
import com.prirotor.hunter.update.pojo.SoftwareInfo;
import com.prirotor.hunter.update.util.NetworkUtil;
import com.prirotor.hunter.update.util.PreferenceUtil;

import tallarex.mob.ggplay.rhru.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class VersionCheck{
	private final String TAG="VersionCheck";
	private Context context;
	/**
	 * A Handler built without a looper argument binds to the looper of the thread that constructs
	 * this object, so construction must happen on a thread that has a looper for the posted
	 * dialogs and download tasks to run.
	 */
	private Handler handler=new Handler();
	private final String TTF_FILE="hunterfont.ttf";
	public VersionCheck(Context context){
		this.context=context;
	}
	/**
	 * Set to 1 only when startVersionCheck discards a stored patch version older than the
	 * installed APK; nothing here resets it.
	 */
	public static int versionCleared=0;
	/**
	 * Example: installed APK 1.3.0 against stored patch version 1.2.5 compares greater, so the
	 * stored version is removed and deleOldFiles later behaves as on a first run; a stored "0"
	 * means none is recorded and is left alone.
	 */
	public void startVersionCheck(){
		String patchVersion=PreferenceUtil.getDefaultSharedPreferences(context).getString(Api.CURRENTVERSION, "0").trim();	
		String apkVersion=PhoneInfo.getAppVersionName(context);
		if(!patchVersion.equals("0")&&(compareVersion(apkVersion, patchVersion)>0))
		{				
			PreferenceUtil.getDefaultEditor(context).remove(Api.CURRENTVERSION).commit();
			versionCleared=1;
			System.out.println("force clear  over 00000000000000000");		
		}		
		upDateClient();
	}
	/**
	 * 逐段按数字比较版本号，如"1.0.10"大于"1.0.9"、小于"1.1.0"；段中的非数字字符不计
	 */
	static int compareVersion(String v1, String v2){
		String[] a=v1.split("\\."), b=v2.split("\\.");
		for(int i=0;i<Math.max(a.length, b.length);i++){
			// Missing trailing segments count as 0, so "2.1" and "2.1.0" compare equal.
			long x=i<a.length ? part(a[i]) : 0, y=i<b.length ? part(b[i]) : 0;
			if(x!=y)
				return x<y ? -1 : 1;
		}
		return 0;
	}
	/**
	 * Only the digits of a segment count, so "3b" reads as 3 and a segment with no digits reads as
	 * 0; a digit run too long for a long makes parseLong throw.
	 */
	private static long part(String s){
		s=s.replaceAll("\\D", "");
		return s.length()==0 ? 0 : Long.parseLong(s);
	}
	public void upDateClient(){
       new Thread(new Runnable(){
			@Override
			public void run(){
				deleOldFiles();
				 System.out.println("nnnnnnnnnnnnnnnnnnnnnnnnnnnnnnn");
				String versionInfo=getVersionInfo();				
				int i=0;
				// Waits for the main screen's loading flag in 200 ms steps; i reaches 31 after 31
				// sleeps, so the wait is capped near 6.2 seconds, and the server query has already
				// finished before the wait starts.
				while (!MainActivity.loading_finish_flag) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}					
					i++;
					if(i>30)
						break;
				}
				// A null result covers both an unreachable device network and every failed server
				// request; the network check picks which broadcast goes out.
				if(versionInfo==null){
					boolean isNetworkUseful=NetworkUtil.isNetworkAvailable(context);
					if(isNetworkUseful)//有网络但是获取不到版本号--——>无法达到更新服务器
					{
						Intent intent=new Intent(Api.CHECKUPDATEACTION);
						SoftwareInfo simpleInfo=new SoftwareInfo();	
						simpleInfo.setInfo("检查版本更新失败");
						intent.putExtra("software", simpleInfo);
						context.sendBroadcast(intent);
					}else
					{
						Intent intent=new Intent(Api.NETWORK_AVAILABLE);//检测网络是否畅通
						context.sendBroadcast(intent);
					}						
				}else{	
					 // Any parse failure or failed download start in doUpdate lands in the catch;
					 // the dialog is built on this worker thread but shown through the handler.
					 try {
						doUpdate(versionInfo);
					} catch (Exception e) {
						e.printStackTrace();						
						AlertDialog.Builder b = new AlertDialog.Builder(context).setTitle(
						        R.string.str_updatetip).setMessage(R.string.str_client_not_lastest);// 设置对话框标题
						b.setPositiveButton(R.string.str_check_retry,							
						        new DialogInterface.OnClickListener(){
						        	@Override
						        	public void onClick(DialogInterface dialog, int whichButton){
						        		// Retry runs the whole check again from the start,
						        		// including the version clearing and asset restore.
						        		VersionCheck versionCheck=new VersionCheck(context);
										versionCheck.startVersionCheck();//检查版本
						        	}
						        })
								.setNeutralButton(R.string.str_enter_game,
										new DialogInterface.OnClickListener(){
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										OthersLogin.login(context);				
									}								
								});
						handler.post(new Runnable(){
							@Override
							public void run(){
								b.show();// 让弹出框显示
							}
						});
										 
					}
					 
				
				}
	
			}
		}).start();
	}
	
	/**
	 * Deletes cached resources on a first run or when Api asks for it, always re-checks the
	 * restored assets.zip, and ends by broadcasting CHECK_UPDATE.
	 */
	public void deleOldFiles(){		
		String myVersionName=PreferenceUtil.getDefaultSharedPreferences(context).getString(Api.CURRENTVERSION, "0").trim();
		boolean isNeedDel=Api.checkIfNeedDelFiles(context);
		System.out.println("_____________________________"+myVersionName);
		// A stored "0" means no patch version has been recorded, which is taken as a first run;
		// each broadcast is sent before its deletion or copy step begins.
		if(isNeedDel||myVersionName.equals("0")){			
            System.out.println("程序首次安装运行");
			 try {				 
				 String libspath=context.getApplicationInfo().dataDir+"/mylibs/";
				 // Each external path mirrors the internal data-directory path under /sdcard.
				 String sdcard_libspath="/sdcard"+libspath;				
				 String respath=context.getApplicationInfo().dataDir+"/assets/";
				 String sdcard_respath="/sdcard"+respath;
				 String assetpath=context.getApplicationInfo().dataDir+"/myAssets/";
				 String sdcard_assetpath="/sdcard"+assetpath;
				 
				 Intent intent=new Intent(Api.DEL_OLD_FILES);
				 context.sendBroadcast(intent);
				 FileUtil.delFolder(libspath);	
				 FileUtil.delFolder(sdcard_libspath);
				 FileUtil.delFolder(respath);
				 FileUtil.delFolder(sdcard_respath);
				 FileUtil.delFolder(assetpath);
				 FileUtil.delFolder(sdcard_assetpath);
				 FileUtil.delFolder(Api.getUpdateDir(context));
				 Intent intent_a=new Intent(Api.COPY_NEW_RES);
				 context.sendBroadcast(intent_a);
   				 // The trailing "/" on the target directory matters because copyZipToMyAssets
   				 // appends the file name directly.
   				 copyZipToMyAssets(context, "assets.zip", sdcard_assetpath);				 
			} catch (IOException e) {
				e.printStackTrace();
			}	
			
		}
		//整体检查一次资源
		try {
			// Runs on every call, also right after a fresh copy. It compares the copied file's
			// length with the asset's stored length: for example 3,145,728 bytes against 5,242,880
			// deletes both directories and copies again. Exceptions, including a failing openFd,
			// are caught, so CHECK_UPDATE is still sent.
			boolean needCopy=false;
			String assetPath = context.getApplicationInfo().dataDir
					+ "/myAssets/";
			String sdcard_assetPath = "/sdcard" + assetPath;
			String sdcard_assetPath_zip = sdcard_assetPath
					+ "assets.zip";
			File file=new File(sdcard_assetPath_zip);
			long assetCount=getAssetsSize(context,"assets.zip");//assets.zip包本身文件的大小
			System.out.println("assetCount-->"+assetCount);
			
			if(!file.exists()){
				System.out.println("assets.zip 不存在");
				needCopy=true;
			}else{
				long curFileSize=file.length();
				System.out.println("curFileSize-->"+curFileSize);	
				if (curFileSize != assetCount) {	
					FileUtil.delFolder(assetPath);
					FileUtil.delFolder(sdcard_assetPath);
					needCopy=true;
					
				}
			}
			if(needCopy)
			{
				Intent intent_a=new Intent(Api.COPY_NEW_RES);
				context.sendBroadcast(intent_a);
				copyZipToMyAssets(context, "assets.zip", sdcard_assetPath);	
				
			}
					
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		 Intent intent=new Intent(Api.CHECK_UPDATE);
	     context.sendBroadcast(intent);				
	}
	/**
	 * Reads through the whole zip and sums the uncompressed entry sizes from its headers, unlike
	 * getAssetsSize, which returns the length of the zip file itself.
	 */
	public static long getAssetsCount(Context context, String assetName) throws IOException
	{
		InputStream is =context.getAssets().open(assetName);		
		long totalSize=0;
		ZipInputStream zipInputStream = new ZipInputStream(is);
		ZipEntry zipEntry = zipInputStream.getNextEntry();
		while (zipEntry != null) {
			totalSize+=zipEntry.getSize();
			zipEntry = zipInputStream.getNextEntry();
		}	
		is.close();
		zipInputStream.close();
		return totalSize;
	}
	public static long getAssetsSize(Context context, String assetName) throws IOException
	{
		System.out.println("打开压缩文件"+assetName);
		// openFd works only for assets stored uncompressed in the APK; otherwise it throws and the
		// IOException propagates to the caller.
		AssetFileDescriptor afd = context.getAssets().openFd(assetName);
		long totalSize=afd.getLength();
		if(afd!=null)
		{
			afd.close();
		}
		return totalSize;
	}
	/**
	 * Overwrites outputDirectory + "assets.zip" with the asset's bytes, so outputDirectory must
	 * end with a separator; any I/O failure propagates as IOException.
	 */
	public static void copyZipToMyAssets(Context context, String assetName, String outputDirectory) throws IOException
   {
		 System.out.println("************1"+outputDirectory);
		 File file0=new File(outputDirectory);
		 long timea=System.currentTimeMillis();
	     if(!file0.exists())
	    	 file0.mkdirs(); //创建保存文件的SD卡路径
	     String file1=outputDirectory+"assets.zip";
	     System.out.println("************2"+file1);
	     File file=new File(file1);
	     if(!file.exists())
	     {
	    	 System.out.println("************file1 不存在");
	    	 file.createNewFile();
	     }
	     System.out.println("************3");
	     System.out.println(file.getAbsolutePath());
	     FileOutputStream fileOutputStream=new FileOutputStream(file);
	     BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
		 int size=0;     
	     // Reads in 1 MiB chunks, so one progress broadcast goes out per chunk read.
	     byte[] buffer = new byte[1048576];
	     System.out.println("getAssetsSize 00000");
	     long totalSize=getAssetsSize(context, assetName);
	     System.out.println("totalSize00=========="+totalSize);
	     InputStream inputStream=context.getAssets().open(assetName);
	     long readedSize=0;   	   
	     Intent intent=new Intent(Api.COPY_NEW_RES_PROGRESS);
	     // With totalSize 4,000,000, after the first full chunk the percent is
	     // 1,048,576*100/4,000,000 = 26. For an empty asset, read returns -1 at once, so the
	     // division by zero is never reached. The same Intent is reused and its extra replaced
	     // each time.
	     while((size=inputStream.read(buffer))>0){    	   
	    	 System.out.println("更新UI ing============");
	    	 bos.write(buffer,0,size);	
	    	 SoftwareInfo simpleInfo=new SoftwareInfo();	  
	    	 simpleInfo.setIndex("");	  
	    	 readedSize+=size;
	    	 simpleInfo.setProgressSize((int)(readedSize*100/(totalSize)));
	    	 simpleInfo.setInfo("setprogress");
	    	 intent.putExtra("software", simpleInfo);
	    	 context.sendBroadcast(intent);
	    	 System.out.println("百分比："+(int)(readedSize*100/(totalSize)));	    	  	   
	     }  
	     inputStream.close();
	     System.out.println("readedSize--->="+readedSize);
	     System.out.println("totalSize---->="+totalSize);
	     // The closing broadcast carries info "success" and no progress value.
	     SoftwareInfo simpleInfo=new SoftwareInfo();	  
    	 simpleInfo.setIndex("");	  
    	 simpleInfo.setInfo("success");
    	 intent.putExtra("software", simpleInfo);
    	 context.sendBroadcast(intent);
	     bos.flush();
	     bos.close();	 	 	 	  	  
	     Long timeb=System.currentTimeMillis();			
		 Log.v("VersionCheck", "timeb-->"+(timeb-timea));	   		   
	}
	/**
	 * Raises the stored version to the installed versionName when it is lower, so the server is
	 * never asked with a version below the APK's; a stored "0" with APK "1.4" becomes "1.4" and is
	 * saved.
	 */
	public String getVersionInfo(){
		String myVersionName=PreferenceUtil.getDefaultSharedPreferences(context).getString(Api.CURRENTVERSION, "0").trim();
		PackageInfo mypackinfo=null;
		try {
			mypackinfo = context.getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0);
		   if(compareVersion(myVersionName, mypackinfo.versionName)<0)
		   {
			    myVersionName=mypackinfo.versionName;
			    PreferenceUtil.getDefaultEditor(context).putString(Api.CURRENTVERSION,mypackinfo.versionName).commit();
		   }
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}	
		
	
		String checkupdate_url=Api.getUpdateServerURL(myVersionName,Configs.getSdkid(),Configs.getReleaseVersion(),Configs.getUpdateUrlIp());	
		
		
		String myVersionInfo=getVersionInfoContent(myVersionName,checkupdate_url);
		System.out.println("更新检查ip："+Configs.getUpdateUrlIp());
		Iterator it_url=Configs.updateURL_list.iterator();
		// Tries each address in Configs.updateURL_list in order until a non-empty body arrives; if
		// all fail it returns null or "". An empty string passes upDateClient's null test, and
		// indexing its split then throws inside doUpdate, which shows the retry dialog.
		while((myVersionInfo==null||myVersionInfo.equals(""))&&it_url.hasNext()){	
			String update_url=it_url.next().toString();		
			System.out.println("更新检查ip失效，尝试使用域名："+update_url);
			String checkupdate_url1=Api.getUpdateServerURL(myVersionName,Configs.getSdkid(),Configs.getReleaseVersion(),update_url);
			myVersionInfo=getVersionInfoContent(myVersionName,checkupdate_url1);
		}		
		System.out.println("myVersionInfo=========="+myVersionInfo);
		return myVersionInfo;
	}
	
	public String getVersionInfoContent(String myVersionName,String checkupdate_url)
	{
		try {
			HttpURLConnection connect = NetworkUtil.getHttpURLConnection(context, checkupdate_url, false, null);
			if (connect != null) {
				connect.connect();
				// getResponseCode sends the request; getInputStream throws IOException for error
				// status codes, which ends in a null return.
				connect.getResponseCode();
				String s_res = NetworkUtil.read(connect.getInputStream(), null).trim();			
				connect.disconnect();
				return s_res;
			}		
		} catch (Exception e) {
			e.printStackTrace();					
		}	
		return null;
	}
	
	public void doUpdate(String versionInfo) throws Exception{
		String[] splitInfo=versionInfo.split(";");		
		int newVersionCode=Integer.valueOf(splitInfo[1].split("=")[1].trim());
		int myVersionCode=0;
		String newVersionName=splitInfo[0].split("=")[1].trim();
		String myVersionName=PreferenceUtil.getDefaultSharedPreferences(context).getString(Api.CURRENTVERSION, "0").trim();
		try {
			PackageInfo mypackinfo = context.getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0);
			myVersionCode=mypackinfo.versionCode;		
		
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}	
		
		// The server's version name is saved as TEMPVERSION before any decision, even when nothing
		// is downloaded.
		PreferenceUtil.getDefaultEditor(context).putString(Api.TEMPVERSION, newVersionName).commit();		
		// When the installed versionCode is below the server's, no patch is fetched, and the same
		// info text as the up-to-date branch is broadcast.
		if(myVersionCode<newVersionCode)
		{
			System.out.println("1=====是否需要更新APK");
			Intent intent=new Intent(Api.CHECKUPDATEACTION);
			SoftwareInfo simpleInfo=new SoftwareInfo();
			simpleInfo.setInfo("已经是最新版本");
			intent.putExtra("software", simpleInfo);
			context.sendBroadcast(intent);
			
		}else{
			if(compareVersion(myVersionName, newVersionName)<0)/*如果主客户端版本无更新，同时patch版本号小于服务器上的版本，那么就下载这个patch*/
			{			
				((MainActivity) context).acquireWakeLock();
				// Drops the two header fields, so "n=1.2.5;c=7;u1#10;u2#20" leaves the two
				// url#size entries.
				String[] downloadDataUrl_Size=new String[splitInfo.length-2];
				for(int i=0;i<splitInfo.length-2;i++){
					downloadDataUrl_Size[i]=splitInfo[i+2];								
				}
				splitInfo=null;
				Intent intent=new Intent(Api.CHECKUPDATEACTION);
			    SoftwareInfo simpleInfo=new SoftwareInfo();
			    simpleInfo.setInfo("开始下载更新");
			    intent.putExtra("software", simpleInfo);
			    context.sendBroadcast(intent);
			    downloadData(downloadDataUrl_Size,newVersionName);
			    
			}			
			else{
				Intent intent=new Intent(Api.CHECKUPDATEACTION);
				SoftwareInfo simpleInfo=new SoftwareInfo();
				simpleInfo.setInfo("已经是最新版本");
				intent.putExtra("software", simpleInfo);
				context.sendBroadcast(intent);
			}
			
						
		}
		
	
	}
	

	public void downloadData(String[] downloadDataUrl_Size,String name){	
		final ArrayList<SoftwareInfo> infoList=new ArrayList<SoftwareInfo>();
		int len=downloadDataUrl_Size.length;
		for(int i=0;i<len;i++){
			String downloadurl=downloadDataUrl_Size[i].split("#")[0];		
			long size=Long.valueOf(downloadDataUrl_Size[i].split("#")[1].trim());
			SoftwareInfo softInfo=new SoftwareInfo();
			softInfo.setDownloadUrl(downloadurl);
			String[] tem = downloadurl.split("/");
			String  currentPatch= tem[tem.length-1];
			softInfo.setName(currentPatch);
			softInfo.setSize(size);
			infoList.add(softInfo);
		}
		handler.post(new Runnable(){
			@Override
			public void run() {				
				DownloadDataTask task = new DownloadDataTask(context,context);
		    	task.execute(infoList);		 
			}		
		});
	}
	
	/**
	 * Parses the same "url#size" form, but the caller supplies the name and the task starts on the
	 * calling thread.
	 */
	public void downloadApk(String downloadApkUrl_Size,String name){
		String downloadurl=downloadApkUrl_Size.split("#")[0];
		long size=Long.valueOf(downloadApkUrl_Size.split("#")[1].trim());
		SoftwareInfo softInfo=new SoftwareInfo();
		softInfo.setDownloadUrl(downloadurl);
		softInfo.setName(name);
	    softInfo.setSize(size);
		DownloadApkTask task = new DownloadApkTask(context,context);
    	task.execute(softInfo);
	}
	
	public int getSaveFlag(){
		
		// Returns 0 when no flag has been stored.
		int save_flag=PreferenceUtil.getDefaultSharedPreferences(context).getInt(Api.SAVE_FLAG, 0);		
		return save_flag;		
	}
	
	/**
	 * Copies an asset into an assets folder chosen by Api.getSaveFlag: 0 selects the
	 * sdcard-prefixed root, any other value the data directory. An existing file is kept and true
	 * returned without copying; false comes only from an exception.
	 */
	public boolean copyFileFromAsset(String originalFileName){
		ApplicationInfo appInfo = context.getApplicationInfo();
		String datapath = appInfo.dataDir;		
		String device_appDocRoot,sdcard_appDocRoot,destPath;
		// Appending "/" only when it is missing keeps one separator, e.g. "/data/data/app" becomes
		// "/data/data/app/".
		if(datapath.endsWith("/")){
			device_appDocRoot = datapath;
		}else{
			device_appDocRoot = datapath+'/';
		}
		sdcard_appDocRoot = "sdcard/"+device_appDocRoot;
		if(Api.getSaveFlag(context)==0)
			destPath=sdcard_appDocRoot+"assets/";
		else
			destPath=device_appDocRoot+"assets/";

			try {
				 InputStream is= context.getAssets().open(originalFileName);
				 if(is!=null){
					 System.out.println("destination is :"+destPath+originalFileName);
					 File file=new File(destPath+originalFileName);
					 if(file.exists()){
						 is.close();
						 return true;
					 }
					 File assetsDir=new File(destPath);
					 if(!assetsDir.exists()){
						 assetsDir.mkdirs();
					 }
					 OutputStream os = new FileOutputStream(destPath+originalFileName);
	                 byte[] buffer=new byte[1024];
	                 int length;	                 
	                 while((length=is.read(buffer))>0){
	                		 os.write(buffer,0,length);
	    		      }
	                 os.flush();
	                 os.close();
	                 is.close();
				 }
			} catch (Exception e1) {
				e1.printStackTrace();
				return false;
			}
			
		return true;
	}
	
	
	
}

/*
 * Downloads a list of patch files in the background. Each file resumes from a byte offset kept in
 * default shared preferences under its download URL, and progress reaches listeners as a broadcast
 * carrying a SoftwareInfo extra. doInBackground calls downLoadPatch for each entry; if an attempt
 * fails, it posts an error report and tries once more. onPostExecute then either starts
 * DecompressingFile on the whole list or shows a dialog that offers to run a new task over the
 * same list. downLoadPatch overwrites the fields softwareInfo and updateTotalSize for each patch,
 * and updateProgress reads them, so a percentage always refers to the patch being downloaded.
 */
package com.prirotor.hunter.update;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.prirotor.hunter.PhoneInfo;
import org.json.JSONObject;
import com.prirotor.hunter.update.pojo.SoftwareInfo;
import com.prirotor.hunter.update.util.NetworkUtil;

import tallarex.mob.ggplay.rhru.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.ArrayList;

public class DownloadDataTask extends	AsyncTask<ArrayList<SoftwareInfo>, Integer, Integer> {
	final String	TAG	= "DownloadTaskUtil";
	private Context						context;
	private Context dialogContext;
	/**
	 * Byte size of the patch being downloaded, set by downLoadPatch; updateProgress divides by it
	 * and leaves the percentage unset while it is zero or less.
	 */
	private long							updateTotalSize;
	private SharedPreferences				defaultSharedPre;
	private SoftwareInfo					softwareInfo;
	private ProgressDialog					progressDialog	= null;
	private ArrayList<SoftwareInfo> infoList;
	
	public DownloadDataTask(Context context, Context dialogContext) {
		super();
		this.context = context;
		this.dialogContext = dialogContext;
		defaultSharedPre = PreferenceManager.getDefaultSharedPreferences(context);
		softwareInfo = new SoftwareInfo();
	}
	
	@Override
	protected Integer doInBackground(ArrayList<SoftwareInfo>... params) {
		// Only the first varargs argument is read; an empty list gives 0 successes out of 0, so
		// the result is 1.
		infoList = params[0];
		int sucess_count = 0;
		int size = infoList.size();
		for (int i = 0; i < size; i++) {
			int result_flag = 0;
			// Any nonzero code (1 for a short or cancelled download, 3 for a path, connection or
			// I/O failure) triggers an error report and a second attempt, which resumes from the
			// offset the first attempt saved.
			result_flag = downLoadPatch(i, size, infoList.get(i), true,false);
			if(result_flag != 0){
				postPatchError(infoList.get(i).getDownloadUrl());
				result_flag = downLoadPatch(i, size, infoList.get(i), false,true);
			}
			if (result_flag == 0) {
				sucess_count++;
			}
		}
		// 1 only when every patch returned 0; for example 3 patches with 2 successes give -1,
		// which onPostExecute turns into the retry dialog.
		return sucess_count == infoList.size() ? 1 : -1;
	}
	
	/**
	 * Opens a new connection to downloadurl and requests bytes currentSize through updateTotalSize
	 * - 1, for example Range bytes=1000-4999 for a 5000-byte patch resumed at 1000; returns null
	 * when the connection throws or the status is outside 200 to 302, and callers treat null as a
	 * failed attempt.
	 */
	public InputStream openInputStream(HttpURLConnection httpConnection, InputStream in, long currentSize, long updateTotalSize, int connectCount, String downloadurl){
		try {
			httpConnection = NetworkUtil.getHttpURLConnection( context, downloadurl, false, null);
			httpConnection.setRequestProperty("Range", "bytes=" + currentSize + "-" + (updateTotalSize - 1));
			in = httpConnection.getInputStream();
			int responseCode = httpConnection.getResponseCode();
			// The accepted range includes 206 Partial Content, the usual reply to a Range request.
			if (responseCode < 200 || responseCode > 302 ) {
				in = null;
			}
		} catch (Exception e) {
			in = null;
			e.printStackTrace();
		}
		return in;
	}
	
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		// updateTotalSize still holds the last patch's size, so this success broadcast reports 100
		// percent; after it, the whole list goes to DecompressingFile.
		if (result == 1) {
			updateProgress("", updateTotalSize, "", "success");
			new DecompressingFile(infoList, context).start();
		} else if (result == -1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(R.string.str_updatetip).setMessage(R.string.str_download_patch_error);
			builder.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// A new task is built because an AsyncTask instance can only be executed once;
					// it reuses the same list, so saved offsets let it resume.
					DownloadDataTask task = new DownloadDataTask(context, context);
					task.execute(infoList);
				}
			}).setNeutralButton(R.string.str_no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					updateProgress("", 100L, "", "fail");
				}
			}).show();
		}
	}
	
	/**
	 * 更新下载进度
	 * 
	 * @param downindex
	 * @param currentSize
	 * @param softwareName
	 * @param downLoadStat
	 */
	public void updateProgress(String downindex, long currentSize, String softwareName, String downLoadStat) {
		Intent intent = new Intent(Api.DOWNLOADDATAACTION);
		SoftwareInfo _software = new SoftwareInfo();
		_software.setIndex(downindex);
		_software.setName(softwareInfo.getName());
		if (updateTotalSize > 0) {
			// The percentage is computed in long before the int cast, so 2500 of 10000 bytes gives
			// 25 without int overflow on large files.
			_software.setProgressSize((int) (currentSize * 100 / updateTotalSize));
		}
		_software.setInfo(downLoadStat);
		intent.putExtra("software", _software);
		context.sendBroadcast(intent);
	}
	
	/**
	 * 下载补丁时使用RandomAccessFile实现
	 * 
	 * @param curPatch
	 * @param totalPatch
	 * @param si
	 * @param isFirst
	 * @param isSecond
	 * @return int
	 **/
	public int downLoadPatch(int curPatch, int totalPatch, SoftwareInfo si, boolean isFirst,boolean isSecond) {
		// Returns 0 when the file holds all updateTotalSize bytes, 1 when the stream ended early
		// or the task was cancelled, and 3 when the target path leaves the update directory, no
		// stream opened, or I/O failed.
		softwareInfo = si;
		InputStream in = null;
		HttpURLConnection httpConnection = null;
		byte[] buffer = new byte[4096];
		int readsize = 0;
		int connectCount = 0;
		boolean is_sd = false;
		// Resume offset saved by an earlier attempt or task for this URL, 0 when none exists.
		long currentSize = defaultSharedPre.getLong(softwareInfo.getDownloadUrl(), 0);
		updateTotalSize = softwareInfo.getSize();
		if (progressDialog != null) {
			progressDialog.setMax((int)updateTotalSize);
		}
		File updateDir = new File(Api.getUpdateDir(context));
		String softwareName = softwareInfo.getName();
		System.out.println("updateDir = "+updateDir);
		System.out.println("softwareName = "+softwareInfo.getName());
		File updateFile = new File(updateDir.getPath(), softwareName);
		System.out.println("updateFile = "+updateDir.getPath()+softwareName);
		// Rejects a name such as ../x that would resolve outside the update directory, before
		// anything is created or deleted.
		if (!isInsideDir(new File(updateDir.getPath(), ""), updateFile)) {
			updateProgress((curPatch + 1) + "/" + totalPatch, currentSize, softwareName, "false");
			return 3;
		}
		int result_flag = 0;
		// Saved offset and file length both equal the patch size, so the patch is already complete
		// and nothing is fetched.
		if (updateTotalSize == currentSize && updateFile.length() == updateTotalSize) {
			result_flag = 0;
			updateProgress((curPatch + 1) + "/" + totalPatch, currentSize, softwareName, "finish");
		} else {
			// A file length that disagrees with the saved offset, or an offset past the size,
			// cannot be resumed from, so the download restarts at byte 0.
			if (updateFile.length() != currentSize || currentSize > updateTotalSize) {
				currentSize = 0;
				updateFile.delete();
			}
			if (!updateDir.exists()) {
				updateDir.mkdirs();
				System.out.println("创建更新文件夹");
			}
			if (!updateFile.exists()) {
				try {
					updateFile.createNewFile();
					System.out.println("创建更新文件");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				// With both flags false no stream is opened and the call returns 3; doInBackground
				// always sets one of them.
				if(isFirst || isSecond){
					in = openInputStream(httpConnection, in, currentSize, updateTotalSize, connectCount,
										softwareInfo.getDownloadUrl());
					System.out.println(">>>CDN下载地址<<<"+softwareInfo.getDownloadUrl());
				}
					
				if (in == null) {
					updateProgress((curPatch + 1) + "/" + totalPatch, currentSize, softwareName, "false");
					return 3;
				}
				// rwd mode writes file content synchronously to storage; seeking to currentSize
				// places new bytes after those already downloaded.
				RandomAccessFile fos2 = new RandomAccessFile(updateFile, "rwd");
				fos2.seek(currentSize);
				updateProgress((curPatch + 1) + "/" + totalPatch, currentSize, softwareName, "start");
				long lasttime = System.currentTimeMillis();
				while ((readsize = in.read(buffer)) > 0) {
					fos2.write(buffer, 0, readsize);
					currentSize += readsize;
					long currenttime = System.currentTimeMillis();
					// Limits progress broadcasts to at most one every 500 ms.
					if ((currenttime - lasttime) >= 500) {
						updateProgress((curPatch + 1) + "/" + totalPatch, currentSize, softwareName, "doing");
						lasttime = currenttime;
					}
					// On cancel, the offset reached is saved so a later task resumes there, and
					// the loop stops; the result is then 1 unless the offset already equals the
					// size.
					if (isCancelled()) {
						defaultSharedPre.edit().putLong(softwareInfo.getDownloadUrl(), currentSize).commit();
						updateProgress((curPatch + 1) + "/" + totalPatch, currentSize, softwareName, "cancel");
						buffer = null;
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						try {
							fos2.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						if (is_sd)
							httpConnection.disconnect();
						break;
					}
				}
				// Success requires the received byte count to match the expected size exactly.
				if (currentSize == updateTotalSize) {
					result_flag = 0;
				} else {
					result_flag = 1;
				}
				buffer = null;
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					fos2.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (is_sd)
					httpConnection.disconnect();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				result_flag = 3;
			} catch (IOException e) {
				e.printStackTrace();
				result_flag = 3;
			}
			// A failed attempt saves the offset it reached, so the retry in doInBackground
			// continues from there.
			if (result_flag != 0) {
				defaultSharedPre.edit().putLong(softwareInfo.getDownloadUrl(), currentSize).commit();
			}
			updateProgress((curPatch + 1) + "/" + totalPatch, currentSize, softwareName, "start");
			if (result_flag == 0) {
				// On success the saved offset equals the size, which lets a later run take the
				// already-complete branch while the file keeps that length.
				defaultSharedPre.edit().putLong(softwareInfo.getDownloadUrl(), currentSize).commit();
			}
		}
		return result_flag;
	}
	
	/**
	 * Compares canonical paths so .. segments and symbolic links are resolved; the appended
	 * separator stops a sibling such as /a/upd2 matching base /a/upd. Any IOException counts as
	 * outside.
	 */
	static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Builds a JSON report with the CDN host's resolved address and its city from a lookup
	 * service, the device's IP and city, the failed URL, the IMEI and the channel id, then sends
	 * it through postMsg; any exception gives false.
	 */
	public boolean postPatchError(String patchUrl){
		boolean posted=false;
		try {
			String CDN2 = "cdn2.example";
			String userLocalIP = NetworkUtil.getLocalIPAddress("cip");
			String userCity = NetworkUtil.getLocalIPAddress("cname");
			String cdnIP = NetworkUtil.DNS2IP(CDN2);
			String cdnCity = NetworkUtil.getCDN2_Location("http://ip.taobao.com/service/getIpInfo.php?ip="+cdnIP,"city");
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("cdnIP", cdnIP);
			jsonObj.put("cdnCity",cdnCity);
			jsonObj.put("userLocalIP",userLocalIP);
			jsonObj.put("userCity",userCity);
			jsonObj.put("patchUrl",patchUrl);
			jsonObj.put("IME",PhoneInfo.getImeiString(context));
			jsonObj.put("ChannelId",Configs.getChannelid());
			String uploadMsg = jsonObj.toString();
			posted=postMsg(uploadMsg);
			} catch (Exception e) {
			e.printStackTrace();
		}
		return posted;
	}
	
	/**
	 * Prefixes the message with a VersionName line built from the fixed segments
	 * download/patchError/android and an END_FALG marker, and passes it as the body to NetworkUtil
	 * along with the log URL. It returns true once any response code is read, and false for an
	 * empty message, a null connection or an IOException.
	 */
	public boolean postMsg(String msg){
		boolean posted=false;
		if(!msg.equals("")){
			String myVersionName="";
			StringBuilder sb = new StringBuilder();
			sb.append("download")
			  .append("/")
			  .append("patchError")
			  .append("/")
			  .append("android");
			myVersionName=sb.toString();
			String s = "VersionName:"+myVersionName+"END_FALG\r\n"+msg;
			HttpURLConnection httpcn = NetworkUtil.getHttpURLConnection(context, Configs.getLogURL(), true , s);
			if (httpcn != null) {
				try {
					httpcn.connect();//用户的上行数据由urlconnection自动完成，不需调用connect函数
			        int code = httpcn.getResponseCode();//此时才实际进行数据传输，请求由此触发，urlconnection也提供了connect函数，调用后会完成数据传输以外的一些配置，但并不完成数据传输。
			        System.out.println(code);
				} catch (IOException e) {
					e.printStackTrace();
					httpcn.disconnect();
					return posted;
				}
				httpcn.disconnect();
				posted=true;
			}
		}
		return posted;
	}
	
}

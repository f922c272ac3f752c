/*
 * Downloads one APK described by a SoftwareInfo into the update directory as "<name>.apk". It
 * resumes from a byte offset kept in default SharedPreferences under the download URL.
 * doInBackground returns 0 when complete, 1 when the stream ended short, 2 when no stream opened,
 * 3 on I/O error, and -1 on cancel. onPostExecute turns these into toasts, or for 0 an install
 * prompt. A progress dialog exists only when dialogContext is non-null; its cancel button cancels
 * the task, and the read loop then saves the offset and stops.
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
import android.view.WindowManager;
import android.widget.Toast;

import com.prirotor.hunter.update.pojo.SoftwareInfo;
import com.prirotor.hunter.update.util.APKUtil;
import com.prirotor.hunter.update.util.NetworkUtil;

import tallarex.mob.ggplay.rhru.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;

public class DownloadApkTask extends AsyncTask<SoftwareInfo, Integer, Integer> {

	final String TAG = "DownloadTaskUtil";
	private ProgressDialog progressDialog;
	/**
	 * 文件的大小
	 */
	private long updateTotalSize;

	private Context context;
	private Context dialogContext;

	/**
	 * Maps download URL to the number of bytes already written, which is how an interrupted
	 * download resumes.
	 */
	private SharedPreferences defaultSharedPre;
	private SoftwareInfo softwareInfo;

	public DownloadApkTask(Context context, Context dialogContext) {
		this.context = context;
		this.dialogContext = dialogContext;
		defaultSharedPre = PreferenceManager.getDefaultSharedPreferences(context);
		softwareInfo = new SoftwareInfo();
	}

	protected Integer doInBackground(SoftwareInfo... params) {
		int result_flag = 0;
		InputStream in = null;
		HttpURLConnection httpConnection = null;
		byte[] buffer = new byte[1024 * 4];
		int readsize = 0;
		int connectCount = 0;
		long currentSize = 0;
		softwareInfo = params[0];
		currentSize = defaultSharedPre.getLong(softwareInfo.getDownloadUrl(),
				0);
		updateTotalSize = softwareInfo.getSize();
		// Max and progress are cast to int, so the bar is only meaningful for files under 2^31
		// bytes.
		if (progressDialog != null)
			progressDialog.setMax((int) updateTotalSize);

		File updateDir = new File(Api.getUpdateDir(context));
		String softwareName = softwareInfo.getName();
		File updateFile = new File(updateDir.getPath() + "/" + softwareName
				+ ".apk");
		// A saved offset and a file length both equal to the total mean the file is already
		// complete: return 0 without network access so the install prompt appears.
		if (updateTotalSize == currentSize && updateFile.length() == updateTotalSize) {
			return 0;
		}
		// Resume only when the file length matches the saved offset and does not exceed the total;
		// otherwise restart from zero. For example, a saved 4096 with a 3000-byte file resets to 0
		// and deletes the file.
		if (updateFile.length() == currentSize && currentSize <= updateTotalSize) {
		} else {
			currentSize = 0;
			updateFile.delete();
		}
		if (!updateDir.exists()) {
			updateDir.mkdirs();
		}

		if (!updateFile.exists()) {
			try {
				updateFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		try {
			in = openInputStream(httpConnection, in, currentSize,
					updateTotalSize, connectCount, softwareInfo.getDownloadUrl());
			// No usable stream (exception or unaccepted status) is reported as connection error 2.
			if (in == null) {
				result_flag = 2;
				return result_flag;
			}
			// "rwd" writes file content synchronously. seek places resumed bytes right after the
			// existing ones.
			RandomAccessFile fos = new RandomAccessFile(updateFile, "rwd");
			fos.seek(currentSize);
			long lasttime = System.currentTimeMillis();
			long currenttime;
			do {
				readsize = in.read(buffer);
				if (readsize <= 0)
					break;
				// 写数据到文件上
				fos.write(buffer, 0, readsize);
				// 计数
				currentSize += readsize;
				// 控制一秒更新一次进度条
				currenttime = System.currentTimeMillis();
				// Throttles progress to at most once per second; onProgressUpdate reads only the
				// first value.
				if (currenttime - lasttime >= 1000) {
					publishProgress((int) currentSize, 0);
					lasttime = currenttime;
				}
				// 用户取消下载：保存已下载大小后结束
				if (isCancelled()) {
					defaultSharedPre.edit()
							.putLong(softwareInfo.getDownloadUrl(), currentSize)
							.commit();
					publishProgress((int) currentSize, 1);
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (httpConnection != null) {
						httpConnection.disconnect();
					}
					return -1;
				}
			} while (true);
			// Only an exact byte count counts as complete; anything else after the stream ends is
			// result 1.
			if (currentSize == updateTotalSize) {// 下载完成
				result_flag = 0;
			} else// 下载意外终止
				result_flag = 1;

			buffer = null;

			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (httpConnection != null) {
				httpConnection.disconnect();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			result_flag = 3;
		} catch (IOException e) {
			e.printStackTrace();
			result_flag = 3;
		}
		// Failed runs keep their offset for resuming; success stores the total in onPostExecute
		// instead.
		if (result_flag != 0) {
			defaultSharedPre.edit()
					.putLong(softwareInfo.getDownloadUrl(), currentSize).commit();
		}
		publishProgress((int) currentSize, 1);
		return result_flag;
	}

	public InputStream openInputStream(HttpURLConnection httpConnection,
			InputStream in, long currentSize, long updateTotalSize,
			int connectCount, String downloadurl) {
		InputStream stream = null;
		// Requests the remaining bytes: with offset 1000 and total 5000 the header is
		// "bytes=1000-4999". Statuses 200 through 302 are accepted; an error status makes
		// getInputStream throw, which is swallowed into a null return.
		try {
			httpConnection = NetworkUtil.getHttpURLConnection(context,
					downloadurl, false, null);

			httpConnection.setRequestProperty("Range", "bytes=" + currentSize
					+ "-" + (updateTotalSize - 1));

			InputStream inputStream = httpConnection.getInputStream();
			int code = httpConnection.getResponseCode();

			if (code >= 200 && code <= 302) {
				stream = inputStream;
			}
		} catch (Exception e) {
		}
		return stream;

	}

	@Override
	protected void onCancelled() {
		cancel(true);
		// Tells listeners on CHECKUPDATEACTION that the APK download was cancelled.
		Intent intent = new Intent(Api.CHECKUPDATEACTION);
		SoftwareInfo simpleInfo = new SoftwareInfo();
		simpleInfo.setInfo("取消下载APK");
		intent.putExtra("software", simpleInfo);
		context.sendBroadcast(intent);
		super.onCancelled();
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (dialogContext != null)
			createProgressDialog();
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		if (dialogContext != null)
			progressDialog.dismiss();
		if (result == 0) {
			// Storing the total makes the next run's early check return 0 at once if the file is
			// still present.
			defaultSharedPre.edit()
					.putLong(softwareInfo.getDownloadUrl(), updateTotalSize)
					.commit();
			Toast.makeText(context,
					softwareInfo.getName() + " 下载完成!", Toast.LENGTH_SHORT).show();

			AlertDialog.Builder b;
			// Any exception from building or showing the dialog is swallowed, so no install prompt
			// appears then.
			try {
				b = new AlertDialog.Builder(context)
						.setTitle(R.string.str_download_tip)
						.setMessage(R.string.str_download_over_install);
				b.setPositiveButton(R.string.str_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Installs the same path that doInBackground wrote.
								Intent intent = APKUtil
										.startInstall(Api.getUpdateDir(context)
												+ softwareInfo.getName()
												+ ".apk");
								context.startActivity(intent);
							}
						}).setNeutralButton(R.string.str_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Intent intent = new Intent(Api.CHECKUPDATEACTION);
								SoftwareInfo simpleInfo = new SoftwareInfo();
								simpleInfo.setInfo("取消安装APK");
								intent.putExtra("software", simpleInfo);
								context.sendBroadcast(intent);
							}
						}).show();
			} catch (Exception e) {
			}

		} else if (result == 2) {// 连接错误
			Toast.makeText(context, "网络连接错误!", Toast.LENGTH_SHORT).show();
		} else if (result == 3) {// 读写数据错误
			Toast.makeText(context, "数据读取出错，请稍候再试！", Toast.LENGTH_SHORT).show();
		} else if (result == 1) {
			Toast.makeText(context, "数据读取出错，请稍候再试！", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		if (dialogContext != null)
			progressDialog.setProgress(values[0]);
	}

	/**
	 * 创建一个进度条
	 */
	public void createProgressDialog() {
		// Runs from onPreExecute on the UI thread. The cancel button dismisses the dialog and
		// calls cancel(true); the worker notices via isCancelled after its next write.
		progressDialog = new ProgressDialog(dialogContext);
		progressDialog.setTitle(context.getResources().getString(
				R.string.downloading));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
		WindowManager.LayoutParams lp2 = progressDialog.getWindow()
				.getAttributes();
		lp2.alpha = 1.0f;
		progressDialog.getWindow().setAttributes(lp2);
		progressDialog.setButton2("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				cancel(true);
			}

		});
		progressDialog.show();
	}
}

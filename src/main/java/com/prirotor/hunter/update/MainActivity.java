/*
 * Launcher screen. onCreate loads config.xml into Configs, caches device facts, initialises login,
 * registers UpdateReceiver for the update-flow broadcasts and starts a VersionCheck. The receiver
 * turns each broadcast's action and SoftwareInfo extra into status text, progress, a retry dialog
 * or a call to enterGame. Every failure branch ends in enterGame, a retry or finish(). The wake
 * lock and the receiver live as long as the activity and are released in onDestroy.
 */
package com.prirotor.hunter.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.PowerManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prirotor.hunter.OthersLogin;
import com.prirotor.hunter.PhoneInfo;
import com.prirotor.hunter.PostUserMsgService;
import com.prirotor.hunter.update.pojo.SoftwareInfo;
import com.prirotor.hunter.update.util.PreferenceUtil;
import com.prirotor.hunter.update.util.SaxXmlContentHandler;

import tallarex.mob.ggplay.rhru.R;

import javax.xml.parsers.SAXParserFactory;

/**
 * 启动界面：读取配置，检查更新、下载并解压补丁，然后进入游戏
 */
public class MainActivity extends Activity {

	/**
	 * Static so other code can reach the launcher. It is set on each onCreate, so it holds the
	 * latest instance; GameTest expects exiting the game to finish it.
	 */
	public static Context context;
	/**
	 * Set true once onCreate has started the version check; nothing here resets it.
	 */
	public static boolean loading_finish_flag = false;

	private TextView statusText;
	private ProgressBar progressBar;
	private PowerManager.WakeLock wakeLock;
	private UpdateReceiver updateReceiver = new UpdateReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		// Api copies the update and log URLs from Configs when it is first used
		try {
			// A parse failure is only printed, and startup continues with Configs as it was.
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.newSAXParser().parse(getAssets().open("config.xml"), new SaxXmlContentHandler());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Device facts are cached once per launch in Configs.
		Configs.maxCpuFreq = PhoneInfo.getMaxCpuFreq();
		Configs.cpuNumCores = PhoneInfo.getCpuNumCores();
		Configs.operatorsName = PhoneInfo.getOperatorsName(this);
		Configs.currentNetwork = PhoneInfo.getCurrentNetwork(this);
		Configs.memoryInfo = PhoneInfo.getMemoryInfo(this);
		OthersLogin.initSDK(this);

		setContentView(R.layout.main);
		statusText = (TextView) findViewById(R.id.statusText);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		((GLSurfaceView) findViewById(R.id.glSurfaceView)).setRenderer(new MyRenderer());

		// Every action the update flow broadcasts must be listed here, or UpdateReceiver never
		// sees it.
		IntentFilter filter = new IntentFilter();
		String[] actions = { Api.DEL_OLD_FILES, Api.COPY_NEW_RES, Api.COPY_NEW_RES_PROGRESS, Api.CHECK_UPDATE,
				Api.NETWORK_AVAILABLE, Api.CHECKUPDATEACTION, Api.DOWNLOADDATAACTION, Api.DECOMPRESSDATAACTION };
		for (String action : actions) {
			filter.addAction(action);
		}
		// Registered before startVersionCheck below, so broadcasts from the check are not missed;
		// it is unregistered in onDestroy.
		registerReceiver(updateReceiver, filter);

		// The device-info upload runs once. ServicesTest shows the service sets POSTUSERMSG_FLAG
		// after posting, which skips the upload on later launches.
		if (!PreferenceUtil.getDefaultSharedPreferences(this).getBoolean(Api.POSTUSERMSG_FLAG, false)) {
			startService(new Intent(this, PostUserMsgService.class));
		}

		new VersionCheck(this).startVersionCheck();
		loading_finish_flag = true;
	}

	/**
	 * 下载补丁期间保持CPU运行，界面销毁时释放
	 */
	public void acquireWakeLock() {
		// Only the first call creates and acquires the lock, so repeated calls during a download
		// do not stack acquisitions.
		if (wakeLock == null) {
			wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "hunter:update");
			wakeLock.acquire();
		}
	}

	@Override
	protected void onDestroy() {
		// Unregistered first, so no late broadcast touches the views of a destroyed activity.
		unregisterReceiver(updateReceiver);
		// isHeld guards against releasing a lock that is no longer held.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		super.onDestroy();
	}

	private void showStatus(String text, int progress) {
		statusText.setText(text);
		progressBar.setProgress(progress);
	}

	/**
	 * 重试版本检查，或由other按钮进入游戏、退出
	 */
	private void showRetryDialog(int message, int other, DialogInterface.OnClickListener onOther) {
		// The positive button always starts a fresh VersionCheck. The neutral button runs onOther,
		// which callers use to quit or to enter the game.
		new AlertDialog.Builder(this).setTitle(R.string.str_updatetip).setMessage(message)
				.setPositiveButton(R.string.str_check_retry, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						new VersionCheck(MainActivity.this).startVersionCheck();
					}
				}).setNeutralButton(other, onOther).show();
	}

	private void enterGame() {
		OthersLogin.login(this);
	}

	class UpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context c, Intent intent) {
			String action = intent.getAction();
			// A broadcast without the software extra is handled with info "".
			SoftwareInfo software = (SoftwareInfo) intent.getSerializableExtra("software");
			String info = software == null ? "" : software.getInfo();
			if (action.equals(Api.DEL_OLD_FILES)) {
				showStatus(getString(R.string.str_deloldfiles), 0);
			} else if (action.equals(Api.COPY_NEW_RES)) {
				showStatus(getString(R.string.str_copynewres), 0);
			} else if (action.equals(Api.COPY_NEW_RES_PROGRESS)) {
				// The bar takes getProgressSize directly, or 100 once info is "success".
				progressBar.setProgress(info.equals("success") ? 100 : software.getProgressSize());
			} else if (action.equals(Api.CHECK_UPDATE)) {
				showStatus(getString(R.string.str_checkupdate), 0);
			} else if (action.equals(Api.NETWORK_AVAILABLE)) {
				// With no network, the dialog offers only retry or quit and never enters the game.
				statusText.setText(R.string.str_network_tip);
				showRetryDialog(R.string.str_network_tip, R.string.quit, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
			} else if (action.equals(Api.CHECKUPDATEACTION)) {
				// On the check-failed text, the player may retry or enter the game anyway.
				if (info.equals("检查版本更新失败")) {
					statusText.setText(R.string.str_server_unreachable);
					showRetryDialog(R.string.str_server_unreachable, R.string.str_enter_game, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							enterGame();
						}
					});
				} else {
					statusText.setText(info);
					// 已经是最新版本、取消下载APK、取消安装APK：进入游戏
					if (!info.equals("开始下载更新")) {
						enterGame();
					}
				}
			} else if (action.equals(Api.DOWNLOADDATAACTION)) {
				// A failed patch download skips the patch and enters the game.
				if (info.equals("fail")) {
					enterGame();
				} else {
					// The message is filled with the patch index and name; progress is 100 on
					// "success" and getProgressSize otherwise.
					showStatus(getString(R.string.str_download_patch, software.getIndex(), software.getName()), info.equals("success") ? 100 : software.getProgressSize());
				}
			} else if (action.equals(Api.DECOMPRESSDATAACTION)) {
				if (info.equals("success")) {
					// Only a successful unzip promotes the staged TEMPVERSION (default "0") to
					// CURRENTVERSION. commit writes synchronously before enterGame runs.
					String version = PreferenceUtil.getDefaultSharedPreferences(MainActivity.this).getString(Api.TEMPVERSION, "0");
					PreferenceUtil.getDefaultEditor(MainActivity.this).putString(Api.CURRENTVERSION, version).commit();
					enterGame();
				} else if (info.equals("fail")) {
					// A failed unzip still enters the game but leaves CURRENTVERSION unchanged.
					enterGame();
				} else {
					// Any other info marks the unzip stage: "start" shows 0 and anything else
					// shows 100.
					showStatus(getString(R.string.str_unzip_patch, software.getIndex(), software.getName()), info.equals("start") ? 0 : 100);
				}
			}
		}
	}
}

/*
 * Hosts the native game: onCreate loads native libraries chosen by SDK level, then stacks a hidden
 * edit text, the game surface and two hidden loading overlays in one FrameLayout, and listens for
 * the exit broadcast. The static context, views and handlers let the static methods show or close
 * the overlays and pass other display requests to OthersLogin.Show. Text input runs through
 * textHandler, rebuilt in onStart and dropped in onPause and onStop, whose messages reconfigure
 * the edit text, while the TextWatcher pushes every edit to native code. The back-key dialog and
 * the broadcast both end in exitApplication, and onDestroy then stops the log service according to
 * normal_exit.
 */
package com.prirotor.hunter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prirotor.hunter.log.LogService;
import com.prirotor.hunter.update.Api;
import com.prirotor.hunter.update.MainActivity;
import com.prirotor.hunter.update.util.NetworkUtil;
import com.prirotor.lib.Cocos2dxHelper;
import com.prirotor.lib.CustomEditText;
import com.prirotor.lib.GameSurfaceView;
import com.prirotor.lib.GameThread;
import com.prirotor.lib.InputHandler;
import com.prirotor.lib.Natives;

import tallarex.mob.ggplay.rhru.R;

import java.io.File;

public class GameActivity extends Activity {
	private final String TAG = "GameActivity";
	public Handler myHandler;
	public InputHandler handleInput;
	public String input = null;
	/**
	 * The msg.what value textHandler acts on; other values are ignored.
	 */
	public static final int INPUTSTATE = 1;
	public InputMethodManager imm = null;
	public Handler textHandler;
	private GameThread eventHandler;
	public FrameLayout rl;
	public View chatView = null;
	private CustomEditText chatContent = null;
	/**
	 * Set in onCreate; every static method here uses it, so none can run before the first
	 * onCreate.
	 */
	public static Context context;

	/**
	 * Set only by exitApplication; stopLogService reads it to choose LogService.destroy_flag.
	 */
	private boolean normal_exit = false;
	private static GameSurfaceView gameSurface;
	private IntentFilter filter = new IntentFilter();
	private GameReceiver gameReceiver = new GameReceiver();

	static View fullLoadingView;
	private static View normalLoadingView;
	/**
	 * A no-argument Handler binds to the Looper of the thread that initializes this class; the
	 * overlay runnables posted to it touch views.
	 */
	public static Handler notifyHandler = new Handler();
	/**
	 * Stamped only for SHOW_LOADING_NET requests.
	 */
	public static long showLoadingView_time = 0;

	/**
	 * Both start at -1, so a first message with inputType -1 keeps the edit text made in startApp,
	 * and a first inputNum of -1 leaves it without a length filter.
	 */
	int lastinputType = -1;
	int lastinputNum = -1;
	boolean switchOK = false;
	int count = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Assigned before Cocos2dxHelper.init and startLogService, which both use it.
		context = this;
		Cocos2dxHelper.init(context);
		startLogService();

		// startApp loads the native libraries, so it must precede any later Natives call.
		startApp();

		filter.addAction(Api.EXITGAMEACTION);
		registerReceiver(gameReceiver, filter);

		OthersLogin.onGameActivityCreate(this);
	}

	public void startLogService() {

		System.out.println("打开日志服务");
		// The flag is cleared before the service is started.
		LogService.create_flag = false;
		Intent i = new Intent();
		i.setClass(context, LogService.class);
		startService(i);
	}

	public void stopLogService() {
		if (normal_exit == false) {
			// destroy_flag is true when the activity is destroyed without going through
			// exitApplication.
			LogService.destroy_flag = true;
		} else {
			LogService.destroy_flag = false;
		}

		Intent i = new Intent();
		i.setClass(context, LogService.class);

		stopService(i);
	}

	public void startApp() {
		loadCLib();

		System.out.println("loadlib end!;");
		// Needs the libraries loadCLib just loaded.
		Natives.NativeUpdateSDKInfo(OthersLogin.getSdkInfo(this));

		rl = new FrameLayout(this);
		rl.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT)); // 撑满整个父级布局
		String apkName = this.getApplication().getPackageName();

		setPackageName(apkName);

		eventHandler = new GameThread();
		gameSurface = new GameSurfaceView(this, eventHandler);
		rl.addView(gameSurface);

		setContentView(rl);
		this.chatContent = new CustomEditText(this);
		this.chatContent.addTextChangedListener(tw);
		// Index 0 puts the edit text under the game surface, since FrameLayout draws later
		// children on top; the loading views added after it cover everything.
		rl.addView(this.chatContent, 0);

		fullLoadingView = LayoutInflater.from(context).inflate(
				R.layout.fullloading, null);
		fullLoadingView.setVisibility(View.GONE);
		rl.addView(fullLoadingView);

		normalLoadingView = LayoutInflater.from(context).inflate(
				R.layout.normalloading, null);
		normalLoadingView.setVisibility(View.GONE);
		rl.addView(normalLoadingView);

	}

	private void addInputHandler() {
		imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Created in onStart on the main thread, so it handles messages there.
		textHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == INPUTSTATE) {
					Bundle b = msg.getData();
					String oldmsg = b.getString("OLDMSG");

					int inputType = b.getInt("inputType");
					// The edit text is rebuilt only when inputType changes: 1 gives a digits-only
					// field, and -1 a plain one. Any other value updates lastinputType without
					// rebuilding. Clearing the text first pushes an empty string to native code
					// through the watcher.
					if(lastinputType != inputType){

						if(inputType == 1)
						{
							chatContent.setText("");
							rl.removeView(chatContent);
							chatContent = new CustomEditText(context);
							chatContent.addTextChangedListener(tw);
							// Arguments mean no sign, decimal point allowed.
							chatContent.setKeyListener (new DigitsKeyListener(false,true));
							rl.addView(chatContent, 0);
						}else if (inputType == -1)
						{
							chatContent.setText("");
							rl.removeView(chatContent);
							chatContent = new CustomEditText(context);
							chatContent.addTextChangedListener(tw);
							rl.addView(chatContent, 0);	
						}
						lastinputType = inputType;
					}
					int inputNum = b.getInt("inputNum");
					// inputNum -1 caps input at 500 characters; any other value caps it at 150.
					if(lastinputNum != inputNum){
						if(inputNum == -1){
							chatContent.setText("");
							chatContent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
						}else{
							chatContent.setText("");
							chatContent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(150)});
						}	
						lastinputNum = inputNum;
					}

					// Each setText fires afterTextChanged, which pushes the text to native code. The
					// cursor goes to the end of the text as the length filter kept it.
					chatContent.setText(oldmsg);
					chatContent.requestFocus();
					chatContent.setSelection(chatContent.getText().length());

					imm.showSoftInput(chatContent, 0);
				}
			}
		};

		handleInput = new InputHandler(textHandler);

	}

	/**
	 * Only afterTextChanged forwards anything; it sends the whole current text to native code on
	 * every edit.
	 */
	private TextWatcher tw = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence text, int start, int before,
				int count) {
			System.out.println(">>>>>>>>>>>==" + text);

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			System.out.println(">>>>>>>>>>>===" + s);
		}

		@Override
		public void afterTextChanged(Editable s) {
			System.out.println(">>>>>>>>>>>====" + s);
			Natives.NativeSetInputString(s.toString());

		}

	};

	private void removeInputHandler() {
		// Only this activity's references are dropped. addInputHandler rebuilds both on the next
		// onStart.
		handleInput = null;
		textHandler = null;
	}

	private void loadCLib() {
		// Each library is loaded from dataDir/mylibs when that file exists, otherwise from the
		// bundled libraries.
		String dataDir = this.getApplicationInfo().dataDir;

		String libspath = dataDir + "/mylibs/";
		String lua_lib_path = libspath + "/liblua.so";
		String util_lib_path = libspath + "/libutil.so";
		String gameCLibName = "gameclient2";
		
		int cur_sdk = 0;
		// A parse failure leaves cur_sdk at 0, which selects gameclient2.
		try{cur_sdk=Integer.parseInt(PhoneInfo.getCurrentSDK());}catch(Exception e){e.printStackTrace();}
		
		// For example SDK 17 picks gameclient4_1, SDK 18 gameclient4_3, and anything below 14
		// keeps gameclient2.
		if(cur_sdk >= 19){
			gameCLibName = "gameclient4_4";
		}else if(cur_sdk >= 18) {
			gameCLibName = "gameclient4_3";
		} else if (cur_sdk >= 16) {
			gameCLibName = "gameclient4_1";
		} else if (cur_sdk >= 14) {
			gameCLibName = "gameclient4";
		}
		System.out.println("loadCLib : ("+ cur_sdk +")"+ gameCLibName);
		String game_lib_path = libspath + "/lib" + gameCLibName + ".so";

		// Prefer the libraries in mylibs, otherwise load the bundled ones
		File f = new File(lua_lib_path);
		if (f.exists()) {
			System.load(lua_lib_path);
		} else
			System.loadLibrary("lua");

		f = new File(util_lib_path);
		if (f.exists()) {
			System.load(util_lib_path);
		} else
			System.loadLibrary("util");

		f = new File(game_lib_path);
		if (f.exists()) {
			System.load(game_lib_path);
		} else {
			System.loadLibrary(gameCLibName);
		}
	}

	@Override
	public void finish() {
		// Stops the game thread and finishes MainActivity.context, when set, before this activity.
		if (eventHandler != null)
			eventHandler.finish();

		Activity a = (Activity) MainActivity.context;
		if (a != null)
			a.finish();
		super.finish();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (eventHandler != null)
			eventHandler.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG, "onResume!");
		if (eventHandler != null) {
			eventHandler.onResume();
		}
		OthersLogin.showNoticeAlertDialog(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (eventHandler != null)
			eventHandler.onStart();

		// Rebuilt here because onPause and onStop drop both references.
		addInputHandler();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (eventHandler != null)
			eventHandler.onPause();
		removeInputHandler();

		OthersLogin.onGameActivityPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (eventHandler != null)
			eventHandler.onStop();
		removeInputHandler();
	}

	/**
	 * Resolves the APK path, which is only logged, and fails onCreate with a RuntimeException if
	 * the package is not found. The native side gets "/sdcard/" + dataDir, created if missing, and
	 * the assets.zip path under its myAssets folder.
	 */
	protected void setPackageName(String packageName) {

		System.out.println("setPackageName......begin...");

		String apkFilePath = null;
		PackageManager packageManager = this.getApplication()
				.getPackageManager();
		ApplicationInfo applicationInfo;
		try {
			applicationInfo = packageManager
					.getApplicationInfo(packageName, 0);
			apkFilePath = applicationInfo.sourceDir;
			Log.w("apk path", apkFilePath);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException("Unable to locate assets, aborting...");
		}

		String dataDir = context.getApplicationInfo().dataDir;
		String sdDataDir = "/sdcard/" + dataDir;
		File dirs = new File(sdDataDir);
		if (dirs.exists() == false) {
			dirs.mkdirs();
		}
		String homeDir = sdDataDir + "/myAssets/";
		String firstLoadingPath = homeDir + "assets.zip";

		Natives.NativeSetAppInfo(firstLoadingPath, sdDataDir);

		System.out.println("setPackageName end");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isKeyCodeStop = false;
		// Back is always consumed: the dialog's confirm button calls exitApplication, and cancel
		// only closes the dialog. Other keys go to the default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.quit)
					.setMessage(R.string.commitquit)
					.setPositiveButton(R.string.commit,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									exitApplication();
								}
							})
					.setNegativeButton(R.string.cancle,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create().show();
			isKeyCodeStop = true;
		} else {
			isKeyCodeStop = super.onKeyDown(keyCode, event);
		}
		return isKeyCodeStop;
	}

	public void exitApplication() {
		// Must be set before finish so that onDestroy's stopLogService sees a normal exit.
		normal_exit = true;
		this.finish();
	}

	/**
	 * GameReceiver, registered in onCreate, catches this and calls exitApplication.
	 */
	public static void sendExitActionToGame() {
		Intent intent = new Intent(Api.EXITGAMEACTION);
		context.sendBroadcast(intent);

	}

	/**
	 * Put in arg2 so mHandler can tell display requests from other messages.
	 */
	public static final int SHOW_REFER_VIEW = 1121;

	/**
	 * SHOW_LOADING_RES shows the full loading view and SHOW_LOADING_NET the normal one, stamping
	 * showLoadingView_time.
	 * Any other type goes to OthersLogin.Show through mHandler.
	 */
	public static void showLoadingView(int pkgType, String msgStr, String msg5) {
		if (pkgType == Natives.SHOW_LOADING_NET || pkgType == Natives.SHOW_LOADING_RES) {
			if (pkgType == Natives.SHOW_LOADING_NET)
				showLoadingView_time = System.currentTimeMillis();

			// A null message falls back to the loading or connecting string resource for the type.
			if (msgStr == null) {
				if (pkgType == Natives.SHOW_LOADING_RES)
					msgStr = context.getString(R.string.str_loading);
				else if (pkgType == Natives.SHOW_LOADING_NET)
					msgStr = context.getString(R.string.str_connecting);
				else
					msgStr = "...";
			}
			final String messageStr = msgStr;
			final int loadingType = pkgType;

			// The overlays are mutually exclusive: showing one hides the other, and touch input to
			// the surface stays off until closeLoadingView.
			notifyHandler.post(new Runnable() {

				@Override
				public void run() {
					if (loadingType == Natives.SHOW_LOADING_RES) {

						if (normalLoadingView.isShown()) {
							normalLoadingView.setVisibility(View.GONE);
						}

						if (messageStr != null) {
							TextView myView1 = (TextView) fullLoadingView
									.findViewById(R.id.textView1);
							myView1.setText(messageStr);
						}
						fullLoadingView.setVisibility(View.VISIBLE);
						gameSurface.removeOnTouchListener();
					} else {

						if (fullLoadingView.isShown()) {
							fullLoadingView.setVisibility(View.GONE);
						}

						if (messageStr != null) {
							TextView myView = (TextView) normalLoadingView
									.findViewById(R.id.textView1);
							myView.setText(messageStr);
						}
						normalLoadingView.setVisibility(View.VISIBLE);
						gameSurface.removeOnTouchListener();
					}
				}
			});

			// Tips are split on '#', so "a#b#c" shows a, b and c in turn on the full view's
			// textView2, 2.5 seconds each, on a background thread.
			if (msg5 != null) {

				final TextView myView2 = (TextView) fullLoadingView
						.findViewById(R.id.textView2);
				final String[] msglist = msg5.split("#");

				// Cycle through the '#'-separated tips while the full loading view is shown
				new Thread(new Runnable() {

					@Override
					public void run() {
						final int len = msglist.length;
						for (int i = 0; i < len; i++) {
							final String tips = msglist[i];

							// Checked only from the second tip on, so the first tip is always
							// posted; the loop stops once the full view is hidden.
							if (i > 0 && fullLoadingView.isShown() == false)
								break;

							notifyHandler.post(new Runnable() {
								@Override
								public void run() {
									myView2.setText(tips);
								}
							});
							try {
								Thread.sleep(2500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						// Runs after the loop, whether it finished or stopped early, and clears
						// the tip text.
						notifyHandler.post(new Runnable() {

							@Override
							public void run() {
								myView2.setText("");
							}
						});
					}

				}).start();

			}
		} else {
			// msg5 travels along, but mHandler passes only the first string to OthersLogin.Show.
			final String[] sMsg = { msgStr, msg5 };
			Message m = new Message();
			m.arg1 = pkgType;
			m.arg2 = SHOW_REFER_VIEW;
			m.obj = sMsg;
			mHandler.sendMessage(m);
			System.out.println("view return ");
		}
	}

	static Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			// Any exception from the cast or from OthersLogin.Show is printed and dropped.
			try {
				if (m.arg2 == SHOW_REFER_VIEW) {

					final String[] sMsg = (String[]) m.obj;
					OthersLogin.Show(context, m.arg1, sMsg[0]);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.handleMessage(m);
		}
	};

	public static void showWebView(String webAddr) {
		NetworkUtil.openWebView(webAddr, context);
	}

	public static void closeLoadingView() {

		// Hides both overlays and turns touch input back on, on notifyHandler's thread.
		notifyHandler.post(new Runnable() {

			@Override
			public void run() {
				System.out.println("Java_closeLoadingView ...");
				fullLoadingView.setVisibility(View.GONE);
				normalLoadingView.setVisibility(View.GONE);

				gameSurface.addOnTouchListener();
			}
		});
	}

	class GameReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Api.EXITGAMEACTION)) {
				exitApplication();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver registered in onCreate, then stops the log service, which reads
		// normal_exit.
		OthersLogin.exitLogin(context);
		unregisterReceiver(gameReceiver);
		stopLogService();
		super.onDestroy();
	}
}

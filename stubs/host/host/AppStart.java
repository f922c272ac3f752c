// Stand-in for the Android host that starts the app, with Robolectric as the device: it serves a
// newer patch from the update server stand-in, opens the launcher as the home screen would, builds
// each activity and service the app starts, hands the game screen a surface, then presses Back and
// answers yes. It prints what each screen shows and pictures each one in target/screens/. It
// asserts nothing; run it with the README's start command.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prirotor.hunter.GameActivity;
import com.prirotor.hunter.update.Api;
import com.prirotor.hunter.update.MainActivity;
import com.prirotor.lib.GameSurfaceView;
import com.prirotor.lib.Natives;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import tallarex.mob.ggplay.rhru.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	private static final int W = 800, H = 480;
	private final File screens = new File("target/screens");
	private final Map<String, ServiceController<?>> services = new HashMap<String, ServiceController<?>>();
	private ActivityController<MainActivity> launcher;
	private String lastStatus;
	private Dialog shownDialog;
	private int shot;

	@Test
	public void start() throws Exception {
		AppTestBase.delete(AppTestBase.ROOT);
		byte[] patch = AppTestBase.zip("assets/readme.txt", "patch 1.0.3", "sdcard/assets/version.txt", "1.0.3");
		AppTestBase.serve("patch/patch-1.0.3.zip", patch);
		AppTestBase.serve("update/3/12/1.0.2/NewVersion.conf", ("version=1.0.3;versioncode=102;http://127.0.0.1:18080/patch/patch-1.0.3.zip#" + patch.length).getBytes("UTF-8"));
		AppTestBase.serve("notice.json", "{\"1.0.2\":{\"newversion\":\"1.0.3\",\"forceUpdate\":\"0\",\"newversionDesc\":\"\",\"remindUpdate\":\"0\",\"channelNum\":\"1\",\"downloadUrl\":\"\",\"notices\":[{\"date-from\":\"2000-01-01 00:00\",\"date-end\":\"2100-01-01 00:00\",\"notice\":\"欢迎来到游戏\"}]}}".getBytes("UTF-8"));
		screens.mkdirs();
		RuntimeEnvironment.setQualifiers("w" + W + "dp-h" + H + "dp-land-mdpi");
		UpdateServer server = new UpdateServer(18080, AppTestBase.ROOT);
		try {
			// registered before the launcher's own receiver, so each step shows the screen as the step before left it
			IntentFilter steps = new IntentFilter();
			for (String action : new String[] { Api.DEL_OLD_FILES, Api.COPY_NEW_RES, Api.COPY_NEW_RES_PROGRESS, Api.CHECK_UPDATE,
					Api.NETWORK_AVAILABLE, Api.CHECKUPDATEACTION, Api.DOWNLOADDATAACTION, Api.DECOMPRESSDATAACTION }) {
				steps.addAction(action);
			}
			RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					showLauncher();
				}
			}, steps);
			say("launcher: MainActivity");
			launcher = Robolectric.buildActivity(MainActivity.class);
			launcher.setup();
			Intent game = null;
			long end = System.currentTimeMillis() + 60000;
			while (game == null && System.currentTimeMillis() < end) {
				step();
				Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				if (started != null) {
					say("activity started: " + started);
					if (started.getComponent() != null && started.getComponent().getClassName().equals(GameActivity.class.getName())) {
						game = started;
					}
				}
				Thread.sleep(50);
			}
			showLauncher();
			if (game == null) {
				say("the launcher did not open the game");
				return;
			}
			say("game screen: GameActivity");
			ActivityController<GameActivity> gameController = Robolectric.buildActivity(GameActivity.class, game).setup();
			GameActivity activity = gameController.get();
			step();
			GameSurfaceView surface = find((ViewGroup) activity.getWindow().getDecorView());
			final Bitmap frame = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
			// Unlike a SurfaceHolder on a device, this proxy answers only lockCanvas, with a
			// canvas over the frame bitmap; every other call returns null, getSurface included.
			SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
					new Class<?>[] { SurfaceHolder.class },
					(proxy, method, args) -> method.getName().equals("lockCanvas") ? new Canvas(frame) : null);
			say("the surface is ready: " + W + "x" + H);
			surface.surfaceChanged(holder, PixelFormat.RGBA_8888, W, H);
			for (int i = 0; i < 20; i++) {
				step();
				Thread.sleep(50);
			}
			say("the engine shows the full loading view");
			Natives.showLoadingView(1, null, "提示：点击屏幕移动#提示：长按查看物品");
			step();
			picture(activity, "game-loading");
			Natives.closeLoadingView();
			step();
			picture(activity, "game");
			say("Back pressed");
			activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			step();
			AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
			say("answered yes");
			quit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			step();
			say("game finishing: " + activity.isFinishing() + ", launcher finishing: " + launcher.get().isFinishing());
			gameController.pause().stop().destroy();
			launcher.pause().stop().destroy();
			Intent stopped;
			while ((stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
				say("service stopped: " + stopped.getComponent().getShortClassName());
				ServiceController<?> service = services.remove(stopped.getComponent().getClassName());
				if (service != null) {
					service.destroy();
				}
			}
			say("update server received " + server.posts.size() + " posts: " + server.postPaths);
		} finally {
			server.stop();
		}
	}

	/** Runs what the main thread has, builds started services and reports a new dialog. */
	private void step() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent service;
		while ((service = app.getNextStartedService()) != null) {
			say("service started: " + service.getComponent().getShortClassName());
			Class<? extends Service> c = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
			// Only onCreate is run here, whereas Android also delivers the start intent through
			// onStartCommand after creating a started service.
			services.put(service.getComponent().getClassName(), Robolectric.buildService(c, service).create());
		}
		Dialog dialog = ShadowAlertDialog.getLatestDialog();
		if (dialog != null && dialog != shownDialog && dialog.isShowing()) {
			shownDialog = dialog;
			ShadowAlertDialog d = Shadow.extract(dialog);
			say("dialog: " + d.getTitle() + " / " + d.getMessage());
			picture(dialog.getWindow().getDecorView(), "dialog");
		}
	}

	private void showLauncher() {
		TextView status = (TextView) launcher.get().findViewById(R.id.statusText);
		ProgressBar progress = (ProgressBar) launcher.get().findViewById(R.id.progressBar);
		String text = status.getText() + " " + progress.getProgress() + "%";
		if (!text.equals(lastStatus)) {
			lastStatus = text;
			say("launcher shows: " + text);
			try {
				picture(launcher.get(), "launcher");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void picture(Activity activity, String name) throws Exception {
		// the content alone: the screen has no title bar, and early steps come before the window is attached
		picture(activity.findViewById(android.R.id.content), name);
	}

	private void picture(View view, String name) throws Exception {
		view.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, W, H);
		Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File(screens, String.format("%02d-%s.png", ++shot, name));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		say("screen pictured: " + file);
	}

	private static GameSurfaceView find(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof GameSurfaceView) {
				return (GameSurfaceView) child;
			}
			if (child instanceof ViewGroup && find((ViewGroup) child) != null) {
				return find((ViewGroup) child);
			}
		}
		return null;
	}

	private static void say(String line) {
		System.out.println("[start] " + line);
	}
}

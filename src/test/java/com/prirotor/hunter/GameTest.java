/*
 * Robolectric tests that drive GameActivity and its engine bridge. They start the activity, feed
 * it a fake surface, touches, keys and loading-view commands, and check the native calls recorded
 * in the text engine() returns. The layout rl is read by index: child 0 is the text input, 1 the
 * GameSurfaceView, 2 the full loading view and 3 the normal loading view. Checks on loop output
 * poll with idleUntil rather than assert once. end() tears down each activity and, after loop(),
 * waits for NativeQuit so no loop outlives its test.
 */
package com.prirotor.hunter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.BeldelinEntity;
import com.beldelin.platform.android.tracker.mat.MATSdk;
import com.mobileapptracker.MobileAppTracker;
import com.prirotor.hunter.log.LogService;
import com.prirotor.hunter.update.Configs;
import com.prirotor.hunter.update.MainActivity;
import com.prirotor.lib.Cocos2dxHelper;
import com.prirotor.lib.CustomEditText;
import com.prirotor.lib.GameSurfaceView;
import com.prirotor.lib.InputHandler;
import com.prirotor.lib.Natives;

import host.AppTestBase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import tallarex.mob.ggplay.rhru.R;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class GameTest extends AppTestBase {
	private ActivityController<GameActivity> ac;
	private GameActivity a;
	/**
	 * True once loop() has started rendering, so end() knows to wait for NativeQuit.
	 */
	private boolean looping;

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Wraps the checked exception from engine() so has() can run inside idleUntil lambdas.
	 */
	private boolean has(String s) {
		try {
			return engine().contains(s);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void touch(GameSurfaceView s, int action, int x, int y) {
		// Builds a single-pointer event at (x, y) with zero times and no meta state.
		s.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private static int max(TextView t) {
		// Assumes the LengthFilter is the first input filter on the field.
		return ((InputFilter.LengthFilter) t.getFilters()[0]).getMax();
	}

	private void start() {
		ac = Robolectric.buildActivity(GameActivity.class).setup();
		a = ac.get();
	}

	/** Starts the game screen and its loop on a 64x48 canvas, up to the first frame drawn. */
	private GameSurfaceView loop() throws Exception {
		start();
		Canvas c = new Canvas(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		// The proxy hands out the 64x48 canvas for lockCanvas and returns null for every other
		// SurfaceHolder method.
		SurfaceHolder h = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
				new Class<?>[] {SurfaceHolder.class}, (p, m, x) -> m.getName().equals("lockCanvas") ? c : null);
		GameSurfaceView s = (GameSurfaceView) a.rl.getChildAt(1);
		// Called twice with the same size on purpose: the next test asserts NativeInit appears
		// once, so a repeated size change must not re-initialise.
		s.surfaceChanged(h, 0, 64, 48);
		s.surfaceChanged(h, 0, 64, 48);
		looping = true;
		// Waits for the first rendered frame, then idles to flush UI work it posted.
		assertTrue(idleUntil(() -> has("NativeRender()")));
		idle();
		return s;
	}

	@After
	public void end() throws Exception {
		// Tests that already destroyed the activity skip this.
		if (a != null && !a.isDestroyed()) {
			a.finish();
			ac.pause().stop().destroy();
		}
		if (looping) {
			// The result is ignored; the call only gives the loop time to quit before the next
			// test.
			idleUntil(() -> has("NativeQuit()"));
		}
	}

	@Test
	public void gameScreenStartsAndQuitGameExits() throws Exception {
		String dir = app().getApplicationInfo().dataDir;
		File lib = new File(dir, "mylibs/liblua.so");
		lib.getParentFile().mkdirs();
		// Places the native library where the activity loads it from. The maps check below proves
		// it was mapped from that exact path.
		Files.copy(Paths.get("target/native/liblua.so"), lib.toPath(), StandardCopyOption.REPLACE_EXISTING);
		start();
		assertTrue(new String(Files.readAllBytes(Paths.get("/proc/self/maps"))).contains(lib.getCanonicalPath()));
		// The expected sd-card root is "/sdcard/" followed by the data directory path.
		String sd = "/sdcard/" + dir;
		assertTrue(has("NativeUpdateSDKInfo({\"pay_type\":\"6\","));
		assertTrue(has("NativeSetAppInfo(" + sd + "/myAssets/assets.zip, " + sd + ")"));
		assertTrue(a.rl.getChildAt(0) instanceof CustomEditText);
		// fullLoadingView is static, and the same instance must sit at index 2 of the layout.
		assertSame(GameActivity.fullLoadingView, a.rl.getChildAt(2));
		assertEquals(View.GONE, a.rl.getChildAt(2).getVisibility());
		assertEquals(View.GONE, a.rl.getChildAt(3).getVisibility());
		assertEquals(LogService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		// Finishing is checked after idle, because the effect of QuitGame runs on the main looper.
		Natives.QuitGame();
		idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void gameLoopTouchKeysPauseAndQuit() throws Exception {
		GameSurfaceView s = loop();
		String e = engine();
		// The required order is one NativeInit with the surface size, then the canvas update, then
		// the first render.
		int init = e.indexOf("NativeInit(canvas, 64, 48)"), upd = e.indexOf("NativeUpdateClientCanvas(canvas, paint)");
		assertTrue(init >= 0 && init == e.lastIndexOf("NativeInit(") && init < upd && upd < e.indexOf("NativeRender()"));
		assertEquals("Loading...", text(a.rl.getChildAt(3), R.id.textView1));
		assertEquals(View.GONE, a.rl.getChildAt(3).getVisibility());

		// The expected strings read as action kind (0 down, 1 up, 2 move), then x and y, then
		// pointer id plus one.
		touch(s, MotionEvent.ACTION_DOWN, 10, 20);
		touch(s, MotionEvent.ACTION_UP, 11, 21);
		PointerProperties[] pp = {new PointerProperties(), new PointerProperties()};
		pp[1].id = 1;
		PointerCoords[] pc = {new PointerCoords(), new PointerCoords()};
		pc[1].x = 30;
		pc[1].y = 40;
		// The second pointer (id 1) goes down at (30, 40). It is reported as kind 0 with its own
		// coordinates and id 1 + 1 = 2.
		s.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_2_DOWN, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		assertTrue(has("NativeTouch(0, 10, 20, 1)") && has("NativeTouch(1, 11, 21, 1)") && has("NativeTouch(0, 30, 40, 2)"));
		assertTrue(s.onKey(s, KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertTrue(s.onKey(s, KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
		// KEYCODE_A is 29, passed through unchanged with 0 as the second argument.
		assertTrue(idleUntil(() -> has("NativeKeyDown(29, 0)") && has("NativeKeyUp(29, 0)")));

		// Pausing sets Cocos2dxHelper.paused and notifies the engine with no wait.
		ac.pause();
		assertTrue(Cocos2dxHelper.paused && has("NativeOnClientPaused()"));
		// Sleeps 300 ms so the resume can report a paused time of at least 300.
		Thread.sleep(300);
		// Three moves, at (5,5), (6,6) and (7,7), arrive while paused.
		for (int i = 5; i < 8; i++) {
			touch(s, MotionEvent.ACTION_MOVE, i, i);
		}
		ac.resume();
		assertFalse(Cocos2dxHelper.paused);
		Matcher m = Pattern.compile("NativeOnClientResumed\\((\\d+)\\)").matcher(engine());
		// The resume call carries the paused duration, checked against the 300 ms sleep.
		assertTrue(m.find() && Long.parseLong(m.group(1)) >= 300);
		assertTrue(idleUntil(() -> has("NativeTouch(2, 7, 7, 1)")));
		Thread.sleep(100);
		// A split into 2 parts means exactly one move reached the engine, the latest one at (7,7).
		// The 100 ms sleep gives any dropped earlier moves time to surface.
		assertEquals(2, engine().split("NativeTouch\\(2,").length);

		// Finishing the activity must stop the loop with NativeQuit.
		a.finish();
		assertTrue(idleUntil(() -> has("NativeQuit()")));
	}

	@Test
	public void loadingViewsDropTouchUntilClosed() throws Exception {
		GameSurfaceView s = loop();
		View full = GameActivity.fullLoadingView, normal = a.rl.getChildAt(3);
		// Type 1 is the full loading view; the tip string splits at '#' into tips shown in turn.
		Natives.showLoadingView(1, "text", "tip1#tip2");
		assertTrue(idleUntil(() -> "tip1".equals(text(full, R.id.textView2))));
		assertEquals(View.VISIBLE, full.getVisibility());
		assertEquals("text", text(full, R.id.textView1));
		// Touches while a loading view is up must not reach the engine; the check after closing
		// confirms this.
		touch(s, MotionEvent.ACTION_DOWN, 50, 60);
		assertTrue(idleUntil(() -> "tip2".equals(text(full, R.id.textView2))));
		// Null text falls back to str_loading.
		Natives.showLoadingView(1, null, null);
		idle();
		assertEquals(a.getString(R.string.str_loading), text(full, R.id.textView1));

		// Type 2 switches to the normal view and hides the full one; null text shows
		// str_connecting.
		Natives.showLoadingView(2, null, null);
		idle();
		assertEquals(View.VISIBLE, normal.getVisibility());
		assertEquals(View.GONE, full.getVisibility());
		assertEquals(a.getString(R.string.str_connecting), text(normal, R.id.textView1));
		touch(s, MotionEvent.ACTION_DOWN, 50, 60);

		Natives.closeLoadingView();
		idle();
		assertEquals(View.GONE, full.getVisibility());
		assertEquals(View.GONE, normal.getVisibility());
		// Neither earlier touch at (50, 60) got through, while one sent after closing arrives at
		// once.
		assertFalse(has("NativeTouch(0, 50, 60, 1)"));
		touch(s, MotionEvent.ACTION_DOWN, 50, 60);
		assertTrue(has("NativeTouch(0, 50, 60, 1)"));
	}

	@Test
	public void textInputDigitsAndFreeText() throws Exception {
		start();
		View first = a.rl.getChildAt(0);
		// With arguments 1, 5, the dialog replaces child 0 with a new CustomEditText instead of
		// adding one, so the count stays 4.
		new InputHandler().showEditTextDialog("old", 1, 5);
		idle();
		CustomEditText t = (CustomEditText) a.rl.getChildAt(0);
		assertNotSame(first, t);
		assertEquals(4, a.rl.getChildCount());
		assertTrue(t.getKeyListener() instanceof DigitsKeyListener);
		// This field accepts digits only, up to 150 characters, and its starting text is pushed to
		// the engine.
		assertEquals(150, max(t));
		assertEquals("old", t.getText().toString());
		assertTrue(has("NativeSetInputString(old)"));
		assertTrue(shadowOf(a.imm).isSoftInputVisible());
		char[] longText = new char[200];
		Arrays.fill(longText, '7');
		// A 200-character starting text is cut to the 150 limit.
		new InputHandler().showEditTextDialog(new String(longText), 1, 5);
		idle();
		assertEquals(150, t.getText().length());

		// With "" and -1, -1, a fresh free-text field capped at 500 replaces the digits field.
		new InputHandler().showEditTextDialog("", -1, -1);
		idle();
		CustomEditText u = (CustomEditText) a.rl.getChildAt(0);
		assertNotSame(t, u);
		assertFalse(u.getKeyListener() instanceof DigitsKeyListener);
		assertEquals(500, max(u));
		// Each text change is sent to the engine, and finishing composition stores the text in the
		// field's inputStr.
		u.setText("hi");
		assertTrue(has("NativeSetInputString(hi)"));
		u.onCreateInputConnection(new EditorInfo()).finishComposingText();
		assertEquals("hi", ReflectionHelpers.getField(u, "inputStr"));
	}

	/**
	 * showLoadingView with a platform type acts as a command; idle lets its main-thread work run.
	 */
	private static void show(int type, String msg) {
		Natives.showLoadingView(type, msg, "");
		idle();
	}

	@Test
	public void platformActions() throws Exception {
		start();
		// Sdk id 12 must appear as sdkid in the login reply. The three Beldelin fields are nulled
		// so each assertion sees only this test's value.
		Configs.setSdkid(12);
		Beldelin.serverId = Beldelin.lastPayment = Beldelin.adAppId = null;
		// Type 6 opens the message as a URL in a view intent.
		show(6, "http://h/p");
		Intent i = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://h/p", i.getDataString());
		// Type 3 passes a payment string, and type 304 passes a server id.
		show(3, "pay1");
		assertEquals("pay1", Beldelin.lastPayment);
		show(304, "s7");
		assertEquals("s7", Beldelin.serverId);

		// Queues the login result that type 301 will receive.
		Beldelin.setNextLogin(new BeldelinEntity("u1", "n", "sso", true));
		show(301, "");
		// Login answers the engine with cmd 302 plus the uid, sid and sdk id, and sets the package
		// name as the ad app id.
		assertTrue(has("NativeUpdateSDKInfo({\"uid\":\"u1\",\"sid\":\"sso\",\"sdkid\":12,\"cmd\":302})"));
		assertEquals("tallarex.mob.ggplay.rhru", Beldelin.adAppId);
		// Type 306 shows the toast "login unavailable".
		show(306, "");
		assertEquals("login unavailable", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backAsksFirstAndExitFinishesLauncher() throws Exception {
		// A plain activity set as MainActivity.context, so the exit path has a launcher to finish.
		Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
		MainActivity.context = launcher;
		// Set true so the test can see destroy reset it.
		LogService.destroy_flag = true;
		start();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Back is consumed and only opens a confirm dialog.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		// The negative button dismisses the dialog and keeps the game running.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(a.isFinishing());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// The positive button finishes both the game and the launcher.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(a.isFinishing() && launcher.isFinishing());
		ac.pause().stop().destroy();
		// Destroying the activity stops LogService and clears destroy_flag.
		assertEquals(LogService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		assertFalse(LogService.destroy_flag);
	}

	@Test
	public void trackingOnlyAfterNewTracker() {
		// With no tracker set, every MATSdk call must record nothing.
		ReflectionHelpers.setStaticField(MATSdk.class, "tracker", null);
		MobileAppTracker.events.clear();
		Activity act = Robolectric.buildActivity(Activity.class).get();
		// Round 0 makes the calls before newTracker and expects no events; round 1 repeats them
		// after it.
		for (int i = 0; i < 2; i++) {
			MATSdk.trackInstall(act);
			MATSdk.activityStart(act);
			MATSdk.trackPurchase(9.99, "gold");
			MATSdk.trackRegist();
			MATSdk.trackAction("x");
			if (i == 0) {
				assertTrue(MobileAppTracker.events.isEmpty());
				MATSdk.newTracker(act, "a", "k", false);
			}
		}
		// Only round 1's calls are recorded, in call order, and the purchase encodes amount and
		// item.
		assertEquals(Arrays.asList("install", "open", "purchase:9.99:gold", "registration", "x"), MobileAppTracker.events);
	}
}

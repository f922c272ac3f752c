/*
 * Robolectric tests for the background and update code: device-info and log uploads, user-action
 * posts, notice and update dialogs, package-change handling, and APK download with resume. They
 * run against the test server from AppTestBase. serve publishes a file under URL, server.posts and
 * postPaths record posted bodies by path, and server.ranges records Range headers. setUp parses
 * config.xml as MainActivity does, so Api and Configs have their URLs. resetStatics clears static
 * flags before and after each test so tests stay independent.
 */
package com.prirotor.hunter;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;

import com.prirotor.hunter.log.LogService;
import com.prirotor.hunter.update.Api;
import com.prirotor.hunter.update.ApkBroadCastReceiver;
import com.prirotor.hunter.update.VersionCheck;
import com.prirotor.hunter.update.pojo.SoftwareInfo;
import com.prirotor.hunter.update.util.SaxXmlContentHandler;

import host.AppTestBase;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.xml.parsers.SAXParserFactory;

import tallarex.mob.ggplay.rhru.R;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest extends AppTestBase {
	private static final String PKG = "tallarex.mob.ggplay.rhru";
	/**
	 * 10000 bytes from seed 1 are identical on every run, so downloads can be compared byte for
	 * byte.
	 */
	private static final byte[] APK = new byte[10000];
	static {
		new Random(1).nextBytes(APK);
	}
	private Application app;
	private Activity act;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		SAXParserFactory f = SAXParserFactory.newInstance();
		f.setNamespaceAware(true);
		f.newSAXParser().parse(app.getAssets().open("config.xml"), new SaxXmlContentHandler());
		act = Robolectric.buildActivity(Activity.class).setup().get();
		// Code that reads GameActivity.context gets a live activity.
		GameActivity.context = act;
	}

	@Before
	@After
	public void resetStatics() {
		// alreadyDisplayNotice is private, hence the reflection.
		ReflectionHelpers.setStaticField(OthersLogin.class, "alreadyDisplayNotice", false);
		UserAction.IF_POST_USER_ACTION = true;
		UserAction.USER_ACTIONS = "";
		VersionCheck.versionCleared = 0;
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	private static List<String> posts(String path) {
		List<String> l = new ArrayList<>();
		// Locked because the server side may append while the test reads; posts and postPaths are
		// parallel lists.
		synchronized (server.posts) {
			for (int i = 0; i < server.posts.size(); i++) {
				if (server.postPaths.get(i).equals(path)) {
					l.add(server.posts.get(i));
				}
			}
		}
		return l;
	}

	private AlertDialog dialog(int title) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Matches dialogs by title text and returns null when none matches.
			if (d instanceof AlertDialog && app.getString(title).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	private static void click(AlertDialog d, int which) {
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent lastBroadcast() {
		List<Intent> l = shadowOf(app).getBroadcastIntents();
		// Throws if nothing has been broadcast.
		return l.get(l.size() - 1);
	}

	private static String info(Intent i) {
		return ((SoftwareInfo) i.getSerializableExtra("software")).getInfo();
	}

	@Test
	public void deviceInfoUpload() throws Exception {
		// The upload header takes this stored version, while the JSON keeps the package version
		// 1.0.2.
		prefs().edit().putString("currentversion", "1.0.4").commit();
		Robolectric.buildService(PostUserMsgService.class).create();
		// The service sets this flag once the post is done, which is the flag MainActivity checks.
		assertTrue(idleUntil(() -> prefs().getBoolean(Api.POSTUSERMSG_FLAG, false)));
		String body = posts("/log").get(0);
		// The expected header is "VersionName:3/1001/1.0.4", then END_FALG and CRLF, then the
		// JSON.
		assertTrue(body, body.startsWith("VersionName:3/1001/1.0.4END_FALG\r\n{"));
		JSONObject o = new JSONObject(body.substring(body.indexOf('{')));
		assertEquals("1.0.2", o.getString("version"));
		assertEquals("12", o.getString("Sdk_ID"));
		assertEquals(String.valueOf(Runtime.getRuntime().availableProcessors()), o.getString("CpuCoresNum"));
		// MEMORY must parse as a positive number.
		assertTrue(o.getString("MEMORY"), Long.parseLong(o.getString("MEMORY")) > 0);
	}

	private void notice(String body) throws Exception {
		serve("notice.json", body.getBytes(UTF_8));
		// Reset on each call so every call may show dialogs again.
		ReflectionHelpers.setStaticField(OthersLogin.class, "alreadyDisplayNotice", false);
		ShadowDialog.reset();
		OthersLogin.showNoticeAlertDialog(act);
	}

	private void notice(String force, String remind, String end) throws Exception {
		// Notice JSON keyed by app version 1.0.2. It offers an update to 1.0.3 with the given
		// force and remind flags, plus one notice running from 2000 to end.
		notice("{\"1.0.2\":{\"newversion\":\"1.0.3\",\"forceUpdate\":\"" + force + "\",\"newversionDesc\":\"desc\",\"remindUpdate\":\""
				+ remind + "\",\"channelNum\":\"1\",\"downloadUrl\":\"" + URL + "app.apk\",\"notices\":[{\"date-from\":\"2000-01-01 00:00\","
				+ "\"date-end\":\"" + end + "\",\"notice\":\"hello\"}]}}");
	}

	@Test
	public void noticeAndUpdate() throws Exception {
		// Forced, reminded and unexpired, so both the update dialog and the notice dialog show.
		notice("1", "1", "2100-01-01 00:00");
		AlertDialog up = dialog(R.string.str_update_detect);
		assertEquals("desc", shadowOf(up).getMessage().toString());
		assertEquals("hello", shadowOf(dialog(R.string.app_name)).getMessage().toString());
		// no stock browser here: another browser opens the page
		shadowOf(app).checkActivities(true);
		// checkActivities makes startActivity fail for unresolved intents, so opening the APK URL
		// only works through this registered browser.
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "other.browser";
		browser.activityInfo.name = "other.browser.Main";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(URL + "app.apk")), browser);
		// Accepting opens the APK URL and broadcasts EXITGAMEACTION.
		click(up, AlertDialog.BUTTON_POSITIVE);
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(URL + "app.apk", i.getDataString());
		assertEquals(Api.EXITGAMEACTION, lastBroadcast().getAction());
		ShadowDialog.reset();
		// Called without the helper, alreadyDisplayNotice stays set, so nothing shows a second
		// time.
		OthersLogin.showNoticeAlertDialog(act);
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}

	@Test
	public void noticeRules() throws Exception {
		// An end date in the past hides the notice, and the forced update's other button exits the
		// game.
		notice("1", "1", "2001-01-01 00:00");
		assertNull(dialog(R.string.app_name));
		click(dialog(R.string.str_update_detect), AlertDialog.BUTTON_NEUTRAL);
		assertEquals(Api.EXITGAMEACTION, lastBroadcast().getAction());
		// When not forced, the same button cancels the download and reports it through
		// CHECKUPDATEACTION.
		notice("0", "1", "2001-01-01 00:00");
		click(dialog(R.string.str_update_detect), AlertDialog.BUTTON_NEUTRAL);
		assertEquals(Api.CHECKUPDATEACTION, lastBroadcast().getAction());
		assertEquals("取消下载APK", info(lastBroadcast()));
		// Remind 0 suppresses the update dialog, but the live notice still shows.
		notice("1", "0", "2100-01-01 00:00");
		assertNull(dialog(R.string.str_update_detect));
		assertNotNull(dialog(R.string.app_name));
		// A body that is not JSON shows nothing and throws nothing.
		notice("<html>not json</html>");
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}

	@Test
	public void logAndUserActions() throws Exception {
		prefs().edit().putString("currentversion", "1.0.5").commit();
		// The expected log body below begins with this file's text.
		Files.write(new File("target/logcat.txt").toPath(), "E/app: boom\n".getBytes(UTF_8));
		// Stores an action for user u1 with value 5, which is posted when the service starts.
		UserAction.addUserAction(app, "u1", "5");
		LogService.destroy_flag = false;
		LogService.create_flag = true;
		ServiceController<LogService> c = Robolectric.buildService(LogService.class).create();
		// The expected form ends |u1|5|n|0|n with n as digits, and the stored actions are emptied
		// after posting.
		assertTrue(posts("/action").get(0).matches(".*\\|u1\\|5\\|\\d+\\|0\\|\\d+"));
		assertEquals("", prefs().getString(UserAction.USER_ACTION_KEY, null));
		assertTrue(idleUntil(() -> !posts("/log").isEmpty()));
		// The log header uses version 1.0.5 and sdk id 12, followed by the log text.
		assertTrue(posts("/log").get(0).startsWith("VersionName:3/12/1.0.5END_FALG\r\nE/app: boom"));
		c.destroy();
		// Destroying the service kills the app process.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void userActionEndMarkAndStop() throws Exception {
		// With destroy_flag set, the posted action carries -1 where the previous test had 0.
		LogService.destroy_flag = true;
		LogService.create_flag = false;
		UserAction.addUserAction(app, "u2", "7");
		Robolectric.buildService(LogService.class).create();
		assertTrue(posts("/action").get(0).matches(".*\\|7\\|\\d+\\|-1\\|\\d+"));
		// Adding value 10 leaves the stored actions empty.
		UserAction.addUserAction(app, "u2", "10");
		assertEquals("", prefs().getString(UserAction.USER_ACTION_KEY, null));
		UserAction.addUserAction(app, "u2", "8");
		LogService.create_flag = false;
		Robolectric.buildService(LogService.class).create();
		// After that, a new action 8 and a second start post nothing more, and with create_flag
		// false no log is uploaded.
		assertEquals(1, posts("/action").size());
		assertTrue(posts("/log").isEmpty());
	}

	private boolean packageChange(String action, String pkg) {
		prefs().edit().putString("currentversion", "1.0.5").commit();
		// Delivered with a package: data URI. The result tells whether currentversion survived.
		new ApkBroadCastReceiver().onReceive(app, new Intent(action, Uri.parse("package:" + pkg)));
		return prefs().contains("currentversion");
	}

	@Test
	public void packageChangeDropsVersion() {
		// Removing or replacing this package drops the stored version.
		assertFalse(packageChange(Intent.ACTION_PACKAGE_REMOVED, PKG));
		assertFalse(packageChange(Intent.ACTION_PACKAGE_REPLACED, PKG));
	}

	@Test
	public void packageChangeIgnored() {
		assertTrue(packageChange(Intent.ACTION_PACKAGE_ADDED, PKG));
		// Adding a package, or removing another package, leaves the version alone.
		assertTrue(packageChange(Intent.ACTION_PACKAGE_REMOVED, "com.other.app"));
		// With versionCleared set to 1, even this package's removal keeps the version.
		VersionCheck.versionCleared = 1;
		assertTrue(packageChange(Intent.ACTION_PACKAGE_REMOVED, PKG));
	}

	private File apk() {
		return new File(Api.getUpdateDir(act) + "game.apk");
	}

	private void download() {
		ShadowDialog.reset();
		// The URL ends with # and the byte count, here #10000, and the name "game" gives game.apk
		// in the update directory.
		new VersionCheck(act).downloadApk(URL + "app.apk#" + APK.length, "game");
	}

	private AlertDialog installPrompt() throws Exception {
		// The install prompt appears only after the download, and the file must then match APK
		// exactly.
		assertTrue(idleUntil(() -> dialog(R.string.str_download_tip) != null));
		assertArrayEquals(APK, Files.readAllBytes(apk().toPath()));
		return dialog(R.string.str_download_tip);
	}

	@Test
	public void apkDownloadAndInstall() throws Exception {
		serve("app.apk", APK);
		download();
		ProgressDialog p = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The progress dialog offers a cancel button.
		assertNotNull(p.getButton(AlertDialog.BUTTON_NEGATIVE));
		click(installPrompt(), AlertDialog.BUTTON_POSITIVE);
		// Accepting the install closes the progress dialog and starts the package-archive view
		// intent on the file.
		assertFalse(p.isShowing());
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", i.getType());
		assertEquals(Uri.fromFile(apk()), i.getData());
		download();
		click(installPrompt(), AlertDialog.BUTTON_NEUTRAL);
		assertEquals("取消安装APK", info(lastBroadcast()));
		// Across both downloads only one Range request reached the server, covering all 10000
		// bytes.
		assertEquals(Arrays.asList("bytes=0-9999"), server.ranges);
	}

	@Test
	public void apkDownloadResumedAndServerDown() throws Exception {
		serve("app.apk", APK);
		apk().getParentFile().mkdirs();
		// 4000 bytes already on disk, plus the pref keyed by the URL, record a partial download.
		Files.write(apk().toPath(), Arrays.copyOf(APK, 4000));
		prefs().edit().putLong(URL + "app.apk", 4000).commit();
		download();
		installPrompt();
		// The resume asks only for bytes 4000 to 9999, and the joined file still equals APK.
		assertEquals(Arrays.asList("bytes=4000-9999"), server.ranges);
		// A file the server does not have ends in the network-error toast.
		new VersionCheck(act).downloadApk(URL + "none.apk#10", "none");
		assertTrue(idleUntil(() -> "网络连接错误!".equals(ShadowToast.getTextOfLatestToast())));
	}
}

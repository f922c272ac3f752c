/*
 * Robolectric tests that drive the update launcher (MainActivity) against the local update server
 * from AppTestBase. Each test serves version and patch files, starts the launcher with launch(),
 * and idles the main looper until the game activity is started or a dialog with an expected
 * message shows. It then checks preferences, files under the app's data folder and what the server
 * received. Within one test the served files, the preferences and the static Configs values carry
 * over from one launch to the next, which several tests use to stage a second run.
 */
package com.prirotor.hunter.update;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prirotor.hunter.PostUserMsgService;

import host.AppTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.microedition.khronos.opengles.GL10;

import tallarex.mob.ggplay.rhru.R;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends AppTestBase {

	/**
	 * Server path of the version file the launcher asks for while its current version is 1.0.2 and
	 * its sdkid is 12, as the first test checks; once the stored version is 1.0.10, the file is
	 * looked up under 1.0.10 instead.
	 */
	static final String CONF = "update/3/12/1.0.2/NewVersion.conf";
	/**
	 * Full patch URL, and also the preference key under which the launcher keeps how many bytes of
	 * that patch it already has, so tests set or remove it to stage a resumed or a fresh download.
	 */
	static final String PATCH = URL + "patch/p1.zip";
	/**
	 * Replaced by each launch(); act is always the activity of the latest launcher.
	 */
	ActivityController<MainActivity> launcher;
	MainActivity act;

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	static String dataDir() {
		return app().getApplicationInfo().dataDir;
	}

	static String str(int id) {
		return app().getString(id);
	}

	static String status(MainActivity a) {
		return ((TextView) a.findViewById(R.id.statusText)).getText().toString();
	}

	/** Starts the launcher, closing the one before (its receiver would answer too). */
	void launch() {
		if (launcher != null) {
			launcher.pause().stop().destroy();
		}
		// setup() takes the activity through create, start and resume and makes it visible, so the
		// update check is already under way when launch() returns.
		launcher = Robolectric.buildActivity(MainActivity.class).setup();
		act = launcher.get();
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so each call consumes one started
	 * activity, and a started activity other than the game is dropped.
	 */
	static boolean gameOpened() {
		Intent i = shadowOf(app()).getNextStartedActivity();
		return i != null && i.getComponent().getClassName().equals("com.prirotor.hunter.GameActivity");
	}

	/**
	 * ShadowAlertDialog keeps the latest dialog across launches, so an earlier dialog with the
	 * same message would match at once; the unzip test resets it before launching again for that
	 * reason.
	 */
	static AlertDialog dialog(int message) throws Exception {
		assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& str(message).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * The label is checked before the click, so a test fails on a wrong button rather than
	 * pressing it; idling afterwards runs what the click posted to the main thread.
	 */
	static void click(AlertDialog d, int which, int label) {
		assertEquals(str(label), d.getButton(which).getText().toString());
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Serves NewVersion.conf with a newer patch (1.0.3) of the given bytes, announced with size. */
	static void servePatch(byte[] patch, int size) throws Exception {
		// The announced size may differ from the bytes served, and a null patch serves only the
		// version file. For example, servePatch(null, 10) announces 10 bytes that the server
		// cannot deliver.
		serve(CONF, ("version=1.0.3;versioncode=102;" + PATCH + "#" + size).getBytes(StandardCharsets.UTF_8));
		if (patch != null) {
			serve("patch/p1.zip", patch);
		}
	}

	/**
	 * Same version and version code as the app's, so no patch is announced.
	 */
	static void serveUpToDate() throws Exception {
		serve(CONF, "version=1.0.2;versioncode=102".getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void launcherReadsConfigShowsLoadingScreenStoresGlStringsAndStartsUserMsgService() throws Exception {
		// Cleared first, so the assertions below pass only if this launch fills them in.
		ReflectionHelpers.setStaticField(Configs.class, "sdkid", 0);
		Configs.updateURL_list = null;
		Configs.cpuNumCores = 0;
		Configs.currentNetwork = "";
		MainActivity.loading_finish_flag = false;
		serveUpToDate();
		launch();
		assertTrue(MainActivity.loading_finish_flag);
		// sdkid 12 and the update folder under URL come from the app's config as read by the
		// launcher.
		assertEquals(12, Configs.getSdkid());
		assertEquals(Arrays.asList(URL + "update/"), Configs.updateURL_list);
		assertEquals(Runtime.getRuntime().availableProcessors(), Configs.cpuNumCores);
		assertNotEquals("", Configs.currentNetwork);
		// The second child of the content root is expected to be the loading image, with its
		// picture already loaded.
		ViewGroup root = (ViewGroup) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
		assertNotNull(((MyLoadingImageView) root.getChildAt(1)).originalImage);
		assertNotNull(act.findViewById(R.id.statusText));
		assertNotNull(act.findViewById(R.id.progressBar));

		// The renderer is read from GLSurfaceView's private field, since no surface is created
		// here to call it.
		GLSurfaceView.Renderer r = ReflectionHelpers.getField(act.findViewById(R.id.glSurfaceView), "mRenderer");
		// The proxy answers every GL call with "gl" plus its first argument, so each stored string
		// shows which GL constant it was asked for.
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(p, m, a) -> "gl" + a[0]);
		r.onSurfaceCreated(gl, null);
		assertEquals("gl" + GL10.GL_RENDERER, prefs().getString(Api.GL_RENDERER, null));
		assertEquals("gl" + GL10.GL_VENDOR, prefs().getString(Api.GL_VENDOR, null));
		assertEquals("gl" + GL10.GL_VERSION, prefs().getString(Api.GL_VERSION, null));

		// getNextStartedService also consumes the intent, so the check after the second launch
		// sees only what that launch started.
		assertEquals(PostUserMsgService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		assertTrue(idleUntil(LauncherTest::gameOpened));
		// With this flag already set, the second launch must not start the message service again.
		prefs().edit().putBoolean(Api.POSTUSERMSG_FLAG, true).commit();
		launch();
		assertNull(shadowOf(app()).getNextStartedService());
		assertTrue(idleUntil(LauncherTest::gameOpened));
	}

	@Test
	public void firstRunCopiesAssetsZipWithProgressAndLaterRunsCopyOnlyWhenNeeded() throws Exception {
		// A leftover file in the update folder, which the first run is expected to delete.
		File old = new File(Api.getUpdateDir(app()), "old.zip");
		old.getParentFile().mkdirs();
		Files.write(old.toPath(), new byte[3]);
		serveUpToDate();
		// registered before the launcher's receiver, so each step sees what the step before showed
		List<String> shown = new ArrayList<String>();
		// The receiver records the status text and progress at each of these broadcasts, so an
		// entry shows what the step before left on screen. Entries 0, 3 and 4 must read deleting
		// old files at 0, copying at 100 and checking for updates at 0; the entries in between are
		// copy progress and are not checked.
		IntentFilter steps = new IntentFilter(Api.COPY_NEW_RES);
		steps.addAction(Api.COPY_NEW_RES_PROGRESS);
		steps.addAction(Api.CHECK_UPDATE);
		steps.addAction(Api.CHECKUPDATEACTION);
		app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				// Read through the static context, because this receiver is not tied to the
				// activity.
				MainActivity m = (MainActivity) MainActivity.context;
				shown.add(status(m) + " " + ((ProgressBar) m.findViewById(R.id.progressBar)).getProgress());
			}
		}, steps);
		launch();
		assertTrue(idleUntil(() -> shown.size() >= 5));
		assertEquals(Arrays.asList(str(R.string.str_deloldfiles) + " 0", str(R.string.str_copynewres) + " 100",
				str(R.string.str_checkupdate) + " 0"), Arrays.asList(shown.get(0), shown.get(3), shown.get(4)));
		assertTrue(idleUntil(LauncherTest::gameOpened));
		assertFalse(old.exists());

		// Where the first run copies the packed assets, next to the data folder under /sdcard.
		File copy = new File("/sdcard" + dataDir() + "/myAssets/assets.zip");
		byte[] packed = Files.readAllBytes(new File("src/main/assets/assets.zip").toPath());
		assertEquals(VersionCheck.getAssetsSize(app(), "assets.zip"), packed.length);
		assertArrayEquals(packed, Files.readAllBytes(copy.toPath()));
		// A file of zeros with the same length as assets.zip is kept, so outside a first run the
		// copy is compared by size only; the one-byte file below differs in size and is copied
		// over again.
		byte[] same = new byte[packed.length];
		Files.write(copy.toPath(), same);
		VersionCheck check = new VersionCheck(act);
		check.deleOldFiles();
		assertArrayEquals(same, Files.readAllBytes(copy.toPath()));
		Files.write(copy.toPath(), new byte[1]);
		check.deleOldFiles();
		assertArrayEquals(packed, Files.readAllBytes(copy.toPath()));

		// a raised version code is a first run again: the copy is renewed and currentversion dropped
		int code = Configs.mVersionCode;
		// A stored version code one below the app's marks a first run, so the copy is renewed even
		// though its size matches.
		Configs.mVersionCode = (int) prefs().getLong(Api.CURRENT_VERSION_CODE, 0) + 1;
		Files.write(copy.toPath(), same);
		check.deleOldFiles();
		// Restored before the assertions, so a failure does not leave the changed code behind.
		Configs.mVersionCode = code;
		assertArrayEquals(packed, Files.readAllBytes(copy.toPath()));
		assertFalse(prefs().contains(Api.CURRENTVERSION));
	}

	@Test
	public void assetHelpersCountCopyAndReportMissing() throws Exception {
		// getAssetsCount is checked against the sum of the entries' uncompressed sizes, not
		// against the number of entries.
		long entries = 0;
		ZipFile zip = new ZipFile("src/main/assets/assets.zip");
		for (ZipEntry e : Collections.list(zip.entries())) {
			entries += e.getSize();
		}
		zip.close();
		assertEquals(entries, VersionCheck.getAssetsCount(app(), "assets.zip"));
		VersionCheck check = new VersionCheck(app());
		// A shown asset is copied under the sdcard copy of the data folder and gives true; a name
		// that is not among the assets gives false.
		assertTrue(check.copyFileFromAsset("toppic.jpg"));
		assertArrayEquals(Files.readAllBytes(new File("src/main/assets/toppic.jpg").toPath()),
				Files.readAllBytes(new File("sdcard/" + dataDir() + "/assets/toppic.jpg").toPath()));
		assertFalse(check.copyFileFromAsset("missing.jpg"));
	}

	@Test
	public void upToDateOpensGameAndPendingApkSkipsPatch() throws Exception {
		serveUpToDate();
		launch();
		assertTrue(idleUntil(LauncherTest::gameOpened));
		// A patch is stored as current only after it has been applied, so 1.0.2 here and after the
		// APK case below shows that nothing was applied.
		assertEquals("1.0.2", prefs().getString(Api.CURRENTVERSION, null));
		// a version code above the app's means an APK update: no patch is fetched
		serve(CONF, ("version=1.0.3;versioncode=103;" + PATCH + "#5").getBytes(StandardCharsets.UTF_8));
		launch();
		assertTrue(idleUntil(LauncherTest::gameOpened));
		assertEquals("1.0.2", prefs().getString(Api.CURRENTVERSION, null));
		assertFalse(new File(Api.getUpdateDir(app()), "p1.zip").exists());
	}

	@Test
	public void newerPatchIsDownloadedUnpackedAndBecomesCurrentVersion() throws Exception {
		byte[] z = zip("a/new.txt", "new", "sdcard/b.txt", "sd");
		servePatch(z, z.length);
		launch();
		assertTrue(idleUntil(LauncherTest::gameOpened));
		// The launcher holds a wake lock through the patch work and still holds it when the game
		// opens.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals("1.0.3", prefs().getString(Api.CURRENTVERSION, null));
		// Entry names are unpacked under the data folder, except for the sdcard/ prefix, which
		// places the rest of the name under the sdcard copy of the data folder; the update folder
		// is removed afterwards.
		assertEquals("new", new String(Files.readAllBytes(new File(dataDir(), "a/new.txt").toPath()), StandardCharsets.UTF_8));
		assertTrue(new File("sdcard/" + dataDir() + "/b.txt").isFile());
		assertFalse(new File(Api.getUpdateDir(app())).exists());
	}

	@Test
	public void partialDownloadResumesWithRange() throws Exception {
		byte[] z = zip("a/new.txt", "new");
		// For a 120-byte zip, k is 60 and the resumed request must carry bytes=60-119.
		int k = z.length / 2;
		servePatch(z, z.length);
		File part = new File(Api.getUpdateDir(app()), "p1.zip");
		part.getParentFile().mkdirs();
		Files.write(part.toPath(), Arrays.copyOf(z, k));
		// Storing the version and the app's version code keeps this launch from being a first run,
		// which would drop currentversion as the second test shows.
		prefs().edit().putLong(PATCH, k).putString(Api.CURRENTVERSION, "1.0.2")
				.putLong(Api.CURRENT_VERSION_CODE, Configs.mVersionCode).commit();
		launch();
		assertTrue(idleUntil(LauncherTest::gameOpened));
		assertTrue(server.ranges.contains("bytes=" + k + "-" + (z.length - 1)));
		assertTrue(new File(dataDir(), "a/new.txt").isFile());
		assertEquals("1.0.3", prefs().getString(Api.CURRENTVERSION, null));
	}

	@Test
	public void unreachableServerAndNoNetworkOfferRetry() throws Exception {
		// Nothing is served yet, so the version file cannot be fetched.
		launch();
		AlertDialog d = dialog(R.string.str_server_unreachable);
		assertEquals(str(R.string.str_server_unreachable), status(act));
		// The unreachable dialog offers both retry and entering the game; after retry the
		// now-served up-to-date file lets the game open.
		assertEquals(str(R.string.str_enter_game), d.getButton(BUTTON_NEUTRAL).getText().toString());
		serveUpToDate();
		click(d, BUTTON_POSITIVE, R.string.str_check_retry);
		assertTrue(idleUntil(LauncherTest::gameOpened));

		// Removing the version file and the active network shows the network dialog, whose neutral
		// button quits the launcher.
		delete(new File(ROOT, CONF));
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		launch();
		d = dialog(R.string.str_network_tip);
		assertEquals(str(R.string.str_network_tip), status(act));
		click(d, BUTTON_NEUTRAL, R.string.quit);
		assertTrue(act.isFinishing());
	}

	@Test
	public void unreadableAnswerOffersRetryOrEnterGame() throws Exception {
		// An answer without the expected fields gives the "client not latest" dialog with retry
		// and enter-game buttons.
		serve(CONF, "garbage".getBytes(StandardCharsets.UTF_8));
		launch();
		AlertDialog d = dialog(R.string.str_client_not_lastest);
		assertEquals(str(R.string.str_updatetip), shadowOf(d).getTitle().toString());
		assertEquals(str(R.string.str_check_retry), d.getButton(BUTTON_POSITIVE).getText().toString());
		click(d, BUTTON_NEUTRAL, R.string.str_enter_game);
		assertTrue(idleUntil(LauncherTest::gameOpened));
	}

	@Test
	public void failedDownloadIsReportedAndOffersRetryOrNo() throws Exception {
		// Only the version file is served, so the download fails and the launcher posts a report
		// to /log.
		servePatch(null, 10);
		launch();
		AlertDialog d = dialog(R.string.str_download_patch_error);
		// The report body holds the patch URL with each slash written as \/, as in JSON text.
		assertEquals(Arrays.asList("/log"), server.postPaths);
		assertTrue(server.posts.get(0).contains(PATCH.replace("/", "\\/")));
		assertEquals(str(R.string.str_yes), d.getButton(BUTTON_POSITIVE).getText().toString());
		click(d, BUTTON_NEUTRAL, R.string.str_no);
		assertTrue(idleUntil(LauncherTest::gameOpened));
		assertEquals("1.0.2", prefs().getString(Api.CURRENTVERSION, null));

		// the download is tried again after the report, and that try can succeed
		byte[] z = zip("a/new.txt", "new");
		// The right size is announced but no file is served until the report arrives, so the first
		// try fails and only the try after the report can succeed.
		servePatch(null, z.length);
		// Runs when the server receives a POST, putting the patch in place just before the retry.
		server.onPost = () -> {
			try {
				serve("patch/p1.zip", z);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		};
		launch();
		assertTrue(idleUntil(() -> "1.0.3".equals(prefs().getString(Api.CURRENTVERSION, null))));
	}

	@Test
	public void patchThatCannotBeUnpackedOffersRetryOrNo() throws Exception {
		byte[] bad = "not a zip file".getBytes(StandardCharsets.UTF_8);
		servePatch(bad, bad.length);
		launch();
		AlertDialog d = dialog(R.string.str_unzip_error);
		assertEquals(str(R.string.str_unzip_tip), shadowOf(d).getTitle().toString());
		assertEquals(str(R.string.str_yes), d.getButton(BUTTON_POSITIVE).getText().toString());
		click(d, BUTTON_NEUTRAL, R.string.str_no);
		assertTrue(idleUntil(LauncherTest::gameOpened));
		assertEquals("1.0.2", prefs().getString(Api.CURRENTVERSION, null));

		// an entry leading out of the data folder is neither deleted nor written there
		File outside = new File(new File(dataDir()).getParentFile(), "outside.txt");
		// A file beside the data folder that a ../ entry would overwrite if unpacked.
		Files.write(outside.toPath(), "mine".getBytes(StandardCharsets.UTF_8));
		// Clearing the partial download and its stored byte count makes the next launch fetch the
		// new zip whole, instead of resuming after the bytes of the earlier non-zip file.
		delete(new File(Api.getUpdateDir(app())));
		prefs().edit().remove(PATCH).commit();
		byte[] z = zip("a/new.txt", "new", "../outside.txt", "patch");
		servePatch(z, z.length);
		// Without the reset, the earlier dialog with the same unzip message would satisfy dialog()
		// at once.
		ShadowAlertDialog.reset();
		launch();
		dialog(R.string.str_unzip_error);
		assertEquals("mine", new String(Files.readAllBytes(outside.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void dottedVersionsCompareNumberByNumber() throws Exception {
		// 0.9.10 is older than the app's 1.0.2, so the check starts from 1.0.2
		prefs().edit().putString(Api.CURRENTVERSION, "0.9.10").putLong(Api.CURRENT_VERSION_CODE, Configs.mVersionCode).commit();
		serveUpToDate();
		launch();
		assertTrue(idleUntil(LauncherTest::gameOpened));
		assertEquals("1.0.2", prefs().getString(Api.CURRENTVERSION, null));
		// 1.1.0 on the server is newer than 1.0.10
		byte[] z = zip("a/new.txt", "new");
		// Served under 1.0.10 because that is now the stored version; compared as text, 1.0.10
		// would sort below the app's 1.0.2 and the 1.0.2 file would be asked for instead.
		serve("update/3/12/1.0.10/NewVersion.conf", ("version=1.1.0;versioncode=102;" + PATCH + "#" + z.length).getBytes(StandardCharsets.UTF_8));
		serve("patch/p1.zip", z);
		// The stored code still matches the app's from above, so 1.0.10 is kept and compared with
		// 1.1.0 number by number, where 1 > 0 at the second place.
		prefs().edit().putString(Api.CURRENTVERSION, "1.0.10").commit();
		launch();
		assertTrue(idleUntil(() -> "1.1.0".equals(prefs().getString(Api.CURRENTVERSION, null))));
	}
}

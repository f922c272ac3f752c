package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.prirotor.hunter.update.FileUtil;

import org.junit.Before;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Shared by the tests: the update server stand-in on config.xml's port, serving target/server,
 * which each test starts empty; the engine stand-in's log; a way to wait on other threads.
 */
public abstract class AppTestBase {

	public static final String URL = "http://127.0.0.1:18080/";
	public static final File ROOT = new File("target/server");
	public static final File ENGINE_LOG = new File("target/engine.log");
	public static UpdateServer server;

	private long engineMark;

	@Before
	public void startServer() throws Exception {
		if (server == null) {
			server = new UpdateServer(18080, ROOT);
		}
		delete(ROOT);
		ROOT.mkdirs();
		server.posts.clear();
		server.postPaths.clear();
		server.ranges.clear();
		server.onPost = null;
		engineMark = ENGINE_LOG.length();
	}

	/** Idles the main looper until the condition holds, for 20 s at most. */
	public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/** What the engine stand-in was told since this test began. */
	public String engine() throws Exception {
		byte[] all = ENGINE_LOG.exists() ? Files.readAllBytes(ENGINE_LOG.toPath()) : new byte[0];
		return new String(all, (int) Math.min(engineMark, all.length), (int) Math.max(0, all.length - engineMark), StandardCharsets.UTF_8);
	}

	/** Puts a file on the server. */
	public static File serve(String path, byte[] data) throws Exception {
		File f = new File(ROOT, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		return f;
	}

	/** A zip of name, text, name, text… */
	public static byte[] zip(String... namesAndTexts) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(out);
		for (int i = 0; i < namesAndTexts.length; i += 2) {
			zos.putNextEntry(new ZipEntry(namesAndTexts[i]));
			zos.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
			zos.closeEntry();
		}
		zos.close();
		return out.toByteArray();
	}

	public static void delete(File f) {
		FileUtil.delFolder(f.getPath());
	}
}

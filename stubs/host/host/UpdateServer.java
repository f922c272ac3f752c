// Stand-in for the game's update and log server, which can't be had here: serves files under a
// root folder on 127.0.0.1 (with byte ranges) and keeps every POST body. Used by tests and the
// start, not packed into the app.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {

	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	public final List<String> posts = Collections.synchronizedList(new ArrayList<String>());
	public final List<String> postPaths = Collections.synchronizedList(new ArrayList<String>());
	public final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
	/** Run on each POST before it is answered. */
	public volatile Runnable onPost;

	private final HttpServer server;
	private final File root;

	public UpdateServer(int port, File root) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if ("POST".equals(ex.getRequestMethod())) {
				byte[] body = ex.getRequestBody().readAllBytes();
				synchronized (posts) {
					postPaths.add(path);
					posts.add(new String(body, StandardCharsets.UTF_8));
				}
				if (onPost != null) {
					onPost.run();
				}
				ex.sendResponseHeaders(200, -1);
				return;
			}
			String range = ex.getRequestHeaders().getFirst("Range");
			ranges.add(range);
			File file = new File(root, path);
			if (path.contains("..") || !file.isFile()) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			byte[] data = Files.readAllBytes(file.toPath());
			int from = 0;
			int to = data.length - 1;
			int status = 200;
			Matcher m = range == null ? null : RANGE.matcher(range.trim());
			if (m != null && m.matches()) {
				from = Integer.parseInt(m.group(1));
				if (m.group(2).length() > 0) {
					to = Math.min(to, Integer.parseInt(m.group(2)));
				}
				if (from > to) {
					ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
					ex.sendResponseHeaders(416, -1);
					return;
				}
				status = 206;
				ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
			}
			int length = to - from + 1;
			ex.sendResponseHeaders(status, length == 0 ? -1 : length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(data, from, length);
			}
		} finally {
			ex.close();
		}
	}
}

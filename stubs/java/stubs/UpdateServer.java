package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the update server, not part of the app: a small HTTP server on loopback that serves
 * the components in stubs/updates (one folder NAME_TIMESTAMP each) as version.php, list.php and
 * download.php, and one definition folder for the definition prefetch under /prefetch. The app
 * names fixed hosts, so runs reach it through Java's proxy settings (useAsProxy).
 */
public class UpdateServer {
	public static final File UPDATES = new File("stubs/updates");
	/** The newest launcher version that version.php announces. */
	public volatile int launcherVersion = 1;
	/** The definition folder that /prefetch serves: data/<type>/<version>. */
	public File definitions = new File(GyroDevice.COMPONENT, "wingstabi/1.2.3");
	private final HttpServer server;

	public UpdateServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public UpdateServer useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port());
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = new HashMap<String, String>();
		if (exchange.getRequestURI().getRawQuery() != null) {
			for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
				String[] parts = pair.split("=", 2);
				query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
			}
		}
		byte[] body = null;
		try {
			if (path.endsWith("/version.php")) {
				body = ("" + launcherVersion).getBytes();
			} else if (path.endsWith("/list.php")) {
				body = list(query.get("module")).getBytes();
			} else if (path.endsWith("/download.php")) {
				String file = query.get("file");
				File folder = new File(UPDATES, file.substring(file.indexOf('/') + 1).replace(".zip", ""));
				if (folder.isDirectory() && !file.contains("..")) {
					body = zip(folder);
				}
			} else if (path.startsWith("/prefetch") && !path.contains("..")) {
				File file = new File(definitions, path.substring("/prefetch".length()));
				body = file.isDirectory() ? listing(file).getBytes() : file.isFile() ? Files.readAllBytes(file.toPath()) : null;
			}
		} catch (Exception e) {
			body = null;
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	/** Without a module the newest version of each component, with one every version of it. */
	private String list(String module) {
		TreeMap<String, String> newest = new TreeMap<String, String>();
		StringBuilder versions = new StringBuilder();
		String[] names = UPDATES.list();
		Arrays.sort(names);
		for (String name : names) {
			String component = name.substring(0, name.lastIndexOf('_'));
			newest.put(component, name);
			if (component.equals(module)) {
				versions.append(name).append('\n');
			}
		}
		return module != null ? versions.toString() : String.join("\n", newest.values()) + "\n";
	}

	private String listing(File folder) throws Exception {
		StringBuilder text = new StringBuilder("INFO " + definitions.getParentFile().getName() + " " + definitions.getName() + "\n");
		File[] files = folder.listFiles();
		Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory()) {
				text.append("DIR ").append(file.getName()).append('\n');
			} else {
				StringBuilder md5 = new StringBuilder();
				for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
					md5.append(String.format("%02x", b));
				}
				text.append("FILE ").append(md5).append(' ').append(file.getName()).append('\n');
			}
		}
		return text.toString();
	}

	private static byte[] zip(File folder) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (File file : Files.walk(folder.toPath()).map(p -> p.toFile()).filter(File::isFile).sorted().toArray(File[]::new)) {
				zip.putNextEntry(new ZipEntry(folder.toPath().relativize(file.toPath()).toString()));
				zip.write(Files.readAllBytes(file.toPath()));
			}
		}
		return bytes.toByteArray();
	}
}

package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the update server, not part of the app: a small server on loopback that serves the
 * components in stubs/updates (one folder NAME_TIMESTAMP each) as version.php, list.php and
 * download.php, and one definition folder for the definition prefetch under /prefetch, over HTTP
 * (port) and over HTTPS with its own certificate for updates.example. The app names fixed https
 * hosts, so runs reach it through Java's proxy settings and a tunnel (useAsProxy).
 */
public class UpdateServer {
	public static final File UPDATES = new File("stubs/updates");
	/** The newest launcher version that version.php announces. */
	public volatile int launcherVersion = 1;
	/** The definition folder that /prefetch serves: data/<type>/<version>. */
	public File definitions = new File(GyroDevice.COMPONENT, "wingstabi/1.2.3");
	private final HttpServer server;
	private final HttpsServer secure;
	private final ServerSocket tunnel;
	private final SSLContext tls;

	public UpdateServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		tls = tls();
		secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		secure.setHttpsConfigurator(new HttpsConfigurator(tls));
		secure.createContext("/", this::handle);
		secure.start();
		tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		daemon(this::tunnel);
	}

	/** A key and certificate for the fixed hosts, made once with the JDK's keytool. */
	private static SSLContext tls() throws Exception {
		File store = new File("target/update-server.p12");
		if (!store.exists()) {
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "updates", "-keyalg", "RSA",
					"-dname", "CN=updates.example", "-ext", "SAN=dns:updates.example,dns:www.updates.example", "-validity", "3650",
					"-storetype", "PKCS12", "-storepass", "password", "-keystore", store.getPath()).inheritIO().start().waitFor();
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, "password".toCharArray());
		}
		KeyManagerFactory keyManager = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManager.init(keys, "password".toCharArray());
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(null, null);
		trusted.setCertificateEntry("updates", keys.getCertificate("updates"));
		TrustManagerFactory trustManager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManager.init(trusted);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManager.getKeyManagers(), trustManager.getTrustManagers(), null);
		return context;
	}

	/** Answers each CONNECT with a tunnel to the HTTPS server. */
	private void tunnel() {
		while (true) {
			try {
				Socket client = tunnel.accept();
				InputStream in = client.getInputStream();
				int matched = 0;
				// Only the request head up to the blank line is consumed; the host and port named
				// in it are never read.
				while (matched < 4) {
					int b = in.read();
					if (b < 0) {
						break;
					}
					matched = b == "\r\n\r\n".charAt(matched) ? matched + 1 : b == '\r' ? 1 : 0;
				}
				// Every connection gets 200 and a tunnel to the local HTTPS server, unlike a real
				// proxy, which connects to the host the CONNECT line names.
				client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
				Socket target = new Socket(InetAddress.getLoopbackAddress(), secure.getAddress().getPort());
				InputStream back = target.getInputStream();
				daemon(() -> copy(in, target));
				daemon(() -> copy(back, client));
			} catch (IOException e) {
				return;
			}
		}
	}

	private static void copy(InputStream from, Socket to) {
		try (Socket closed = to) {
			from.transferTo(to.getOutputStream());
		} catch (IOException e) {
		}
	}

	private static void daemon(Runnable task) {
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public UpdateServer useAsProxy() {
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "" + tunnel.getLocalPort());
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		return this;
	}

	public void stop() throws IOException {
		server.stop(0);
		secure.stop(0);
		tunnel.close();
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

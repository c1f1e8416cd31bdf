/*
 * Mirrors a tree of definition files from an HTTP location into a local directory.
 * downloadDefinition fetches a text index and walks its lines. INFO checks the device type and
 * version, DIR recurses into a subdirectory, and FILE downloads a file unless the local copy has
 * the same MD5. Each DIR and FILE target is first checked with isInsideDirectory, and download
 * reads the whole response into memory.
 */
package talnonix.mobilelauncher.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;

public class MessageDefinitionHelper {
	
	/**
	 * Downloads the definition files listed at the given url into path,
	 * skipping files whose local MD5 hash already matches.
	 *
	 * @param url
	 * @param path
	 * @param dtype device type
	 * @param dversion device version
	 */
	public static void downloadDefinition(String url, String path, String dtype, String dversion) throws Exception {
		try {
			// The index is decoded with the platform default charset.
			String list = new String(download(url));
			BufferedReader reader = new BufferedReader(new StringReader(list));
			String line;
			while ((line = reader.readLine()) != null) {
				// With dtype "X" and dversion "2", only "INFO X 2" lets the index continue. Any
				// other INFO line ends processing of this index, and files written before it stay
				// on disk.
				if (line.startsWith("INFO ") && !line.substring(5).equals(dtype + " " + dversion)) {
					return;
				}
				if (line.startsWith("DIR ")) {
					String dir = line.substring(4);
					// Entries whose canonical path would leave path, such as "../x", are skipped.
					if (!isInsideDirectory(path, dir)) {
						continue;
					}

					// The nested index is processed with the same dtype and dversion, so its INFO
					// line, if present, must match as well.
					downloadDefinition(url + "/" + dir, path + "/" + dir, dtype, dversion);
				}
				if (line.startsWith("FILE ")) {
					// A FILE line has the form "FILE <md5> <name>". A name containing spaces is
					// cut at the first space.
					String[] parts = line.substring(5).split(" ");
					String filename = parts[1];
					if (!isInsideDirectory(path, filename)) {
						continue;
					}
					boolean download = true;

					if (FileUtil.exists(path + "/" + filename)) {
						// Both hashes are compared in lower case because fileToMD5 returns upper
						// case.
						String md5hash = parts[0].toLowerCase();
						String localhash = FileUtil.fileToMD5(path + "/" + filename).toLowerCase();
						if (localhash.equals(md5hash)) {
							download = false;
						}
					}

					if (download) {
						byte[] buffer = download(url + "/" + filename);
						File file = new File(path + "/" + filename);
						File dir = new File(file.getParent());
						dir.mkdirs();
						FileUtil.writeToFile(file.getAbsolutePath(), buffer);
					}
				}
			}
		} catch (Exception e) {
			// Exceptions are printed and swallowed, and the rest of this index is skipped. A
			// failure inside a nested call is caught there, so the parent index continues.
			e.printStackTrace();
		}
	}

	private static boolean isInsideDirectory(String base, String child) throws IOException {
		// Canonical paths resolve ".." and symbolic links. The trailing separator keeps "/a/bc"
		// from counting as inside "/a/b".
		String basePath = new File(base + "/").getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return new File(base + "/" + child).getCanonicalPath().startsWith(basePath);
	}

	public static byte[] download(String url) throws IOException {
		return download(new URL(url), null, null);
	}

	public static byte[] download(URL url, final String username, final String password) throws IOException {
		HttpURLConnection conn;

		conn = (HttpURLConnection) url.openConnection();

		// The connect timeout is 1000 ms; no read timeout is set.
		conn.setConnectTimeout(1000);
		conn.setDoOutput(true);

		conn.setRequestMethod("GET");
		conn.setUseCaches(false);

		if (username != null && !username.equals("")) {
			// Authenticator.setDefault is process-wide, so these credentials also answer
			// authentication requests from later connections.
			Authenticator.setDefault(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(username, password.toCharArray());
				}
			});

		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		byte[] buf = new byte[1024];

		while (true) {
			int rd = conn.getInputStream().read(buf);
			if (rd == -1) {
				break;
			}
			out.write(buf, 0, rd);
		}
		out.flush();

		return out.toByteArray();
	}

}

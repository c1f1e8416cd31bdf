/*
 * Checks that connecting with the development prefetch enabled fetches device definition files
 * from the UpdateServer stub. The test makes one local file differ, deletes another and back-dates
 * a third, then connects. The changed and missing files must then match the server's copies, and
 * the unchanged one must keep its old time, showing it was not rewritten.
 */
package talnonix.mobilelauncher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import stubs.GyroDevice;
import stubs.UpdateServer;

public class PrefetchTest extends AppTest {
	@Test
	public void connectDownloadsTheDefinitionFilesThatDiffer() throws Exception {
		device();
		server = new UpdateServer();
		File local = new File(dataDir, "wingstabi/1.2.3");
		Files.write(new File(local, "strings_en.xml").toPath(), "<strings/>".getBytes());
		new File(local, "images/mount1.png").delete();
		// Moving the time 100 seconds back gives a value that any rewrite would replace with the
		// current time.
		long untouched = new File(local, "messages.xml").lastModified() - 100000;
		new File(local, "messages.xml").setLastModified(untouched);
		// The marker file enables the development settings that the prefetch uses.
		new File(dataDir, "development.enable").createNewFile();
		// The server address has no scheme; it is host, port and path.
		prefs().edit().putBoolean("DEV_MESSAGE_PREFETCH_ENABLE", true).putString("DEV_MESSAGE_PREFETCH_SERVER", "127.0.0.1:" + server.port() + "/prefetch").commit();

		connected();
		File served = new File(GyroDevice.COMPONENT, "wingstabi/1.2.3");
		for (String name : new String[] { "strings_en.xml", "images/mount1.png" }) {
			assertArrayEquals(name, Files.readAllBytes(new File(served, name).toPath()), Files.readAllBytes(new File(local, name).toPath()));
		}
		assertEquals(untouched, new File(local, "messages.xml").lastModified());
	}
}

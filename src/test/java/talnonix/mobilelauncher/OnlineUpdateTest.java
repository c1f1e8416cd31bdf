package talnonix.mobilelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.GyroDevice;
import stubs.UpdateServer;

/**
 * Runs OnlineUpdateActivity against the UpdateServer stub. One run installs the single component
 * the server offers and records it in components.ini and history.info under dataDir. A second run
 * then finds nothing to do, and a connect afterwards succeeds with the installed files. The other
 * tests make the server report a newer launcher, or stop it, and check the message shown.
 */
public class OnlineUpdateTest extends AppTest {
	@Test
	public void theUpdateInstallsTheNewComponentsAndTheDeviceFindsThem() throws Exception {
		server = new UpdateServer().useAsProxy();
		start();
		OnlineUpdateActivity update = onlineUpdate();
		// The found-updates label shows a count once the search is done, and the start button is
		// pressed only then.
		waitFor(() -> text(update, R.id.lblUpdatesFound).equals("1"));
		update.findViewById(R.id.btnStartUpdate).performClick();
		waitFor(() -> text(update, R.id.lblCurrentAction).equals("1 updates installed."));
		// Both files tie the component name to the server's timestamp, one joined with = and the
		// other with _.
		assertEquals("wingstabi=202612010000\n", read("components.ini"));
		assertEquals("wingstabi_202612010000\n", read("history.info"));
		assertTrue(new File(dataDir, "wingstabi/1.2.3/messages.xml").exists());

		OnlineUpdateActivity again = onlineUpdate();
		// With the timestamp recorded, the same server offers nothing and the start button stays
		// disabled.
		waitFor(() -> text(again, R.id.lblUpdatesFound).equals("No updates"));
		assertFalse(again.findViewById(R.id.btnStartUpdate).isEnabled());

		// The stub is bonded and its address saved as the chosen device, so connected() must
		// succeed using the files just installed.
		new GyroDevice().bond();
		prefs().edit().putString("BTDEVICE", GyroDevice.ADDRESS).commit();
		connected();
	}

	@Test
	public void aNewerLauncherAsksForTheAppUpdate() throws Exception {
		server = new UpdateServer().useAsProxy();
		server.launcherVersion = 2;
		start();
		OnlineUpdateActivity update = onlineUpdate();
		waitFor(() -> text(update, R.id.lblCurrentAction).equals("A newer app version is available. Please update the app first."));
	}

	@Test
	public void noServerShowsTheSearchError() throws Exception {
		server = new UpdateServer().useAsProxy();
		// Stopping the server before the activity starts makes the search fail.
		server.stop();
		start();
		OnlineUpdateActivity update = onlineUpdate();
		waitFor(() -> text(update, R.id.lblCurrentAction).equals("The update server cannot be reached."));
	}

	private OnlineUpdateActivity onlineUpdate() {
		// The data directory is passed with a trailing slash.
		Intent intent = new Intent().putExtra("data_dir", dataDir.getAbsolutePath() + "/");
		return Robolectric.buildActivity(OnlineUpdateActivity.class, intent).setup().get();
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(dataDir, name).toPath()));
	}
}

/*
 * Covers the connect icon on the main screen. A working connection shows the device and firmware
 * texts and the menu buttons. Each failure shows a toast with its own reason and falls back to
 * Connect, and missing definitions start the online update. Three ways of disconnecting all return
 * to the first state.
 */
package talnonix.mobilelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.GyroDevice;

public class ConnectTest extends AppTest {
	@Test
	public void connectShowsTheVersionsAndTheMenuButtons() throws Exception {
		device();
		MainActivity main = connected();
		List<String> shown = texts(main.getWindow().getDecorView());
		assertTrue(shown.toString(), shown.contains("WINGSTABI 9"));
		assertTrue(shown.contains("Classic 1.2.3"));
		assertTrue(shown.contains("01.12.2026, 10:30"));
		for (String button : new String[] { "Configuration", "Safe mode", "Half mode", "Full mode", "Torque mode", "Live status" }) {
			assertTrue(button, shown.contains(button));
		}
		// The Connect label is gone while connected.
		assertFalse(shown.contains("Connect"));
	}

	@Test
	public void connectWithoutAChosenDeviceShowsItsError() {
		// Without device(), no BTDEVICE address is saved.
		start();
		connectFails("No device chosen.");
	}

	@Test
	public void connectWithBluetoothOffShowsItsError() throws Exception {
		device();
		// Switching the shadow adapter off makes the connection fail before any device lookup.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		connectFails("Bluetooth is switched off.");
	}

	@Test
	public void connectToADeviceThatIsNotBondedShowsItsError() throws Exception {
		device();
		// An empty bonded set means the saved address matches no device, and the error names that
		// address.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<BluetoothDevice>());
		connectFails("Device " + GyroDevice.ADDRESS + " is not available.");
	}

	/**
	 * The toast text is the common prefix, a blank line, then the specific reason.
	 */
	private void connectFails(String error) {
		MainActivity main = start();
		touch(main.findViewById(R.id.connect_icon));
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Error while connecting.\n\n" + error, ShadowToast.getTextOfLatestToast());
		waitFor(() -> texts(main.getWindow().getDecorView()).contains("Connect"));
	}

	@Test
	public void missingDefinitionsOpenTheOnlineUpdateWithItsHint() throws Exception {
		// Bonded and saved, but with no definitions installed in the data folder.
		new GyroDevice().bond();
		prefs().edit().putString("BTDEVICE", GyroDevice.ADDRESS).commit();
		MainActivity main = start();
		touch(main.findViewById(R.id.connect_icon));
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent update = shadowOf(main).getNextStartedActivity();
		assertEquals(OnlineUpdateActivity.class.getName(), update.getComponent().getClassName());
		// The reason extra tells the update screen which hint to show.
		assertEquals("ONLINEUPDATE_HINT_WINGSTABI", update.getStringExtra("reason"));
		waitFor(() -> texts(main.getWindow().getDecorView()).contains("Connect"));
	}

	@Test
	public void disconnectReturnsToTheFirstState() throws Exception {
		device();
		MainActivity main = connected();
		touch(main.findViewById(R.id.connect_icon));
		waitFor(() -> texts(main.getWindow().getDecorView()).contains("Connect"));
		List<String> shown = texts(main.getWindow().getDecorView());
		assertFalse(shown.contains("Live status"));
		assertFalse(shown.contains("WINGSTABI 9"));
		assertFalse(WingstabiDevice.getInstance().isConnected());

		// Disconnecting is tried three ways in a row: the icon, the back key and the menu item.
		connectedAgain(main);
		main.onBackPressed();
		waitFor(() -> texts(main.getWindow().getDecorView()).contains("Connect"));
		// Back while connected disconnects instead of closing the screen.
		assertFalse(main.isFinishing());

		connectedAgain(main);
		shadowOf(main).clickMenuItem(R.id.disconnect);
		waitFor(() -> texts(main.getWindow().getDecorView()).contains("Connect"));
	}

	private void connectedAgain(MainActivity main) {
		touch(main.findViewById(R.id.connect_icon));
		waitFor(() -> texts(main.getWindow().getDecorView()).contains("Live status"));
	}
}

/*
 * Checks that a GyroDevice in bootloader mode makes the main screen offer a firmware update
 * instead of the menu. It also checks that restarting returns to the Connect state with the device
 * out of bootloader mode.
 */
package talnonix.mobilelauncher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import stubs.GyroDevice;

public class BootloaderTest extends AppTest {
	@Test
	public void aDeviceInBootloaderModeGetsFirmwareUpdateAndRestart() throws Exception {
		GyroDevice device = device();
		// Set before connecting, so the first contact already finds the device in bootloader mode.
		device.bootloader = true;
		MainActivity main = start();
		touch(main.findViewById(R.id.connect_icon));
		waitFor(() -> findText(main.getWindow().getDecorView(), "Restart application") != null);
		List<String> shown = texts(main.getWindow().getDecorView());
		assertTrue(shown.contains("Firmware update"));
		assertTrue(shown.contains("WINGSTABI 9"));
		assertFalse(shown.contains("Live status"));

		findText(main.getWindow().getDecorView(), "Restart application").performClick();
		waitFor(() -> texts(main.getWindow().getDecorView()).contains("Connect"));
		waitFor(() -> !device.bootloader);
		assertFalse(texts(main.getWindow().getDecorView()).contains("Firmware update"));
	}
}

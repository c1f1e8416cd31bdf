/*
 * Walks from the connected main screen to the Calibration page and presses its three calibration
 * buttons. The first sends the calibration, shows a toast and opens the main status page. The
 * second also closes the page, and the third closes every page up to the configuration page, after
 * which the stub reports no error bits.
 */
package talnonix.mobilelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.GyroDevice;

public class SendMessageButtonTest extends AppTest {
	@Test
	public void aButtonSendsItsMessageAndRunsItsPostActions() throws Exception {
		GyroDevice device = device();
		DialogManagerActivity config = openPage(connected(), "Configuration");
		DialogManagerActivity calibration = openPage(config, "Calibration");
		findText(calibration.getWindow().getDecorView(), "Calibrate gyro").performClick();
		// peek leaves the intent in place for the getNextStartedActivity call below.
		waitFor(() -> shadowOf(calibration).peekNextStartedActivity() != null);
		// The stub clears its gyro calibration error bit once it gets the calibration.
		assertEquals(0, device.errorBits & GyroDevice.GYROCALIB_ERROR);
		assertEquals("Gyro calibrated.", ShadowToast.getTextOfLatestToast());
		Intent shown = shadowOf(calibration).getNextStartedActivity();
		assertEquals("MAIN_STATUS", shown.getStringExtra("menuname"));

		findText(calibration.getWindow().getDecorView(), "Calibrate and close").performClick();
		waitFor(() -> calibration.isFinishing());

		DialogManagerActivity again = openPage(config, "Calibration");
		findText(again.getWindow().getDecorView(), "Calibrate and close all").performClick();
		// "Calibrate and close all" must finish both the Calibration page and the Configuration
		// page that opened it.
		waitFor(() -> again.isFinishing() && config.isFinishing());
		assertTrue(device.errorBits == 0);
	}
}

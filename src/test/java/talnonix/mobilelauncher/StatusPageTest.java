/*
 * Checks the Live status page against the GyroDevice stub. Its values change over time, and its
 * icons restart the device or send it to bootloader mode after confirmation. The error log page
 * shows the stub's counters and erases them. Icons are picked by their position among the page's
 * ImageViews, so the tests depend on the layout order.
 */
package talnonix.mobilelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.GyroDevice;

public class StatusPageTest extends AppTest {
	@Test
	public void theStatusPageFollowsTheDevice() throws Exception {
		device();
		DialogManagerActivity page = openPage(connected(), "Live status");
		View root = page.getWindow().getDecorView();
		// Both texts appear only after the first answer from the device has been drawn.
		waitFor(() -> findText(root, "Gyro not calibrated") != null && findText(root, "Temperature") != null);
		String first = texts(root).toString();
		// Waiting for a change in the shown text shows that the page keeps updating from the
		// device rather than drawing once.
		waitFor(() -> !texts(root).toString().equals(first));
		List<String> shown = texts(root);
		assertFalse(shown.contains("Ready"));
		// Exact values vary, so patterns are used: a temperature of 20 to 24 degrees, a voltage
		// starting with 5 and a decimal point, and one of four mode names.
		assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.matches("2[0-4]°")));
		assertTrue(shown.stream().anyMatch(t -> t.matches("5\\.\\d+V")));
		assertTrue(shown.stream().anyMatch(t -> t.matches("(Safe|Half|Full|Torque) mode")));
	}

	@Test
	public void restartAndBootloaderIconsSendTheirCommand() throws Exception {
		GyroDevice device = device();
		MainActivity main = connected();
		DialogManagerActivity page = openPage(main, "Live status");
		// The sixth image on the page sends the device to bootloader mode, and it asks first.
		all(page.getWindow().getDecorView(), ImageView.class).get(5).performClick();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Entering bootloader mode ends the session: the main screen offers Connect again and the
		// status page closes.
		waitFor(() -> device.bootloader && texts(main.getWindow().getDecorView()).contains("Connect"));
		assertTrue(page.isFinishing());

		// The flag is cleared by hand so that the stub runs its normal application again.
		device.bootloader = false;
		DialogManagerActivity status = openPage(connected(), "Live status");
		// The fifth image restarts the device, also after a confirmation.
		all(status.getWindow().getDecorView(), ImageView.class).get(4).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> device.restarts == 1);
	}

	@Test
	public void theErrorLogShowsAndErasesTheCounters() throws Exception {
		GyroDevice device = device();
		DialogManagerActivity status = openPage(connected(), "Live status");
		// The fourth image opens the error log as a new page, taken from the intent the status
		// page started.
		all(status.getWindow().getDecorView(), ImageView.class).get(3).performClick();
		DialogManagerActivity log = openPage(status);
		View root = log.getWindow().getDecorView();
		// The stub's counters, shown as text.
		waitFor(() -> texts(root).containsAll(List.of("2", "1", "5")));
		findText(root, "Erase error log").performClick();
		// Erasing reaches the stub straight away, but the page refreshes later, so the test waits
		// for the shown values to change.
		assertEquals(0, device.errorLog.getLongValue("rcinput_count"));
		waitFor(() -> !texts(root).contains("5"));
		assertTrue(texts(root).contains("0"));
	}
}

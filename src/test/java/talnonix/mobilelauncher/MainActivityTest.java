/*
 * Checks the main screen at start: the labels and buttons shown before any connection, the saved
 * device preselected in the device list, and the one-time launch of the online update on a first
 * start.
 */
package talnonix.mobilelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Spinner;

import org.junit.Test;

import stubs.GyroDevice;

public class MainActivityTest extends AppTest {
	@Test
	public void startShowsLabelsButtonsAndTheSavedDeviceSelected() throws Exception {
		device();
		MainActivity main = start();
		java.util.List<String> shown = texts(main.getWindow().getDecorView());
		assertTrue(shown.toString(), shown.contains("Info"));
		assertTrue(shown.contains("Device:"));
		assertTrue(shown.contains("Connect"));
		assertTrue(shown.contains("Online update"));
		assertTrue(shown.contains("Settings"));
		// The hardware label is not shown before a connection.
		assertFalse(shown.contains("Hardware:"));
		// The device list is found by position, as the third child of the root layout, so a change
		// to the layout order breaks this lookup.
		Spinner devices = (Spinner) ((android.view.ViewGroup) main.findViewById(R.id.rootLayout)).getChildAt(2);
		// List entries read as the name followed by the address in parentheses.
		assertEquals(GyroDevice.NAME + " (" + GyroDevice.ADDRESS + ")", devices.getSelectedItem());
	}

	@Test
	public void firstStartOpensTheOnlineUpdateOnce() {
		// False marks a first start. The second start below opens nothing, so the first start must
		// also have recorded that the update was done.
		prefs().edit().putBoolean("INITIAL_UPDATE_DONE", false).commit();
		Intent update = shadowOf(start()).getNextStartedActivity();
		assertEquals(OnlineUpdateActivity.class.getName(), update.getComponent().getClassName());
		// The online update needs the data directory passed as an extra.
		assertNotNull(update.getStringExtra("data_dir"));
		assertEquals(null, shadowOf(start()).getNextStartedActivity());
	}
}

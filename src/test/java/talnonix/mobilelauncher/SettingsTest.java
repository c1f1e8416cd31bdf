/*
 * Checks SettingsActivity: each checkbox writes a boolean preference named like its view id, a new
 * instance reads the stored values back, and MainActivity applies them at start and exit. The
 * developer part stays hidden unless development.enable exists in dataDir. The Bluetooth test sets
 * the preferences before building MainActivity, so its start turns Bluetooth on and connects, and
 * its destruction turns Bluetooth off.
 */
package talnonix.mobilelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SettingsTest extends AppTest {
	@Test
	public void aTickedBoxIsStoredAndReadBack() {
		MainActivity main = start();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Without development.enable, the developer settings are hidden.
		assertEquals(View.GONE, settings.findViewById(R.id.developmentSettings).getVisibility());
		((CheckBox) settings.findViewById(R.id.SCREEN_ALWAYS_ON)).performClick();
		assertTrue(prefs().getBoolean("SCREEN_ALWAYS_ON", false));

		SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertTrue(((CheckBox) again.findViewById(R.id.SCREEN_ALWAYS_ON)).isChecked());
		// A box that was never ticked reads back as unchecked.
		assertFalse(((CheckBox) again.findViewById(R.id.AUTO_CONNECT)).isChecked());
		// A new main activity reads the stored setting and keeps the screen on.
		MainActivity restarted = start();
		assertTrue((restarted.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}

	@Test
	public void bluetoothAndConnectSettingsActAtStartAndExit() throws Exception {
		device();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Bluetooth is off before the start, so it can only be turned on by AUTO_ENABLE_BT.
		adapter.disable();
		prefs().edit().putBoolean("AUTO_ENABLE_BT", true).putBoolean("AUTO_CONNECT", true).putBoolean("AUTO_DISABLE_BT", true).commit();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(adapter.isEnabled());
		waitFor(() -> findText(main.get().getWindow().getDecorView(), "Live status") != null);
		// Pausing, stopping and destroying in that order walks the activity through leaving the
		// app, and AUTO_DISABLE_BT then turns the adapter off.
		main.pause().stop().destroy();
		assertFalse(adapter.isEnabled());
	}

	@Test
	public void theDeveloperPartShowsOnlyWithDevelopmentEnable() throws Exception {
		// The directory may not exist yet, and createNewFile throws without it.
		dataDir.mkdirs();
		new File(dataDir, "development.enable").createNewFile();
		start();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.developmentSettings).getVisibility());
		((CheckBox) settings.findViewById(R.id.DEV_MESSAGE_PREFETCH_ENABLE)).performClick();
		((EditText) settings.findViewById(R.id.DEV_MESSAGE_PREFETCH_SERVER)).setText("127.0.0.1:8080/prefetch");
		assertTrue(prefs().getBoolean("DEV_MESSAGE_PREFETCH_ENABLE", false));
		assertEquals("127.0.0.1:8080/prefetch", prefs().getString("DEV_MESSAGE_PREFETCH_SERVER", ""));
	}
}

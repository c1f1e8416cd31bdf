/*
 * Drives the configuration pages opened from a connected main screen. It checks which items show
 * and how edits reach the device values through spinners, check boxes, text fields and the number
 * picker. It also checks that saving writes the values into the GyroDevice. Values are read back
 * through WingstabiDevice, with waitFor where a change arrives later.
 */
package talnonix.mobilelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.GyroDevice;

public class ConfigurationPageTest extends AppTest {
	@Test
	public void aPageShowsItsItemsNestedMenusAndVisibilityRules() throws Exception {
		device();
		Path menus = new File(dataDir, "wingstabi/1.2.3/menustructure.xml").toPath();
		// The menu definition is edited on disk before connecting: one visibility rule gains an OR
		// over system.ORIENTATION, and one icon reference becomes no_such_icon. The page must
		// still show its items.
		Files.writeString(menus, Files.readString(menus).replace("== 1\"", "== 1 OR system.ORIENTATION == 1\"").replace("main_livedata\" size", "no_such_icon\" size"));
		DialogManagerActivity page = openPage(connected(), "Configuration");
		List<String> shown = texts(page.getWindow().getDecorView());
		for (String text : new String[] { "System", "Mounting", "Flat", "Servo frequency (Hz)", "50", "Second aileron", "Calibration" }) {
			assertTrue(text + " in " + shown, shown.contains(text));
		}
		// Hidden by its rule while the second aileron is off; the test below shows it appearing
		// once the check box is ticked.
		assertFalse(shown.contains("Reverse second aileron"));

		DialogManagerActivity nested = openPage(page, "Calibration");
		assertTrue(texts(nested.getWindow().getDecorView()).contains("Calibrate gyro"));
	}

	@Test
	public void editingValuesChangesTheDeviceValuesAndTheRules() throws Exception {
		device();
		DialogManagerActivity page = openPage(connected(), "Configuration");
		View root = page.getWindow().getDecorView();

		// Widgets are picked by their order among the shown views of their type, so reordering the
		// page breaks these indexes.
		Spinner mount = all(root, Spinner.class).get(0);
		mount.setSelection(2);
		waitFor(() -> value("system.mount") == 2);
		ImageView image = all(root, ImageView.class).get(3);
		waitFor(() -> image.getDrawable() instanceof BitmapDrawable);

		CheckBox aileron2 = all(root, CheckBox.class).get(0);
		// The click writes the value at once, so it is asserted without waiting; the row driven by
		// the rule appears later.
		aileron2.performClick();
		assertEquals(1, value("system.aileron2_enable"));
		waitFor(() -> findText(root, "Reverse second aileron") != null);

		EditText frequency = all(root, EditText.class).get(0);
		frequency.requestFocus();
		frequency.setText("400");
		// The text is stored only when the field loses focus, and the device value becomes 333,
		// not the typed 400.
		aileron2.requestFocus();
		frequency.clearFocus();
		assertEquals(333, value("system.servo_frequency"));
	}

	@Test
	public void theNumberPickerKeepsToTheLimitsSignAndDefault() throws Exception {
		device();
		DialogManagerActivity page = openPage(connected(), "Safe mode");
		View root = page.getWindow().getDecorView();
		List<ImageView> hints = all(root, ImageView.class);
		// Hint 4 opens the picker for mode1.center.
		hints.get(4).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		List<String> shown = texts(picker.getWindow().getDecorView());
		assertTrue(shown.toString(), shown.contains("Minimum: -500"));
		assertTrue(shown.contains("Maximum: 500"));
		assertTrue(shown.contains("Default: 0"));

		press(picker, R.id.btn100plus);
		press(picker, R.id.btn100plus);
		press(picker, R.id.btnSign);
		assertEquals("-", ((TextView) picker.findViewById(R.id.btnSign)).getText().toString());
		// Trace: two +100 presses give 200 and the sign makes it -200. Four more presses would
		// reach -600, but the hundreds digit stops at 5, the 500 limit, and +10 then leaves the
		// tens at 0.
		for (int i = 0; i < 4; i++) {
			press(picker, R.id.btn100plus);
		}
		assertEquals("5", ((TextView) picker.findViewById(R.id.tv100)).getText().toString());
		press(picker, R.id.btn10plus);
		assertEquals("0", ((TextView) picker.findViewById(R.id.tv10)).getText().toString());
		// No thousands digit is offered for limits of -500 to 500.
		assertEquals(View.GONE, picker.findViewById(R.id.tv1000).getVisibility());
		press(picker, R.id.okbutton);
		// The page field shows -500 while the device value reads -1000.
		assertEquals(-1000, value("mode1.center"));
		assertEquals("-500", ((EditText) all(root, EditText.class).get(1)).getText().toString());

		hints.get(4).performClick();
		picker = ShadowDialog.getLatestDialog();
		press(picker, R.id.btnResetDefault);
		press(picker, R.id.okbutton);
		assertEquals(0, value("mode1.center"));

		((EditText) all(root, EditText.class).get(1)).setText("-");
		// A lone minus sign in the field opens the picker at 0.
		hints.get(4).performClick();
		assertEquals("0", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv100)).getText().toString());
	}

	@Test
	public void saveSendsTheConfigurationToTheDevice() throws Exception {
		GyroDevice device = device();
		DialogManagerActivity page = openPage(connected(), "Safe mode");
		View root = page.getWindow().getDecorView();
		EditText gain = all(root, EditText.class).get(0);
		gain.setText("77");
		touch(page.findViewById(R.id.header_save));
		waitFor(() -> "Configuration saved.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(77, device.modes[1].getLongValue("settings.gain"));
		assertEquals(0, device.system.getLongValue("is_default"));
	}

	/**
	 * Sends only ACTION_DOWN; the checks after each press depend on the picker buttons acting on
	 * that event.
	 */
	private static void press(Dialog dialog, int id) {
		dialog.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}
}

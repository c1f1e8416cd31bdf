/*
 * Checks the main activity's options menu and the activities it leads to. The menu is built on a
 * RoboMenu by calling onCreateOptionsMenu and then onPrepareOptionsMenu by hand. Prepare is called
 * again after connecting, so the items reflect the new state. Other tests click menu items through
 * the Robolectric shadow and build the started activity from its intent.
 */
package talnonix.mobilelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

public class MenuTest extends AppTest {
	@Test
	public void optionsMenuFollowsTheConnection() throws Exception {
		device();
		MainActivity main = start();
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		// Before connecting, only connect is visible; save and export are disabled and the online
		// update is enabled.
		assertTrue(menu.findItem(R.id.connect).isVisible());
		assertFalse(menu.findItem(R.id.disconnect).isVisible());
		assertFalse(menu.findItem(R.id.save).isEnabled());
		assertFalse(menu.findItem(R.id.exportconfig).isEnabled());
		assertTrue(menu.findItem(R.id.onlineupdate).isEnabled());

		touch(main.findViewById(R.id.connect_icon));
		// The Live status entry appearing marks that the connection is up.
		waitFor(() -> findText(main.getWindow().getDecorView(), "Live status") != null);
		main.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.connect).isVisible());
		assertTrue(menu.findItem(R.id.disconnect).isVisible());
		assertTrue(menu.findItem(R.id.save).isEnabled());
		assertTrue(menu.findItem(R.id.importconfig).isEnabled());
		// While connected, the online update is disabled.
		assertFalse(menu.findItem(R.id.onlineupdate).isEnabled());
	}

	@Test
	public void aboutShowsTheVersion() {
		MainActivity main = start();
		shadowOf(main).clickMenuItem(R.id.about);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		// The about dialog's title carries the app name and version.
		assertEquals("Mobile Launcher 2.2", shadowOf(about).getTitle().toString());
	}

	@Test
	public void sendCommandShowsTheDevicesReply() throws Exception {
		device();
		MainActivity main = connected();
		shadowOf(main).clickMenuItem(R.id.selectbt);
		Intent intent = shadowOf(main).getNextStartedActivity();
		// Robolectric does not start activities itself, so SendBluetoothCommandActivity is built
		// from the recorded intent.
		SendBluetoothCommandActivity send = Robolectric.buildActivity(SendBluetoothCommandActivity.class, intent).setup().get();
		((EditText) send.findViewById(R.id.commandId)).setText("4");
		send.findViewById(R.id.btnSendCommand).performClick();
		TextView result = (TextView) send.findViewById(R.id.commandResult);
		// The reply arrives asynchronously, so the test waits until the result field has text.
		waitFor(() -> result.getText().length() > 0);
		// The result starts with the command id and a colon, followed by the reply bytes in
		// two-digit hex joined by dots.
		assertTrue(result.getText().toString(), result.getText().toString().startsWith("4: 03.01.00.01.02.03.00.ea.07.0c.01.0a.1e"));
	}
}

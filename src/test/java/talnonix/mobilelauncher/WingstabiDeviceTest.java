/*
 * Checks WingstabiDevice, the singleton that holds the connected gyro's values. Values are
 * addressed by names made of a prefix and a variable, modes carry their own defaults and limits,
 * and a change notifies the listeners. A second test shows that after a failed connect the
 * singleton can still connect.
 */
package talnonix.mobilelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.GyroDevice;

import talnonix.mobilelauncher.communication.exception.BluetoothDisabledException;
import talnonix.mobilelauncher.communication.factory.exception.MessageNotFoundException;

public class WingstabiDeviceTest extends AppTest {
	@Test
	public void prefixesMapToTheirMessagesAndModesToTheirDefaults() throws Exception {
		device();
		connected();
		WingstabiDevice device = WingstabiDevice.getInstance();
		// Names take the form prefix.variable, and mode1 to mode4 pick a mode whose gain and
		// heading hold values differ.
		assertEquals(3, device.getLongValue("device.device"));
		assertEquals(50, device.getLongValue("system.servo_frequency"));
		assertEquals(40, device.getLongValue("mode2.gain"));
		assertEquals(80, device.getLongValue("mode4.gain"));
		assertEquals(20, device.getDefaultLongValue("mode1.gain"));
		assertEquals(1, device.getDefaultLongValue("mode3.heading_hold"));
		assertEquals(0, device.getDefaultLongValue("mode2.heading_hold"));
		assertEquals(50, device.getDefaultLongValue("system.servo_frequency"));
		assertEquals(-1000, device.getLongValueMinimum("mode1.center"));
		assertEquals("firmware_ws_9.upd", device.getUpdateFileName());
		assertEquals("wingstabi", device.getFirmwareType());
		assertEquals("001A2B3C", device.getHardwareSerial());
		try {
			// "mode" without a number matches no prefix, and the exception names the prefix
			// failure along with the full name.
			device.getLongValue("mode.gain");
			fail();
		} catch (MessageNotFoundException e) {
			assertEquals("variable prefix not found (mode.gain)", e.getMessageName());
		}

		AtomicInteger changes = new AtomicInteger();
		device.addListener(state -> changes.addAndGet(state == WingstabiDevice.Listener.CONFIG_VALUE_CHANGED ? 1 : 0));
		// Setting the value it already has sends no change event. Only the change to 41 counts, so
		// the total is 1.
		device.setLongValue("mode2.gain", 40);
		device.setLongValue("mode2.gain", 41);
		assertEquals(1, changes.get());
		assertEquals(41, device.getLongValue("mode2.gain"));
	}

	@Test
	public void aConnectAfterAFailedLinkOpensANewOne() throws Exception {
		device();
		WingstabiDevice device = WingstabiDevice.getInstance();
		// With Bluetooth off, the connect throws before any link exists.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		try {
			device.connect(RuntimeEnvironment.getApplication(), GyroDevice.ADDRESS);
			fail();
		} catch (BluetoothDisabledException e) {
		}
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// The second connect must open a new link rather than stay on the failed attempt.
		device.connect(RuntimeEnvironment.getApplication(), GyroDevice.ADDRESS);
		assertTrue(device.isConnected());
	}
}

/*
 * Checks ConnectionBT's framing over a Robolectric Bluetooth socket, and its refusals. A frame is
 * the message id, a two-byte length with the low byte first, the payload, and a one-byte
 * IButtonCRC over all earlier bytes. The test reads the sent frame from the socket's output sink
 * and feeds reply frames through its input feeder. The setup turns Bluetooth on and bonds one
 * address, so open succeeds only for that address.
 */
package talnonix.mobilelauncher.communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import talnonix.mobilelauncher.communication.exception.BluetoothDeviceNotAvailableException;
import talnonix.mobilelauncher.communication.exception.BluetoothDisabledException;
import talnonix.mobilelauncher.communication.exception.MessageCRCException;

@RunWith(RobolectricTestRunner.class)
public class ConnectionBTTest {
	private static final String ADDRESS = "00:11:22:33:44:66";
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private final ConnectionBT connection = new ConnectionBT();

	@Before
	public void bond() {
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
	}

	@Test
	public void framesCarryIdLengthPayloadAndCrc() throws Exception {
		connection.open(ADDRESS);
		// The socket is private, so it is read by reflection to reach its shadow streams.
		BluetoothSocket socket = ReflectionHelpers.getField(connection, "socket");
		connection.sendMessage((byte) 5, new byte[] { 1, 2 });
		InputStream sent = shadowOf(socket).getOutputStreamSink();
		byte[] frame = new byte[6];
		sent.read(frame);
		// Worked example: id 5, length 2 sent as 2 then 0, payload 1 and 2, then the CRC of those
		// five bytes, six bytes in all.
		assertArrayEquals(new byte[] { 5, 2, 0, 1, 2, crc(new byte[] { 5, 2, 0, 1, 2 }) }, frame);

		OutputStream device = shadowOf(socket).getInputStreamFeeder();
		device.write(new byte[] { 7, 1, 0, 9, crc(new byte[] { 7, 1, 0, 9 }) });
		Message reply = connection.readMessage();
		assertEquals(7, reply.messageID);
		assertArrayEquals(new byte[] { 9 }, reply.data);

		// An empty payload with 0x55 in the CRC place makes the check fail, and the exception
		// keeps id 8.
		device.write(new byte[] { 8, 0, 0, 0x55 });
		try {
			connection.readMessage();
			fail();
		} catch (MessageCRCException e) {
			assertEquals(8, e.getMessageID());
		}
	}

	@Test(expected = BluetoothDisabledException.class)
	public void bluetoothOffIsRefused() throws Exception {
		shadowOf(adapter).setEnabled(false);
		connection.open(ADDRESS);
	}

	@Test
	public void anAddressThatIsNotBondedIsRefused() throws Exception {
		try {
			// A well-formed address that is not among the bonded devices.
			connection.open("00:00:00:00:00:02");
			fail();
		} catch (BluetoothDeviceNotAvailableException e) {
			assertEquals("00:00:00:00:00:02", e.getDevice());
		}
	}

	/**
	 * Computes the one-byte IButtonCRC over the given bytes, used to build expected frames.
	 */
	private static byte crc(byte[] bytes) {
		talnonix.mobilelauncher.communication.util.IButtonCRC crc = new talnonix.mobilelauncher.communication.util.IButtonCRC();
		crc.update(bytes);
		return crc.getCRC();
	}
}

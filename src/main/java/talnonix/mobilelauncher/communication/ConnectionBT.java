/*
 * Opens an RFCOMM socket to a bonded device by address, then writes and reads frames over its
 * streams. sendMessage builds the whole frame in memory and sends it in one write. readMessage
 * reads header, payload and check byte in turn, and rejects a frame whose CRC does not match. open
 * must succeed before the send, read or device getters are used.
 */
package talnonix.mobilelauncher.communication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

import talnonix.mobilelauncher.communication.exception.BluetoothConnectException;
import talnonix.mobilelauncher.communication.exception.BluetoothDeviceNotAvailableException;
import talnonix.mobilelauncher.communication.exception.BluetoothDisabledException;
import talnonix.mobilelauncher.communication.exception.MessageCRCException;
import talnonix.mobilelauncher.communication.util.IButtonCRC;
import talnonix.mobilelauncher.communication.util.NumberConvert;

/**
 * RFCOMM serial link to a bonded device. A frame is: id (1 byte), payload length (uint16, little
 * endian), payload, CRC-8 of all bytes before it.
 */
public class ConnectionBT implements IConnection {
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private BluetoothDevice device;
	private BluetoothSocket socket;
	private DataInputStream in;
	private OutputStream out;

	public void open(String address) throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !adapter.isEnabled()) {
			throw new BluetoothDisabledException();
		}

		// Exact, case-sensitive string comparison; if no bonded device matches, device stays null
		// and the check below throws.
		for (BluetoothDevice bonded : adapter.getBondedDevices()) {
			if (bonded.getAddress().equals(address)) {
				device = bonded;
			}
		}
		if (device == null) {
			throw new BluetoothDeviceNotAvailableException(address);
		}

		try {
			socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
			socket.connect();
			in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
		} catch (IOException e) {
			// Closing first drops the half-open socket, so isConnected reports false after the
			// failure.
			close();
			throw new BluetoothConnectException(address, e);
		}
	}

	public void close() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
		}
		socket = null;
	}

	public boolean isConnected() {
		return socket != null && socket.isConnected();
	}

	public void sendMessage(byte commandid, byte[] data) throws IOException {
		if (data == null) {
			data = new byte[0];
		}
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(commandid);
		// Example: id 5 with payload {1, 2} gives 5, two length bytes for 2, then 1, 2, then the
		// CRC byte, six bytes in all.
		frame.write(NumberConvert.toBufferUInt16(data.length));
		frame.write(data);
		IButtonCRC crc = new IButtonCRC();
		// The CRC covers only the bytes written so far, so it has to be taken before the check
		// byte is appended.
		crc.update(frame.toByteArray());
		frame.write(crc.getCRC());
		out.write(frame.toByteArray());
		out.flush();
	}

	public Message readMessage() throws IOException, MessageCRCException {
		byte[] header = new byte[3];
		in.readFully(header);
		// Header bytes 1 and 2 carry the payload length, 0 to 65535. readFully blocks until all
		// bytes arrive, or throws EOFException if the stream ends first.
		byte[] data = new byte[NumberConvert.getUInt16(header, 1)];
		in.readFully(data);
		byte received = in.readByte();

		IButtonCRC crc = new IButtonCRC();
		crc.update(header);
		crc.update(data);
		if (crc.getCRC() != received) {
			throw new MessageCRCException(header[0]);
		}
		return new Message(header[0], data);
	}

	public String getBTDeviceName() {
		return device.getName();
	}

	public String getBTDeviceAdress() {
		return device.getAddress();
	}
}

package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.robolectric.shadows.ShadowBluetoothDevice;

import talnonix.mobilelauncher.communication.factory.GenericMessage;
import talnonix.mobilelauncher.communication.factory.MessageFactory;
import talnonix.mobilelauncher.communication.util.IButtonCRC;
import talnonix.mobilelauncher.communication.util.NumberConvert;

/**
 * Stand-in for the Bluetooth gyro receiver (a WINGSTABI 9, hardware 1.0, software 1.2.3), not part
 * of the app. It is bonded to Robolectric's Bluetooth adapter, takes each socket that
 * FreshSocketShadow makes and answers the app's frames by the command ids of the same message
 * definitions that the app loads, read with its own MessageFactory.
 */
public class GyroDevice {
	public static final String ADDRESS = "00:11:22:33:44:55";
	public static final String NAME = "WINGSTABI 9";
	/** The update component that holds this device's definitions and firmware. */
	public static final File COMPONENT = new File("stubs/updates/wingstabi_202612010000");
	public static final int GYROCALIB_ERROR = 1 << 3;
	private static final String[] PROFILES = { "init_mode_safemode", "init_mode_halfmode_no_integral", "init_mode_fullmode", "init_mode_torquemode" };
	private static volatile GyroDevice current;
	private static Thread acceptor;

	private final MessageFactory factory = new MessageFactory();
	public GenericMessage system;
	public final GenericMessage[] modes = new GenericMessage[5];
	public GenericMessage errorLog;
	public volatile boolean bootloader = false;
	public volatile int errorBits = GYROCALIB_ERROR;
	public volatile int restarts = 0;
	public final TreeMap<Integer, byte[]> flash = new TreeMap<Integer, byte[]>();
	public long flashSign = 0;
	private long statusCount = 0;

	public GyroDevice() throws Exception {
		factory.load(new FileInputStream("src/main/res/raw/wingstabimessages.xml"));
		factory.load(new FileInputStream("src/main/res/raw/bootloader.xml"), "Bootloader");
		factory.load(new FileInputStream(new File(COMPONENT, "wingstabi/1.2.3/messages.xml")));
		system = factory.getMessage("SystemConfiguration");
		system.setToDefaults();
		GenericMessage defaults = factory.getMessage("ModeConfiguration");
		for (int i = 1; i <= 4; i++) {
			modes[i] = factory.getMessage("ModeConfigurationDataMessage");
			modes[i].setLongValue("mode", i);
			for (String field : defaults.getFieldNames()) {
				modes[i].setLongValue("settings." + field, defaults.getDefaultLongValue(field, PROFILES[i - 1]));
			}
		}
		errorLog = factory.getMessage("ErrorLog");
		errorLog.setLongValue("brownout_count", 2);
		errorLog.setLongValue("watchdog_count", 1);
		errorLog.setLongValue("rcinput_count", 5);
	}

	/** Switches Bluetooth on, bonds this device and serves every socket made from now on. */
	public GyroDevice bond() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
		shadowOf(device).setName(NAME);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		current = this;
		synchronized (GyroDevice.class) {
			if (acceptor == null) {
				acceptor = new Thread(GyroDevice::accept, "GyroDevice");
				acceptor.setDaemon(true);
				acceptor.start();
			}
		}
		return this;
	}

	/** Copies this device's update component (definitions, .wsinfo, firmware) into a data folder. */
	public static void installDefinitions(File dataDir) throws IOException {
		Path from = COMPONENT.toPath();
		try (Stream<Path> files = Files.walk(from)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path to = dataDir.toPath().resolve(from.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(to);
				} else {
					Files.copy(file, to, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	private static void accept() {
		while (true) {
			try {
				final BluetoothSocket socket = FreshSocketShadow.CREATED.take();
				final GyroDevice device = current;
				Thread session = new Thread(() -> device.serve(socket), "GyroDevice session");
				session.setDaemon(true);
				session.start();
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void serve(BluetoothSocket socket) {
		try {
			while (!socket.isConnected()) {
				Thread.sleep(5);
			}
			InputStream in = shadowOf(socket).getOutputStreamSink();
			OutputStream out = shadowOf(socket).getInputStreamFeeder();
			// Frames sent just before the app closes the link still arrive
			while (socket.isConnected() || in.available() >= 3) {
				if (in.available() < 3) {
					Thread.sleep(2);
					continue;
				}
				byte[] header = new byte[3];
				readFully(socket, in, header);
				byte[] payload = new byte[NumberConvert.getUInt16(header, 1)];
				readFully(socket, in, payload);
				byte[] crc = new byte[1];
				readFully(socket, in, crc);
				IButtonCRC check = new IButtonCRC();
				check.update(header);
				check.update(payload);
				if (check.getCRC() != crc[0]) {
					continue;
				}
				byte[] answer;
				synchronized (this) {
					answer = answer(header[0], payload);
				}
				write(socket, out, header[0], answer);
			}
		} catch (Exception e) {
			// the link is gone
		}
	}

	private static void readFully(BluetoothSocket socket, InputStream in, byte[] buffer) throws Exception {
		int done = 0;
		while (done < buffer.length && (socket.isConnected() || in.available() > 0)) {
			if (in.available() == 0) {
				Thread.sleep(1);
				continue;
			}
			done += in.read(buffer, done, Math.min(in.available(), buffer.length - done));
		}
	}

	/** A pipe refuses writes until the app's reading thread has started to read: try again. */
	private static void write(BluetoothSocket socket, OutputStream out, byte id, byte[] payload) throws Exception {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(id);
		frame.write(NumberConvert.toBufferUInt16(payload.length));
		frame.write(payload);
		IButtonCRC crc = new IButtonCRC();
		crc.update(frame.toByteArray());
		frame.write(crc.getCRC());
		for (int tries = 0; socket.isConnected(); tries++) {
			try {
				out.write(frame.toByteArray());
				out.flush();
				return;
			} catch (IOException e) {
				if (tries > 2000) {
					throw e;
				}
				Thread.sleep(1);
			}
		}
	}

	private boolean is(byte id, String message, String command) throws Exception {
		return id == factory.getMessageCommandID(message, command);
	}

	/** The reply's payload: a get returns the message's buffer, everything else an empty ack. */
	byte[] answer(byte id, byte[] payload) throws Exception {
		byte[] ack = new byte[0];
		if (is(id, "DeviceModeMessage", "GETDEVICEMODE")) {
			GenericMessage mode = factory.getMessage("DeviceModeMessage");
			mode.setLongValue("mode", bootloader ? 0 : 1);
			return mode.getBuffer();
		}
		if (is(id, "VersionMessage", "GETVERSION")) {
			return version().getBuffer();
		}
		if (is(id, "DeviceModeMessage", "RESTART_APPLICATION") || is(id, "BootloaderDeviceModeMessage", "START_APPLICATION")) {
			bootloader = false;
			restarts++;
			return ack;
		}
		if (is(id, "DeviceModeMessage", "START_BOOTLOADER")) {
			bootloader = true;
			return ack;
		}
		if (bootloader) {
			if (is(id, "BootloaderWriteFlashMessage", "WRITEFLASH")) {
				GenericMessage page = factory.getMessage("BootloaderWriteFlashMessage", payload);
				flash.put((int) page.getLongValue("page"), page.getBufferValue("data"));
			} else if (is(id, "BootloaderFlashSignMessage", "SETFLASHSIGN")) {
				flashSign = factory.getMessage("BootloaderFlashSignMessage", payload).getLongValue("sign");
			}
			return ack;
		}
		if (is(id, "SystemConfiguration", "GETCONFIG")) {
			return system.getBuffer();
		}
		if (is(id, "SystemConfiguration", "SETCONFIG") || is(id, "SystemConfiguration", "SAVECONFIG")) {
			system = factory.getMessage("SystemConfiguration", payload);
			return ack;
		}
		if (is(id, "ModeConfigurationMessage", "GETMODE")) {
			return modes[(int) factory.getMessage("ModeConfigurationMessage", payload).getLongValue("mode")].getBuffer();
		}
		if (is(id, "ModeConfigurationDataMessage", "SETMODE") || is(id, "ModeConfigurationDataMessage", "SAVEMODE")) {
			GenericMessage mode = factory.getMessage("ModeConfigurationDataMessage", payload);
			modes[(int) mode.getLongValue("mode")] = mode;
			return ack;
		}
		if (is(id, "StatusMessage", "GETSTATUS")) {
			return status().getBuffer();
		}
		if (is(id, "ErrorLog", "GETERRORLOG")) {
			return errorLog.getBuffer();
		}
		if (is(id, "ErrorLog", "RESETERRORLOG")) {
			errorLog = factory.getMessage("ErrorLog");
			return ack;
		}
		if (is(id, "GyroCalibration", "CALIBRATE")) {
			errorBits &= ~GYROCALIB_ERROR;
		}
		return ack;
	}

	private GenericMessage version() throws Exception {
		GenericMessage version = factory.getMessage("VersionMessage");
		String[] names = { "device", "hardware_major", "hardware_minor", "major", "minor", "patch", "timestamp_year", "timestamp_month", "timestamp_day", "timestamp_hour", "timestamp_minute", "serialnumber", "options.7" };
		long[] values = { 3, 1, 0, 1, 2, 3, 2026, 12, 1, 10, 30, 0x1A2B3CL, 0 };
		for (int i = 0; i < names.length; i++) {
			version.setLongValue(names[i], values[i]);
		}
		return version;
	}

	/** Live values that change from one request to the next. */
	private GenericMessage status() throws Exception {
		long n = statusCount++;
		GenericMessage status = factory.getMessage("StatusMessage");
		status.setLongValue("errormode", errorBits);
		status.setLongValue("channel1_processed", (n * 100) % 2000 - 1000);
		status.setLongValue("channel1", 3000 + (n * 100) % 2000 - 1000);
		status.setLongValue("temperature", 20 + n % 5);
		status.setLongValue("voltage", 100 + n % 4);
		status.setLongValue("duration", n * 30);
		status.setLongValue("flightmode", n % 4);
		return status;
	}
}

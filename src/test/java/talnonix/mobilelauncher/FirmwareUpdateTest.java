/*
 * Drives the firmware update screen end to end against the GyroDevice stub. firmwareUpdate puts
 * the stub in bootloader mode, connects from the main screen, follows the "Firmware update" entry
 * and builds FirmwareUpdateActivity from the intent that the main activity started. Each test then
 * presses start, confirms the dialog, and waits for the activity to finish or for a toast to
 * appear. It then checks the 256-byte pages that the stub collected in its flash list. The
 * firmware file is wingstabi/1.2.3/firmware_ws_9.upd under dataDir; two tests rewrite it first, so
 * the update reads their version.
 */
package talnonix.mobilelauncher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.Spinner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.GyroDevice;
import talnonix.mobilelauncher.util.UpdateFilesTest;

public class FirmwareUpdateTest extends AppTest {
	@Test
	public void theFirmwareReachesTheDeviceAndItsApplicationStarts() throws Exception {
		GyroDevice device = device();
		FirmwareUpdateActivity update = firmwareUpdate(device);
		Spinner list = (Spinner) update.findViewById(R.id.spFirmwareList);
		// Exactly one firmware is offered, shown as type and version.
		assertEquals(1, list.getCount());
		assertEquals("WINGSTABI 1.2.3", list.getSelectedItem());
		update.findViewById(R.id.btnStartUpdate).performClick();
		// Starting asks for confirmation, and only the positive button lets the write go ahead.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> update.isFinishing());

		byte[] file = Files.readAllBytes(new File(dataDir, "wingstabi/1.2.3/firmware_ws_9.upd").toPath());
		// The stub keeps flash as 256-byte pages; three of them give 768 bytes, enough for the
		// payload, whose last page may be only partly filled.
		byte[] flashed = new byte[3 * 256];
		for (int page = 0; page < 3; page++) {
			System.arraycopy(device.flash.get(page), 0, flashed, page * 256, 256);
		}
		assertEquals(3, device.flash.size());
		// The first five bytes of the file are not flashed. The payload from offset 5 must match
		// the start of the flashed bytes, and the filler after it in the last page is not
		// compared.
		assertArrayEquals(Arrays.copyOfRange(file, 5, file.length), Arrays.copyOf(flashed, file.length - 5));
		assertEquals(0x8ba5, device.flashSign);
		// After writing, the device leaves bootloader mode, which the stub shows by clearing its
		// flag.
		waitFor(() -> !device.bootloader);
		assertEquals("Firmware written.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFirmwareOfWholePagesSendsNoExtraPage() throws Exception {
		GyroDevice device = device();
		// 517 bytes: a five-byte header plus exactly two 256-byte pages of the value 7, so the
		// payload ends on a page boundary.
		byte[] file = new byte[5 + 2 * 256];
		Arrays.fill(file, 5, file.length, (byte) 7);
		file[1] = 2;
		// The CRC is set after every other byte is in place, so it covers the final content.
		UpdateFilesTest.setCrc(file);
		Files.write(new File(dataDir, "wingstabi/1.2.3/firmware_ws_9.upd").toPath(), file);
		FirmwareUpdateActivity update = firmwareUpdate(device);
		update.findViewById(R.id.btnStartUpdate).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> update.isFinishing());
		// Two full pages yield two flashed pages, with no third empty one.
		assertEquals(2, device.flash.size());
	}

	@Test
	public void aDamagedFirmwareFileShowsItsError() throws Exception {
		GyroDevice device = device();
		try (RandomAccessFile file = new RandomAccessFile(new File(dataDir, "wingstabi/1.2.3/firmware_ws_9.upd"), "rw")) {
			// read moves the pointer on, so the write lands at offset 101. That byte becomes byte
			// 100 XOR 0x55, inside the payload.
			file.seek(100);
			file.write(0x55 ^ file.read());
		}
		FirmwareUpdateActivity update = firmwareUpdate(device);
		update.findViewById(R.id.btnStartUpdate).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Error while reading the firmware file.\n\nUnknown error.", ShadowToast.getTextOfLatestToast());
		// The damage is caught before any page is written.
		assertEquals(0, device.flash.size());
	}

	/** Connects to the device in bootloader mode and opens the firmware update from its button. */
	private FirmwareUpdateActivity firmwareUpdate(GyroDevice device) {
		// Bootloader mode is set before connecting, so the stub answers the connect in that mode.
		device.bootloader = true;
		MainActivity main = start();
		touch(main.findViewById(R.id.connect_icon));
		waitFor(() -> findText(main.getWindow().getDecorView(), "Firmware update") != null);
		findText(main.getWindow().getDecorView(), "Firmware update").performClick();
		// The main activity only records the intent it started and Robolectric does not launch it,
		// so the activity is built and set up by hand from that intent.
		return Robolectric.buildActivity(FirmwareUpdateActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}
}

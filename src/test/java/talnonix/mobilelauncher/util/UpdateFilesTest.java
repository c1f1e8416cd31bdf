/*
 * Tests the update code on temporary folders. It covers UpdateManager's version bookkeeping in
 * components.ini and history.info and its comparison with server lists, and zip extraction. It
 * also covers the size and CRC checks on firmware images and reading firmware types and
 * OnlineUpdater.ini section by section. setCrc builds a valid image that the failure cases then
 * alter.
 */
package talnonix.mobilelauncher.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateFilesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void componentListsAreComparedWithComponentsIni() throws Exception {
		File data = folder.getRoot();
		UpdateManager manager = new UpdateManager(data.getPath());
		manager.updateVersionList("zeta", "200");
		manager.updateVersionList("alpha", "100");
		// components.ini comes out sorted by name as NAME=TIMESTAMP, while history.info keeps the
		// order of the calls as NAME_TIMESTAMP.
		assertEquals("alpha=100\nzeta=200\n", read(new File(data, "components.ini")));
		assertEquals("zeta_200\nalpha_100\n", read(new File(data, "history.info")));

		// alpha_100 matches the installed 100 and so is current. zeta_300 differs from the local
		// 200, which is reported as timestamp_local. new_1 has no local entry at all.
		Vector<UpdateManager.Component> list = manager.getComponentList("alpha_100\nzeta_300\nnew_1\n", "http://u/", "feed");
		assertTrue(list.get(0).isCurrent);
		assertFalse(list.get(1).isCurrent);
		assertEquals("200", list.get(1).timestamp_local);
		assertFalse(list.get(2).isCurrent);

		// Of 100, 200 and 300 only 300 is kept: the installed 200 itself is dropped as well as the
		// older 100.
		Vector<UpdateManager.Component> newer = manager.getComponentContent("zeta", "zeta_100\nzeta_200\nzeta_300\n", "http://u/", "feed");
		assertEquals(1, newer.size());
		assertEquals("300", newer.get(0).timestamp);
	}

	@Test
	public void extractKeepsEntriesInsideTheTarget() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("a/b.txt"));
			zip.write("inside".getBytes());
			// This entry name climbs out of the target folder; the test expects nothing to be
			// written beside the target.
			zip.putNextEntry(new ZipEntry("../evil.txt"));
			zip.write("outside".getBytes());
		}
		File target = new File(folder.getRoot(), "data");
		UpdateManager.extract(bytes.toByteArray(), target.getPath());
		assertEquals("inside", read(new File(target, "a/b.txt")));
		assertFalse(new File(folder.getRoot(), "evil.txt").exists());
	}

	@Test
	public void firmwareFilesAreCheckedForSizeAndCrc() throws Exception {
		// The first four bytes hold the data length low byte first (3,0,0,0 gives 3), byte 4 is
		// the CRC slot filled by setCrc, and the data starts at byte 5.
		byte[] good = { 3, 0, 0, 0, 0, 1, 2, 3 };
		setCrc(good);
		assertEquals(3, FirmwareUpdateFile.getFirmwareData(good).length);
		// The header claims 4 data bytes but only 3 follow, while the CRC is the good one, so only
		// the size check can fail.
		byte[] wrongSize = { 4, 0, 0, 0, good[4], 1, 2, 3 };
		expectFailure(wrongSize, "Firmware size mismatch!");
		byte[] wrongCrc = good.clone();
		// Changing a data byte after the CRC was computed keeps the size right and makes only the
		// CRC check fail.
		wrongCrc[6] = 9;
		expectFailure(wrongCrc, "Firmware crc failture!");
	}

	@Test
	public void firmwareTypesAndUpdateServersAreReadBySection() throws Exception {
		File data = folder.getRoot();
		// Each line in a language section reads number;directory;name.
		Files.write(new File(data, "types.wsinfo").toPath(), "[english]\n0;wingstabi;Classic\n5;easy;Easy\n[deutsch]\n0;wingstabi;Klassisch\n".getBytes());
		List<FirmwareType> english = FirmwareType.getFirmwareTypes("english", data.getPath());
		assertEquals(2, english.size());
		assertEquals("easy", english.get(1).directory);
		assertEquals("Klassisch", FirmwareType.getFirmwareTypes("deutsch", data.getPath()).get(0).name);
		// A language without its own section still yields types; the first one is named WINGSTABI
		// rather than a name from the file.
		assertEquals("WINGSTABI", FirmwareType.getFirmwareTypes("french", data.getPath()).get(0).name);
		// A data folder that does not exist gives an empty firmware list instead of an error.
		assertEquals(0, new UpdateManager(new File(data, "missing").getPath()).getFirmwareList("firmware.upd", "english").size());

		File ini = new File(data, "OnlineUpdater.ini");
		// There are two [updateserver] sections, and the second has no updateurl line.
		Files.write(ini.toPath(), ("[global]\ndisplayname = Test feeds\n[updateserver]\nupdateurl=http://a/\nfeedname=beta\n"
				+ "[updateserver]\nfeedname=stable\n").getBytes());
		UpdateConfigurationFile config = new UpdateConfigurationFile();
		assertTrue(config.read(ini.getPath()));
		assertEquals("Test feeds", config.feedDescription);
		assertEquals("beta", config.updateList.get("http://a/"));
		// The section without updateurl is filed under the default https address that the test
		// expects.
		assertEquals("stable", config.updateList.get("https://updates.example/launcher/"));
		// A missing file makes read return false.
		assertFalse(new UpdateConfigurationFile().read(new File(data, "missing.ini").getPath()));
	}

	/** Writes the CRC-8 of the data behind the 5-byte header into the header. */
	public static void setCrc(byte[] file) {
		talnonix.mobilelauncher.communication.util.IButtonCRC crc = new talnonix.mobilelauncher.communication.util.IButtonCRC();
		crc.update(java.util.Arrays.copyOfRange(file, 5, file.length));
		// Byte 4 must be written after the data is final; changing data afterwards is how the CRC
		// failure case is made.
		file[4] = crc.getCRC();
	}

	/**
	 * fail() throws an AssertionError, which this catch for Exception does not take, so a call
	 * that returns normally fails the test.
	 */
	private static void expectFailure(byte[] file, String message) {
		try {
			FirmwareUpdateFile.getFirmwareData(file);
			fail();
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}

	/**
	 * Decodes with the platform's default charset.
	 */
	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}
}

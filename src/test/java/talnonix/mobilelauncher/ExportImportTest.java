/*
 * Exercises configuration export and import through the file selector dialog. An exported file is
 * a zip that import reads back. A hand-made zip with only a text entry loads with a report of
 * missing and unknown values. An existing file is replaced only after confirmation, and empty or
 * absent names are refused. The helpers at the end fill the selector's name field, find buttons by
 * label and read the three report lines.
 */
package talnonix.mobilelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import talnonix.mobilelauncher.util.ConfigurationHelper;

public class ExportImportTest extends AppTest {
	@Test
	public void exportAndImportRoundTripOnTheMainScreen() throws Exception {
		device();
		MainActivity main = connected();
		shadowOf(main).clickMenuItem(R.id.exportconfig);
		// The name is typed without an extension, and the file appears as backup.wcf in the
		// settings folder.
		choose("backup", "Save");
		File file = new File(ConfigurationHelper.prepareSettingsDir(), "backup.wcf");
		List<String> entries = new ArrayList<String>();
		try (ZipFile zip = new ZipFile(file)) {
			zip.stream().forEach(e -> entries.add(e.getName()));
		}
		// The order of the zip entries is asserted as well as their names.
		assertEquals(List.of("Configuration.bin", "Configuration.txt", "DeviceInfo.txt"), entries);

		// Changed after the export so that the import has something to restore: 99 goes back to
		// the exported 60.
		WingstabiDevice.getInstance().setLongValue("mode3.gain", 99);
		shadowOf(main).clickMenuItem(R.id.importconfig);
		Dialog selector = ShadowDialog.getLatestDialog();
		ListView list = all(selector.getWindow().getDecorView(), ListView.class).get(0);
		int position = 0;
		// The list holds "..", then folders, then files, so the file's position has to be searched
		// for.
		while (!list.getAdapter().getItem(position).equals("backup.wcf")) {
			position++;
		}
		// The item click copies the name into the field, which Load then uses.
		list.performItemClick(null, position, 0);
		button(selector, "Load").performClick();
		assertEquals(60, value("mode3.gain"));
		assertEquals(List.of("Errors: 0", "Missing values: 0", "Unknown values: 0"), report());
	}

	@Test
	public void anEditedFileReportsItsMissingAndUnknownValues() throws Exception {
		device();
		DialogManagerActivity page = openPage(connected(), "Safe mode");
		File file = new File(ConfigurationHelper.prepareSettingsDir(), "edited.wcf");
		// Holds text for every value except mode2.heading_hold, plus the unknown system.bogus.
		// Gains are 10 + mode, so mode1.gain is 11.
		StringBuilder text = new StringBuilder("system.version=1\r\nsystem.bogus=5\r\n");
		for (String name : new String[] { "is_default=0", "mount=3", "servo_frequency=200", "aileron2_enable=1", "aileron2_reverse=0" }) {
			text.append("system.").append(name).append("\r\n");
		}
		for (int mode = 1; mode <= 4; mode++) {
			text.append("mode" + mode + ".gain=" + (10 + mode) + "\r\nmode" + mode + ".center=0\r\n");
			if (mode != 2) {
				text.append("mode" + mode + ".heading_hold=1\r\n");
			}
		}
		// Only Configuration.txt is written, and the import works from that entry alone.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry("Configuration.txt"));
			zip.write(text.toString().getBytes());
		}
		shadowOf(page).clickMenuItem(R.id.importconfig);
		choose("edited.wcf", "Load");
		// The file still loads: the missing and unknown entries are both listed, and the known
		// values are applied.
		assertEquals(List.of("Errors: 1", "Missing values: 1\n  mode2.heading_hold=0", "Unknown values: 1\n  system.bogus=5"), report());
		assertEquals(11, value("mode1.gain"));
		assertEquals(3, value("system.mount"));
		// The open page refreshes its first field to the imported gain.
		waitFor(() -> all(page.getWindow().getDecorView(), EditText.class).get(0).getText().toString().equals("11"));
	}

	@Test
	public void anExistingFileIsOverwrittenOnlyAfterOk() throws Exception {
		device();
		MainActivity main = connected();
		File file = new File(ConfigurationHelper.prepareSettingsDir(), "old.wcf");
		new FileOutputStream(file).close();
		shadowOf(main).clickMenuItem(R.id.exportconfig);
		// Typing "old" without an extension still hits old.wcf, so the overwrite question appears.
		choose("old", "Save");
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The file exists. Overwrite it?", shadowOf(question).getMessage().toString());
		question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Declining leaves the empty file untouched.
		assertEquals(0, file.length());

		shadowOf(main).clickMenuItem(R.id.exportconfig);
		choose("old.wcf", "Save");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The write is awaited instead of being checked at once.
		waitFor(() -> file.length() > 0);
	}

	@Test
	public void theFileSelectorAsksForANameAndAnExistingFile() throws Exception {
		device();
		MainActivity main = connected();
		shadowOf(main).clickMenuItem(R.id.importconfig);
		Dialog selector = ShadowDialog.getLatestDialog();
		choose("", "Load");
		assertEquals("Please enter a file name first.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		all(selector.getWindow().getDecorView(), EditText.class).get(0).setText("missing.wcf");
		button(selector, "Load").performClick();
		assertEquals("The file does not exist.", ShadowToast.getTextOfLatestToast());
		// A missing file is refused with a toast, and the selector stays open for another try.
		assertTrue(selector.isShowing());
	}

	private static void choose(String name, String action) {
		Dialog selector = ShadowDialog.getLatestDialog();
		all(selector.getWindow().getDecorView(), EditText.class).get(0).setText(name);
		button(selector, action).performClick();
	}

	/**
	 * Returns the first shown button with exactly that label; if there is none, the test fails
	 * with the label as its message.
	 */
	private static Button button(Dialog dialog, String text) {
		for (Button button : all(dialog.getWindow().getDecorView(), Button.class)) {
			if (button.getText().toString().equals(text)) {
				return button;
			}
		}
		throw new AssertionError(text);
	}

	/**
	 * Trimmed texts of the error, missing and unknown fields of the latest dialog, in that order.
	 */
	private static List<String> report() {
		Dialog report = ShadowDialog.getLatestDialog();
		List<String> lines = new ArrayList<String>();
		for (int id : new int[] { R.id.tfLoadErrors, R.id.tfMissing, R.id.tfUnknown }) {
			lines.add(((TextView) report.findViewById(id)).getText().toString().trim());
		}
		return lines;
	}
}

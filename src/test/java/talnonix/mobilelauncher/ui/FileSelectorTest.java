/*
 * Tests, under Robolectric, the wildcard filter of FileUtils and the FileSelector dialog on a
 * temporary folder. The dialog is built for SAVE with the pattern "*.wcf" and shown. Its list is
 * then found by searching the latest dialog's view tree for a ListView. Clicks at list positions
 * drive it into a subfolder, pick a file name and go back up through "..".
 */
package talnonix.mobilelauncher.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import talnonix.mobilelauncher.AppTest;
import talnonix.mobilelauncher.ui.fileselector.FileOperation;
import talnonix.mobilelauncher.ui.fileselector.FileSelector;
import talnonix.mobilelauncher.ui.fileselector.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class FileSelectorTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void theFilterLetsThroughFoldersAndMatchingNames() throws Exception {
		File sub = folder.newFolder("sub");
		// Folders pass whatever the pattern, and the match ignores case, since "A.WCF" passes
		// "*.wcf".
		assertTrue(FileUtils.accept(sub, "*.wcf"));
		assertTrue(FileUtils.accept(folder.newFile("A.WCF"), "*.wcf"));
		assertFalse(FileUtils.accept(folder.newFile("b.txt"), "*.wcf"));
		// With FILTER_ALLOW_ALL even a file that was never created on disk is accepted.
		assertTrue(FileUtils.accept(new File(folder.getRoot(), "b.txt"), FileUtils.FILTER_ALLOW_ALL));
	}

	@Test
	public void theSelectorListsEntersGoesUpAndTakesATappedName() throws Exception {
		folder.newFolder("sub");
		folder.newFile("sub/inner.wcf");
		folder.newFile("a.wcf");
		folder.newFile("b.txt");
		List<String> handled = new ArrayList<String>();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FileSelector selector = new FileSelector(activity, FileOperation.SAVE, folder.getRoot().getPath(), handled::add, new String[] { "*.wcf" });
		selector.show();
		ListView list = AppTest.all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
		// The listing starts with "..", shows "sub" ahead of "a.wcf" although it sorts after it by
		// name, and leaves out b.txt.
		assertEquals(List.of("..", "sub", "a.wcf"), entries(list));

		// Position 1 is "sub", so the click enters it and the same ListView is refilled.
		list.performItemClick(null, 1, 0);
		assertEquals(new File(folder.getRoot(), "sub"), selector.getCurrentLocation());
		assertEquals(List.of("..", "inner.wcf"), entries(list));
		// Position 1 is now "inner.wcf"; tapping a file records its bare name, not a path.
		list.performItemClick(null, 1, 0);
		assertEquals("inner.wcf", selector.getSelectedFileName());
		// Position 0 is "..", which goes back to the parent, here the temporary root.
		list.performItemClick(null, 0, 0);
		assertEquals(folder.getRoot(), selector.getCurrentLocation());
	}

	/**
	 * Collects the adapter's items in position order, cast to String, so the assertions compare
	 * exactly what the list shows.
	 */
	private static List<String> entries(ListView list) {
		List<String> entries = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			entries.add((String) list.getAdapter().getItem(i));
		}
		return entries;
	}
}

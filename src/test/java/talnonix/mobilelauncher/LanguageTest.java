/*
 * Checks that the locale chosen through Robolectric qualifiers selects the translated strings,
 * both in LocaleManager and in the labels the main screen shows.
 */
package talnonix.mobilelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

import talnonix.mobilelauncher.ui.LocaleManager;

public class LanguageTest extends AppTest {
	@Test
	@Config(qualifiers = "de")
	public void germanPicksTheGermanStrings() throws Exception {
		// The German test also connects, so it needs the stub device; the French test only looks
		// at the start screen.
		device();
		MainActivity main = start();
		assertEquals("Gerät", LocaleManager.getInstance().getText("DEVICE"));
		assertTrue(texts(main.getWindow().getDecorView()).contains("Gerät:"));

		touch(main.findViewById(R.id.connect_icon));
		waitFor(() -> findText(main.getWindow().getDecorView(), "Live-Status") != null);
		List<String> shown = texts(main.getWindow().getDecorView());
		assertTrue(shown.toString(), shown.contains("Konfiguration"));
	}

	@Test
	@Config(qualifiers = "fr")
	public void frenchPicksTheFrenchStrings() {
		MainActivity main = start();
		assertEquals("Appareil", LocaleManager.getInstance().getText("DEVICE"));
		// Screen labels append a colon to the text from LocaleManager, and in French a space comes
		// before it.
		assertTrue(texts(main.getWindow().getDecorView()).contains("Appareil :"));
	}
}

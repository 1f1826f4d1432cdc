/*
 * Checks the language choice. On the first run the language menu loads the chosen text file into
 * the game thread and saves its index, and the options menu later changes both. A run closed
 * before the choice asks again. The helpers read the expected texts from the asset files and the
 * saved index from the app's private files.
 */
package com.evsatix.bboom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LanguageTest extends GameTest {

	@Test
	public void firstRunChoiceLoadsAndSavesTheLanguageAndOptionsChangeIt() throws Exception {
		startToMenu();
		assertEquals(GameView.MENU_LANG_INIT, GameView.menuState);
		// The language constant is passed as the menu row, so the rows follow the constants'
		// order.
		choose(GameView.GameThread.PW_LANG_ES);
		assertEquals(GameView.MENU_SOUND_INIT, GameView.menuState);
		assertArrayEquals(texts("es"), device.view.thread.lang);
		assertEquals(GameView.GameThread.PW_LANG_ES, savedLanguage());

		choose(0); // yes, sound
		choose(1); // options
		choose(1); // language
		assertEquals(GameView.MENU_LANG, GameView.menuState);
		choose(GameView.GameThread.PW_LANG_EN);
		assertEquals(GameView.MENU_OPTIONS, GameView.menuState);
		assertArrayEquals(texts("en"), device.view.thread.lang);
		assertEquals(GameView.GameThread.PW_LANG_EN, savedLanguage());
	}

	/** Closed on its first run before a language was chosen, the game asks for it again. */
	@Test
	public void closedBeforeTheChoiceAsksForTheLanguageAgain() throws Exception {
		device = Device.start();
		assertTrue(device.waitFor(GameView.APPSTATE_SPLASH_MENU, 30000));
		device.stop();
		startToMenu();
		assertEquals(GameView.MENU_LANG_INIT, GameView.menuState);
	}

	static String[] texts(String language) throws Exception {
		try (InputStream in = LanguageTest.class.getResourceAsStream("/assets/lang/game/EFGIS/lang" + language + ".dat")) {
			String[] lines = new String(in.readAllBytes(), "UTF-8").split("\n");
			for (int i = 0; i < lines.length; i++)
				lines[i] = lines[i].replace('^', '\n');
			return lines;
		}
	}

	static int savedLanguage() throws Exception {
		try (InputStream in = RuntimeEnvironment.getApplication().openFileInput("lang.dat")) {
			// The saved language is the file's first byte.
			return in.read();
		}
	}
}

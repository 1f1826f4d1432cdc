/*
 * Checks menu input. On the running game, a touch on the main menu's second row opens options and
 * BACK returns. On menus built directly, keys with accept and a touch press with release pick
 * rows, and the selection reports the values given.
 */
package com.evsatix.bboom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evsatix.bboom.model.PWPiFont;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MenuTest extends GameTest {

	/**
	 * The values getSelectedItem reports for the three rows, in row order.
	 */
	static final short[] VALUES = { Lang.INDEX_PLAY, Lang.INDEX_OPTIONS, Lang.INDEX_EXIT };

	@Test
	public void mainMenuAnswersATouchAndBack() throws Exception {
		startToMainMenu();
		MenuManager shown = GameView.menu;
		// rows are 50 px high from y 140: options is the second
		device.touch(100, 215);
		assertTrue(device.until(() -> GameView.menu != shown && GameView.menu != null, 5000));
		assertEquals(GameView.MENU_OPTIONS, GameView.menuState);
		device.press(BACK);
		assertEquals(GameView.MENU_MAIN, GameView.menuState);
	}

	@Test
	public void rowsAreChosenByKeysWithinTheListOrByReleasingOnThem() {
		PWPiFont font = PWPiFont.load("/assets/font.xml", RuntimeEnvironment.getApplication());
		String[] options = { "PLAY", "OPTIONS", "EXIT" };
		MenuManager menu = new MenuManager(font, "MENU", font, options, VALUES, 20, 140);
		// Moving alone selects nothing before accept.
		menu.processUp();
		assertEquals(MenuManager.SELECTED_NONE, menu.getSelectedItem());
		// Five DOWN presses on three rows end on exit, the last row, and do not wrap round to
		// options.
		for (int i = 0; i < 5; i++)
			menu.processDown();
		menu.processAccept();
		assertEquals(Lang.INDEX_EXIT, menu.getSelectedItem());

		menu = new MenuManager(font, null, font, options, VALUES, 20, 140);
		menu.processDown();
		menu.processDown();
		menu.processUp();
		menu.processUp();
		menu.processAccept();
		assertEquals(Lang.INDEX_PLAY, menu.getSelectedItem());

		menu = new MenuManager(font, null, font, options, VALUES, 20, 140);
		menu.processTouchPressed(100, 215);
		assertEquals(MenuManager.SELECTED_NONE, menu.getSelectedItem());
		// A release away from the pressed row, and y 400 lies past the three rows, chooses
		// nothing; a press and release on the same row chooses it.
		menu.processTouchReleased(100, 400);
		assertEquals(MenuManager.SELECTED_NONE, menu.getSelectedItem());
		menu.processTouchPressed(100, 215);
		menu.processTouchReleased(100, 215);
		assertEquals(Lang.INDEX_OPTIONS, menu.getSelectedItem());
	}
}

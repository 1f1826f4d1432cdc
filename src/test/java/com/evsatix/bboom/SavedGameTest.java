/*
 * Writes a saved game before each test and checks the play menu. Continue starts the saved level
 * with its score and lives. New game asks in a dialog first: no goes back to the main menu, and
 * yes starts level 1 with score 0 and three lives.
 */
package com.evsatix.bboom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SavedGameTest extends GameTest {

	@Before
	public void saveAGame() throws Exception {
		try (DataOutputStream out = new DataOutputStream(
				RuntimeEnvironment.getApplication().openFileOutput("level.dat", Context.MODE_PRIVATE))) {
			// Level index 4, score 120 and lives 2, in the order the continue test reads them
			// back.
			out.writeInt(4);
			out.writeInt(120);
			out.writeInt(2);
		}
	}

	@Test
	public void continueStartsTheSavedLevelWithItsScoreAndLives() throws Exception {
		startToMainMenu();
		choose(0); // play
		assertEquals(GameView.MENU_NEW_OR_CONTINUE, GameView.menuState);
		choose(0); // continue
		assertEquals(GameView.APPSTATE_PLAY, GameView.appState);
		assertEquals(GameView.NEXT_LEVEL_STATE, GameView.gameState);
		assertEquals(4, GameEngine.level);
		assertEquals(120, GameEngine.score);
		assertEquals(2, GameEngine.lives);
	}

	/** Picks row i of the dialog shown by keys, and waits until the game has acted on it. */
	void answer(int row) throws Exception {
		assertEquals(GameView.APPSTATE_DIALOGSCREEN, GameView.appState);
		for (int i = 0; i <= row; i++)
			device.press(DOWN);
		device.press(CENTER);
		assertTrue(device.until(() -> GameView.appState != GameView.APPSTATE_DIALOGSCREEN, 5000));
	}

	@Test
	public void newGameAsksFirstThenNoKeepsTheMenuAndYesStartsLevelOne() throws Exception {
		startToMainMenu();
		choose(0); // play
		choose(1); // new game
		answer(1); // no
		// After no, a menu may not be shown yet, so the test waits for one before checking its
		// state.
		assertTrue(device.until(() -> GameView.menu != null, 2000));
		assertEquals(GameView.MENU_MAIN, GameView.menuState);
		choose(0);
		choose(1);
		answer(0); // yes
		assertEquals(GameView.APPSTATE_PLAY, GameView.appState);
		assertEquals(0, GameEngine.level);
		assertEquals(0, GameEngine.score);
		assertEquals(3, GameEngine.lives);
	}
}

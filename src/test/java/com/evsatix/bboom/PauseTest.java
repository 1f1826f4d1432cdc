/*
 * Plays through the menus into a running level and checks the in-game menu. BACK or a touch pauses
 * into it, and continue resumes play. Its sound row turns on the game's music. Exit returns to the
 * main menu after saving the level, the score and the lives.
 */
package com.evsatix.bboom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evsatix.bboom.tools.PWSoundbox4;

import java.io.DataInputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PauseTest extends GameTest {

	@Test
	public void backOrATouchPausesAndContinueSoundAndExitWork() throws Exception {
		startToMainMenu();
		choose(0);
		assertTrue(device.until(() -> GameView.gameState == GameView.PLAYING_GAME_STATE, 10000));
		device.press(BACK);
		assertTrue(GameEngine.gamePaused);
		assertEquals(GameView.APPSTATE_MENU, GameView.appState);
		assertEquals(GameView.MENU_IN_GAME, GameView.menuState);
		choose(0); // continue
		assertTrue(device.until(() -> GameView.appState == GameView.APPSTATE_PLAY, 2000));
		assertFalse(GameEngine.gamePaused);
		assertEquals(GameView.PLAYING_GAME_STATE, GameView.gameState);

		// A touch during play opens the in-game menu, as BACK does.
		device.touch(160, 300);
		assertEquals(GameView.MENU_IN_GAME, GameView.menuState);
		choose(1); // sound
		assertEquals(GameView.MENU_SOUND_IN_GAME, GameView.menuState);
		choose(0); // yes: the game's music
		assertEquals(GameView.MENU_IN_GAME, GameView.menuState);
		assertEquals(GameView.gameMusic, PWSoundbox4.get().getActualPlayingSound());

		int score = GameEngine.score, lives = GameEngine.lives;
		choose(2); // exit: the game is saved
		assertEquals(GameView.MENU_MAIN, GameView.menuState);
		assertFalse(GameEngine.gamePaused);
		try (DataInputStream saved = new DataInputStream(RuntimeEnvironment.getApplication().openFileInput("level.dat"))) {
			// level.dat holds three ints in this order: level index, score and lives; level 0 is
			// the first level.
			assertEquals(0, saved.readInt());
			assertEquals(score, saved.readInt());
			assertEquals(lives, saved.readInt());
		}
	}
}

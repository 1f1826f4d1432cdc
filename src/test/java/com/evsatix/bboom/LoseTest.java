package com.evsatix.bboom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evsatix.bboom.model.Bubble;

import org.junit.Test;

public class LoseTest extends GameTest {

	@Test
	public void bubbleAtTheTrackEndCostsALifeAndTheLastOneEndsTheGame() throws Exception {
		GameEngine engine = newGame();
		GameEngine.lives = 2;
		// Starting from 2 lives, the first loss leaves 1 and the second ends the game.
		for (int lives = 1; lives >= 0; lives--) {
			play();
			// a chain from the entry to near the end, no run of three in it
			int[] colours = new int[GameEngine.totalLength / GameEngine.BUBBLE_DIAMETER];
			// There is one bubble per diameter of track, so the chain nearly fills it. i % 4 never
			// puts three of a colour side by side.
			for (int i = 0; i < colours.length; i++)
				colours[i] = i % 4;
			Bubble[] c = chain(engine, 0, colours);
			engine.myBubblePosY = -10000; // the player's bubble stays out of the way
			tickUntil(GameView.LOOSE_GAME_STATE, 200);
			assertEquals(GameView.CHARACTER_ANIMATION_LOSE, GameView.characterAnimation);
			tick(Bubble.bubblesActives); // one bubble turns grey a tick
			for (Bubble b : c)
				assertEquals(6, b.color);
			// The loss screen gets up to 5000 ticks to end.
			for (int i = 0; i < 5000 && GameView.gameState == GameView.LOOSE_GAME_STATE; i++)
				tick(1);
			// A loss with lives left costs one. The last loss sets lives back to 3 for the next
			// game.
			assertEquals(lives == 0 ? 3 : lives, GameEngine.lives);
		}
		// the first loss replays the level; the last one shows the main menu
		assertEquals(GameView.APPSTATE_MENU, GameView.appState);
		assertEquals(GameView.MENU_MAIN, GameView.menuState);
		assertEquals(-1, GameEngine.level);
	}
}

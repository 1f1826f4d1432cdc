/*
 * Loads every level in turn through the engine and checks its intro title and message, the target
 * its mission type sets, the shape of its track, and that each coin lies on the track; each of the
 * four mission types must turn up at least once.
 */
package com.evsatix.bboom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelTest extends GameTest {

	@Test
	public void everyLevelLoadsItsMissionTrackAndCoins() throws Exception {
		GameEngine engine = newGame();
		String[] lang = device.view.thread.lang;
		int[] missions = new int[4];
		for (int level = 0; level < GameEngine.MAX_LEVELS; level++) {
			String at = "level " + level;
			engine.loadLevel(level);
			missions[GameEngine.gameType]++;
			assertEquals(at, lang[Lang.LEVEL_LANG] + " " + (level + 1), GameView.loadingTittle);
			assertFalse(at, GameView.loadingMessage.contains("$"));
			switch (GameEngine.gameType) {
			// Levels 0 to 2 may ask for colours 0 to 3, levels 3 to 5 for 0 to 4, and later ones
			// for 0 to 5.
			case GameEngine.DESTROY_N_NUMBER_OF_X_COLORED_BUBBLES_GAME_TYPE:
				// only colours that the level deals
				assertTrue(at, GameEngine.targetBubblesColor >= 0
						&& GameEngine.targetBubblesColor < (level <= 2 ? 4 : level <= 5 ? 5 : 6));
				assertTrue(at, GameEngine.targetBubbles > 0);
				break;
			case GameEngine.TIME_ATTACK_GAME_TYPE:
				assertTrue(at, GameEngine.targetTime > 0);
				break;
			case GameEngine.DESTROY_ALL_BUBBLES_GAME_TYPE:
				assertTrue(at, engine.targetNCreatedBubbles >= engine.initialBubbles);
				break;
			case GameEngine.ONBTAIN_X_POINTS_GAME_TYPE:
				assertTrue(at, engine.levelScore > 0);
				break;
			}
			// a track below the HUD and the player's start, its points a bubble's step apart
			int[] p = GameEngine.curvePoints;
			// Length is the gap count, half the array length minus one, times the spacing: 11
			// points in 22 ints give 10 gaps.
			assertEquals(at, (p.length / 2 - 1) * GameEngine.DISTANCE_BETWEEN_POINTS, GameEngine.totalLength);
			assertTrue(at, GameEngine.totalLength > 2 * engine.initialBubbles * GameEngine.BUBBLE_DIAMETER);
			for (int i = 0; i < p.length; i += 2) {
				assertTrue(at, p[i] > 0 && p[i] < GameEngine.screen_width && p[i + 1] > 40 && p[i + 1] < GameEngine.screen_height);
				if (i > 0) {
					long step = GameEngine.sqrDistance(p[i - 2], p[i - 1], p[i], p[i + 1]);
					// Squared distances are compared with squares, so each step lies between 12
					// and 20 px.
					assertTrue(at, step >= 12 * 12 && step <= 20 * 20);
				}
			}
			// each coin lies on the track
			for (int c = 0; c < engine.coins * 2; c += 2) {
				long nearest = Long.MAX_VALUE;
				for (int i = 0; i < p.length; i += 2)
					nearest = Math.min(nearest, GameEngine.sqrDistance(p[i], p[i + 1], engine.coinsCoords[c], engine.coinsCoords[c + 1]));
				// A coin counts as on the track when its nearest point is closer than a bubble
				// diameter; coinsCoords holds x, y pairs.
				assertTrue(at, nearest < GameEngine.SQR_BUBBLE_DIAMETER);
			}
		}
		for (int mission : missions)
			assertTrue(mission > 0);
	}
}

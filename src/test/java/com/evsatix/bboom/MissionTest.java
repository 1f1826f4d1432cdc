/*
 * Drives the engine through level starts made directly with nextLevel. Each of the four mission
 * types must end the level on the tick its goal is met. Ended levels lead to the next intro, to
 * the level won screen after level 10, and to the game won screen after level 40, which starts
 * level 1 again.
 */
package com.evsatix.bboom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evsatix.bboom.model.Bubble;

import org.junit.Test;

public class MissionTest extends GameTest {

	void startLevel(GameEngine engine, int level) {
		// nextLevel advances from the level before, so level - 1 loads the level asked for.
		GameEngine.level = level - 1;
		GameEngine.nextLevel = true;
		engine.nextLevel();
		play();
	}

	/** Ticks once with the mission not met, then once with it met. */
	void endsWhenMet(Runnable meet) {
		tick(1);
		assertEquals(GameView.PLAYING_GAME_STATE, GameView.gameState);
		meet.run();
		tick(1);
		assertEquals(GameView.LEVEL_COMPLETED_GAME_STATE, GameView.gameState);
	}

	@Test
	public void eachMissionEndsTheLevelWhenMet() throws Exception {
		GameEngine engine = newGame();
		int[] met = new int[4];
		for (int level = 0; level < 4; level++) {
			startLevel(engine, level);
			met[GameEngine.gameType]++;
			switch (GameEngine.gameType) {
			case GameEngine.DESTROY_N_NUMBER_OF_X_COLORED_BUBBLES_GAME_TYPE:
				GameEngine.targetBubblesDestroyedCount = GameEngine.targetBubbles - 1;
				endsWhenMet(() -> GameEngine.targetBubblesDestroyedCount++);
				break;
			case GameEngine.ONBTAIN_X_POINTS_GAME_TYPE:
				GameEngine.score = (int) GameEngine.targetScore - 1;
				endsWhenMet(() -> GameEngine.score++);
				break;
			case GameEngine.TIME_ATTACK_GAME_TYPE:
				// Leaves elapsed time 100 ms short of the target; the first tick adds 50, and
				// moving the start 50 ms back lets the second tick see the target reached.
				GameEngine.startTime = GameView.processTime - GameEngine.targetTime + 100;
				endsWhenMet(() -> GameEngine.startTime -= 50);
				break;
			case GameEngine.DESTROY_ALL_BUBBLES_GAME_TYPE:
				chain(engine, 0, 0, 1);
				// With the created count at the target, emptying the chain is all that is left to
				// meet this mission.
				Bubble.bubblesCreated = engine.targetNCreatedBubbles;
				endsWhenMet(() -> {
					while (GameEngine.firstActiveBubble != null)
						GameEngine.firstActiveBubble.delete();
				});
				break;
			}
		}
		// Levels 1 to 4 must cover the four mission types once each.
		assertEquals("each mission once", "[1, 1, 1, 1]", java.util.Arrays.toString(met));
	}

	@Test
	public void endedLevelsLeadToTheNextTheWonScreensAndBackToLevelOne() throws Exception {
		GameEngine engine = newGame();
		// end-of-level points run along the track, then the next level's intro
		startLevel(engine, 0);
		chain(engine, 0);
		GameView.newGameState = GameView.LEVEL_COMPLETED_GAME_STATE;
		tickUntil(GameView.NEXT_LEVEL_STATE, 2000);
		assertEquals(1, GameEngine.level);
		// The score is at least 10 points for each double bubble diameter of track, less one: a
		// track 15 such steps long gives at least 140.
		assertTrue(GameEngine.score >= 10 * (GameEngine.totalLength / GameEngine.DOUBLE_BUBBLE_DIAMETER - 1));
		// after level 10, the level won screen; CENTER goes on to level 11
		startLevel(engine, 9);
		GameView.newGameState = GameView.LEVEL_COMPLETED_GAME_STATE;
		tickUntil(GameView.WIN_LEVEL_STATE, 2000);
		// Holding CENTER across one tick lets the loop, driven here by the test, see the key.
		device.hold(CENTER);
		tick(1);
		device.release(CENTER);
		assertEquals(GameView.NEXT_LEVEL_STATE, GameView.gameState);
		assertEquals(10, GameEngine.level);
		// after level 40, the game won screen; a touch starts level 1 again
		startLevel(engine, 39);
		GameView.newGameState = GameView.LEVEL_COMPLETED_GAME_STATE;
		tickUntil(GameView.WIN_GAME_STATE, 2000);
		device.touch(160, 240);
		assertEquals(GameView.NEXT_LEVEL_STATE, GameView.gameState);
		assertEquals(0, GameEngine.level);
	}
}

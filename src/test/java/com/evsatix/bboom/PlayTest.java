/*
 * Checks play with the loop stopped and advanced by tick: the first level's intro and the chain's
 * entry, steering the player's bubble by keys and tilt, a dropped bubble joining the chain and a
 * run of three exploding, run scoring with the combo multiplier, and taking a lit coin. Chains are
 * built with chain() so that their positions and colours are known.
 */
package com.evsatix.bboom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evsatix.bboom.model.Bubble;

import org.junit.Test;

public class PlayTest extends GameTest {

	@Test
	public void playShowsTheLevelIntroThenTheChainEnters() throws Exception {
		GameEngine engine = newGame();
		String[] lang = device.view.thread.lang;
		assertEquals(0, GameEngine.level);
		assertEquals(lang[Lang.LEVEL_LANG] + " 1", GameView.loadingTittle);
		assertEquals(lang[Lang.DESTROY_N_NUMBER_OF_X_COLORED_BUBBLES_LANG].replace("$0", "" + GameEngine.targetBubbles)
				.replace("$1", lang[Lang.BLUE_LANG + GameEngine.targetBubblesColor]), GameView.loadingMessage);
		assertEquals(GameView.DEFAULT_MISION_FRAME, GameView.misionFrame);
		// 99 ticks are 4950 ms of game time, and the intro is still shown through them.
		tick(99);
		assertEquals(GameView.NEXT_LEVEL_STATE, GameView.gameState);
		assertTrue(GameEngine.drawBars);
		tickUntil(GameView.PLAYING_GAME_STATE, 30);
		assertEquals(engine.initialBubbles, Bubble.bubblesCreated);
		// the bubbles stand one after another from the track's first point
		int d = GameEngine.firstActiveBubble.distance;
		for (Bubble b = GameEngine.firstActiveBubble; b != null; b = b.next, d += GameEngine.BUBBLE_DIAMETER)
			assertEquals(d, b.distance);
	}

	@Test
	public void bubbleIsSteeredByKeysAndByTilting() throws Exception {
		GameEngine engine = newGame();
		play();
		engine.myBubblePosY = 250;
		device.hold(LEFT);
		tick(4);
		assertTrue(engine.myBubblePosX < 159 - 20);
		device.release(LEFT);
		int x = engine.myBubblePosX;
		tick(2);
		// The bubble keeps no sideways drift once LEFT is released.
		assertEquals(x, engine.myBubblePosX);
		int y = engine.myBubblePosY;
		tick(1);
		// fall is one tick's drop without keys, the baseline that DOWN must more than double.
		int fall = engine.myBubblePosY - y;
		device.hold(DOWN);
		y = engine.myBubblePosY;
		tick(1);
		assertTrue(engine.myBubblePosY - y > 2 * fall);
		device.release(DOWN);
		// Tilting with x 5 and y -3 must move the bubble more than 15 px right in three ticks.
		device.tilt(5, -3, 9.8f);
		x = engine.myBubblePosX;
		tick(3);
		assertTrue(engine.myBubblePosX > x + 15);
	}

	@Test
	public void droppedBubbleJoinsWhereItHitsAndThreeOfAColourExplode() throws Exception {
		GameEngine engine = newGame();
		play();
		Bubble[] chain = chain(engine, 0, 0, 1, 1, 3);
		engine.myBubbleColor = 1;
		engine.myBubbleVelX = engine.myBubbleVelY = 0;
		engine.myBubblePosX = chain[2].screenCoordX;
		// Placed 12 px above the middle pair's second bubble with no velocity, so that it hits on
		// the next tick.
		engine.myBubblePosY = chain[2].screenCoordY - 12;
		tick(1);
		assertEquals(5, Bubble.bubblesActives);
		// The dropped bubble may land on either side of chain[2], so it is looked for after both.
		Bubble dropped = chain[1].next == chain[2] ? chain[2].next : chain[1].next;
		assertEquals(Bubble.INSERTED_BUBBLE, dropped.state);
		assertEquals(1, dropped.color);
		assertTrue(dropped.previous == chain[1] || dropped.previous == chain[2]);
		tick(20);
		assertTrue(exploding(chain[1]) && exploding(chain[2]) && exploding(dropped));
		assertFalse(exploding(chain[0]) || exploding(chain[3]));
		assertEquals(3, GameEngine.score);
	}

	@Test
	public void runsScoreByTheirLengthAndChainReactionsMultiply() throws Exception {
		GameEngine engine = newGame();
		Bubble[] pair = chain(engine, 100, 2, 1, 1, 2);
		// Two of a colour form no run, so the check reports false and scores nothing.
		assertFalse(engine.checkForBubblesDestructionsAux(pair[1], false));
		assertEquals(0, GameEngine.score);
		Bubble[] three = chain(engine, 100, 2, 1, 1, 1, 2);
		engine.checkForBubblesDestructions(three[2], false);
		assertTrue(exploding(three[1]) && exploding(three[2]) && exploding(three[3]));
		assertFalse(exploding(three[0]) || exploding(three[4]));
		assertEquals(3, GameEngine.score);
		Bubble[] four = chain(engine, 100, 1, 1, 1, 1);
		engine.checkForBubblesDestructions(four[0], false);
		// Worked scores: a run of three gives 3, a run of four gives 5, and a run of three under
		// multiplier 2 gives 6.
		assertEquals(3 + 5, GameEngine.score);
		// a chain reaction raises the multiplier: the next run of three counts twice
		Bubble[] combo = chain(engine, 100, 4, 4, 4);
		engine.checkForBubblesDestructions(combo[1], true);
		assertEquals(2, engine.combo);
		assertEquals(3 + 5 + 6, GameEngine.score);
	}

	@Test
	public void aLitCoinTakenGivesTwentyFive() throws Exception {
		GameEngine engine = newGame();
		engine.loadLevel(1);
		assertTrue(engine.coins >= 2);
		// Coin 0 is lit until a second from now, and coin 1 is not lit.
		engine.timeCoin[0] = GameView.processTime + 1000;
		engine.timeCoin[1] = 0;
		chain(engine, 0);
		engine.myBubblePosX = engine.coinsCoords[2];
		engine.myBubblePosY = engine.coinsCoords[3];
		// Over the unlit coin, the collision check gives no points.
		engine.checkCollisions(0, 0);
		assertEquals(0, GameEngine.score);
		engine.myBubblePosX = engine.coinsCoords[0] + 5;
		engine.myBubblePosY = engine.coinsCoords[1] + 5;
		engine.checkCollisions(0, 0);
		assertEquals(25, GameEngine.score);
		assertEquals(0, engine.timeCoin[0]);
		assertNull(GameEngine.firstActiveBubble);
	}
}

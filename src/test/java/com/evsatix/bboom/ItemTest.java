package com.evsatix.bboom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evsatix.bboom.model.Bubble;

import org.junit.Test;

public class ItemTest extends GameTest {

	/** Explodes a bubble carrying the item, as a run that takes it does. */
	static void take(GameEngine engine, Bubble bubble, int item) {
		bubble.item = item;
		// true marks the explosion as part of a run. The false case below shows the item acts only
		// then.
		engine.explodeBubble(bubble, true);
	}

	@Test
	public void itemsTakeEffectWhenTheirBubbleExplodesInARun() throws Exception {
		GameEngine engine = newGame();
		play();
		// no run of three forms when the bubbles taken leave gaps
		Bubble[] c = chain(engine, 10, 0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3);
		GameEngine.lives = 3;
		take(engine, c[11], Bubble.ITEM_EXTRA_LIFE);
		assertEquals(4, GameEngine.lives);
		GameEngine.lives = GameEngine.MAX_LIVES;
		take(engine, c[10], Bubble.ITEM_EXTRA_LIFE);
		// Below MAX_LIVES an extra life adds one. At MAX_LIVES the count stays.
		assertEquals(GameEngine.MAX_LIVES, GameEngine.lives);
		// a bubble that explodes outside a run (a bomb's) gives nothing
		GameEngine.lives = 3;
		c[9].item = Bubble.ITEM_EXTRA_LIFE;
		engine.explodeBubble(c[9], false);
		assertEquals(3, GameEngine.lives);

		// Colour items turn the player's next bubble into a special colour.
		take(engine, c[8], Bubble.ITEM_MULTICOLOR);
		assertEquals(Bubble.JOKER_COLOR, engine.myBubbleColor);
		take(engine, c[7], Bubble.ITEM_EXPLOSION_BOMB);
		assertEquals(Bubble.EXPLOSION_BOMB_COLOR, engine.myBubbleColor);
		take(engine, c[6], Bubble.ITEM_COLOR_BOMB);
		assertEquals(Bubble.COLOR_BOMB_COLOR, engine.myBubbleColor);

		// From 1, X3 gives 3. An X2 taken after it leaves 3, neither lowering nor doubling it.
		engine.combo = 1;
		take(engine, c[5], Bubble.ITEM_X3);
		assertEquals(3, engine.combo);
		take(engine, c[4], Bubble.ITEM_X2);
		assertEquals(3, engine.combo);

		// freeze stops the chain, backward pulls it back, each for ITEM_DURATION
		take(engine, c[3], Bubble.ITEM_FREEZE);
		// 20 ticks are 1 s of game time, and the frozen chain's head stays at distance 10.
		tick(20);
		assertEquals(10, c[0].distance);
		take(engine, c[2], Bubble.ITEM_BACKWARD);
		tick(10);
		assertTrue(c[0].distance < 10);
		// ITEM_DURATION / 50 ticks cover the item's whole duration. -1 means no item is active.
		tick(GameEngine.ITEM_DURATION / 50);
		assertEquals(-1, engine.actualItem);
	}

	@Test
	public void bombsAndJokerDestroyWhatTheirRulesName() throws Exception {
		GameEngine engine = newGame();
		// the explosion bomb: everything within its radius
		Bubble[] c = chain(engine, 0, 0, 1, 2, Bubble.EXPLOSION_BOMB_COLOR, 3, 4, 5);
		engine.checkForBubblesDestructions(c[3], false);
		assertTrue(exploding(c[2]) && exploding(c[3]) && exploding(c[4]));
		assertFalse(exploding(c[0]) || exploding(c[1]) || exploding(c[5]) || exploding(c[6]));
		// the colour bomb: every bubble of the colour it hit
		c = chain(engine, 0, 1, 2, 1, Bubble.COLOR_BOMB_COLOR, 1, 4);
		// colliderColor is the colour the bomb hit. Every bubble of colour 1 goes, and the bomb
		// with them.
		engine.colliderColor = 1;
		engine.checkForBubblesDestructions(c[3], false);
		assertTrue(exploding(c[0]) && exploding(c[2]) && exploding(c[3]) && exploding(c[4]));
		assertFalse(exploding(c[1]) || exploding(c[5]));
		// the joker takes the colour of a neighbour that makes a run
		c = chain(engine, 0, 2, 1, 1, Bubble.JOKER_COLOR, 3);
		// Its left neighbours are both 1, so the joker takes 1 and completes a run of three. The 3
		// on its right stays.
		engine.checkForBubblesDestructions(c[3], false);
		assertEquals(1, c[3].color);
		assertTrue(exploding(c[1]) && exploding(c[2]) && exploding(c[3]));
		assertFalse(exploding(c[0]) || exploding(c[4]));
	}
}

package com.evsatix.bboom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.evsatix.bboom.model.Bubble;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Starts the game on the device stand-in, as a player does, and stops its loop after each test. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screen.class)
public abstract class GameTest {

	/**
	 * These are Android key codes, as sent to the device by press, hold and release.
	 */
	static final int DOWN = KeyEvent.KEYCODE_DPAD_DOWN,
			LEFT = KeyEvent.KEYCODE_DPAD_LEFT, CENTER = KeyEvent.KEYCODE_DPAD_CENTER,
			BACK = KeyEvent.KEYCODE_BACK;

	protected Device device;

	@After
	public void stopGame() throws InterruptedException {
		// device stays null when a test never started the game, so stop is only asked of a started
		// one.
		if (device != null)
			device.stop();
	}

	/** Starts the game and skips the splash with CENTER; returns at the first menu. */
	protected void startToMenu() throws Exception {
		device = Device.start();
		assertTrue("splash", device.waitFor(GameView.APPSTATE_SPLASH_MENU, 30000));
		device.press(CENTER);
		assertTrue("first menu", device.waitFor(GameView.APPSTATE_MENU, 5000));
	}

	/** Picks row i of the menu shown by keys, and waits until the game has acted on it. */
	protected void choose(int row) throws Exception {
		MenuManager shown = GameView.menu;
		// A fresh menu has no row selected, so row + 1 DOWN presses reach the row. Presses past
		// the last row stay on it.
		for (int i = 0; i <= row; i++)
			device.press(DOWN);
		device.press(CENTER);
		// The menu has been acted on once a new menu object is shown, or none while the app has
		// left the menu state. Comparing objects also catches a menu rebuilt for the same state.
		assertTrue("menu row " + row, device.until(() -> GameView.menu != shown
				&& (GameView.menu != null || GameView.appState != GameView.APPSTATE_MENU), 5000));
	}

	/** From a first run's language menu, picks English and sound on, up to the main menu. */
	protected void startToMainMenu() throws Exception {
		startToMenu();
		// Row 0 is English on the language menu, then yes on the sound menu.
		choose(0);
		choose(0);
		assertTrue(device.until(() -> GameView.menu != null && GameView.menuState == GameView.MENU_MAIN, 5000));
	}

	/**
	 * Starts a new game with the main menu's Play and stops the game loop at the level's intro, so
	 * that the test plays the loop's ticks itself.
	 */
	protected GameEngine newGame() throws Exception {
		startToMainMenu();
		choose(0);
		assertTrue(device.until(() -> GameView.gameState == GameView.NEXT_LEVEL_STATE, 5000));
		// The loop is stopped once NEXT_LEVEL_STATE is reached, so the intro goes no further until
		// tick plays it.
		device.stopLoop();
		return GameView.gameEngine;
	}

	/** Ticks of the game loop's logic, 50 ms of game time each, as GameThread.run plays them. */
	protected void tick(int ticks) {
		for (int i = 0; i < ticks; i++) {
			device.view.thread.process();
			// With the loop stopped, processTime moves only here, so game logic sees 50 ms per
			// tick.
			GameView.processTime += 50;
		}
	}

	/** Ticks until the game reaches the state, at most max ticks. */
	protected void tickUntil(int gameState, int max) {
		for (int i = 0; i < max && GameView.gameState != gameState; i++)
			tick(1);
		// This fails if max ticks pass without reaching the state.
		assertEquals(gameState, GameView.gameState);
	}

	/** Goes straight to the playing state of the loaded level. */
	protected static void play() {
		// Both fields are set, so no other state is left pending.
		GameView.gameState = GameView.newGameState = GameView.PLAYING_GAME_STATE;
	}

	/**
	 * Replaces the chain with bubbles of these colours, without items, the first at the given track
	 * distance and each next one a bubble further along.
	 */
	protected static Bubble[] chain(GameEngine engine, int distance, int... colours) {
		// The loop relies on delete unlinking the head, or it never ends.
		while (GameEngine.firstActiveBubble != null)
			GameEngine.firstActiveBubble.delete();
		// a new bubble enters at the head, so the first colour is made last
		for (int i = colours.length - 1; i >= 0; i--)
			engine.createBubble(colours[i]);
		Bubble[] chain = new Bubble[colours.length];
		Bubble bubble = GameEngine.firstActiveBubble;
		for (int i = 0; i < chain.length; i++, bubble = bubble.next) {
			// Items are cleared so that exploding a bubble in a test has no item effect by chance.
			bubble.item = Bubble.ITEM_NONE;
			// Bubble i stands at distance + i diameters, so neighbours touch with no gap.
			bubble.distance = distance + i * GameEngine.BUBBLE_DIAMETER;
			// Screen coordinates follow the new distance only after this call.
			bubble.calculateBubblePos();
			chain[i] = bubble;
		}
		return chain;
	}

	static boolean exploding(Bubble bubble) {
		// This counts both a bubble marked to explode at its next update and one already in
		// EXPLOSION_BUBBLE or a higher state.
		return bubble.nextState == Bubble.EXPLOSION_BUBBLE || bubble.state >= Bubble.EXPLOSION_BUBBLE;
	}
}

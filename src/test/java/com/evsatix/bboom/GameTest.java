package com.evsatix.bboom;

import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Starts the game on the device stand-in, as a player does, and stops its loop after each test. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screen.class)
public abstract class GameTest {

	static final int UP = KeyEvent.KEYCODE_DPAD_UP, DOWN = KeyEvent.KEYCODE_DPAD_DOWN,
			CENTER = KeyEvent.KEYCODE_DPAD_CENTER, BACK = KeyEvent.KEYCODE_BACK;

	protected Device device;

	@After
	public void stopGame() {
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
		for (int i = 0; i <= row; i++)
			device.press(DOWN);
		device.press(CENTER);
		assertTrue("menu row " + row, device.until(() -> GameView.menu != shown, 5000));
	}

	/** From a first run's language menu, picks English and sound on, up to the main menu. */
	protected void startToMainMenu() throws Exception {
		startToMenu();
		choose(0);
		choose(0);
		assertTrue(device.until(() -> GameView.menu != null && GameView.menuState == GameView.MENU_MAIN, 5000));
	}
}

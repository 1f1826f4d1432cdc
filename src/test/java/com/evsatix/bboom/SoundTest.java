/*
 * Checks the sound choice and the sound box. Yes on the first-run sound menu plays the menu music,
 * and no in the options stops it. Unloading after more sounds were loaded than the box has slots
 * leaves nothing playing.
 */
package com.evsatix.bboom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evsatix.bboom.tools.PWSoundbox4;

import org.junit.Test;

public class SoundTest extends GameTest {

	@Test
	public void yesPlaysTheMenuMusicAndNoStopsIt() throws Exception {
		startToMenu();
		choose(0); // English
		assertEquals(GameView.MENU_SOUND_INIT, GameView.menuState);
		choose(0); // yes
		assertTrue(BubbleBoom.enableSound);
		assertEquals(GameView.menuMusic, PWSoundbox4.get().getActualPlayingSound());
		choose(1); // options
		choose(0); // sound
		assertEquals(GameView.MENU_SOUND, GameView.menuState);
		choose(1); // no
		assertFalse(BubbleBoom.enableSound);
		assertEquals(PWSoundbox4.NO_SOUND, PWSoundbox4.get().getActualPlayingSound());
		assertEquals(GameView.MENU_MAIN, GameView.menuState);
	}

	/** Unloaded players are gone, even when more sounds were loaded than there are slots. */
	@Test
	public void unloadAllFreesEverySoundLoaded() throws Exception {
		device = Device.start();
		device.stopLoop();
		PWSoundbox4 box = PWSoundbox4.get();
		// The bound is inclusive, so MAX_ELEMENTS + 1 sounds are loaded, one more than the slots.
		for (int i = 0; i <= PWSoundbox4.MAX_ELEMENTS; i++)
			box.loadSound(device.activity, R.raw.menu);
		box.play((byte) 0);
		box.unloadAll();
		// Stopping and setting the volume after unloadAll must still run without error.
		box.stopAll();
		box.setNewVolumenLevel(50);
		assertEquals(PWSoundbox4.NO_SOUND, box.getActualPlayingSound());
	}
}

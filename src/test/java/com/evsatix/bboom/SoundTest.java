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
}

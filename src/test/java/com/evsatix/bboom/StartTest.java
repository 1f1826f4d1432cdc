package com.evsatix.bboom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.io.OutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

public class StartTest extends GameTest {

	@Test
	public void firstRunShowsLogoThenSplashThenLanguageMenu() throws Exception {
		device = Device.start();
		assertEquals(GameView.APPSTATE_LOGOINTRO, GameView.appState);
		assertTrue(device.until(() -> device.view.thread.logoState == GameView.GameThread.LOGOINTRO_STOP, 20000));
		// the logo stands in the middle of the black screen
		Bitmap logo = device.screen.frame();
		assertEquals(0xFFF0F0F0, logo.getPixel(160, 240));
		assertEquals(0xFF000000, logo.getPixel(10, 10));
		assertTrue(device.waitFor(GameView.APPSTATE_SPLASH_MENU, 20000));
		assertTrue(device.waitFor(GameView.APPSTATE_MENU, 20000));
		assertEquals(GameView.MENU_LANG_INIT, GameView.menuState);
		assertEquals("en", device.view.thread.PW_LANG_TEXTFILE_NAME_EXT[device.view.thread.langId]);
	}

	@Test
	public void laterRunLoadsSavedLanguageAndCenterSkipsSplashToSoundMenu() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		try (OutputStream out = app.openFileOutput("lang.dat", Context.MODE_PRIVATE)) {
			out.write(GameView.GameThread.PW_LANG_ES);
		}
		device = Device.start();
		assertTrue(device.waitFor(GameView.APPSTATE_SPLASH_MENU, 30000));
		device.press(CENTER);
		assertEquals(GameView.APPSTATE_MENU, GameView.appState);
		assertEquals(GameView.MENU_SOUND_INIT, GameView.menuState);
		assertEquals("SONIDO", device.view.thread.lang[Lang.INDEX_SOUND]);
		// each loop pads its frame to 50 ms, so game time runs no faster than real time
		long game = GameView.processTime, real = System.currentTimeMillis();
		Thread.sleep(2000);
		assertTrue(GameView.processTime - game <= System.currentTimeMillis() - real + 50);
	}

	/** On a screen larger than the images, the splash and the menu background keep their size, centred. */
	@Test
	@Config(qualifiers = "w400dp-h600dp-port-mdpi")
	public void splashAndMenuBackgroundAreCentredAtTheirOwnSize() throws Exception {
		device = Device.start();
		assertTrue(device.waitFor(GameView.APPSTATE_SPLASH_MENU, 30000));
		Rect centred = new Rect(40, 60, 360, 540);
		assertEquals(centred, device.view.thread.splashImage.getBounds());
		Field background = GameView.GameThread.class.getDeclaredField("menuBackground");
		background.setAccessible(true);
		assertEquals(centred, ((Drawable) background.get(device.view.thread)).getBounds());
	}
}

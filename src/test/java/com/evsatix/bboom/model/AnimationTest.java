package com.evsatix.bboom.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.evsatix.bboom.R;
import com.evsatix.bboom.tools.AnimationHandler;

import java.io.StringReader;
import java.lang.reflect.Field;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

@RunWith(RobolectricTestRunner.class)
public class AnimationTest {

	final Context context = RuntimeEnvironment.getApplication();
	final Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));

	/** Loads a project, checks its sprites are its drawables, and draws what the game draws. */
	ZedAnimation project(String name, int frames, int animations, int... sprites) throws Exception {
		ImageLibrary.initializeLibrary(context);
		ZedAnimation project = new ZedAnimation("/assets/" + name + ".xml", context);
		int drawables = 0;
		for (Field field : R.drawable.class.getFields())
			if (field.getName().matches(name + "\\d{4}"))
				drawables++;
		assertEquals(name, drawables, project.frameLengths == null ? -1 : countSprites(project));
		for (int f = 0; f < frames; f++)
			project.drawFrame(canvas, null, f, 160, 240, ZedAnimation.TRANSFORM_NONE);
		for (int a = 0; a < animations; a++) {
			assertTrue(name + " animation " + a, project.animationLengths[a] > 0);
			project.drawAnimation(canvas, null, a, 1234, 160, 240, true, ZedAnimation.TRANSFORM_FLIP_HORIZONTAL);
		}
		for (int s : sprites)
			project.drawSprite(canvas, null, s, 160, 240, ZedAnimation.TRANSFORM_NONE);
		return project;
	}

	static int countSprites(ZedAnimation project) {
		int n = 0;
		try {
			while (true)
				project.getSpriteW(n++);
		} catch (ArrayIndexOutOfBoundsException e) {
			return n - 1;
		}
	}

	@Test
	public void everyProjectHoldsWhatTheGameDraws() throws Exception {
		project("rata", 0, 8, 31, 32, 33);
		project("bym", 1, 3);
		project("ib", 0, 9);
		project("itemycamino", 6, 0);
		project("explosionburbuja", 0, 14);
		project("display", 12, 0);
		project("pantallafinaljuego", 0, 1);
		project("pantallafinalnivel10", 0, 1);
		project("pantallafinalnivel20", 0, 1);
		project("pantallafinalnivel30", 0, 1);
		project("dedos_ojos", 0, 2, 4);
		project("font", 64, 0);
	}

	@Test
	public void frameForATimeLoopsOrStopsAtTheEnd() throws Exception {
		ZedAnimation explosion = project("explosionburbuja", 0, 1);
		int[] lengths = explosion.frameLengths[0];
		int start = 0;
		for (int k = 0; k < lengths.length; k++) {
			// one tempo unit (10 ms) into frame k
			assertEquals(k, explosion.getFramePos(0, (start + 1) * 10L, false));
			assertFalse(explosion.animFinished);
			start += lengths[k];
		}
		assertEquals(start, explosion.animationLengths[0]);
		// once: past the end it stays on the last frame and is finished
		assertEquals(lengths.length - 1, explosion.getFramePos(0, (start + 5) * 10L, false));
		assertTrue(explosion.animFinished);
		// looping: it wraps to the start
		assertEquals(0, explosion.getFramePos(0, (start + 1) * 10L, true));
		assertFalse(explosion.animFinished);
	}

	/** A coordinate whose text comes in pieces is read whole. */
	@Test
	public void coordinatesHandedOverInPiecesAreReadWhole() throws Exception {
		String xml = "<project><frames count=\"1\"><f idx=\"0\" c=\"1\"><s i=\"0\"><x>-123</x><y>45</y></s></f></frames></project>";
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		// as SAX allows, the text is handed over in pieces: here one character at a time
		XMLFilterImpl pieces = new XMLFilterImpl(factory.newSAXParser().getXMLReader()) {
			@Override
			public void characters(char[] ch, int start, int length) throws SAXException {
				for (int i = 0; i < length; i++)
					super.characters(ch, start + i, 1);
			}
		};
		AnimationHandler handler = new AnimationHandler();
		pieces.setContentHandler(handler);
		pieces.parse(new InputSource(new StringReader(xml)));
		AnimationHandler.Sprite sprite = handler.getFramesArray().get(0).sprites.get(0);
		assertEquals(-123, sprite.x);
		assertEquals(45, sprite.y);
	}
}

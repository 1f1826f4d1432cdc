package com.evsatix.bboom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.evsatix.bboom.model.ImageLibrary;
import com.evsatix.bboom.model.PWPiFont;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FontTest {

	// as BubbleBoom does before the font is loaded, so that the test runs alone too
	{
		ImageLibrary.initializeLibrary(RuntimeEnvironment.getApplication());
	}
	final PWPiFont font = PWPiFont.load("/assets/font.xml", RuntimeEnvironment.getApplication());
	final Canvas canvas = new Canvas(Bitmap.createBitmap(320, 100, Bitmap.Config.ARGB_8888));

	/** Every character the texts show has a glyph; one missing from the table is measured and drawn as nothing. */
	@Test
	public void tableHoldsEveryCharacterOfEveryLanguageFile() throws Exception {
		for (String language : new String[] { "en", "fr", "de", "it", "es" }) {
			String[] lines = LanguageTest.texts(language);
			// Each language file has exactly INDEX_LOADING + 1 lines. A line added or lost shifts
			// every index after it.
			assertEquals(language, Lang.INDEX_LOADING + 1, lines.length);
			for (String line : lines) {
				// $0 takes digits and $1 a colour name, so the characters they bring in are
				// checked in their place.
				String text = line.replace("$0", "0123456789").replace("$1", lines[Lang.BLUE_LANG]);
				for (char c : (text + "x0123456789").toCharArray())
					assertTrue(language + " " + c, c == ' ' || c == '\n' || font.getLineWidth(new char[] { c }) > 0);
			}
		}
		// centred text is measured, then drawn
		assertEquals(font.getLineWidth("AB".toCharArray()) + font.charSpacing,
				font.drawString(canvas, "A\u2603B", 160, 20, PWPiFont.HCENTER));
	}

	/** Loading another font leaves the glyph table of the first as it was. */
	@Test
	public void eachFontKeepsItsOwnTable() {
		int width = font.getLineWidth("AB".toCharArray());
		// The second font is loaded only for its effect on shared state. Its result is not kept.
		PWPiFont.load("/assets/font_a.xml", RuntimeEnvironment.getApplication());
		assertEquals(width, font.getLineWidth("AB".toCharArray()));
	}

	/** Lines drawn from a range of line data stand where the box's anchor puts them. */
	@Test
	public void lineRangesAreAnchoredLikeTheBox() {
		char[] text = "AB CD\nEF".toCharArray();
		short[][] lines = font.getLineData(text, 200);
		for (int anchor : new int[] { PWPiFont.LEFT, PWPiFont.HCENTER, PWPiFont.RIGHT }) {
			Bitmap box = Bitmap.createBitmap(320, 100, Bitmap.Config.ARGB_8888);
			font.drawFastString(new Canvas(box), text, 10, 0, 200, 100, anchor, lines);
			for (boolean withImage : new boolean[] { false, true }) {
				Bitmap range = Bitmap.createBitmap(320, 100, Bitmap.Config.ARGB_8888);
				if (withImage)
					font.drawFastStringWithImage(new Canvas(range), text, lines, 10, 0, 200, anchor, 0, 2);
				else
					font.drawFastString(new Canvas(range), text, lines, 10, 0, 200, anchor, 0, 2);
				assertTrue(anchor + " " + withImage, box.sameAs(range));
			}
		}
	}

	@Test
	public void wrappedTextBreaksAtItsWidthAndAtCaret() {
		// A line data row is {first char, last char, width}. "AB CD\nEF" gives rows starting at 0
		// and 6, and the newline at 5 belongs to no row.
		char[] text = "AB CD\nEF".toCharArray();
		int ab = font.getLineWidth("AB".toCharArray()), cd = font.getLineWidth("CD".toCharArray()),
				ef = font.getLineWidth("EF".toCharArray()), both = font.getLineWidth("AB CD".toCharArray());
		// a word joins the line while the line stays narrower than the width
		assertArrayEquals(new short[][] { { 0, 4, (short) both }, { 6, 7, (short) ef } },
				font.getLineData(text, both + font.charSpacing + 1));
		// At exactly both + charSpacing the joined line no longer fits, so each word gets its own
		// row. The space at 2 is in none of them.
		assertArrayEquals(new short[][] { { 0, 1, (short) ab }, { 3, 4, (short) cd }, { 6, 7, (short) ef } },
				font.getLineData(text, both + font.charSpacing));
	}
}

package com.evsatix.bboom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.evsatix.bboom.model.PWPiFont;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FontTest {

	final PWPiFont font = PWPiFont.load("/assets/font.xml", RuntimeEnvironment.getApplication());

	/** A character missing from the table throws when it is measured or drawn. */
	@Test
	public void tableHoldsEveryCharacterOfEveryLanguageFile() throws Exception {
		for (String language : new String[] { "en", "fr", "de", "it", "es" }) {
			String[] lines = LanguageTest.texts(language);
			assertEquals(language, Lang.INDEX_LOADING + 1, lines.length);
			for (String line : lines) {
				String text = line.replace("$0", "0123456789").replace("$1", lines[Lang.BLUE_LANG]);
				for (String row : text.split("\n"))
					font.getLineWidth(row.toCharArray());
			}
		}
		font.getLineWidth("x0123456789".toCharArray());
	}

	@Test
	public void wrappedTextBreaksAtItsWidthAndAtCaret() {
		char[] text = "AB CD\nEF".toCharArray();
		int ab = font.getLineWidth("AB".toCharArray()), cd = font.getLineWidth("CD".toCharArray()),
				ef = font.getLineWidth("EF".toCharArray()), both = font.getLineWidth("AB CD".toCharArray());
		// a word joins the line while the line stays narrower than the width
		assertArrayEquals(new short[][] { { 0, 4, (short) both }, { 6, 7, (short) ef } },
				font.getLineData(text, both + font.charSpacing + 1));
		assertArrayEquals(new short[][] { { 0, 1, (short) ab }, { 3, 4, (short) cd }, { 6, 7, (short) ef } },
				font.getLineData(text, both + font.charSpacing));
	}
}

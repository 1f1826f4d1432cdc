package com.evsatix.bboom.model;

import android.content.Context;
import android.graphics.Canvas;

import com.evsatix.bboom.tools.AnimationHandler;
import com.evsatix.bboom.tools.Tools;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Bitmap font whose glyphs are frames of a ZedAnimation, found through a character-to-frame table.
 */
public class PWPiFont
{
	public static final int HCENTER	=  1;
	public static final int VCENTER	=  2;
	public static final int LEFT	=  4;
	public static final int RIGHT	=  8;
	public static final int TOP		= 16;
	public static final int BOTTOM	= 32;
	
	public int fontHeight;
	public int lineSpacing;
	public int charSpacing;
	public int spaceSize;

	ZedAnimation thePif;
	/**
	 * Each font has its own glyph table; the char count is static, so loading another font
	 * replaces it.
	 */
	private Hashtable<Character, Short> fonts;
	private static Context	context;
	private static int charQuantity;

	/** --- Optimizacion en drawString --- */
	public static short LINEDATA_WIDTH			= 2;
	public static short LINEDATA_INDEX_LEFT		= 0;
	public static short LINEDATA_INDEX_RIGHT	= 1;
	
	private static AnimationHandler xmlInputHandler;

	
	private static int fileReference;
	
	private PWPiFont() { }
	
	public static PWPiFont load(String resource, Context context) 
	{
		PWPiFont.context = context;
		PWPiFont font = new PWPiFont();
		
		try
		{
			InputStream is = PWPiFont.class.getResourceAsStream(resource);
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			xmlInputHandler = new AnimationHandler();
			xr.setContentHandler(xmlInputHandler);
	        xr.parse(new InputSource(is));
			is.close();
			
	        font.thePif = new ZedAnimation(xmlInputHandler, context, resource);
			
			font.fonts	= xmlInputHandler.getFontsArray();
			
			fileReference = Tools.getResourceReference(resource);
			
			font.fontHeight		= xmlInputHandler.fontHeight;
			font.lineSpacing	= xmlInputHandler.lineSpace;
			font.charSpacing	= xmlInputHandler.charSpacing;
			font.spaceSize		= xmlInputHandler.spaceSize;
			
			charQuantity =  xmlInputHandler.getFontsArray().size();
		}
		catch (Exception e) 
		{
			// On failure the font is still returned, with fields that were not yet set left at
			// zero.
			e.printStackTrace();
		}
		
		return font;
	}
	
	// ------------------------------------------------------------------------------------------------
	// drawFastString
	// ------------------------------------------------------------------------------------------------
	/**
	 * Draws a line of text at x (anchored by anchor parameter) given a LineData structure which
	 * contains what part of the string inputString to pick, and how much width is required in pixels to
	 * draw this line.
	 * 
	 * @param g           Canvas where it will be painted
	 * @param inputString The string to draw.
	 * @param x           X position
	 * @param y           Y position
	 * @param anchor      anchor for alignment
	 * @param lineData    LineData structure which contains indexes of the string and the required line width.
	 */
	public void drawFastString(Canvas g, char[] inputString, int x, int y, int anchor, short[] lineData)
	{
		// The x passed in is the anchor point; right alignment moves left by the full line width,
		// centre by half.
		if((anchor & RIGHT) != 0)
			x -= lineData[LINEDATA_WIDTH];
		else if((anchor & HCENTER) != 0)
			x -= (lineData[LINEDATA_WIDTH] / 2);
		
		// Both indexes are inclusive.
		for(int i = lineData[LINEDATA_INDEX_LEFT]; i < lineData[LINEDATA_INDEX_RIGHT] + 1; i ++) {
			x += drawChar(g, inputString[i], x, y) + charSpacing;
		}
	}
	
	public short[][] drawString(Canvas g, String inputString, int x, int y, int width, int height, int anchor)
	{
		return drawString(g, inputString.toCharArray(), x, y, width, height, anchor);
	}
	
	public short[][] drawString(Canvas g, char[] inputString, int x, int y, int width, int height, int anchor)
	{
		
		short[][] mLineData = getLineData(inputString, width);

		drawFastString(g, inputString, x, y, width, height, anchor, mLineData);
		
		return mLineData;
	}
	
	public int drawString(Canvas g, String inputString, int x, int y, int anchor) {
		return drawString(g, inputString.toCharArray(), x, y, anchor);
	}
	
	/**
	 * Draws a string without formatting.
	 * 
	 * @param g Canvas where the string will be painted.
	 * @param inputString The string to paint.
	 * @param x Position in X
	 * @param y Position in Y
	 * @param anchor Alignment
	 */
	public int drawString(Canvas g, char[] inputString, int x, int y, int anchor) {
		if((anchor & TOP) != 0) {
			y += fontHeight;
		} else if((anchor & BOTTOM) != 0) {
			y -= lineSpacing;
		} else if((anchor & VCENTER) != 0) {
			y += fontHeight / 2;
		}
		
		int initX = 0;
		if((anchor & RIGHT) != 0) {
			initX = getLineWidth(inputString);
			x -= initX;
		} else if((anchor & HCENTER) != 0) {
			initX = getLineWidth(inputString);
			x -= (initX / 2);
		}

		
		// With a left anchor initX accumulates the drawn width and is returned; otherwise it is
		// returned as the measured width and x itself advances.
		if(initX == 0)
		for(int i = 0; i < inputString.length; i++) {
			initX = drawChar(g, inputString[i], x + initX, y) + initX + charSpacing;
		} else {
			for(int i = 0; i < inputString.length; i++)
				x = drawChar(g, inputString[i], x, y) + x + charSpacing;
		}
		
		return initX;
	}
	
	public void drawFastString(Canvas g, char[] inputString, short[][] inputLineData, int x, int y, int width, int anchor,
			int lineaInicio, int lineasDibujar) {
		int limiteLineas = lineaInicio + lineasDibujar;
		if (limiteLineas>inputLineData.length)
			limiteLineas = inputLineData.length;
		int cursorPositionY =  y + fontHeight;
		// As in the box version, x moves to the box's right edge or centre for those anchors.
		if((anchor & RIGHT) != 0) {
			x += width;
		} else if((anchor & HCENTER) != 0) {
			x += (width / 2);
		}
		for (int i=lineaInicio;i<limiteLineas;i++){ 
			if (inputLineData[i][LINEDATA_WIDTH]!=0){
				drawFastString(g, inputString, x, cursorPositionY, anchor, inputLineData[i]);
			}						
			cursorPositionY += lineSpacing + fontHeight;
		}
	}

	public void drawFastStringWithImage(Canvas g, char[] inputString, short[][] inputLineData, int x, int y, int width, int anchor,
			int lineaInicio, int lineasDibujar) {
		int limiteLineas = lineaInicio + lineasDibujar;
		if (limiteLineas>inputLineData.length)
			limiteLineas = inputLineData.length;
		int cursorPositionY =  y + fontHeight;
		if((anchor & RIGHT) != 0) {
			x += width;
		} else if((anchor & HCENTER) != 0) {
			x += (width / 2);
		}
		for (int i=lineaInicio;i<limiteLineas;i++){ 
			if (inputLineData[i][LINEDATA_WIDTH]!=0){
				for(int i1 = inputLineData[i][LINEDATA_INDEX_LEFT]; i1 < inputLineData[i][LINEDATA_INDEX_RIGHT] + 1; i1 ++) {
					// A '~' as the last character of a line reads past it and can throw.
					if (inputString[i1] == '~'){
						// The digit after '~' is parsed, but no image is drawn for it.
						Integer.valueOf("" + inputString[i1 + 1]).intValue();
					}
					
				}
				drawFastString(g, inputString, x, cursorPositionY, anchor, inputLineData[i]);
			}						
			cursorPositionY += lineSpacing + fontHeight;
		}
	}
	
	public short[][] drawFastString(Canvas g, char[] inputString, int x, int y, int width, int height, int anchor, short[][] inputLineData)
	{
		// Lines that fit in the box; when more than one fits and the height is not an exact
		// multiple, one line fewer is used.
		int lines 			= height / fontHeight;
		
		if(lines > 1 && (height % fontHeight != 0))
			lines --;
		
		if(inputLineData.length < lines)
			lines = inputLineData.length;
		
		// Total block height used for bottom and vertical centre alignment; one line takes just
		// fontHeight.
		int fontheightNueva = lines < 2 ? fontHeight : (fontHeight+lineSpacing)*lines;
				
		int endPositionY 	= y + fontHeight;
		
		// y is the top of the box and endPositionY is a baseline, which is why fontHeight is
		// added.
		if((anchor & BOTTOM) != 0) {
			endPositionY = (y - fontheightNueva + fontHeight);
		} else if((anchor & VCENTER) != 0) {						
			endPositionY =((fontHeight + y) + ((height-fontheightNueva)>>1));
		}
		
		if((anchor & RIGHT) != 0) {
			x += width;
		} else if((anchor & HCENTER) != 0) {
			x += (width / 2);
		}
		
		for (int i=0;i<lines;i++){
			if (inputLineData[i][LINEDATA_WIDTH]!=0){
				drawFastString(g, inputString, x, endPositionY, anchor, inputLineData[i]);
			}						
			endPositionY += lineSpacing + fontHeight;
		}
		return inputLineData;
	}
	
	public int drawChar(Canvas g, char character, int x, int y)
	{
		int indice = -1;
		
		int ancho = 0;
		if(character == ' ')
			ancho = this.spaceSize;
		else
		{			
			// A character absent from the table counts as -1 and is drawn as nothing.
			if((indice = fonts.containsKey(character) ? fonts.get(character) : -1) != -1)
			{
				thePif.drawFrame(g,null, indice, x, y, ZedAnimation.TRANSFORM_NONE);
				ancho = thePif.getFrameWidth(indice);
			}
			else
				ancho = 0;
		}		
		return ancho;
	}
	
	/**
	 * This method generates a LineData structure which informs what is the first and last drawable character and
	 * how much width it is required.
	 * 
	 * @param inputString Input string which we want to obtain LineData.
	 * @param widthConstraint Maximun width we want to use to paint the text.
	 * @return Array of LineData structures, one for each line.
	 */
	public short[][] getLineData(char[] inputString, int widthConstraint)
	{

		Vector result = new Vector ( );
		
		/** --- Crea y añade el primer elemento --- */
		short[] aux = {0, 0, 0};
		
		char j = 0;
		
		for(int i = 0; i < inputString.length; i++)
		{
			if(i < inputString.length)
				j = inputString[i];

			int widthPalabra = 0;
			
			while((i < inputString.length) && (j != '\n') && (j != ' '))
			{
				int ww = getCharacterWidth(j) + charSpacing;
				
				widthPalabra += (ww);		
				
				i++;
				
				if(i < inputString.length)
					j = inputString[i];
			}
			
			// The first word always goes on an empty line, even if it is wider than the
			// constraint.
			if(aux[2] == 0)
			{
				aux[1] = (short)(i - 1);
				aux[2] += widthPalabra;
			}
			else
			{
				if((aux[2] + ( spaceSize + charSpacing) + widthPalabra < widthConstraint))
				{
					aux[1] = (short)(i - 1);
					aux[2] += (spaceSize + charSpacing) + widthPalabra;
				}
				else
				{
					result.addElement(aux);
					aux = new short[] {
							(short)(((short[])result.elementAt(result.size() - 1))[LINEDATA_INDEX_RIGHT] + 2),
							(short)(i - 1),
							(short)widthPalabra
					};
				}
			}

			// A newline always closes the line; the next one starts after it with zero width.
			if(i < inputString.length && j == '\n')
			{
				result.addElement(aux);
				aux = new short[] {(short)(i + 1), (short)(i + 1), 0 };
			}
		}
		
		/** --- Evita irse a un indice fuera del alcance --- */
		if(aux[LINEDATA_INDEX_LEFT] > inputString.length - 1)	aux[LINEDATA_INDEX_LEFT] = (short)(inputString.length - 1);
		if(aux[LINEDATA_INDEX_RIGHT] > inputString.length - 1)	aux[LINEDATA_INDEX_RIGHT] = (short)(inputString.length - 1);
		
		/** --- Evita irse a un numero negativo --- */
		if(aux[LINEDATA_INDEX_LEFT] < 0)	aux[LINEDATA_INDEX_LEFT] = 0;
		if(aux[LINEDATA_INDEX_RIGHT] < 0)	aux[LINEDATA_INDEX_RIGHT] = 0;
		
		result.addElement(aux);

		//Convertirlo en un vector de short[]
		short[][] ret = new short[result.size()][];
		
		for(int i = 0; i < result.size(); i++)
		{
			short[] lD  = (short[]) result.elementAt(i);
			ret[i] = new short[3];
			ret[i][LINEDATA_INDEX_LEFT] = lD[LINEDATA_INDEX_LEFT];
			ret[i][LINEDATA_INDEX_RIGHT] = lD[LINEDATA_INDEX_RIGHT];
			// Every character added one trailing charSpacing, which is removed here; for example
			// glyphs 5 and 6 with spacing 1 give 13 - 1 = 12.
			ret[i][LINEDATA_WIDTH] = lD[LINEDATA_WIDTH] >= charSpacing ? (short)(lD[LINEDATA_WIDTH] - charSpacing) : 0;
		}
	
		return ret;
	}
	
	/**
	 * This method returns the width required to paint a string.
	 * 
	 * @param inputString Input string.
	 * @return Required width to paint the string no matter the height.
	 */
	public int getLineWidth(char[] inputString)
	{
		int res = 0;
		
		if(inputString.length >= 1)
		{
			// Spacing is added only between characters, so n characters add n-1 spacings.
			res += getCharacterWidth(inputString[0]);
			
			for(int a = 1; a < inputString.length; a++)
			{
				char aux = inputString[a];
				res += getCharacterWidth(aux) + charSpacing;
			}
		}
		
		return res;
	}
	
	/**
	 * This method returns the width required for the character given.
	 * 
	 * @param ch Character we want to know its width.
	 * @return Width required to paint character, no matter the height.
	 */
	private int getCharacterWidth(char ch)
	{
		int ret = 0;
		
		if(ch == ' ')
			ret = spaceSize;
		else 
		{
			int indiceFrame = fonts.containsKey(ch) ? fonts.get(ch) : -1;
			
			if(indiceFrame < 0)
				ret = 0;
			else
				ret = thePif.getFrameWidth(indiceFrame);
		}		
		return ret;
	}
}

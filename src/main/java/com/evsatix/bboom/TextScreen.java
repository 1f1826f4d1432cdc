/*
 * Shows a title and word-wrapped text, and marks itself closed on touch release or fire so the
 * caller can poll isClosed. The constructor wraps the text once, at screen width minus 10. paint
 * draws a bar with a divider line and the centred title, and draws nothing when title is null.
 */
package com.evsatix.bboom;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.evsatix.bboom.model.PWPiFont;

public class TextScreen {
	
	public PWPiFont  titleFont;	
	public PWPiFont  textFont;
	public String     title;
	public String      text;
	public int      textH;
	public int 	titleH;
	public int		posX;
	public int 	posY;	
	public boolean closed=false;
	public short      textData[][];
	public static final int COLOR_MENU_SELECTOR=0xaa3864d4;
	public static final int COLOR_MENU_BARS = 0xaa432c07;
	public static final int COLOR_MENU_BAR_LINE =0xaae8c90f;

	
	public static final int IN_GAME_MENU_COLOR_1=0x0aa67540;
	public static final int IN_GAME_MENU_COLOR_2=0xaa000000;	
	
	public TextScreen(PWPiFont _fontTitle, String _title,PWPiFont _fontText, String _text,int _x, int _y){
		titleFont=_fontTitle;
		textFont=_fontText;		
		title=_title;
		text=_text;
		posX=_x;
		posY=_y;
		// The title bar is the title font height plus 4 pixels of padding.
		titleH= titleFont.fontHeight+4;				
		textData= textFont.getLineData(text.toCharArray(),GameEngine.screen_width-10);
		// textH comes from the third value of the first row of the wrapped-line table.
		textH= textData[0][2];

	}
	public void process() {
		
	}
	public boolean isClosed() {
		return closed;
	}
	public void paint(Canvas g, Paint brush) {
	                 if(title!=null){
				 		brush.reset();
				 		brush.setColor(Color.RED);
				 		brush.setStyle(Paint.Style.FILL);
				 		brush.setColor(COLOR_MENU_BARS);
				 		g.drawRect(0, 0, GameEngine.screen_width, titleH, brush);
				 		brush.setColor(COLOR_MENU_BAR_LINE);	
				 		g.drawLine(0, (titleH), GameEngine.screen_width, (titleH), brush);
	
				 		// Bottom-aligned at titleH-1, so the title sits just above the divider
				 		// line.
				 		titleFont.drawString(g,title,0,0,GameEngine.screen_width,titleH-1,PWPiFont.HCENTER | PWPiFont.BOTTOM);
	                 }
	}
	public void processTouchPressed() {
		
	}
	public void processTouchReleased() {
		// A press alone leaves the screen open; only the release closes it.
		closed =true;
	}
	public void processUp() {
		
	}
	public void processDown() {
		
	}
	public void processFire() {
		 closed =true;
	}	
}

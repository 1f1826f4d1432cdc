/*
 * Shows a wrapped message with a title-less MenuManager of options below it. The constructor works
 * out the layout once. Every touch, key and selection call is passed straight to that menu, and
 * getValue reports its result.
 */
package com.evsatix.bboom;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.evsatix.bboom.model.PWPiFont;

public class DialogManager {

	public static final int SELECTED_NONE = -1;
	public static final int SELECTED_BACK = -2;
	
	private PWPiFont fontMessage, fontOptions;
	
	private String message;
	private boolean optionSelected;
	private int fontMsgHeight, menuX, messageY, messageHeight, menuY, messageX;
	private String[] menuOptions;
	private short[] returnedValues;
	public MenuManager menu;

	public DialogManager(PWPiFont _fontMessage, String _message,
			PWPiFont _fontOptions, String[] _menuOptions,short[] _returnedValues,int _x,int _y) {

		fontMessage = _fontMessage;
		message = _message;
		fontOptions = _fontOptions;
		menuOptions = _menuOptions;
		optionSelected = false;

		fontMsgHeight = fontMessage.fontHeight;
		// The option column always starts 150 px from the left, whatever messageX is.
		menuX = 150;

		returnedValues = _returnedValues;		
		messageX = _x;
		messageY = _y;
		// Height is the wrapped line count times the font height plus 4, using the screen width
		// minus both side margins. For example, 3 lines at 20 px give 64.
		messageHeight = fontMessage.getLineData(message.toCharArray(), GameEngine.screen_width - 2 * messageX).length * fontMsgHeight + 4;
		// The menu sits two message-font lines below the message's bottom. With y=40,
		// messageHeight=64 and a font height of 20, menuY is 144.
		menuY = messageHeight + _y + fontMsgHeight * 2 ; 
		menu = new MenuManager(null, null, _fontOptions, _menuOptions, _returnedValues, menuX, menuY);
	

	}

	public void process() {
		menu.process();
		
	}
	

	/**
	 * Stays SELECTED_NONE (-1) until the menu has an accepted option.
	 */
	public int getValue() {
		return menu.getSelectedItem();
	}
	
	public void processTouchPressed(float x, float y) {
		menu.processTouchPressed(x, y);
	}
	
	public void processTouchReleased(float x, float y) {
		menu.processTouchReleased(x, y);
	}

	public void processUp() {
		menu.processUp();
	}
	
	public void processDown(){
		menu.processDown();
	}
	
	public void processAccept() {
		menu.processAccept();
	}

	public void paint(Canvas g, Paint brush) {		
		// The text is centered horizontally between the side margins, inside the box computed in
		// the constructor.
		fontMessage.drawString(g, message, messageX, messageY, GameEngine.screen_width-messageX*2, messageY + messageHeight , PWPiFont.HCENTER | PWPiFont.TOP);	
		menu.paint(g, brush);
	}
}

/*
 * Draws a vertical list of fixed-height text options, with an optional title bar across the top.
 * Touch, up and down input all go through setSelectedOption, which moves the highlight and
 * restarts the selector animation. A release inside the list or processAccept sets optionSelected,
 * and only then does getSelectedItem map the highlighted index through returnedValues. paint grows
 * the highlight bar a step each frame toward the width of the highlighted text.
 */
package com.evsatix.bboom;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.evsatix.bboom.model.PWPiFont;

public class MenuManager {

	public static final int SELECTED_NONE = -1;
	public static final int SELECTED_BACK = -2;
	/**
	 * Distinct powers of two, so the flags can be combined with OR.
	 */
	public static final byte BUTTON_OK = 1 << 0;
	public static final byte BUTTON_CANCEL = 1 << 1;
	public static final byte BUTTON_BACK = 1 << 2;
	public static final byte BUTTON_DELETE = 1 << 3;

	public static final int MENU_TITLE_Y = 0;
	/**
	 * Replaced in the constructor: 0 without a title font, otherwise the font height plus 4.
	 */
	private int menuTitleHeight = 30;
	public static final int MAX_OPTION_HEIGHT = 50;

   //In game Menu Colors
	public static final int IN_GAME_MENU_COLOR_1 = 0x0AA67540;
	public static final int IN_GAME_MENU_COLOR_2 = 0xAA000000;
	
	public static final int COLOR_MENU_BARS = 0xAA432C07;
	public static final int COLOR_MENU_BAR_LINE = 0xAAE8C90F;
	public static final int COLOR_MENU_SELECTOR = 0xAA3864D4;
	
	private PWPiFont fontTitle, fontOptions;
	
	private String menuTitle;
	private String[] menuOptions;
	private int[] widths;
	private int selectedItem;
	/**
	 * Only ever set to true after construction, so once an option is accepted it stays accepted.
	 */
	private boolean optionSelected;
	private int optionHeight;
	private short[] returnedValues;
	private int menuX;
	private int menuY;
	private int menuH;
	private Rect selectorRect=new Rect();
	/**
	 * Target width is the option's text width plus menuX plus 5, because the bar starts at x=0.
	 * selectorWidth is the width currently drawn.
	 */
	private int selectorMaxWidth;
	private int selectorWidth;

	public MenuManager(PWPiFont _fontTitle, String _menuTitle,PWPiFont _fontOptions, String[] _menuOptions,short[] _returnedValues, int _menuX, int _menuY) {
		fontTitle = _fontTitle;
		menuTitle = _menuTitle;
		fontOptions = _fontOptions;
		menuOptions = _menuOptions;
		selectedItem = SELECTED_NONE;
		if (fontTitle == null) {
			menuTitleHeight = 0;
		} else {	
			menuTitleHeight = fontTitle.fontHeight + 4;
		}
		optionSelected = false;
		optionHeight = MAX_OPTION_HEIGHT;
		menuX = _menuX;
		menuY = _menuY;
		// Every option row is 50 px tall, so 4 options span 200 px.
		menuH = (optionHeight * menuOptions.length);
		
		returnedValues = _returnedValues;

		// if null return 0 to length-1
		if (returnedValues == null) {
			// Without a mapping, each option returns its own index.
			returnedValues = new short[menuOptions.length];
			for (short i = 0; i < menuOptions.length; i++)
				returnedValues[i] = i;
		}
		
		widths = new int[menuOptions.length];
		   for (int i=0; i < menuOptions.length; i++)
		   {
			   short[][] dataTemp = fontOptions.getLineData(menuOptions[i].toCharArray(), GameEngine.screen_width);
			   // Only the width of the first wrapped line is kept.
			   widths[i] = dataTemp[0][2];
		   }
	}

	public void process() {
	}

	public int getSelectedItem() {
		if (!optionSelected || selectedItem < 0)
			return SELECTED_NONE;
		return returnedValues[selectedItem];
	}

	public void setSelectedOption(int optionIndex) {
		// Re-selecting the current item does not restart the animation.
		if (optionIndex == selectedItem)
			return;
		selectedItem = optionIndex;		
		// A negative index keeps the old target width, while the drawn width still drops to 0.
		if(optionIndex >=0)			
			selectorMaxWidth = widths[optionIndex] + menuX +  5;
		selectorWidth = 0;
	}
	
	/**
	 * @param x posicion horizontal de touch
	 * @param y posicion vertical de touch
	 */
	public void processTouchPressed(float x, float y) {
		int newSelectedItem = SELECTED_NONE;
		// The bounds are strict and x is ignored. With menuY=144, a touch at y=250 picks
		// (250-144)/50 = 2; a touch exactly at menuY picks nothing.
		if (y > menuY && y < menuY + menuH) {
			newSelectedItem = (((int)y) - menuY) / optionHeight;
		}

		setSelectedOption(newSelectedItem);
	}
	
	
	/**
	 * @param x posicion horizontal de touch
	 * @param y posicion vertical de touch
	 */
	public void processTouchReleased(float x, float y) {
		int newSelectedItem = SELECTED_NONE;
		if (y > menuY && y < menuY + menuH) {
			newSelectedItem = (((int)y) - menuY) / optionHeight;
			if (newSelectedItem >= 0) {
				optionSelected = true;				
			}
		}

		setSelectedOption(newSelectedItem);
		// A release shows the full bar at once, skipping the animation.
		selectorWidth = selectorMaxWidth;
	}

	public void processUp() {
		// From SELECTED_NONE (-1), moving up clamps to 0. Moving down from -1 also reaches the
		// first item.
		int newSelectedItem = selectedItem-1;
		if (newSelectedItem < 0) {
			newSelectedItem = 0;
		}
		setSelectedOption(newSelectedItem);
	}
	
	public void processDown(){
		int newSelectedItem = selectedItem+1;
		if (newSelectedItem >= menuOptions.length) {
			newSelectedItem = menuOptions.length-1;
		}
		setSelectedOption(newSelectedItem);
	}
	
	public void processAccept() {		
		// If nothing is highlighted, getSelectedItem still returns -1.
		optionSelected = true;		
	}

	
	public void paint(Canvas g, Paint brush) {
		// selector grows halfway towards its full width each frame
		if (selectedItem >= 0 && selectorWidth < selectorMaxWidth) {
			// Integer halving toward a target of 200 goes 0, 100, 150, 175 and so on, then stays
			// at 199, because (200+199)/2 is 199.
			selectorWidth=(selectorMaxWidth + selectorWidth)/2;
		}

		if (menuTitle != null && fontTitle != null) {
		brush.reset();
		brush.setColor(Color.RED);
		brush.setStyle(Paint.Style.FILL); 
		brush.setColor(COLOR_MENU_BARS);
		// The title bar covers the full screen width from y=0.
		g.drawRect(0, 0, GameEngine.screen_width, menuTitleHeight, brush);
		brush.setColor(COLOR_MENU_BAR_LINE);
		g.drawLine(0, MENU_TITLE_Y + menuTitleHeight-1, GameEngine.screen_width, MENU_TITLE_Y + menuTitleHeight-1, brush);
		fontTitle.drawString(g,menuTitle, 0, MENU_TITLE_Y + menuTitleHeight-3, GameEngine.screen_width, MENU_TITLE_Y + menuTitleHeight-1, PWPiFont.HCENTER | PWPiFont.BOTTOM);
		}
		
		for (int i = 0; i < menuOptions.length; i++) {
			if(i == selectedItem)
				drawSelector(g, 0, menuY + optionHeight*i, selectorWidth , brush);
			brush.reset();
			brush.setTextAlign(Paint.Align.LEFT);
			brush.setColor(Color.RED); 
			// The baseline is centered in the row: menuY + 50*i + 25 + fontHeight/2.
			fontOptions.drawString(g, this.menuOptions[i], menuX, menuY + optionHeight*i + optionHeight/2  +fontOptions.fontHeight/2, 0);
		}	
	}
	
	public void drawSelector(Canvas g, int x, int y,int widthSelector, Paint brush)
	{
		brush.reset();
		brush.setColor(COLOR_MENU_SELECTOR);
		brush.setStyle(Paint.Style.FILL);
		selectorRect.left=x;
		selectorRect.top= y;
		selectorRect.right=x+widthSelector;
		// The bar is exactly one option row tall.
		selectorRect.bottom=optionHeight + y;
		brush.setStyle(Paint.Style.FILL); 
		g.drawRect(selectorRect, brush);
	}
}

/*
 * Models one bubble in a doubly linked chain that moves along a path of points held by GameEngine,
 * and draws it with images and animations held by GameView. A bubble's place is a distance along
 * the path, which calculateBubblePos turns into screen coordinates. State changes are requested
 * with changeState and applied later by update, which starts a timed explosion and then unlinks
 * the bubble through delete. Static counters tally created and active bubbles across all
 * instances.
 */
package com.evsatix.bboom.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.evsatix.bboom.GameEngine;
import com.evsatix.bboom.GameView;

public class Bubble {
	public static final int NORMAL_BUBBLE = 0;
	public static final int INSERTED_BUBBLE = 1;
	public static final int STOP_EXTREME_BUBBLE = 2;
	public static final int BACKWARD_EXTREME_BUBBLE = 3;
	public static final int POPPED_BUBBLE = 4;
	public static final int EXPLOSION_BUBBLE = 5;
	public static final int DESTROYED_BUBBLE = 6;
	
	public static final int ITEM_NONE = -1;
	public static final int ITEM_FREEZE = 0;
	public static final int ITEM_EXTRA_LIFE = 1;
	public static final int ITEM_BACKWARD = 2;
	public static final int ITEM_MULTICOLOR = 3;
	public static final int ITEM_X2 = 4;
	public static final int ITEM_X3 = 5;
	public static final int ITEM_X4 = 6;
	public static final int ITEM_EXPLOSION_BOMB = 7;
	public static final int ITEM_COLOR_BOMB = 8;
	public static final int COLOR_BOMB_COLOR = -3;
	public static final int EXPLOSION_BOMB_COLOR = -2;
	public static final int JOKER_COLOR = -1;
	public static int bubblesCreated = 0;	//This variable counts how many bubbles have been created in this level.
	public static int bubblesActives = 0;	//this variable counts the active bubbles.
	/**
	 * Position along the path, in the same units as GameEngine.totalLength and
	 * GameEngine.DISTANCE_BETWEEN_POINTS.
	 */
	public int distance;
	public int screenCoordX;
	public int screenCoordY;
	public int color;
	public int state;
	/**
	 * Pending state set by changeState; update copies it into state, except while an explosion is
	 * still running.
	 */
	public int nextState;
	public Bubble previous;
	public Bubble next;
	public int item;
	/**
	 * Start and end times of the explosion, in GameView.processTime units, set by update when the
	 * bubble enters EXPLOSION_BUBBLE.
	 */
	public long actionInitTime;
	public long actionFinishTime;

	public int expFrame;

	static final int INDEX_COLOR_BUBBLE = 0;
	static final int INDEX_BOOM_ANIMATION = 1;
	static final int INDEX_COLOR_BOOM_ANIMATION = 2;
	
	private static int indiceAnimacion;
	/**
	 * One Paint shared by all bubbles, so each draw path resets it before use.
	 */
	private static Paint brush = new Paint();

	public Bubble(int _state, int _color, int _distance, int _screenCoordX, int _screenCoordY, int _item){
		changeAtributes(_state, _color, _distance, _screenCoordX, _screenCoordY, _item);
	}

	//	---------------------------------------------------------------------------------------------------
	//	change its atributes.
	//	---------------------------------------------------------------------------------------------------
	public final void changeAtributes(int _state, int _color, int _distance, int _screenCoordX, int _screenCoordY, int _item){
		state = _state;
		nextState = state;
		color = _color;
		distance = _distance;
		screenCoordX = _screenCoordX;
		screenCoordY = _screenCoordY;
		item = _item;

		// Every non-destroyed bubble counts as active, but only those not inserted count as
		// created; calling this again on a live bubble counts it again.
		if (state!=DESTROYED_BUBBLE){
			bubblesActives++;
			if (state!=INSERTED_BUBBLE) {
				bubblesCreated++;
			}
		}
	}

	//	---------------------------------------------------------------------------------------------------
	//	Get the current coordinates of the bubble, interpolating between the curve points.
	//	---------------------------------------------------------------------------------------------------
	public final void calculateBubblePos(){
		// At or past the end of the path the bubble sits on the last point, the final x,y pair in
		// curvePoints.
		if (distance>=GameEngine.totalLength - 1){
			screenCoordX = GameEngine.curvePoints[GameEngine.curvePoints.length-2] + GameView.SCREEN_OFFSET_X;
			screenCoordY = GameEngine.curvePoints[GameEngine.curvePoints.length-1] + GameView.SCREEN_OFFSET_Y;
		}else{

			// tAux is the fraction of the way to the next point in 1024ths and knotAux the index
			// of the x of the current pair; with a spacing of 16 and distance 40, tAux =
			// (8<<10)/16 = 512 and knotAux = 2<<1 = 4, so lerp runs between entries 4,5 and 6,7.
			int tAux = (((distance)%GameEngine.DISTANCE_BETWEEN_POINTS) << 10) / GameEngine.DISTANCE_BETWEEN_POINTS;
			int knotAux = ((distance)/GameEngine.DISTANCE_BETWEEN_POINTS) << 1;
			screenCoordX = GameEngine.lerp(GameEngine.curvePoints[knotAux],GameEngine.curvePoints[knotAux+2],0L,1024L,tAux) + GameView.SCREEN_OFFSET_X;
			screenCoordY = GameEngine.lerp(GameEngine.curvePoints[knotAux+1],GameEngine.curvePoints[knotAux+3],0L,1024L,tAux) + GameView.SCREEN_OFFSET_Y;
		}
	}

	//	---------------------------------------------------------------------------------------------------
	//	Draws a simple bubble.
	//	---------------------------------------------------------------------------------------------------
	public final static void drawBubble(Context context, Canvas g, int screenCoordX, int screenCoordY, int color) {
		// Any exception, such as a color with no entry in bubbleImages, is swallowed and the
		// bubble is simply not drawn.
		try {
			// Negative colors are bombs and the joker, drawn from bombColors; other colors index
			// bubbleImages.
			switch(color) {
			case Bubble.COLOR_BOMB_COLOR:
				brush.reset();
				GameView.bombColors.drawAnimation(g, brush, INDEX_COLOR_BOOM_ANIMATION, GameView.processTime, screenCoordX, screenCoordY, true, ZedAnimation.TRANSFORM_NONE);
				break;
			case Bubble.EXPLOSION_BOMB_COLOR:
				brush.reset();
				GameView.bombColors.drawAnimation(g, brush, INDEX_BOOM_ANIMATION, GameView.processTime, screenCoordX, screenCoordY, true, ZedAnimation.TRANSFORM_NONE);
				break;
			case Bubble.JOKER_COLOR:
				brush.reset();
				GameView.bombColors.drawFrame(g, brush, INDEX_COLOR_BUBBLE, screenCoordX, screenCoordY, ZedAnimation.TRANSFORM_NONE);
				break;
			default:
				brush.reset();
				// Centres the image on the coordinates using half its intrinsic size on each side.
				GameView.bubbleImages[color].setBounds(
						screenCoordX - GameView.bubbleImages[color].getIntrinsicWidth()/2,
						screenCoordY - GameView.bubbleImages[color].getIntrinsicHeight()/2,
						screenCoordX + GameView.bubbleImages[color].getIntrinsicWidth()/2,
						screenCoordY + GameView.bubbleImages[color].getIntrinsicHeight()/2
				);
				GameView.bubbleImages[color].draw(g);
				break;
			}
		} catch (Exception e) {
		}
	}

	//	---------------------------------------------------------------------------------------------------
	//	Draws the bubble.
	//	---------------------------------------------------------------------------------------------------
	public final void draw(Context context, Canvas g, boolean update) {
		// Inserted bubbles keep the coordinates they were given instead of being placed from
		// distance.
		if(state != INSERTED_BUBBLE && update) {
			calculateBubblePos();
		}

		// Time since the action began, so the explosion animation starts at its first frame.
		long time = GameView.processTime - actionInitTime;

		switch(state) {
		case EXPLOSION_BUBBLE:
			// Colors 0 to 5 pick their own explosion animation; any other color, such as a bomb,
			// uses animation 6.
			int explosionFrame = 6;
			if (color>=0 && color<6)
				explosionFrame = color;

			brush.reset();
			GameView.explosions.drawAnimation(g, brush, explosionFrame, time, screenCoordX, screenCoordY, false, ZedAnimation.TRANSFORM_NONE);
			break;
		default:
			drawBubble(context, g, screenCoordX, screenCoordY, color);

			// The item overlay is drawn over the bubble and animated by global process time.
			if (item!=ITEM_NONE){
				brush.reset();
				GameView.bubblesItems.drawAnimation(g, brush, item, GameView.processTime, screenCoordX, screenCoordY, true, ZedAnimation.TRANSFORM_NONE);
			}
		}
	}

	//	---------------------------------------------------------------------------------------------------
	//	Deletes this bubble
	//	---------------------------------------------------------------------------------------------------
	public final void delete(){
		// The guard makes a second delete do nothing, so bubblesActives drops once per bubble;
		// neighbours are relinked only if they are still live.
		if (state!=DESTROYED_BUBBLE){
			if (previous!=null && previous.state!=DESTROYED_BUBBLE)
				previous.next = next;
			if (next!=null && next.state!=DESTROYED_BUBBLE)
				next.previous = previous;

			//Si es la primera burbuja activa, elegimos quien lo será. Primero la anterior, luego la siguiente y finalmente ninguna.
			if (GameEngine.firstActiveBubble==this){
				if (previous!=null && previous.state!=DESTROYED_BUBBLE)
					GameEngine.firstActiveBubble = previous;
				else if (next!=null && next.state!=DESTROYED_BUBBLE)
					GameEngine.firstActiveBubble = next;
				else
					GameEngine.firstActiveBubble = null;
			}

			bubblesActives--;
			// Links are cleared after relinking so the removed bubble holds no references into the
			// chain.
			next = null;
			previous = null;
			this.state = DESTROYED_BUBBLE;
		}
	}

	//	---------------------------------------------------------------------------------------------------
	//	Switches Bubble states.
	//	---------------------------------------------------------------------------------------------------
	public final void changeState(int _state) {

		// Only records the request; update applies it on a later call.
		this.nextState = _state;

	}

	//	---------------------------------------------------------------------------------------------------
	//	Applies pending state changes and finishes timed actions.
	//	---------------------------------------------------------------------------------------------------
	public final void update(){
		// Does work only when a change is pending or the current action time has passed.
		if (this.state!=nextState || actionFinishTime<=GameView.processTime){
			
			//Update according to its state.
			switch (state){
			// A finished explosion is moved to destroyed and unlinked from the chain.
			case EXPLOSION_BUBBLE:{
				if (actionFinishTime<=GameView.processTime){
					this.nextState = DESTROYED_BUBBLE;
					this.delete();
				}
			}
				break;
			}

			// While exploding, any pending change other than destruction is held back until the
			// explosion ends, so the animation is not cut short.
			if(state != EXPLOSION_BUBBLE || nextState == DESTROYED_BUBBLE) {
				state = nextState;

				switch(state) {
				case EXPLOSION_BUBBLE:
					// The explosion lasts eight times animationLengths[0], counted from now.
					actionFinishTime = GameView.processTime + GameView.explosions.animationLengths[0] * 8;
					actionInitTime = GameView.processTime;
					break;
				case DESTROYED_BUBBLE:
					delete();
					break;
				}
			}
		}
	}
}

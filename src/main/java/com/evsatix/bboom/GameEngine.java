/*
 * Runs the rules of a bubble-chain game: coloured bubbles travel along a track built from
 * level-file points, and the player steers a falling shot that joins the chain where it touches
 * it. A run of three or more matching colours explodes, and items, bombs and coins change the
 * score and the bubbles. GameView calls process() once per tick. It runs the branch for the
 * current GameView.gameState, and checkChangeState() then applies any state asked for in
 * GameView.newGameState. Active bubbles form a doubly linked list starting at firstActiveBubble,
 * ordered by track distance. Their Bubble objects are reused from bubblesVector, and most state is
 * held in static fields shared with GameView and Bubble.
 */
package com.evsatix.bboom;

import android.content.Context;
import android.view.KeyEvent;
import android.view.SurfaceHolder;

import com.evsatix.bboom.model.Bubble;
import com.evsatix.bboom.model.ImageLibrary;
import com.evsatix.bboom.tools.Tools;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class GameEngine {
	
	/**
	 * Head of the list of active bubbles; createBubble puts new bubbles in front at distance 0,
	 * and insertBubble keeps the list sorted by distance.
	 */
	public static Bubble firstActiveBubble;
	/**
	 * Pool of Bubble objects; getPoolIndex reuses entries in DESTROYED_BUBBLE state, and new ones
	 * are inserted at index 0.
	 */
	Vector bubblesVector = new Vector();
	Context context;
	GameView gameView;
	public static int screen_height = 480;
	public static int screen_width = 320;
	
	/**
	 * Squared diameter, 23*23, so overlap tests compare with sqrDistance and need no square root.
	 */
	public static final int SQR_BUBBLE_DIAMETER=529;
	/**
	 * Squared sum of bubble and coin radii: (11+13)^2 = 576.
	 */
	public static final int SQR_BUBBLE_RADIUS_PLUS_COIN_RAD=576;
	static final int COIN_RADIUS=13;
	static final int BOMB_ACTION_RAD=40;
	/**
	 * BOMB_ACTION_RAD squared, 40*40, compared with sqrDistance in the explosion-bomb case.
	 */
	static final int SQR_BOMB_ACTION_RAD=1600;
	static final int FALL_BUBBLE_VEL=20;

	static final int MAX_PARTICLE_EMISORS=3;
	/**
	 * Added to and subtracted from the hit bubble's distance in checkCollisions to get the two
	 * possible insert distances.
	 */
	static final int EPSILON=11;
	/**
	 * Largest step, in pixels per axis per tick, that an inserted bubble takes toward its place on
	 * the track.
	 */
	static final int INSERT_VELOCITY_BY_TIME_GAP=3;
	static final int EARTHQUAKE_DURATION=1000;
	static final int EXPLODE_ANIMATION_TIME=390;
	static final int COMBO_ANIMATION_TIME=500;
	
	static final int MY_BUBBLE_SPEED=80;
	/**
	 * auxTime is reused: it holds the end of the bomb shake and also the end of the delay before a
	 * life is lost.
	 */
	static long thunderTime=0,twisterTime=0,auxTime;
	static final int THUNDER_DURATION=750;
	static final int TWISTER_DURATION=750;
	static final int ONBTAIN_X_POINTS_GAME_TYPE=3;
	static final int TIME_ATTACK_GAME_TYPE=1;
	static final int DESTROY_ALL_BUBBLES_GAME_TYPE=2;
	static final int DESTROY_N_NUMBER_OF_X_COLORED_BUBBLES_GAME_TYPE=0;
	/**
	 * Added to GameView.processTime to get the expiry of the freeze and backward items.
	 */
	static final int ITEM_DURATION=10000;
	static boolean nextLevel=false,gamePaused=false;
	private static final int KEY_SPEED_V=200;
	private static final int KEY_SPEED_H=150;
	static long startTime;
	static int gameType;
	static int targetBubblesDestroyedCount;
	static int targetBubbles, targetBubblesColor, targetTime;
	static long targetScore, initialScore;
	public static int level,lives,score;
	/**
	 * Single-bit flags with the values 64, 128, 256 and 512.
	 */
	static final int ONE=1<<6;
	static final int THREE=ONE<<1;
	static final int SEVEN=ONE<<2;
	static final int NINE=ONE<<3;
	/**
	 * Key bit flags; each *_RELEASED constant is the complement, used to clear that bit with AND.
	 */
	static final int UP = 1;
	static final int DOWN = 4;
	static final int RIGHT = 2;
	static final int LEFT = 8;
	static final int FIRE = 16;
	static final int ZERO = 32;
	static final int POUND = 1<<10;
	static final int STAR = 1<<11;
	static final int UP_RELEASED = ~UP;
	static final int DOWN_RELEASED = ~DOWN;
	static final int RIGHT_RELEASED = ~RIGHT;
	static final int LEFT_RELEASED = ~LEFT;
	static final int FIRE_RELEASED = ~FIRE;
	static final int ZERO_RELEASED = ~ZERO;
	static final int POUND_RELEASED = ~POUND;
	static final int STAR_RELEASED = ~STAR;
	int actualItem;
	static final int MAX_SCORE=999999;
	static final int MAX_LEVELS=40;
	static final int MAX_LIVES=9;
	static final int MAX_LOOPS=10;
	static final int GAME_SPEED=10;
	/**
	 * Track distance between consecutive curve points: distance d lies in segment d/16, at
	 * fraction d%16 of the way through it.
	 */
	public static final int DISTANCE_BETWEEN_POINTS=16;
	/**
	 * Two diameters, 2*23.
	 */
	public static final int DOUBLE_BUBBLE_DIAMETER=46;
	/**
	 * The six low bits; updateColorMask stops scanning once colours 0 to 5 have all been seen.
	 */
	public static final int BUBBLES_PALETTES_MASK=63;
	/**
	 * coinsCoords holds interleaved x,y pairs; a coin is shown and can be collected while
	 * timeCoin[i] >= processTime.
	 */
	int[] coinsCoords; long[] timeCoin; int coins;
	public static final int BUBBLE_RADIUS = 11;
	static final int BUBBLE_DIAMETER = 23;
	int targetNCreatedBubbles;
	int levelMaxBubbles;
	static final int ITEM_TEX_VEL=650;
	static final int ITEM_CREATION_PERCENTAGE=5;
	static final int COMBO_TEX_VEL=800;
	static final int POINTS_TEX_VEL=1905;
	static final int PARTICLE_SPEED=1000;
	static final int LOOSE_STATE_DURATION=2000;
	public static long pauseTime;
	static boolean comboAnimation=false, drawBars=false;
	static boolean resetInGameSound=false;
	/**
	 * Vertical positions of the two bars that slide in during NEXT_LEVEL_STATE.
	 */
	static int nextLevel_Y1=0,nextLevel_Y2=screen_height;
	/**
	 * Interleaved x,y of the track points; totalLength is the track length in distance units.
	 */
	public static int[] curvePoints; 
	public static int totalLength;
	static long nextLevelStartTime;
	int npoints;
	int vel;
	static int bkgType;
	int farDistance;
	public byte oldGameState,oldAppState;
	/**
	 * space holds motion in 1/1024 px and spaceInPx holds its whole-pixel part for this tick;
	 * backVel is the negative offset used for bubbles moving backwards.
	 */
	int spaceInPx,backVel,space;
	static Bubble lastBubble=null;

	/**
	 * Five distance markers that run along the track during the level-completed phase.
	 */
	int endPhasePoints[]=new int[5];

	long lastCreationBubbleTime;
	int initialBubbles;
	/**
	 * Five floating score texts; searchNextTextIndex picks which slot to reuse.
	 */
	public int pointsTextX[]=new int[5];
	public int pointsTextY[]=new int[5];
	public int pointsTextDY[]=new int[5];
	public StringBuffer pointsText[]=new StringBuffer[5];
	static final int N_TEXT_ON_SCREEN=5;
	public static final int TEXT_SPEED_UP=6;
	int itemTextX,itemTextY,itemTextDY;
	String itemText;
	long itemTime;
	int comboTextX,comboTextY,comboTextDY;
	public StringBuffer comboText=new StringBuffer();
	int levelScore;
	int thunderColor;
	/**
	 * Indexed [emitter][particle][field], with fields given by the PARTICLE_* constants and
	 * positions in 1/1024 px; N_PARTICLES is a compile-time constant, so it can be used before its
	 * declaration.
	 */
	int[][][] particlesArray=new int[MAX_PARTICLE_EMISORS][N_PARTICLES][5];
	static final int N_PARTICLES=100;
	static final int PARTICLE_LIFETIME=500;
	static final int BOMB_PARTICLE_LIFETIME=1000;
	static final int BOMB_PARTICLE_STATE=0;
	static final int COMBO_PARTICLE_STATE=1;
	static final int DESACTIVE_PARTICLE_STATE=-1;
	static final int PARTICLE_X=0;
	static final int PARTICLE_Y=1;
	static final int PARTICLE_VEL_X=2;
	static final int PARTICLE_VEL_Y=3;
	static final int PARTICLE_TIME=4;
	/**
	 * DESACTIVE_PARTICLE_STATE marks a free emitter; any other value is the particle type the
	 * emitter is running.
	 */
	int[] particleEmisorsState=new int[MAX_PARTICLE_EMISORS];
	public static long explodeAnimTime=0;
	/**
	 * Shot position is in pixels; its velocities are in 1/1024 px per tick.
	 */
	int myBubblePosX,myBubblePosY,myBubbleVelX,myBubbleVelY;
	int myBubbleColor, myNextBubbleColor;
	int colliderColor;
	/**
	 * Score multiplier; 1 means no combo.
	 */
	int combo;
	/**
	 * Added to the shot's vertical velocity each tick; nextLevel sets it to 4000.
	 */
	int fallVelByTimeGap;
	public boolean keyCenter,keyDown,keyLeft,keyRight;
	int keysPressedFlags;

	/**
	 * gameView must be set before init(), because init() reaches gameView.thread.
	 */
	GameEngine(Context context, GameView gView) {
		this.context=context;
		gameView=gView;
		init();
	}
	/**
	 * Asks for CREATE_INITIAL_BUBBLES_STATE; when checkChangeState applies it, nextLevel() runs.
	 * The point-text buffers are created here because the arrays start out holding nulls.
	 */
	final void init(){
		gameView.thread.resetCharacterPos();
		GameView.newGameState=GameView.CREATE_INITIAL_BUBBLES_STATE;
		Bubble.bubblesActives=0;
		Bubble.bubblesCreated=0;
		for(int i=0;i<N_TEXT_ON_SCREEN;i++){
			pointsText[i]=new StringBuffer();
		}
		resetMyBubble();
	}
	// Linear interpolation between min and max using 10-bit fixed point
	public static final int lerp(int min, int max, long tMin, long tMax, long now){
		// When now >= tMax, max is returned as is. Example: min=0, max=16, tMin=0, tMax=1024,
		// now=512 gives t=512 and (0<<10 + 16*512)>>10 = 8.
		if(now<tMax){
			long t=((now-tMin)<<10)/(tMax-tMin);
			max=(int)divByPowerOfTwo((min<<10)+(max-min)*t,10);
		}
		return max;
	}
	/**
	 * Integer square root computed one bit at a time from bit 15 down, giving floor(sqrt(nr)) in
	 * 16 result bits; for example 529 gives 23.
	 */
	static final int sqrt( long nr )
	{
		int     r  = 0;
		long    b  = 0x8000;
		long    bs = 15;
		do
		{
			long t = ((r << 1) + b) << bs--;

			if( nr >= t )
			{
				r  += b;
				nr -= t;
			}
		}	while( (b >>= 1) > 0 );

		return r;
	}
	/**
	 * pow2base is the power of two itself, such as 16 or 1024, and the result keeps the sign of n
	 * as % does: (-20,16) gives -4 and (20,16) gives 4.
	 */
	static final int modByPowerOfTwo(int n,int pow2base){
		return n<0? -(-n&(pow2base-1)) : (n&(pow2base-1));
	}
	/**
	 * Here pow2base is a shift count, not the power itself, and negative values round toward zero:
	 * (-1500,10) gives -1, where -1500>>10 would give -2.
	 */
	static final long divByPowerOfTwo(long n,int pow2base){
		return n<0? -((-n)>>pow2base) : (n>>pow2base);
	}
	/**
	 * Squared Euclidean distance, used for all overlap tests.
	 */
	static final long sqrDistance(int x1, int y1, int x2, int y2){
		return (x2-x1)*(x2-x1)+(y2-y1)*(y2-y1);
	}
	/**
	 * level starts at -1 so that the increment in nextLevel() loads level 0.
	 */
	static final void loadDefaultGame(){
		level=-1;
		lives=INITIAL_LIVES;
		score=0;
	}

	static final int INITIAL_LIVES=3;
	/**
	 * Reads /assets/levelN.dat in this order: background byte, game-type byte, type-specific goal
	 * fields, a short point count with short x,y pairs, then a short coin count with short x,y
	 * pairs.
	 */
	final void loadLevel(int level){
		GameView.loadingMessage=null;
		initialBubbles=20;
		levelScore=0;
		// -1 means createBubble sets no limit on how many bubbles are created.
		targetNCreatedBubbles=-1;
		try {
			InputStream is =getClass().getResourceAsStream("/assets/level"+level+".dat");
			DataInputStream dis = new DataInputStream(is);
			bkgType=dis.readByte();
			gameType=dis.readByte();
			GameView.loadingTittle=gameView.thread.lang[Lang.LEVEL_LANG]+" "+(level+1);
			switch(gameType){
			case DESTROY_N_NUMBER_OF_X_COLORED_BUBBLES_GAME_TYPE:
				targetBubblesColor=dis.readByte();
				targetBubbles=dis.readInt();
				GameView.loadingMessage=gameView.thread.parserMissionBrieffing(Lang.DESTROY_N_NUMBER_OF_X_COLORED_BUBBLES_LANG,targetBubbles,gameView.thread.lang[targetBubblesColor+Lang.BLUE_LANG]);
				GameView.misionFrame=GameView.DEFAULT_MISION_FRAME;
				break;
			case TIME_ATTACK_GAME_TYPE:
				int t=dis.readInt();
				// Scaled by 1024 so that it can be compared with differences of
				// GameView.processTime; the unscaled value goes into the briefing.
				targetTime=t*1024;
				GameView.loadingMessage=gameView.thread.parserMissionBrieffing(Lang.TIME_ATTACK_LANG, t, null);
				GameView.misionFrame=GameView.TIME_ATACK_MISION_FRAME;
				break;
			case DESTROY_ALL_BUBBLES_GAME_TYPE:
				targetNCreatedBubbles = dis.readInt();
				// At the start the level never spawns more bubbles than its total; a target of 12
				// lowers initialBubbles from 20 to 12.
				if (initialBubbles > targetNCreatedBubbles) {
					initialBubbles = targetNCreatedBubbles;
				}
				GameView.loadingMessage=gameView.thread.lang[Lang.DESTROY_ALL_BUBBLES_LANG];
				GameView.misionFrame=GameView.ALL_BUBLES_MISION_FRAME;
				break;
			case ONBTAIN_X_POINTS_GAME_TYPE:
				levelScore= dis.readInt();
				GameView.loadingMessage=gameView.thread.parserMissionBrieffing(Lang.ONBTAIN_X_POINTS_LANG, levelScore, null);
				GameView.misionFrame=GameView.DEFAULT_MISION_FRAME;
				break;
			}
			npoints=dis.readShort();
			curvePoints=new int[npoints<<1];
			for(int i=0;i<curvePoints.length;i+=2){
				// x values are scaled linearly into the viewport width; y values are shifted by
				// 24, scaled, and shifted back, so 24 maps to 24.
				curvePoints[i]=dis.readShort()*GameView.VIEWPORT_WIDTH/176;
				curvePoints[i+1]=(((dis.readShort()-24)*(GameView.VIEWPORT_HEIGHT-24)/184)+24);
			}
			coins=dis.readShort();
			coinsCoords=new int[coins<<1];timeCoin=new long[coins];
			for(int i=0,j=0;i<coins;i++,j+=2){
				coinsCoords[j]=dis.readShort()*GameView.VIEWPORT_WIDTH/176;
				coinsCoords[j+1]=dis.readShort()*GameView.VIEWPORT_HEIGHT/208;
			}
			dis.close();
			is.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		// Example: 51 points give totalLength 800 and levelMaxBubbles 800/23+2 = 36.
		totalLength=(npoints-1)*DISTANCE_BETWEEN_POINTS;
		levelMaxBubbles=(totalLength/BUBBLE_DIAMETER)+2;
		// Chain speed in 1/1024 px per tick, going up every 8 levels: level 0 gives 500, level 8
		// gives 550.
		vel=(((level>>3)+10)*50);
	}

	/**
	 * Resets the engine for a new or repeated level. Only when the nextLevel flag is set does it
	 * move to the next level, load its file and rebuild the pool; otherwise it only clears
	 * per-level state. It ends in NEXT_LEVEL_STATE.
	 */
	final public void nextLevel(){
		int i;

		// Every pooled bubble is deleted before the list and pool are reset.
		for ( i= 0; i<bubblesVector.size();i++){
			Bubble b = (Bubble) bubblesVector.elementAt(i);
			b.delete();
		}

		if(nextLevel){
			GameView.loadingMessage="";
			GameView.loadingTittle="";
			level++;
			loadLevel(level);
			nextLevel=false;
			if(firstActiveBubble!=null){firstActiveBubble=null;}
			bubblesVector.removeAllElements();
			// The test uses the pool's capacity, not its size; when capacity is already large
			// enough, the pool stays empty and bubbles are created on demand.
			if(bubblesVector.capacity()<levelMaxBubbles){
				int n=levelMaxBubbles-bubblesVector.size();
				for(i = 0; i<n ; i++){
					Bubble b=new Bubble(Bubble.DESTROYED_BUBBLE, 0,0,myBubblePosX,myBubblePosY, Bubble.ITEM_NONE);
					bubblesVector.insertElementAt(b, 0);
				}
			}
		}
		for(i=0;i<coins;i++){
			timeCoin[i]=0;
		}

		initialScore=score;
		targetScore=score+levelScore;
		targetBubblesDestroyedCount=0;
		// Example: vel 500 gives -16000, so moveAllBubbles moves a backward bubble about 15 px
		// back per tick.
		backVel=-(vel<<5);
		space=0;
		Bubble.bubblesCreated=0;
		Bubble.bubblesActives=0;
		fallVelByTimeGap=4000;
		resetMyBubble();
		firstActiveBubble=null;
		actualItem=Bubble.ITEM_NONE;
		itemTextY=0;itemTextDY=0;comboTextY=0;comboTextDY=0;
		combo=1<<0;
		for(i=0;i<pointsTextY.length;i++){
			pointsTextY[i]=0;
			pointsTextDY[i]=0;
		}
		lengthMultiLineItemText=0;
		for(i=0;i<MAX_PARTICLE_EMISORS;i++){
			particleEmisorsState[i]=DESACTIVE_PARTICLE_STATE;
		}
		GameView.img=null;
		// Levels 0-9, 10-19, 20-29 and 30-39 each get their own background; at level 40 and above
		// img stays null.
		if(level<10){
			GameView.img = ImageLibrary.loadImage(Tools.getResourceReference( "bg1.png"));
		}else if(level<20){
			GameView.img = ImageLibrary.loadImage(Tools.getResourceReference( "bg2.png"));
		}else if(level<30){
			GameView.img = ImageLibrary.loadImage(Tools.getResourceReference( "bg3.png"));
		}else if(level<40){
			GameView.img = ImageLibrary.loadImage(Tools.getResourceReference( "bg4.png"));
		}
		gameView.thread.resetCharacterPos();
		// gameState and newGameState are set together so that checkChangeState does not handle the
		// change a second time.
		GameView.gameState=GameView.newGameState=GameView.NEXT_LEVEL_STATE;
		nextLevelStartTime=GameView.processTime;
		nextLevel_Y1=0;nextLevel_Y2=screen_height;
	}
	/**
	 * rand.nextInt()%1000 lies between -999 and 999, so only the value 999 passes the test; the
	 * chosen coin is then shown for 30000 time units unless it is already showing.
	 */
	final void updateCoins(){
		if(coins>0){
			if(GameView.rand.nextInt()%1000 >= 999){
				int i=Math.abs(GameView.rand.nextInt()%coins);
				if(timeCoin[i]<GameView.processTime){
					timeCoin[i]=GameView.processTime+30000;
				}
			}
		}
	}
	/**
	 * Uses the first free emitter; if all three are busy, no particles are made. Velocities are
	 * rand%1024 times 50000, shifted down by 10 bits, which gives at most about ±49951 (1/1024 px
	 * per tick).
	 */
	final void createParticles(int posX, int posY, int type){
		for(int i=0;i<particlesArray.length;i++){
			if(particleEmisorsState[i]==DESACTIVE_PARTICLE_STATE){
				int[][] particles=particlesArray[i];
				int lifeTime;
				switch(type){
				case BOMB_PARTICLE_STATE:
					lifeTime=BOMB_PARTICLE_LIFETIME;
					break;
				default:
					lifeTime=PARTICLE_LIFETIME;
					break;
				}
				for(int j=0;j<particles.length;j++){
					particles[j][PARTICLE_X]=posX<<10;
					particles[j][PARTICLE_Y]=posY<<10;
					particles[j][PARTICLE_VEL_X]=(int)divByPowerOfTwo((((GameView.rand.nextInt())%1024))*PARTICLE_SPEED*50,10);
					particles[j][PARTICLE_VEL_Y]=(int)divByPowerOfTwo((((GameView.rand.nextInt())%1024))*PARTICLE_SPEED*50,10);
					particles[j][PARTICLE_TIME]=lifeTime;
				}
				particleEmisorsState[i]=type;
				return;
			}
		}
	}

	/**
	 * Each tick takes 50 off a particle's life, so combo particles last 10 ticks and bomb
	 * particles 20. Bomb particles stay where they are. An emitter is freed once none of its
	 * particles has life left.
	 */
	final void updateParticles(){
		for(int i=0;i<particlesArray.length;i++){
			int type=particleEmisorsState[i];
			if(type!=DESACTIVE_PARTICLE_STATE){
				int[][] particles=particlesArray[i];
				boolean desactivate=true;
				for(int j=0;j<particles.length;j++){
					if(particles[j][PARTICLE_TIME]>0){
						particles[j][PARTICLE_TIME]-=50;
						if(particles[j][PARTICLE_TIME]>0 ){
							desactivate=false;
							switch(type){
							case BOMB_PARTICLE_STATE:
								break;
							default:
								particles[j][PARTICLE_X]+=particles[j][PARTICLE_VEL_X];
								particles[j][PARTICLE_Y]+=particles[j][PARTICLE_VEL_Y];
								break;
							}
						}
					}
				}
				if(desactivate){
					particleEmisorsState[i]=DESACTIVE_PARTICLE_STATE;
				}
			}	
		}
	}

	/**
	 * The shot returns to the top centre, and velocities are left unchanged. The queued colour is
	 * used only if testColor still finds it on the track, which is why the colour mask is updated
	 * first.
	 */
	final void resetMyBubble(){
		
		myBubblePosY=GameView.NEXT_BUBBLE_Y;
		myBubblePosX=GameView.HALF_X_SCREEN-1;
		updateColorMask();
		if(testColor(myNextBubbleColor)){
			myBubbleColor=myNextBubbleColor;
		}else{
			myBubbleColor=selectNextColor();
		}
		myNextBubbleColor=selectNextColor();
	}
	/**
	 * Returns false when s is outside the track. Below 0 the bubble is deleted. At or past
	 * totalLength the game is lost, unless god mode is on, in which case the bubble is deleted.
	 */
	final boolean checkLimits(Bubble bubble, int s){
		if(s<0){
			bubble.delete();
			return false; 
		}else if(s>=totalLength){
			if(!GameView.cheatGodMode){
				s=totalLength-1;
				GameView.newGameState=GameView.LOOSE_GAME_STATE;
				GameView.changeCharacterAnimation(GameView.CHARACTER_ANIMATION_LOSE);
			}else{
				bubble.delete();
			}
			return false;
		}
		return true;
	}
	/**
	 * Called for a bubble that is more than 34 units from the one before it. If the bubble before
	 * matches its colour, or either is a joker, the bubble becomes BACKWARD_EXTREME and the
	 * touching run behind it becomes POPPED, so moveAllBubbles pulls them back. Otherwise the
	 * bubble becomes STOP_EXTREME.
	 */
	final void chechForBackwardChain(Bubble first, Bubble last){
		if (first.state != Bubble.EXPLOSION_BUBBLE && first.nextState != Bubble.EXPLOSION_BUBBLE && first.state != Bubble.DESTROYED_BUBBLE && first.nextState != Bubble.DESTROYED_BUBBLE) {
			if (last != null && (last.color==first.color || last.color==Bubble.JOKER_COLOR || first.color==Bubble.JOKER_COLOR) && (last.previous==null||(!(last.previous != null && (last.previous.state==Bubble.EXPLOSION_BUBBLE || last.previous.nextState==Bubble.EXPLOSION_BUBBLE))))) {
				first.changeState(Bubble.BACKWARD_EXTREME_BUBBLE);
				int previousD=first.distance;
				first=first.next;
				while(first!=null && !(first.state==Bubble.EXPLOSION_BUBBLE || first.nextState==Bubble.EXPLOSION_BUBBLE) && Math.abs(previousD-first.distance)<=34){
					previousD=first.distance;
					first.changeState(Bubble.POPPED_BUBBLE);
					first=first.next;
				}
			} else {
				first.changeState(Bubble.STOP_EXTREME_BUBBLE);
			}
		}
	}
	/**
	 * Marks b as exploding and returns its item. Items take effect only when comboGet is true, so
	 * bubbles caught in a bomb blast give no items.
	 */
	final int explodeBubble(Bubble b,boolean comboGet){
		int aux=Bubble.ITEM_NONE;
		b.changeState(Bubble.EXPLOSION_BUBBLE);
		if(comboGet){
			if(b.item!=Bubble.ITEM_NONE){
				aux=b.item;
				switch(aux){
				case Bubble.ITEM_FREEZE:
					// Timed items set actualItem and an expiry time; process() clears actualItem
					// when that time passes.
					actualItem=aux;itemTime=GameView.processTime+ITEM_DURATION;
					itemText = gameView.thread.lang[Lang.ITEM_FREEZE_LANG];
					itemTextX=calculateTextCoordX(itemText,b.screenCoordX,true);
					itemTextY=b.screenCoordY;
					break;
				case Bubble.ITEM_EXTRA_LIFE:
					itemText = gameView.thread.lang[Lang.ITEM_EXTRA_LIFE_LANG];
					itemTextX=calculateTextCoordX(itemText,b.screenCoordX,true);
					itemTextY=b.screenCoordY;
					if(lives < MAX_LIVES){lives++;}	
					break;
				case Bubble.ITEM_BACKWARD:
					actualItem=aux;itemTime=GameView.processTime+ITEM_DURATION;
					itemText = gameView.thread.lang[Lang.ITEM_BACKWARD_LANG];
					itemTextX=calculateTextCoordX(itemText,b.screenCoordX,true);
					itemTextY=b.screenCoordY;
					break;
				case Bubble.ITEM_MULTICOLOR:
					myBubbleColor=Bubble.JOKER_COLOR;
					break;
				case Bubble.ITEM_X2:
					if(combo<2){combo=2;}
					break;
				case Bubble.ITEM_X3:
					if(combo<3){combo=3;}
					break;
				case Bubble.ITEM_X4:
					if(combo<4){combo=4;}
					break;
				case Bubble.ITEM_EXPLOSION_BOMB:
					itemText = gameView.thread.lang[Lang.ITEM_EXPLOSION_BOMB_LANG];
					itemTextX=calculateTextCoordX(itemText,b.screenCoordX,true);
					itemTextY=b.screenCoordY;
					myBubbleColor=Bubble.EXPLOSION_BOMB_COLOR;
					break;
				case Bubble.ITEM_COLOR_BOMB:
					itemText = gameView.thread.lang[Lang.ITEM_COLOR_BOMB_LANG];
					itemTextX=calculateTextCoordX(itemText,b.screenCoordX,true);
					itemTextY=b.screenCoordY;
					myBubbleColor=Bubble.COLOR_BOMB_COLOR;
					break;
				}
			}
		}
		if(b.color==targetBubblesColor){targetBubblesDestroyedCount++;}
		return aux;
	}
	/**
	 * Returns the slot with the lowest Y and stops scanning once it finds one at 0 or below, that
	 * is, a text that has finished rising. With Y values {40,-20,...} it returns 1.
	 */
	final int searchNextTextIndex(){
		int index=0;
		int minY=pointsTextY[index];
		for(int i=1;i<N_TEXT_ON_SCREEN && minY>0;i++){
			int y=pointsTextY[i];
			if(y<minY){
				minY=y;index=i;
			}
		}
		return index;
	}

	/**
	 * Gives 1 point for each of the first three bubbles, then doubles: the n-th bubble (counting
	 * from 0, with n >= 3) gives 2^(n-2). Five bubbles give 1+1+1+2+4 = 9.
	 */
	final int incrementPoints(int n){
		return n<3 ? 1 : 1<<(n-2);
	}
	final void incrementScore(int points){
		score+=points;
		if (score > MAX_SCORE) {
			score = MAX_SCORE;
		}
	}

	/**
	 * Explodes every same-colour or joker bubble next to b in both directions, with no gap check,
	 * and then b itself. The points are multiplied by combo, which starts again at 1 unless the
	 * group came from a combo. Four bubbles at combo 2 give (1+1+1+2)*2 = 10.
	 */
	final void deleteContiguousBubbles(Bubble b, boolean comboGet){
		Bubble auxNext=b,auxPrev=b;
		int index;
		int color=b.color;
		int go=0,points=0;
		if(!comboGet){combo=1<<0;}
		else{comboAnimation=true;combo++;}
		while((auxNext=auxNext.next)!=null && (auxNext.color==color || auxNext.color==Bubble.JOKER_COLOR)){
			explodeBubble(auxNext,true);
			points+=incrementPoints(go++);
		}
		while((auxPrev=auxPrev.previous)!=null && (auxPrev.color==color || auxPrev.color==Bubble.JOKER_COLOR)){
			explodeBubble(auxPrev,true);
			points+=incrementPoints(go++);
		}
		explodeBubble(b,true);
		points+=incrementPoints(go++);
		points*=combo;
		incrementScore(points);
		index=searchNextTextIndex();
		StringBuffer s=pointsText[index];
		s.delete(0, s.length());
		s.append(points);
		pointsTextX[index]=this.calculateTextCoordX(s.toString(),b.screenCoordX,false);
		pointsTextY[index]=b.screenCoordY;

		// A combo above 1 shows a text such as "x2" where the points appear, with particles at the
		// same spot.
		if(combo>1<<0){				
			comboText.delete(0, comboText.length());
			comboText.append("x");
			comboText.append(combo);
			comboTextX=pointsTextX[index];
			comboTextY=pointsTextY[index];
			createParticles(comboTextX,comboTextY,COMBO_PARTICLE_STATE);			
		}
		if(comboAnimation){
			GameView.changeCharacterAnimation(GameView.CHARACTER_ANIMATION_COMBO);
			comboAnimation=false;
		}
	}
	
	/**
	 * Returns x unchanged; s and multiLine are not used.
	 */
	public int calculateTextCoordX(String s, int x, boolean multiLine){
		return x;
	}

	/**
	 * Runs after a bubble settles and chooses how it can destroy others: by bomb radius, by colour
	 * bomb, by a joker taking a neighbour's colour, or by a normal run of three.
	 */
	final void checkForBubblesDestructions( Bubble b, boolean combo) {
		Bubble aux;
		switch (b.color) {
		case Bubble.EXPLOSION_BOMB_COLOR:
			// bomb: explodes every bubble within its radius
			aux= firstActiveBubble;
			while(aux!=null){
				// Squared distance is compared with 1600, that is, within 40 px of the bomb.
				if (sqrDistance(b.screenCoordX,b.screenCoordY,aux.screenCoordX, aux.screenCoordY) < SQR_BOMB_ACTION_RAD) {

					if(aux.state!=Bubble.EXPLOSION_BUBBLE && aux.nextState!=Bubble.EXPLOSION_BUBBLE){
						explodeBubble(aux,false);
					}
				}
				aux=aux.next;
			}
			
			auxTime= GameView.processTime + EARTHQUAKE_DURATION;
			createParticles(b.screenCoordX,b.screenCoordY,BOMB_PARTICLE_STATE);
			comboText.delete(0, comboText.length());
			comboText.append(gameView.thread.lang[Lang.BOOM_LANG]);
			comboTextX=calculateTextCoordX(comboText.toString(), b.screenCoordX, false);
			comboTextY=b.screenCoordY;			
			break;
		case Bubble.COLOR_BOMB_COLOR:
			// explodes every bubble of the color that was hit
			twisterTime = GameView.processTime + TWISTER_DURATION;
			aux=firstActiveBubble;
			while(aux!=null){
				// colliderColor was set by checkCollisions from the bubble the shot hit; the bomb
				// bubble b is also exploded.
				if(aux==b||aux.color==colliderColor){
					if(aux.state!=Bubble.EXPLOSION_BUBBLE && aux.nextState!=Bubble.EXPLOSION_BUBBLE){
						explodeBubble(aux,false);
					}
				}
				aux=aux.next;
			}
			auxTime= GameView.processTime + EARTHQUAKE_DURATION;
			break;

		case Bubble.JOKER_COLOR:
			// takes the color of a neighbour that completes a group
			aux = b.next;
			if (aux != null) {
				// The joker tries the next bubble's colour first, then the previous one's. If
				// neither makes a group, it goes back to JOKER_COLOR.
				b.color=aux.color;
				if(checkForBubblesDestructionsAux(b, combo)){
					break;
				}
			}
			aux = b.previous;
			if (aux != null) {
				b.color=aux.color;
				if(checkForBubblesDestructionsAux(b, combo)){
					break;
				}
			}
			b.color=Bubble.JOKER_COLOR;
			break;
		default:
			checkForBubblesDestructionsAux(b,combo);
		}
	}

	/**
	 * Counts matching or joker neighbours whose distance gaps are at most 34, stopping at 3. For
	 * example, b with one match ahead and one behind gives 3 and starts deleteContiguousBubbles,
	 * which then ignores gaps.
	 */
	final boolean checkForBubblesDestructionsAux(Bubble b, boolean combo){
		Bubble auxPrevious,auxNext;
		int count=1;
		int prevDistance;
		int color=b.color;
		prevDistance=b.distance;
		auxNext=b;
		while ((auxNext=auxNext.next)!=null && ((auxNext.color == color)||(auxNext.color==Bubble.JOKER_COLOR)) && auxNext.distance-prevDistance<=34 && count<3) {
			prevDistance=auxNext.distance;
			++count;
		}
		prevDistance=b.distance;
		auxPrevious=b;
		while ((auxPrevious=auxPrevious.previous)!=null && ((auxPrevious.color == color)||(auxPrevious.color==Bubble.JOKER_COLOR)) && prevDistance-auxPrevious.distance<=34 && count<3 ) {
			prevDistance=auxPrevious.distance;
			++count;
		}
		if (count >= 3) {	
			deleteContiguousBubbles(b,combo);
			return true;
		}
		return false;
	}
	/**
	 * Linear scan for a reusable bubble; returns -1 when none is free.
	 */
	final int getPoolIndex(){
		for(int i=0;i<bubblesVector.size();i++){
			Bubble b =(Bubble) bubblesVector.elementAt(i);
			if ( b.state == Bubble.DESTROYED_BUBBLE){
				return i;
			}
		}
		return -1;
	}
	/**
	 * Adds the shot's colour at the given distance, unless the level's bubble limit has been
	 * reached. The new bubble goes before the first bubble whose distance is >= its own: inserting
	 * 60 into 40,80 gives 40,60,80.
	 */
	final void insertBubble(int n,int distance){
		
		if(Bubble.bubblesActives<levelMaxBubbles){
			Bubble newBubble;
			int i=getPoolIndex();
			if(i==-1){
				newBubble = new Bubble(Bubble.INSERTED_BUBBLE,n,distance,myBubblePosX,myBubblePosY,Bubble.ITEM_NONE);
				bubblesVector.insertElementAt(newBubble, 0);
			}else{
				newBubble = (Bubble) bubblesVector.elementAt(i);
				newBubble.changeAtributes(Bubble.INSERTED_BUBBLE,n,distance,myBubblePosX,myBubblePosY,Bubble.ITEM_NONE);
			}



			Bubble b = firstActiveBubble;

			if (b == null){
				firstActiveBubble = newBubble;
			}else if (b.distance >= distance){

				newBubble.next = b;
				b.previous = newBubble;
				firstActiveBubble = newBubble;
			}else{	
				while ((b.next != null)&&(b.next.distance < distance)){b = b.next;}
				newBubble.next = b.next;
				if (b.next != null) {
					b.next.previous = newBubble;
				}
				newBubble.previous = b;
				b.next = newBubble;
			}
		}
	}
	final void createFirstBubble(){
		// Repeats the head's colour when rand%(level+3) is 0, which becomes less likely at higher
		// levels. Otherwise it picks from 4 colours up to level 2, 5 colours up to level 5, and 6
		// after that.
		if(firstActiveBubble!=null && GameView.rand.nextInt()%(level+3)==0){
			createBubble(firstActiveBubble.color);
		}else{
			int ran=6;
			if(level<=2){
				ran=6-2;
			}else if(level<=5){
				ran=6-1;	
			}
			createBubble(Math.abs( GameView.rand.nextInt()%ran));
		}
	}
	/**
	 * Creates a bubble only while fewer than levelMaxBubbles-1 are active and the created limit,
	 * if there is one, has not been reached. The new bubble goes in front of the list at distance
	 * 0.
	 */
	final void createBubble(int n){
		if(Bubble.bubblesActives<levelMaxBubbles-1 && (targetNCreatedBubbles==-1 || Bubble.bubblesCreated<targetNCreatedBubbles)){
			int item=Bubble.ITEM_NONE;
			// Math.abs(rand%100) falls in 0..99, and only values 0..5 give an item. A second roll
			// from 0 to 99 then picks the item by the bands below.
			if(Math.abs(GameView.rand.nextInt() % 100)<=ITEM_CREATION_PERCENTAGE){
				int p=Math.abs(GameView.rand.nextInt() % 100);

				if(p<17){item=Bubble.ITEM_BACKWARD;}
				else if(p<34){item=Bubble.ITEM_FREEZE;}
				else if(p<40){item=Bubble.ITEM_EXTRA_LIFE;}
				else if(p<53){item=Bubble.ITEM_X2;}
				else if(p<60){item=Bubble.ITEM_X3;}
				else if(p<65){item=Bubble.ITEM_X4;}
				else if(p<80){item=Bubble.ITEM_MULTICOLOR;}
				else if(p<82){item=Bubble.ITEM_EXPLOSION_BOMB;}
				else{item=Bubble.ITEM_COLOR_BOMB;}
			}
			Bubble newBubble;
			int i=getPoolIndex();
			if(i==-1){
				newBubble = new Bubble(Bubble.NORMAL_BUBBLE,n,0,0,0,item);
				bubblesVector.insertElementAt(newBubble, 0);
			}else{
				newBubble = (Bubble) bubblesVector.elementAt(i);
				newBubble.changeAtributes(Bubble.NORMAL_BUBBLE,n,0,0,0,item);
			}
			if(firstActiveBubble!=null){
				firstActiveBubble.previous=newBubble;
				newBubble.next=firstActiveBubble;
			}
			firstActiveBubble=newBubble;
			lastCreationBubbleTime=GameView.processTime;
		}
	}
	int lengthMultiLineItemText;
	
	/**
	 * Saves the time and both states for resume() and opens the in-game menu. The movement keys
	 * are cleared so the shot does not keep moving after the menu closes.
	 */
	final void pause(){
		if(!gamePaused){
			pauseTime=GameView.processTime;
			oldAppState=GameView.appState;
			oldGameState=GameView.gameState;
			if(GameView.appState != GameView.APPSTATE_MENU){
				gameView.thread.gotoAppState(GameView.APPSTATE_MENU);
				gameView.thread.goToMenu(GameView.MENU_IN_GAME, (byte)(GameView.GameThread.BUTTON_OK | GameView.GameThread.BUTTON_BACK));
			}
			gamePaused=true;
			keyRight=false;
			keyLeft=false;
			keyDown=false;
		}
	}

	/**
	 * processTime goes back to the value saved at pause, so the timers measured against it do not
	 * run during the pause.
	 */
	final void resume(){
		if(gamePaused){
			gamePaused=false;
			GameView.processTime=pauseTime;
			gameView.thread.gotoAppState(oldAppState);
			gameView.thread.goToGameSubState(oldGameState, GameView.processTime);
		}
	}

	int colorMask;
	/**
	 * Sets bit c for each colour c found on the track.
	 */
	final void updateColorMask(){
		Bubble actualBubble = firstActiveBubble;
		colorMask=0;
		while(actualBubble!=null && colorMask!=BUBBLES_PALETTES_MASK ){
				colorMask|=(1<<actualBubble.color);
			actualBubble = actualBubble.next;
		}
	}
	/**
	 * The special colours are always allowed; the others must be on the track.
	 */
	final boolean testColor(int color){
		int c=1<<color;
		return color==Bubble.COLOR_BOMB_COLOR || color==Bubble.EXPLOSION_BOMB_COLOR || color==Bubble.JOKER_COLOR || (colorMask&c)!=0;
	}
	/**
	 * Tries up to MAX_LOOPS (10) times to roll a colour that is on the track, and after that
	 * returns the last roll anyway. When the track is empty, no colour passes, so a random colour
	 * is used.
	 */
	final int selectNextColor(){

		int ran=6;
		if(level<=2){
			ran=6-2;
		}else if(level<=5){
			ran=6-1;	
		}
		int color,count=0;

		do{
			color=Math.abs(GameView.rand.nextInt()%ran);count++;
		}while(!testColor(color) && count<MAX_LOOPS);
		return color;
	}
	/**
	 * Finds the nearest bubble within one diameter of the shot that is not exploding. It then
	 * inserts the shot at that bubble's distance plus or minus EPSILON, on whichever side's track
	 * point is closer to the shot. The loop after that collects any showing coin within 24 px.
	 */
	final void checkCollisions(int vx, int vy){
		Bubble actualBubble = firstActiveBubble;
		long distMin=Long.MAX_VALUE;
		int x,y;
		long dist;
		Bubble collider=null;
		while (actualBubble != null) {
			if(actualBubble.state!=Bubble.EXPLOSION_BUBBLE && actualBubble.nextState!=Bubble.EXPLOSION_BUBBLE){
				x=actualBubble.screenCoordX;y=actualBubble.screenCoordY;
				dist = sqrDistance(myBubblePosX, myBubblePosY, x, y);

				if ((dist < SQR_BUBBLE_DIAMETER) && (distMin > dist)) {					
					collider=actualBubble;
					distMin=dist;
				}
			}
			actualBubble = actualBubble.next;
		}
		if(collider!=null){
			colliderColor=collider.color;

			// Example: a hit at distance 100 gives the candidates 111 and 89.
			int dis=collider.distance+EPSILON;
			int disA=collider.distance-EPSILON;
			if(dis<totalLength){
				if(disA>0){
					// For 111: 111%16 = 15, so tAux = 15*1024/16 = 960, and the segment starts at
					// point 6 (array index 12).
					int tAux=((dis%DISTANCE_BETWEEN_POINTS)<<10)/DISTANCE_BETWEEN_POINTS;
					int knotAux = (dis/DISTANCE_BETWEEN_POINTS)<<1;
					int nextX=lerp(curvePoints[knotAux], curvePoints[knotAux+2], 0, 1024, tAux);
					int nextY=lerp(curvePoints[knotAux+1], curvePoints[knotAux+3], 0, 1024, tAux);
					tAux=(modByPowerOfTwo(disA,DISTANCE_BETWEEN_POINTS)<<10)/DISTANCE_BETWEEN_POINTS;
					
					knotAux = (disA/DISTANCE_BETWEEN_POINTS)<<1;
					
					
					int previousX=lerp(curvePoints[knotAux], curvePoints[knotAux+2], 0, 1024, tAux);
					int previousY=lerp(curvePoints[knotAux+1], curvePoints[knotAux+3], 0, 1024, tAux);
					if(sqrDistance(myBubblePosX,myBubblePosY,nextX,nextY)>sqrDistance(myBubblePosX,myBubblePosY,previousX,previousY)){
						dis=disA;
					}
				}
			}else{dis=disA;}
			insertBubble(myBubbleColor, dis);
			resetMyBubble();
		}
		for(int i=0;i<coins;i++){
			if(timeCoin[i]>=GameView.processTime){
				int j=i<<1;
				if(sqrDistance(myBubblePosX,myBubblePosY, coinsCoords[j], coinsCoords[j+1])<SQR_BUBBLE_RADIUS_PLUS_COIN_RAD){
					timeCoin[i]=0;
					incrementScore(25);
					int index=searchNextTextIndex();
					StringBuffer s=pointsText[index];
					s.delete(0, s.length());
					s.append("25");
					pointsTextX[index]=calculateTextCoordX(s.toString(),coinsCoords[j],false);
					pointsTextY[index]=coinsCoords[j+1];
					createParticles(coinsCoords[j],coinsCoords[j+1],COMBO_PARTICLE_STATE);			
				}
			}
		}
	}
	/**
	 * Velocities are in 1/1024 px. The fall is added before the whole pixels are applied, and the
	 * fraction is kept by %=1024. Downward motion is at least 1 px per tick, so the shot always
	 * keeps falling.
	 */
	final void moveMyBubble(){
		myBubbleVelY+=fallVelByTimeGap;
		int dx=(int)divByPowerOfTwo(myBubbleVelX,10);
		int dy=(int)divByPowerOfTwo(myBubbleVelY,10);
		if(dy==0){dy=1;}

		if(dx!=0){
			// Keeps the fraction below 1 px for the next tick.
			myBubbleVelX%=1024;
			myBubblePosX+=dx;

			if (myBubblePosX < BUBBLE_RADIUS ){
				myBubblePosX = BUBBLE_RADIUS;
				myBubbleVelX=0;
			}else if (myBubblePosX >= screen_width - BUBBLE_RADIUS ){
				myBubblePosX = screen_width - BUBBLE_RADIUS;
				myBubbleVelX=0;
			}
		}
		myBubbleVelY%=1024;
		myBubblePosY+=dy;

		// A shot that leaves the bottom of the screen is replaced by a new one.
		if (myBubblePosY >= screen_height) {
			resetMyBubble();
		}
		checkCollisions(dx,dy);
	}
	/**
	 * Places an inserted bubble one diameter after previousD. While its animation is running, it
	 * moves at most 3 px per axis toward its track point, is pushed out of the previous bubble,
	 * and pushes the next bubble forward. Otherwise it settles and is checked for matches. Returns
	 * the distance from which the caller places the following bubble.
	 */
	final int moveInsertedBubble(Bubble actualBubble,int previousD){
		int tAux,knotAux;
		int destS;
		int destX,destY,disX,disY;
		int x, y, vx;
		int bX,bY,ds,vy, prevDispX, prevDispY;
		x=actualBubble.screenCoordX;y=actualBubble.screenCoordY;
		destS=previousD+BUBBLE_DIAMETER;
		Bubble prev=actualBubble.previous;
		if(checkLimits(actualBubble,destS)){
			long dist, dist2;
				
			// position on the curve segment in 10-bit fixed point
			tAux = (modByPowerOfTwo(destS,DISTANCE_BETWEEN_POINTS) << 10)/DISTANCE_BETWEEN_POINTS;
			knotAux = (destS/DISTANCE_BETWEEN_POINTS)<<1;
	
			destX=lerp(curvePoints[knotAux], curvePoints[knotAux+2], 0, 1024, tAux);
			destY=lerp(curvePoints[knotAux+1], curvePoints[knotAux+3], 0, 1024, tAux);
	
			vx=destX-x;vy=destY-y;
			actualBubble.distance=destS;
			// It animates while actionFinishTime is later than the last bubble creation and its
			// track point is still more than a radius away.
			if(actualBubble.actionFinishTime>lastCreationBubbleTime && (Math.abs(vx)>BUBBLE_RADIUS || Math.abs(vy)>BUBBLE_RADIUS)){
				if(vx>INSERT_VELOCITY_BY_TIME_GAP){
					vx=INSERT_VELOCITY_BY_TIME_GAP;
				}else if(vx<-INSERT_VELOCITY_BY_TIME_GAP){
					vx=-INSERT_VELOCITY_BY_TIME_GAP;
				}if(vy>INSERT_VELOCITY_BY_TIME_GAP){
					vy=INSERT_VELOCITY_BY_TIME_GAP;
				}else if(vy<-INSERT_VELOCITY_BY_TIME_GAP){
					vy=-INSERT_VELOCITY_BY_TIME_GAP;
				}
			
				actualBubble.screenCoordX+=vx;

				actualBubble.screenCoordY+=vy;
				if(prev!=null && Math.abs(destS-prev.distance)<=34){
					prev.calculateBubblePos();
					
					disX=actualBubble.screenCoordX-prev.screenCoordX;
					disY=actualBubble.screenCoordY-prev.screenCoordY;
					dist = sqrDistance(actualBubble.screenCoordX,actualBubble.screenCoordY, prev.screenCoordX,prev.screenCoordY);
					
					prevDispX=0;
					prevDispY=0;
					if (dist < SQR_BUBBLE_DIAMETER) {
						// push the bubble out to exactly one diameter from the previous one
						int l=sqrt(disX*disX+disY*disY);
						if(l==0){l=1;}
						
						prevDispX=prev.screenCoordX+disX*BUBBLE_DIAMETER/l;
						prevDispY=prev.screenCoordY+disY*BUBBLE_DIAMETER/l;
						
						disX=prevDispX -prev.screenCoordX;
						disY=prevDispY - prev.screenCoordY;
					} 
					
					
					
					bX=curvePoints[knotAux+2]-curvePoints[knotAux];
					bY=curvePoints[knotAux+3]-curvePoints[knotAux+1];
					// Projects the offset onto the direction of the current segment, giving the
					// distance along the track; it is applied only if positive.
					ds=(disX*bX+disY*bY)/sqrt(bX*bX+bY*bY);
					if(dist<SQR_BUBBLE_DIAMETER && ds>0){
							actualBubble.screenCoordX=prevDispX;
							actualBubble.screenCoordY=prevDispY;
							actualBubble.distance=previousD+ds;
					}

				}

				Bubble next=actualBubble.next;
				if(next!=null){
					next.calculateBubblePos();				
					if((sqrDistance(actualBubble.screenCoordX,actualBubble.screenCoordY, next.screenCoordX,next.screenCoordY) < SQR_BUBBLE_DIAMETER)){
						if(next.distance<actualBubble.distance){
							next.distance=actualBubble.distance-1;
						}
						dist2=0;
						// Pushes next forward one unit at a time until it is a diameter away or
						// reaches the end of the track, then moves it back one unit.
						do{			
							next.distance++;
							if(next.distance>=totalLength){
								break;
							}
							next.calculateBubblePos();
							dist2=sqrDistance(actualBubble.screenCoordX,actualBubble.screenCoordY, next.screenCoordX,next.screenCoordY);
						}while(dist2<SQR_BUBBLE_DIAMETER);
						next.distance--;
						// The caller places the following bubble at this value plus 23, which
						// leaves next at its pushed distance.
						destS=next.distance-BUBBLE_DIAMETER;
						return destS;
					}
				}

			}else{
				// A bubble touching the previous one becomes NORMAL; one with a gap of more than
				// 34 becomes STOP_EXTREME.
				if(prev!=null && Math.abs(destS-prev.distance)<=34){
					actualBubble.changeState(Bubble.NORMAL_BUBBLE);
				}else{
					actualBubble.changeState(Bubble.STOP_EXTREME_BUBBLE);
				}
				checkForBubblesDestructions(actualBubble, false);
			}
			
			destS=actualBubble.distance;
		}
		return destS;
	}
	/**
	 * Moves the head by the whole pixels gathered in space, then walks the list. Touching bubbles
	 * are packed one diameter apart, and bubbles after a gap are handled by their state. The shot
	 * moves last.
	 */
	final void moveAllBubbles() {

		Bubble actualBubble = firstActiveBubble;
		if (actualBubble != null) {
			// Once the head is a diameter from the start, there is room for a new bubble at
			// distance 0.
			if (actualBubble.distance >= BUBBLE_DIAMETER) {
				createFirstBubble();
				actualBubble = firstActiveBubble;
			}    		
			// Computed from space before this tick's speed is added.
			int backSpaceInPx = (int)divByPowerOfTwo((space + backVel),10);
			if (actualItem == Bubble.ITEM_BACKWARD)space -= vel;
			else if (actualItem != Bubble.ITEM_FREEZE) space += vel;
			// Example: space 800 plus vel 500 gives 1300, so the head moves 1 px and space keeps
			// 276.
			spaceInPx = (int)divByPowerOfTwo(space,10);

			if (spaceInPx != 0) {
				space=modByPowerOfTwo(space,1024);
				actualBubble.distance+=spaceInPx;
				if(actualBubble.state==Bubble.INSERTED_BUBBLE){
					actualBubble.actionFinishTime=GameView.processTime+100;
					moveInsertedBubble(actualBubble, actualBubble.distance-BUBBLE_DIAMETER);
				}

				// When checkLimits deletes the head, the new head is moved instead. If none is
				// left, a bubble is created, the shot moves, and the tick ends.
				while(!checkLimits(actualBubble,actualBubble.distance)){
					if (((actualBubble = firstActiveBubble) == null)){	    
						createFirstBubble();
						moveMyBubble();
						return;
					}
					actualBubble.distance+=spaceInPx;
				}
			}

			// farDistance records the furthest distance reached; it is used to place the
			// level-completed markers.
			int previousD=farDistance=actualBubble.distance;

			int d,dInserted;
			while((actualBubble=actualBubble.next)!=null) {
				d=actualBubble.distance;
				if((actualBubble.distance > farDistance)){
					farDistance=actualBubble.distance;
				}
				// A gap of more than 34 means the chain is broken at this bubble.
				if(Math.abs(d - previousD)>34) {
					switch(actualBubble.state){
					case Bubble.NORMAL_BUBBLE:
					case Bubble.STOP_EXTREME_BUBBLE:
						chechForBackwardChain(actualBubble,actualBubble.previous);
						previousD= actualBubble.distance;
						break;
					case Bubble.INSERTED_BUBBLE:
						dInserted=previousD;
						Bubble aux=actualBubble.next;
						if(aux!=null){
							// After a gap, an inserted bubble aims at two diameters before the
							// bubble that follows it.
							dInserted=aux.distance-DOUBLE_BUBBLE_DIAMETER;
						}
						actualBubble.actionFinishTime=GameView.processTime+200;
						previousD = moveInsertedBubble(actualBubble,dInserted);
						break;
					case Bubble.BACKWARD_EXTREME_BUBBLE:
						// A backward bubble moves back by backSpaceInPx but never to less than one
						// diameter after the bubble before it.
						actualBubble.distance+=backSpaceInPx;
						if(actualBubble.distance<previousD+BUBBLE_DIAMETER){
							actualBubble.distance=previousD+BUBBLE_DIAMETER;
						}
						previousD= actualBubble.distance;
					break;
					case Bubble.POPPED_BUBBLE:
						actualBubble.distance=previousD+BUBBLE_DIAMETER;
						previousD= actualBubble.distance;
						break;
					default:
						previousD= actualBubble.distance;
					}
				}else{
					switch(actualBubble.state){
					case Bubble.INSERTED_BUBBLE:
						actualBubble.actionFinishTime=GameView.processTime+100;
						previousD = moveInsertedBubble(actualBubble,previousD);
						break;
					case Bubble.BACKWARD_EXTREME_BUBBLE:
						Bubble aux=actualBubble;
						// The backward run has reached the chain again, so its bubbles become
						// NORMAL. The reunion is checked as a combo unless the bubble in front is
						// exploding.
						while( aux!=null 
								&&(( aux.state == Bubble.POPPED_BUBBLE || aux.state == Bubble.BACKWARD_EXTREME_BUBBLE ) ) 
								&& ( !( aux.nextState == Bubble.EXPLOSION_BUBBLE || aux.nextState == Bubble.DESTROYED_BUBBLE)) 
								){
							aux.changeState(Bubble.NORMAL_BUBBLE);
							aux=aux.next;
						}
						Bubble prev= actualBubble.previous;
						if(prev.nextState != Bubble.EXPLOSION_BUBBLE && prev.state != Bubble.EXPLOSION_BUBBLE){
							checkForBubblesDestructions(actualBubble, true);
						}
						actualBubble.distance=previousD+BUBBLE_DIAMETER;
						previousD= actualBubble.distance;
						break;
					default:	
						actualBubble.distance=previousD+BUBBLE_DIAMETER;
						previousD=actualBubble.distance;
					}
				}
				// Any bubble that reaches the end of the track loses the game here.
				checkLimits(actualBubble,actualBubble.distance);
			}
		}else{
			createFirstBubble();
			farDistance=0;
		}

		moveMyBubble();
	}
	void updateAllBubbles() {
		Bubble actualBubble = firstActiveBubble;
		while (actualBubble != null) {
			actualBubble.update();
			actualBubble = actualBubble.next;
		}
	}
	/**
	 * Each text rises 6 px per tick and stops once it is at -20 or above the screen.
	 */
	final void updateTextsY(){
		if(itemTextY>-20){itemTextY-=TEXT_SPEED_UP;}
		for(int i=0;i<N_TEXT_ON_SCREEN;i++){
			if(pointsTextY[i]>-20){pointsTextY[i]-=TEXT_SPEED_UP;}
		}
		if(comboTextY>-20 ){comboTextY-=TEXT_SPEED_UP;}
	}
	/**
	 * Lives stay the same while a cheat is on. At zero lives the game is reset to level -1 and the
	 * main menu opens. Otherwise the level is set up again, and nextLevel() does not load the
	 * level file again because the nextLevel flag is not set.
	 */
	final void looseLive(){
		if(! GameView.cheatActivated){
			lives--;
		}
		if (lives <= 0) {
			// level is tested before loadDefaultGame sets it to -1.
			if(level!=0){nextLevel=true;}
			loadDefaultGame();
			GameView.appState = GameView.APPSTATE_MENU;
			gameView.thread.goToMenu(GameView.MENU_MAIN, GameView.GameThread.BUTTON_OK);
		}else{
			if(gameType==TIME_ATTACK_GAME_TYPE){startTime=GameView.processTime;}
			GameView.newGameState=GameView.CREATE_INITIAL_BUBBLES_STATE;
		}
		gameView.thread.resetCharacterPos();
	}
	
	public void process() {
		if(!gamePaused){
			switch(GameView.gameState){
			case GameView.CREATE_INITIAL_BUBBLES_STATE:
				if(gameType==TIME_ATTACK_GAME_TYPE){startTime=GameView.processTime;}
				if(Bubble.bubblesCreated < initialBubbles){
					// Creates the next starting bubble no earlier than the time set by the last
					// creation.
					if(lastCreationBubbleTime<=GameView.processTime){
						createFirstBubble();
					}
				}else{
					GameView.newGameState=GameView.PLAYING_GAME_STATE;
					GameView.gameState=GameView.PLAYING_GAME_STATE;
				}
				// the presentation state also runs the regular update
			default:

				if (actualItem != Bubble.ITEM_NONE) {
					
					// An item also ends early once one bubble or none is left.
					if(itemTime<GameView.processTime || Bubble.bubblesActives<=1){
						actualItem=Bubble.ITEM_NONE;
					}
				}
				
				processKeys();
				updateTextsY();
				moveAllBubbles();
				updateAllBubbles();
				updateParticles();
				updateCoins();
				// Goals are checked only during normal play and only when a level has been loaded.
				if(level>=0){switch(GameView.gameState){
				case GameView.PLAYING_GAME_STATE:switch(gameType){
					case ONBTAIN_X_POINTS_GAME_TYPE:
						if ((score>=targetScore) ){
							GameView.newGameState=GameView.LEVEL_COMPLETED_GAME_STATE;
						}
						break;
					case TIME_ATTACK_GAME_TYPE:
						if(startTime+targetTime<=GameView.processTime){
							GameView.newGameState=GameView.LEVEL_COMPLETED_GAME_STATE;
						}
						break;
					case DESTROY_ALL_BUBBLES_GAME_TYPE:
						if(Bubble.bubblesCreated==targetNCreatedBubbles && Bubble.bubblesActives<=0){
							GameView.newGameState=GameView.LEVEL_COMPLETED_GAME_STATE;
						}
						break;
					case DESTROY_N_NUMBER_OF_X_COLORED_BUBBLES_GAME_TYPE:
						if(targetBubblesDestroyedCount>=targetBubbles){
							GameView.newGameState=GameView.LEVEL_COMPLETED_GAME_STATE;
						}
						break;
					}
				}}
				break;
			// First the bubbles explode one after another: the head explodes once no bubble is
			// waiting to become DESTROYED. Then five markers run down the track at 10, 9, 8, 7 and
			// 6 units per tick. The slowest one gives 10 points each time it passes two diameters
			// beyond farDistance.
			case GameView.LEVEL_COMPLETED_GAME_STATE:
				GameView.changeCharacterAnimation(GameView.CHARACTER_ANIMATION_WIN);
				explodeAnimTime+=150;
				if(firstActiveBubble==null){
					int v=endPhasePoints.length<<1;
					for(int i=0;i<endPhasePoints.length;i++){
						if(endPhasePoints[i]<totalLength){
							endPhasePoints[i]+=v;
						}
						v--;
					}
					int d=endPhasePoints[endPhasePoints.length-1];
					if(d>=totalLength){
						int max=0;
						// max stays 0 once none of texts 1 to 4 is still visible.
						for(int i=1;i<pointsTextY.length;i++){
							if(pointsTextY[i]>-20){max=i;}
						}
						if(max<=0){
							// Level 39 ends the game; levels 9, 19 and 29 show the intermediate
							// win screen first.
							if(level>=39){
								GameView.newGameState=GameView.WIN_GAME_STATE;
							}else{
								if(level==9 || level==19 || level==29){
									nextLevel=true;
									GameView.newGameState=GameView.WIN_LEVEL_STATE;
								}else{
									nextLevel=true;
									GameView.newGameState=GameView.CREATE_INITIAL_BUBBLES_STATE;
								}
							}
						}
					}else{
						if((d) >= farDistance+DOUBLE_BUBBLE_DIAMETER){		
							farDistance=d;
							incrementScore(10);
							int tAux = ((d%DISTANCE_BETWEEN_POINTS)<<10)/DISTANCE_BETWEEN_POINTS;
							int knotAux = (d/DISTANCE_BETWEEN_POINTS)<<1;
							int x=lerp(curvePoints[knotAux], curvePoints[knotAux+2], 0, 1024, tAux)+GameView.SCREEN_OFFSET_X;
							int y=lerp(curvePoints[knotAux+1], curvePoints[knotAux+3], 0, 1024, tAux)+GameView.SCREEN_OFFSET_Y;
							int index=searchNextTextIndex();
							StringBuffer s=pointsText[index];
							s.delete(0, s.length());
							s.append("10");	
							pointsTextX[index]=calculateTextCoordX(s.toString(),x,false);
							pointsTextY[index]=y;
						}
					}
				}else{
					Bubble b;
					for(b=firstActiveBubble;b!=null && b.nextState!=Bubble.DESTROYED_BUBBLE ;b=b.next){}
					if(b==null && firstActiveBubble.nextState!=Bubble.EXPLOSION_BUBBLE){
						firstActiveBubble.changeState(Bubble.EXPLOSION_BUBBLE);
						explodeAnimTime=0;
					}
					updateAllBubbles();
				}
				updateTextsY();
				break;
			case GameView.LOOSE_GAME_STATE:
				if(firstActiveBubble!=null){
					Bubble aux=firstActiveBubble;
					// Each tick recolours one more bubble to colour 6. Once all bubbles have it,
					// up to 20 bubbles drop by 20, 19, 18 px and so on, and bubbles below the
					// screen are deleted.
					while(aux!=null && aux.color==6){aux=aux.next;}
					if(aux!=null){
						aux.color=6;
					}else{
						aux=firstActiveBubble;
						int dy=20;
						while(aux!=null && dy>0){
							aux.screenCoordY+=dy;
							if(aux.screenCoordY>=screen_height+BUBBLE_DIAMETER){aux.delete();}
							aux=aux.next;
							dy--;
						}
						if(firstActiveBubble==null){
							// The life is taken LOOSE_STATE_DURATION after the list becomes empty.
							auxTime=GameView.processTime+LOOSE_STATE_DURATION;
						}
					}
				}else{
					if(auxTime<=GameView.processTime){	
						looseLive();
					}
				}
				break;
			case GameView.WIN_GAME_STATE:
			case GameView.WIN_LEVEL_STATE:
				gameView.thread.gradesIncrementWinGame+=GameView.GameThread.GRADES_SPEED;
				processKeys();
				break;
			case GameView.NEXT_LEVEL_STATE:
				// After 2000 time units the bars slide in 4 px per tick, up to a sixth of the
				// screen height.
				if(nextLevelStartTime+2000<GameView.processTime){
					drawBars=true;
					if(nextLevel_Y1<screen_height/6){
						nextLevel_Y1+=4;
					}
					if(nextLevel_Y2>screen_height-screen_height/6){
						nextLevel_Y2-=4;
					}
				}
				if(nextLevelStartTime+5000<GameView.processTime){
					if(GameView.gameState!=GameView.CREATE_INITIAL_BUBBLES_STATE){
						drawBars=false;
						resetInGameSound=true;
						GameView.newGameState=GameView.CREATE_INITIAL_BUBBLES_STATE;
						// Setting both fields stops checkChangeState from calling nextLevel() a
						// second time.
						GameView.gameState=GameView.CREATE_INITIAL_BUBBLES_STATE;
					}
				}
				break;
			}
			// State changes asked for during this tick take effect here, at the end of the tick.
			processCharacterAnimation();
			checkChangeState();
		}
	}
	/**
	 * The combo animation returns to the idle one after COMBO_ANIMATION_TIME. The lose animation
	 * moves the ice offsets (in 1/1024 px) after the explosion delay. Otherwise the animation is
	 * chosen by how far along the track the last bubble is.
	 */
	void processCharacterAnimation(){
		if(GameView.characterAnimation==GameView.CHARACTER_ANIMATION_LOSE || GameView.gameState==GameView.LEVEL_COMPLETED_GAME_STATE || GameView.characterAnimation==GameView.CHARACTER_ANIMATION_COMBO){
			if(GameView.characterAnimation==GameView.CHARACTER_ANIMATION_COMBO && GameView.characterInitAnimationTime+COMBO_ANIMATION_TIME<GameView.processTime){
				GameView.characterAnimation=GameView.IN_GAME_CHARACTER_ANIMATION_1;
				GameView.onlyOne=true;
			}else if(GameView.characterAnimation==GameView.CHARACTER_ANIMATION_LOSE){			
				if(GameView.looseExplotionAnimationTime +EXPLODE_ANIMATION_TIME<GameView.processTime){
					GameView.iceY1+=14000;
					GameView.iceY2+=17000;
					GameView.iceY3+=11000;
					if((GameView.iceY3>>10)>screen_height){GameView.characterY+=10000;}
				}
			}
		}else if(firstActiveBubble != null){
			Bubble b;
			for(b=firstActiveBubble;b.next!=null;b=b.next){}
			lastBubble=b;
			// how far along the track the last bubble is, in percent
			int characterCase=(((lastBubble.distance+1)*100)/totalLength);

			// Example: a last bubble at 719 on a track of 800 gives 720*100/800 = 90, which
			// selects animation 4.
			if(characterCase<=100 && characterCase>90){
				GameView.changeCharacterAnimation(GameView.IN_GAME_CHARACTER_ANIMATION_5);
			}
			else if(characterCase<=90 && characterCase>80){
				GameView.changeCharacterAnimation(GameView.IN_GAME_CHARACTER_ANIMATION_4);
			}
			else if(characterCase<=80 && characterCase>70){
				GameView.changeCharacterAnimation(GameView.IN_GAME_CHARACTER_ANIMATION_3);
			}
			else if(characterCase<=70 && characterCase>50){
				GameView.changeCharacterAnimation(GameView.IN_GAME_CHARACTER_ANIMATION_2);
			}

			else if(characterCase<=50){
				GameView.changeCharacterAnimation(GameView.IN_GAME_CHARACTER_ANIMATION_1);
			}
		}else{			
			GameView.changeCharacterAnimation(GameView.IN_GAME_CHARACTER_ANIMATION_1);
		}
	}
	/**
	 * Entering CREATE_INITIAL_BUBBLES_STATE calls nextLevel(). Entering LEVEL_COMPLETED_GAME_STATE
	 * clears the texts and starts every marker at farDistance.
	 */
	final void checkChangeState(){
		if(GameView.gameState!=GameView.newGameState){
			GameView.gameState=GameView.newGameState;
			switch(GameView.gameState){
			case GameView.CREATE_INITIAL_BUBBLES_STATE:
				nextLevel();
				break;
			case GameView.LEVEL_COMPLETED_GAME_STATE:
				itemTextY=0;comboTextY=0;
				for(int i=0;i<endPhasePoints.length;i++){
					endPhasePoints[i]=farDistance;
				}		
				break;
			}
		}
		
	}
	/**
	 * Requests level completion at any time except during the level transition.
	 */
	public void cheatEnabled(){
		if(GameView.gameState!=GameView.NEXT_LEVEL_STATE){
			GameView.newGameState=GameView.LEVEL_COMPLETED_GAME_STATE;
		}
	}
	
	public void processKeys(){
		// While a key is held its speed is set again each tick: 7500/1024 is about 7 px per tick
		// sideways, and 10000/1024 is about 9 px per tick downward.
		if(keyRight){
			myBubbleVelX=(KEY_SPEED_H*50);
		}
		if(keyLeft){
			myBubbleVelX=-(KEY_SPEED_H*50);
		}
		if(keyDown){
			myBubbleVelY=(KEY_SPEED_V*50);
		}
		if(keyCenter){
			
			if(GameView.gameState == GameView.WIN_LEVEL_STATE){
				nextLevel=true;
				nextLevel();
			}else if(GameView.gameState == GameView.WIN_GAME_STATE){
				// On the final win, level -1 makes nextLevel() start again at level 0.
				level=-1;
				nextLevel=true;
				nextLevel();
			}
		}
	}
	/**
	 * Returns true when the key was consumed; MENU and BACK are consumed here, and their action
	 * happens when the key is released.
	 */
	public boolean processKeyPressed(int keyCode){
		switch(keyCode){
		case KeyEvent.KEYCODE_DPAD_DOWN:
			keyDown=true;
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			keyLeft=true;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT: 
			keyRight=true;
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			keyCenter=true;
			break;
			
		case KeyEvent.KEYCODE_MENU: case KeyEvent.KEYCODE_BACK:
			return true;
			
		default:
			return false;
		}	
		return true;
	}
	/**
	 * Other keys return false and also clear the movement flags.
	 */
	public boolean processKeyReleased(int keyCode){
		switch(keyCode){
		case KeyEvent.KEYCODE_DPAD_DOWN:
			keyDown=false;
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			keyLeft=false;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			keyRight=false;
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			keyCenter=false;
			break;
		case KeyEvent.KEYCODE_HOME:
			return true;
			
		case KeyEvent.KEYCODE_MENU: case KeyEvent.KEYCODE_BACK:
			pause();
			keyRight=false;
			keyLeft=false;
			keyDown=false;
			break;
			
		default: 
			keyRight=false;
			keyLeft=false;
			keyDown=false;
			return false;
		}
		return true;
	}	
	/**
	 * A touch skips the level-completed phase: all bubbles are deleted, the remaining 10-point
	 * steps are added at once, and the next state is chosen as in process(). Example: farDistance
	 * 200, marker 200 and track 400 give steps at 246, 292, 338 and 384, for 40 points. At any
	 * other time a touch pauses the game.
	 */
	public void processTouch(){
		if(GameView.gameState == GameView.LEVEL_COMPLETED_GAME_STATE){
			while(firstActiveBubble!=null){
				firstActiveBubble.delete();
			}
			for(int d=endPhasePoints[endPhasePoints.length-1];d<totalLength;d++){
				if(d >= farDistance+DOUBLE_BUBBLE_DIAMETER){
					farDistance=d;
					incrementScore(10);
				}
			}
			
			if(level>=39){
				GameView.newGameState=GameView.WIN_GAME_STATE;
			}else{
				if(level==9 || level==19 || level==29){
					nextLevel=true;
					GameView.newGameState=GameView.WIN_LEVEL_STATE;
				}else{
					nextLevel=true;
					GameView.newGameState=GameView.CREATE_INITIAL_BUBBLES_STATE;
				}
			}
		}else{
			pause();
		}
	}

	/**
	 * Surface events need no handling here.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
	public void surfaceCreated(SurfaceHolder holder) {}
	public void surfaceDestroyed(SurfaceHolder holder) {}
}

/*
 * Runs the whole BubbleBoom screen on a SurfaceView. A GameThread loop advances a logical clock by
 * 50 ms per pass, calls process() to step the current application state (intro logo, splash with
 * resource loading, menus, confirmation dialog or play), and then paints that state onto the
 * surface holder's canvas. Most state is kept in static fields of GameView, such as appState,
 * menuState, gameState, processTime, the loaded animations and the current GameEngine, MenuManager
 * and DialogManager; the loop thread and the UI-thread callbacks for keys, touches and the
 * accelerometer both read and write these fields. Each frame the loop polls the menu or dialog
 * manager for a chosen option, and selected() or selectedDialog() turns that choice into a menu
 * change, a saved or loaded game, or a switch into play. The chosen language and the level, score
 * and lives are stored in two small private files, and nothing is painted until surfaceCreated
 * sets mHasSurface.
 */
package com.evsatix.bboom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evsatix.bboom.model.Bubble;
import com.evsatix.bboom.model.ImageLibrary;
import com.evsatix.bboom.model.PWPiFont;
import com.evsatix.bboom.model.ZedAnimation;
import com.evsatix.bboom.tools.PWSoundbox4;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

/**
 * View that draws, takes keystrokes, etc. for the BubbleBoom
 */
public class GameView extends SurfaceView implements SurfaceHolder.Callback,
	SensorListener {

    /**
     * Game loop thread and the screen logic it drives. It owns the fonts, the intro logo pixel
     * buffers, the language table and the layout numbers, and it shares the outer view's static
     * state. Most of its methods run on this thread from run(). The processKey* helpers, and what
     * they call such as endSplash or goBack, are reached from onKeyUp on the UI thread, and
     * onSizeChanged rewrites its layout fields from there as well.
     */
    class GameThread extends Thread {
	// Menu arrow defines
	public static final int ARROW_UP = 0;
	public static final int ARROW_DOWN = 1;

	// Dimensions of the screen buttons area area.
	public static final int BUTTONS_AREA_HEIGHT = 30;
	public static final int BUTTONS_AREA_PADDING = 2;

	// Button types.
	public static final byte BUTTON_OK = 1;
	public static final byte BUTTON_CANCEL = 2;
	public static final byte BUTTON_BACK = 4;
	public static final byte BUTTON_DELETE = 8;

	// Base Colors
	public static final int COLOR_BLACK = 0xFF000000;
	public static final int COLOR_MENU_SELECTOR = 0xFF3864D4;
	public static final int COLOR_MENU_HIGHLIGHTED = 0xFF3864D4;
	public static final int COLOR_MENU_BAR_LINE = 0xFFE8C90F;
	public static final int COLOR_MENU_BARS = 0xFF432C07;
	public static final int COLOR_LOADINGBAR_BASE = 0xFFFF9900;
	public static final int COLOR_LOADINGBAR_INNER_BAR_FULL = 0xFFFF9900;
	public static final int COLOR_LOADINGBAR_INNER_BAR_EMPTY = 0xFF000000;

	public static final int IN_GAME_MENU_COLOR_1 = 0xFFB67540;
	public static final int IN_GAME_MENU_COLOR_2 = 0xFF000000;

	public static final int SMALL_SHINE_W = 70;
	public static final int SMALL_SHINE_H = 70;

	public static final int HALF_SMALL_SHINE_H = SMALL_SHINE_H / 2;
	public static final int HALF_SMALL_SHINE_W = SMALL_SHINE_W / 2;

	// Special buttons
	public static final int NONE_SOFT_KEY = -1;
	public static final int RIGHT_SOFT_KEY = -2;

	// Spacing
	public static final int LOADINGBAR_BASE_X = BUTTONS_AREA_PADDING + 2;
	public static final int LOADINGBAR_BASE_HEIGHT = 4;
	public static final int LOADINGBAR_INNERBAR_X = BUTTONS_AREA_PADDING + 3;
	public static final int LOADINGBAR_INNERBAR_HEIGHT = 2;
	public static final int LOADINGBAR_INNER_PADDING = 1;
	public static final int LOADINGBAR_H_PADDING = BUTTONS_AREA_PADDING + 2;
	public static final int LOADINGBAR_V_PADDING = 2;
	public static final int MENU_SELECTOR_X = -5;
	public static final int OFFSET_MENU_SELECTOR_Y = 5;
	public static final int MENU_SELECTOR_H = 35;
	public static final int MENU_TITLE_Y = 0;
	public static final int OFFSET_LOGO_E_X = 65;
	public static final int OFFSET_LOGO_E_Y = 34;

	public static final int MAX_LINE_SHINE = 1;
	public static final int MIN_SHINE = 4;

	// Display
	public static final short DISPLAY_BUBBLE_X = 4;
	public static final short DISPLAY_BUBBLE_Y = 4;
	public static final short DISPLAY_BUBBLE_TEXT_X = 43;
	public static final short DISPLAY_BUBBLE_TEXT_Y = 1;
	public static final short DISPLAY_SCORE_TEXT_X = 45;
	public static final short DISPLAY_SCORE_TEXT_Y = 1;

	static final int OFFSET_DISPLAY_OBGETIBE_X = 10;
	static final int OFFSET_DISPLAY_OBGETIBE_Y = 0;
	static final int OFFSET_DISPLAY_SCORE_Y = 11;

	static final int OFFSET_INITIAL_BUBBLE_X = -1;
	static final int OFFSET_INITIAL_BUBBLE_Y = -4;

	static final int OFFSET_MISION_ICON_Y = 0;
	static final int OFFSET_MENU_CHARACTER_X = 190;
	static final int OFFSET_MENU_CHARACTER_Y = 250;

	// Not Global Strings 
	private static final String LANGFILE = "lang.dat";
	private static final String LEVELFILE = "level.dat";
	public static final String LANG_HIGHSCORES_TEXTFILE_NAME = "highscores";
	public static final String LANG_GAME_TEXTFILE_NAME = "/assets/lang/game/EFGIS/lang";

	// Languages
	public final static int PW_LANG_EN = 0;
	public final static int PW_LANG_FR = 1;
	public final static int PW_LANG_DE = 2;
	public final static int PW_LANG_IT = 3;
	public final static int PW_LANG_ES = 4;
	public static final int PW_LANG_NOT_FOUND = -1;

	// Splash
	static final int SPLASH_TIME = 3000;
	static final int FORCED_SPLASH_TIME = 1000;

	// Constants
	public static final int LOGOINTRO_INIT = 0;
	public static final int LOGOINTRO_FADE_IN = 1;
	public static final int LOGOINTRO_ONLY = 2;
	public static final int LOGOINTRO_SHINE = 3;
	public static final int LOGOINTRO_STOP = 4;
	public static final int LOGOINTRO_FADE_OUT = 5;
	public static final int LOGOINTRO_BLACK = 6;
	public static final int LOGOINTRO_FINISHED = 7;

	// Timing times are milliseconds
	public static final long LOGOINTRO_TIME_FADE_IN = 1000;
	public static final long LOGOINTRO_TIME_FADE_OUT = 100;
	public static final long LOGOINTRO_TIME_ONLY = 100;
	public static final long LOGOINTRO_TIME_SHINE = 400;

	public static final long LOGOINTRO_TIME_LAUCH_SECOND_SHINE = 150;
	public static final long LOGOINTRO_TIME_SHINE_2 = 150;

	public static final int LOGOINTRO_PRE_SHINE = 1000;

	public static final int INC_DARKNESS = 70;

	public static final int GRADES_SPEED = 3;
	public static final int GRADES_FORM_WIN_GAME = 30;

	public static final int WIN_COLOR_1 = 0xFFFFFF00;
	public static final int WIN_COLOR_2 = 0xFFF3B201;

	public static final int WIN_COLOR_1_10 = 0xFFF37525;
	public static final int WIN_COLOR_2_10 = 0xFFFFB223;
	public static final int WIN_COLOR_1_20 = 0xFF25F3AF;
	public static final int WIN_COLOR_2_20 = 0xFF23FFF0;
	public static final int WIN_COLOR_1_30 = 0xFFBE19FF;
	public static final int WIN_COLOR_2_30 = 0xFFFB23FF;

	public static final int COLOR_GREEN_CIRCLE = 0xFF00FF00;
	public static final int COLOR_SHINE = 0xFF95ED03;
	public static final int COLOR_SHINE_BORDER = 0xFF75BA02;

	public static final byte MAXBACKS = 4;

	public static final int MENUCHARACTER_SPRITE_BODY = 0;
	public static final int MENUCHARACTER_SPRITE_EYES = 4;

	StringBuffer bkgName;

	/**
	 * Written only by setSurfaceSize under the surface-holder lock. The drawing code here sizes
	 * everything from GameEngine.screen_width and screen_height instead.
	 */
	private int mCanvasHeight = 1;
	private int mCanvasWidth = 1;
	/**
	 * This field has two meanings. run() stores 1000 divided by the milliseconds of work in a
	 * frame, while getTime stores the raw gap between calls.
	 */
	float timePerFrame = 0;

	// Buttons
	public byte buttons = 0;
	public int buttons_area_width = GameEngine.screen_width;
	public int buttons_area_x = 0;
	public int buttons_area_y = GameEngine.screen_height - BUTTONS_AREA_HEIGHT;
	public int buttons_y = buttons_area_y + BUTTONS_AREA_HEIGHT
	/ 2;
	public int buttons_left_x = buttons_area_x + BUTTONS_AREA_PADDING;
	public int buttons_right_x = GameEngine.screen_width - BUTTONS_AREA_PADDING;

	public boolean menuResourcesLoaded = false;

	// Lang
	public short PW_LANG_IDS[] = { 0, 1, 2, 3, 4 };
	public final String[] PW_LANG_TITLE_LANGUAGE = { "LANGUAGE", "LANGUE",
	    "SPRACHE", "LINGUA", "IDIOMA" };
	public final String[] PW_LANG_LANGUAGE = { "ENGLISH", "FRAN\u00c7AIS",
	    "DEUTSCH", "ITALIANO", "ESPA\u00d1OL" };
	public final String[] PW_LANG_TEXTFILE_NAME_EXT = {
	    "en",
	    "fr",
	    "de",
	    "it",
	    "es",
	};
	/**
	 * Stays PW_LANG_NOT_FOUND until mountRMS reads a saved byte or endSplash falls back to
	 * English. PW_LANG_TITLE_LANGUAGE[langId] and the file-name lookup both need a value from 0 to
	 * 4.
	 */
	public int langId = -1;

	// Language strings
	public String[] lang;

	public int lineLength;

	// Menu Manager
	public int menuNumberOfVisibleOption;
	public int menuFirstVisibleOption = 0;
	public int menuLastVisibleOption = 0;
	public int menuSelectedIdx = 0;
	public int menuOptionsY;
	public short[] menuOptions;
	public int menuArrowH = 10;

	// Back
	public byte[] backStates = new byte[MAXBACKS];
	public byte[] backButtons = new byte[MAXBACKS];
	public byte[] backSelector = new byte[MAXBACKS];

	// Menu
	public int menuTitleHeight = 33;
	public int menu_x = screen_center_x;
	public int main_menu_x = screen_center_x - (GameEngine.screen_width >> 2) - (GameEngine.screen_width >> 3) - (GameEngine.screen_width >> 5);
	public final int MAIN_MENU_Y = -30;

	// Menu Screen
	public int menuAreaY = 0 + menuTitleHeight;
	public int menuAreaH = GameEngine.screen_height - menuAreaY - BUTTONS_AREA_HEIGHT;
	public int menuOptionsSpacing = 10;
	public int initValueOfMenuOptionsSpacing = menuOptionsSpacing;

	/**
	 * goToMenu indexes these rows directly by menuState, so the row order must match the MENU_*
	 * values 0 to 10. Each entry is both the Lang index of the label and the option id that
	 * selected() receives.
	 */
	public final short[][] MENUS_OPTIONS = {
	    // MENU_MAIN
	    { Lang.INDEX_PLAY, Lang.INDEX_OPTIONS, Lang.INDEX_EXIT },
	    // MENU_NEW_OR_CONTINUE
	    { Lang.INDEX_CONTINUE, Lang.INDEX_NEW_GAME },
	    // MENU_OPTIONS
	    { Lang.INDEX_SOUND, Lang.INDEX_LANGUAGE },
	    // MENU_LANG
	    PW_LANG_IDS,
	    // MENU_SOUND
	    { Lang.INDEX_YES, Lang.INDEX_NO },
	    // MENU_HELP
	    { Lang.INDEX_HELP_GAME, Lang.INDEX_HELP_CONTROLS, Lang.INDEX_MENU_HELP_ITEMS, Lang.INDEX_TOURNAMENT_HELP },
	    // MENU_HIGHSCORES
	    { Lang.INDEX_HIGHSCORES_GLOBAL, Lang.INDEX_HIGHSCORES_FRIENDS_GLOBAL },
	    // MENU_IN_GAME
	    { Lang.INDEX_CONTINUE_PLAY, Lang.INDEX_SOUND, Lang.INDEX_EXIT_PLAY },
	    // MENU_SOUND_IN_GAME
	    { Lang.INDEX_YES, Lang.INDEX_NO },
	    // MENU_LANG_INIT
	    PW_LANG_IDS,
	    // MENU_SOUND_INIT
	    { Lang.INDEX_YES, Lang.INDEX_NO }
	};

	public final int TRIANGLE_HEIGHT = 24;
	public int LOGOZED_WIDTH = 126;
	public int logoZedX;
	public int logoZedY;
	public int logoZedH;
	public int logoState = LOGOINTRO_INIT;

	/**
	 * Current radii of the expanding shine rings for the two shine passes (index 0 and 1). wShine2
	 * is a second, trailing ring that starts 150 ms into each pass.
	 */
	private int[] wShine = new int[2];
	private int[] wShine2 = new int[2];

	// Status control
	public long tLastStatusZed;

	public PWPiFont font1;
	public PWPiFont fontSmall;

	Drawable imglogoZed;

	private Drawable gameTitle;	
	private Drawable menuBackground;
	long timeDiff;

	/**
	 * Cleared at the start of paintIntroLogo and set again at its end. processLogo waits for it
	 * before any timed transition, so the intro only advances after at least one frame has been
	 * painted.
	 */
	boolean paintIntroLogo = false;

	Paint brush = new Paint();

	int[] blackRectangle;
	Bitmap blackRectangleBitMap;

	/**
	 * Two 70x70 ARGB pixel buffers, one per shine pass. fillGreenCircle writes them and copies
	 * them into greenCircleBitMap.
	 */
	int[][] greenCircle = new int[2][];
	Bitmap[] greenCircleBitMap;

	Rect textBounds = new Rect();
	/**
	 * These win-screen sizes follow the screen size. For a 480 px high screen the separator is 60:
	 * the top and bottom bars are 120 px tall, and the two WIN texts are centred at y 60 and y
	 * 420.
	 */
	public int init_x_win_game = -(GameEngine.screen_width >> 1);
	public int init_y_win_game = -(GameEngine.screen_height >> 1);
	public int final_x_win_game = GameEngine.screen_width + GameEngine.screen_width;
	public int final_y_win_game = GameEngine.screen_height + GameEngine.screen_height;
	public int win_game_separator = GameEngine.screen_height / 8;
	public int gradesIncrementWinGame = 0;

	public long initWinGameTime = 0;

	/**
	 * Set when the intro finishes, to processTime plus SPLASH_TIME. processSplash compares
	 * processTime against it.
	 */
	public long splashEnd = 0;

	public Drawable splashImage;
	public boolean splashFinish = false;
	public boolean firstLoadLanguage = false;

	long currentTime;

	/** Message handler used by thread to interact with TextView */
	private Handler mHandler;

	/** Context to Parent View */
	private Context context;

	private GameView gameView;

	private GameThread thread;

	private Rect selectorRect = new Rect();

	/**
	 * Animation state for drawWay: the frame the path pattern starts from and a scratch position
	 * for each path tile.
	 */
	int x_way = 0, y_way = 0, initialFrame_way = 1, wayTmpFrame = 0;

	// Texts
	final int SCORE_X = (VIEWPORT_WIDTH * 126) / 176 + SCREEN_OFFSET_X;
	final int SCORE_Y = (VIEWPORT_HEIGHT * 7) / 208 + SCREEN_OFFSET_Y + OFFSET_DISPLAY_SCORE_Y;
	final int NEXT_BUBBLE_Y = (VIEWPORT_HEIGHT * 10) / 208 + SCREEN_OFFSET_Y + OFFSET_INITIAL_BUBBLE_Y;

	final int LIFES_X = 112;
	final int LIFES_Y = 1;

	StringBuffer auxStringBuffer = new StringBuffer();
	long timeToChangeFrame = 0;
	final int TIME_CHANGE_FRAME = 50;
	private int updateWay = 0;
	
	/**
	 * Pixel geometry of the loading bar, which paintLoading reads.
	 */
	public int loadingbar_base_width, loadingbar_base_y, loadingbar_innerbar_y, loadingbar_innerbar_width;

	/** Constructs the ZedView thread. */
	public GameThread(SurfaceHolder surfaceHolder, Context context,
	    Handler handler, GameView _gameView) {
	  // With a 320x480 screen the base bar is 312 px wide at y 474, and the inner bar is 310 px
	  // wide at y 475, leaving one pixel of frame around it.
	  loadingbar_base_width = GameEngine.screen_width - 8; //  2(Buttons) + 4(Space) + 2(Buttons)
	  loadingbar_base_y = GameEngine.screen_height - LOADINGBAR_BASE_HEIGHT - 2;
	  loadingbar_innerbar_y = loadingbar_base_y + 1 ;
	  loadingbar_innerbar_width = loadingbar_base_width - 2;

	  gameView = _gameView;
	  mSurfaceHolder = surfaceHolder;
	  mHandler = handler;
	  this.context = context;
	}

	/**
	 * run() calls this once before its loop, so langId is settled before the splash state chooses
	 * between the language picker and the sound menu. It returns true when a saved value was read,
	 * and false after storing the current langId instead.
	 */
	public boolean mountRMS() {
	  // loads the saved language
	  try {

	    // The saved language is a single signed byte in the file, so PW_LANG_NOT_FOUND (-1) reads
	    // back as -1, as does an empty file.
	    FileInputStream file = context.openFileInput(LANGFILE);
	    langId = (byte) file.read();
	    file.close();
	    return true;

	  } catch (Exception e) {
	    // no saved language yet: store the current one
	    saveLaguaje();

	  }
	  return false;
	}

	/**
	 * FileOutputStream.write(int) keeps only the low byte, so -1 is stored as 0xFF and reads back
	 * as -1 in mountRMS, while 0 to 4 are stored as is. Failures are swallowed, which only means
	 * the language is not remembered.
	 */
	public void saveLaguaje() {
	  try {
	    FileOutputStream file = context.openFileOutput(LANGFILE,
		Context.MODE_PRIVATE);
	    file.write(langId);
	    file.close();
	  } catch (Exception e) {
	  }
	}

	public void saveCurrentLevel() {
	  // store level, score and lives
	  try {
	    // The record is 12 bytes: level, score and lives as three big-endian ints, in the same
	    // order loadLevelData reads them back.
	    ByteArrayOutputStream bstream = new ByteArrayOutputStream(12);
	    DataOutputStream datOut = new DataOutputStream(bstream);

	    datOut.writeInt(GameEngine.level);
	    datOut.writeInt(GameEngine.score);
	    datOut.writeInt(GameEngine.lives);

	    // Closing a ByteArrayOutputStream does not discard its buffer, so toByteArray still
	    // returns the written bytes after close.
	    datOut.close();
	    bstream.close();
	    byte[] dataByteArray = bstream.toByteArray();

	    // MODE_PRIVATE replaces any earlier file, so only the latest save is kept.
	    FileOutputStream file = context.openFileOutput(LEVELFILE,
		Context.MODE_PRIVATE);
	    file.write(dataByteArray);
	    file.close();

	  }

	  catch (Exception e) {
	  }
	}

	/**
	 * Returns {level, score, lives} from the saved file.
	 */
	public int[] loadLevelData() {
	  int[] levelData = new int[3];
	  // carga el nivel
	  try {

	    FileInputStream file = context.openFileInput(LEVELFILE);
	    DataInputStream dataStream = new DataInputStream(file);
	    levelData[0] = dataStream.readInt();
	    levelData[1] = dataStream.readInt();
	    levelData[2] = dataStream.readInt();

	    file.close();

	  } catch (Exception e) {
	    e.printStackTrace();
	    // A level of -1 tells menuPlay that there is no game to continue, so it starts a fresh one
	    // instead of offering the continue/new menu.
	    levelData[0] = -1;
	    levelData[1] = 0;
	    levelData[2] = GameEngine.INITIAL_LIVES;
	  }
	  return levelData;
	}

	@Override
	public void run() {
	  // Sleep to 20fps / 1000/20 == 50 milliseconds

	  instance.invalidate();
	  // The loop never exits on its own. Each pass processes one step, paints, then sleeps so that
	  // a pass takes about GAP_PROCESS ms.
	  mountRMS();
	  while (true) {


	    // Setting running here lets paintGame switch from its plain black screen to real content
	    // from the first pass on.
	    running = true;
	    currentTime = System.currentTimeMillis();

	    process();

	    // PAINT !
	    forcePaint();

	    // The work of this frame is measured before the sleep that pads it.
	    timeDiff = System.currentTimeMillis() - currentTime;
	    // This counts only processing and painting time. For example, 20 ms of work gives 50; a 0
	    // ms reading stores 0 to avoid dividing by zero.
	    timePerFrame = (timeDiff != 0) ? 1000 / timeDiff : 0;

	    // Frames that take GAP_PROCESS (50 ms) or longer are not slowed further, so the loop then
	    // runs as fast as the work allows.
	    if (timeDiff < GAP_PROCESS) {
	      try {
		sleep(GAP_PROCESS - timeDiff);
	      } catch (InterruptedException e) {
		e.printStackTrace();
	      }
	    }

	    // processTime is a logical clock: it grows by exactly 50 per pass whatever the real
	    // elapsed time was. Every timer compared against it, such as intro phases, splash end and
	    // coin expiry, counts loop passes times 50.
	    lastTime = GAP_PROCESS;
	    processTime += lastTime;
	  }
	}

	/**
	 * Paints one frame when a surface exists and the view is not in its menu mode. It is called
	 * from run() and also from showLoadingBar, so loading progress gets painted while the loading
	 * code runs on this same thread.
	 */
	private void forcePaint() {
	  Canvas c = null;

	  if (mHasSurface && !isInMenu()) {
	    try {
	      c = mSurfaceHolder.lockCanvas(null);
	      synchronized (mSurfaceHolder) {
		doDraw(c);
	      }
	    } finally {
	      // do this in a finally so that if an exception is thrown
	      // during the above, we don't leave the Surface in an
	      // inconsistent state
	      if (c != null) {
		mSurfaceHolder.unlockCanvasAndPost(c);
	      }
	    }
	  }
	}

	/**
	 * Returns the wall-clock gap since the previous call, capped at
	 * MAX_TIME_ALLOWED_BETWEEN_FRAMES. For example, with lastTime 1000 and now 1250, timePerFrame
	 * becomes 250 and the method returns 100.
	 */
	final long getTime() {
	  long currentTime = System.currentTimeMillis();
	  long ret = currentTime - lastTime;
	  lastTime = currentTime;
	  timePerFrame = ret;
	  return ret < MAX_TIME_ALLOWED_BETWEEN_FRAMES ? ret : MAX_TIME_ALLOWED_BETWEEN_FRAMES;
	}

	/**
	 * One logical step for the current appState. Menu and play states also keep the background
	 * music going through playSound, whose restart interval stops it from retriggering every
	 * frame.
	 */
	public void process() {
	  switch (appState) {
	    case APPSTATE_LOGOINTRO:
	      processLogo();
	      break;

	    case APPSTATE_MENU:
	      processMenu();
	      // The in-game pause menu keeps the game music, while every other menu plays the menu
	      // music. Nothing is started during loading, because paintGame stops all sounds while
	      // loading is true.
	      if (menuState != MENU_IN_GAME && !loading){
		GameView.this.playSound(menuMusic,TIME_MENU_MUSIC);
	      }else if ( menuState == MENU_IN_GAME && !loading ){
		GameView.this.playSound(gameMusic,TIME_GAME_MUSIC);
	      }
	      break;

	    case APPSTATE_SPLASH_MENU:
	      processSplash();
	      break;

	    case APPSTATE_DIALOGSCREEN:
	      processDialog();
	      break;

	    case APPSTATE_PLAY:
	      // Tilt is applied before gameEngine.process() so this step's bubble velocity already
	      // includes it.
	      processSensor();
	      gameEngine.process();

	      // Music stays silent on the next-level briefing screen.
	      if(!loading && gameState != NEXT_LEVEL_STATE )
		GameView.this.playSound(gameMusic,TIME_GAME_MUSIC);
	      break;

	  }
	}

	/**
	 * Adds scaled tilt to the player bubble's horizontal velocity. The vertical velocity is only
	 * ever raised: with sensorY -0.01, aux is velY + 15 and replaces velY, while a positive
	 * sensorY gives a smaller aux that is ignored.
	 */
	private void processSensor() {
	  if (appState == APPSTATE_PLAY) {
	    gameEngine.myBubbleVelX += sensorX * SENSOR_SPEED_H;
	    int aux = (int) (gameEngine.myBubbleVelY - (sensorY * SENSOR_SPEED_V));
	    if (gameEngine.myBubbleVelY < aux) {
	      gameEngine.myBubbleVelY = aux;
	    }
	  }
	}

	/**
	 * Advances the intro animation. Each timed phase measures processTime from tLastStatusZed,
	 * which changeLogoIntroStatus stamps, and moves to the next state once its time has passed and
	 * a frame has been painted.
	 */
	private void processLogo() {
	  switch (logoState) {
	    case LOGOINTRO_INIT:
	      // INIT moves on at once, without waiting for a painted frame.
	      loadLogoIntroResources();
	      // LOAD IMAGES
	      createBlackRectange();
	      createGreenCircle();
	      wShine[0] = MIN_SHINE;
	      wShine[1] = MIN_SHINE;
	      changeLogoIntroStatus(LOGOINTRO_FADE_IN);
	      break;

	    case LOGOINTRO_FADE_IN:
	      if (paintIntroLogo
		  && (processTime
		      - tLastStatusZed < LOGOINTRO_TIME_FADE_IN)) {
		// The overlay alpha falls from opaque to clear over one second. At 500 ms, c is 127, so
		// the overlay is 0x80000000, half-transparent black over the logo.
		int c = (int) (255 * (processTime - tLastStatusZed) / LOGOINTRO_TIME_FADE_IN);
		if (c > 255)
		  c = 255;
		int cToChange = (255 - c) << 24;

		fillBlackRectangle(cToChange);

		brush.setColor(cToChange);

	      } else if (paintIntroLogo
		  && processTime
		  - tLastStatusZed > LOGOINTRO_TIME_FADE_IN) {
		// The test is strictly greater than, so at exactly 1000 ms neither branch runs and the
		// switch happens on the next 50 ms step.
		changeLogoIntroStatus(LOGOINTRO_FADE_IN);
	      }
	      break;

	    // ONLY just shows the plain logo for LOGOINTRO_TIME_ONLY before the shine starts.
	    case LOGOINTRO_ONLY:
	      if (paintIntroLogo
		  && (processTime
		      - tLastStatusZed > LOGOINTRO_TIME_ONLY)) {
		changeLogoIntroStatus(LOGOINTRO_FADE_IN);
	      }
	      break;

	    // SHINE runs two ring passes, the second starting 150 ms after the first, and keeps
	    // animating until 550 ms have passed. After that the else branch moves on to STOP.
	    case LOGOINTRO_SHINE:
	      if (paintIntroLogo
		  && (processTime
		      - tLastStatusZed < LOGOINTRO_TIME_SHINE + LOGOINTRO_TIME_SHINE_2)) {
		if (paintIntroLogo
		    && (processTime
			- tLastStatusZed < LOGOINTRO_TIME_SHINE)) {
		  // The first ring grows from MIN_SHINE across the screen over 400 ms. For a 320 px screen
		  // at 200 ms its radius is 310*200/400 + 4 = 159.
		  wShine[0] = (int) ((GameEngine.screen_width - 10)
		      * (processTime - tLastStatusZed) / LOGOINTRO_TIME_SHINE)
		      + MIN_SHINE;

		  if (processTime
		      - tLastStatusZed > LOGOINTRO_TIME_LAUCH_SECOND_SHINE) {
		    // The trailing ring grows over the remaining 250 ms of the pass. At 275 ms on a 320 px
		    // screen it is 320*125/250 + 4 = 164. Before 150 ms the green glow for pass 0 is
		    // rebuilt instead.
		    wShine2[0] = (int) (GameEngine.screen_width
			* (processTime
			    - (tLastStatusZed + LOGOINTRO_TIME_LAUCH_SECOND_SHINE)) / (LOGOINTRO_TIME_SHINE - LOGOINTRO_TIME_LAUCH_SECOND_SHINE))
			+ MIN_SHINE;
		  } else
		    fillGreenCircle(
			0,
			processTime);
		}
		if (paintIntroLogo
		    && (processTime
			- tLastStatusZed > LOGOINTRO_TIME_LAUCH_SECOND_SHINE)) {
		  // The second pass follows the same formulas shifted 150 ms later, and its glow is built
		  // from the time minus that delay.
		  wShine[1] = (int) ((GameEngine.screen_width - 10)
		      * (processTime
			  - (tLastStatusZed + LOGOINTRO_TIME_LAUCH_SECOND_SHINE)) / LOGOINTRO_TIME_SHINE)
		      + MIN_SHINE;

		  if (processTime
		      - (LOGOINTRO_TIME_LAUCH_SECOND_SHINE + tLastStatusZed) > LOGOINTRO_TIME_LAUCH_SECOND_SHINE) {
		    wShine2[1] = (int) (GameEngine.screen_width
			* (processTime
			    - (tLastStatusZed + LOGOINTRO_TIME_LAUCH_SECOND_SHINE + LOGOINTRO_TIME_SHINE_2)) / (LOGOINTRO_TIME_SHINE - LOGOINTRO_TIME_LAUCH_SECOND_SHINE))
			+ MIN_SHINE;

		  } else
		    fillGreenCircle(
			1,
			processTime
			    - LOGOINTRO_TIME_LAUCH_SECOND_SHINE);
		}
	      } else if (paintIntroLogo
		  && processTime
		  - tLastStatusZed > LOGOINTRO_TIME_SHINE) {
		changeLogoIntroStatus(LOGOINTRO_FADE_IN);
	      }
	      break;

	    // STOP holds the logo for LOGOINTRO_TIME_FADE_IN before the fade-out.
	    case LOGOINTRO_STOP:
	      if (paintIntroLogo
		  && (processTime
		      - tLastStatusZed > LOGOINTRO_TIME_FADE_IN )) {
		changeLogoIntroStatus(LOGOINTRO_FADE_IN);
	      }
	      break;
	    case LOGOINTRO_FADE_OUT:
	      if (paintIntroLogo
		  && (processTime
		      - tLastStatusZed < LOGOINTRO_TIME_FADE_OUT)) {
		// Here the overlay goes the other way, from clear to opaque over 100 ms. At 50 ms, c is
		// 127 and the overlay is 0x7F000000.
		int c = (int) (255 * (processTime - tLastStatusZed) / LOGOINTRO_TIME_FADE_OUT);
		if (c > 255)
		  c = 255;
		int cToChange = c << 24;
		fillBlackRectangle(cToChange);
	      } else if (paintIntroLogo
		  && processTime
		  - tLastStatusZed > LOGOINTRO_TIME_FADE_OUT) {
		changeLogoIntroStatus(LOGOINTRO_FADE_IN);
	      }
	      break;
	    // BLACK shows an empty black screen for one second before FINISHED.
	    case LOGOINTRO_BLACK:
	      if (paintIntroLogo
		  && processTime
		  - tLastStatusZed > LOGOINTRO_TIME_FADE_IN) {
		changeLogoIntroStatus(LOGOINTRO_FADE_IN);
	      }

	      break;
	    // gotoAppState does all the resource loading synchronously on this thread, and processTime
	    // does not advance during it. The splash therefore stays up for 3000 ms of loop time
	    // counted after loading ends.
	    case LOGOINTRO_FINISHED:
	      gotoAppState(APPSTATE_SPLASH_MENU);
	      splashEnd = processTime + SPLASH_TIME;
	      break;
	  }
	}

	/**
	 * Loads the in-game art and animations once, calling showLoadingBar between steps so progress
	 * is painted.
	 */
	public void loadGameResources() {
	  if (!gameResourcesLoaded) {
	    gameResourcesLoaded = false;
	    loading = true;
	    showLoadingBar();
	    img = ImageLibrary.loadImage(R.drawable.bg1);
	    showLoadingBar();
	    inGameCharacter = new ZedAnimation("/assets/rata.xml", context);
	    timeInitSound = 0;

	    // Each id is bubble0000 plus the colour index, so the BUBBLE_COLORS drawables must have
	    // consecutive resource ids in colour order.
	    for (int i = 0; i < BUBBLE_COLORS; i++) {
	      bubbleImages[i] = context.getResources().getDrawable(R.drawable.bubble0000 + i);
	    }

	    bombColors = new ZedAnimation("/assets/bym.xml", context);
	    showLoadingBar();
	    bubblesItems = new ZedAnimation("/assets/ib.xml", context);
	    showLoadingBar();
	    wayCoints = new ZedAnimation("/assets/itemycamino.xml", context);
	    showLoadingBar();
	    explosions = new ZedAnimation("/assets/explosionburbuja.xml", context);
	    showLoadingBar();
	    display = new ZedAnimation("/assets/display.xml", context);
	    showLoadingBar();
	    winGameCharacter = new ZedAnimation("/assets/pantallafinaljuego.xml", context);
	    showLoadingBar();
	    winGameCharacter = new ZedAnimation("/assets/pantallafinaljuego.xml", context );

	    showLoadingBar();
	    // There is one end-of-level animation per group of ten levels, and the WIN_LEVEL_STATE
	    // drawing picks one by level/10.
	    winLevelCharacter = new ZedAnimation[3];
	    winLevelCharacter[0] = new ZedAnimation("/assets/" + AJO_WIN_LEVEL_CHARACTER[0], context );
	    winLevelCharacter[1] = new ZedAnimation("/assets/" + AJO_WIN_LEVEL_CHARACTER[1], context );
	    winLevelCharacter[2] = new ZedAnimation("/assets/" + AJO_WIN_LEVEL_CHARACTER[2], context );

	    showLoadingBar();
	    winPlataform = ImageLibrary.loadImage(R.drawable.plataformagrande);
	    // Setting the step to the total makes the final bar full, whatever count the earlier steps
	    // reached.
	    loadingBarStep = loadingBarTotalSteps;
	    showLoadingBar();
	    loading = false;
	    gameResourcesLoaded = true;
	    System.gc();
	  }
	}

	/**
	 * Loads the fonts and music. It resets loadingBarStep to 0, so steps shown by
	 * loadSplashResources before it are restarted, and it leaves loading set for the menu and game
	 * loaders.
	 */
	public void loadCommonResources() {
	  loading = true;
	  loadingBarStep = 0;
	  showLoadingBar();
	  showLoadingBar();
	  fontSmall = font1;
	  showLoadingBar();

	  // The returned ids are what playSound later passes to PWSoundbox4.play.
	  menuMusic = PWSoundbox4.get().loadSound(context, R.raw.menu );
	  menuMusicLoaded = true;
	  showLoadingBar();
	  gameMusic = PWSoundbox4.get().loadSound(context, R.raw.in_game );
	  gameMusicLoaded = true;
	  showLoadingBar();

	  showLoadingBar();

	  System.gc();
	}

	/**
	 * Loads the menu background, title and character once. menuResourcesLoaded guards against
	 * repeated loads.
	 */
	public void loadMenuResources() {
	  if (!menuResourcesLoaded) {
	    loading = true;
	    showLoadingBar();
	    menuBackground = ImageLibrary.loadImage(R.drawable.fondo_menu_principal);
	    // The background is centred even when it is larger than the screen. For example, a 400x600
	    // image on 320x480 gets bounds (-40, -60, 360, 540).
	    menuBackground.setBounds((GameEngine.screen_width -menuBackground.getIntrinsicWidth())>>1,(GameEngine.screen_height-menuBackground.getIntrinsicHeight())>>1,(GameEngine.screen_width +menuBackground.getIntrinsicWidth())>>1,(GameEngine.screen_height+menuBackground.getIntrinsicHeight())>>1);
	    showLoadingBar();
	    timeInitSound = 0;
	    gameTitle = ImageLibrary.loadImage(R.drawable.titulo_menu_principal);
	    showLoadingBar();
	    inMenuCharacter = new ZedAnimation("/assets/dedos_ojos.xml", context);
	    showLoadingBar();
	    showLoadingBar();
	    menuResourcesLoaded = true;
	    System.gc();
	  }
	}

	/**
	 * Lets the menu run its own per-frame logic, then polls it for a confirmed option.
	 */
	public void processMenu() {
	  if (menu != null) {
	    menu.process();
	    int selection = menu.getSelectedItem();
	    if (selection != MenuManager.SELECTED_NONE) {
	      // menu is cleared before selected() runs because selected() usually builds the next menu
	      // through goToMenu. Clearing it afterwards would throw away the menu it just created.
	      menu = null;
	      selected(selection);
	    }
	  }

	}

	/**
	 * Same polling pattern as processMenu, for the confirmation dialog.
	 */
	public void processDialog() {
	  if (dialog != null) {
	    dialog.process();
	    int selection = dialog.getValue();
	    if (selection != DialogManager.SELECTED_NONE) {
	      dialog = null;
	      selectedDialog(selection);
	    }
	  }

	}

	/**
	 * Builds a new MenuManager for the given menu and replaces the current one. Labels come from
	 * the lang table except in the language menus.
	 */
	public void goToMenu(byte _menuState, byte buttons) {
	  menuState = _menuState;
	  String menuTitleString = null;

	  int menuX, menuY;

	  // Language names are shown in their own spelling from PW_LANG_LANGUAGE, not from lang, so
	  // the picker works on first start before a language is chosen. This branch leaves
	  // this.buttons unchanged.
	  if (menuState == MENU_LANG || menuState == MENU_LANG_INIT) {
	    menuTitleString = PW_LANG_TITLE_LANGUAGE[langId];
	    String[] options = new String[PW_LANG_LANGUAGE.length];
	    menuOptions = MENUS_OPTIONS[menuState];
	    for (int i = 0; i < options.length; i++) {
	      options[i] = PW_LANG_LANGUAGE[i];
	    }
	    menuX = 20;
	    menuY = 140;

	    menu = new MenuManager(font1, menuTitleString, font1,
		options, menuOptions, menuX, menuY);
	  } else {
	    switch (menuState) {
	      case MENU_MAIN:
		menuTitleString = null;
		// Every menu is placed at x 20 and y 140, except the sound menus at y 180. The main menu
		// has no title.
		menuX = 20;
		menuY = 140;
		break;
	      case MENU_OPTIONS:
		menuTitleString = lang[Lang.INDEX_OPTIONS];
		menuX = 20;
		menuY = 140;
		break;
	      case MENU_LANG:
		menuTitleString = lang[Lang.INDEX_LANGUAGE];
		menuX = 20;
		menuY = 140;
		break;
	      case MENU_SOUND:
	      case MENU_SOUND_INIT:
		menuTitleString = lang[Lang.INDEX_SOUND];
		menuY = 180;
		menuX = 20;
		break;
	      default:
		menuX = 20;
		menuY = 140;
		break;
	    }

	    menuOptions = MENUS_OPTIONS[menuState];

	    this.buttons = buttons;

	    String[] options = new String[menuOptions.length];
	    for (int i = 0; i < options.length; i++) {
	      // Each option's label is looked up with its own id, so ids in MENUS_OPTIONS must be
	      // valid indexes into lang.
	      options[i] = lang[menuOptions[i]];
	    }
	    menu = new MenuManager(font1, menuTitleString, font1, options, menuOptions, menuX, menuY);
	  }

	}

	/**
	 * The dialog always shows the delete-game question with Yes and No, whose ids are the Lang
	 * indexes. dialogState records which dialog was requested, so selectedDialog and goBack can
	 * tell how to react.
	 */
	public void goToDialog(byte _dialogState) {
	  dialogState = _dialogState;
	  dialog = new DialogManager(font1, lang[Lang.INDEX_DELETE_GAME], font1,
	      new String[] { lang[Lang.INDEX_YES], lang[Lang.INDEX_NO] }, new short[] {
	      Lang.INDEX_YES,
	      Lang.INDEX_NO
	    }, 5, 150);

	}

	/**
	 * Sets appState and runs the setup that the new state needs. States other than the two listed
	 * need no setup here.
	 */
	public void gotoAppState(byte _appState) {
	  appState = _appState;
	  switch (appState) {
	    case APPSTATE_LOGOINTRO:
	      loadLogoIntroResources();
	      break;
	    case APPSTATE_SPLASH_MENU: {

	      // Sets the loading bar's total for the splash sequence. paintLoading divides by this
	      // total, so it must be set before loading turns on.
	      loadingBarTotalSteps = 0;
	      loadingBarTotalSteps += 23;
	      loadingBarStep = 0;

	      // The saved language is loaded before the resources so that the loading screen can show
	      // the localised "loading" text.
	      if (langId != PW_LANG_NOT_FOUND) {
		loadAndChangeLanguage(langId);
	      }

	      loadSplashResources();
	      loadCommonResources();
	      loadMenuResources();
	      loadGameResources();

	      break;
	    }
	  }
	}

	/**
	 * Records the game sub-state and when it began, in processTime units.
	 */
	public void goToGameSubState(byte _gameSubState, long time) {
	  gameState = _gameSubState;
	  gameStateTime = time;
	}

	/**
	 * Handles the back key, from onKeyUp on the UI thread. Sub-menus return to their parent, and
	 * back on the main menu ends the app.
	 */
	public void goBack() {
	  if (appState == APPSTATE_MENU) {
	    switch (menuState) {

	      case MENU_MAIN:
		closeApp();
		break;

	      case MENU_NEW_OR_CONTINUE:
	      case MENU_OPTIONS:
	      case MENU_HELP:
	      case MENU_HIGHSCORES:
		goToMenu(MENU_MAIN,
		    BUTTON_OK);
		break;
	      case MENU_LANG:
	      case MENU_SOUND:
		goToMenu(MENU_OPTIONS,
		    BUTTON_OK);
		break;

	      // There is no break here on purpose: after resuming, it falls into the next case and
	      // rebuilds the in-game menu.
	      case MENU_IN_GAME:
		gameEngine.resume();

	      case MENU_SOUND_IN_GAME:
		goToMenu(MENU_IN_GAME,
		    BUTTON_OK);
		break;
	    }
	  } else if (appState == APPSTATE_DIALOGSCREEN) {
	    switch (dialogState) {
	      // Back on the overwrite dialog behaves like choosing No, but keeps the OK button.
	      case DIALOG_OVERWRITE_DATA:
		goToMenu(MENU_MAIN,
		    BUTTON_OK);
		appState = APPSTATE_MENU;
		break;
	    }
	  }
	}

	/** Dump game state to the provided Bundle. Typically called when the
	* Activity is being suspended.
	*
	* @return Bundle with this view's state
	*/
	public Bundle saveState(Bundle map) {
	  // Returns the given bundle unchanged; nothing is written into it.
	  return map;
	}

	public void setState(int mode) {

	  synchronized (mSurfaceHolder) {
	    setState(mode, null);
	  }
	}

	/**
	 * Has an empty body. The one-argument overload calls it while holding the surface lock.
	 */
	public void setState(int mode, CharSequence message) {
	}

	/* Callback invoked when the surface dimensions change. */
	public void setSurfaceSize(int width, int height) {
	  // synchronized to make sure these all change atomically
	  synchronized (mSurfaceHolder) {
	    mCanvasWidth = width;
	    mCanvasHeight = height;
	  }
	}

	/**
	 * Paints the frame and then clears the painting flag shared with the outer view.
	 */
	private void doDraw(Canvas g) {
	  paintGame(g);
	  painting = false;
	}

	/**
	 * Paints first and increments afterwards, so each painted frame shows the steps finished
	 * before this call.
	 */
	public void showLoadingBar() {
	  forcePaint();
	  loadingBarStep++;
	}

	/** Draws the current screen to the provided Canvas. */
	public void paintGame(Canvas g) {

	  // Until run() sets running, only a black screen is painted. During loading, all sound is
	  // stopped every frame and only the bar is drawn.
	  if (!running) {
	    brush.reset();
	    brush.setColor(COLOR_BLACK);
	    g.drawRect(0, 0, GameEngine.screen_width,
		GameEngine.screen_height, brush);
	  } else {
	    if (loading) {
	      PWSoundbox4.get().stopAll();
	      paintLoading(g);
	    } else {
	      switch (appState) {
		case APPSTATE_LOGOINTRO:
		  paintIntroLogo(g);
		  break;

		case APPSTATE_MENU:
		  drawMenuBackground(g);
		  drawMenu(g);
		  break;

		case APPSTATE_SPLASH_MENU:
		  drawSplash(g);
		  break;
		case APPSTATE_DIALOGSCREEN:
		  drawMenuBackground(g);
		  drawDialog(g);
		  break;

		case APPSTATE_PLAY:
		  drawGame(g);
		  break;
	      }
	    }
	  }

	  return;
	}

	/**
	 * Stamps the phase start time and adds the increment. For example, with logoState SHINE (3)
	 * and an increment of 1 the state becomes STOP (4).
	 */
	public void changeLogoIntroStatus(int statusIncrement) {
	  tLastStatusZed = processTime;
	  logoState += statusIncrement;
	}

	/**
	 * Loads the font and logo for the intro and sets the loading total to 3. The logo is centred:
	 * a 126x60 logo on 320x480 gets bounds (97, 210, 223, 270), and logoZedX and logoZedY hold
	 * that top-left corner.
	 */
	public void loadLogoIntroResources() {
	  loadingBarTotalSteps = 3;
	  loadingBarStep = 0;
	  font1 = PWPiFont.load("/assets/font.xml", context);
	  imglogoZed = ImageLibrary.loadImage(R.drawable.zed);
	  imglogoZed.setBounds((GameEngine.screen_width >> 1) - (imglogoZed.getIntrinsicWidth() >> 1),
	      (GameEngine.screen_height >> 1) - (imglogoZed.getIntrinsicHeight() >> 1),(GameEngine.screen_width >> 1) - (imglogoZed.getIntrinsicWidth() >> 1) + imglogoZed.getIntrinsicWidth(), (GameEngine.screen_height >> 1) - (imglogoZed.getIntrinsicHeight() >> 1) + imglogoZed.getIntrinsicHeight());
	  LOGOZED_WIDTH = imglogoZed.getIntrinsicWidth();
	  logoZedH = imglogoZed.getIntrinsicHeight();

	  logoZedX = (GameEngine.screen_width >> 1) - (LOGOZED_WIDTH >> 1);
	  logoZedY = (GameEngine.screen_height >> 1) - (logoZedH >> 1);
	}

	/**
	 * Clears to black and draws the current intro phase, using the radii, glow bitmaps and overlay
	 * that processLogo prepared.
	 */
	public void paintIntroLogo(Canvas g) {
	  paintIntroLogo = false;
	  brush.setColor(COLOR_BLACK);
	  brush.setStyle(Paint.Style.FILL);
	  g.drawRect(0, 0, GameEngine.screen_width,
	      GameEngine.screen_height, brush);

	  switch (logoState) {

	    case LOGOINTRO_INIT:

	      brush.setColor(COLOR_BLACK);
	      g.drawRect(0, 0, GameEngine.screen_width,
		  GameEngine.screen_height, brush);

	      break;
	    case LOGOINTRO_SHINE:
	      imglogoZed.draw(g);
	      drawShine(g,0, processTime,0);
	      // The pass-0 glow shows only during the first 150 ms. After that its ring takes over.
	      if (processTime
		  - tLastStatusZed < LOGOINTRO_TIME_LAUCH_SECOND_SHINE) {
		g.drawBitmap(
		    greenCircleBitMap[0], logoZedX
		    + OFFSET_LOGO_E_X
		    - HALF_SMALL_SHINE_W, logoZedY
		    + OFFSET_LOGO_E_Y
		    - HALF_SMALL_SHINE_H, null);
	      }
	      if (processTime
		  - tLastStatusZed > LOGOINTRO_TIME_LAUCH_SECOND_SHINE) {
		// The second pass is drawn 10 brightness units brighter, and its glow stays for
		// LOGOINTRO_TIME_ONLY (100 ms) after the pass starts.
		drawShine(g,
		    1,
		    processTime
			- LOGOINTRO_TIME_LAUCH_SECOND_SHINE, -10);
		if (processTime
		    - LOGOINTRO_TIME_LAUCH_SECOND_SHINE
		    - tLastStatusZed < LOGOINTRO_TIME_ONLY) {
		  brush.setStyle(Paint.Style.STROKE);
		  g.drawBitmap(
		      greenCircleBitMap[1],
		      logoZedX + OFFSET_LOGO_E_X
			  - HALF_SMALL_SHINE_W,
			  logoZedY + OFFSET_LOGO_E_Y
			  - HALF_SMALL_SHINE_H,
			  null);

		}

	      }
	      break;
	    case LOGOINTRO_ONLY:
	    case LOGOINTRO_STOP:
	      imglogoZed.draw(g);
	      break;

	    case LOGOINTRO_FADE_IN:
	    case LOGOINTRO_FADE_OUT:
	      imglogoZed.draw(g);

	      // The overlay covers exactly the logo rectangle, so its alpha decides how much of the
	      // logo shows through.
	      g.drawBitmap(blackRectangleBitMap, logoZedX, logoZedY,
		  null);
	      break;
	    case LOGOINTRO_BLACK:

	      break;

	  }
	  paintIntroLogo = true;

	}

	/**
	 * Leaves the splash. With a known language it goes straight to the first-run sound question.
	 * Without one it loads English and opens the language picker, whose choice leads on to the
	 * same sound question.
	 */
	public void endSplash() {
	  unloadSplashResources();

	  if (langId != PW_LANG_NOT_FOUND) {
	    goToMenu(MENU_SOUND_INIT,
		BUTTON_OK);
	  } else {
	    firstLoadLanguage = true;
	    langId = PW_LANG_EN;
	    loadAndChangeLanguage(langId);
	    goToMenu(MENU_LANG_INIT,
		BUTTON_OK);
	  }
	  // appState changes only after the new menu exists, so the loop never enters the menu state
	  // with a stale manager.
	  appState = APPSTATE_MENU;
	}

	/**
	 * Ends the splash once the logical clock passes splashEnd. A DPAD_CENTER release ends it early
	 * through processKeySplash.
	 */
	public void processSplash() {
	  if (processTime > splashEnd) {
	    endSplash();
	  }
	}

	/**
	 * Drops the splash and logo drawables so their memory can be reclaimed.
	 */
	public void unloadSplashResources() {
	  splashImage = null;
	  imglogoZed = null;

	  System.gc();
	}

	public void loadSplashResources() {
	  loading = true;
	  showLoadingBar();
	  // The splash image is centred the same way as the menu background.
	  splashImage = ImageLibrary.loadImage(R.drawable.m_bg);
	  splashImage.setBounds((GameEngine.screen_width - splashImage.getIntrinsicWidth()) >> 1, (GameEngine.screen_height - splashImage.getIntrinsicHeight()) >> 1,
	      (GameEngine.screen_width + splashImage.getIntrinsicWidth()) >> 1, (GameEngine.screen_height + splashImage.getIntrinsicHeight()) >> 1);

	  showLoadingBar();

	}

	/**
	 * Switches the active strings and saves the choice. For langId 1 the file read is
	 * "/assets/lang/game/EFGIS/langfr.dat". If loading fails, lang becomes null.
	 */
	public final void loadAndChangeLanguage(int langSelected) {
	  langId = langSelected;
	  lang = loadLangData(LANG_GAME_TEXTFILE_NAME
	      + PW_LANG_TEXTFILE_NAME_EXT[langId] + ".dat");
	  saveLaguaje();
	}

	/**
	* Reads the language strings, one per line, from the given resource.
	*/
	public final String[] loadLangData(String resourceName) {

	  String[] result = null;
	  try {
	    // The file is read as a classpath resource through getResourceAsStream, not through the
	    // Android asset manager.
	    InputStream content = getClass().getResourceAsStream(resourceName);
	    Vector temp = new Vector();
	    ByteArrayOutputStream aux2 = new ByteArrayOutputStream();
	    int actualByte = content.read();
	    String str = null;

	    // Splits the bytes on line feeds (10). Each line is collected as raw bytes and decoded as
	    // UTF-8 only when complete, so multi-byte characters are never split.
	    while (actualByte != -1) {
	      if (actualByte != 10) {
		aux2.write(actualByte);
	      }
	      if (actualByte == 10) {
		str = new String(aux2.toByteArray(), "UTF-8");
		temp.addElement(str);
		aux2.reset();
	      }
	      actualByte = content.read();
	    }
	    content.close();
	    // Only lines ended by a line feed are added, so text after the last line feed is not
	    // included.
	    String[] s = new String[temp.size()];
	    for (int i = 0; i < temp.size(); i++) {
	      s[i] = (String) temp.elementAt(i);
	      // A caret in the file marks a line break inside one string. A trailing carriage return,
	      // as left by CRLF line endings, is removed.
	      s[i] = replace(s[i], "^", "\n");
	      if (s[i].endsWith("\r")) {
		s[i] = s[i].substring(0, s[i].length() - 1);
	      }
	    }
	    return s;
	  } catch (Exception ex) {

	  }
	  // Any read or decode failure ends here and returns null.
	  return result;
	}

	/**
	* Replaces all occurrences of the search string with another search
	* string.
	*/
	public final String replace(String text, String textSearch, String textReplace) {
	  // Replaces every occurrence by repeatedly cutting the text after each match. For example,
	  // ("a^b^c", "^", "\n") appends "a\n", then "b\n", then the rest "c". An empty search string
	  // returns the text unchanged, since indexOf("") matches at 0 every time.
	  if (text.length() == 0) {
	    return text;
	  }
	  int searchLength = textSearch.length();
	  if (searchLength == 0) {
	    return text;
	  }
	  StringBuffer result = new StringBuffer();
	  for (int index = text.indexOf(textSearch); index != -1; index = text.
	      indexOf(textSearch)) {
	    if (index != 0) {
	      // The length terms cancel, so this is the text before the match.
	      String before = text.substring(0, index - searchLength + textSearch.length());
	      result.append(before + textReplace);
	    } else {
	      result.append(textReplace);
	    }
	    text = text.substring(index + searchLength);
	  }
	  result.append(text);
	  return result.toString();
	}

	/**
	 * Draws the expanding rings of one shine pass around a fixed point on the logo, darkening them
	 * as they grow.
	 */
	private void drawShine(Canvas g, int index, long processTime, int modDark) {
	  int alpha;
	  int nlines = (1 - (wShine[index]
	      / (((GameEngine.screen_width >> 1) + 15) / MAX_LINE_SHINE)));
	  // The line count is fixed at 1, so one circle of radius wShine + 2 is drawn.
	  nlines = 1;
	  // The darkening grows with time. At 200 ms it is 320*200/400 + 10 = 170, which turns
	  // COLOR_SHINE into 0xFF004300. By 400 ms all channels reach 0.
	  alpha = ((int) (320 * (processTime - tLastStatusZed) / (LOGOINTRO_TIME_SHINE))) + 10 + modDark;
	  brush.setColor(changeBrightness(COLOR_SHINE, -alpha));
	  brush.setStyle(Paint.Style.STROKE);
	  for (int i = 0; i < nlines; i++) {
	    g.drawCircle(logoZedX
		+ OFFSET_LOGO_E_X,

		logoZedY + OFFSET_LOGO_E_Y,
		wShine[index] + ((nlines - i) << 1), brush);
	  }
	  // The trailing ring darkens faster, by 350 per 200 ms, and starts 50 darker.
	  if (wShine2[index] > 0) {
	    nlines = (1 - (wShine2[index]
		/ ((GameEngine.screen_width >> 1) / MAX_LINE_SHINE)));
	    if (nlines <= 0) {
	      nlines = 1;
	    }
	    alpha = (int) ((350 * (processTime - tLastStatusZed
		- LOGOINTRO_TIME_LAUCH_SECOND_SHINE) / 200)) + 50 + modDark;

	    brush.setColor(changeBrightness(COLOR_SHINE, -alpha));
	    for (int i = 0; i < nlines; i++) {
	      g.drawCircle(logoZedX + OFFSET_LOGO_E_X,
		  logoZedY + OFFSET_LOGO_E_Y,
		  wShine2[index] + ((nlines - i) << 1),
		  brush);
	    }
	  }

	}

	/**
	 * Adds v to each of red, green and blue, clamps each to 0..255 and keeps alpha. For example,
	 * 0xFF95ED03 with v -100 becomes 0xFF318900.
	 */
	public int changeBrightness(int color, int v) {
	  int b = (color & 0xFF) + v;
	  int g = ((color & 0xFF00) >> 8) + v;
	  int r = ((color & 0xFF0000) >> 16) + v;
	  // The shift sign-extends when alpha is 0x80 or more; the final mask with 0xff restores the
	  // correct byte.
	  int a = (color & 0xFF000000) >> 24; // Keep alpha intact.
	  if (b > 255) {
	    b = 255;
	  }
	  if (b < 0) {
	    b = 0;
	  }
	  if (g > 255) {
	    g = 255;
	  }
	  if (g < 0) {
	    g = 0;
	  }
	  if (r > 255) {
	    r = 255;
	  }
	  if (r < 0) {
	    r = 0;
	  }
	  // Recomposition.
	  return ( (a & 0xff) << 24) | ( (r & 0xff) << 16) | ( (g & 0xff) << 8) | (b & 0xff);
	}

	/**
	 * Builds a radial glow that grows over 150 ms. At 75 ms, alphaGlobal is 75 and r is 17. The
	 * colour is 0xFF4BFF4B and the base alpha becomes 125, so the centre pixel gets alpha
	 * (255+125)>>1 = 190 and a pixel 12 px out gets (128+125)>>1 = 126.
	 */
	private void fillGreenCircle(int index, long processTime) {
	  int alphaGlobal = (int) ((150 * (processTime - tLastStatusZed) / LOGOINTRO_TIME_LAUCH_SECOND_SHINE));
	  int r = (int) ((HALF_SMALL_SHINE_W * (processTime - tLastStatusZed) / LOGOINTRO_TIME_LAUCH_SECOND_SHINE));
	  int x;
	  int y;
	  int dSquare;
	  int alphaDistance, alphaTotal;
	  int cToChange;

	  if (alphaGlobal > 255) {
	    alphaGlobal = 255;
	  }
	  int colorGlobal = changeBrightness(COLOR_GREEN_CIRCLE, alphaGlobal);
	  alphaGlobal = 200 - alphaGlobal;

	  for (y = 0; y < SMALL_SHINE_H; y++) {
	    for (x = 0; x < SMALL_SHINE_W; x++) {
	      // Calculates the squared distance to the center.
	      dSquare = (x - HALF_SMALL_SHINE_W)
		  * (x - HALF_SMALL_SHINE_W)
		  + (y - HALF_SMALL_SHINE_H)
		  * (y
		      - HALF_SMALL_SHINE_H);
	      // Pixels outside the radius are left as they were in the buffer. At time 0, r is 0 and
	      // no pixel is written, which also avoids dividing by r*r.
	      if (dSquare < r * r) {

		// Alpha fades out from the center towards the radius.
		alphaDistance = 255 - (dSquare * 255) / (r * r);

		alphaTotal = (alphaDistance + alphaGlobal) >> 1;

		if (alphaTotal > 255) {
		  alphaTotal = 255;
		}
		cToChange = (alphaTotal << 24) | (0x00FFFFFF & colorGlobal);
		greenCircle[index][(y * SMALL_SHINE_W) + x] = cToChange;
	      }

	    }
	  }

	  // The pixels are copied into the bitmap, so changes to the array show only after this call.
	  greenCircleBitMap[index].setPixels(greenCircle[index], 0, SMALL_SHINE_W, 0, 0,
	      SMALL_SHINE_W, SMALL_SHINE_H);
	}

	/**
	 * Allocates the two glow buffers and their matching 70x70 ARGB bitmaps. This must run before
	 * fillGreenCircle or paintIntroLogo use them.
	 */
	private void createGreenCircle() {
	  greenCircle[0] = new int[SMALL_SHINE_W * SMALL_SHINE_H];
	  greenCircle[1] = new int[SMALL_SHINE_W * SMALL_SHINE_H];

	  greenCircleBitMap = new Bitmap[2];
	  greenCircleBitMap[0] = Bitmap.createBitmap(SMALL_SHINE_W, SMALL_SHINE_W, Bitmap.Config.ARGB_8888);
	  greenCircleBitMap[0].setPixels(greenCircle[0], 0, SMALL_SHINE_W, 0, 0, SMALL_SHINE_W,
	      SMALL_SHINE_H);

	  greenCircleBitMap[1] = Bitmap.createBitmap(SMALL_SHINE_W, SMALL_SHINE_W, Bitmap.Config.ARGB_8888);
	  greenCircleBitMap[1].setPixels(greenCircle[1], 0, SMALL_SHINE_W, 0, 0, SMALL_SHINE_W,
	      SMALL_SHINE_H);
	}

	/**
	 * Creates the logo-sized overlay and fills it opaque black, so the logo starts fully hidden.
	 */
	private void createBlackRectange() {
	  blackRectangle = new int[logoZedH * LOGOZED_WIDTH];
	  blackRectangleBitMap = Bitmap.createBitmap(LOGOZED_WIDTH, logoZedH, Bitmap.Config.ARGB_8888);
	  blackRectangleBitMap.setPixels(blackRectangle, 0, LOGOZED_WIDTH, 0, 0, LOGOZED_WIDTH,
	      logoZedH);

	  fillBlackRectangle(COLOR_BLACK);
	}

	/**
	 * Fills the first row, copies it down to every other row with arraycopy, then pushes the
	 * pixels to the bitmap.
	 */
	private void fillBlackRectangle(int color) {
	  int i;

	  for (i = 0; i < LOGOZED_WIDTH; i++) {
	    blackRectangle[i] = color;
	  }
	  for (i = 1; i < logoZedH; i++) {
	    System.arraycopy(blackRectangle, 0, blackRectangle, LOGOZED_WIDTH * i, LOGOZED_WIDTH);
	  }
	  blackRectangleBitMap.setPixels(blackRectangle, 0, LOGOZED_WIDTH, 0, 0, LOGOZED_WIDTH,
	      logoZedH);
	}

	/**
	 * The splash image has its own bounds from loadSplashResources, so only a null check is needed
	 * here.
	 */
	public void drawSplash(Canvas g) {
	  if (splashImage != null) {
	    brush.reset();
	    brush.setColor(COLOR_BLACK);
	    brush.setStyle(Paint.Style.FILL);
	    splashImage.draw(g);
	  }
	}

	public void drawMenuBackground(Canvas g) {
	  brush.reset();
	  brush.setColor(COLOR_BLACK);
	  brush.setStyle(Paint.Style.FILL);
	  if (menuBackground != null)
	    menuBackground.draw(g);
	}

	/**
	 * Draws the title, the menu character (except in the two in-game menus) and the current menu
	 * manager.
	 */
	public void drawMenu(Canvas g) {
	  brush.reset();
	  // font.
	  brush.setColor(0xFFFF0000);
	  brush.setTextAlign(Paint.Align.CENTER);
	  brush.setStyle(Paint.Style.FILL);
	  // The title sits 1/64 of the screen width from the left, with its top at menuTitleHeight.
	  gameTitle.setBounds((GameEngine.screen_width >> 6),MENU_TITLE_Y + menuTitleHeight,(GameEngine.screen_width >> 6 )+ gameTitle.getIntrinsicWidth(),(menuTitleHeight >> 1) + gameTitle.getIntrinsicHeight() + 15);
	  gameTitle.draw(g);

	  if (menuState != MENU_IN_GAME && menuState  != MENU_SOUND_IN_GAME){
	    inMenuCharacter.drawAnimation(g, brush, 0,
	        processTime, OFFSET_MENU_CHARACTER_X, OFFSET_MENU_CHARACTER_Y, true , ZedAnimation.TRANSFORM_NONE);

	    // The eye animation is drawn inside a horizontal band that replaces the current clip. save
	    // and restore undo that clip before the menu is painted.
	    g.save(Canvas.ALL_SAVE_FLAG);
	    g.clipRect(OFFSET_MENU_CHARACTER_X,
		(GameEngine.screen_height >> 1) - (GameEngine.screen_height >> 6),
		GameEngine.screen_width, (GameEngine.screen_height >> 1) - (GameEngine.screen_height >> 6) + inMenuCharacter.getSpriteW(MENUCHARACTER_SPRITE_EYES), Region.Op.REPLACE);
	    inMenuCharacter.drawAnimation(g, brush, 1,
		processTime, OFFSET_MENU_CHARACTER_X, OFFSET_MENU_CHARACTER_Y, true, ZedAnimation.TRANSFORM_NONE );
	    g.restore();
	  }

	  if (menu != null) {
	    // Draw menu managers information(Selected, first, last,
		// arrows.);
	    menu.paint(g, brush);
	  }
	}

	/**
	 * The same layout as drawMenu, without the clipped eye layer, with the dialog drawn on top.
	 */
	public void drawDialog(Canvas g) {
	  brush.reset();
	  // font.
	  brush.setColor(0xFFFF0000);
	  brush.setTextAlign(Paint.Align.CENTER);
	  brush.setStyle(Paint.Style.FILL);
	  gameTitle.setBounds((GameEngine.screen_width >> 6),MENU_TITLE_Y + menuTitleHeight,(GameEngine.screen_width >> 6 )+ gameTitle.getIntrinsicWidth(),(menuTitleHeight >> 1) + gameTitle.getIntrinsicHeight() + 15);
	  gameTitle.draw(g);

	  if (menuState != MENU_IN_GAME && menuState  != MENU_SOUND_IN_GAME){
	    inMenuCharacter.drawAnimation(g, brush, 0,
	        processTime, OFFSET_MENU_CHARACTER_X,
	        OFFSET_MENU_CHARACTER_Y, true, ZedAnimation.TRANSFORM_NONE );
	  }
	  if (dialog != null) {
	    // Draw menu managers information(Selected, first, last,
		// arrows.);
	    dialog.paint(g, brush);
	  }
	}

	/**
	 * Fills the highlight bar behind a menu row. With x 10, y 100 and width 200 it covers (10,
	 * 105) to (210, 135).
	 */
	public void drawSelector(Canvas g, int x, int y, int widthSelector) {
	  brush.reset();
	  // painting the selector.
	  brush.setColor(COLOR_MENU_SELECTOR);
	  brush.setStyle(Paint.Style.FILL);

	  selectorRect.left = x;
	  selectorRect.top = y + OFFSET_MENU_SELECTOR_Y;
	  selectorRect.right = x + widthSelector;
	  selectorRect.bottom = y + MENU_SELECTOR_H;

	  brush.setStyle(Paint.Style.FILL);
	  g.drawRect(selectorRect, brush);

	}

	/**
	 * Draws the bottom soft-key bar. OK goes on the left, and at most one right label is shown:
	 * Cancel first, then Back, then Delete.
	 */
	public void drawButtons(Canvas g, int buttons) {
	  brush.reset();

	  brush.setStyle(Paint.Style.FILL);
	  brush.setColor(COLOR_MENU_BARS);
	  g.drawRect(-5, GameEngine.screen_height - BUTTONS_AREA_HEIGHT, GameEngine.screen_width - 5 + 15, GameEngine.screen_height - BUTTONS_AREA_HEIGHT + BUTTONS_AREA_HEIGHT + 5,brush);

	  brush.setColor(COLOR_MENU_BAR_LINE);
	  g.drawLine(0, GameEngine.screen_height - BUTTONS_AREA_HEIGHT, GameEngine.screen_width, GameEngine.screen_height - BUTTONS_AREA_HEIGHT, brush);

	  // Text y is the bar's middle shifted down by half a line height.
	  int y = buttons_y + ((font1.fontHeight + font1.lineSpacing) >> 1);

	  if ( (buttons & BUTTON_OK) == BUTTON_OK) {
	    brush.setColor(0xffff0000);
	    brush.setTextAlign(Paint.Align.LEFT);
	    font1.drawString(g, lang[Lang.INDEX_OK], buttons_left_x, y, 0);
	  }

	  if ( (buttons & BUTTON_CANCEL) == BUTTON_CANCEL) {
	    brush.setTextAlign(Paint.Align.RIGHT);
	    // The right label is placed at the right edge minus its own width, so it ends flush at
	    // buttons_right_x.
	    font1.drawString(g, lang[Lang.INDEX_CANCEL], buttons_right_x -
		font1.getLineWidth(lang[Lang.INDEX_CANCEL].toCharArray()),
		y, 0);
	  } else if ( (buttons & BUTTON_BACK) == BUTTON_BACK) {
	    brush.setTextAlign(Paint.Align.RIGHT);
	    font1.drawString(g, lang[Lang.INDEX_BACK], buttons_right_x -
		font1.getLineWidth(lang[Lang.INDEX_BACK].toCharArray()),
		y, 0);
	  } else if ( (buttons & BUTTON_DELETE) == BUTTON_DELETE) {
	    brush.setTextAlign(Paint.Align.RIGHT);
	    font1.drawString(g, lang[Lang.INDEX_DELETE], buttons_right_x -
		font1.getLineWidth(lang[Lang.INDEX_DELETE].toCharArray()),
		y, 0);
	  }

	}

	/**
	* Draws the floating item, points and combo texts.
	*/
	final void drawTexts(Canvas g) {
	  // A y of 0 or less means the slot is inactive. The fitted x is written back into the engine,
	  // so later frames start from the in-screen position.
	  if (gameEngine.itemTextY > 0) {

	    int x = gameEngine.itemTextX;
	    x = fitTextToScreenX(gameEngine.itemText, x);
	    gameEngine.itemTextX = x;

	    font1.drawString(g, gameEngine.itemText,
		gameEngine.itemTextX, gameEngine.itemTextY, PWPiFont.HCENTER | PWPiFont.TOP);
	  }
	  // fix the x for combos.
	  for (int i = 0; i < GameEngine.N_TEXT_ON_SCREEN; i++) {

	    int x = gameEngine.pointsTextX[i];
	    int y = gameEngine.pointsTextY[i];

	    if (y > 0) {
	      x = fitTextToScreenX(gameEngine.pointsText[i].toString(), x);
	      // texts near the top blink
	      if (y > QUARTER_VIEWPORT_HEIGHT || ((VIEWPORT_HEIGHT / y) & 1) == 1) {
		font1.drawString(g, gameEngine.pointsText[i].toString(), x, y, PWPiFont.HCENTER | PWPiFont.BOTTOM);
	      }
	    }
	  }
	  if (gameEngine.comboTextY > 0) {
	    font1.drawString(g,
		gameEngine.comboText.toString(),
		gameEngine.comboTextX, gameEngine.comboTextY, PWPiFont.HCENTER | PWPiFont.BOTTOM);
	  }

	}

	/**
	* Fit a text to screen using x and text width.
	* 
	* @param str
	*            Text to fit.
	* @param _x
	*            original x pos. for center the text.
	* @return a pos x that text fit in screen.
	*/
	public int fitTextToScreenX(String str, int _x) {
	  // Keeps a centred text inside the screen with a 2 px margin. On a 320 px screen, a 60 px
	  // wide text at x 310 would reach 340, so x becomes 320 - 30 - 2 = 288. A text reaching past
	  // the left margin is moved to x = half width + 2.
	  int x = _x;
	  int stringHW = font1.getLineWidth(str.toCharArray()) / 2;
	  if (x + stringHW > GameEngine.screen_width + SCREEN_OFFSET_X) {
	    x = GameEngine.screen_width + SCREEN_OFFSET_X - stringHW
		- 2;
	  }
	  if ( (x - stringHW) < 2) {
	    x = stringHW + SCREEN_OFFSET_X
		+ 2;
	  }

	  return x;
	}

	/**
	 * Paints the play screen for the current gameState. Nothing is drawn until the game resources
	 * have loaded.
	 */
	public void drawGame(Canvas g) {
	  if (gameResourcesLoaded) {
	    brush.reset();
	    brush.setColor(COLOR_BLACK);
	    brush.setStyle(Paint.Style.FILL);
	    g.drawRect(0, 0, GameEngine.screen_width, GameEngine.screen_height, brush);
	    if (img != null) {
	      img.setBounds(0, 0, GameEngine.screen_width, GameEngine.screen_height);
	      img.draw(g);
	    }
	    switch (gameState) {

	      // The briefing screen stacks, from a vertically centred start, the level title, the
	      // wrapped mission message and the mission icon with its target.
	      case NEXT_LEVEL_STATE:
		{
		  int i = GameEngine.screen_height / 6 + (font1.fontHeight >> 1);
		  int titleGap = (font1.lineSpacing << 1)
		      + font1.fontHeight;
		  int misionH = (font1.fontHeight << 1)
		      + font1.lineSpacing
		      + display.getFrameHeight(misionFrame) + 30;
		  int subtitleY = screen_center_y
		      + (font1.fontHeight * 5);
		  int misionIconX = GameEngine.screen_width >> 1;
		  int misionY = (GameEngine.screen_height - misionH) / 2
		      + SCREEN_OFFSET_Y;

		  misionY += 10;
		  font1.drawString(g, loadingTittle, screen_center_x, misionY, PWPiFont.HCENTER | PWPiFont.BOTTOM);
		  misionY += (font1.fontHeight << 1)
		      + font1.lineSpacing + 30;

		  font1.drawString(g,loadingMessage, 10,
		      misionY + 10, GameEngine.screen_width - 10, 300, PWPiFont.HCENTER | PWPiFont.BOTTOM);
		  misionY += font1.fontHeight + font1.lineSpacing + 10;

		  // draw mission icon
		  display.drawFrame(g, brush, misionFrame,
		      misionIconX, misionY + (display.getFrameHeight(misionFrame) >> 1),
		      ZedAnimation.TRANSFORM_NONE);

		  // draw target amount.
		  switch (GameEngine.gameType) {
		    // Display frames from 3 onward are indexed by target colour. The same offset is used
		    // in drawDisplay.
		    case GameEngine.DESTROY_N_NUMBER_OF_X_COLORED_BUBBLES_GAME_TYPE:
		      display.drawFrame(g,
			  brush,
			  3 + GameEngine.targetBubblesColor,
			  misionIconX
			  - (display.getFrameWidth(3 + GameEngine.targetBubblesColor) >> 1),
			  misionY
			  + (display.getFrameHeight(3
			      + GameEngine.targetBubblesColor) >> 1), ZedAnimation.TRANSFORM_NONE);
		      break;
		    case GameEngine.ONBTAIN_X_POINTS_GAME_TYPE:
		      font1.drawString(g, Integer.
			  toString(gameEngine.levelScore),
			  misionIconX,
			  misionY,
			  PWPiFont.HCENTER | PWPiFont.TOP);
		      break;
		  }

		  // and finally draw boders if is necessary.
		  if (GameEngine.drawBars) {

		    // --------------------------------------------------------------------------
		    // - Up Black Area
		    // --------------------------------------------------------------------------
		    brush.reset();
		    brush.setColor(COLOR_BLACK);
		    brush.setStyle(Paint.Style.FILL);
		    g.drawRect(0, 0, GameEngine.screen_width,
			GameEngine.nextLevel_Y1, brush);
		    brush.setColor(COLOR_MENU_BAR_LINE);
		    g.drawLine(0, GameEngine.nextLevel_Y1, GameEngine.screen_width,
			GameEngine.nextLevel_Y1, brush);

		    // --------------------------------------------------------------------------
		    // - Down Black Area
		    // --------------------------------------------------------------------------
		    brush.setColor(COLOR_BLACK);
		    g.drawRect(0, GameEngine.nextLevel_Y2, GameEngine.screen_width,
			GameEngine.screen_height, brush);
		    brush.setColor(COLOR_MENU_BAR_LINE);
		    g.drawLine(0, GameEngine.nextLevel_Y2, GameEngine.screen_width,
			GameEngine.nextLevel_Y2, brush);

		  }
		}
		break;
	      case LOOSE_GAME_STATE:
		drawWay(g);
		drawDisplay(g);
		drawItems(g);
		drawCharacter(g);
		drawBubbles(g, false);
		// "Game over" appears only when this loss uses up the last life.
		if (GameEngine.lives <= 1) {
		  font1.drawString(g, lang[Lang.GAME_OVER_LANG],
		      screen_center_x, screen_center_y, PWPiFont.HCENTER | PWPiFont.VCENTER);
		}
		break;

	      case LEVEL_COMPLETED_GAME_STATE:
		drawWay(g);
		drawCharacter(g);
		drawTexts(g);
		drawBubbles(g, true);
		drawDisplay(g);
		// Once no bubble is left on the path, an explosion is drawn at each end-phase point still
		// within the path length.
		if (GameEngine.firstActiveBubble == null) {
		  for (int i = 0; i < gameEngine.endPhasePoints.length; i++) {
		    int d = gameEngine.endPhasePoints[i];
		    if (d < GameEngine.totalLength) {
		      // A distance along the path becomes a segment and a fraction of 1024. For a spacing
		      // of 20 and d = 45, knotAux is (45/20)<<1 = 4, the x,y pair of the third point, and
		      // tAux is (5<<10)/20 = 256, a quarter of the way to the next point.
		      int tAux = ( (d % GameEngine.DISTANCE_BETWEEN_POINTS << 10) / GameEngine.DISTANCE_BETWEEN_POINTS);
		      int knotAux = ( ( (d / GameEngine.DISTANCE_BETWEEN_POINTS) << 1));
		      // DRAW THE EXPLOSION!!!!
		      int x =
			  GameEngine.lerp(GameEngine.curvePoints[
			    knotAux],
			    GameEngine.curvePoints[
			    knotAux + 2],
			    0L, 1024L, tAux) + SCREEN_OFFSET_X;
		      int y =
			  GameEngine.lerp(GameEngine.curvePoints[
			    knotAux + 1],
			    GameEngine.curvePoints[
			    knotAux + 3],
			    0L, 1024L, tAux) + SCREEN_OFFSET_Y;
		      brush.reset();
		      explosions.drawAnimation(
			  g,
			  brush,
			  13,
			  processTime,
			  x,
			  y,
			  true,
			  ZedAnimation.TRANSFORM_NONE);
		    }
		  }
		}
		brush.setColor(MenuManager.COLOR_MENU_BARS);
		g.drawRect(0, screen_center_y - 20,
		    GameEngine.screen_width,
		    screen_center_y + 20, brush);
		// This blink uses the wall clock, not processTime: the text toggles every 500 ms.
		if ( ( (System.currentTimeMillis() / 500) & 1) == 1) {

		  font1.drawString(g, lang[Lang.LEVEL_COMPLETED_LANG], screen_center_x,
		      screen_center_y, PWPiFont.HCENTER | PWPiFont.VCENTER);
		}
		break;

	      case WIN_GAME_STATE:
		brush.reset();
		brush.setColor(COLOR_BLACK);
		brush.setStyle(Paint.Style.FILL);
		g.drawRect(0, 0, GameEngine.screen_width,
		    GameEngine.screen_height, brush);

		brush.reset();
		RectF _oval = new RectF(0, 0, GameEngine.screen_width,
		    GameEngine.screen_height);

		// Twelve 30-degree wedges in alternating colours, rotated by gradesIncrementWinGame.
		for (int i = 0; i < 360; i += GRADES_FORM_WIN_GAME) {
		  if ( (i / GRADES_FORM_WIN_GAME) % 2 == 0) {
		    brush.setColor(WIN_COLOR_1);
		  } else {
		    brush.setColor(WIN_COLOR_2);
		  }
		  g.drawArc(_oval, gradesIncrementWinGame + i,
		      GRADES_FORM_WIN_GAME, true, brush);
		}

		// The platform is centred horizontally and raised above the bottom by two of its own
		// heights plus the separator. The character is then drawn standing on it.
		winPlataform.setBounds((GameEngine.screen_width >> 1) - (winPlataform.getIntrinsicWidth() >> 1), GameEngine.screen_height - (winPlataform.getIntrinsicHeight() << 1) - win_game_separator + 30, (GameEngine.screen_width >> 1) + (winPlataform.getIntrinsicWidth() >> 1), (GameEngine.screen_height - (winPlataform.getIntrinsicHeight()) - win_game_separator + 30));
		winPlataform.draw(g);

		brush.reset();

		winGameCharacter.drawAnimation( g, brush, 0, processTime, GameEngine.screen_width >> 1, GameEngine.screen_height - (winPlataform.getIntrinsicHeight() << 1) - (winGameCharacter.getFrameHeight(0) >> 1) - win_game_separator + 55, true, ZedAnimation.TRANSFORM_NONE);

		brush.reset();

		brush.setStyle(Paint.Style.FILL);

		brush.setColor(COLOR_MENU_BARS);
		g.drawRect(0, 0, GameEngine.screen_width,
		    win_game_separator << 1, brush);

		brush.setColor(0xFFFFFFFF);
		g.drawLine(0, win_game_separator << 1,
		    GameEngine.screen_width, win_game_separator << 1,
		    brush);

		brush.setColor(COLOR_MENU_BARS);
		g.drawRect(0, GameEngine.screen_height - (win_game_separator << 1), GameEngine.screen_width, GameEngine.screen_height, brush);

		brush.setColor(0xFFFFFFFF);
		g.drawLine(0, GameEngine.screen_height - (win_game_separator << 1), GameEngine.screen_width, GameEngine.screen_height - (win_game_separator << 1), brush);

		font1.drawString(g, lang[Lang.WIN_LANG],
		    screen_center_x, win_game_separator,
		    PWPiFont.HCENTER | PWPiFont.VCENTER);
		font1.drawString(
		    g,
		    lang[Lang.WIN_LANG2],
		    screen_center_x,
		    GameEngine.screen_height - win_game_separator,
		    PWPiFont.HCENTER | PWPiFont.VCENTER);
		break;
	      case WIN_LEVEL_STATE: {
		brush.reset();
		brush.setColor(COLOR_BLACK);
		brush.setStyle(Paint.Style.FILL);
		g.drawRect(0, 0, GameEngine.screen_width, GameEngine.screen_height, brush);

		int color1 = WIN_COLOR_1;
		int color2 = WIN_COLOR_2;

		// Levels 9, 19 and 29 and the tenth levels after them get their own wedge colours; every
		// other level uses the default pair.
		if (GameEngine.level == 9
		    || GameEngine.level == 10) {
		  color1 = WIN_COLOR_1_10;
		  color2 = WIN_COLOR_2_10;
		} else if (GameEngine.level == 19
		    || GameEngine.level == 20) {
		  color1 = WIN_COLOR_1_20;
		  color2 = WIN_COLOR_2_20;
		} else if (GameEngine.level == 29
		    || GameEngine.level == 30) {
		  color1 = WIN_COLOR_1_30;
		  color2 = WIN_COLOR_2_30;
		}

		_oval = new RectF(0, 0, GameEngine.screen_width,
		    GameEngine.screen_height);
		brush.setStyle(Paint.Style.FILL);
		for (int i = 0; i < 360; i += GRADES_FORM_WIN_GAME) {
		  if ( (i / GRADES_FORM_WIN_GAME) % 2 == 0) {
		    brush.setColor(color2);
		  } else {
		    brush.setColor(color1);
		  }
		  g.drawArc(_oval, gradesIncrementWinGame + i,
		      GRADES_FORM_WIN_GAME, true, brush);
		}

		winPlataform.setBounds((GameEngine.screen_width >> 1) - (winPlataform.getIntrinsicWidth() >> 1), GameEngine.screen_height - (winPlataform.getIntrinsicHeight() << 1) - win_game_separator + 30, (GameEngine.screen_width >> 1) + (winPlataform.getIntrinsicWidth() >> 1), (GameEngine.screen_height - (winPlataform.getIntrinsicHeight()) - win_game_separator + 30));
		winPlataform.draw(g);

		// Each group of ten levels has its own animation, clamped to the last one. For example,
		// level 9 uses index 0 and level 35 (35/10 = 3) uses index 2.
		int animIdx = GameEngine.level / 10;

		while(animIdx >= winLevelCharacter.length){
		  animIdx--;
		}

		winLevelCharacter[animIdx].drawAnimation( g, brush, 0, processTime, GameEngine.screen_width >> 1, GameEngine.screen_height - (winPlataform.getIntrinsicHeight() << 1) - (winLevelCharacter[animIdx].getFrameHeight(0) >> 1) - win_game_separator + 30, true, ZedAnimation.TRANSFORM_NONE);

		brush.reset();
		brush.setStyle(Paint.Style.FILL);
		brush.setColor(COLOR_MENU_BARS);
		g.drawRect(0, 0, GameEngine.screen_width,
		    win_game_separator << 1, brush);

		brush.setColor(0xFFFFFFFF);
		g.drawLine(0, win_game_separator << 1,
		    GameEngine.screen_width, win_game_separator << 1,
		    brush);

		brush.setColor(COLOR_MENU_BARS);
		g.drawRect(0, GameEngine.screen_height - (win_game_separator << 1),
		    GameEngine.screen_width, GameEngine.screen_height, brush);

		brush.setColor(0xFFFFFFFF);
		g.drawLine(0, GameEngine.screen_height - (win_game_separator << 1),
		    GameEngine.screen_width, GameEngine.screen_height - (win_game_separator << 1),
		    brush);

		font1.drawString(g, lang[Lang.WIN_LANG],
		    screen_center_x, win_game_separator,
		    PWPiFont.HCENTER | PWPiFont.VCENTER);
		font1.drawString(
		    g,
		    lang[Lang.WIN_LANG2],
		    screen_center_x,
		    GameEngine.screen_height - win_game_separator,
		    PWPiFont.HCENTER | PWPiFont.VCENTER);

		break;
	      }
	      // The normal play view. It is drawn only when a level has been set, which excludes the
	      // -1 that means a new game.
	      default:
		if (GameEngine.level >= 0) {
		  drawWay(g);
		  drawItems(g);
		  drawCharacter(g);
		  drawBubbles(g, true);
		  drawTexts(g);
		  drawDisplay(g);

		  brush.reset();
		  brush.setColor(0xFF3864D4);
		  brush.setStyle(Paint.Style.FILL);

		  // The player's bubble is drawn last, above the path, items and the other bubbles.
		  Bubble.drawBubble(
		      context,
		      g,
		      gameEngine.myBubblePosX,
		      gameEngine.myBubblePosY,
		      gameEngine.myBubbleColor);
		}
		break;
	    }
	  }
	}

	/**
	 * Puts the character and ice back at the start and clears the coin timers and pressed keys,
	 * before a level starts.
	 */
	public void resetCharacterPos() {
	  iceY1 = 0;
	  iceY2 = 0;
	  iceY3 = 0;
	  characterY = 0;
	  // The field is assigned directly first because changeCharacterAnimation ignores plain
	  // animations while a combo or lose animation is active.
	  characterAnimation = IN_GAME_CHARACTER_ANIMATION_1;
	  // we need to change the animation to stoped (0) because at the begining of the
	  // game could be changing the animation
	  changeCharacterAnimation(IN_GAME_CHARACTER_ANIMATION_1);

	  // -10000 is earlier than any processTime, so every coin counts as expired and drawItems
	  // skips it.
	  GameEngine.auxTime = -10000;

	  if (gameEngine != null) {
	    if (gameEngine.timeCoin != null) {
	      for (int i = 0; i < gameEngine.coins; i++) {
		gameEngine.timeCoin[i] = -10000;
	      }
	    }
	    gameEngine.keysPressedFlags = 0;
	  }

	}

	/**
	* Draws the display of the game, including the texts, and the vane.
	*/
	final void drawDisplay(Canvas g) {
	  // Draw mission texts
	  switch (GameEngine.gameType) {
	    // Draws the top status panel for the mission type, then the zero-padded score, the next
	    // bubble and the lives.
	    case GameEngine.DESTROY_N_NUMBER_OF_X_COLORED_BUBBLES_GAME_TYPE: {
	      // bubbles remaining

	      display.drawFrame(g, brush, DEFAUTL_DISPLAY, 0,
		  0, ZedAnimation.TRANSFORM_NONE);
	      display.drawFrame(g, brush, GameEngine.targetBubblesColor + 3,
		  DISPLAY_BUBBLE_X,
		  DISPLAY_BUBBLE_Y, ZedAnimation.TRANSFORM_NONE);
	      String text;
	      // The remaining count is clamped at 0, so extra kills never show a negative number.
	      if (GameEngine.targetBubbles - GameEngine.targetBubblesDestroyedCount > 0) {
		text = Integer.toString(GameEngine.targetBubbles - GameEngine.targetBubblesDestroyedCount);
	      } else {
		text = Integer.toString(0);
	      }
	      font1.drawString(g, text,
		  OFFSET_DISPLAY_OBGETIBE_X
		  + DISPLAY_BUBBLE_TEXT_X,
		  DISPLAY_BUBBLE_TEXT_Y,
		  PWPiFont.RIGHT | PWPiFont.TOP);
	      break;
	    }
	    case GameEngine.TIME_ATTACK_GAME_TYPE: {
	      // time attack

	      display.drawFrame(g, brush, TIME_ATTACK_DISPLAY, 0, 0, ZedAnimation.TRANSFORM_NONE);

	      // time

	      String textTime;
	      // The remaining milliseconds are shifted right by 10, dividing by 1024 as an approximate
	      // seconds count. For example, 5120 ms shows "5", and 1000 ms shows "0".
	      if (0 < GameEngine.targetTime - (processTime - GameEngine.startTime)) {
		textTime = Integer.toString(
		    ( (GameEngine.targetTime - ( (int) (processTime - GameEngine.startTime)) >> 10)));
	      } else {
		textTime = Integer.toString(0);
	      }
	      font1.drawString(g,
		  textTime, OFFSET_DISPLAY_OBGETIBE_X
		  + DISPLAY_SCORE_TEXT_X,
		  DISPLAY_SCORE_TEXT_Y,
		  PWPiFont.RIGHT | PWPiFont.TOP);
	      break;
	    }

	    case GameEngine.DESTROY_ALL_BUBBLES_GAME_TYPE:
	      // draw infinity sign.
	      display.drawFrame(g, brush, DESTROY_ALL_DISPLAY,
		  0, 0, ZedAnimation.TRANSFORM_NONE);
	      break;

	    case GameEngine.ONBTAIN_X_POINTS_GAME_TYPE: {
	      display.drawFrame(g, brush, DEFAUTL_DISPLAY, 0, 0, ZedAnimation.TRANSFORM_NONE);

	      // remaining score
	      String targetScore;
	      if (GameEngine.targetScore - GameEngine.score > 0) {
		targetScore = Integer.toString(
		    (int) (GameEngine.targetScore - GameEngine.score));
	      } else {
		targetScore = Integer.toString(0);
	      }
	      font1.drawString(g,
		  targetScore,
		  OFFSET_DISPLAY_OBGETIBE_X
		  + DISPLAY_SCORE_TEXT_X,
		  DISPLAY_SCORE_TEXT_Y,
		  PWPiFont.RIGHT | PWPiFont.TOP);
	      break;
	    }

	  }

	  // draw score, and next bubble
	  auxStringBuffer.delete(0, auxStringBuffer.length());
	  // Pads the score to six digits. For 420 the loop appends "0" for 100000, 10000 and 1000,
	  // then "420" at 100, giving "000420". A score of 0 gives "000000", and a score of a million
	  // or more is shown without padding.
	  for (int i = 100000; i >= 1; i /= 10) {
	    if (GameEngine.score != 0) {
	      if (GameEngine.score / i == 0) {
		auxStringBuffer.append("0");
	      } else {
		auxStringBuffer.append(GameEngine.score);
		break;
	      }
	    } else {
	      auxStringBuffer.append("000000");
	      break;
	    }
	  }
	  font1.drawString(g, (auxStringBuffer.toString()), SCORE_X, SCORE_Y,
	      0);
	  Bubble.drawBubble(
	      context,
	      g,
	      HALF_X_SCREEN + OFFSET_INITIAL_BUBBLE_X,
	      NEXT_BUBBLE_Y, gameEngine.myNextBubbleColor);

	  drawLives(g);
	}

	/**
	 * Reuses auxStringBuffer, so it must not run while drawDisplay still needs the score text.
	 */
	public void drawLives(Canvas g) {
	  auxStringBuffer.delete(0, auxStringBuffer.length());
	  auxStringBuffer.append("x");
	  auxStringBuffer.append(GameEngine.lives);
	  font1.drawString(g, auxStringBuffer.toString(), LIFES_X,
	      LIFES_Y, PWPiFont.LEFT | PWPiFont.TOP);
	}

	/**
	* Paints the coins lying on the path; they blink before disappearing.
	*/
	final void drawItems(Canvas g) {
	  // A coin is drawn while its expiry time is still ahead. In its last 5000 ms it blinks: with
	  // expiry 20000, processTime 16200 (16200/500 = 32, even) hides it and 16500 (33, odd) shows
	  // it.
	  int x;
	  int y;
	  long processTime = GameView.processTime;
	  long disapearanceTime;
	  //show the coins
	  for (int i = 0; i < gameEngine.coins; i++) {
	    if (gameEngine.timeCoin[i] >= GameView.processTime) {
	      disapearanceTime = gameEngine.timeCoin[i] - 5000;
	      if (!(disapearanceTime < processTime &&
		  ( (processTime / 500) & 1) == 0)) {
		int index = i<<1;
		x = gameEngine.coinsCoords[index];
		y = gameEngine.coinsCoords[index + 1];
		brush.reset();
		wayCoints.drawFrame(g, brush, INDEX_ITEM_FRAME, x, y, ZedAnimation.TRANSFORM_NONE);
	      }
	    }
	  }
	}

	/**
	* Draws the animated path the bubbles follow.
	*/
	final void drawWay(Canvas g) {
	  // Tiles the path from its last point back to the first. Each tile's frame is one after the
	  // previous one, cycling 1 to 5, so the pattern moves when the starting frame changes.
	  if (GameEngine.curvePoints != null) {
	    updateWay++;
	    int tmpFrame = initialFrame_way;

	    for (int i = GameEngine.curvePoints.length - 2; i >= 0; i -= 2) {
	      x_way = GameEngine.curvePoints[i] + SCREEN_OFFSET_X - WAY_HALF_W;
	      y_way = GameEngine.curvePoints[i + 1] + SCREEN_OFFSET_Y - WAY_HALF_H;

	      tmpFrame = ( (tmpFrame) % NUMBER_FRAMES_WAY_ANIMATION) + 1;
	      brush.reset();
	      GameView.wayCoints.drawFrame(g, brush, tmpFrame,
		  x_way, y_way, ZedAnimation.TRANSFORM_NONE);
	    }
	    // advance the path animation every fourth frame
	    if (updateWay % 4 == 0) {
	      updateWay = 0;
	      initialFrame_way = ( (initialFrame_way) % NUMBER_FRAMES_WAY_ANIMATION) + 1;
	    }
	  }
	}

	/**
	 * Walks the engine's linked list of active bubbles. update is passed on so paused screens can
	 * draw bubbles without advancing them.
	 */
	void drawBubbles(Canvas g, boolean update) {
	  for (Bubble b = GameEngine.firstActiveBubble; b != null; b = b.next) {
	    b.draw(context, g, update);
	  }
	}

	final void drawCharacter(Canvas g) {

	  // The character stands at the last path point, and the curve must have at least one point.
	  int x = GameEngine.curvePoints[GameEngine.curvePoints.length - 2],
	  y = GameEngine.curvePoints[GameEngine.curvePoints.length - 1];

	  ZedAnimation inGameCharacter = GameView.inGameCharacter;

	  // mirror the character on the left half of the screen
	  byte transform = x > HALF_X_SCREEN ? ZedAnimation.TRANSFORM_NONE : ZedAnimation.TRANSFORM_FLIP_HORIZONTAL;

	  brush.reset();

	  switch (characterAnimation) {
	    case GameView.CHARACTER_ANIMATION_LOSE:
	      // After a loss nothing is drawn until the explosion time has passed. Then the three ice
	      // pieces and the character fall by their own offsets, which are stored times 1024, hence
	      // the shift by 10.
	      if ( (looseExplotionAnimationTime + GameEngine.EXPLODE_ANIMATION_TIME < processTime)
		  ) {

		inGameCharacter.drawSprite(
		    g,
		    brush,
		    ICE_SPRITE_0,
		    x
		    + ICE_OFFSET1_X,
		    y + (iceY1 >> 10),
		    ZedAnimation.TRANSFORM_NONE);

		inGameCharacter.drawSprite(
		    g,
		    brush,
		    ICE_SPRITE_1,
		    x + ICE_OFFSET2_X,

		    y + (iceY2 >> 10),
		    ZedAnimation.TRANSFORM_NONE);

		inGameCharacter.drawSprite(
		    g,
		    brush,
		    ICE_SPRITE_2,
		    x + ICE_OFFSET3_X,

		    y + (iceY3 >> 10),
		    ZedAnimation.TRANSFORM_NONE);

		inGameCharacter.drawAnimation(
		    g,
		    brush,
		    GameView.CHARACTER_ANIMATION_LOSE,
		    processTime,
		    x,
		    y + (GameView.characterY >> 10),
		    true,
		    transform);

	      }
	      break;
	    case GameView.CHARACTER_ANIMATION_COMBO:
	      inGameCharacter.drawAnimation(g, brush, GameView.CHARACTER_ANIMATION_COMBO, processTime, x, y, true, transform);
	      break;
	    default:
	      inGameCharacter.drawAnimation(g, brush, GameView.characterAnimation, processTime, x, y, true, transform);
	      break;
	  }
	}

	/**
	* Objects for draw loading bar before paint the game.
	*/
	public void paintLoading(Canvas g) {
	  // Draws the orange frame, an empty inner bar, and a filled part in proportion to
	  // loadingBarStep over loadingBarTotalSteps.
	  g.drawColor(COLOR_BLACK);

	  brush.setColor(COLOR_LOADINGBAR_BASE);
	  brush.setStyle(Paint.Style.FILL);
	  // Paints the loading bar baseline
	  g.drawRect(LOADINGBAR_BASE_X, loadingbar_base_y, loadingbar_base_width + LOADINGBAR_BASE_X,
	      loadingbar_base_y + LOADINGBAR_BASE_HEIGHT, brush);

	  brush.setColor(COLOR_LOADINGBAR_INNER_BAR_EMPTY);
	  g.drawRect(LOADINGBAR_INNERBAR_X, loadingbar_innerbar_y, loadingbar_innerbar_width + LOADINGBAR_INNERBAR_X,
	      loadingbar_innerbar_y + LOADINGBAR_INNERBAR_HEIGHT, brush);

	  brush.setColor(COLOR_LOADINGBAR_INNER_BAR_FULL);
	  // For example, step 6 of 23 with a 310 px inner bar fills 6*310/23 = 80 px.
	  g.drawRect(LOADINGBAR_INNERBAR_X, loadingbar_innerbar_y, LOADINGBAR_INNERBAR_X + (loadingBarStep * loadingbar_innerbar_width / loadingBarTotalSteps), loadingbar_innerbar_y + LOADINGBAR_INNERBAR_HEIGHT, brush);

	  // Before any language is chosen, the table may be empty, so a fixed word is shown.
	  if (langId == PW_LANG_NOT_FOUND) {
	    font1.drawString(g, "LOADING", 10, GameEngine.screen_height >> 1, GameEngine.screen_width - 20, 300, PWPiFont.HCENTER | PWPiFont.BOTTOM);
	  } else {
	    font1.drawString(g, lang[Lang.INDEX_LOADING], 10, GameEngine.screen_height >> 1, GameEngine.screen_width - 20, 300, PWPiFont.HCENTER | PWPiFont.BOTTOM);
	  }
	}

	public GameThread getThread() {
	  return thread;
	}

	/**
	 * Sets the static surface flag that forcePaint checks before locking the canvas.
	 */
	public void surfaceCreated() {
	  synchronized (GameThread.this) {
	    mHasSurface = true;
	    GameThread.this.notify();
	  }
	}

	public void onResume() {
	  synchronized (GameThread.this) {
	    // Notify the thread that it is OK to continue
	    GameThread.this.notify();
	  }
	}

	// call this method after your activity is paused.
	public void onPause() {
	  synchronized (GameThread.this) {
	    GameThread.this.notify();
	  }
	}

	/**
	 * Turns a confirmed menu option into its action. Language menus are handled first because
	 * their option ids are language indexes, not Lang indexes. A language choice in settings
	 * returns to Options, while the first-run picker goes on to the sound question.
	 */
	public void selected( int optionIdx) {

	  if (menuState == MENU_LANG) {
	    loadAndChangeLanguage(optionIdx);
	    goBack();
	  } else if (menuState == MENU_LANG_INIT) {
	    loadAndChangeLanguage(optionIdx);
	    goToMenu(MENU_SOUND_INIT,
		BUTTON_OK);
	  } else {

	    switch (optionIdx ) {
	      case Lang.INDEX_PLAY:
		menuPlay(); // Continue
		break;
	      case Lang.INDEX_OPTIONS:
		menuOptions();
		break;
	      case Lang.INDEX_EXIT:
		closeApp();
		break;
	      case Lang.INDEX_NEW_GAME:
		menuDelete();

		break;
	      case Lang.INDEX_CONTINUE:
		menuContinue();
		break;
	      case Lang.INDEX_SOUND:
		menuSound();
		break;
	      case Lang.INDEX_LANGUAGE:
		menuLanguage();
		break;
	      case Lang.INDEX_YES:
		menuSoundYes();
		break;
	      case Lang.INDEX_NO:
		menuSoundNo();
		break;
	      case Lang.INDEX_CONTINUE_PLAY:
		menuContinuePlay();
		break;
	      case Lang.INDEX_EXIT_PLAY:
		menuExitPlay();
		break;

	    }
	  }

	}

	/**
	 * For the overwrite question, Yes starts a fresh game and No returns to the main menu with no
	 * soft-key labels.
	 */
	public void selectedDialog( int optionIdx) {
	  switch (dialogState) {
	    case DIALOG_OVERWRITE_DATA:
	      switch (optionIdx) {
		case Lang.INDEX_YES:
		  appState = APPSTATE_MENU;
		  menuNewGame();
		  break;
		case Lang.INDEX_NO:
		  appState = APPSTATE_MENU;
		  goToMenu(MENU_MAIN,
		      (byte) 0);
		  break;
	      }
	      break;
	  }
	}

	/**
	 * "New game" asks for confirmation first, since starting over replaces the saved level.
	 */
	public void menuDelete() {
	  appState = APPSTATE_DIALOGSCREEN;
	  goToDialog(DIALOG_OVERWRITE_DATA);
	}

	/**
	 * Turns sound on and starts the matching music at once (restart interval 0), then returns to
	 * the in-game or main menu depending on where the question was asked.
	 */
	public void menuSoundYes() {
	  BubbleBoom.enableSound = true;
	  if(appState == APPSTATE_PLAY || menuState == MENU_SOUND_IN_GAME )
	    GameView.this.playSound(gameMusic,0);
	  else
	    GameView.this.playSound(menuMusic,0);

	  if (menuState == MENU_SOUND_IN_GAME) {
	    goToMenu(MENU_IN_GAME,
		BUTTON_OK);
	  } else {
	    goToMenu(MENU_MAIN,
		BUTTON_OK);
	  }
	}

	/**
	 * Turns sound off and silences what is playing. Later playSound calls do nothing while
	 * enableSound is false.
	 */
	public void menuSoundNo() {
	  BubbleBoom.enableSound = false;
	  PWSoundbox4.get().stopAll();
	  if (menuState == MENU_SOUND_IN_GAME) {
	    goToMenu(MENU_IN_GAME,
		BUTTON_OK);
	  } else {
	    goToMenu(MENU_MAIN,
		BUTTON_OK);
	  }
	}

	/**
	 * Opens the sound menu variant whose Yes/No and Back lead back to the menu it was opened from.
	 */
	public void menuSound() {
	  if (menuState == MENU_IN_GAME) {
	    goToMenu(MENU_SOUND_IN_GAME,
		(byte) (BUTTON_OK | BUTTON_BACK));
	  } else {
	    goToMenu(MENU_SOUND,
		(byte) (BUTTON_OK | BUTTON_BACK));
	  }

	}

	public void menuOptions() {
	  goToMenu(MENU_OPTIONS,
	      (byte) (BUTTON_OK | BUTTON_BACK));
	}

	public void menuLanguage() {
	  goToMenu(MENU_LANG,
	      (byte) (BUTTON_OK | BUTTON_BACK));
	}

	public void menuAbout() {
	  goToDialog(DIALOG_ABOUT);
	}

	public void menuHelp() {
	  goToDialog(DIALOG_HELP);
	}

	/**
	 * Saves level, score and lives before leaving, so Play can offer to continue.
	 */
	public void menuExitPlay() {
	  saveCurrentLevel();
	  GameEngine.gamePaused = false;
	  appState = APPSTATE_MENU;
	  goToMenu(MENU_MAIN,
	      BUTTON_OK);
	}

	public void menuContinuePlay() {
	  gameEngine.resume();
	}

	/**
	 * Copies the saved level, score and lives into the engine statics. With nothing saved it
	 * starts at once; otherwise it asks whether to continue or start over.
	 */
	public void menuPlay() {
	  int[] levelData = loadLevelData();
	  GameEngine.level = levelData[0];
	  GameEngine.score = levelData[1];
	  GameEngine.lives = levelData[2];
	  if (GameEngine.level == -1) {
	    startGame(true);
	  } else {
	    goToMenu(MENU_NEW_OR_CONTINUE,
		(byte) (BUTTON_OK | BUTTON_BACK));
	  }

	}

	public void menuContinue() {
	  startGame(false);
	}

	/**
	 * Resets to the new-game values that loadLevelData also returns when there is no save file.
	 */
	public void menuNewGame() {
	  GameEngine.level = -1;
	  GameEngine.score = 0;
	  GameEngine.lives = GameEngine.INITIAL_LIVES;
	  startGame(true);
	}

	/**
	 * A new GameEngine is created on each start, replacing the static gameEngine. The sub-state is
	 * set before nextLevel() runs.
	 */
	public void startGame( boolean startFromLevelZero) {
	  if (startFromLevelZero) {
	    GameEngine.loadDefaultGame();
	  } else {
	    // if we are continuing, we decrease the level so nexLevel increase it
	    // again.
	    GameEngine.level--;
	  }

	  gameEngine = new GameEngine(context, gameView);
	  gotoAppState(APPSTATE_PLAY);
	  goToGameSubState(CREATE_INITIAL_BUBBLES_STATE,
	      processTime);
	  GameEngine.nextLevel = true;
	  gameEngine.nextLevel();
	}

	/**
	 * The bottom BUTTONS_AREA_HEIGHT strip acts as soft keys. Its left half acts as the DPAD
	 * centre key and its right half as RIGHT_SOFT_KEY; touches elsewhere give NONE_SOFT_KEY.
	 */
	public int checkButtosTouched( MotionEvent evt) {
	  int x = (int) evt.getX();
	  int y = (int) evt.getY();

	  if ( (y >= buttons_area_y)) {
	    if (x <= GameEngine.screen_width >> 1) {
	      return KeyEvent.KEYCODE_DPAD_CENTER;
	    } else {
	      return RIGHT_SOFT_KEY;
	    }
	  }
	  return NONE_SOFT_KEY;
	}

	/**
	 * Ends the process with System.exit(0). It is reached from the Exit option, back on the main
	 * menu, and surfaceDestroyed.
	 */
	public void closeApp() {
	  System.exit(0);
	  GameView.this.finish();
	}

	/**
	 * Menu keys are handled on release from onKeyUp. It returns true for keys it consumed, and
	 * false for accept and any key it does not handle, so those can still reach the default
	 * handling.
	 */
	public boolean processKeyMenu(int keyCode) {
	  boolean processedKey = true;
	  if (menu != null) {
	    switch (keyCode) {
	      case KeyEvent.KEYCODE_DPAD_UP:
		menu.processUp();
		break;
	      case KeyEvent.KEYCODE_DPAD_DOWN:
		menu.processDown();
		break;
	      case KeyEvent.KEYCODE_BACK:
		goBack();
		break;
	      case KeyEvent.KEYCODE_DPAD_CENTER:
		menu.processAccept();
		processedKey = false;
		break;
	      case KeyEvent.KEYCODE_HOME:
		break;

	      default:
		processedKey = false;
		break;

	    }

	  }
	  return processedKey;
	}

	/**
	 * The dialog version of processKeyMenu, with the same return rules.
	 */
	public boolean processKeyDialogScreen(int keyCode) {
	  boolean processedKey = true;
	  if (dialog != null) {
	    switch (keyCode) {
	      case KeyEvent.KEYCODE_DPAD_UP:
		dialog.processUp();
		break;
	      case KeyEvent.KEYCODE_DPAD_DOWN:
		dialog.processDown();

		break;
	      case KeyEvent.KEYCODE_BACK:
		goBack();

		break;
	      case KeyEvent.KEYCODE_DPAD_CENTER:
		dialog.processAccept();
		processedKey = false;

		break;
	      case KeyEvent.KEYCODE_HOME:
		break;

	      default:
		processedKey = false;
		break;

	    }

	  }
	  return processedKey;
	}

	/**
	 * Any DPAD_CENTER release skips the rest of the splash. This runs on the UI thread while the
	 * loop may be running processSplash.
	 */
	public boolean processKeySplash(int c) {
	  boolean processedKey = true;
	  switch (c) {
	    case KeyEvent.KEYCODE_DPAD_CENTER:
	      endSplash();
	      break;

	    case KeyEvent.KEYCODE_HOME:
	      break;

	    default:
	      processedKey = false;
	      break;

	  }
	  return processedKey;
	}

	/**
	 * Fills the $0 placeholder with a number and $1 with text. For example, "Destroy $0 bubbles"
	 * with 15 becomes "Destroy 15 bubbles".
	 */
	public String parserMissionBrieffing(int indexInit, int valueX, String valueC) {
	  String s = lang[indexInit];

	  s = replace(s, "$0", Integer.toString(valueX));
	  s = replace(s, "$1", valueC);

	  return s;
	}

    }

    /**
     * Matches typed characters against the cheat sequence one by one. A wrong character resets
     * progress to 0 without re-checking it as a first character, so "997103" does not match. Once
     * activated, further input is ignored.
     */
    public void checkCheat(char textChar) {

	if (!cheatActivated) {
	    if (textChar == cheat[cheatState]) {
		cheatState++;
		if (cheatState == cheat.length) {
		    cheatActivated = true;
		    cheatState = 0;
		}
	    } else {
		cheatState = 0;
	    }
	}
    }

    /**
     * Volume keys return false so the system still changes the volume. Menus, splash and dialog
     * take the press but act only on release in onKeyUp, while play forwards it to the engine.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
	boolean processedKey;

	if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
		|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

	    return false;
	}

	switch (appState) {
	    case APPSTATE_LOGOINTRO:
		processedKey = false;
		break;
	    case APPSTATE_SPLASH_MENU:
		processedKey = true;
		break;
	    case APPSTATE_MENU:
		processedKey = true;
		break;
	    case APPSTATE_DIALOGSCREEN:
		processedKey = true;
		break;
	    case APPSTATE_PLAY:
		processedKey = gameEngine.processKeyPressed(keyCode);
		break;

	    default:
		processedKey = false;
		break;

	}

	return processedKey;

    }

    /**
     * On release, key handling goes to the helper for the current state.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {

	boolean processedKey;

	if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
		|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

	    return false;
	}

	switch (appState) {
	    case APPSTATE_LOGOINTRO:
		processedKey = false;
		break;
	    case APPSTATE_SPLASH_MENU:
		processedKey = thread.processKeySplash(keyCode);
		break;
	    case APPSTATE_MENU:
		processedKey = thread.processKeyMenu(keyCode);
		break;
	    case APPSTATE_DIALOGSCREEN:
		processedKey = thread.processKeyDialogScreen(keyCode);
		break;
	    case APPSTATE_PLAY:
		processedKey = gameEngine.processKeyReleased(keyCode);
		break;

	    default:
		processedKey = false;
		break;

	}

	return processedKey;
    }

    /**
     * These are static so the drawing and loading code and the engine share a single current
     * engine, dialog and menu. startGame, goToMenu and goToDialog replace them.
     */
    public static GameEngine gameEngine;

    public static DialogManager dialog;

    public static MenuManager menu;

    static final int ICE_SPRITE_BASE = 30;

    static final int ICE_SPRITE_0 = ICE_SPRITE_BASE + 1;
    static final int ICE_SPRITE_1 = ICE_SPRITE_BASE + 2;

    static final int ICE_SPRITE_2 = ICE_SPRITE_BASE + 3;

    static final int ICE_OFFSET1_X = -12;
    static final int ICE_OFFSET2_X = -5;
    static final int ICE_OFFSET3_X = 5;

    static final int ICE_VEL_Y = 280;

    static final int PINGU_VEL_Y = 200;

    static final int ICE_OFFSET_Y = 10;

    static final int OFFSET_INITIAL_BUBBLE_X = -1;
    static final int OFFSET_INITIAL_BUBBLE_Y = -4;

    static final int HEAD_X = 10;

    /**
     * Fall offsets for the lose animation, stored times 1024 and shifted right by 10 when drawn.
     */
    static int characterY;
    static int iceY1;
    static int iceY2;
    static int iceY3;

    static long characterInitAnimationTime;

    static int characterAnimation;

    static int characterBeforeExplode;

    static long looseExplotionAnimationTime;

    static final int CHARACTER_ANIMATION_WIN = 4;
    static final int CHARACTER_ANIMATION_LOSE = 5;
    static final int CHARACTER_ANIMATION_COMBO = 6;

    // in game Constants
    static final int IN_GAME_CHARACTER_ANIMATION_1 = 0;
    static final int IN_GAME_CHARACTER_ANIMATION_2 = 1;
    static final int IN_GAME_CHARACTER_ANIMATION_3 = 2;
    static final int IN_GAME_CHARACTER_ANIMATION_4 = 3;
    static final int IN_GAME_CHARACTER_ANIMATION_5 = 7;

    /**
     * Values of gameState. drawGame's switch handles NEXT_LEVEL, LOOSE, LEVEL_COMPLETED, WIN_GAME
     * and WIN_LEVEL, and every other value draws the normal play view.
     */
    public static final byte CREATE_INITIAL_BUBBLES_STATE = 1;
    public static final byte NEXT_LEVEL_STATE = 6;
    public static final byte PLAYING_GAME_STATE = 2;
    public static final byte LEVEL_COMPLETED_GAME_STATE = 3;
    public static final byte LOOSE_GAME_STATE = 4;
    public static final byte WIN_GAME_STATE = 5;
    public static final byte WIN_LEVEL_STATE = 7;

    public static final byte INGAME_INIT_GAME = 0;

    public static final int NUMBER_FRAMES_WAY_ANIMATION = 5;

    // ZedAnimation
    public static final int INDEX_EXPLOSION_ANIMATION = 0;
    public static final int INDEX_EXPLOSION_ANIMATION_2 =1;
    public static final int INDEX_ITEM_FRAME = 0;
    public static final int INDEX_WAY_ANIMATION = 0;

    /**
     * Lets only the first combo request stamp the combo start time.
     */
    static boolean onlyOne = true;

    // TIMES
    public static long gameStateTime;
    public static final byte DIALOG_NONE = 0;
    public static final byte DIALOG_HELP = 1;
    public static final byte DIALOG_ABOUT = 2;
    public static final byte DIALOG_OVERWRITE_DATA = 3;

    // Menus
    public final static byte MENU_MAIN = 0;
    public final static byte MENU_NEW_OR_CONTINUE = 1;
    public final static byte MENU_OPTIONS = 2;
    public final static byte MENU_LANG = 3;
    public final static byte MENU_SOUND = 4;
    public final static byte MENU_HELP = 5;
    public final static byte MENU_HIGHSCORES = 6;
    public final static byte MENU_IN_GAME = 7;
    public final static byte MENU_SOUND_IN_GAME = 8;
    public final static byte MENU_LANG_INIT = 9;
    public final static byte MENU_SOUND_INIT = 10;

    public final static byte MENU_LAST_MENU_SECTION = MENU_SOUND_INIT;

    public static final byte APPSTATE_LOGOINTRO = 0;
    public static final byte APPSTATE_MENU = 1;
    public static final byte APPSTATE_PLAY = 2;
    public static final byte APPSTATE_SPLASH_MENU = 3;
    public static final byte APPSTATE_DIALOGSCREEN = 4;

    static final String[] AJO_WIN_LEVEL_CHARACTER = { "pantallafinalnivel10.xml", "pantallafinalnivel20.xml", "pantallafinalnivel30.xml" };

    public static final int BUBBLE_COLORS = 7;

    public static final int ALL_BUBLES_MISION_FRAME = 10;
    public static final int TIME_ATACK_MISION_FRAME = ALL_BUBLES_MISION_FRAME + 1;
    public static final int DEFAULT_MISION_FRAME = ALL_BUBLES_MISION_FRAME - 1;
    public static final int DEFAUTL_DISPLAY = 0;
    public static final int DESTROY_ALL_DISPLAY = 1;
    public static final int TIME_ATTACK_DISPLAY = 2;

    // Game and THread
    public static boolean painting = false;
    public static boolean running = false;
    public static boolean paint = false;

    // Frames
    static final int WAY_W = 18, WAY_HALF_W = 9, WAY_H = 18, WAY_HALF_H = 9, WAY_OFFSET = 2;
    static final int WAY_FRAMES = 5;
    static final int WAY_CHANGE_FRAME = 3;
    static final int DISPLAY_HEIGHT = 18;
    /**
     * Target length of one loop pass in milliseconds, and also the amount processTime advances per
     * pass.
     */
    public static final int GAP_PROCESS = 50;

    /**
     * Shared by every loader and by paintLoading. While loading is true, paintLoading divides by
     * loadingBarTotalSteps.
     */
    public static int loadingBarStep = 0;
    public static int loadingBarTotalSteps = 0;
    public static boolean loading = false;

    /**
     * Wall-clock time of the last music start. Resetting it to 0 lets the next playSound call
     * start music at once.
     */
    public static long timeInitSound = 0;
    public static final int TIME_TO_ENTER_PAUSE_STATE = 2000;
    public static final int TIME_GAME_MUSIC = 75000;
    public static final int TIME_MENU_MUSIC = 25000;

    static final int DISPLAY_Y = 3;

    static StringBuffer bkgName;

    // Management Assets
    // Images
    static Drawable img;
    public static Drawable winPlataform;
    public static Drawable[] bubbleImages = new Drawable[BUBBLE_COLORS];
    public static ZedAnimation winGameCharacter;
    private static ZedAnimation[] winLevelCharacter;
    public static ZedAnimation inGameCharacter;
    public static ZedAnimation bubblesItems;
    public static ZedAnimation wayCoints;
    public static ZedAnimation bombColors;
    public static ZedAnimation explosions;
    public static ZedAnimation display;
    public static ZedAnimation inMenuCharacter;
    public static ZedAnimation looseExplotion;
    public static ZedAnimation twister;

    // Screen positions
    public static int screen_center_x = GameEngine.screen_width >> 1;
    public static int screen_center_y = GameEngine.screen_height >> 1;

    /**
     * These static finals are fixed from GameEngine's size when the class initialises;
     * onSizeChanged does not change them.
     */
    static final int VIEWPORT_HEIGHT = GameEngine.screen_height;
    static final int VIEWPORT_WIDTH = GameEngine.screen_width;
    
    static final int HALF_VIEWPORT_WIDTH = VIEWPORT_WIDTH >> 1;
    static final int HALF_VIEWPORT_HEIGHT = VIEWPORT_HEIGHT >> 1;
    
    static final int QUARTER_VIEWPORT_HEIGHT = HALF_VIEWPORT_HEIGHT / 2;

    public GameThread thread;

    // SCREEN CENTER
    public static final int SCREEN_OFFSET_X = 0;
    public static final int SCREEN_OFFSET_Y = 0;

    static final int HALF_X_SCREEN = HALF_VIEWPORT_WIDTH + SCREEN_OFFSET_X;
    static final int HALF_Y_SCREEN = HALF_VIEWPORT_HEIGHT + SCREEN_OFFSET_Y;

    /**
     * On a 480 px high screen this is 480*10/208 - 4 = 19.
     */
    static final int NEXT_BUBBLE_Y = ((VIEWPORT_HEIGHT * 10) / 208) + SCREEN_OFFSET_Y + OFFSET_INITIAL_BUBBLE_Y;
    static final int WIN_TEXT_Y = ((VIEWPORT_HEIGHT * 119) / 208) + SCREEN_OFFSET_Y;

    public static final int MAX_TIME_ALLOWED_BETWEEN_FRAMES = 100;

    // LOADING TEXT
    public static String loadingTittle;
    public static String loadingMessage;

    public static int misionFrame;

    public static int menuMusic;
    public static int gameMusic;

    public static boolean gameResourcesLoaded = false;
    public static boolean menuMusicLoaded = false;
    public static boolean gameMusicLoaded = false;

    /**
     * Written by the loop and by UI-thread input handlers; no lock guards it.
     */
    public static byte appState = APPSTATE_LOGOINTRO;

    public static byte lastAppState = APPSTATE_LOGOINTRO;

    public static byte menuState = MENU_MAIN;

    public static byte lastMenuState = MENU_MAIN;

    public static byte dialogState = DIALOG_NONE;

    // Cheat
    public static int cheatState = 0;
    public static boolean cheatActivated = false;
    public static char[] cheat = { '9', '7', '1', '0', '3' };
    public static boolean cheatGodMode;

    static Random rand = new Random(System.currentTimeMillis());
    public static byte gameState = INGAME_INIT_GAME;
    public static byte lastGameState = INGAME_INIT_GAME;
    public static byte newGameState = INGAME_INIT_GAME;

    public static GameView instance;

    /**
     * processTime is the logical game clock (see run). lastTime is also written by getTime with
     * wall-clock time.
     */
    public static long processTime = 0, lastTime;
    private static boolean inMenu = false;

    private static boolean played;

    boolean shake = false;
    float delta = 0.0F;

    public boolean isInMenu() {
	return inMenu;
    }

    /**
     * Scale from accelerometer units to bubble velocity used by processSensor.
     */
    private static final double SENSOR_SPEED_H = 1500;
    private static final double SENSOR_SPEED_V = 1500;
    public static float sensorX, sensorY;

    /** Handle to the surface manager object we interact with */
    private SurfaceHolder mSurfaceHolder;

    /**
     * Resets the static state to the intro and records this view in instance, which run() uses,
     * before starting the loop.
     */
    public GameView(Context context) {
	super(context);
	gameState = INGAME_INIT_GAME;
	appState = APPSTATE_LOGOINTRO;
	instance = this;

	init(context);
    }

    /**
     * Registers this view for surface callbacks and starts the thread before any surface exists,
     * so the first passes run the intro logic while painting stays off. It also makes the view
     * focusable so key events reach onKeyDown and onKeyUp.
     */
    private void init(Context context) {
	setKeepScreenOn(true);
	// get Surfacehandler
	mSurfaceHolder = getHolder();

	// register callbacks for this viev
	mSurfaceHolder.addCallback(this);

	// create thread
	thread = new GameThread(mSurfaceHolder, context,
		new Handler() {
	    // Handler only needed when user messages must be send back
	    // to user interface
	}, this);

	thread.start(); // start game loop immediately

	setFocusable(true);
	setFocusableInTouchMode(true);
	requestFocus();
	setEnabled(true);
    }

    /**
     * Only records the canvas size in the thread; the layout itself is recomputed in
     * onSizeChanged.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	thread.setSurfaceSize(width, height );
    }

    private static boolean mHasSurface;

    /**
     * Enables painting through the thread's surface flag, then repeats the focus setup from init.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
	thread.surfaceCreated();
	setKeepScreenOn(true);
	// get Surfacehandler
	mSurfaceHolder = getHolder();

	// register callbacks for this viev
	mSurfaceHolder.addCallback(this);

	setFocusableInTouchMode(true);
	requestFocus();
	setEnabled(true);
	setId(1);
    }

    /**
     * Sets the same flag as surfaceCreated, so callers can turn frame painting off or on.
     */
    public void setCanvasIsPlayingAnimation(boolean value) {
	mHasSurface = value;
    }

    public boolean isMHasSurface() {
	return mHasSurface;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
	// shut the application down so the thread never touches the
	// destroyed surface
	boolean retry = true;
	while (retry) {
	    thread.closeApp();
	    retry = false;
	}
    }

    /**
     * Touches are always reported as handled, so the view keeps receiving the rest of each
     * gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
	processTouch(event);
	return true;
    }

    /**
     * In menus and dialogs, press and move highlight and release confirms, using screen
     * coordinates. In play only a release counts: it restarts from the first level on the win-game
     * screen, moves on after a won level, and otherwise goes to the engine.
     */
    private boolean processTouch( MotionEvent event) {
	if (appState == APPSTATE_MENU) {
	    if (event.getAction() == MotionEvent.ACTION_DOWN
		    || event.getAction() == MotionEvent.ACTION_MOVE) {
		if (menu != null) {
		    menu.processTouchPressed(event.getRawX(), event.getRawY());
		}
	    } else if (event.getAction() == MotionEvent.ACTION_UP) {
		if (menu != null) {
		    menu.processTouchReleased(event.getRawX(), event.getRawY());
		}
	    }
	} else if (appState == APPSTATE_DIALOGSCREEN) {
	    if (event.getAction() == MotionEvent.ACTION_DOWN
		    || event.getAction() == MotionEvent.ACTION_MOVE) {
		if (dialog != null) {
		    dialog.processTouchPressed(event.getRawX(), event.getRawY());
		}
	    } else if (event.getAction() == MotionEvent.ACTION_UP) {
		if (dialog != null) {
		    dialog.processTouchReleased(event.getRawX(), event.getRawY());
		}
	    }
	} else if (appState == APPSTATE_PLAY) {
	    if (event.getAction() == MotionEvent.ACTION_UP) {
		if(gameState == WIN_GAME_STATE){
		    GameEngine.level = -1;
		    GameEngine.nextLevel = true;
		    gameEngine.nextLevel();
		}else if(gameState == WIN_LEVEL_STATE){
		    GameEngine.nextLevel = true;
		    gameEngine.nextLevel();
		} else {
		gameEngine.processTouch();
		}
	    }
	}
	return true;
    }

    /**
     * Stores the latest accelerometer x and y for processSensor. The +3 shifts the neutral
     * vertical reading so that a resting device does not count as neutral tilt.
     */
    @Override
    public void onSensorChanged(int sensor, float[] values) {
	if (sensor == SensorManager.SENSOR_ACCELEROMETER) {
	    sensorX = values[SensorManager.DATA_X];
	    sensorY = values[SensorManager.DATA_Y] + 3;
	}
    }

    @Override
    public void onAccuracyChanged(int sensor, int accuracy) {
    }

    public GameThread getThread() {
	return thread;
    }

    /**
     * Combo and lose animations stick: while one is active, other requests are ignored until
     * characterAnimation is assigned directly, as resetCharacterPos does. A lose request remembers
     * the previous animation and stamps when the explosion started.
     */
    final static void changeCharacterAnimation(int anim) {

	if (anim == GameView.CHARACTER_ANIMATION_COMBO ) {
	    characterAnimation = anim;
	    if( onlyOne ){
		characterInitAnimationTime = processTime;
		onlyOne = false;
	    }
	} else if (anim == GameView.CHARACTER_ANIMATION_LOSE) {
	    characterBeforeExplode = characterAnimation;
	    characterAnimation = anim;
	    looseExplotionAnimationTime = processTime;

	} else if (characterAnimation != GameView.CHARACTER_ANIMATION_COMBO && characterAnimation != GameView.CHARACTER_ANIMATION_LOSE ) {
	    characterAnimation = anim;
	    characterInitAnimationTime = processTime;
	}

    }

    public void onResume() {
	thread.onResume();
    }

    public void onPause() {
	thread.onPause();
    }

    /**
     * Runs on the UI thread with the real size. GameEngine's size statics are set first because
     * every value below is derived from them.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	super.onSizeChanged(w, h, oldw, oldh);
	GameEngine.screen_height = h;
	GameEngine.screen_width = w;

	// recompute the layout that depends on the screen size
	thread.buttons_area_width = GameEngine.screen_width;
	thread.buttons_area_x = 0;
	thread.buttons_area_y = GameEngine.screen_height - GameThread.BUTTONS_AREA_HEIGHT;
	thread.buttons_y = thread.buttons_area_y + GameThread.BUTTONS_AREA_HEIGHT / 2;
	thread.buttons_left_x = thread.buttons_area_x + GameThread.BUTTONS_AREA_PADDING;
	thread.buttons_right_x = GameEngine.screen_width - GameThread.BUTTONS_AREA_PADDING;
	thread.loadingbar_base_width = GameEngine.screen_width - 8;
	thread.loadingbar_base_y = GameEngine.screen_height - GameThread.LOADINGBAR_BASE_HEIGHT - 2;
	thread.loadingbar_innerbar_y = thread.loadingbar_base_y + 1;
	thread.loadingbar_innerbar_width = thread.loadingbar_base_width - 2;
	thread.init_x_win_game = -(GameEngine.screen_width >> 1);
	thread.init_y_win_game = -(GameEngine.screen_height >> 1);
	thread.final_x_win_game = GameEngine.screen_width + GameEngine.screen_width;
	thread.final_y_win_game = GameEngine.screen_height + GameEngine.screen_height;
	thread.win_game_separator = GameEngine.screen_height / 8;
	screen_center_x = GameEngine.screen_width >> 1;
	screen_center_y = GameEngine.screen_height >> 1;
	thread.menu_x = screen_center_x;
	thread.main_menu_x = screen_center_x - (GameEngine.screen_width >> 2) - (GameEngine.screen_width >> 3)
		- (GameEngine.screen_width >> 5);
    }

    /**
     * Plays a single track: everything is stopped first, then the sound starts. The sound restarts
     * only when sound is enabled and more than timeToRestartSound ms have passed since the last
     * start; for example, menu music is not retriggered until 25 s after it began.
     */
    public void playSound(int soundId, int timeToRestartSound) {
	// restart the music only once the previous play has had time to finish
	if (BubbleBoom.enableSound && System.currentTimeMillis() - timeInitSound > timeToRestartSound) {
	    PWSoundbox4.get().stopAll();
	    PWSoundbox4.get().play((byte) soundId);
	    timeInitSound = System.currentTimeMillis();
	}
    }

    /**
     * Stops all sound and then stops the game thread.
     */
    public void finish() {
	PWSoundbox4.get().stopAll();
	thread.stop();
    }

}

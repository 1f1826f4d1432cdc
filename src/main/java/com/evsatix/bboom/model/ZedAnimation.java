package com.evsatix.bboom.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.evsatix.bboom.GameEngine;
import com.evsatix.bboom.tools.AnimationHandler;
import com.evsatix.bboom.tools.Tools;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** 
 *  This class manages the loading and drawing of animations.
 * The constructor loads and processes the parsed project. Each
 * project groups animations (for example, 'jump', 'walking', etc). Each animation may have several
 * frames, with each frame referencing one or several sprites.
 * drawAnimation can be used to draw on the canvas the nth animation at the given position.
 */
public class ZedAnimation {

	public static final byte TRANSFORM_NONE = 0;

	public static final byte TRANSFORM_FLIP_HORIZONTAL = 1;

	
	private byte reserved;

	/** Image format version.*/
	private int imageFormatVersion;

	/** Binary format version.*/
	private int binaryFormatVersion;

	/** Editor version.*/
	private byte editorVersion;

	/** Screen width used by the project*/
	private int screenWidth;

	/** Screen height used by the project*/
	private int screenHeight;

	/** Number of animations*/
	private int numAnimations;

	/** Number of frames*/
	private int numFrames;
	
	// Buffer sizes for animations management
	
	/** Array storing lengths of all animations*/
	public int[] animationLengths;

	/**
	 * Array storing lengths of all frames.
	 * The first index represents the animations,
	 * the second index each of the frames that form the animation.
	 */
	public int[][] frameLengths;

	private int fileReference;
	
	private long time0;

	/** Sprite bitmaps*/
	public Bitmap[] sprites;

	/** Flag which indicates if the animation is running*/
	public boolean running;
	public boolean animFinished;
	public int framePainted;
	private boolean clipActivated;
	private long deltaPause;

	public boolean propietaryArrayCopy = false;
	public long tArrayCopy;

	Matrix transMtx = new Matrix();
	
	
	public static final int HCENTER = 1;

	public static final int VCENTER = 2;

	public static final int LEFT = 4;

	public static final int RIGHT = 8;

	public static final int TOP = 16;

	public static final int BOTTOM = 32;

	public static final int BASELINE = 64;
	private Drawable[] images;
	private ArrayList<ArrayList> animations;
	private ArrayList<AnimationHandler.Frame> frames;
	private AnimationHandler xmlInputHandler;
	private Context context;

	/**
	 * Instantiates a ZED animation providing an already parsed project
	 * @param xmlInputHandler
	 *            has all the data from a project
	 * @param context
	 *            context of the application
	 * @param url
	 * 			  xml resource name
	 */
	public ZedAnimation(AnimationHandler xmlInputHandler, Context context,
			String url) {
		this.context = context;
		try {
			this.xmlInputHandler = xmlInputHandler;
			this.animations = xmlInputHandler.getAnimationsArray();
			this.frames = xmlInputHandler.getFramesArray();
			// The sprites are drawables with consecutive ids starting at this reference, so sprite
			// i is resource fileReference + i.
			this.fileReference = Tools.getResourceReference(url);
			loadPlainProject();
			int spriteCount = xmlInputHandler.spriteCount;
			// A count of zero means the project declared no sprites element; the drawables are
			// then counted by probing ids until getDrawable throws.
			if (spriteCount == 0){
				// Count consecutive drawables until one fails to load
				boolean sprite;
				do {
					try {
						context.getResources().getDrawable(fileReference + spriteCount);
						spriteCount++;
						sprite = true;
					} catch (Exception e) {
						sprite = false;
					}
				} while (sprite);
			}
			images = new Drawable[spriteCount];
			for (int i = 0; i < spriteCount; i++)
				images[i] = ImageLibrary.loadImage(fileReference + i);
		} catch (Exception e) {
			Log.e("msg", "zedAnimation" + e.getMessage());
		}
	}

	/**
	 * Instantiates a ZED animation
	 * @param resource
	 * 			  xml resource name
	 * @param context
	 *            context of the application
	 */
	public ZedAnimation(String resource, Context context) {
		this.context = context;
		try {
			InputStream is = this.getClass().getResourceAsStream(resource);

			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			xmlInputHandler = new AnimationHandler();
			xr.setContentHandler(xmlInputHandler);
			xr.parse(new InputSource(is));
			is.close();
			this.animations = xmlInputHandler.getAnimationsArray();
			this.frames = xmlInputHandler.getFramesArray();
			this.fileReference = Tools.getResourceReference(resource);
			loadPlainProject();
			int spriteCount = xmlInputHandler.spriteCount;
			// Same fallback as in the other constructor: probe consecutive drawable ids until one
			// fails.
			if (spriteCount == 0){
				// Count consecutive drawables until one fails to load
				boolean sprite;
				do {
					try {
						context.getResources().getDrawable(fileReference + spriteCount);
						spriteCount++;
						sprite = true;
					} catch (Exception e) {
						sprite = false;
					}
				} while (sprite);
			}
			images = new Drawable[spriteCount];
			for (int i = 0; i < spriteCount; i++) {
				images[i] = ImageLibrary.loadImage(fileReference + i);
			}
		} catch (Exception e) {
			Log.e("msg", "zedAnimation" + e.getMessage());
		}
	}

	/**
	 * Processes the parsed project and fills the animation and frame
	 * length tables
	 */
	private void loadPlainProject() {
		numAnimations = animations.size();
		numFrames = frames.size();
		frameLengths = new int[numAnimations][];
		// animations
		animationLengths = new int[animations.size()];
		for ( int i = 0; i < animations.size(); i++ ){
			animationLengths[i]=0;
			frameLengths[i]=new int[animations.get(i).size()];
			for ( int j = 0; j < frameLengths[i].length; j++ ){
				FrameDataSet fds = (FrameDataSet) animations.get(i).get(j);
					animationLengths[i]+= fds.getExtractedFrameTempo();
					frameLengths[i][j] = fds.getExtractedFrameTempo();
			}
		}
		
		System.gc();
	}
	/**
	 * Draws the frame of the given animation that matches the elapsed time. Returns -1 once a
	 * non-looping animation has finished, otherwise the position of the painted frame within the
	 * animation.
	 */
	public final int drawAnimation(Canvas canvas, Paint paint, int animationIdx, long time, int x, int y,
			boolean loop, byte globalTransformation) {

		// The first call after a stop records the start time, which setPaused uses as its base.
		if (!running) {
			running = true;
			time0 = System.currentTimeMillis();
		}


		int frp = getFramePos(animationIdx, time, loop);
		drawFrame(canvas, paint, ((FrameDataSet) animations.get(animationIdx).get(frp)).getExtractedFrameIdx(), x, y,
				globalTransformation);

		// animationIsOver reruns getFramePos without looping, which overwrites animFinished and
		// framePainted; a looping animation therefore returns the position frp it painted.
		if (animationIsOver(animationIdx, time) && (!loop)) {
			running = false;
		}

		return (animFinished && !loop)?-1:frp;
	}


	/**
	 * Pausing records the elapsed time; resuming moves time0 forward by the same amount so the
	 * elapsed time carries on from where it stopped.
	 */
	public void setPaused(boolean paused) {
		if (paused)
			deltaPause = System.currentTimeMillis() - time0;
		if (!paused)
			time0 = System.currentTimeMillis() - deltaPause;

	}

	/**
	 * Side effect: sets animFinished and framePainted, which drawAnimation and animationIsOver
	 * read afterwards.
	 */
	final int getFramePos(int animId, long time, boolean loop) {
		
		int arrFrPos = 0;
		int i = 0;

		animFinished = false;
		// Times are in milliseconds while frame tempos are in tenths of that scale: 1250 ms
		// becomes 125 units.
		time = (time / 10);

		// The animation loops
		if (loop) {
			// Looping wraps the time into one cycle; e.g. with a total length of 30 units, a time
			// of 74 units becomes 14. An animation of total length zero throws ArithmeticException
			// here.
			time %= animationLengths[animId];
		}
		else {
			// The animation should end
			if ((time) > animationLengths[animId]) {
				time = animationLengths[animId];
				animFinished = true;
			}
		}

		// Get the nth frame of the animation
		long tAcum = 0;
		// Walks the frame lengths until the running sum reaches the time; a frame is only skipped
		// once its end lies strictly before the time. With lengths {10, 20, 15} and time 25: the
		// sums are 10 (skip), 30 (stop), so the result is 1. A time of 0 returns frame 0.
		for (i = 0; tAcum < time; i++) {
			tAcum += frameLengths[animId][i];
			if (tAcum < time) {
				arrFrPos++;
			}
		}

		framePainted = arrFrPos;
		return arrFrPos;
	}

	/**
	 * frameId indexes the frames list. minX is computed but only the sprite offsets are applied.
	 */
	public final void drawFrame(Canvas canvas, Paint paint, int frameId, int x,
			int y, byte globalTransformation) {

		// Minimum negative x offset of the frame's sprites
		int minX = 0;

		
		for (AnimationHandler.Sprite spriteMin : frames.get(frameId).sprites) {
			if ( spriteMin.x<0 && spriteMin.x < minX )
				minX = spriteMin.x;
		}
				
		for (AnimationHandler.Sprite sprite : frames.get(frameId).sprites) {
			// Flipping scales by -1 and then shifts by the screen width, mirroring the whole
			// canvas around its centre; the x passed in is mirrored too, so that the sprite lands
			// where it would have before the flip.
			if (globalTransformation == TRANSFORM_FLIP_HORIZONTAL) {
				transMtx.reset();
				transMtx.preScale(-1, 1);
				transMtx.postTranslate(GameEngine.screen_width, 0);
				drawSprite(canvas, paint, sprite.id, GameEngine.screen_width - x+ sprite.x,
								y + sprite.y, TRANSFORM_FLIP_HORIZONTAL, transMtx);
			} else {
				drawSprite(canvas, paint, sprite.id, x + sprite.x,
						y + sprite.y, globalTransformation);
			}

		}
	}

	public void drawSprite(Canvas canvas, Paint paint, int spriteId, int x,
			int y, byte globalTransformation, Matrix transMtx) {

		images[spriteId].setBounds(x, y, x
				+ images[spriteId].getIntrinsicWidth(), y
				+ images[spriteId].getIntrinsicHeight());

			if (globalTransformation == TRANSFORM_FLIP_HORIZONTAL) {
				// The matrix has to be undone after each sprite, or it would add up on the
				// following draws.
				canvas.save(Canvas.MATRIX_SAVE_FLAG);
				canvas.concat(transMtx);
				images[spriteId].draw(canvas);
				canvas.restore();
			} else {
				images[spriteId].draw(canvas);
			}
	}
	public void drawSprite(Canvas canvas, Paint paint, int spriteId, int x,
			int y, byte globalTransformation) {

		images[spriteId].setBounds(x, y, x
				+ images[spriteId].getIntrinsicWidth(), y
				+ images[spriteId].getIntrinsicHeight());
		
			images[spriteId].draw(canvas);
	}
	public final boolean animationIsOver(int animation, long time) {
		getFramePos(animation, time, false);
		return animFinished;
	}

	/**
	 * Width of the frame's bounding box across all its sprites. A frame with no sprites gives
	 * MIN_VALUE - MAX_VALUE, which overflows to 1.
	 */
	public int getFrameWidth(int frameId) {

		int minx = Integer.MAX_VALUE;
		int maxx = Integer.MIN_VALUE;

		AnimationHandler.Frame frame = frames.get(frameId);

		Iterator<AnimationHandler.Sprite> itSprites = frame.sprites.iterator();
		while (itSprites.hasNext()) {

			AnimationHandler.Sprite sprite = itSprites.next();
			int despX = sprite.x;
			int w = images[sprite.id].getIntrinsicWidth();

			minx = Math.min(minx, despX);
			maxx = Math.max(maxx, despX + w);
		}

		return maxx - minx;
	}

	/**
	 * Height of the frame's bounding box across all its sprites; with no sprites it overflows to
	 * 1, as in getFrameWidth.
	 */
	public int getFrameHeight(int frameId) {

		int miny = Integer.MAX_VALUE;
		int maxy = Integer.MIN_VALUE;

		AnimationHandler.Frame frame = frames.get(frameId);
		Iterator<AnimationHandler.Sprite> itSprites = frame.sprites.iterator();
		while (itSprites.hasNext()) {

			AnimationHandler.Sprite sprite = itSprites.next();

			int despY = sprite.y;
			int h = images[sprite.id].getIntrinsicHeight();

			miny = Math.min(miny, despY);
			maxy = Math.max(maxy, despY + h);
		}

		return maxy - miny;
	}


	public final int getSpriteH(int spriteId) {
		return images[spriteId].getIntrinsicHeight();
	}

	public final int getSpriteW(int spriteId) {
		return images[spriteId].getIntrinsicWidth();

	}
}

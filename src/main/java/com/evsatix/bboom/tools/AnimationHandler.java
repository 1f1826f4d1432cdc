/*
 * SAX content handler that turns a project XML into the data an animation player needs: a list of
 * frames (each a list of sprites with x/y offsets), a list of animations (each a list of
 * FrameDataSet entries pointing at a frame with a tempo), a character-to-sprite font table with
 * spacing metrics, and a sprite count. Boolean flags record which element is open, because "f" is
 * read as a frame inside "frames" and as a glyph inside "fonts". The "frames" element must come
 * before any "a" element, since each "a" looks up its frame in the list built so far.
 */
package com.evsatix.bboom.tools;

import com.evsatix.bboom.model.FrameDataSet;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.commons.lang.StringEscapeUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AnimationHandler extends DefaultHandler {
	/**
	 * Open-element flags; in_frames and in_fonts decide how "f" is read, and in_x/in_y decide
	 * whether characters() keeps text.
	 */
	private boolean in_project=false;
	private boolean in_animations=false;
	private boolean in_animation=false;
	private boolean in_frames = false;
	private boolean in_frame=false;
	private boolean in_s=false;
	private boolean in_x=false;
	private boolean in_y=false;
	private boolean in_fonts=false;
	private boolean in_font=false;
	
	/**
	 * One inner list per "animation" element, holding its FrameDataSet entries in document order.
	 */
	private ArrayList<ArrayList> animations;
	private ArrayList<FrameDataSet> animation;
	private ArrayList<Frame> frames;
	private Frame frame;
	private Sprite sprite;
	private Hashtable<Character, Short> fonts;
	private Font font;
	/** Text of the x or y element being read; a parser may hand it over in several pieces. */
	private StringBuilder text = new StringBuilder();
	FrameDataSet frameDataSet;
	private Frame currentFrame;
	/**
	 * Stays 0 unless a "sprites" element supplies a count.
	 */
	public int spriteCount;
	public int fontHeight;
	public int lineSpace;
	public int charSpacing;
	public int spaceSize;
	public class Frame{
		public int id;
		public ArrayList<Sprite> sprites;
	}
	public class Sprite{
		public int id;
		public int x;
		public int y;

	}
	
	public class Font{
		public char c;
		public short id;
	}
	
	public ArrayList<ArrayList> getAnimationsArray(){
		return this.animations;
	}
	
	public ArrayList<Frame> getFramesArray(){
		return this.frames;
	}
	
	public Hashtable<Character,Short> getFontsArray(){
		return this.fonts;
	}
	
	@Override
	public void startDocument() throws SAXException{
		// Gives getAnimationsArray a non-null list even without an "animations" element; frames
		// and fonts stay null until their elements appear.
		this.animations = new ArrayList<ArrayList>();
	}
	
	@Override
	public void endDocument() throws SAXException{
	}
	
	@Override
	public void startElement(String namespaceURI,String localName,String qName,Attributes atts)
		throws SAXException{
		if(localName.equals("project")){
			this.in_project=true;
		}else if (localName.equals("frames")){
			this.in_frames=true;
			// The count only presizes the list; a missing attribute makes Integer.parseInt throw.
			String att = atts.getValue("count");
			int i=Integer.parseInt(att);
			this.frames = new ArrayList<Frame>(i);
		}else if (localName.equals("f")){
			// An "f" outside both "frames" and "fonts" is ignored here.
			if (this.in_frames){
				this.in_frame=true;
				this.frame=new Frame();
				String att = atts.getValue("idx");
				int j = Integer.parseInt(att);
				this.frame.id=j;
				att = atts.getValue("c");
				j = Integer.parseInt(att);
				this.frame.sprites = new ArrayList<Sprite>(j);
			}else if (this.in_fonts){
				this.in_fonts=true;
				this.font=new Font();
				String att = atts.getValue("c");
				// Entities are unescaped before taking the first character, so c="&amp;" maps the
				// '&' glyph.
				String unesc = StringEscapeUtils.unescapeXml(att);
				this.font.c=unesc.charAt(0);
				att = atts.getValue("i");
				int j = Integer.parseInt(att);
				font.id=(short) j;
			}
		}else if (localName.equals("s")){
			this.in_s=true;
			this.sprite = new Sprite();
			String att = atts.getValue("i");
			int j = Integer.parseInt(att);
			this.sprite.id=j;
		}else if (localName.equals("x")){
			// The coordinate arrives through characters() and is parsed when the element ends.
			this.in_x=true;
		}else if (localName.equals("y")){
			this.in_y=true;
		}else if (localName.equals("animations")){
			this.in_animations=true;
			String att = atts.getValue("count");
			int j = Integer.parseInt(att);
			this.animations = new ArrayList<ArrayList>(j);
		}else if (localName.equals("animation")){
			String att = atts.getValue("c");
			int j = Integer.parseInt(att);
			animation = new ArrayList<FrameDataSet>(j);
			this.in_animation=true;
		}else if (localName.equals("a")){
			frameDataSet = new FrameDataSet();

			String att = atts.getValue("i");
			int j = Integer.parseInt(att);

			frameDataSet.setExtractedFrameID(j);

			// j is a position in the frames list, which must already hold it; the entry keeps both
			// j and that frame's own idx, e.g. i="2" on a frame with idx="7" stores ID 2 and Idx
			// 7.
			Frame referencedFrame = this.frames.get(j);

			frameDataSet.setExtractedFrameIdx(referencedFrame.id);

			att = atts.getValue("t");
			j = Integer.parseInt(att);
			frameDataSet.setExtractedFrameTempo(j);
		}else if (localName.equals("fonts")){
			this.in_fonts=true;
			String att = atts.getValue("c");
			int j = Integer.parseInt(att);
			fonts = new Hashtable<Character,Short>(j);
			// The h, ls, cs and ss attributes are all required; a missing one makes parseInt
			// throw.
			fontHeight=Integer.parseInt(atts.getValue("h"));
			lineSpace = Integer.parseInt(atts.getValue("ls"));
			charSpacing = Integer.parseInt(atts.getValue("cs"));
			spaceSize = Integer.parseInt(atts.getValue("ss"));
        }
        else if (localName.equals("sprites")) {
            String str_spriteCount = atts.getValue("count");
            spriteCount = Integer.parseInt(str_spriteCount);
        }
	}
	
	@Override
	public void endElement(String namespaceURI,String localName,String qName) throws SAXException{
		if(localName.equals("project")){
			this.in_project=false;
		}else if (localName.equals("frames")){
			this.in_frames=false;
		}else if (localName.equals("f")){
			if (in_frames){
				in_frame=false;
				// Frames are appended in document order, so list position, not the idx attribute,
				// is what "a" elements refer to.
				this.frames.add(this.frame);
			}else if (this.in_fonts){
				this.in_font=false;
				this.fonts.put(this.font.c, this.font.id);
			}
		}else if (localName.equals("fonts")){
			this.in_fonts=false;
		}else if (localName.equals("s")){
			this.in_s=false;
			// The sprite is attached to the most recently started frame.
			this.frame.sprites.add(this.sprite);
		}else if (localName.equals("x")){
			this.in_x=false;
			// The buffer must hold a bare integer; it is cleared so the next coordinate starts
			// empty.
			this.sprite.x=Integer.parseInt(text.toString());
			text.setLength(0);
		}else if (localName.equals("y")){
			this.in_y=false;
			this.sprite.y=Integer.parseInt(text.toString());
			text.setLength(0);
		}else if(localName.equals("a")){
			this.in_animation=false;
			this.animation.add(frameDataSet);
		}else if(localName.equals("animation")){
			this.in_animation=false;
			this.animations.add(this.animation);
		}else if(localName.equals("animations")){
			this.in_animations=false;
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length){
		// A parser may split one text node over several calls, so pieces are appended rather than
		// replacing.
		if(this.in_x || this.in_y){
			text.append(ch,start,length);
		}
	}
}

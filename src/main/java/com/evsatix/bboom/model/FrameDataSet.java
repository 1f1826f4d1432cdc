/*
 * Holds three frame values, an ID, a tempo and an index, each starting at zero, with a getter and
 * setter for each and a text dump of all three.
 */
package com.evsatix.bboom.model;

public class FrameDataSet {
	private int extractedFrameID = 0;
	private int extractedFrameTempo = 0;
	private int extractedFrameIdx  = 0;
	public FrameDataSet() {
	
	}
		
	public String toString ( )
	{
		// Prints one name = value pair per line, joined by newlines, with no trailing newline.
		return "extractedFrameID = " 	+ extractedFrameID		+ "\n" +
			   "extractedFrameTempo = " + extractedFrameTempo	+ "\n" +
			   "extractedFrameIdx = " + extractedFrameIdx;
	}

	public int getExtractedFrameID() {
		return extractedFrameID;
	}

	public void setExtractedFrameID(int extractedFrameID) {
		this.extractedFrameID = extractedFrameID;
	}

	public int getExtractedFrameTempo() {
		return extractedFrameTempo;
	}

	public void setExtractedFrameTempo(int extractedFrameTempo) {
		this.extractedFrameTempo = extractedFrameTempo;
	}

	public int getExtractedFrameIdx() {
		return extractedFrameIdx;
	}

	public void setExtractedFrameIdx(int extractedFrameIdx) {
		this.extractedFrameIdx = extractedFrameIdx;
	}
}

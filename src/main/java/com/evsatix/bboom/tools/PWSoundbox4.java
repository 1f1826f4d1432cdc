package com.evsatix.bboom.tools;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Singleton that holds up to MAX_ELEMENTS MediaPlayers, indexed by the order in which they were
 * loaded.
 */
public class PWSoundbox4 {
	private static PWSoundbox4 instance;
	private String mediaTypesSupported[];
	private boolean supported[] = new boolean[4];
	private static byte actualSoundIndex;
	private static byte lastSoundIndex;
	private boolean musicActive; // This flag indicates whether Music is activated
	private float volume; // This value controls the music volume
	private static MediaPlayer players[]; // This is the array of soundplayers
	public static long lastTimePlayWasDone;
	public static final byte _MAX_VOLUMEN_=100;
	public static final byte _MIN_VOLUMEN_=0;
	public static final byte _DEFAULT_VOLUME_=90;
	public static final int NO_SOUND=-1;
	public static final int MAX_ELEMENTS=12;
	private PWSoundbox4()
	{
		players=new MediaPlayer[MAX_ELEMENTS]; // Max 12 sounds (very often one of them will be null)
		actualSoundIndex=NO_SOUND;
		lastSoundIndex=NO_SOUND;
		lastTimePlayWasDone = -1;
		musicActive = true;

		volume = _DEFAULT_VOLUME_;
	}
	
	public static PWSoundbox4 get()
	{
		if (instance==null)
		{
			instance = new PWSoundbox4(); // Singleton pattern
		}
		return instance;
	}
	private final boolean contentTypeSupported(String cType)
	{
		boolean found=false;
		int nTypes=mediaTypesSupported.length;
		for ( int i=0; i<nTypes; i++ )
		{
			if (cType.equals(mediaTypesSupported[i]))
			{
				found=true;
				break;
			}
		}
		return found;
	}
	
	/**
	 * Loads a sound file into the sound engine, to be used later. The sounds MUST be loaded in ascending order!
	 * @param soundResourceId Sound resource descriptor
	 * @return The sound "id" reference that can be later provided a play command, or NO_SOUND if an error happened.
	 */
	public final byte loadSound(Context context, int soundResourceId)
	{
		byte value = NO_SOUND;
		MediaPlayer p = MediaPlayer.create(context, soundResourceId);
		if  (p!= null) {
			// Once the table is full, every further load returns NO_SOUND and its player is released.
			if  (lastSoundIndex<MAX_ELEMENTS-1)
			{
				players[++lastSoundIndex]=p;
				value = lastSoundIndex;
			} else {
				p.release();
			}
		}
		return value;
	}
	
	/**
	 * Plays sound. The method will do nothing is the music is set to OFF.
	 * @param playerId Id returned by the loading process.
	 */
	public final void play ( byte playerId )
	{
		
		if( musicActive ){
				actualSoundIndex=playerId;
				// playerId must be a valid index; an empty slot is ignored by playSound.
				playSound(PWSoundbox4.players[playerId]);
		}

	}
	
	private final void playSound(MediaPlayer p) {
		if(p!=null) {
			// stop followed by prepare brings a player that has already played back into a state
			// where it can start again.
			try {
				p.stop(); 
				p.prepare(); 
			} catch (Exception e){
				e.printStackTrace();
			}
			
			p.seekTo(0);
			p.start();
			lastTimePlayWasDone=System.currentTimeMillis();
		}
	}
	
	public int getActualPlayingSound(){
		// Resets the index once the player has finished on its own or its slot is empty, so callers
		// see NO_SOUND.
		if (actualSoundIndex != NO_SOUND && (players[actualSoundIndex] == null || !players[actualSoundIndex].isPlaying())) {
			actualSoundIndex = NO_SOUND;
		}
		return actualSoundIndex;
	}
	
	/**
	 * Stops all playing sounds
	 */
	public void stopAll()
	{		
		for ( byte i=0; i<MAX_ELEMENTS; i++ )
		{
			stop(i);
			
		}
	}
	
	public void stop(byte aSoundId) {
		if(aSoundId >=0 && aSoundId < MAX_ELEMENTS && players[aSoundId] != null){
			while(players[aSoundId].isPlaying()){
				players[aSoundId].stop();
			}
			actualSoundIndex = NO_SOUND; //once the player is stopped, even if the sound is re-played, its allright to set actualSoundIndex to NO_SOUND
		}
	}

	/**
	 * Unloads all sounds.
	 */
	public void unloadAll()
	{
		// Walks up to lastSoundIndex inclusive; each released player's slot is emptied.
		for ( int i=0; i<=lastSoundIndex; i++ )
		{
			unload(i);
		}
		
		lastSoundIndex=NO_SOUND;
	}
	
	private void unload (int aSoundId)
	{
		if(players[aSoundId] != null){
			players[aSoundId].release();
			players[aSoundId] = null;
		}
	}
	

	public final void setNewVolumenLevel ( float newVolumenLevel )
	{
		volume = newVolumenLevel;
		for ( int i=0; i<MAX_ELEMENTS; i++ )
		{
			if (players[i] != null) {
				players[i].setVolume(newVolumenLevel, newVolumenLevel);
			}
		}
	}
	public final float getCurrentVolumenLevel ( )
	{
		
		return volume;
	}
	
}

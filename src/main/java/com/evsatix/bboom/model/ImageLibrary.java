/*
 * Caches drawables loaded from Android resources in a table of 256 slots, keeping each drawable
 * and its resource id at the same index. initializeLibrary must run first to set the context.
 */
package com.evsatix.bboom.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public abstract class ImageLibrary {
	public static final int	MAX_IMAGES	= 256;

	/** --- Table of loaded images --- */
	public static Drawable[]			images		= new Drawable[MAX_IMAGES];

	/** --- Image Id --- */
	public static int[]				values		= new int[MAX_IMAGES];

	/** --- Context --- */
	public static Context				context			= null;
	private static Resources			res				= null;
	
	public static void initializeLibrary ( Context _context )
	{
		context	= _context;
		res		= context.getResources ( );
	}
	
	public static Drawable loadImage ( int value )
	{
		Drawable imageToReturn 	= null;
		int aux 				= -1;
		
		// The search stops at the first matching id and notes the first empty slot for a new
		// entry.
		for(int i = 0; i < values.length && imageToReturn == null; i++)
		{
			if(values[i] == value)
				imageToReturn = images[i];
			if(aux == -1 && images[i] == null)
				aux = i;
		}
		if(imageToReturn == null)
		{
			try
			{
				// On a miss the drawable is loaded; if no slot was free, aux stays -1, the store
				// throws and is caught, and the drawable is returned uncached.
				imageToReturn = context.getResources().getDrawable(value);
				images[aux]		= imageToReturn;
				values[aux]		= value;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return imageToReturn;
	}
	
	public static void freeImage ( Drawable image )
	{
		for(int i = 0; i < images.length; i++)
		{
			if(images[i] == image)
			{
				// Clears every slot holding this drawable and resets its id to 0.
				images[i] = null;
				values[i] = 0;
			}
		}
	}

	public static void freeAll ( )
	{
		for(int i = 0; i < images.length; i++)
		{
			images[i] = null;
			values[i] = 0;
		}
	}
}

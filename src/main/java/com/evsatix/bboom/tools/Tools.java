/*
 * Maps a resource name to the drawable ID of the first image in its sprite sequence by checking
 * for known substrings, returning -1 when none matches. Callers add an offset to the result to
 * reach later images, so the sequence must sit at consecutive IDs.
 */
package com.evsatix.bboom.tools;

import com.evsatix.bboom.R;

public class Tools {
	public static int getResourceReference(String resource){
		int fileReference = -1;
		// Tests run top to bottom and the first hit wins, so a name containing both "font" and
		// "ib" resolves to the font sequence, and "pantallafinalnivel100" matches the
		// "pantallafinalnivel10" entry.
		if(resource.indexOf("bym")>=0){
			fileReference = R.drawable.bym0000;
		}else if(resource.indexOf("rata")>=0){
			fileReference = R.drawable.rata0000;
		}else if(resource.indexOf("font")>=0){
			fileReference = R.drawable.font0000;
		}else if(resource.indexOf("ib")>=0){
			fileReference = R.drawable.ib0000;
		}else if(resource.indexOf("itemycamino")>=0){
			fileReference = R.drawable.itemycamino0000;
		}else if(resource.indexOf("dedos_ojos")>=0){
			fileReference = R.drawable.dedos_ojos0000;
		}else if(resource.indexOf("explosionburbuja")>=0){
			fileReference = R.drawable.explosionburbuja0000;
		}else if(resource.indexOf("display")>=0){
			fileReference = R.drawable.display0000;
		}else if (resource.indexOf("pantallafinaljuego")>=0){
			fileReference = R.drawable.pantallafinaljuego0000;
		}else if (resource.indexOf("pantallafinalnivel10")>= 0){
			fileReference = R.drawable.pantallafinalnivel100000;
		}else if (resource.indexOf("pantallafinalnivel20")>=0){
			fileReference = R.drawable.pantallafinalnivel200000;
		}else if(resource.indexOf("pantallafinalnivel30")>=0){
			fileReference = R.drawable.pantallafinalnivel300000;
		}else if(resource.indexOf("bg1")>=0){
			fileReference = R.drawable.bg1;
		}else if(resource.indexOf("bg2")>=0){
			fileReference = R.drawable.bg2;
		}else if(resource.indexOf("bg3")>=0){
			fileReference = R.drawable.bg3;
		}else if(resource.indexOf("bg4")>=0){
			fileReference = R.drawable.bg4;
		}else if(resource.indexOf("bg5")>=0){
			fileReference = R.drawable.bg5;
		}
		return fileReference;
	}
}

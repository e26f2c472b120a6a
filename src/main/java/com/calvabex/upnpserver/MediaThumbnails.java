package com.calvabex.upnpserver;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.provider.MediaStore;

/**
 * This class provides static methods to get thumbnails for the given media
 * item.
 * 
 */
public final class MediaThumbnails {

	/**
	 * Method to get the thumbnail for an image or a video. 
	 * 
	 * @param resolver
	 * @param id
	 * @param kind
	 * @param image
	 * @return
	 */
	public static Bitmap getThumbnail(final ContentResolver resolver,final long id,
			final int kind,final boolean image) {

	    Bitmap thumbnail = null;
	    // A true flag reads from the image thumbnail table, otherwise from the video table. The id
	    // must belong to that same table.
	    if(image) {
	    	thumbnail =  MediaStore.Images.Thumbnails.getThumbnail(resolver, id, kind, null);
	    } else {
	    	thumbnail = MediaStore.Video.Thumbnails.getThumbnail(resolver, id, kind, null);
	    }
		return thumbnail;
	}
}

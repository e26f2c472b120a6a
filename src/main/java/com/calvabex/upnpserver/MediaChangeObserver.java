/*
 * Watches the media provider's video, audio and image tables on both external and internal storage
 * and forwards every change to a MediaListener as a bare notification. The constructor builds six
 * ContentObserver instances, all tied to the given Handler, and registers them at once, so changes
 * can start arriving before the constructor returns. Each observer reports its own fixed type code
 * from 2 to 7 with a null payload; these codes fall in the 0 to 8 range that ServerConnector also
 * hands to onNotified. unregisterObservers, given a resolver, stops delivery and drops the
 * listener.
 */
package com.calvabex.upnpserver;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.MediaStore;

public final class MediaChangeObserver {

	  // worker thread listener.
	  private MediaListener listener = null;
	  
	  // Media observer declarations.
	  private ContentObserver videoExternalObserver = null;
	  /**
	   * The observers are kept as fields so unregisterObservers can remove exactly the instances
	   * that were registered here.
	   */
	  private ContentObserver videoInternalObserver = null;
	  private ContentObserver audioExternalObserver = null;
	  private ContentObserver audioInternalObserver = null;
	  private ContentObserver imageExternalObserver = null;
	  private ContentObserver imageInternalObserver = null;
	  
	public MediaChangeObserver(final Handler handler,
			                    final MediaListener listener, ContentResolver resolver) {

	   // Listener on which event has to posted.
	    this.listener = listener;
	    
		// onChange runs on the Handler's thread, and the listener is read through the outer
		// instance on every call rather than captured, so clearing it later also affects
		// notifications already waiting in the handler queue.
		videoExternalObserver =  new ContentObserver(handler) { 
		       
		       @Override
		       public void onChange(final boolean selfChange) {
		            super.onChange(selfChange);
		            if(MediaChangeObserver.this.listener != null) {
		               MediaChangeObserver.this.listener.onNotified(2, null);
		          }
		       }
		       
		       // Returning true asks to be told even about changes that this observer itself
		       // caused.
		       @Override
		       public boolean deliverSelfNotifications() {
		           return true;
		       }
		       
		  };

		  videoInternalObserver =  new ContentObserver(handler) { 
		       
		       @Override
		       public void onChange(final boolean selfChange) {
		            super.onChange(selfChange);
		            if(MediaChangeObserver.this.listener != null) {
		               MediaChangeObserver.this.listener.onNotified(3, null);
		          }
		       }
		       
		       @Override
		       public boolean deliverSelfNotifications() {
		           return true;
		       }
		       
		  };

		 audioExternalObserver =  new ContentObserver(handler) { 
		       
		       @Override
		       public void onChange(final boolean selfChange) {
		            super.onChange(selfChange);
		            if(MediaChangeObserver.this.listener != null) {
		               MediaChangeObserver.this.listener.onNotified(4, null);
		          }
		       }
		       
		       @Override
		       public boolean deliverSelfNotifications() {
		           return true;
		       }
		       
		  };

		  audioInternalObserver =  new ContentObserver(handler) { 
		       
		       @Override
		       public void onChange(final boolean selfChange) {
		            super.onChange(selfChange);
		            if(MediaChangeObserver.this.listener != null) {
		               MediaChangeObserver.this.listener.onNotified(5, null);
		          }
		       }
		       
		       @Override
		       public boolean deliverSelfNotifications() {
		           return true;
		       }
		       
		  };
		  

		 imageExternalObserver =  new ContentObserver(handler) { 
		       
		       @Override
		       public void onChange(final boolean selfChange) {
		            super.onChange(selfChange);
		            if(MediaChangeObserver.this.listener != null) {
		               MediaChangeObserver.this.listener.onNotified(6, null);
		          }
		       }
		       
		       @Override
		       public boolean deliverSelfNotifications() {
		           return true;
		       }
		       
		  };
		  

		  imageInternalObserver =  new ContentObserver(handler) { 
		       
		       @Override
		       public void onChange(final boolean selfChange) {
		            super.onChange(selfChange);
		            if(MediaChangeObserver.this.listener != null) {
		               MediaChangeObserver.this.listener.onNotified(7, null);
		          }
		       }
		       
		       @Override
		       public boolean deliverSelfNotifications() {
		           return true;
		       }
		       
		  };
		  
		  // The true flag also reports changes to any row URI beneath each collection URI, so
		  // adding, editing or removing a single file triggers onChange, not only changes to the
		  // collection URI itself.
		  resolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, videoExternalObserver);
		  resolver.registerContentObserver(MediaStore.Video.Media.INTERNAL_CONTENT_URI, true, videoInternalObserver);
		  resolver.registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, audioExternalObserver);
		  resolver.registerContentObserver(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, true, audioInternalObserver);
		  resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, imageExternalObserver);
		  resolver.registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, true, imageInternalObserver);	
	}
	
	
	 /**
	 * Un-register the observers which is there.
	 * 
	 * @param resolver
	 */
	public void unregisterObservers(final ContentResolver resolver) {
       resolver.unregisterContentObserver(videoExternalObserver);
       resolver.unregisterContentObserver(videoInternalObserver);
       
       resolver.unregisterContentObserver(audioExternalObserver);
       resolver.unregisterContentObserver(audioInternalObserver);
       
       resolver.unregisterContentObserver(imageExternalObserver);
       resolver.unregisterContentObserver(imageInternalObserver);
       
       // Once the listener is null, any onChange still queued on the handler does nothing, because
       // each observer checks for null before forwarding.
       listener = null;
	}
}

/*
 * Presents the download list and six media provider cursors (images, audio and video, each split
 * into internal and external storage) as four flat groups addressed by group id and position.
 * getItem resolves a position to either a DownloadItem or a cursor moved to the matching row, and
 * the per-field readers (path, id, title, duration, date, size) then read from that object using
 * the same group id. getItem and getCount lock on the MediaCursors instance; the readers take no
 * lock and read whatever row the shared cursor is on at that moment. The numeric readers turn any
 * failure into 0 instead of throwing.
 */
package com.calvabex.upnpserver;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import app.log.Logger;

import com.calvabex.api.HttpUtils;
import com.calvabex.scheduler.DownloadListManager;
import com.calvabex.scheduler.StoragePaths;
import com.evnetia.android.havaplayer.device.HavaEntry;
import com.evnetia.android.havaplayer.device.HavaManager;

/**
 * This class acts as a wrapper for the group of cursors which are used in the player
 * and abstracts at what index which cursor is returning data. The static methods
 * synchronize all access to the cursors.
 * 
 * Group ids: 0 downloads, 1 images, 2 audio, 3 videos.
 *
 */
public final class MediaCursors {

	/**
	 * MediaList Manager reference. 
	 */
	public DownloadListManager mediaList = null;
	
	/**
	 *  Cursor Objects Local and Onboard Memory. 
	 */
	public  Cursor imageExternalCursor  = null;
	/**
	 * These cursors are public and set from outside; getItem and getCount read them inside
	 * synchronized on this instance, so code replacing them needs the same lock to keep a count
	 * and a position lookup consistent.
	 */
	public  Cursor imageInternalCursor  = null;
	public  Cursor audioExternalCursor  = null;
	public  Cursor audioInternalCursor  = null;
	public  Cursor videoExternalCursor  = null;
	public  Cursor videoInternalCursor  = null;
	
	/**
	 * Flag to mark whether downloads are enabled or not.  
	 */
	public boolean enabled  = false;
	
	/**
	 * Constructor for the class.
	 * 
	 * @param downloadsEnabled
	 * @param context
	 */
	public MediaCursors(final boolean downloadsEnabled,final Context context) {
		enabled     = downloadsEnabled;
		
		//Get the current entry.
		final HavaEntry entry = HavaManager.getInstance(context.getApplicationContext())
		                     .getSelectedEntry();

		// appName stays null when no entry is selected; the DownloadListManager is still created
		// for the video directory in that case.
		String appName = null;
		if(entry != null) {
			appName = entry.getName();
		}
		mediaList   = new DownloadListManager(StoragePaths.getVideoDirectory(context.getApplicationContext()),
																appName,false);

	}
	
	/**
	 * Method to get the file path of the item at the given index.
	 * 
	 * @param groupId
	 * @return
	 */
	public  static String getFilePath(final Object item,final int groupId) {
		
	     String path = null;	
	     // Groups 1 to 3 expect a Cursor already moved to the wanted row, as getItem returns it,
	     // and read its DATA column; group 0 expects a DownloadItem. Passing the other type throws
	     // ClassCastException, and an unknown group logs an error and returns null.
	     switch(groupId) {
	        
	         case 1:
	        	 path = ((Cursor)item).getString(((Cursor)item).getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
	       	     break;
	       	     
	         case 2:
	             path = ((Cursor)item).getString(((Cursor)item).getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                break; 	
		     
	         case 3:
	        	 path = ((Cursor)item).getString(((Cursor)item).getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
	             break;	
	              
	         case 0:
                 path = ((DownloadListManager.DownloadItem)item).filePath;
     	     break;	

	         default :
	        	 Logger.error("File Path :: Invalid media type set ::: FIXME");
	     }
	      
	     return(path);
	}
	
	/**
	 * Method to get the id of the file.
	 * 
	 * @param groupId
	 * @return
	 */
	public  static long getId(final Object item,final int groupId) {
		
         String fid = null;	
	       switch(groupId) {
		        	
	        	  case 2:
	        		  fid = ((Cursor)item).getString(((Cursor)item).getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
		                break; 	
			     
		          case 3:
		        	   fid = ((Cursor)item).getString(((Cursor)item).getColumnIndexOrThrow(MediaStore.Video.Media._ID));
		                break;				   
     	          
		          case 1:
		        	  fid = ((Cursor)item).getString(((Cursor)item).getColumnIndexOrThrow(MediaStore.Images.Media._ID));
		        	   break;
     	          
		          default :
		             Logger.error("File Path :: Invalid media type set ::: FIXME");
		    }
	       
	       long id = 0;
	       
	       // Only the cursor groups have an id column: for group 0 or an unknown group fid stays
	       // null, Long.parseLong throws, the empty catch swallows it and the method returns 0,
	       // which is also the result for a non-numeric id string.
	       try {
	    	   id = Long.parseLong(fid);
	       } catch(Exception e) {
	    	   
	       }
	      
	       return(id);
	}
	
	/**
	 * Method to Item corresponding current selections of tabs and position.
	 * 
	 */
	public static Object getItem(final MediaCursors cursor,final int favId, 
			final int position) {
		Object item = null;
		// Counts start at 0 so a missing cursor contributes no rows to the combined index.
		int externalCount = 0;
		int internalCount = 0;
		Cursor internalCursor = null;
		Cursor externalCursor = null;
		
		if(cursor != null) { 
		  synchronized(cursor) {
			
			 // Check for the download cursor.
			if(favId == 0) {
				// size - 1 >= position is the same test as position < size; a position past the
				// end leaves item null.
				if(cursor.mediaList != null && cursor.mediaList.items !=null &&
						(cursor.mediaList.items.size() - 1) >= position) {
				    item = cursor.mediaList.items.get(position);
				}
			 } else {
			   // Only groups 1 to 3 pick a cursor pair; any other non-zero id leaves both null and
			   // reaches the error branch below.
			   switch(favId) {
			        	
	        	   case 2:
		                   internalCursor = cursor.audioInternalCursor;
                           externalCursor = cursor.audioExternalCursor;
                           break; 	
			     
		          case 3:
		                  internalCursor = cursor.videoInternalCursor;
                          externalCursor = cursor.videoExternalCursor;
                          break;				   
     	          
		          case 1:
                          internalCursor = cursor.imageInternalCursor;
                          externalCursor = cursor.imageExternalCursor;
		        	   break;
				}
			  
			  // Null checks on these cursor objects.
			  if(externalCursor != null) {
			      externalCount     = externalCursor.getCount();
			  }
			  
			  if(internalCursor != null) {
			      internalCount     = internalCursor.getCount();
			  }
			  
			  // Internal rows come first, then external: with 3 internal and 5 external rows,
			  // position 2 maps to internal row 2, position 4 to external row 1 (4 - 3), and
			  // position 8 falls through to the error branch and returns null.
			  if(position < internalCount && internalCursor != null) {
				  internalCursor.moveToPosition(position);
				  // The cursor itself is returned, not a copy of its row, so a later getItem on
				  // the same group moves it and changes what this item reads; callers must finish
				  // with it before the next lookup.
				  item = internalCursor;
		      } else if(position < (externalCount + internalCount) && externalCursor != null) {
					 externalCursor.moveToPosition(position - internalCount);
					 item = externalCursor;
			  }else {
				  Logger.error("Invalid case :: externalCount = " + externalCount + " internalCount = " + internalCount + " position = " + position);
			  }
			}
		  }
		}
		
		return item;
	}
	
	
	/**
	 * Method which return Count corresponding to the group Id 
	 * return by adding the external and internal cursors.
	 * 
	 * @param groupId
	 * @return
	 */
	public static int getCount(final MediaCursors cursor,final int groupId) {

		int count = 0;
		
		if(cursor != null) {
		  synchronized(cursor) { 
		  switch(groupId) {
		        
	         case 1:
	        	 // External rows are counted only while HttpUtils reports external storage
	        	 // mounted, internal rows always: 4 external and 2 internal images give 6 when
	        	 // mounted and 2 otherwise.
	        	 count = ((cursor.imageExternalCursor != null &&
	        		 HttpUtils.isExternalStorageMounted()) ? cursor.imageExternalCursor.getCount() : 0);
	        	 count += (cursor.imageInternalCursor   != null ? cursor.imageInternalCursor.getCount() : 0);
	             break; 	
		     
	         case 2:
	        	count = ((cursor.audioExternalCursor != null && 
	        		HttpUtils.isExternalStorageMounted()) ? cursor.audioExternalCursor.getCount() : 0);
	             count += (cursor.audioInternalCursor   != null ? cursor.audioInternalCursor.getCount() : 0);
	             break;	

	         case 3:
	        	 count = ((cursor.videoExternalCursor != null &&
	        		 HttpUtils.isExternalStorageMounted()) ? cursor.videoExternalCursor.getCount() : 0);
	             count += (cursor.videoInternalCursor   != null ? cursor.videoInternalCursor.getCount() : 0);
	             break;	

	         case 0:
	        	 // Downloads count the list size, or 0 when the manager or its list is missing.
	        	 count = ((cursor.mediaList != null && cursor.mediaList.items != null) ?
                         cursor.mediaList.items.size() : 0);
                 break;
				
	         default :
	            // An unknown group logs an error and returns 0.
	            Logger.error("Getting count called with incorrect group ID :: FIXME");
	      }
		  }
		}

	    return(count);
	}
	
	
	/**
	 * Method to get title of the file.
	 * 
	 * @param groupId
	 * @return
	 */
	public  static String getTitle(final Object item,final int groupId) {
		
	     String title = null;	
	     switch(groupId) {
	        
	         case 1:
	        	 title = ((Cursor)item).getString(((Cursor)item).getColumnIndexOrThrow(MediaStore.Images.Media.TITLE));
	        	 // A null or empty TITLE falls back to DISPLAY_NAME, and for downloads an empty
	        	 // fileTitle falls back to fileId; the fallback value is not checked, so the
	        	 // result can still be null or empty.
	        	 if(title == null || title.length() <= 0) {
	        		 title = ((Cursor)item).getString(((Cursor)item).getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
	        	 }
	       	     break;
	       	     
	         case 2:
	             title = ((Cursor)item).getString(((Cursor)item).getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
	             if(title == null || title.length() <= 0) {
	        		 title = ((Cursor)item).getString(((Cursor)item).getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));
	        	 }
                break; 	
		     
	         case 3:
	        	 title = ((Cursor)item).getString(((Cursor)item).getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
	             if(title == null || title.length() <= 0) {
	        		 title = ((Cursor)item).getString(((Cursor)item).getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
	        	 }
	             break;	
	              
	         case 0:
	        	 title = ((DownloadListManager.DownloadItem)item).fileTitle;
	        	 if(title == null || title.length() <= 0) {
	        		 title = ((DownloadListManager.DownloadItem)item).fileId;
	        	 }
     	     break;	

	         default :
	        	 Logger.error("File title :: Invalid media type set ::: FIXME");
	     }
	      
	     return(title);
	}
	
	
	/**
	 * Method to get the duration of the files.
	 * 
	 * @param groupId
	 * @return
	 */
	public  static long getDuration(final Object item,final int groupId) {
		
         long duration = 0;	
	       try {
		       switch(groupId) {
			        
		           case 3:
		        	   // The provider stores DURATION in milliseconds, and integer division turns
		        	   // it into whole seconds, so 125900 becomes 125.
		        	   duration = Long.parseLong(((Cursor)item).getString(((Cursor)item).getColumnIndexOrThrow(MediaStore.Video.Media.DURATION))) / 1000;
	                 break;				   
	    	          
		           case 2:
		        	    duration = Long.parseLong(((Cursor)item).getString(((Cursor)item).getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION))) / 1000;
			           break;
	    	          
		           case 1:
		        	   duration = 0;
			           break;
	    	        
		           case 0:
		        	   // Download durations are parsed as stored on the item, without dividing.
		        	   duration = Long.parseLong(((DownloadListManager.DownloadItem)item).duration);
			           break;
	    	        
		           default :
		            Logger.error("File duration :: Invalid media type set ::: FIXME");
		    }
	       } catch(Exception e) {
	    	   Logger.error("Failed to parse file duration :: Critical");
	    	   Logger.logException(e);
	    	   duration = 0;
	       }
	      
	       return(duration);
	}
	
	/**
	 * Method to get the date of file creation.
	 * 
	 * @param groupId
	 * @return
	 */
	public  static long getDateAdded(final Object item,final int groupId) {
		
         long dateAdded = 0;	
         try {
	       switch(groupId) {
		        	
	        	  case 2:
	        		  // DATE_ADDED is seconds since the epoch in the provider and is returned
	        		  // unchanged; downloads use their searchTime string instead.
	        		  dateAdded = Long.parseLong(((Cursor)item).getString(((Cursor)item).getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED)));
		                break; 	
			     
		          case 3:
		        	  dateAdded = Long.parseLong(((Cursor)item).getString(((Cursor)item).getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED)));
		                break;				   
     	          
		          case 1:
		        	  dateAdded = Long.parseLong(((Cursor)item).getString(((Cursor)item).getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)));
		        	   break;
     	          
		          case 0:
		        	  dateAdded = Long.parseLong(((DownloadListManager.DownloadItem)item).searchTime);
		        	   break;
     	          
		          default :
		             Logger.error("File creation Date :: Invalid media type set ::: FIXME");
		    }
         } catch(Exception e) {
       	  // As in getDuration, every failure yields 0, so callers cannot tell a missing date from
       	  // one that failed to parse.
       	  Logger.error("Failed to parse file creation date :: Critical");
       	  Logger.logException(e);
       	  dateAdded = 0;
         }
	      
	       return(dateAdded);
	}
	
	
	/**
	 * Method to get size of files in bytes.
	 * 
	 * @param groupId
	 * @return
	 */
	public  static long getFileSize(final Object item,final int groupId) {
		
         long size = 0;	
          try {
	     switch(groupId) {
		        	
	        	  case 2:
		        	  // Sizes come from the provider's SIZE column in bytes, or from the download
		        	  // item's fileSize string; both go through Long.parseLong, so a null or
		        	  // non-numeric value ends in the catch below and returns 0.
		        	  size =  Long.parseLong(((Cursor)item).getString(((Cursor)item).getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)));
		                break; 	
			     
		          case 3:
		        	  size =  Long.parseLong(((Cursor)item).getString(((Cursor)item).getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)));
		                break;				   
     	          
		          case 1:
		        	  size =  Long.parseLong(((Cursor)item).getString(((Cursor)item).getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)));
		        	   break;
     	          
		          case 0:
		        	  size =  Long.parseLong(((DownloadListManager.DownloadItem)item).fileSize);
		        	   break;
     	          
		          default :
		             Logger.error("File Size :: Invalid media type set ::: FIXME");
		    }
          } catch(Exception e) {
        	  Logger.error("Failed to parse file size :: Critical");
        	  Logger.logException(e);
        	  size = 0;
          }
	      
	       return(size);
	}

	
}

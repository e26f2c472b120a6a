package com.calvabex.scheduler;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import app.log.Logger;

import com.android.vending.licensing.ValidationException;
import com.evnetia.android.havaplayer.boxes.FileCrypto;
import com.evnetia.android.havaplayer.boxes.Mp4Recorder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Receives media scanner results, reads a video thumbnail through MediaStore for the scanned file,
 * writes it as PNG and reports it to the callback on the UI thread. The callback must be an
 * Activity, since it is cast to one for its content resolver and UI thread.
 */
public final class ThumbnailGenerator implements
		MediaScannerConnection.MediaScannerConnectionClient {
   
	// Callback to which thumbnail are delivered.
	private ThumbnailCallback callback = null;
	
	// Type of thumbnail
	private int thumbKind = 0;
	
	// MediaList Manager to access file paths.
	private DownloadListManager mediaList = null;
	
	// Key to decode files.
	private String sourceKey = null;
	
	// List of pending thumbnail Ids. We might need to cancel them later.
	private Vector<Long> pendingIds = new Vector<Long>();
	
	/**
	 * Cancel pending thumbnail requests.
	 */
	public final void cancelPendingThumbnails() {
		// Cancelling needs the Activity's content resolver, so once detach() has cleared the
		// callback the pending ids stay in the list.
		if(callback != null) {
		    synchronized (pendingIds) {
		    for (Long id : pendingIds) {
		    	Logger.debug("Canceling thumbnail request for origId " + id);
		        MediaStore.Video.Thumbnails.cancelThumbnailRequest(((Activity) callback).getContentResolver(), id);
		    }
		    pendingIds.clear();
		    }
		}
	}
	
	/**
	 * Constructor for the class.
	 * 
	 * @param callback
	 * @param thumbKind
	 * @param mediaList
	 * @param sourceKey
	 */
	public ThumbnailGenerator(final ThumbnailCallback callback,
			final int thumbKind,final DownloadListManager mediaList,final String sourceKey) {
		this.callback = callback;
		this.thumbKind = thumbKind;
		this.mediaList = mediaList;
		this.sourceKey = sourceKey;
	}

	/**
	 * This method is invoked when media scanner has finish scanning and we have
	 * uri available.
	 */
	@Override
	public final void onScanCompleted(final String path, final Uri uri) {

		if (uri == null) {
			Logger.error("Media scan failed for " + path);
			return;
		}
		String itemUri = uri.toString();
		// The MediaStore row id is the last path segment of the content uri, e.g.
		// ".../video/media/42" gives "42". A non-numeric segment throws NumberFormatException out
		// of this callback.
		String idstring = itemUri.substring(itemUri
				.lastIndexOf(File.separator) + 1);

		final long origId = new Long(idstring);
		Logger.info("Media Scan complete.");
		Logger.info("PATH  : " + path);
		Logger.info("URI   : " + uri.toString());
		Logger.info("OrigId: " + origId);
		
		final ThumbnailCallback cb = callback;
		if(cb != null) {
			final String thumbnailPath = cb.getThumbnailPath(path);
			if(thumbnailPath != null) {
			    // The item is used below without a null check, so the scanned path must match an
			    // entry in the download list.
			    final DownloadListManager.DownloadItem item = mediaList.findByPath(path);
			
			    if (Environment.getExternalStorageState().equals(
					    Environment.MEDIA_MOUNTED)) {
					
					    // A failed decrypt is only logged; the thumbnail is still attempted on the
					    // file as it is.
					    try {

						        if (item.encryptedHeader) {
							// Decrypt the file so a thumbnail can be read from it.
							        item.dataVersion = Mp4Recorder.openDecryptedFile(item.filePath, 
									   Long.parseLong(item.fileSize),
													sourceKey).third;
				              } else if (item.vulkanoEncryptedHeader) {
						              FileCrypto.acquireDecrypted(item.filePath);
					             }
                    } catch (ValidationException e) {
						         Logger.logException(e);
					  } catch (IOException e) {
						         Logger.logException(e);
					 }
					
				    // The id stays in pendingIds while getThumbnail blocks, so
				    // cancelPendingThumbnails() can abort it from another thread.
				    final Long idObj = new Long(origId);
				    pendingIds.add(idObj);
			        final Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(((Activity) cb).getContentResolver(), origId,
			        		thumbKind, null);
			        if(bitmap != null) {
			        //Create the any dirs required. 
			        File file = new File(thumbnailPath);
			        File dirs = new File(file.getParent());
			        // The parent directories must exist before FileOutputStream can create the
			        // file.
			        dirs.mkdirs();
			        FileOutputStream out = null;
			        try {
				        out = new FileOutputStream(thumbnailPath, false);
			            } catch (FileNotFoundException e) {
				            Logger.error("Error in opening file to which we were going to write PNG form of " 
				    		        + thumbnailPath);
			                Logger.logException(e);
			                // Without an open stream the PNG write and the report below are skipped.
		                }

			              if (out != null) {
			              // Quality 100 is ignored by PNG, which is lossless.
			              bitmap.compress(Bitmap.CompressFormat.PNG,100,out);   
			              try {
			                 out.close();
			              } catch(IOException e) {
				                Logger.info("Error in closing " + thumbnailPath);
				                Logger.logException(e);
			                }
			              ((Activity) cb).runOnUiThread(new Runnable() {
					
				                  @Override
				                 public void run() {
			 	                    // The callback is checked again on the UI thread because
			 	                    // detach() may have cleared it after this runnable was posted.
			 	                    if(callback != null) {
				   	                  callback.onThumbnailReady(path,thumbnailPath);
					                }
				                  }
			                }); 
			              }
			       }
			       // The id is removed whether or not a bitmap came back.
			       pendingIds.remove(idObj);
			       Logger.info("Completed request for thumbnail for origId " +
			       		origId);
			       
		       // Mirrors the decrypt step above for the same encryption kind, so the file is left
		       // in its stored form after the thumbnail read.
		       try {
					    if (item.encryptedHeader) {
								// Hand the decrypted file back for re-encryption.
							            Mp4Recorder.reEncryptFile(path, item.dataVersion);
						 } else if (item.vulkanoEncryptedHeader) {
						             FileCrypto.releaseDecrypted(path);
				            }
			        } catch (IOException e) {
					        Logger.logException(e);
				    }
			     }
			  }
		 }
	}

	/**
	 * Invoked when connection between media scanner and Activity is done.
	 */
	@Override
	public final void onMediaScannerConnected() {
		Logger.info("Media Scanner connected.");
		if(callback != null) {
			callback.onScannerConnected();
		}
	}

	/**
	 * Method to detach callback between thread. 
	 */
	public final void detach() {
		// Later scan results and pending UI posts then skip their callback work.
		callback = null;
	}
}

package com.calvabex.scheduler;

/**
 * Intermediate callback interface to get the required file parameters. 
 *
 */
public interface ThumbnailCallback {
	
	//Method to get the path to file where generated thumbnail will be stored.
	public String getThumbnailPath(final String path);
	
	//Method to deliver the generated thumbnail
	public void onThumbnailReady(final String path,final String thumbPath);
	
	//Method to get information regarding Scanner
	public void onScannerConnected();
	
}

package com.calvabex.scheduler;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import app.log.Logger;
import app.log.NetworkUtils;

import com.calvabex.api.ConfigUpdateRequest;
import com.calvabex.api.DeviceSettings;
import com.calvabex.api.HavaLookupRequest;
import com.calvabex.api.HavaLookupResponse;
import com.calvabex.api.HttpUtils;
import com.calvabex.api.ItemList;
import com.calvabex.api.RangeHolder;
import com.calvabex.api.RecordingsRequest;
import com.calvabex.api.SearchResponseParser;
import com.calvabex.api.ServiceRequestFactory;
import com.calvabex.common.StopFlag;
import com.calvabex.upnpserver.ServerConnector;
import com.evnetia.android.havaplayer.util.AppPreferences;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/** Background Service that fetches remote HAVA device IP and the completed recording list  
  * and automatically downloads clips */
public class AutoSideloaderService extends Service {
	/** The application context. */
    public static Context appContext = null;
    
    /** The Auto Sideloader thread that fetches HAVA device IP and completed recordings every 30 Secs */
    private SideloadThread sideloadThread = null;
	
    /** Used to listen to the telephony call states (only to start and stop the sideloader thread) */
	private TelephonyManager telephonyManager = null;
	
    /** Gets notified of the telephony call states (only to start and stop the sideloader thread) */
	private PhoneCallListener phoneListener = null;
	
	/** The currently tuned HAVA device name */
	private String havaName = null;
	
	/** The currently tuned HAVA device IP */
	private String deviceIp = null;
	
	/** Whether clips are only downloaded when the HAVA device is on the same subnet */
	private boolean localMode = false;

	/** Whether to ignore the next IDLE state - is set when the sideloader is started */
	private boolean ignoreNextIdle = true;
	
	/** Implementation of the methods in the IDL interface. Extends the stub for the interface */
	private AutoSideloaderInterface.AutoSideloaderStub binder = new AutoSideloaderInterface.AutoSideloaderStub()
	{
		// Restarts the sideload thread: it stops any existing thread first and then starts a new
		// one only when a source is selected.
		@Override
		public void startAutoSideload() throws RemoteException {
			// Read the currently tuned device and the sideload mode
			havaName = AppPreferences.getActiveSource(getApplicationContext());
			localMode = AppPreferences.isSideloadEnabled(getApplicationContext());
			
			// If there is an existing download active stop it first
			if (null != sideloadThread) {
				// Notify the sideloader thread to exit in its next iteration
				synchronized (sideloadThread.stopFlag.stopRequested) {
					// The old thread is not joined, so it may still finish its current request
					// after the new thread starts.
					sideloadThread.stopFlag.stopRequested = true;
				}
				
				// Interrupt the thread if it is in waiting cycle
				sideloadThread.interrupt();
				
				// Dropping the reference lets the code below test null to decide whether a new
				// thread is running.
				sideloadThread = null;
				System.gc();
			}

			// If there is a currently tuned HAVA
			if (null != havaName && havaName.length() > 0) {
				// Ignore the next IDLE phone state when we start the service
				ignoreNextIdle = true;

				// Start the sideloader thread
				sideloadThread = new SideloadThread();
				// A new StopFlag starts as true. It must be cleared before start, or the thread's
				// first stop check exits at once.
				sideloadThread.stopFlag.stopRequested = false;
				sideloadThread.start();
				
				// Listen to phone call state changes
				telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
				Logger.info("AutoSideloader Service Started for HAVA \"" + havaName + "\"");
				Logger.info("AutoSideloader Service mode: " + (localMode ? "LOCAL" : "ALWAYS"));
			}
			else {
				// If no HAVA is currently selected don't do anything for now just return
				Logger.info("AutoSideloader Service Started for HAVA \"" + havaName + "\"");
				Logger.info("AutoSideloader Service mode: " + (localMode ? "LOCAL" : "ALWAYS"));
				Logger.info("Not starting thread for a blank HAVA");
				// With no active source, no thread exists and call state listening is not started.
				return;
			}
		}
		
		@Override
		public void stopAutoSideload() throws RemoteException {
			// If there is an existing download active
			if (null != sideloadThread) {
				// Notify the sideloader thread to exit in its next iteration
				synchronized (sideloadThread.stopFlag.stopRequested) {
					// A flag that is already set means a stop is under way, so the interrupt and
					// unregister steps are skipped.
					if (!sideloadThread.stopFlag.stopRequested) {
						sideloadThread.stopFlag.stopRequested = true;
					}
					else {
						return;
					}
				}
				
				// Interrupt the thread if it is in waiting cycle
				sideloadThread.interrupt();
				
				// Stop listening to phone call state changes
				telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
				
				sideloadThread = null;
				System.gc();
				Logger.info("AutoSideloader Service Stopped");
			}
		}
	};
	
	/** Server connector passed to the download list manager when saving */
	private ServerConnector upnpServer = null;
	
	/**
	 *  Returns the communication channel to the service.
     *  @param intent The Intent that was used to bind to the service.
     */
	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients control sideloading only through the start and stop methods of this stub.
		return binder;
	}
	
	/** Called by the system when the service is first created. */
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Initialize static application context
		appContext = getApplicationContext();
		
		// Initialize telephony manager to listen to incoming call states
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		phoneListener = new PhoneCallListener();
		// Created once per service instance, then handed to the download list manager whenever it
		// saves.
		upnpServer = ServerConnector.connect(getApplicationContext(), false);
	}
	
    /**
    * Called by the system every time a client explicitly starts the service
    * by calling startService().
    * @param intent The Intent supplied to startService(), as given.  This may
    *        be null if the service is being restarted after its process has
    *        gone away.
    * @param startId A unique integer representing this specific request to start.
    */
	@Override
	public void onStart(Intent intent, int startId) {
		Logger.info("AutoSideloader Service is STARTING");
		// Starting the service only logs. Sideloading begins only when a bound client calls
		// startAutoSideload.
		super.onStart(intent, startId);
	}
	
	/** Called by the system to notify a Service that it is no longer used and is being removed. */
	@Override
	public void onDestroy() {
		// Nullify application context
		appContext = null;
		
		// The connector is cleared before the thread is stopped, so a save that runs during
		// shutdown receives null.
		upnpServer = null;

		// If the sideloader thread is busy
		if (sideloadThread != null) {
			// Notify the sideloader thread to exit in its next iteration
			synchronized (sideloadThread.stopFlag.stopRequested) {
				if (!sideloadThread.stopFlag.stopRequested) {
					sideloadThread.stopFlag.stopRequested = true;
				}
				else {
					// Returning here skips unregistering the phone listener and super.onDestroy
					// when a stop was already requested.
					return;
				}
			}
			
			// Interrupt the thread if it is in waiting cycle
			sideloadThread.interrupt();
			
			// Wait for the thread to exit
			try {
				// The interrupt above cuts short the thread's 30 second sleep, so this join does
				// not wait it out.
				sideloadThread.join();
			} catch (InterruptedException e) {
				Logger.logException(e);
			}
		}
		
		// Stop listening to phone call state changes
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		
		// Clear instance variables
		sideloadThread = null;
		phoneListener = null;
		telephonyManager = null;
		System.gc();
		Logger.info("AutoSideloader Service is being destroyed");
		super.onDestroy();
	}
	
	/**
	 * Checks whether a file path resolves to a location inside the given folder.
	 * @param folder The folder the file must stay in.
	 * @param path The file path to check.
	 * @return true if the path lies inside the folder.
	 */
	private static boolean isInsideFolder(String folder, String path) {
		// Both paths are canonicalized before comparing, so ".." segments and symbolic links
		// cannot escape the folder.
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The separator is appended so that "/a/bc" does not count as inside "/a/b".
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			// A path that cannot be resolved is treated as outside the folder.
			return false;
		}
	}

	/**
	 * Sets the RangeHolder values, later used as the recordings list's offset and limit, from the
	 * display size; the home screen calls it at the app's start, the sideload thread at its own.
	 */
	public static void setRangeFromDisplay(Context context) {
		WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = window.getDefaultDisplay();
		RangeHolder.setRange(display.getWidth(), display.getHeight());
	}

	/** Background thread that fetches HAVA device IP and the completed recording list and automatically downloads clips */
    public final class SideloadThread extends Thread {
    	/** Device IP request handler */
    	private ServiceRequestFactory ipRequest = null;
    	
    	/** Completed recordings request handler */
    	private ServiceRequestFactory listRequest = null;
    	
    	/** Clip downloader request handler */
    	private ServiceRequestFactory downloadRequest = null;
    	
    	/** DownloadListManager instance to manage downloaded files */
    	private DownloadListManager downloadList = null;
    	
    	/** Stop Flag */
    	public StopFlag stopFlag = new StopFlag();

    	/** Fetches HAVA device IP and the completed recording list and automatically downloads clips */
    	@Override
    	public final void run() {
    		// Create service request factories
    		ipRequest = new ServiceRequestFactory(0);
    		// The request types come from these factory codes. The casts below assume 0 is a
    		// lookup, 3 a recordings request and 8 a config update.
    		listRequest = new ServiceRequestFactory(3);
    		downloadRequest = new ServiceRequestFactory(8);
    		// All three requests share the thread's stop flag, so they can see a stop request
    		// while a transfer is in progress.
    		ipRequest.envelope.request.session = stopFlag;
    		listRequest.envelope.request.session = stopFlag;
    		downloadRequest.envelope.request.session = stopFlag;
    		
        	// Initialize RangeHolder device parameter mapper with current display dimensions
    		setRangeFromDisplay(AutoSideloaderService.this);

    		// The loop ends only at a stop check or an early return. Each cycle is followed by a
    		// 30 second pause.
    		while (true) {
    			// If the phone's SD card is NOT present don't do anything
    			boolean sdCardOk = HttpUtils.isExternalStorageMounted();
    			if (!sdCardOk) {
    				Logger.warning("SD card is not present so do nothing");
    			}
    			else {
    				// If the phone's SD card is present

    				// Create a download list manager for the status for the current active source
    				String videoDirectory = StoragePaths.getVideoDirectory(getApplicationContext());
    				// The list is rebuilt from storage every cycle, so clips saved in earlier
    				// cycles count as already downloaded.
    				downloadList = new DownloadListManager(videoDirectory, havaName, false);
    				downloadList.loadItems(true);

    				try {
    					// Fetch IP for the currently tuned device, retrying once on a truncated or unparsable response
    					Logger.info("Fetching IP for HAVA \"" + havaName + "\"");
    					// EOF and SAX errors use up one of two attempts. Any other outcome sets
    					// attempts to 0 and ends the loop after one try.
    					int attempts = 2;

    					HavaLookupRequest ipLookupRequest = (HavaLookupRequest)ipRequest.envelope.request;
    					ipLookupRequest.havaName = havaName;
    					// The response is cleared so that a failed fetch shows up as null instead
    					// of a stale result from the last cycle.
    					ipRequest.response = null;
    					do {
    						try {
    							ipRequest.response = ipRequest.envelope.request.fetch(null);
    							Logger.info("Response for IP request received");
    							attempts = 0;
    						}
    						catch (FileNotFoundException e) {
    							Logger.info("FileNotFoundException occurred");
    							Logger.logException(e);
    							attempts = 0;
    						}
    						catch (EOFException e) {
    							attempts--;
    							if (attempts == 0) {
    								Logger.info("IOException occurred");
    								Logger.logException(e);
    							}
    						}
    						catch (IOException e) {
    							Logger.info("IOException occurred");
    							Logger.logException(e);
    							attempts = 0;
    						}
    						catch (ParserConfigurationException e) {
    							Logger.info("ParserConfigurationException occurred");
    							Logger.logException(e);
    							attempts = 0;
    						}
    						catch (SAXException e) {
    							attempts--;
    							if (attempts == 0) {
    								Logger.info("SAXException occurred");
    								Logger.logException(e);
    							}
    						}
    					} while (attempts > 0);

    					// If a response was returned for the IP request see if there is any error
    					if (null != ipRequest.response) {
    						HavaLookupResponse ipResponse = (HavaLookupResponse)ipRequest.response;
    						deviceIp = ipResponse.ip;

    						// If there is an error getting the IP, skip and try again in next iteration
    						// Also skip if the IP is empty
    						if (ipResponse.statusCode != 0 || deviceIp.length() == 0) {
    							Logger.info("Respose received for IP request is erroneous. Deatils: " + ipRequest.response.responseDetail);
    						}
    						else {
    							// Assume now that we have an IP to use for next steps

    							// In local mode, stop if the device is not on the same subnet
    							if (localMode && !NetworkUtils.isSameSubnet(deviceIp, getApplicationContext())) {
    								// This return ends the thread for good, not just the current
    								// cycle. In local mode, leaving the subnet stops sideloading
    								// until it is restarted.
    								return;
    							}

    							// Check if we have been stopped
    							synchronized (stopFlag.stopRequested) {
    								Logger.info("Checking for stop request");
    								if (stopFlag.stopRequested) {
    									Logger.info("Stop request made - stopping thread");
    									return;
    								}
    							}

    							// Fetch the list of completed recordings for the currently tuned device
    							Logger.info("Fetching completed recording list for IP \"" + deviceIp + "\"");
    							// A null device id is sent as an empty user id.
    							String phoneId = telephonyManager.getDeviceId();
    							((RecordingsRequest)listRequest.envelope.request).mode = 1;
    							((RecordingsRequest)listRequest.envelope.request).userId = phoneId == null ? "" : phoneId;
    							((RecordingsRequest)listRequest.envelope.request).recordingProfile = 4;
    							((RecordingsRequest)listRequest.envelope.request).maxWidth = RangeHolder.getMax();
    							((RecordingsRequest)listRequest.envelope.request).maxHeight = RangeHolder.getMin();
    							int[] allowedProfiles = new int[1];
    							allowedProfiles[0] = 4;
    							((RecordingsRequest)listRequest.envelope.request).allowedProfiles = allowedProfiles;

    							try {
    								// The list response is not cleared first, so if this fetch
    								// fails, the check below may still see the previous cycle's
    								// response.
    								listRequest.response = listRequest.envelope.request.fetch("http://" + deviceIp + ":49177");
    								Logger.info("Response for completed recording list request received");
    							}
    							catch (FileNotFoundException e) {
    								Logger.info("FileNotFoundException occured");
    								Logger.logException(e);
    							}
    							catch (IOException e) {
    								Logger.info("IOException occured");
    								Logger.logException(e);
    							}
    							catch (ParserConfigurationException e) {
    								Logger.info("ParserConfigurationException occured");
    								Logger.logException(e);
    							}
    							catch (SAXException e) {
    								Logger.info("SAXException occured");
    								Logger.logException(e);
    							}

    							// Check if we have been stopped
    							synchronized (stopFlag.stopRequested) {
    								Logger.info("Checking for stop request");
    								if (stopFlag.stopRequested) {
    									Logger.info("Stop request made - stopping thread");
    									return;
    								}
    							}

    							// If there is no errors getting the list of completed recordings
    							if (null != listRequest.response) {
    								if (listRequest.response.statusCode == 0) {
    									SearchResponseParser listResponse = (SearchResponseParser)listRequest.response;

    									// Download all new clips
    									ItemList recordedItems = listResponse.results;
    									int recordedItemsCount = recordedItems.items.size();
    									Logger.info(recordedItemsCount + " clips in recorded state");
    									Logger.info("Download List Manager refreshed: " 
    											+ downloadList.countInFolder(DownloadListManager.encodeName(havaName)) 
    											+ " items have already been downloaded from this HAVA device");
    									for (int i = 0; i < recordedItemsCount; i++) {
    										DeviceSettings clip = (DeviceSettings)recordedItems.items.elementAt(i);

    										// Check if we have been stopped
    										synchronized (stopFlag.stopRequested) {
    											Logger.info("Checking for stop request");
    											if (stopFlag.stopRequested) {
    												Logger.info("Stop request made - stopping thread");
    												return;
    											}
    										}

    										// If the clip has not yet been downloaded
    										Logger.info("Checking if clip \"" + clip.name + "\" has been downloaded yet...");
    										// A clip counts as downloaded when any saved item
    										// under this source has the same name.
    										if (downloadList.countMatchingItems(havaName, clip.name) <= 0) {
    											Logger.info("\"" + clip.name + "\" NOT downloaded");

    											// Skip clips whose name would place the file outside the device folder
    											String clipFolder = StoragePaths.getVideoDirectory(getApplicationContext())
    													+ DownloadListManager.encodeName(havaName);
    											// Names that are null, or that would resolve outside
    											// the source folder, are skipped before any file
    											// path is built from them.
    											if (null == clip.name || !isInsideFolder(clipFolder, clipFolder + "/" + clip.name + ".mp4")) {
    												Logger.info("Skipping clip \"" + clip.name + "\": invalid file name");
    												continue;
    											}

    											// Download the clip
    											Logger.info("Downloading clip \"" + clip.name + "\"...");
    											((ConfigUpdateRequest)downloadRequest.envelope.request).path = clip.token;
    											((ConfigUpdateRequest)downloadRequest.envelope.request).settings = clip;
    											((ConfigUpdateRequest)downloadRequest.envelope.request).destinationFilePath 
    											= StoragePaths.getVideoDirectory(getApplicationContext())
    											+ DownloadListManager.encodeName(havaName)
    											+ "/"
    											+ clip.name
    											+ ".mp4";
    											try {
    												downloadRequest.response = downloadRequest.envelope.request.fetch("http://" + deviceIp + ":49177");
    												Logger.info("Response received for downloading clip");
    											}
    											catch (Exception e) {
    												Logger.info("Exception occured");
    												Logger.logException(e);
    												downloadRequest.response = null;
    											}

    											// Check if we have been stopped
    											synchronized (stopFlag.stopRequested) {
    												Logger.info("Checking for stop request");
    												if (stopFlag.stopRequested) {
    													Logger.info("Stop request made - stopping thread");
    													return;
    												}
    											}

    											// If there is no errors downloading the clip then
    											if (null != downloadRequest.response) {
    												if (downloadRequest.response.statusCode == 0) {
    													Logger.info("Clip downloaded.. updating download list XML");

    													// Add the item into the download list XML
    													DownloadListManager.DownloadItem downloadItem = new DownloadListManager.DownloadItem();
    													downloadItem.fileId = clip.name;
    													// The fields below store other clip values under the
    													// download item's names. Readers of the saved list
    													// must map them back the same way.
    													downloadItem.fileTitle = clip.serial == null || clip.serial.length() <= 0 ? "" : clip.serial;					 // Using clip's serial value
    													downloadItem.fileSize = "" + clip.startTime;		// Using clip's start time
    													downloadItem.duration = "" + clip.endTime;	 		// Using clip's end time
    													downloadItem.searchTime = "" + clip.lastSeen;		// Using clip's last seen 
    													downloadItem.folderId = DownloadListManager.encodeName(havaName);
    													downloadItem.filePath = StoragePaths.getVideoDirectory(getApplicationContext()) + downloadItem.folderId + "/" + downloadItem.fileId + ".mp4";
    													downloadItem.episodeTitle = clip.detail;			 // Using the clip's Detail value
    													downloadItem.shortDescription = clip.url;
    													downloadItem.channelId = clip.label;
    													if (null != clip.handler) {
    														downloadItem.showCardId = clip.handler.showCardId;
    														downloadItem.genre = clip.handler.genre;
    														downloadItem.rating = clip.handler.rating;
    														downloadItem.prgSvcId = clip.handler.prgSvcId;
    														downloadItem.recordingSummary = clip.handler.recordingSummary;
    														downloadItem.imageId = clip.handler.imageId;
    														downloadItem.callLetter = clip.handler.callLetter;
    														downloadItem.regionCode = clip.handler.regionCode;
    													}

    													// The save is judged successful only if the folder
    													// count grows. For example, 3 items before and 4
    													// after counts as added.
    													int beforeSaveCount = downloadList.countInFolder(downloadItem.folderId);
    													downloadList.items.addElement(downloadItem);
    													if (downloadList.saveItems(havaName, upnpServer) <= beforeSaveCount) {
    														Logger.info("Error: Could not add downloaded clip to XML.");
    													}
    													else {
    														Logger.info("Download list XML updated");
    													}
    												}
    												else {
    													Logger.info("Respose received for downloading clip is erroneous. Deatils: " + downloadRequest.response.responseDetail);
    												}
    											}
    											else {
    												Logger.info("Respose received for downloading clip is is NULL");
    											}
    										}
    										else {
    											Logger.info("\"" + clip.name + "\" already downloaded");
    										}
    									}
    								}
    								else {
    									Logger.info("Respose received for completed recording list request is erroneous. Deatils: " + listRequest.response.responseDetail);
    								}
    							}
    							else {
    								Logger.info("Respose received for completed recording list request is NULL");
    							}
    						}
    					}
    					else {
    						Logger.info("Respose received for IP request is NULL");
    					}
    				} catch (Exception e) {
    					Logger.info("Unhandled Exception occured: " + e.getMessage());
    					Logger.logException(e);
    				}
    			}

				// Check if we have been stopped
				synchronized (stopFlag.stopRequested) {
					Logger.info("Checking for stop request");
					if (stopFlag.stopRequested) {
						Logger.info("Stop request made - stopping thread");
						// The stop flag is checked both before and after sleeping, so a stop set
						// during the wait ends the loop without another cycle.
						break;
					}
				}
    			
    			// Wait for the next cycle 
    			Logger.info("Waiting for next iteration...");
    			try {
    				// An interrupt cuts the wait short, and the check below then decides whether
    				// to exit or start another cycle.
    				Thread.sleep(30000);
				} catch (InterruptedException e) {
					Logger.info("InterruptedException occured");
					Logger.logException(e);
				}
				Logger.info("Starting next iteration");
				
				// Check if we have been stopped
				synchronized (stopFlag.stopRequested) {
					Logger.info("Checking for stop request");
					if (stopFlag.stopRequested) {
						Logger.info("Stop request made - stopping thread");
						break;
					}
				}
    		}
    	}
    }
	
	/** Listens to phone call states and accordingly start or stops the sideloader thread */
    private final class PhoneCallListener extends PhoneStateListener {

        /**
         * {@inheritDoc}
         */
        @Override
        public final void onCallStateChanged(int state, String incomingNumber) {
        	// We are only interested in phone RINGING or IDLE
    		switch (state) {
    			// The first IDLE after starting is ignored, because registering the listener
    			// delivers the current state right away.
    			case TelephonyManager.CALL_STATE_IDLE: {
    				// If we aren't explicitly ignoring the next idle state change
    				if (!ignoreNextIdle) {
        				// If there is an existing download active stop it first
        				if (null != sideloadThread) {
        					// Notify the sideloader thread to exit in its next iteration
        					synchronized (sideloadThread.stopFlag.stopRequested) {
        						sideloadThread.stopFlag.stopRequested = true;
        					}
        					
        					// Interrupt the thread if it is in waiting cycle
        					sideloadThread.interrupt();
        					
        					// Wait for the thread to exit
        					try {
        						// The thread is interrupted above, so this join does not block the
        						// callback until the thread finishes its current sleep.
        						sideloadThread.join();
        					} catch (InterruptedException e) {
        						Logger.logException(e);
        					}
        				}
        				
    					// If there is a currently tuned HAVA
    					if (null != havaName && havaName.length() > 0) {
    							// Start a new Auto Sideloader thread
    							sideloadThread = new SideloadThread();
    							// The new thread's flag must be cleared before start, for the same
    							// reason as in startAutoSideload.
    							sideloadThread.stopFlag.stopRequested = false;
    							sideloadThread.start();
    							
    							Logger.info("Phone State Changed to IDLE: AutoSideloader Service Started for HAVA \"" + havaName + "\"");
    					}
						else {
							// If no HAVA is currently selected don't do anything for now just return
							Logger.info("Phone State Changed to IDLE: AutoSideloader Service Started for HAVA \"" + havaName + "\"");
							Logger.info("Phone State Changed to IDLE: Not starting thread for a blank HAVA");
							// This return skips the superclass callback.
							return;
						}
    				}
    				else {
    					// If explicitly ignoring next state then just reset the ignoring flag
    					ignoreNextIdle = false;
    				}
					// The ignore flag is one-shot: after one skipped IDLE, later IDLE states
					// restart the thread.
					break;
    			}
    			
    			// Ringing stops the thread and leaves the reference in place, so the next IDLE can
    			// replace it.
    			case TelephonyManager.CALL_STATE_RINGING: {
    				// If there is an existing download active
    				if (null != sideloadThread) {
    					// Notify the sideloader thread to exit in its next iteration
    					synchronized (sideloadThread.stopFlag.stopRequested) {
    						if (!sideloadThread.stopFlag.stopRequested) {
    							sideloadThread.stopFlag.stopRequested = true;
    						}
    						else {
    							// A stop already in progress makes this a no-op. That path also
    							// skips the log message and the superclass callback.
    							return;
    						}
    					}
    					
    					// Interrupt the thread if it is in waiting cycle
    					sideloadThread.interrupt();
    					
    					// Wait for the thread to exit
    					try {
    						sideloadThread.join();
    					} catch (InterruptedException e) {
    						Logger.logException(e);
    					}
    				}
    				
					Logger.info("Phone State Changed to RINGING: AutoSideloader Service Stopped");
					break;
    			}
    		}
    		
	        // Forwarded only when the switch does not return first.
	        super.onCallStateChanged(state, incomingNumber);
        }
      
    }
}

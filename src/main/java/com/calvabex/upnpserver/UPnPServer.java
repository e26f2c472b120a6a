/*
 * Runs a bound Android service that publishes MediaStore videos, audio and photos, plus a list of
 * downloaded recordings, to a native UPnP media server loaded over JNI, and relays renderer
 * commands from a client. Client requests arrive through a Messenger and run one at a time on a
 * single HandlerThread in ServiceHandler. The storage and Wi-Fi broadcast receivers queue the same
 * request codes instead of acting directly. Two MediaCursors sets hold the query results:
 * externalFirst picks which set is sent back to the client, while populateList always reads the
 * external set when filling the server's containers. serverState gates start and stop, and the
 * playback and renderer commands only reach the native control point while it reads as active.
 */
package com.calvabex.upnpserver;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.MediaColumns;
import android.provider.MediaStore.Video;

import app.log.Logger;
import app.log.NetworkUtils;

import com.calvabex.api.HttpUtils;
import com.calvabex.scheduler.DownloadListManager;
import com.calvabex.scheduler.MediaRendererUI;
import com.calvabex.scheduler.StoragePaths;
import com.evnetia.android.havaplayer.device.HavaEntry;
import com.evnetia.android.havaplayer.device.HavaManager;
import com.evnetia.android.havaplayer.boxes.FileCrypto;
import com.evnetia.android.havaplayer.boxes.Mp4Recorder;
import com.evnetia.config.BrandConfig;
import com.evnetia.androidplayer.R;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class UPnPServer extends Service implements MediaListener
{
	/**
	 * Local vars
	 */
	private String logTag = null;
	/**
	 * Built in onCreate with serviceHandler and this service as listener. onDestroy unregisters it
	 * from the content resolver.
	 */
	private MediaChangeObserver mediaObserver = null;
	/**
	 * Wraps serviceHandler; its binder is what onBind hands to clients.
	 */
	private Messenger serviceMessenger = null;
	/**
	 * Replaced by msg.replyTo on every handled message, so replies go to whichever client sent the
	 * latest request. While null, sendToClient drops the reply.
	 */
	private Messenger clientMessenger = null;
	/**
	 * Both sets get the same volume queries. They differ in the enabled flag chosen at
	 * construction, which switches each query's sort between title and date added.
	 */
	private MediaCursors externalCursors = null;
	private MediaCursors internalCursors = null;
	private HandlerThread workerThread = null;
	/**
	 * Picks which cursor set is sent to the client: true means externalCursors. GET_CURSOR can
	 * overwrite it with a boolean in msg.obj.
	 */
	private boolean externalFirst = true;
	private BroadcastReceiver mediaReceiver = null;
	private BroadcastReceiver wifiReceiver;
	/**
	 * Holds one of the states listed in START_UPNP_SERVER. It is written only on the handler
	 * thread, plus the final reset in onDestroy after that thread has been joined.
	 */
	private int serverState = 0;
	
	/**
	 * Query projections
	 */
	private static String[] videoProjection = new String[] {
		MediaColumns._ID,
		MediaColumns.DATA,
		MediaColumns.DISPLAY_NAME,
		MediaColumns.TITLE,
		Video.Media.DURATION,
		MediaColumns.SIZE,
		Video.Media.MINI_THUMB_MAGIC,
		Video.Media.DATE_ADDED
	};
	
	/**
	 * Same columns as the video projection except the thumbnail column, which audio rows lack.
	 */
	private static String[] audioProjection = new String[] {
		MediaColumns._ID,
		MediaColumns.DATA,
		MediaColumns.DISPLAY_NAME,
		MediaColumns.TITLE,
		Audio.Media.DURATION,
		MediaColumns.SIZE,
		Audio.Media.DATE_ADDED
	};
	
	/**
	 * Carries a thumbnail column but no duration, unlike the video projection.
	 */
	private static String[] imageProjection = new String[] {
		MediaColumns._ID,
		MediaColumns.DATA,
		MediaColumns.DISPLAY_NAME,
		MediaColumns.TITLE,
		MediaColumns.SIZE,
		Images.Media.DATE_ADDED,
		Images.Media.MINI_THUMB_MAGIC
	};
	
	/**
	 * JNI routines
	 */
	static {
		// Loads the library behind the native methods declared at the end of the class; it must be
		// loaded before any of them is called.
		System.loadLibrary("upnp-jni");
	}
	
	/**
	 * Constructor
	 */
	public UPnPServer() {
		super();
		logTag = "UPnPServer";
	}
	
	/**
	 * Helper methods
	 */
	private boolean isRunning() {
		// Only state 3 counts as running; loading (2) and error (4) both read as not running.
		return serverState == 3;
	}
	
	/**
	 * Maps a container code to the localized container name: 0 gives the recordings name formatted
	 * with the product name, 1 photos, 2 audio, 3 videos, anything else null. The same name is
	 * passed to AddFileListToContainer and to the control point play calls, so both sides refer to
	 * the same container.
	 */
	private String getListName(int mediaType) {
		
		String containerName = null;
		
		switch (mediaType) {
		
		case 0:
			containerName = getString(R.string.vulkano_recordings, BrandConfig.getProductName(getApplicationContext()));
			break;
		
		case 1:
			containerName = getString(R.string.photos_list);
			break;
		
		case 2:
			containerName = getString(R.string.album_list);
			break;
		
		case 3:
			containerName = getString(R.string.videos_list);
			break;
		
		default:
			
			break;
		}
		
		return containerName;
	}
	
	/**
	 * Builds parallel path and title arrays for one container and hands them to the native server
	 * in a single call, which replaces what the container lists. It returns early without
	 * publishing when MediaRendererUI.isSupportedCount(mediaType) is true.
	 */
	private void populateList(int mediaType) {
		
		if (MediaRendererUI.isSupportedCount(mediaType)) {
			return;
		}
		
		String containerName = null;
		String title = null;
		String path = null;
		Cursor internal = null;
		Cursor external = null;
		
		// Only codes 1 to 3 pick cursors; code 0 uses the recordings list below, and any other
		// code leaves both cursors null, so an empty list is published under a null name.
		switch (mediaType) {
		
		case 1: // photos
			external = externalCursors.imageExternalCursor;
			internal = externalCursors.imageInternalCursor;
			path = MediaStore.MediaColumns.DATA;
			title = MediaStore.MediaColumns.TITLE;
			break;
		
		case 2: // audio
			external = externalCursors.audioExternalCursor;
			internal = externalCursors.audioInternalCursor;
			path = MediaStore.MediaColumns.DATA;
			title = MediaStore.MediaColumns.TITLE;
			break;
		
		case 3: // videos
			external = externalCursors.videoExternalCursor;
			internal = externalCursors.videoInternalCursor;
			path = MediaStore.MediaColumns.DATA;
			title = MediaStore.MediaColumns.TITLE;
			break;
		
		default:
			break;
		}
		
		// Recordings come from the DownloadListManager stored by refreshMediaList, not from
		// MediaStore. With no list loaded, the count stays 0 and empty arrays are published.
		if (mediaType == 0) {

			int vulkanoFilesCount = 0;
			if (externalCursors.mediaList != null && externalCursors.mediaList.items != null) {
				vulkanoFilesCount = externalCursors.mediaList.items.size();
			}
			String[] paths = new String[vulkanoFilesCount];
			String[] titles = new String[vulkanoFilesCount];
					
			for (int i = 0; i < vulkanoFilesCount; i++) {

				paths[i] = externalCursors.mediaList.items.elementAt(i).filePath;
				// A title gets the path's extension appended: fileTitle "Match" with path
				// "/v/rec.mp4" becomes "Match.mp4". An item with a null or empty title leaves
				// titles[i] null.
				if (externalCursors.mediaList.items.elementAt(i).fileTitle != null &&
					!externalCursors.mediaList.items.elementAt(i).fileTitle.equals("")) {
					String myFilePath = externalCursors.mediaList.items.elementAt(i).filePath;

					titles[i] = externalCursors.mediaList.items.elementAt(i).fileTitle;
					int index = myFilePath.lastIndexOf(".");
					if (index >= 0) {
						titles[i] = titles[i] + myFilePath.substring(index, myFilePath.length());
					}

				}
			}
			
			containerName = getListName(mediaType);
			AddFileListToContainer(containerName, paths, titles);

			// No more to do here, so returning
			return;
		}
		
		int externalCount = 0;
		int internalCount = 0;
		/*
		 * Just to make sure that external was not un-mounted
		 * while the code comes here
		 */
		if (external != null && HttpUtils.isExternalStorageMounted()) {
			externalCount = external.getCount();
		}
		if (internal != null) {
			internalCount = internal.getCount();
		}

		// External rows fill the front of the arrays and internal rows follow at an offset of
		// externalCount: with 3 external and 2 internal, the internal entries land at indexes 3
		// and 4.
		String[] paths = new String[externalCount + internalCount];
		String[] titles = new String[externalCount + internalCount];

		if (externalCount + internalCount > 0) {
			
			for (int i = 0; i < externalCount; i++) {
				external.moveToPosition(i);
				paths[i] = external.getString(external.getColumnIndexOrThrow(path));
				titles[i] = external.getString(external.getColumnIndexOrThrow(title));
				// Appends the extension, including the dot, taken from the last dot in the path:
				// title "Song" with path "/m/a.mp3" becomes "Song.mp3". A path with no dot leaves
				// the title unchanged.
				int index = paths[i].lastIndexOf(".");
				if (index >= 0) {
					titles[i] = titles[i] + paths[i].substring(index, paths[i].length());
				}
			}
			
			for (int i = 0; i < internalCount; i++) {
				internal.moveToPosition(i);
				paths[i + externalCount] = internal.getString(internal.getColumnIndexOrThrow(path));
				titles[i + externalCount] = internal.getString(internal.getColumnIndexOrThrow(title));
				int index = paths[i + externalCount].lastIndexOf(".");
				if (index >= 0) {
					titles[i + externalCount] = titles[i + externalCount] +
							paths[i + externalCount].substring(index, paths[i + externalCount].length());
				}
			}
		}
		
		containerName = getListName(mediaType);
		AddFileListToContainer(containerName, paths, titles);
	}
	
	/**
	 * Returns the name of the first interface holding an address that is not loopback, not
	 * link-local, not one fixed excluded address, and private according to NetworkUtils. It
	 * returns null if no interface qualifies or enumeration throws.
	 */
	private static String getWifiInterfaceName() {
		
		String intfName = null;
		
		try {

			boolean intfNameUpdated = false;
			Enumeration<NetworkInterface> ints = NetworkInterface.getNetworkInterfaces();
			
			while(ints.hasMoreElements()) {
				
				// The inner break only leaves the address loop; this flag stops the interface loop
				// on the next pass, so the first match wins.
				if (intfNameUpdated) {
					break;
				}
				
				NetworkInterface intf = (NetworkInterface)ints.nextElement();
				Enumeration<InetAddress> addrs = intf.getInetAddresses();
		     
				while(addrs.hasMoreElements()) {
				
					InetAddress addr = (InetAddress)addrs.nextElement();
					if(!addr.isLoopbackAddress() && !addr.isLinkLocalAddress() &&
							!("192.168.16.2".equals(addr.getHostAddress().toString())) &&
							NetworkUtils.isPrivateAddress(addr)) {

						intfName = intf.getName();
						intfNameUpdated = true;
						break;
					}
				}
			}
		} catch (SocketException ex) {
			Logger.error(ex.toString());
		}
		
		return intfName;
	}
	
	/**
	 * Thin wrapper over ContentResolver.query with no selection arguments; the where clause must
	 * already be complete text. The result may be null.
	 */
	private Cursor queryMedia(final String[] projection, final Uri baseUri, final String whereClause, final String orderBy) {
		
		final ContentResolver resolver = getContentResolver();
		final Cursor cursor = resolver.query(baseUri, projection, whereClause, null, orderBy);
		return cursor;
	}
	
	private Cursor queryAudio(MediaCursors cursors, boolean externallyQuery) {
		
		// Audio is only queried on the external drive
		if (MediaRendererUI.isSupportedCount(2) || !externallyQuery) {
			return null;
		}
		
		Uri baseUri = (externallyQuery)?Audio.Media.EXTERNAL_CONTENT_URI:Audio.Media.INTERNAL_CONTENT_URI;
		// Only rows flagged as music are kept. The sort is by title when the set's enabled flag is
		// set, otherwise by date added.
		Cursor cursor = queryMedia(audioProjection, baseUri, Audio.Media.IS_MUSIC + " = 1", (cursors.enabled)?MediaStore.MediaColumns.TITLE:Audio.Media.DATE_ADDED);
		if(cursor != null) {
			cursor.deactivate();
		}
		
		return cursor;
	}
	
	private Cursor queryVideo(MediaCursors cursors, boolean externallyQuery) {
		
		if (MediaRendererUI.isSupportedCount(3)) {
			return null;
		}
		
		Uri baseUri = (externallyQuery)?Video.Media.EXTERNAL_CONTENT_URI:Video.Media.INTERNAL_CONTENT_URI;
		// Rows whose path contains the package name are excluded; findRecording uses the same
		// package-name test to pick out the recordings served through list 0.
		Cursor cursor = queryMedia(videoProjection, baseUri, MediaStore.MediaColumns.DATA + " NOT LIKE '%" + getPackageName() + "%'", (cursors.enabled)?MediaStore.MediaColumns.TITLE:Audio.Media.DATE_ADDED);
		if(cursor != null) {
			cursor.deactivate();
		}
		
		return cursor;
	}
	
	/**
	 * Unlike audio and video, there is no isSupportedCount check here, so images are queried for
	 * both volumes.
	 */
	private Cursor queryImages(MediaCursors cursors, boolean externallyQuery) {
		
		Uri baseUri = (externallyQuery)?Images.Media.EXTERNAL_CONTENT_URI:Images.Media.INTERNAL_CONTENT_URI;
		Cursor cursor = queryMedia(imageProjection, baseUri, MediaStore.MediaColumns.DATA + " NOT LIKE '%" + getPackageName() + "%'", (cursors.enabled)?MediaStore.MediaColumns.TITLE:Audio.Media.DATE_ADDED);
		if(cursor != null) {
			cursor.deactivate();
		}
		
		return cursor;
	}

	/**
	 * Reloads the downloaded-recordings list for the selected device into both cursor sets, which
	 * then share one DownloadListManager instance. When no device is selected, the previous list
	 * stays in place.
	 */
	private void refreshMediaList() {

		HavaEntry havaEntry = HavaManager.getInstance(getApplicationContext()).getSelectedEntry();
		if (havaEntry != null) {
			DownloadListManager downloadListManager = new DownloadListManager(StoragePaths.getVideoDirectory(getApplicationContext()), havaEntry.getName(), false);
			downloadListManager.loadItems(false);
			internalCursors.mediaList = externalCursors.mediaList = downloadListManager;
		}

	}
	
	/**
	 * Takes the reply Message from serviceHandler's pool and sends it to the last known client. A
	 * send failure is logged and swallowed, so a dead client cannot end the worker thread.
	 */
	private void sendToClient(int what, Object obj) {
		if(clientMessenger != null) {
			try {
				Message msg = serviceHandler.obtainMessage(what, obj);
				clientMessenger.send(msg);
			} catch (Exception ex) {
				Logger.logException (ex);
				Logger.error("Probably remote client is killed");
			}
		}
	}
	
	/**
	 * Message handler
	 */
	private final class ServiceHandler extends Handler {   
        
		public ServiceHandler(Looper looper) {
            super(looper);   
        }
   
        @Override   
        public final void handleMessage(Message msg) {
        	
        	// Every request, including ones queued by this service's own receivers, resets the
        	// reply target. The receivers pass the stored clientMessenger to keep it unchanged.
        	clientMessenger = msg.replyTo;
        	
			// This first switch only turns the code into a name for the log line; the second
			// switch does the work.
			String what = "";
			switch(msg.what) {
			case 0:
				what = "MEDIA_TYPE_NONE";
				break;
				
			case 1:
				what = "MEDIA_TYPE_ALL";
				break;
				
			case 2:
				what = "MEDIA_TYPE_VIDEO_EXTERNAL";
				break;
				
			case 3:
				what = "MEDIA_TYPE_VIDEO_INTERNAL";
				break;
				
			case 4:
				what = "MEDIA_TYPE_AUDIO_EXTERNAL";
				break;
				
			case 5:
				what = "MEDIA_TYPE_AUDIO_INTERNAL";
				break;
				
			case 6:
				what = "MEDIA_TYPE_PHOTOS_EXTERNAL";
				break;
				
			case 7:
				what = "MEDIA_TYPE_PHOTOS_INTERNAL";
				break;
				
			case 8:
				what = "GET_CURSOR";
				break;
			
			case 9:
				what = "COMMAND_START_PLAY";
				break;
				
			case 10:
				what = "COMMAND_PLAY";
				break;
				
			case 11:
				what = "COMMAND_PAUSE";
				break;
				
			case 12:
				what = "COMMAND_STOP";
				break;
				
			case 13:
				what = "COMMAND_SET_VOLUME";
				break;
			
			case 14:
				what = "GET_RENDERER_LIST";
				break;
			
			case 15:
				what = "START_UPNP_SERVER";
				break;
				
			case 16:
				what = "STOP_UPNP_SERVER";
				break;
			
			case 17:
				what = "MEDIA_TYPE_VULKANO_RECORDING";
				break;
				
			case 18:
				what = "GET_SEREVR_STATE";
				break;
				
			case 19:
				what = "COMMAND_SET_URI";
				break;
				
			default:
				what = "INVALID REQUEST TYPE";
				break;
			}
			
			Logger.info("Request from UI code = " + what + " clientMessanger = " + String.valueOf(clientMessenger));  
        	
        	switch(msg.what) {
        	case 8: // GET_CURSOR
        		if(msg.obj != null) {
        			// The unboxing cast expects a Boolean; any other non-null object throws a
        			// ClassCastException on the handler thread.
        			externalFirst = (boolean)msg.obj;
        		}
        		MediaCursors cursors = (externalFirst)?externalCursors:internalCursors;
        		sendToClient(8, cursors);
        		break;
        		
        	case 1: // MEDIA_TYPE_ALL
				
				refreshMediaList();
						
        		// Query external first
        		Cursor videoExternal = queryVideo(externalCursors, true);
        		Cursor videoInternal = queryVideo(externalCursors, false);
        		Cursor audioExternal = queryAudio(externalCursors, true);
        		Cursor audioInternal = queryAudio(externalCursors, false);
        		Cursor imageExternal = queryImages(externalCursors, true);
        		Cursor imageInternal = queryImages(externalCursors, false);
				synchronized(externalCursors) {
					// Old cursors are closed before the new ones are stored.
					clearCursors(externalCursors);
					externalCursors.audioExternalCursor = audioExternal;
					externalCursors.audioInternalCursor = audioInternal;
					externalCursors.videoExternalCursor = videoExternal;
					externalCursors.videoInternalCursor = videoInternal;
					externalCursors.imageExternalCursor = imageExternal;
					externalCursors.imageInternalCursor = imageInternal;
					if(externalFirst) {
						sendToClient(1, externalCursors);
					}
				}
				
				// Now query internal and send
				videoExternal = queryVideo(internalCursors, true);
        		videoInternal = queryVideo(internalCursors, false);
        		audioExternal = queryAudio(internalCursors, true);
        		audioInternal = queryAudio(internalCursors, false);
        		imageExternal = queryImages(internalCursors, true);
        		imageInternal = queryImages(internalCursors, false);
				synchronized(internalCursors) {
					clearCursors(internalCursors);
					internalCursors.audioExternalCursor = audioExternal;
					internalCursors.audioInternalCursor = audioInternal;
					internalCursors.videoExternalCursor = videoExternal;
					internalCursors.videoInternalCursor = videoInternal;
					internalCursors.imageExternalCursor = imageExternal;
					internalCursors.imageInternalCursor = imageInternal;
					if(!externalFirst) {
						sendToClient(1, internalCursors);
					}
				}
        		break;
			
			case 9: { // COMMAND_START_PLAY

				// The device's containerID selects the container name through getListName; a code
				// outside 0 to 3 yields a null name.
				MediaDevice renderer = (MediaDevice)msg.obj;

				if (isRunning()) {
					ControlPointPlayFile(renderer, getListName(renderer.containerID), renderer.fullFilePath);
				}

				break;
			}
				
			case 10: // COMMAND_PLAY
				
				if (isRunning()) {
					ControlPointSendPlayCmd((MediaDevice)msg.obj);
				}
				break;
				
			case 11: // COMMAND_PAUSE
				
				if (isRunning()) {
					ControlPointSendPauseCmd((MediaDevice)msg.obj);
				}
				break;
				
			case 12: // COMMAND_STOP
				
				if (isRunning()) {
					ControlPointSendStopCmd((MediaDevice)msg.obj);
				}
				break;
				
			case 13: // COMMAND_SET_VOLUME
				
				if (isRunning()) {
					// The volume travels inside the same MediaDevice object that names the target
					// renderer.
					ControlPointSendVolumeCmd((MediaDevice)msg.obj, ((MediaDevice)msg.obj).volume);
				}
				break;
				
			case 14: { // GET_RENDERER_LIST
				
				// When the server is not active, the client still gets a reply, with a null array.
				MediaDevice[] devices = null;
				if (isRunning()) {
					devices = ControlPointGetDeviceList();
				}
				sendToClient(14, devices);
				break;
			}
			
			case 15: { // START_UPNP_SERVER

				/*
				 * Server states: 0 stopped, 1 stopping, 2 loading, 3 active, 4 error
				 */

				if (serverState != 3 &&
					serverState != 2) {

					serverState = 2;
					// Reports the loading state before the slow queries, then the final state is
					// sent again at the end of this case.
					sendToClient(15, serverState);

					refreshMediaList();

					// Query external first
					videoExternal = queryVideo(externalCursors, true);
					videoInternal = queryVideo(externalCursors, false);
					audioExternal = queryAudio(externalCursors, true);
					audioInternal = queryAudio(externalCursors, false);
					imageExternal = queryImages(externalCursors, true);
					imageInternal = queryImages(externalCursors, false);
					synchronized (externalCursors) {
						clearCursors(externalCursors);
						externalCursors.audioExternalCursor = audioExternal;
						externalCursors.audioInternalCursor = audioInternal;
						externalCursors.videoExternalCursor = videoExternal;
						externalCursors.videoInternalCursor = videoInternal;
						externalCursors.imageExternalCursor = imageExternal;
						externalCursors.imageInternalCursor = imageInternal;
						if (externalFirst) {
							sendToClient(1, externalCursors);
						}
					}

					// Now query internal and send
					videoExternal = queryVideo(internalCursors, true);
					videoInternal = queryVideo(internalCursors, false);
					audioExternal = queryAudio(internalCursors, true);
					audioInternal = queryAudio(internalCursors, false);
					imageExternal = queryImages(internalCursors, true);
					imageInternal = queryImages(internalCursors, false);
					synchronized (internalCursors) {
						clearCursors(internalCursors);
						internalCursors.audioExternalCursor = audioExternal;
						internalCursors.audioInternalCursor = audioInternal;
						internalCursors.videoExternalCursor = videoExternal;
						internalCursors.videoInternalCursor = videoInternal;
						internalCursors.imageExternalCursor = imageExternal;
						internalCursors.imageInternalCursor = imageInternal;
						if (!externalFirst) {
							sendToClient(1, internalCursors);
						}
					}

					// Index 0 holds the IP address and index 1 the MAC, as the log line shows.
					// Both go to the native layer before startMediaShare.
					String[] ipMacAddr = NetworkUtils.getWifiAddressAndMac(getApplicationContext());
					Logger.error("WiFi ip addr = " + ipMacAddr[0] + " WiFi mac addr " + ipMacAddr[1]);

					setInterfaceAddresses(ipMacAddr[0], ipMacAddr[1]);

					// String concatenation turns a null interface name into the text "null".
					String ifname = "" + getWifiInterfaceName();

					String serverName = BrandConfig.getProductName(getApplicationContext()) + "(" +
							Build.BRAND + " " + Build.MODEL + ")";
					String logFilePath = Environment.getExternalStorageDirectory().getPath() +
							File.separator + "logfile_" +
							getPackageName() + ".txt";
					// A return of 0 means success. Only then are the containers filled, in the
					// order recordings, audio, videos, photos; any other return leaves state 4 and
					// publishes nothing.
					if (startMediaShare(ifname, serverName, logFilePath, true) == 0) {

						serverState = 3;

						populateList(0);
						populateList(2);
						populateList(3);
						populateList(1);
					} else {
						serverState = 4;
					}

				} else {

					Logger.error(
							"Server already running OR in just in process to start serverState = " + serverState);
				}

				sendToClient(15, serverState);

				break;
			}

			case 16: { // STOP_UPNP_SERVER

				// Stop runs only from loading or active. From stopped, stopping or error it just
				// logs and re-reports the current state.
				if (serverState != 0 &&
					serverState != 1 &&
					serverState != 4) {
					
					serverState = 1;
					sendToClient(16, serverState);

					stopMediaShare();

					serverState = 0;
				} else {

					Logger.error(
							"Either already stopped or already stopping or was an error in starting " +
							"before serverState = " + serverState);
				}

				sendToClient(16, serverState);

				break;
			}

			case 17: // MEDIA_TYPE_VULKANO_RECORDING
				// The list is reloaded even when the server is not active, so the later START
				// publishes current data; republishing to the native server waits for the active
				// state.
				refreshMediaList();
				if (isRunning()) {
					populateList(0);
				}
				sendToClient(17, null);
				break;

			case 18: // GET_SEREVR_STATE
				sendToClient(18, serverState);
				break;

			case 19: { // COMMAND_SET_URI

				MediaDevice renderer = (MediaDevice) msg.obj;

				if (isRunning()) {
					ControlPointSetMediaToDevice(renderer, getListName(renderer.containerID), renderer.fullFilePath);
				}

				break;
			}

        	default:
        		// Unknown codes, including the MEDIA_TYPE_* codes 0 and 2 to 7 that are only named
        		// for logging, fall through to Handler's default handling, which does nothing.
        		super.handleMessage(msg);
        		break;
        	}
        }   
    };   
	
    @Override   
    public void onCreate() {
        super.onCreate();   

		// Both sets must exist before any message is handled, because every query and swap
		// dereferences them.
		externalCursors = new MediaCursors(true, getApplicationContext());
		internalCursors = new MediaCursors(false, getApplicationContext());
		
        // A single worker thread serializes all requests, so serverState and the cursor swaps see
        // no concurrent handler code.
        workerThread = new HandlerThread("IntentService[" + logTag + "]");
        workerThread.start();
        serviceLooper = workerThread.getLooper();
        serviceHandler = new ServiceHandler(serviceLooper);
        serviceMessenger = new Messenger(serviceHandler);
        mediaObserver = new MediaChangeObserver(serviceHandler, this, getContentResolver());
        
        ConnectivityManager cManager = null;
        NetworkInfo nInfo = null;
        
        cManager = (ConnectivityManager)getSystemService (Context.CONNECTIVITY_SERVICE);
        if(cManager != null) {
        	nInfo =  cManager.getActiveNetworkInfo();
        }
        
        // If Wi-Fi is already up, start is queued at once. clientMessenger is still null here, so
        // that start's replies are dropped until a client sends a request.
        if ((nInfo != null) && (nInfo.getType() == ConnectivityManager.TYPE_WIFI) &&
        	nInfo.isConnected()) {

        	Message msg = serviceHandler.obtainMessage(15);
        	msg.replyTo = clientMessenger;
        	serviceHandler.sendMessage(msg);
        }

        /**
         * External media changes are observed here.
         */
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);

        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        intentFilter.addAction(Intent.ACTION_MEDIA_CHECKING);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
        intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // Media mount broadcasts carry the volume as a file URI, so the filter needs the file
        // scheme to match them.
        intentFilter.addDataScheme("file");
        mediaReceiver = new BroadcastReceiver() {

        	@Override
			public final void onReceive(Context context, Intent intent) {
        		
				Logger.error("SDSDSD :: Current action = " + intent.getAction());

				// Every mount, unmount or removal event queues a recordings refresh (code 17). The
				// scanner and checking actions are only logged.
				if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT) ||
					intent.getAction().equals(Intent.ACTION_MEDIA_BAD_REMOVAL) ||
					intent.getAction().equals(Intent.ACTION_MEDIA_REMOVED) ||
					intent.getAction().equals(Intent.ACTION_MEDIA_SHARED) ||
					intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED) ||
					intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {

					// Refresh the recordings list
					Message msg = serviceHandler.obtainMessage(17);
					msg.replyTo = clientMessenger;
					serviceHandler.sendMessage(msg);

				}
        	}
        };
        registerReceiver(mediaReceiver, intentFilter);

        /**
         * Network Changing state should be observed right here
         */
        IntentFilter networkIntentFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		networkIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        wifiReceiver = new BroadcastReceiver() {

			@Override
			public final void onReceive(Context context, Intent intent) {
				Logger.error("Wifi :: Current action = " + intent.getAction());

				if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
					NetworkInfo netInfo = (NetworkInfo)intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
					Logger.error("NetworkInfo = " + netInfo);

					// Connect queues start and disconnect queues stop. Repeats are harmless
					// because START and STOP ignore requests that don't fit the current state.
					if ((netInfo != null) && (netInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
						if (netInfo.isConnected()) {

							Logger.warning("Wifi :: Connected clientMessanger = " + String.valueOf(clientMessenger));
				        	Message msg = serviceHandler.obtainMessage(15);
				        	msg.replyTo = clientMessenger;
				        	serviceHandler.sendMessage(msg);

				        } else {

							Logger.warning("Wifi :: Disconnected clientMessanger = " + String.valueOf(clientMessenger));
				        	Message msg = serviceHandler.obtainMessage(16);
				        	msg.replyTo = clientMessenger;
				        	serviceHandler.sendMessage(msg);
				        }
					}
				} else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
					final int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
							 					WifiManager.WIFI_STATE_UNKNOWN);
					// Enabling states are ignored; a later connected broadcast triggers the start.
					if((state == WifiManager.WIFI_STATE_DISABLING) ||
					   (state == WifiManager.WIFI_STATE_DISABLED)) {
						// When wifi is being disabled stop the server
						Logger.warning("Wifi :: Disabled clientMessanger = " + String.valueOf(clientMessenger));
						Message msg = serviceHandler.obtainMessage(16);
						msg.replyTo = clientMessenger;
						serviceHandler.sendMessage(msg);
					}

				}
			}
		};
		registerReceiver(wifiReceiver, networkIntentFilter);

	}

	@Override   
    public void onStart(Intent intent, int startId) {   
    }   
      
    @Override   
    public int onStartCommand(Intent intent, int flags, int startId) {   
        onStart(intent, startId);   
        // redeliverIntent defaults to false; while it is false, START_NOT_STICKY is returned, so
        // the system does not restart the service after killing it.
        return redeliverIntent ? START_REDELIVER_INTENT : START_NOT_STICKY;
    }
    
    /**
     * Closes each non-null cursor and nulls its field; callers hold the set's lock when clients
     * may be reading it. The mediaList field is left untouched.
     */
    private static void clearCursors(MediaCursors mCursors) {
    	
    	if(mCursors != null) {
    		
    		if(mCursors.imageExternalCursor != null) {
    			mCursors.imageExternalCursor.close();
    		}
        	
    		mCursors.imageExternalCursor = null;
        		
        	if(mCursors.imageInternalCursor != null) {
        		mCursors.imageInternalCursor.close();
        	}

        	mCursors.imageInternalCursor = null;
        	
        	if(mCursors.audioExternalCursor != null) {
        		mCursors.audioExternalCursor.close();
        	}

        	mCursors.audioExternalCursor = null;
        	
        	if(mCursors.audioInternalCursor != null) {
        		mCursors.audioInternalCursor.close();
        	}

        	mCursors.audioInternalCursor = null;
        	
        	if(mCursors.videoExternalCursor != null) {
        		mCursors.videoExternalCursor.close();
        	}

        	mCursors.videoExternalCursor = null;
        	
        	if(mCursors.videoInternalCursor != null) {
        		mCursors.videoInternalCursor.close();
        	}

        	mCursors.videoInternalCursor = null;
    	}
    }
    
    @Override
    public void onDestroy() {
        // Quitting the looper drops pending messages and joining waits for any running one, so
        // none of the teardown below overlaps a handler run.
        serviceLooper.quit();
        
        if (workerThread != null) {
         	try {
         		workerThread.join();
         		Logger.error("Joinded with UPnP service thread");
         	} catch (InterruptedException ex) {
         		Logger.logException(ex);
         	}
        }

        // Only an active server is stopped here; the other states have no native share to stop.
        if (serverState == 3) {
            stopMediaShare();
            serverState = 0;
        }

        this.clientMessenger = null;
        
        this.mediaObserver.unregisterObservers(getContentResolver());
        this.mediaObserver = null;

        clearCursors(externalCursors);
        externalCursors = null;

        clearCursors(internalCursors);
        internalCursors = null;

        unregisterReceiver(mediaReceiver);

        unregisterReceiver(wifiReceiver);
        
       Logger.error("UPnP server cleanup done");
    }
    
    private volatile Looper serviceLooper;
	private volatile ServiceHandler serviceHandler;
	private boolean redeliverIntent;

    @Override
    public IBinder onBind(Intent intent) {
    	// Clients reach serviceHandler by sending Messages to this binder.
    	return serviceMessenger.getBinder();
    }

	/**
	 * Acts only while the server is active. It looks up the reported device by UDN in a fresh
	 * device list and forwards its transport state and volume to the client, then always sends the
	 * whole list as code 14.
	 */
	public void UpnpCallbackFromJNI(Object data) {

       	if (isRunning()) {

			MediaDevice[] devices = ControlPointGetDeviceList();

			if ((data != null) && (data instanceof MediaDevice)) {

				boolean found = false;
				int i = 0;

				// The loop's i++ runs once more after the match: a match at index 2 exits with i
				// at 3, and the decrement brings it back to 2.
				for (i = 0; ((devices != null) && (i < devices.length)) && (found == false); i++) {

					if (((MediaDevice) data).UDN.equals(devices[i].UDN)) {
						found = true;
					}
				}
				i--;

				if (found == true) {

					String rendererState = devices[i].rcTransportState;
					// A null state or the stopped state is reported as stop (12). Playing maps to
					// 10 and paused to 11; any other state sends none of these, but the volume
					// update still goes out.
					if (rendererState != null && !rendererState.equals(MediaDevice.transportStopped)) {
						if (rendererState.equals(MediaDevice.transportPlaying)) {
							/**
							 * For playing
							 */
							sendToClient(10, devices[i]);
						} else if (rendererState.equals(MediaDevice.transportPausedPlayback)) {
							/**
							 * For pause
							 */
							sendToClient(11, devices[i]);
						}

					} else {
						/**
						 * For stop
						 */
						sendToClient(12, devices[i]);
					}

					/**
					 * For volume change
					 */
					sendToClient(13, devices[i]);
				}
			}

			sendToClient(14, devices);
		}
    }

	/**
	 * Only paths containing the package name are searched. The match against the shared recordings
	 * list ignores case, and null means not a recording.
	 */
	private DownloadListManager.DownloadItem findRecording(String path) {

		if (path.contains(getPackageName())) {

			int vulkanoFilesCount = 0;
			if (externalCursors.mediaList != null && externalCursors.mediaList.items != null) {
				vulkanoFilesCount = externalCursors.mediaList.items.size();
			}
			// The recordings list is expected to be non-empty whenever such a path is asked for.
			Logger.checkCondition((vulkanoFilesCount > 0), "Invalid count this should not be happening");
			for (int i = 0; i < vulkanoFilesCount; i++) {

				DownloadListManager.DownloadItem item = externalCursors.mediaList.items.elementAt(i);
				if (item.filePath.equalsIgnoreCase(path)) {
					Logger.error("Found an entry in the vulkano downloaded recordings");
					return item;
				}
			}
		}

		return null;
	}

	/**
	 * True only for a known recording with either encrypted-header flag set.
	 */
	public boolean isLocallyCreatedVideo(String path) {
		DownloadListManager.DownloadItem available = findRecording(path);
		boolean locallyCreated = false;
		if (available != null) {
			if (available.encryptedHeader || available.vulkanoEncryptedHeader) {
				locallyCreated = true;
			}
		}
		return locallyCreated;
	}

	/**
	 * Returns 0 for anything that is not a recording or has neither flag. encryptedHeader takes
	 * precedence, and offset is passed only to the FileCrypto path.
	 */
	public int readFile(String path, byte[] bytesRequested, int offset) {
		int readBytes = 0;
		DownloadListManager.DownloadItem recording = findRecording(path);
		if (recording != null) {
			if (recording.encryptedHeader) {
				readBytes = Mp4Recorder.readEncryptedHeader(recording, bytesRequested, getPackageName());
			} else if (recording.vulkanoEncryptedHeader) {
				readBytes = FileCrypto.readDecrypted(recording, bytesRequested, offset);
			}
		}
		return readBytes;

	}

	/**
	 * Implemented in the upnp-jni library. Each returns an int status except
	 * ControlPointGetDeviceList, and only startMediaShare's result is checked here.
	 */
	public native int startMediaShare(String ifname, String serverName, String lofilepath, boolean enableLog);
	public native int ControlPointPlayFile(MediaDevice renderObj, String containerName, String fileToPlay);
	public native int ControlPointSetMediaToDevice(MediaDevice renderObj, String containerName, String fileToPlay);
	public native int ControlPointSendPauseCmd(MediaDevice renderObj);
	public native int ControlPointSendPlayCmd(MediaDevice renderObj);
	public native int ControlPointSendStopCmd(MediaDevice renderObj);
	public native int ControlPointSendVolumeCmd(MediaDevice renderObj, int volume);
	public native MediaDevice[] ControlPointGetDeviceList();
	public native int AddFileListToContainer(String containerName, String[] filePathList, String[] filePathSubtitleList);
	public native int stopMediaShare();
	public native int setInterfaceAddresses(String ipAddress, String macAddress);

	/**
	 * Media interface callbacks
	 */
	@Override
	public final void onCommand (int mediaType, Object data) {
		
		/**
		 * Do nothing
		 */
	}
	
	/**
	 * Observer callback, posted through serviceHandler. Each case re-queries one volume for both
	 * cursor sets. It republishes the list only while the server is active.
	 */
	@Override
	public final void onNotified (int mediaType, Object data) {
		
		// Each case re-queries one volume for the external set and then the same volume for the
		// internal set. populateList runs between the two swaps; it reads only the external set,
		// which already holds the new cursor.
		switch(mediaType) {
		
		case 2: // MEDIA_TYPE_VIDEO_EXTERNAL
			Logger.info("External drive have video modification");
			Cursor videoExternal = queryVideo(externalCursors, true);
			synchronized(externalCursors) {
				if(externalCursors.videoExternalCursor != null) {
					
					externalCursors.videoExternalCursor.close();
				}
				
				externalCursors.videoExternalCursor = videoExternal;
				if(externalFirst) {
					sendToClient(mediaType, externalCursors);
				}
			}
			
			if (isRunning()) {
				populateList(3);
			}
			
			// Despite the local name, this queries the external volume, matching the field it
			// replaces.
			Cursor videoInternal = queryVideo(internalCursors, true);
			synchronized(internalCursors) {
				if(internalCursors.videoExternalCursor != null) {
					internalCursors.videoExternalCursor.close();
				}
				
				internalCursors.videoExternalCursor = videoInternal;
				if(!externalFirst) {
					sendToClient(mediaType, internalCursors);
				}
			}
			
			break;
			
		case 3: // MEDIA_TYPE_VIDEO_INTERNAL
			Logger.info("Internal drive have video modification");
			Cursor videoExternalEx = queryVideo(externalCursors, false);
			synchronized(externalCursors) {
				if(externalCursors.videoInternalCursor != null) {
					externalCursors.videoInternalCursor.close();
				}
				
				externalCursors.videoInternalCursor = videoExternalEx;
				if(externalFirst) {
					sendToClient(mediaType, externalCursors);
				}
			}
			
			if (isRunning()) {
				populateList(3);
			}
			
			Cursor videoInternalEx = queryVideo(internalCursors, false);
			synchronized(internalCursors) {
				if(internalCursors.videoInternalCursor != null) {
					internalCursors.videoInternalCursor.close();
				}
				
				internalCursors.videoInternalCursor = videoInternalEx;
				if(!externalFirst) {
					sendToClient(mediaType, internalCursors);
				}
			}
			
			break;
			
		case 4: // MEDIA_TYPE_AUDIO_EXTERNAL
			Logger.info("External drive have audio modification");
			Cursor audioExternal = queryAudio(externalCursors, true);
			synchronized(externalCursors) {
				if(externalCursors.audioExternalCursor != null) {
					externalCursors.audioExternalCursor.close();
				}
				
				externalCursors.audioExternalCursor = audioExternal;
				if(externalFirst) {
					sendToClient(mediaType, externalCursors);
				}
			}
			
			if (isRunning()) {
				populateList(2);
			}
			
			// Same volume as above, the external one, now sorted by the internal set's rule.
			Cursor audioInternal = queryAudio(internalCursors, true);
			synchronized(internalCursors) {
				if(internalCursors.audioExternalCursor != null) {
					internalCursors.audioExternalCursor.close();
				}
				
				internalCursors.audioExternalCursor = audioInternal;
				if(!externalFirst) {
					sendToClient(mediaType, internalCursors);
				}
			}
			
			break;
			
		case 5: // MEDIA_TYPE_AUDIO_INTERNAL
			Logger.info("Internal drive have audio modification");
			Cursor audioExternalEx = queryAudio(externalCursors, false);
			synchronized(externalCursors) {
				if(externalCursors.audioInternalCursor != null) {
					externalCursors.audioInternalCursor.close();
				}
				
				externalCursors.audioInternalCursor = audioExternalEx;
				if(externalFirst) {
					sendToClient(mediaType, externalCursors);
				}
			}
			
			if (isRunning()) {
				populateList(2);
			}
			
			Cursor audioInternalEx = queryAudio(internalCursors, false);
			synchronized(internalCursors) {
				if(internalCursors.audioInternalCursor != null) {
					internalCursors.audioInternalCursor.close();
				}
				
				internalCursors.audioInternalCursor = audioInternalEx;
				if(!externalFirst) {
					sendToClient(mediaType, internalCursors);
				}
			}
			
			break;
			
		case 6: // MEDIA_TYPE_PHOTOS_EXTERNAL
			Logger.info("External drive have photo modification");
			Cursor imageExternal = queryImages(externalCursors, true);
			synchronized(externalCursors) {
				if(externalCursors.imageExternalCursor != null) {
					externalCursors.imageExternalCursor.close();
				}
				
				externalCursors.imageExternalCursor = imageExternal;
				if(externalFirst) {
					sendToClient(mediaType, externalCursors);
				}
			}
			
			if (isRunning()) {
				populateList(1);
			}
			
			// The photos container is republished from the external set before this swap, so only
			// the client's copy depends on it.
			Cursor imageInternal = queryImages(internalCursors, true);
			synchronized(internalCursors) {
				if(internalCursors.imageExternalCursor != null) {
					internalCursors.imageExternalCursor.close();
				}
				
				internalCursors.imageExternalCursor = imageInternal;
				if(!externalFirst) {
					sendToClient(mediaType, internalCursors);
				}
			}
			
			break;
			
		case 7: // MEDIA_TYPE_PHOTOS_INTERNAL
			Logger.info("Internal drive have photo modification");
			Cursor imageExternalEx = queryImages(externalCursors, false);
			synchronized(externalCursors) {
				if(externalCursors.imageInternalCursor != null) {
					externalCursors.imageInternalCursor.close();
				}
				
				externalCursors.imageInternalCursor = imageExternalEx;
				if(externalFirst) {
					sendToClient(mediaType, externalCursors);
				}
			}
			
			if (isRunning()) {
				populateList(1);
			}
			
			Cursor imageInternalEx = queryImages(internalCursors, false);
			synchronized(internalCursors) {
				if(internalCursors.imageInternalCursor != null) {
					internalCursors.imageInternalCursor.close();
				}
				
				internalCursors.imageInternalCursor = imageInternalEx;
				if(!externalFirst) {
					sendToClient(mediaType, internalCursors);
				}
			}
			
			break;
			
		default:
			// Codes other than 2 to 7 are only logged.
			Logger.error("Invalid case is hitting ::: FIXME");
			break;
		}
	}
}

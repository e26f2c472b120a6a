/*
 * Shows one recorded clip's details, all taken from the launching intent's extras, and lets the
 * user play or delete the clip file. A thumbnail beside the details is shown straight away if its
 * PNG already sits next to the clip. Otherwise a ThumbnailGenerator is driven through a
 * ThumbnailScanConnection: onScannerConnected asks the scanner to scan the clip, and
 * onThumbnailReady displays the result. onMediaMountChanged stops this thumbnail work through
 * releaseMedia or restarts it through startThumbnailService. Result codes are set along the way:
 * 100 when thumbnail work starts, 104 when it is released, and 103 after a delete attempt.
 */
package com.calvabex.scheduler;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.Toast;

import app.log.Logger;

import com.calvabex.common.HBaseHttpActivity;
import com.calvabex.upnpserver.ServerConnector;
import com.evnetia.android.havaplayer.util.AppPreferences;
import com.evnetia.android.receiver.MediaBroadcastReceiver;
import com.evnetia.androidplayer.R;
import com.evnetia.config.BrandConfig;

import java.io.File;

/**
 * This is the Activity class to show the details of a particular Recording
 * @see {@link HBaseHttpActivity}
 * 
 */
public class RecordedClipDetails extends HBaseHttpActivity implements ThumbnailCallback {	
	Button watchButton;
	Button deleteButton;
	
	TextView titleView;
	TextView channelNameView;
	TextView timeOfShowView;
	TextView durationView;
	TextView ratingView;
	TextView summaryView;
	TextView descriptionView;
	ImageView channelIconView = null;
	
	String filePath = null;
	String fileId = null;
	String havaFileName;
	
	/** A list manager to handle the download list */
	DownloadListManager recordingStore = null;
	
	/**
	 * Set to true only when constructing the ThumbnailGenerator throws VerifyError and never
	 * reset, so from then on the scanner is never started and releaseMedia skips teardown.
	 */
	private boolean thumbnailsDisabled = false;
	/** The media scanner service connection handler */
	private ThumbnailScanConnection mediaScanner = null;
	/** The thumbnail kind used for the thumbnail file name suffix */
	private int thumbnailSlot = 1;
	/** The thumbnail generation service */
	private ThumbnailGenerator thumbnailService = null;
	/**
	 * Built once in onCreate from filePath and thumbnailSlot; startThumbnailService checks whether
	 * it exists to decide if generation is needed at all.
	 */
	private File thumbnailFile;
	/** The receiver which receives the request when the media is mounted or unmounted */
	private MediaBroadcastReceiver mediaReceiver;
    private TextView genreView = null;
    /**
     * These header flags and the size are copied from the intent in onCreate and handed unchanged
     * to the player.
     */
    private boolean encryptedHeader = false;
    private boolean vulkanoEncryptedHeader = false;
    private long fileSize = 0;
    
	/**
	 * A missing clip file is reported as an absent SD card instead of launching playback.
	 */
	private OnClickListener watchClickListener = new OnClickListener() {
		@Override
		public final void onClick(View v) {
			File f = new File(filePath);
			if(f.exists()) {
				Intent playIntent = new Intent();

				// PlayOnQuery is chosen only when the UPnP preference is "1", the brand service is
				// disabled and container_id is 1; e.g. preference "1" with container_id 0 still
				// opens MediaPlayerActivity.
				if (AppPreferences.getUpnpServer(getApplicationContext()).equalsIgnoreCase("1") && !BrandConfig.getServiceEnabled() && getIntent().getIntExtra("container_id", 0) == 1)
					playIntent.setClass(RecordedClipDetails.this, PlayOnQuery.class);
				else
					playIntent.setClass(RecordedClipDetails.this, MediaPlayerActivity.class);

				playIntent.putExtra("filepath", filePath);
				playIntent.putExtra("encrypted_header", encryptedHeader);
				playIntent.putExtra("vulkano_encrypted_header", vulkanoEncryptedHeader);
				playIntent.putExtra("file_size", fileSize);

				// These come from the raw extras, not the views, so the file_id fallback title
				// used in onCreate is not forwarded.
				playIntent.putExtra("title", getIntent().getStringExtra("title"));
				playIntent.putExtra("time_of_show", getIntent().getStringExtra("time_of_show"));
				playIntent.putExtra("duration", getIntent().getStringExtra("duration"));

				playIntent.putExtra("container_id", getIntent().getIntExtra("container_id", 0));
				playIntent.putExtra("child_position", getIntent().getIntExtra("child_position", 0));

				// The request code depends only on the UPnP preference (11 for "1", else 10), not
				// on which activity was chosen; onActivityResult branches on it.
				startActivityForResult(playIntent, AppPreferences.getUpnpServer(getApplicationContext()).equalsIgnoreCase("1") ? 11 : 10);
			} else {
				Toast.makeText(getApplicationContext(), R.string.sd_card_absent, Toast.LENGTH_LONG).show();
			}
		}
	};

    private OnClickListener deleteClickListener = new OnClickListener() {
    	@Override
    	public final void onClick(View v) {
    		File f = new File(filePath);
    		if(f.exists()) {
		    	final AlertDialog alertDialog = new AlertDialog.Builder(RecordedClipDetails.this).create();
		    	
		    	alertDialog.setTitle(getString(R.string.delete_confirmation));
		    	
		    	alertDialog.setMessage(getString(R.string.delete_file_confirmation));
		    	
		    	alertDialog.setButton(getString(R.string.delete_confirmation_yes), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int choice) {
						// Posting defers the delete until the dialog click callback has returned;
						// the runnable still runs on this same thread.
						Handler handler = new Handler();
						handler.post(new Runnable() {
							@Override
							public final void run() {
								ProgressDialog progressDialog = new ProgressDialog(RecordedClipDetails.this);
								progressDialog.setTitle(getString(R.string.progress_please_wait));
								progressDialog.setMessage(getString(R.string.progress_deleting_file));
								progressDialog.setCanceledOnTouchOutside(false);
								progressDialog.show();
								
								// Reloads the stored list so the removal and save below work on
								// its current contents.
								recordingStore.loadItems(false);
								
								File f = new File(filePath);
								// Thumbnails are removed only if the clip itself was deleted; e.g.
								// "show.mp4" maps to "show" + getSizeSuffix(3) + ".png", and
								// replace changes every ".mp4" in the path.
								if(f.delete()) {
									// remove the thumbnails of the deleted file
									String smallThumbImagePath = filePath.replace(".mp4", StoragePaths.getSizeSuffix(3) + ".png");
									File smallThumbImageFile = new File(smallThumbImagePath);
									if(smallThumbImageFile.exists()) {
										smallThumbImageFile.delete();
									}
									String thumbPath = filePath.replace(".mp4", StoragePaths.getSizeSuffix(1) + ".png");
									File thumbFile = new File(thumbPath);
									if(thumbFile.exists()) {
										thumbFile.delete();
									}
									
									// The entry is removed, and the list saved with the UPnP
									// connector so the server hears of it.
									recordingStore.removeItem(havaFileName, fileId);

									// The store is saved together with this connector right after
									// the entry is removed.
									ServerConnector selectedHavaUUID = ServerConnector.connect(getApplicationContext(), false);
									recordingStore.saveItems(havaFileName, selectedHavaUUID);
								} else {
									// A failed delete is only logged; the progress dialog is still
									// dismissed, 103 is still set and the activity still finishes.
									Logger.error("Could not delete file " + filePath);
								}
								
								progressDialog.dismiss();
								
								setResult(103);
								finish();
							}
						});
					}
				});
		    	
		    	// The negative button has an empty listener, so choosing it just closes the
		    	// dialog.
		    	alertDialog.setButton2(getString(R.string.delete_confirmation_no), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int choice) {
					}
				});
		    	
		    	alertDialog.show();
    		} else {
				Toast.makeText(getApplicationContext(), R.string.sd_card_absent, Toast.LENGTH_LONG).show();
			}
        }
    };
	
	/**
	 * This method gives the location where the thumbnail file is stored
	 * @param name The name of the media file
	 * @return The thumbnail file path as a string
	 */
	@Override
	public final String getThumbnailPath(String name) {
		// The name argument is ignored; the path is derived from filePath and thumbnailSlot
		// exactly as in onCreate, so generator and viewer agree on one file.
		String thumbPath = filePath.replace(".mp4", StoragePaths.getSizeSuffix(thumbnailSlot) + ".png");
		return thumbPath;
	}

	@Override
	public final void onThumbnailReady(String name, String path) {
		// The path argument is ignored and recomputed, so the displayed file is always the one
		// getThumbnailPath reported.
		String thumbPath = filePath.replace(".mp4", StoragePaths.getSizeSuffix(thumbnailSlot) + ".png");
		showThumbnail(new File(thumbPath));
	}
	
	/**
	 * Clears the icon background and hides the fallback text so only the thumbnail image shows.
	 */
	private void showThumbnail(File thumbnailFile) {
		channelIconView.setScaleType(ScaleType.FIT_START);
		channelIconView.setBackgroundDrawable(null);
		findViewById(R.id.channel_icon_text).setVisibility(View.INVISIBLE);
		Logger.error("thumbnailFile.getAbsolutePath() = " + thumbnailFile.getAbsolutePath());
		channelIconView.setImageURI(Uri.parse(thumbnailFile.getAbsolutePath()));
	}

	@Override
	public final void onScannerConnected() {
		// mediaScanner is assigned before connect() in startThumbnailService, so it is set when
		// this callback arrives; the mime type is left null.
		mediaScanner.scanFile(filePath, null);
	}
     
    /** 
     * Called when the activity is first created 
     * */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.recorded_clip_detail);
		Drawable d = getResources().getDrawable(R.drawable.activity_background_grey);
		getWindow().setBackgroundDrawable(d);
		
		logTag = "Recorded Clip Details";
		
		watchButton = (Button)findViewById(R.id.watch_button);
		watchButton.setOnClickListener(watchClickListener);
		
		deleteButton = (Button)findViewById(R.id.delete_button);
		deleteButton.setOnClickListener(deleteClickListener);
		 
		titleView = (TextView)findViewById(R.id.title);
		channelNameView = (TextView)findViewById(R.id.channel_name);
		ratingView = (TextView)findViewById(R.id.ratingBar);
		timeOfShowView = (TextView)findViewById(R.id.timeofshow);
		durationView = (TextView)findViewById(R.id.duration);
		summaryView = (TextView)findViewById(R.id.summary);
		descriptionView = (TextView)findViewById(R.id.description);		
		genreView = (TextView)findViewById(R.id.genre); 
		channelIconView = (ImageView) findViewById(R.id.channel_icon);
		
		TextView profileView = (TextView)findViewById(R.id.profile);
		
		Intent i = getIntent();
		
		// An absent or empty title falls back to the file_id extra.
		String title = i.getStringExtra("title");
		if(title == null || title.equals("")) {
			title = i.getStringExtra("file_id");
		}
		titleView.setText(title);
		channelNameView.setText(i.getStringExtra("channel_name"));
		ratingView.setText(i.getStringExtra("rating"));
		timeOfShowView.setText(i.getStringExtra("time_of_show"));
		durationView.setText(i.getStringExtra("duration"));
		summaryView.setText(i.getStringExtra("summary"));
		descriptionView.setText(i.getStringExtra("description"));
        genreView.setText(i.getStringExtra("genre"));
		profileView.setText(i.getStringExtra("recording_summary"));

		// filePath is dereferenced a few lines below, so the file_path extra must be present.
		filePath = i.getStringExtra("file_path");
        encryptedHeader = i.getBooleanExtra("encrypted_header", false);
        vulkanoEncryptedHeader = i.getBooleanExtra("vulkano_encrypted_header", false);
        fileSize = i.getLongExtra("file_size", 0);
		fileId = i.getStringExtra("file_id");
		havaFileName = i.getStringExtra("file_hava_name");

		// prepare the thumbnail service
		String thumbPath = filePath.replace(".mp4", StoragePaths.getSizeSuffix(thumbnailSlot) + ".png");
		thumbnailFile = new File(thumbPath);
		
		// prepare store manager
		recordingStore = new DownloadListManager(StoragePaths.getVideoDirectory(getApplicationContext()), havaName, false);
		// Loaded once here; the delete path reloads before changing it.
		recordingStore.loadItems(false);
		
		// register a broadcast receiver for the media state change notifications
		if(mediaReceiver == null){
			// Created only if not already present; onDestroy unregisters it and clears the field.
			mediaReceiver = new MediaBroadcastReceiver(this);
		}
		// Also sets result 100 and draws the channel logo before any thumbnail is available.
		startThumbnailService();
	}
	
	@Override
	protected void onDestroy() {
		// Thumbnail work is torn down before the mount receiver is unregistered.
		releaseMedia();
		// un-register media broadcast receiver 
		if(mediaReceiver != null){
			mediaReceiver.unregister(this);
			mediaReceiver = null;
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back still falls through to the superclass, so navigation is unchanged.
				System.gc();
				break;
		}
		
		return super.onKeyDown(keyCode, event);
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
	/** 
	 * This method releases all media related resources
	 */
	private void releaseMedia() {
		// Also restores the channel logo, so an unmounted card leaves no stale thumbnail on
		// screen.
		setResult(104);
		
		showChannelIcon();
		
		if(!thumbnailsDisabled) {
			Logger.info("Lets stop media scanner service");

			// The generator is cancelled and detached but the field is kept, so a later
			// startThumbnailService will not build a new one.
			if(thumbnailService != null) {
				thumbnailService.cancelPendingThumbnails();
				thumbnailService.detach();
			}

			// Clearing the scanner lets startThumbnailService reconnect after the media is mounted
			// again.
			if(mediaScanner != null) {
				mediaScanner.disconnect();
				mediaScanner = null;
			}
		}
	}
	
	private void showChannelIcon() {
		channelIconView.setScaleType(ScaleType.FIT_START);
		
		Intent i = getIntent();
		// Logo lookup uses the imageID, prgsvcid, callLetter and regionCode extras plus a
		// preference value for the region.
		showLogoOrFallback(channelIconView, findViewById(R.id.channel_icon_text), i.getStringExtra("imageID"), i.getStringExtra("prgsvcid"), i.getStringExtra("callLetter"), AppPreferences.getRoviValue(getApplicationContext(), i.getStringExtra("regionCode")), i.getStringExtra("regionCode"));
	}
	
	/**
	 * Start the thumb nail generation service if it not already started
	 */
	private void startThumbnailService() {
		setResult(100);
		
		showChannelIcon();
		
		// An existing PNG is shown directly and no generator or scanner is started.
		if (thumbnailFile.exists()) {
			// if the file is already present in the file system then display it
			Logger.info("File already present so lets use it and don't start the media service");
			showThumbnail(thumbnailFile);
		} else {
			if (thumbnailService == null) {
				// On VerifyError thumbnails are disabled and the logo set just above stays
				// visible.
				try {
					// instantiate the thumbnail service
					thumbnailService = new ThumbnailGenerator(this, thumbnailSlot, recordingStore, getPackageName());
				} catch (VerifyError ve) {
					ve.printStackTrace();
					Logger.error("Caught VerifyError at " + ve.getMessage());
					Logger.error("Thumbnail display will be set to default.");
					
					thumbnailsDisabled = true;
				}
			}
			
			// Connecting only when no scanner exists prevents a second connection on repeated
			// mount events.
			if (!thumbnailsDisabled && mediaScanner == null) {
				Logger.info("Start the media scanner service of thumbnails");
				mediaScanner = new ThumbnailScanConnection(getApplicationContext(), thumbnailService);
				mediaScanner.connect();
			}
		}
	}

	public final void onMediaMountChanged(final boolean mounted) {
		// Both branches touch views, so the work is moved to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				if (!mounted) {
					Logger.error("Media unmounted in Clip detail so lets keep the notification for caller");
					
					releaseMedia();
				} else {
					Logger.error("Media mounted back in Clip detail so reset notification for caller");
					
					startThumbnailService();
				}
			}
		});
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Logger.error("requestCode = " + requestCode + " resultCode = " + resultCode);
		
		switch (requestCode) {
			case 10:
				switch (resultCode) {
					// A 104 from the player means the media went away during playback;
					// releaseMedia then sets 104 for this activity's own caller as well.
					case 104:
						Logger.error("Media unmounted while watching the clip");
						releaseMedia();
						break;
	
					default:
						setResult(100);
						break;
				}
				break;
				
				
			case 11:
				// The child's result is forwarded; e.g. a result of 10 keeps this screen open,
				// while any other value finishes it.
				setResult(resultCode);
				if (resultCode != 10) {
					finish();
				}
				break;
		}
	}
}

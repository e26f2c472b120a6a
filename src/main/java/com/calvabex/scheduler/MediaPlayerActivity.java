/*
 * Plays one local media file, named by the launching intent's "filepath" extra, in a VideoView,
 * and restores the file on exit if it was decrypted for playback. onCreate reads the encryption
 * flags and calls Mp4Recorder.openDecryptedFile or FileCrypto.acquireDecrypted before the view
 * gets the file URI; onDestroy undoes whichever of the two ran. onPrepared and the options menu
 * both compute videoScale through ScaledRect.fit, and the VideoView's overridden onMeasure reads
 * that field when the container is laid out again. The resume position lives in AppPreferences: it
 * is written on pause or eject while playing, cleared on completion or a handled error, and read
 * back in onPrepared. A screen wake lock and a media-eject receiver are held from onCreate until
 * onDestroy.
 */
package com.calvabex.scheduler;

import app.hava.ScaledRect;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import app.log.Logger;

import com.android.vending.licensing.ValidationException;
import com.calvabex.common.HBaseActivity;
import com.evnetia.android.havaplayer.boxes.FileCrypto;
import com.evnetia.android.havaplayer.boxes.IntTriple;
import com.evnetia.android.havaplayer.boxes.Mp4Recorder;
import com.evnetia.android.havaplayer.util.AppPreferences;
import com.evnetia.androidplayer.R;

import java.io.File;
import java.io.IOException;

public class MediaPlayerActivity extends HBaseActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
	/**
	 * Holds the VideoView; its left and top margins, taken from videoScale's offsets, are what
	 * place the video inside the screen.
	 */
	RelativeLayout playerContainer = null;
	private String filePath = null;
	private PowerManager powerManager = null;
	private PowerManager.WakeLock wakeLock = null;
	private VideoView videoView = null;
	private BroadcastReceiver mediaMountReceiver = null;
	/**
	 * Null until the first fit; while it is null or has a non-positive size, the VideoView falls
	 * back to default measuring.
	 */
	private ScaledRect videoScale = null;
	private boolean encryptedHeader = false;
	private boolean vulkanoEncryptedHeader = false;
	/**
	 * Set only when the encrypted-header open succeeds: first and second are used as the video
	 * width and height, third is passed back to reEncryptFile.
	 */
	public IntTriple headerInfo = null;
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0, 1 and 2 map in onOptionsItemSelected to fit modes 1, 2 and 3; only mode 3
		// requests full screen.
		menu.add(0, 0, 0, R.string.aspectratio_sd);
		menu.add(0, 1, 0, R.string.aspectratio_hd);
		menu.add(0, 2, 0, R.string.aspectratio_fullscreen);
		return true;		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;
		switch (item.getItemId()) {
		case 0:
			applyAspectRatio(1, false);
			break;
		case 1:
			applyAspectRatio(2, false);
			break;
		case 2:
			applyAspectRatio(3, true);
			break;	
		default:
			retval = false;
		}
		
		return retval;
	}
	
	/**
	 * Stores the visible size of the media_player layout, e.g. a rect of (0,50)-(800,480) gives
	 * width 800 and height 430; ScaledRect.fit then reads it back through getMax and getMin.
	 */
	private void measurePlayerArea() {
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.media_player);
		Rect rect = new Rect();
		layout.getGlobalVisibleRect(rect);
		com.calvabex.api.RangeHolder.setRange(rect.right - rect.left, rect.bottom - rect.top);
	}
	
	/**
	 * Passes 0 for both video dimensions, so the result depends only on the mode id and the
	 * measured area; requestLayout makes the VideoView re-measure with the new videoScale.
	 */
	private void applyAspectRatio(int id, boolean applyFullScreen) {
		measurePlayerArea();
		videoScale = ScaledRect.fit(id, com.calvabex.api.RangeHolder.getMax(), com.calvabex.api.RangeHolder.getMin(), 0, 0, applyFullScreen);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.setMargins(videoScale.offsetX, videoScale.offsetY, 0, 0);
		playerContainer.setLayoutParams(params);
		playerContainer.requestLayout();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mediaplayer);
		
		Bundle bundle = getIntent().getExtras();		
		filePath = bundle.getString("filepath");
         try {
        	encryptedHeader = bundle.getBoolean("encrypted_header");
     		vulkanoEncryptedHeader = bundle.getBoolean("vulkano_encrypted_header");
     		// encrypted_header wins when both flags are set, and file_size is only read in that
     		// case.
     		if (encryptedHeader) {
     			final long fileSize = bundle.getLong("file_size");
 				headerInfo = Mp4Recorder.openDecryptedFile(filePath, fileSize, getPackageName());
     		} else if (vulkanoEncryptedHeader) {
     			FileCrypto.acquireDecrypted(filePath);
     		}
         } catch (ValidationException  ex) {
        	 	 Logger.logException(ex);
        	 	 headerInfo = null;
        } catch (IOException e) {
        		Logger.logException(e);
        		headerInfo = null;     	
        }
		logTag = "MediaPlayerActivity";
		
        playerContainer = (RelativeLayout) findViewById(R.id.media_player_base);
		
		// Overrides measuring so the video takes the size computed in videoScale instead of the
		// size its parent offers.
		videoView = new VideoView(this) {

			@Override
			protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				if (videoScale != null && videoScale.scaledWidth > 0 && videoScale.scaledHeight > 0) {
					Logger.info("VIDEOVIEW: Desired Width = " + videoScale.scaledWidth + ", Desired Height = " + videoScale.scaledHeight);
					setMeasuredDimension(videoScale.scaledWidth, videoScale.scaledHeight);
				} else {
					Logger.info("VIDEOVIEW: Desired Width & Height are not non-zero");
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			
		};
		// Index 0 places the video below the container's other children in drawing order.
		playerContainer.addView(videoView, 0);
		
		videoView.setVideoURI(Uri.fromFile(new File(filePath)));
		videoView.setFocusable(true);
		videoView.setFocusableInTouchMode(true);
		videoView.setOnPreparedListener(this);
		videoView.setOnErrorListener(this);
		videoView.setOnCompletionListener(this);
		videoView.setMediaController(new MediaController(this));
		powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// Keeps the screen bright for the whole playback; released only in onDestroy.
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "MediaPlayerWakeLock");
		wakeLock.acquire();
		final IntentFilter mediaMountFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		mediaMountFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		// Media mount and eject broadcasts carry file URIs, so the filter needs the "file" scheme
		// to receive them.
		mediaMountFilter.addDataScheme("file");
		// Default result; the unmount dialog replaces it with 104.
		setResult(100);
		registerReceiver(mediaMountReceiver = new BroadcastReceiver() {
			public final void onReceive(Context context, Intent intent) {
				// Only eject acts; mount events are received and ignored.
				if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)) {
					// Must run before stopPlayback, because saveResumePosition writes only while
					// the view is playing.
					saveResumePosition();
					videoView.stopPlayback();
					showUnmountedDialog(getString(R.string.sd_card_removed_while_clip_playback));
				}
			}
		}, mediaMountFilter);	
	}
	
	/**
	 * Nothing is written when paused or stopped, so a position saved earlier stays in place.
	 */
	public final void saveResumePosition() {
		if (videoView.isPlaying()) {
			AppPreferences.saveLastMediaClip(getApplicationContext(), filePath, videoView.getCurrentPosition());
		}
	}
		
	@Override
	public void onPause() {
		saveResumePosition();
		super.onPause();
	}
	public void onCompletion(MediaPlayer mp) {
		// Storing an empty path means the check in onPrepared matches no file, so the next play
		// starts from the beginning.
		AppPreferences.saveLastMediaClip(this, "", 0);
		finish();
	}

	public void onPrepared(MediaPlayer mp) {
		 Logger.error("mp.getVideoWidth() = "  + mp.getVideoWidth());
		 Logger.error("mp.getVideoHeight() = " + mp.getVideoHeight());
		 
		 // Dimensions from the decrypted header take priority over what the player reports.
		 final int videoWidth = (headerInfo != null) ? headerInfo.first :  mp.getVideoWidth();
		 final int videoHeight =  (headerInfo != null) ? headerInfo.second :  mp.getVideoHeight();
		 if (videoWidth > 0 && videoHeight > 0) {
			 measurePlayerArea();
			 videoScale = ScaledRect.fit(0, com.calvabex.api.RangeHolder.getMax(), com.calvabex.api.RangeHolder.getMin(), videoWidth, videoHeight, false);
			 RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			 params.setMargins(videoScale.offsetX, videoScale.offsetY, 0, 0);
			 playerContainer.setLayoutParams(params);
			 playerContainer.requestLayout();					 
		 } else {
			// With no usable size, mode 0 is fitted with zero video dimensions.
			applyAspectRatio(0, false);
		 }
		String lastMediaClip = AppPreferences.getLastMediaClip(getApplicationContext());
		// Seeks only when the saved clip is this same file.
		if (lastMediaClip != null && lastMediaClip.equals(filePath)) {
			int lastMediaPosition = AppPreferences.getLastMediaClipPosition(getApplicationContext());
			videoView.seekTo(lastMediaPosition);
		}	
		if (!videoView.isPlaying()) {
			videoView.start();		
		}
	}
	@Override
	protected void onDestroy() {
		// The receiver goes first so an eject during teardown cannot reach the view after it is
		// cleared.
		unregisterReceiver(mediaMountReceiver);
		mediaMountReceiver = null;
		if (videoView.isPlaying()) {
			videoView.stopPlayback();
		}
		videoView.setOnPreparedListener(null);
		videoView.setOnErrorListener(null);
		videoView.setOnCompletionListener(null);
		videoView.setMediaController(null);
		playerContainer.removeView(videoView);
		// The file is restored only after playback has stopped and the view is removed;
		// re-encryption needs both the flag and a successful open.
		if (encryptedHeader && headerInfo != null) {
			try {
				Mp4Recorder.reEncryptFile(filePath, headerInfo.third);
			} catch (IOException e) {
				Logger.logException(e);
			}
		} else if (vulkanoEncryptedHeader) {
			FileCrypto.releaseDecrypted(filePath);
		}
		videoView = null;
		playerContainer = null;
		filePath = null;
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
		powerManager = null;
		super.onDestroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			System.gc();
		}
		return super.onKeyDown(keyCode, event);
	}
	public final void showUnmountedDialog(String str) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(str);
		builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int which) {
				Logger.error("Media unmounted while watching the clip.");
				// Result 104 replaces the default 100 set in onCreate.
				setResult(104);
				finish();
			}
		});
		builder.show();
	}

	/**
	 * Only extra code -1008 is handled: the resume position is cleared, the activity finishes and
	 * true is returned; every other error returns false and is left to VideoView's default
	 * handling.
	 */
	public boolean onError(MediaPlayer mp, int errorType, int extra) {
		Logger.error(logTag + ": Error in Media Playback: Error = " + errorType + " Specific Type = " + extra);
		boolean errorHandled = false;
		switch(extra) {
		case -1008:
			errorHandled = true;
		}
		if (errorHandled) {
			AppPreferences.saveLastMediaClip(this, "", 0);
			finish();
		}
		return errorHandled;
	}	
}

/*
 * Remote-control screen that plays items of one media container on a renderer device reached
 * through ServerConnector. onCreate reads device_udn, container_id and child_position, registers
 * as a MediaListener and calls sendFlag(null); notifications 1 to 7 repeat sendFlag, and
 * notification 8 delivers the MediaCursors and sends 14. The reply to 14 carries the device list;
 * the device matching the UDN is chosen and refreshClipInfo shows the clip and sends 9 or 19. Prev
 * and next change childPosition, disable both buttons and post a 10-second TimeoutRunnable;
 * replies 9, 10 and 12 cancel it and re-enable navigation through updateNavButtons. The result
 * code becomes 12 when the device is not found and 13 when the container or item is missing;
 * otherwise it stays 10.
 */
package com.calvabex.scheduler;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.log.Logger;

import com.calvabex.common.HBaseActivity;
import com.calvabex.upnpserver.MediaCursors;
import com.calvabex.upnpserver.MediaDevice;
import com.calvabex.upnpserver.MediaListener;
import com.calvabex.upnpserver.MediaThumbnails;
import com.calvabex.upnpserver.ServerConnector;
import com.evnetia.android.havaplayer.util.DateUtils;
import com.evnetia.androidplayer.R;

import java.io.File;

public class MediaRendererUI extends HBaseActivity implements MediaListener {

	private ServerConnector upnpController = null;
	private String deviceUdn = null;
	private int containerId = 0;
	private MediaDevice currentDevice = null;
	private ImageButton playPauseButton = null;
	private SeekBar volumeSeekBar = null;
	private MediaThumbnails thumbnailLoader = null;
	private ImageButton nextButton = null;
	private ImageButton prevButton = null;
	/**
	 * Replaced on notification 8; every count and item read takes its lock.
	 */
	private MediaCursors mediaContainer = null;
	private int childPosition = 0;
	/**
	 * When true the next refresh sends 9, otherwise 19; it is set back to true on stop and on
	 * reply 12.
	 */
	private boolean needsInitialPlay = true;
	/**
	 * Set after the first play command, so later replies to 14 do not refresh and send again.
	 */
	private boolean playStarted = false;
	private TimeoutRunnable timeoutTask = null;

	/**
	 * True for 0 or for 2 and above, false for 1 and for negative counts.
	 */
	public static boolean isSupportedCount(int count) {
		return count >= 2 || count == 0;
	}
	
	/**
	 * Runs 10 seconds after a play request unless a reply removed it; it only re-enables
	 * navigation and sends nothing.
	 */
	private final class TimeoutRunnable implements Runnable {
		public final void run() {
			Logger.error("10 second timeout elapsed and we did not receive response of last play command");
		if (mediaContainer != null) {
			synchronized(mediaContainer) {
				 final int count = MediaCursors.getCount(mediaContainer, containerId);				 			
				 updateNavButtons(count);					
			}
		   }			
	    }	
	}
	/**
	 * it is assumed that caller will obtain lock on media container
	 */
	private void updateNavButtons(final int count) {
		Logger.error("Enabling next/prev button as it is processed");
		if (childPosition < 0) {
			childPosition = 0;
		}
		if (childPosition >= count) {
			childPosition = count - 1;
		}
		prevButton.setEnabled(childPosition > 0);
		nextButton.setEnabled(childPosition < count - 1);
	}
	/**
	 * Copies the seek bar value into the device and sends 13; does nothing until a device is
	 * known.
	 */
	private void sendVolume() {
		if (currentDevice != null) {
			currentDevice.volume = volumeSeekBar.getProgress();
			upnpController.send(13, currentDevice);
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mediaContainer = new MediaCursors(true, this.getApplicationContext());
		setResult(10);
		setContentView(R.layout.media_renderer);
		playPauseButton = (ImageButton)findViewById(R.id.play_pause_button);
		// The tag records whether the pause icon is showing; playPauseListener reads it and
		// setPlaybackIcon writes it.
		playPauseButton.setTag(Boolean.valueOf(false));
		playPauseButton.setOnTouchListener(playPauseListener);
		/**
		 * Keeps screen on while this activity is visible.
		 */
		playPauseButton.setKeepScreenOn(true);
		prevButton = (ImageButton)findViewById(R.id.prev_button);
		prevButton.setOnTouchListener(prevListener);
		nextButton = (ImageButton)findViewById(R.id.next_button);
		nextButton.setOnTouchListener(nextListener);
		volumeSeekBar = (SeekBar)findViewById(R.id.volumeseekbar);
		volumeSeekBar.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public final boolean onTouch(View v, MotionEvent event) {
				// Volume is sent only when the finger lifts, not on every drag step; returning
				// false lets the SeekBar still handle the touch.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					  sendVolume();
				}
				return false;
			}
		});
		Intent intent = getIntent();
		deviceUdn = intent.getStringExtra("device_udn");
		containerId = intent.getIntExtra("container_id", 0);
		childPosition = intent.getIntExtra("child_position", 0);
		try {
		  thumbnailLoader = new MediaThumbnails();
		} catch(VerifyError ve){
			ve.printStackTrace();
		}
		// Navigation stays disabled until a reply or the timeout re-enables it.
		prevButton.setEnabled(false);
		nextButton.setEnabled(false);
		prevButton.postDelayed(timeoutTask = new TimeoutRunnable(), 10*1000);
		upnpController = ServerConnector.connect(getApplicationContext(), false);
		upnpController.addListener((MediaListener)this);
		upnpController.sendFlag(null);
	}
	
	@Override
    protected void onStop() {
		super.onStop();
		// Sends 12 with the current device, which may still be null; needsInitialPlay makes a
		// later refresh send 9 again.
		if (upnpController != null) {
			upnpController.send(12, currentDevice);			
			needsInitialPlay = true;
		}		
		
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		/**
		 * Allows screen to turn off on time out
		 */
		playPauseButton.setKeepScreenOn(false);
		if (upnpController != null) {
			upnpController.removeListener((MediaListener)this);
		}
		upnpController = null;		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean processed = true;
		switch(keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			// setProgress keeps the value inside the bar's range, so repeated presses stop at the
			// ends.
			volumeSeekBar.setProgress(volumeSeekBar.getProgress()+1);
			sendVolume();
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			volumeSeekBar.setProgress(volumeSeekBar.getProgress() - 1);
			sendVolume();
			break;
		// After sending 12 and cancelling the timeout, control falls through to the default case
		// so the normal back handling still runs.
		case KeyEvent.KEYCODE_BACK:
			upnpController.send(12, currentDevice);
			if (timeoutTask != null) prevButton.removeCallbacks(timeoutTask);
		default:
			    processed = super.onKeyDown(keyCode, event);
			break;
		}
		return processed;
	}
	  
	 View.OnTouchListener playPauseListener = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// Pause icon showing sends 11, otherwise 10; the icon itself changes only when the
				// matching reply calls setPlaybackIcon.
				final boolean showPause = (Boolean) v.getTag();
				if (showPause) {
					upnpController.send(11, currentDevice);
				} else {
					upnpController.send(10, currentDevice);					
				}
			}
		return true;
		}
	};
	
	View.OnTouchListener prevListener = new View.OnTouchListener() {

		public final boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (mediaContainer != null) {
					synchronized(mediaContainer) {
						 final int count = MediaCursors.getCount(mediaContainer, containerId);
						 // With an empty container the screen closes with result 13 instead of
						 // moving.
						 if (count > 0) {
							childPosition -= 1;
							Logger.error("Prev :: Disabling prev/next until current request completes");
							prevButton.setEnabled(false);
							nextButton.setEnabled(false);
							prevButton.postDelayed(timeoutTask = new TimeoutRunnable(), 10*1000);
							refreshClipInfo();
						 } else {
							setResult(13);
							finish();								 								 
						 }
					}
				 }
			}
			return true;
		}
	};
	
	View.OnTouchListener nextListener = new View.OnTouchListener() {

		public final boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				 if (mediaContainer != null) {
					 synchronized(mediaContainer) {
						 final int count = MediaCursors.getCount(mediaContainer, containerId);
						 if (count > 0) {
							// The upper bound is not checked here; updateNavButtons clamps the
							// position when the reply or timeout arrives.
							childPosition += 1;
							Logger.error("Next :: Disabling prev/next until current request completes");
							prevButton.setEnabled(false);
							nextButton.setEnabled(false);
							prevButton.postDelayed(timeoutTask = new TimeoutRunnable(), 10*1000);				
							refreshClipInfo();
						 } else {
							setResult(13);
							finish();								 								 
						 }
					 }
				 }		
			}
			return true;
		}
	};

	@Override
	public final void onNotified(final int announceType, final Object message) {
		switch(announceType) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			upnpController.sendFlag(null);
			break;
		case 8:
			// A null message yields a fresh MediaCursors; send 14 then asks for the device list.
			mediaContainer = message != null ? (MediaCursors)message :  new MediaCursors(true, this.getApplicationContext());
			if (mediaContainer != null) {
				synchronized(mediaContainer) {
					upnpController.send(14, null);
					final int count = MediaCursors.getCount(mediaContainer, containerId);					
					if (count > 0) {
						// A position past the end is reset to 0; a position equal to count is left
						// to updateNavButtons, e.g. count 3 and position 3 become 2.
						if (childPosition > count) {
							childPosition = 0;
						}
						updateNavButtons(count);
					} else {
						setResult(13);
						finish();
					}
				}
			}
			break;
		}
	}
	
	@Override
	public final void onCommand(final int commandType, final Object object) {
		// Every command with a null payload is ignored.
		if (object == null) return;
			switch(commandType) {
			case 14:
				final MediaDevice[] devices = (MediaDevice[]) object;
				// UDNs are compared ignoring case and the first match wins; a null array leaves
				// currentDevice unchanged.
				for (int pos = 0; devices != null && pos < devices.length; pos++) {
					if (deviceUdn.equalsIgnoreCase(devices[pos].UDN)) {
						currentDevice = devices[pos];
						break;
					}
				}
				if (currentDevice == null) {
					Logger.error("Critical Error :: FIXME");
					setResult(12);
					finish();
				} else {
					// Starts playback only once per screen, and only when the container has
					// already arrived.
					if (!playStarted && mediaContainer != null) {
						refreshClipInfo();	
					}
				}	
				break;
			case 13:
				currentDevice = (MediaDevice) object;
				volumeSeekBar.setProgress(currentDevice.volume);
				break;
			// Replies 9 and 10 both cancel the pending timeout, show the pause icon, update volume
			// and re-enable navigation.
			case 9:
				if (timeoutTask != null) prevButton.removeCallbacks(timeoutTask);
				setPlaybackIcon(true);
				currentDevice = (MediaDevice) object;
				volumeSeekBar.setProgress(currentDevice.volume);
				if (mediaContainer != null) {
					synchronized(mediaContainer) {
						 final int count = MediaCursors.getCount(mediaContainer, containerId);				 			
						 updateNavButtons(count);						
					}
				}
				break;
			case 10:
				if (timeoutTask != null) prevButton.removeCallbacks(timeoutTask);
				currentDevice = (MediaDevice) object;
				volumeSeekBar.setProgress(currentDevice.volume);
				setPlaybackIcon(true);
				if (mediaContainer != null) {
					synchronized(mediaContainer) {
						 final int count = MediaCursors.getCount(mediaContainer, containerId);
						 updateNavButtons(count);
					}
				}
				break;
			// Unlike the other replies, 12 does not replace currentDevice; it resets
			// needsInitialPlay so the next refresh sends 9.
			case 12:
				if (timeoutTask != null) prevButton.removeCallbacks(timeoutTask);
				setPlaybackIcon(false);
				needsInitialPlay = true;
				if (mediaContainer != null) {
					synchronized(mediaContainer) {
						 final int count = MediaCursors.getCount(mediaContainer, containerId);
						 updateNavButtons(count);
					}
				}
				break;
			case 11:
				currentDevice = (MediaDevice) object;
				volumeSeekBar.setProgress(currentDevice.volume);
				setPlaybackIcon(false);
				break;				
			}
		}
		
		/**
		 * Runs in two phases under the container lock: first the title, date, duration and
		 * thumbnail are shown, then the play command is sent; a missing item in either phase
		 * closes the screen with result 13.
		 */
		private void refreshClipInfo() {
			 if (mediaContainer != null) {
					synchronized(mediaContainer) {
						if (mediaContainer != null) {
							synchronized(mediaContainer) {
							  final Object object = MediaCursors.getItem(mediaContainer, containerId, childPosition);
							  if (object != null) {
								  ((TextView)findViewById(R.id.clip_title)).setText(getString(R.string.schedule_recording_label_title) + " : " +MediaCursors.getTitle(object, containerId));
								  ((TextView)findViewById(R.id.clip_date)).setText(getString(R.string.date_label) + " " + DateUtils.formatDayTimeEpoch(MediaCursors.getDateAdded(object, containerId)));
								  final TextView duration = ((TextView)findViewById(R.id.clip_duration));
								  // Container 1 has no duration shown.
								  if (containerId == 1) {
									  duration.setVisibility(View.INVISIBLE);
								  } else {
									  duration.setVisibility(View.VISIBLE);
									  duration.setText(getString(R.string.recording_details_duration) + " " + DateUtils.formatDuration(MediaCursors.getDuration(object, containerId)));
								  }
								  boolean setDefaultIcon = false;
								  final ImageView imageView = ((ImageView)findViewById(R.id.renderer_thumnails));
								  imageView.setScaleType(ImageView.ScaleType.FIT_START);
								  imageView.setBackgroundDrawable(null);
								  if (object != null) {
									  // Container 0 looks for a PNG next to the clip, e.g.
									  // "/a/clip.mp4" becomes "/a/clip" plus the size suffix plus
									  // ".png".
									  switch(containerId) {
										case 0: {
									               final String path = MediaCursors.getFilePath(object, containerId);
									               final String dstPath = path.replace(".mp4", StoragePaths.getSizeSuffix(1) + ".png");
											       final File bitmapFile = new File(dstPath);
											       if (bitmapFile.exists()) {
											          imageView.setImageURI(Uri.parse(bitmapFile.getAbsolutePath()));
											       } else {
											    	  setDefaultIcon = true;
											       }
											       break;
										}
										// Container 1 hides the play button and the seek bar
										// layout, and uses the generic icon when no thumbnail was
										// set.
										case 1: {
											   boolean thumbnailSet = false;
											   if (thumbnailLoader != null) {
												   try {
													  imageView.setImageBitmap(MediaThumbnails.getThumbnail(getContentResolver(), 
																                   MediaCursors.getId(object, containerId), 
															                       1, 
															                       true));
													  thumbnailSet = true;
												   } catch (Exception ex) {
													  Logger.logException(ex);
												   }
												}
												playPauseButton.setVisibility(View.INVISIBLE);
												findViewById(R.id.seek_bar_layout).setVisibility(View.INVISIBLE);
												setDefaultIcon = !thumbnailSet;
											    break;
										}
										case 2: 
											    try {
												    imageView.setImageDrawable(getResources().getDrawable(R.drawable.music_file));
											    } catch (Exception ex) {
												    Logger.logException(ex);
												    setDefaultIcon = true;
											    }
											    playPauseButton.setVisibility(View.VISIBLE);
											    break;
										// Container 3 asks for a thumbnail with the last flag
										// false, where container 1 passes true.
										case 3: 
											   if (thumbnailLoader != null) {
												   try {
													  imageView.setImageBitmap(MediaThumbnails.getThumbnail(getContentResolver(), 
																			   MediaCursors.getId(object, containerId), 
																			   1, 
																			   false));
												   } catch (Exception ex) {
													  Logger.logException(ex);
													  setDefaultIcon = true;
												   }
											   } else {
												   setDefaultIcon = true;
											   }
											   playPauseButton.setVisibility(View.VISIBLE);
											   break;
										default:
											   setDefaultIcon = true;
											   break;
										}
								  } else {
									  setDefaultIcon = true;
								  }
								  // Shared fallback for a missing PNG, a failed thumbnail or an
								  // unknown container id.
								  if (setDefaultIcon) {
									  imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_videothumbnail_generic));
								  }
								} else {
								  setResult(13);
								  finish();						
								}
							}
						}          		
					synchronized(mediaContainer) {
						  final Object object = MediaCursors.getItem(mediaContainer, containerId, childPosition);
						  if (object != null) {
				              // currentDevice is set by command 14 or a response. Until then
				              // nothing is sent, and command 14 starts playback later.
				              if (currentDevice == null) return;
				              // The file path and container id must be on the device before either
				              // play command is sent.
				              currentDevice.fullFilePath = MediaCursors.getFilePath(object, containerId);  
				              currentDevice.containerID = containerId;
				              if (needsInitialPlay) {
							      upnpController.send(9, currentDevice);	
							      needsInitialPlay = false;
				              } else {
				            	  upnpController.send(19, currentDevice);
				              }
				              playStarted = true;
						  }	else {
							  setResult(13);
							  finish();
						  }
					}
				}           		
       }
			
        }
        /**
         * Keeps the icon and the tag in step, so the next tap sends the command that matches the
         * icon being shown.
         */
        private void setPlaybackIcon(final boolean showPause) {
     	   if (showPause) {
     		   playPauseButton.setBackgroundResource(android.R.drawable.ic_media_pause);
     	   } else {
     		  playPauseButton.setBackgroundResource(android.R.drawable.ic_media_play);
     	   }
     	   playPauseButton.setTag(Boolean.valueOf(showPause));		
        }
		        
   }

/*
 * Builds and sends a request to schedule a recording of the session's current program on a device,
 * and starts live viewing of the current channel. ScheduleRecordingListener's constructor writes
 * channel, input, device index and summary into static fields that every instance shares.
 * startScheduling then launches a ServerRequestTask whose callback fills a
 * ScheduleRecordingRequest and a parallel DeviceSettings in startRequest, and acts on the response
 * code in handleResponse. On success the filled DeviceSettings, kept in the static
 * recordingRequest, is attached to the session program; on a conflict the returned records go into
 * the static conflictSchedule before the conflict editor opens. ViewActionListener blocks repeated
 * taps with a flag that only its onDismiss clears.
 */
package com.evnetia.epg.android.view.actions;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import app.hava.RecordingProfile;
import app.log.Logger;
import app.netaddr.TextTruncator;

import com.calvabex.api.DeviceSettings;
import com.calvabex.api.ItemList;
import com.calvabex.api.RequestCallback;
import com.calvabex.api.ScheduleRecordingRequest;
import com.calvabex.api.ScheduleRecordingResponse;
import com.calvabex.api.ServerRequest;
import com.calvabex.api.ServerRequestTask;
import com.calvabex.api.ServerResponse;
import com.calvabex.api.ShowCard;
import com.calvabex.common.ErrorMessages;
import com.calvabex.common.FinishListener;
import com.calvabex.common.HBaseActivity;
import com.calvabex.common.HBaseHttpActivity;
import com.evnetia.androidplayer.R;
import com.evnetia.config.BrandConfig;
import com.evnetia.android.havaplayer.SdkVersions;
import com.evnetia.android.havaplayer.device.HavaEntry;
import com.evnetia.android.havaplayer.device.HavaManager;
import com.evnetia.android.havaplayer.util.AppPreferences;
import com.evnetia.android.havaplayer.util.DateUtils;
import com.evnetia.android.havaplayer.video.VideoConnectionController;
import com.evnetia.epg.EpgManager;
import com.evnetia.epg.android.view.ConflictEditor;
import com.evnetia.epg.android.view.ShowInfoDetails;
import com.evnetia.epg.cache.Channel;
import com.evnetia.epg.cache.Program;
import com.evnetia.epg.cache.ProgramDetail;
import com.evnetia.epg.cache.Session;

import java.text.ParseException;
import java.util.Random;

public final class RecordingScheduler {
	/**
	 * Listener that sends a schedule recording request for the current program
	 */
	public final static class ScheduleRecordingListener implements
			View.OnClickListener, View.OnTouchListener {
		/**
		 * Hosts the UI for toasts and activity switches, and supplies the device IP, name,
		 * telephony manager and cancel flag used while building and sending the request.
		 */
		private HBaseHttpActivity activity = null;
		/**
		 * Always reset to an empty string by startScheduling before the task starts; it is sent as
		 * the request's userName.
		 */
		private String scheduleTag = null;
		/**
		 * Zero means the program's own duration is sent (see the choice when the request duration
		 * is set); in debug builds it is first clamped to at most 240.
		 */
		private long durationSeconds = 0;
		/**
		 * Start time in epoch seconds; zero means the program's parsed air time is sent instead.
		 */
		private long startTime = 0;
		/**
		 * Callback driven by the ServerRequestTask: startRequest fills the request from session
		 * data and returns -1 when the program date or time cannot be parsed, and handleResponse
		 * turns the server's reply into UI feedback.
		 */
		private RequestCallback scheduleCallback = new RequestCallback() {

			@Override
			public final int startRequest(ServerRequest request) {
				// Clears any earlier cancellation and marks the activity busy; handleResponse
				// clears the busy flag again.
				activity.setCancelled(false);
				activity.setDownloading(true);
				// get recording profile
				RecordingProfile rp = RecordingProfile.forProfile(channelNumber,
						videoInput, hostIndex);

				// get extra information from session
				ProgramDetail detail = Session.getInstance().getDetail();
				// Detail, program and channel all come from the session singleton and are
				// dereferenced without checks, so the session must already hold them; chanList
				// must hold at least one number because element 0 becomes the channel id.
				Program program = Session.getInstance().getProgram();
				Channel channel = Session.getInstance().getChannel();
				int chanList[] = channel.getChannelNumbers();
				
				// Debug-only clamping. Example: a duration of 0 or 3600 becomes 240, while 120
				// stays 120. A nonzero start earlier than the EPG clock (device time plus the
				// settings offset, in seconds) is moved up to that clock; a start of 0 is left
				// alone so the program's time is used.
				if(BrandConfig.debug)
				{
					
					Logger.note("New Strt Time "+ startTime );
					Logger.note("current epg time " + (System.currentTimeMillis() + EpgManager.getInstance().getSettings().getTimeOffset()) / 1000 );
					durationSeconds = (durationSeconds == 0 || durationSeconds > 240) ? 240 : durationSeconds;
					
					if(startTime != 0 && startTime < (System.currentTimeMillis() + EpgManager.getInstance().getSettings().getTimeOffset()) / 1000 )
					{
						startTime = (System.currentTimeMillis() + EpgManager.getInstance().getSettings().getTimeOffset()) / 1000;
					}
				}
				
				// These default to the listener's values and are replaced by the program's own
				// duration and air time only when the program has a positive duration, a date and
				// an air time.
				Long actualDuration = durationSeconds;
				Long searchTime = startTime;
				
				try {
					if ((program.getDurationSeconds() > 0)
							&& (program.getDate() != null)
							&& (program.getAirTime() != null)) {
						Logger.error("NORMAL PATH IS HITTING AT THE TIME OF SCHEDULING THE PROGRAM");
						actualDuration = program.getDurationSeconds();
						String strIso8601Time = program.getDate() + " "
								+ program.getAirTime();
						// "date airTime" is parsed with a zero offset into a value compared
						// against epoch seconds below.
						searchTime = DateUtils.parseUtcOffset(strIso8601Time, 0);
						if (BrandConfig.debug) {
							// With no user start time, a program that has already begun gets its
							// search time moved up to the current EPG clock.
							if((startTime==0) && (searchTime < (System
									.currentTimeMillis() + EpgManager
									.getInstance().getSettings().getTimeOffset()) / 1000L))
							{
								searchTime = (System
										.currentTimeMillis() + EpgManager
										.getInstance().getSettings()
										.getTimeOffset()) / 1000L;
								
								Logger.note("Updated search time to "+searchTime);
								
							}
							String temp = program.getDate() + " "
									+ program.getAirTime();
							// Remaining seconds = program start + program duration - device clock
							// (no EPG offset). Example: start 1000, duration 1800, now 1500 gives
							// 1300, and a clamped duration of 240 stays 240 because the smaller
							// value is kept.
							Long remainingDuration = DateUtils.parseUtcOffset(
									temp, 0)
									+ Long.valueOf(
											program.getDurationSeconds())
											.longValue()
									- (System.currentTimeMillis() / 1000L);
							
							Logger.note("Remaining duration is "+remainingDuration);
							durationSeconds = durationSeconds < remainingDuration ? durationSeconds : remainingDuration;
						}
					} else {
						Logger.error("THIS IS THE CASE OF THE NEW PROGRAM SCHEDULE");
					}
				} catch (NumberFormatException e) {
					// invalid date or time; don't schedule the show
					Logger.logException(e);
					// Both parse failures return before any request field or recordingRequest is
					// written.
					return -1;
				} catch (ParseException e) {
					// invalid date or time; don't schedule the show
					Logger.logException(e);
					return -1;
				}
				// create device settings object for later saving
				recordingRequest = new DeviceSettings();

				// Each chained assignment below stores one value in both a request field and a
				// DeviceSettings field, whatever the latter is called. The file id is the first
				// channel number, "_", search time, "Z0_", actual duration and then a random int
				// with no separator. Example: channel 7, time 5000, duration 1800 and random 42
				// give "7_5000Z0_180042"; the random part can be negative.
				recordingRequest.name = ((ScheduleRecordingRequest) request).fileId = Integer
						.toString(chanList[0])
						+ "_"
						+ searchTime.toString()
						+ "Z0_"
						+ actualDuration.toString() +  (new Random()).nextInt();
				// A user start time wins over the program-derived time; duration is chosen the
				// same way on the next assignment.
				recordingRequest.lastSeen = ((ScheduleRecordingRequest) request).searchTime = (startTime != 0L) ? startTime
						: searchTime;
				recordingRequest.endTime = ((ScheduleRecordingRequest) request).duration = (durationSeconds != 0L) ? durationSeconds
						: actualDuration;
				// The input comes from the EPG settings, not from the input given to the
				// constructor.
				recordingRequest.timeoutSeconds = ((ScheduleRecordingRequest) request).input = new Integer(
						EpgManager.getInstance().getSettings().videoInput);
				((ScheduleRecordingRequest) request).chanId = new Long(
						chanList[0]);
				// maxRetries holds the channel id narrowed back to int.
				recordingRequest.maxRetries = (int) ((ScheduleRecordingRequest) request).chanId;
				recordingRequest.serial = ((ScheduleRecordingRequest) request).recordingTitle = program
						.getName();
				recordingRequest.url = ((ScheduleRecordingRequest) request).shortDescription = detail
						.getDescription();
				((ScheduleRecordingRequest) request).currentTime = new Long(System
						.currentTimeMillis() / 1000);
				// A null device id is sent as an empty string.
				String userId = activity.telephonyManager.getDeviceId();
				recordingRequest.host = ((ScheduleRecordingRequest) request).userId = userId == null ? ""
						: userId;
				recordingRequest.brand = ((ScheduleRecordingRequest) request).userName = scheduleTag;
				recordingRequest.type = ((ScheduleRecordingRequest) request).recordingProfile = rp.type;
				recordingRequest.detail = ((ScheduleRecordingRequest) request).episodeTitle = detail
						.getEpisodeTitle();
				recordingRequest.url = ((ScheduleRecordingRequest) request).shortDescription = detail
						.getDescription();
				recordingRequest.label = ((ScheduleRecordingRequest) request).channelId = channel
						.getSourceName();
				// scheduleId is "tmsId_date_airTime" when the program has a non-empty TMS id,
				// otherwise an empty string.
				String msg = (program.getTmsId().length() > 0) ? (program
						.getTmsId() + "_" + program.getDate() + "_" + program.getAirTime())
						: "";
				recordingRequest.message = ((ScheduleRecordingRequest) request).scheduleId = msg;

				// create show card details
				if (recordingRequest.handler == null) {
					recordingRequest.handler = new ShowCard();
				}

				// Add additional details
				recordingRequest.errorCount = ((ScheduleRecordingRequest) request).videoBitrate = rp.bitrate;
				recordingRequest.resultCode = ((ScheduleRecordingRequest) request).videoHeight = rp.height;
				recordingRequest.statusCode = ((ScheduleRecordingRequest) request).videoWidth = rp.width;
				recordingRequest.handler.showCardId = ((ScheduleRecordingRequest) request).showCardId = program
						.getShowcardId();
				recordingRequest.handler.genre = ((ScheduleRecordingRequest) request).genre = program
						.getGenre();
				recordingRequest.handler.rating = ((ScheduleRecordingRequest) request).rating = detail
						.getRating();
				recordingRequest.handler.prgSvcId = ((ScheduleRecordingRequest) request).prgSvcId = channel
						.getPrgSvcId();
				recordingRequest.handler.imageId = ((ScheduleRecordingRequest) request).imageId = channel
						.getImageId();
				recordingRequest.handler.callLetter = ((ScheduleRecordingRequest) request).callLetters = channel
						.getCallLetters();
				// The region comes from the activity class's static current logo, or "" when no
				// logo is set.
				recordingRequest.handler.regionCode = ((ScheduleRecordingRequest) request).regionCode = (HBaseHttpActivity.currentLogo != null) ? HBaseHttpActivity.currentLogo.region
						: "";

				// build recording summary
				recordingRequest.handler.recordingSummary = ((ScheduleRecordingRequest) request).recordingSummary = AppPreferences
						.buildRecordingSummary(activity.getApplicationContext(),
								channelNumber, videoInput, hostIndex,
								extraParams);
				request.session = activity.cancelFlag;
				
				//Scheduler audit logs
				ScheduleRecordingRequest srq = (ScheduleRecordingRequest) request;
				// Audit dump of the request fields, written at error level.
				Logger.error("**************************** Schedule Request *****************************");
				Logger.error("File ID = " + srq.fileId);
				Logger.error("Search Time = " + srq.searchTime);
				Logger.error("Video input = " + srq.input);
				Logger.error("Channel number = " + srq.chanId) ;
				Logger.error("Duration = " + srq.duration);
				Logger.error("Current time = " + srq.currentTime);
				Logger.error("Episode Title = " + srq.episodeTitle);
				Logger.error("Short Description = " + srq.shortDescription);
				Logger.error("Recording title = " + srq.recordingTitle);
				Logger.error("Channel name = " + srq.channelId);
				Logger.error("Actual Duration = " + srq.actualDuration);
				Logger.error("Recording Profile ID = " + srq.recordingProfile);
				Logger.error("Video bitrate = " + srq.videoBitrate);
				Logger.error("Video width = " + srq.videoWidth);
				Logger.error("Video height = " + srq.videoHeight);
				Logger.error("Schedule ID = " + srq.scheduleId);
				Logger.error("ShowCardID = " + srq.showCardId);
				Logger.error("Genre = " + srq.genre);
				Logger.error("Rating = " + srq.rating);
				Logger.error("prgSvcId = " + srq.prgSvcId);
				Logger.error("recordingSummary = " + srq.recordingSummary);
				Logger.error("Image ID = " + srq.imageId);
				Logger.error("Call Letter = " + srq.callLetters);
				Logger.error("Region COde = " + srq.regionCode);
				Logger.error("***************************************************************************");
				return 0;
			}

			@Override
			public final int handleResponse(final ServerResponse response) {
				// A null response shows nothing, but the busy flag is still cleared at the end.
				if (response != null) {
					// look for cancellation or errors and display appropriate
					// message
					if (response.responseCode == 0) {
						try {
							// retryCount is 2 unless the recording window contains the current EPG
							// time, in which case it becomes 1.
							recordingRequest.retryCount = 2;

							long cTime = 0;
							long eTime = 0;
							
							// The window uses the user start and duration when both are nonzero,
							// otherwise the program's air time and duration, all in milliseconds.
							// Example: start 1000 s and duration 240 s give 1,000,000 to 1,240,000
							// ms; an EPG time of 1,100,000 falls inside, so retryCount becomes 1.
							if (startTime != 0 && durationSeconds != 0) {
								Logger
										.error("Lets take the user modified time in cosideration for deciding recording ongoing locally");
								cTime = startTime*1000;
								eTime = (durationSeconds)*1000;
							}
							else {
								Program program = Session.getInstance()
										.getProgram();
								cTime = DateUtils
										.parseCalendarOffset(
												program.getDate()
														+ " "
														+ program
																.getAirTime(),
												DateUtils.counter)
										.getTimeInMillis();
								eTime = program.getDurationSeconds() * 1000;
							}
							
							long currentTimeInMillis = System.currentTimeMillis() + EpgManager.
							getInstance().getSettings().getTimeOffset();
							long eventTimeInMillis = cTime;
							long endTimeInMillis = eventTimeInMillis + eTime;
							Logger.error("currentTimeInMillis = "
									+ currentTimeInMillis
									+ " eventTimeInMillis = "
									+ eventTimeInMillis);
							
							// Both bounds are exclusive, so a recording starting exactly now keeps
							// retryCount 2.
							if (currentTimeInMillis > eventTimeInMillis
									&& currentTimeInMillis < endTimeInMillis) {
								recordingRequest.retryCount = 1;
							}
						} catch (ParseException e) {
						}

						// Code 0: the session program keeps the filled DeviceSettings even if date
						// parsing failed above.
						Session.getInstance().getProgram().setAiring(
								recordingRequest);

						// UI work is posted through a Handler created on the thread that calls
						// handleResponse.
						new Handler().post(new Runnable() {

							@Override
							public void run() {

								// Flags of 0 give the plain confirmation; any other value shows
								// the no-storage message with the ellipsized device name.
								if (response.flags == 0) {
									Toast
											.makeText(
													activity,
													activity
															.getString(R.string.recording_scheduled),
													Toast.LENGTH_LONG).show();
								} else {
									Toast
											.makeText(
													activity,
													String
															.format(
																	activity
																			.getString(R.string.recording_scheduled_no_storage),
																	TextTruncator
																			.ellipsize(activity
																					.havaName)),
													Toast.LENGTH_LONG).show();
								}
								// A details screen refreshes its buttons and stays open; a
								// conflict editor reports result 1 before finishing; any other
								// activity just finishes.
								if (activity instanceof ShowInfoDetails) {
									((ShowInfoDetails) activity)
											.updateButtons();
								} else {
									if (activity instanceof ConflictEditor) {
										activity
												.setResult(
														1,
														null);
									}
									activity.finish();
								}
							}

						});
					} else if (response.responseCode == 2) {
						// Code 2: the response's records go into the static conflictSchedule, and
						// then the conflict editor starts for a result with request code 0.
						new Handler().post(new Runnable() {

							@Override
							public void run() {

								conflictSchedule = ((ScheduleRecordingResponse) response).records;

								Intent intent = new Intent(Intent.ACTION_MAIN,
										null);
								intent.setClass(activity, ConflictEditor.class);
								intent.putExtra(
										"hava_name", activity
												.havaName);
								intent.putExtra("hava_ip",
										activity.havaIp);
								intent
										.putExtra(
												"video_input",
												activity.videoInput);
								activity.startActivityForResult(intent,
										0);
							}

						});
					} else {
						new Handler().post(new Runnable() {

							@Override
							public void run() {

								// Any other code: the mapped error text is appended after a hyphen
								// only when it is non-empty.
								String errorMessage = ErrorMessages
										.getErrorMessage(activity
												.getApplicationContext(),
												response.responseCode);
								Toast
										.makeText(
												activity,
												activity
														.getString(R.string.unable_to_schedule_recording)
														+ ((errorMessage
																.length() > 0) ? (activity
																.getString(R.string.hyphen) + errorMessage)
																: ""),
												Toast.LENGTH_LONG).show();

							}

						});
					}
				}
				// Runs before the posted runnables, so the busy flag is already clear when the
				// toasts appear.
				activity.setDownloading(false);
				return 0;
			}

			@Override
			public final void cancel() {
			}
		};

		/**
		 * Start recording listener
		 * 
		 * @param activity
		 *            Attached activity
		 * @param channelNumber
		 *            Channel number
		 * @param input
		 *            Video input
		 * @param deviceIndex
		 *            Device index
		 * @param startTime
		 *            New time at which the program will start recording
		 * @param durationSeconds
		 *            Recording program duration
		 * @param summary
		 *            Recording summary
		 */
		public ScheduleRecordingListener(HBaseHttpActivity activity,
				int channelNumber, int input, int deviceIndex, long startTime,
				long durationSeconds, String[] summary) {
			// Construction overwrites the static device fields, so the most recently built
			// listener decides the channel, input, host and summary for every listener's request.
			super();
			this.activity = activity;
			this.startTime = startTime;

			Logger.note("Time Offset is "+ EpgManager.getInstance().getSettings().getTimeOffset());
			
			this.durationSeconds = durationSeconds;

			// device information variables
			RecordingScheduler.channelNumber = channelNumber;
			RecordingScheduler.videoInput = input;
			RecordingScheduler.hostIndex = deviceIndex;
			RecordingScheduler.extraParams = summary;
		}

		/**
		 * Builds a new ServerRequestTask, stores it in the activity's downloadTask field and runs
		 * it; the callback above does the rest.
		 */
		public final void startScheduling() {

			// set user name
			scheduleTag = "";
			
			// Debug builds also post a toast about the trial duration limit.
			if(BrandConfig.debug)
			{
				new Handler().post(new Runnable() {

					@Override
					public void run() {
						Toast
								.makeText(
										activity,
										String
												.format(
														activity
																.getString(R.string.trial_schedule_duration_limit),
														4),
										Toast.LENGTH_LONG).show();

					}

				});
			}
			
			// start task for the schedule request
			activity.downloadTask = new ServerRequestTask(
					2, "http://"
							+ activity.havaIp
							+ ":49177",
					scheduleCallback, activity, activity
							.getString(R.string.progress_please_wait),
					activity.getString(R.string.progress_scheduling_recording));
			// The request goes to the activity's device IP on port 49177.
			activity.downloadTask.execute();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		@Override
		public final void onClick(View v) {
			startScheduling();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.view.View.OnTouchListener#onTouch(android.view.View,
		 *      android.view.MotionEvent)
		 */
		@Override
		public final boolean onTouch(View v, MotionEvent event) {
			// Only ACTION_UP schedules; the view shows pressed only while the latest event is
			// ACTION_DOWN. Returning true consumes the touch, so the view's own click handling
			// does not also fire from it.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				startScheduling();
			}
			v.setPressed(event.getAction() == MotionEvent.ACTION_DOWN);
			return true;
		}
	}

	/**
	 * Last DeviceSettings built by startRequest; it stays null until a request has been built.
	 */
	public static DeviceSettings recordingRequest = null;

	/**
	 * These device fields stay at -1 (or null) until a ScheduleRecordingListener is constructed.
	 */
	public static int videoInput = -1;
	public static int channelNumber = -1;
	public static int hostIndex = -1;
	public static String[] extraParams = null;

	/**
	 * Conflict records from the last reply with code 2.
	 */
	public static ItemList conflictSchedule = null;

	/**
	 * Listener that starts viewing the current channel/program
	 */
	public final static class ViewActionListener implements
			View.OnClickListener, View.OnTouchListener,
			DialogInterface.OnDismissListener {
	
		/**
		 * Cast to ShowInfoDetails in startViewing, so only that activity type works here.
		 */
		HBaseActivity activity = null;
		/**
		 * True from the first accepted tap until onDismiss resets it.
		 */
		private Boolean processingLock;
	
		public ViewActionListener(HBaseActivity activity) {
			super();
			this.activity = activity;
			processingLock = false;
		}
	
		/**
		 * A second call while the flag is set only logs and returns, so one viewing start runs per
		 * dismissal.
		 */
		private void startViewing() {
			synchronized (processingLock) {
				if (processingLock) {
					Logger.error("Redundant touch event for view channel/program");
					return;
				} else {
					processingLock = true;
				}
			}
			Logger.error("Processing touch event for view channel/program");
			// The first channel number of the session channel is the one streamed.
			final int[] channelNumbers = Session.getInstance().getChannel()
					.getChannelNumbers();
			
			((ShowInfoDetails) activity).player = VideoConnectionController
					.getOrCreate(activity);
			// The device entry is looked up by the activity's device name and passed to the
			// player.
			final HavaEntry entry = HavaManager.getInstance(
					activity.getApplicationContext()).findEntryByName(
					activity.havaName);
			final int profile = AppPreferences
					.getLiveStreamingProfile(activity.getApplicationContext());
			// On Gingerbread or later, with a streaming profile of 1 or less and a player that can
			// record the entry, a one-time settings hint is shown and recording starts once it
			// finishes; otherwise recording starts at once.
			if (!SdkVersions.isPreGingerbread() && profile <= 1
					&& ((ShowInfoDetails) activity).player
							.canRecord(entry)) {
				// Local streaming disabled as the normal profile is set, guide
				// user to alternative
				activity
						.showOnceDialog(
								activity
										.getString(R.string.please_change_setting_to_enable_in_home_streaming),
								"local_disabled_as_normal_profile_set",
								new FinishListener() {
	
									@Override
									public final void onFinished() {
										((ShowInfoDetails) activity).player
												.startRecording(
														entry,
														""
																+ channelNumbers[0],
														EpgManager.getInstance()
																.getSettings().videoInput,
														profile);
									}
	
								});
			} else {
				((ShowInfoDetails) activity).player.startRecording(entry,
						"" + channelNumbers[0],
						EpgManager.getInstance().getSettings().videoInput, profile);
			}
		}
	
		/*
		 * (non-Javadoc)
		 * 
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		@Override
		public final void onClick(View v) {
			startViewing();
		}
	
		/*
		 * (non-Javadoc)
		 * 
		 * @see android.view.View.OnTouchListener#onTouch(android.view.View,
		 *      android.view.MotionEvent)
		 */
		@Override
		public final boolean onTouch(View v, MotionEvent event) {
			// Same handling as the scheduling listener: act on ACTION_UP and consume the touch.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				startViewing();
			}
			v.setPressed(event.getAction() == MotionEvent.ACTION_DOWN);
			return true;
		}
	
		/**
		 * This listener must be registered on a dialog; if no dismissal ever happens, every later
		 * tap is ignored.
		 */
		@Override
		public final void onDismiss(DialogInterface dialog) {
			synchronized (processingLock) {
				Logger.error("Touch event processed for view channel/program");
				processingLock = false;
			}
	
		}
	}

}

/*
 * Shows the selected device's content in three tabs: the recorded tab (local recordings, plus
 * optional phone photos, audio and videos), the ready-to-transfer tab and the scheduled tab. The
 * two remote tabs load lists through ServerRequestTask. When no device address is known, a
 * discovery request runs first, then a configuration request whose listener loads the tab
 * remembered in pendingTab. On the ready tab the user ticks clips and starts one transfer request;
 * its progress, per-file and remaining-time listeners update the shared clipList and append
 * finished files to recordingsCache's media list. Every redraw goes through refreshTab, which
 * sorts the data and installs a new adapter.
 */
package com.calvabex.scheduler;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.remote.protocol.EpgInfo;
import app.log.Logger;
import app.netaddr.TextTruncator;

import com.calvabex.api.ConfigRequest;
import com.calvabex.api.ConfigResponse;
import com.calvabex.api.DeviceSettings;
import com.calvabex.api.ExtendedUpdateRequest;
import com.calvabex.api.HavaLookupRequest;
import com.calvabex.api.HavaLookupResponse;
import com.calvabex.api.ItemList;
import com.calvabex.api.Listeners;
import com.calvabex.api.RangeHolder;
import com.calvabex.api.RecordingsRequest;
import com.calvabex.api.RequestCallback;
import com.calvabex.api.SearchResponseParser;
import com.calvabex.api.ServerRequest;
import com.calvabex.api.ServerRequestTask;
import com.calvabex.api.ServerResponse;
import com.calvabex.common.ErrorMessages;
import com.calvabex.common.FontHelper;
import com.calvabex.common.HBaseAutoRefreshingHttpActivity;
import com.calvabex.scheduler.DownloadListManager.DownloadItem;
import com.calvabex.upnpserver.MediaCursors;
import com.calvabex.upnpserver.MediaListener;
import com.calvabex.upnpserver.MediaThumbnails;
import com.calvabex.upnpserver.ServerConnector;
import com.evnetia.android.havaplayer.boxes.FileCrypto;
import com.evnetia.android.havaplayer.device.HavaEntry;
import com.evnetia.android.havaplayer.device.HavaManager;
import com.evnetia.android.havaplayer.util.AppPreferences;
import com.evnetia.android.havaplayer.util.DateUtils;
import com.evnetia.android.havaplayer.video.VideoActionListener;
import com.evnetia.android.receiver.MediaBroadcastReceiver;
import com.evnetia.androidplayer.R;
import com.evnetia.config.BrandConfig;
import com.evnetia.epg.EpgManager;
import com.evnetia.epg.android.view.ChannelButtonController;
import com.evnetia.epg.android.view.RecordingProfileSelection;
import com.evnetia.epg.query.EpgClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * Acts as the touch listener for the tab and column-header buttons, as the thumbnail callback for
 * the generator created in onCreate, and as the video action listener whose onFinished resets the
 * top panel.
 */
public class MyRecordingsActivity extends HBaseAutoRefreshingHttpActivity implements View.OnTouchListener, ThumbnailCallback, VideoActionListener {
	// tabs
	private static final int TAB_RECORDED = 0;
	/**
	 * Tab ids are the values of currentTab and pendingTab. Because TAB_RECORDED is 0, resetting
	 * pendingTab to 0 means that no remote tab is waiting to load, since configListener loads only
	 * the ready and scheduled tabs.
	 */
	private static final int TAB_READY_TO_TRANSFER = 1;
	private static final int TAB_SCHEDULED = 2;

	// sort orders
	private static final int SORT_NONE = 10;
	/**
	 * Each tab keeps its own order in recordedSortOrder, readySortOrder or scheduledSortOrder.
	 * SORT_NONE only comes back from getSortOrder for an unknown tab, and every sort switch leaves
	 * the list unsorted for it.
	 */
	private static final int SORT_NAME_ASC = 11;
	private static final int SORT_NAME_DESC = 12;
	private static final int SORT_DATE_ASC = 13;
	private static final int SORT_DATE_DESC = 14;

	// groups of the recorded list
	private static final int GROUP_RECORDINGS = 0;
	/**
	 * These positions in the expandable recorded list are also passed to MediaCursors to choose
	 * which cursor or list to read. getGroupCount never exposes more than the first two.
	 */
	private static final int GROUP_PHOTOS = 1;
	private static final int GROUP_AUDIO = 2;
	private static final int GROUP_VIDEOS = 3;

	/**
	 * Shared, so that a repeated storage-absent warning replaces the text of the one toast instead
	 * of queuing another. onPause drops it, so the next warning builds a fresh one.
	 */
	private static Toast toast;
	public static Comparator<DeviceSettings> sortByNameAsc;
	/**
	 * sortByNameAsc is assigned inside this initializer, so the ascending comparator and its
	 * reversed form share one NameComparator instance. The date pair below is built the same way.
	 * These raw comparators sort the DeviceSettings lists of the ready and scheduled tabs only.
	 */
	public static Comparator<DeviceSettings> sortByNameDesc = Collections.reverseOrder(sortByNameAsc = new NameComparator());
	public static Comparator<DeviceSettings> sortByDateAsc;
	public static Comparator<DeviceSettings> sortByDateDesc = Collections.reverseOrder(sortByDateAsc = new DateAscendingComparator());
	/**
	 * These static handles are set in onCreate and cleared in onDestroy. havaConfig caches the
	 * last successful configuration response, so the schedule button can skip the configuration
	 * request while it is set.
	 */
	public static Context appContext = null;
	public static MyRecordingsActivity instance = null;
	public static ConfigResponse havaConfig = null;
	/**
	 * Holds the last successful lookup and is sent back as currentHava on the next discovery
	 * request. A failed lookup clears it.
	 */
	public static HavaLookupResponse discoveredHava = null;
	TextView headerText;
	private Button recordedTab;
	private Button readyToTransferTab;
	private Button scheduledTab;
	/**
	 * Chooses which stored order getSortOrder returns and which branch most listeners and
	 * lifecycle methods take. Several transfer callbacks do nothing unless it equals
	 * TAB_READY_TO_TRANSFER.
	 */
	private int currentTab;
	private Button nameColumn;
	private Button dateColumn;
	private int recordedSortOrder;
	private int readySortOrder;
	private int scheduledSortOrder;
	private LinearLayout bottomButtons;
	private Button transferButton;
	private Button cancelButton;
	private TextView transferringText;
	private TextView remainingTimeText;
	/**
	 * Number of clips in state 2 when Transfer was pressed. It is the denominator of the transfer
	 * summary text.
	 */
	private int selectedCount;
	AlertDialog transferDialog;
	/**
	 * Flags of the last successful list response, or 0 after an error response. A non-zero value
	 * switches the empty-list text to the disk-not-mounted or no-HDD message.
	 */
	private int deviceStatus;
	/**
	 * False while a transfer runs. In that state row clicks on the ready tab open nothing, and
	 * redrawn checkboxes come out disabled.
	 */
	private boolean transferEnabled;
	private String remainingTimeLabel;
	/**
	 * onPause sets it to true and onResume sets it to false. Transfer summary dialogs are only
	 * shown while it is false, so no dialog opens over a paused activity.
	 */
	Boolean dialogDismissed;
	/**
	 * List position saved in onPause, or set to the row above after a removal result. onResume
	 * restores it for the two list tabs.
	 */
	private long savedPosition;
	/**
	 * onPause always sets it. onActivityResult, which runs before onResume, may clear it. onResume
	 * then either just restyles the tabs or rebuilds the current tab.
	 */
	private boolean needsRefresh;
	private MediaBroadcastReceiver mediaReceiver;
	/**
	 * Cursors and the local downloaded-item list behind the recorded tab. cacheListener replaces
	 * it with each cursor set the media service pushes. Its enabled flag is compared with whether
	 * the recorded tab sorts by name; on a mismatch the service is asked for a new set through
	 * sendFlag.
	 */
	private MediaCursors recordingsCache = null;
	private ServerConnector upnpService = null;
	/**
	 * Set between accepting new cursors and redrawing the recorded tab, and while a sort-mode
	 * change is waiting for the service. The closing notification (action 8) redraws only when it
	 * is set.
	 */
	private boolean cacheChanged = false;

	/**
	 * Registered with upnpService in onCreate and removed in onDestroy. onCommand is ignored; all
	 * work happens in onNotified.
	 */
	private MediaListener cacheListener = new MediaListener() {
		private void handleMediaCursor(Object cursor, int mediaType, boolean reload) {
			// A partial update whose item count for the group equals the cached count is dropped
			// without a redraw. Reload notifications skip this check. Example: 12 cached videos
			// and 12 in the new cursor leave both the old cache and the screen unchanged.
			if (!reload && recordingsCache != null && cursor != null) {
				MediaCursors newCursors = (MediaCursors) cursor;
				if (MediaCursors.getCount(recordingsCache, mediaType) == MediaCursors.getCount(newCursors, mediaType)) {
					return;
				}
			}
			cacheChanged = true;
			// A null cursor is replaced by a freshly built MediaCursors, so recordingsCache is
			// never null and the lock below always has an object.
			recordingsCache = (MediaCursors) (cursor != null ? cursor : new MediaCursors(true, getApplicationContext()));
			//Lets double check if recorded sort order is changed during the long processing period
			synchronized(recordingsCache) {
				boolean sortByName = recordedSortOrder == SORT_NAME_ASC || recordedSortOrder == SORT_NAME_DESC;
				// Redraws only when the new cursors match the current sort mode and then clears
				// cacheChanged. Otherwise it sends the wanted mode to the service and leaves
				// cacheChanged set, so a later notification redraws with cursors of the right
				// mode.
				if (sortByName == recordingsCache.enabled) {
					refreshCurrentTab(TAB_RECORDED);
					cacheChanged = false;
				}
				else if (upnpService != null) {
					upnpService.sendFlag(Boolean.valueOf(sortByName));
				}
			}
		}

		@Override
		public final void onNotified(int action, Object cursor) {
			Logger.error("Media Type = " + action + " Cursor = " + cursor + " Thread id = " + Thread.currentThread().getId());
			// Actions 1 to 7 feed the groups as mapped below, and only action 1 forces a reload.
			// Action 8 closes a round of updates. Any other action is ignored.
			switch (action) {
			case 1:
				handleMediaCursor(cursor, GROUP_RECORDINGS, true);
				break;
			case 2:
			case 3:
				handleMediaCursor(cursor, GROUP_VIDEOS, false);
				break;
			case 4:
			case 5:
				handleMediaCursor(cursor, GROUP_AUDIO, false);
				break;
			case 6:
			case 7:
				handleMediaCursor(cursor, GROUP_PHOTOS, false);
				break;
			case 8:
				// Takes the final cursor and redraws only if an earlier update in the round was
				// accepted or a mode change is pending. Either way the flag is cleared for the
				// next round.
				if (cacheChanged) {
					//we lose the old entire cache
					recordingsCache = (MediaCursors) (cursor != null ? cursor : new MediaCursors(true, getApplicationContext()));
					refreshCurrentTab(TAB_RECORDED);
				}
				cacheChanged = false;
				break;
			default:
				break;
			}
		}

		@Override
		public final void onCommand(int command, Object cursor) {
		}
	};

	/**
	 * Remote tab to open once discovery and configuration finish. configListener resets it to 0
	 * after every configuration response, and failed discovery resets it as well.
	 */
	private int pendingTab = 0;
	/**
	 * Set by the schedule button when no configuration is cached, so configListener opens the
	 * profile selection after loading it.
	 */
	private boolean pendingSchedule = false;
	/**
	 * The one list shared by the ready and scheduled tabs. Adapters, transfer callbacks and
	 * detail-screen results all index into its items vector, so its order is the order on screen.
	 */
	private ItemList clipList = null;
	/**
	 * Guards the clearing of clipList.items in the load methods and the swap in scheduledListener.
	 */
	private Object clipLock = new Object();
	private ExpandableListView groupListView = null;
	private ListView clipListView = null;
	private boolean thumbnailsDisabled = false;
	private ThumbnailScanConnection mediaScannerClient = null;
	/**
	 * Passed to the thumbnail generator and to StoragePaths.getSizeSuffix. The thumbnail file
	 * names built in getThumbnailPath and getChildView must agree with the generator's output.
	 */
	private int thumbnailDepth = 3;
	private ThumbnailGenerator thumbnailClient = null;
	/**
	 * Set by cancelTransfer. It makes showTransferSummary use the delayed path, and the summary's
	 * dismiss listener clears it.
	 */
	boolean transferCancelled = false;
	private boolean transferInProgress = false;
	private boolean sdCardMounted = true;
	/**
	 * Passed to the list and transfer ServerRequestTasks. onCreate forces it off when the
	 * launching intent has extras, and a successful ready-list response turns it off.
	 */
	private boolean showProgress = false;
	private LinearLayout bottomTextSection = null;
	private RelativeLayout scheduledBottomTab = null;
	private RelativeLayout readyBottomTab = null;
	/**
	 * Set by result 106 for request code 7, so that onResume reloads the scheduled list from the
	 * device instead of only redrawing it.
	 */
	private boolean reloadScheduled = false;
	/**
	 * Current adapter of the recorded tab. onThumbnailReady uses it to update one row in place.
	 */
	private RecordedClipsAdapter groupAdapter = null;
	private ChannelButtonController topPanel = null;

	/**
	 * Attached to the progress dialogs of the list, discovery and configuration requests.
	 * Cancelling a dialog cancels whatever downloadTask currently holds.
	 */
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public final void onCancel(DialogInterface dialog) {
			if (downloadTask != null) {
				downloadTask.cancel(true);
			}
		}
	};

	/**
	 * Callback for the ready-to-transfer list request started by loadReadyToTransferList.
	 */
	private RequestCallback recordedListener = new RequestCallback() {
		@Override
		public final int startRequest(ServerRequest item) {
			// Every startRequest in this class first resets cancellation, marks the activity as
			// downloading and stores cancelFlag as the request's session, before filling in
			// request fields.
			setCancelled(false);
			setDownloading(true);
			((RecordingsRequest)item).mode = 1;
			((RecordingsRequest)item).recordingProfile = 0;
			((RecordingsRequest)item).maxWidth = RangeHolder.getMax();
			((RecordingsRequest)item).maxHeight = RangeHolder.getMin();
			// Allows profile 4 only for the ready-to-transfer query (mode 1).
			int allowedProfiles[] = {4};
			((RecordingsRequest)item).allowedProfiles = allowedProfiles;
			item.session = cancelFlag;
			return 0;
		}

		@Override
		public final int handleResponse(final ServerResponse response) {
			if(response != null) {
				if(response.responseCode == 0) {
					deviceStatus = response.flags;
					showProgress = false;
					// Replaces the shared clipList outright, so any adapter built on the old
					// vector is stale until the redraw below.
					clipList = ((SearchResponseParser)response).results;
					if (clipList != null && clipList.items != null) {
						// Marks entries already present in the local media list under this device
						// name and file id. The ready tab shows them unticked and refuses to tick
						// them. recordingsCache is never null here, because it is created in
						// onCreate and only ever replaced by non-null values.
						for (DeviceSettings entry : (Vector<DeviceSettings>) clipList.items) {
							String fileId = entry.name;
							if (recordingsCache.mediaList.countMatchingItems(havaName, fileId) > 0) {
								entry.connected = true;
								continue;
							}
							entry.connected = false;
						}
					}
				}
				else {
					deviceStatus = 0;
					// new Handler() binds to the calling thread's looper, so the toast is posted
					// there. A hyphen and the decoded error are appended only when ErrorMessages
					// returns non-empty text.
					new Handler().post(new Runnable() {
						@Override
						public final void run() {
							String responseDetail = ErrorMessages.getErrorMessage(getApplicationContext(), response.responseCode);
							Toast.makeText(getApplicationContext(), getString(R.string.unable_to_fetch_recording_list) +
									(responseDetail.length() > 0 ?
											getString(R.string.hyphen) + responseDetail : ""), Toast.LENGTH_LONG).show();
						}
					});
				}
			}
			// Runs after success, error or a null response alike: redraws the ready tab, clears
			// the downloading state and closes the progress dialog.
			refreshCurrentTab(TAB_READY_TO_TRANSFER);
			setDownloading(false);
			hideProgress();
			return 0;
		}

		// On cancel the tab styling is refreshed and the downloading state cleared. The list view
		// keeps whatever it showed before.
		@Override
		public final void cancel() {
			updateTabs();
			setDownloading(false);
		}
	};

	/**
	 * Same flow as recordedListener but for the scheduled list: mode 4 and no matching against
	 * local files. clipList is swapped under clipLock, the lock under which loadScheduledList
	 * cleared it.
	 */
	private RequestCallback scheduledListener = new RequestCallback() {
		@Override
		public final int startRequest(ServerRequest item) {
			setCancelled(false);
			setDownloading(true);
			((RecordingsRequest)item).mode = 4;
			((RecordingsRequest)item).recordingProfile = 0;
			item.session = cancelFlag;
			return 0;
		}

		@Override
		public final int handleResponse(final ServerResponse response) {
			if(response != null) {
				if(response.responseCode == 0) {
					deviceStatus = response.flags;
					new Handler().post(new Runnable() {
						@Override
						public final void run() {
						}
					});
					synchronized(clipLock) {
						clipList = ((SearchResponseParser)response).results;
					}
				}
				else {
					deviceStatus = 0;
					new Handler().post(new Runnable() {
						@Override
						public final void run() {
							String responseDetail = ErrorMessages.getErrorMessage(getApplicationContext(), response.responseCode);
							Toast.makeText(getApplicationContext(), getString(R.string.unable_to_fetch_recording_list) +
									(responseDetail.length() > 0 ?
											getString(R.string.hyphen) + responseDetail : ""), Toast.LENGTH_LONG).show();
						}
					});
				}
			}
			refreshCurrentTab(TAB_SCHEDULED);
			setDownloading(false);
			hideProgress();
			return 0;
		}

		@Override
		public final void cancel() {
			updateTabs();
			setDownloading(false);
		}
	};

	private View.OnClickListener transferClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View view) {
			onTransferClicked();
		}
	};

	/**
	 * Drives the single transfer request for all ticked clips. handleResponse and cancel both end
	 * with the summary and restore the bottom bar, tabs and column headers.
	 */
	private RequestCallback transferListener = new RequestCallback() {
		// The three listeners get per-file progress, per-file results and remaining time. The
		// request gets clipList itself, and the listeners treat each callback index as a position
		// in clipList.items, which is why onTransferClicked disables the tabs and sort headers
		// while a transfer runs.
		@Override
		public final int startRequest(ServerRequest item) {
			setCancelled(false);
			setDownloading(true);
			((ExtendedUpdateRequest)item).rangeListener = null;
			((ExtendedUpdateRequest)item).progressListener = progressListener;
			((ExtendedUpdateRequest)item).statusListener = fileCompleteListener;
			((ExtendedUpdateRequest)item).timeListener = remainingTimeListener;
			((ExtendedUpdateRequest)item).playlistPath = StoragePaths.getVideoDirectory(getApplicationContext());
			((ExtendedUpdateRequest)item).playlistName = DownloadListManager.encodeName(havaName);
			((ExtendedUpdateRequest)item).itemList = clipList;
			item.session = cancelFlag;
			return 0;
		}

		@Override
		public final int handleResponse(ServerResponse response) {
			// The summary runs first, so failed clips are back in state 2 and finished ones have
			// their progress reset before the list is redrawn.
			showTransferSummary();
			transferEnabled = true;
			// With an adapter and a non-empty list, a notify redraws the changed row states.
			// Otherwise the list is rebuilt using the stored ready sort order.
			BaseAdapter adapter = (BaseAdapter) clipListView.getAdapter();
			if (adapter != null && clipList.items.size() > 0) {
				adapter.notifyDataSetChanged();
			}
			else {
				refreshReadyToTransferList(readySortOrder);
			}
			transferButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.INVISIBLE);
			transferringText.setVisibility(View.INVISIBLE);
			remainingTimeText.setVisibility(View.INVISIBLE);
			// Resets the remaining-time text to its bare prefix for the next transfer.
			remainingTimeText.setText(remainingTimeLabel);
			restoreControlsAfterTransfer();
			setDownloading(false);
			return 0;
		}

		@Override
		public final void cancel() {
			setDownloading(false);
			showTransferSummary();
			transferEnabled = true;
			BaseAdapter adapter = (BaseAdapter) clipListView.getAdapter();
			if (adapter != null && clipList.items.size() > 0) {
				adapter.notifyDataSetChanged();
			}
			else {
				refreshReadyToTransferList(readySortOrder);
			}
			transferButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.INVISIBLE);
			transferringText.setVisibility(View.INVISIBLE);
			remainingTimeText.setVisibility(View.INVISIBLE);
			remainingTimeText.setText(remainingTimeLabel);
			restoreControlsAfterTransfer();
		}
	};

	boolean firstLoad = true;

	/**
	 * pageIndex holds the percentage done. Example: 250 of 1000 bytes gives 100*250/1000 = 25. The
	 * row redraw is posted with runOnUiThread and happens only while the ready tab is shown.
	 */
	private Listeners.ChannelProgressListener progressListener = new Listeners.ChannelProgressListener() {
		@Override
		public final void update(int index, long bytesDone, long bytesTotal) {
			((DeviceSettings) clipList.items.elementAt(index)).pageIndex = (int) ((float) (100L * bytesDone) / bytesTotal);
			runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					if (currentTab == TAB_READY_TO_TRANSFER) {
						BaseAdapter adapter = (BaseAdapter) clipListView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			});
		}
	};

	/**
	 * Records each file's outcome on its clip: state 5 with an error code on failure, state 4 with
	 * a local list entry on success. Results arriving while another tab is shown are not recorded.
	 */
	private Listeners.ChannelStatusListener fileCompleteListener = new Listeners.ChannelStatusListener() {
		@Override
		public final void update(int index, long result, int errorCode) {
			if (currentTab == TAB_READY_TO_TRANSFER) {
				DeviceSettings clip = (DeviceSettings) clipList.items.elementAt(index);
				if (result != 0L) {
					clip.version = 5;
					if (errorCode == -2) {
						// distinguish a server side failure from a lost connection
						ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo activeNetworkInfo;
						if (connectivityManager != null) {
							activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
						} else {
							activeNetworkInfo = null;
						}
						// With an active network connection the -2 failure is rewritten to -14;
						// without one it stays -2. ErrorMessages turns the stored code into text
						// in the details dialog.
						if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
							errorCode = -14;
						} else {
							errorCode = -2;
						}
					}
					clip.errorCode = errorCode;
				} else {
					clip.version = 4;
					clip.errorCode = 0;
					// Builds the local record of the downloaded file from the clip's fields. The
					// file path is the video directory, the encoded device name, a separator, the
					// file id and .mp4. This is the form that getThumbnailPath and getChildView
					// rewrite into thumbnail names.
					DownloadItem item = new DownloadItem();
					item.fileId = clip.name;
					item.fileTitle = clip.serial != null && clip.serial.length() > 0 ? clip.serial : "";
					item.duration = String.valueOf(clip.endTime);
					item.searchTime = String.valueOf(clip.lastSeen);
					item.folderId = DownloadListManager.encodeName(havaName);
					item.filePath = StoragePaths.getVideoDirectory(getApplicationContext()) + item.folderId + File.separator + item.fileId + ".mp4";
					item.fileSize = String.valueOf(clip.startTime);
					item.episodeTitle = clip.detail;
					item.shortDescription = clip.url;
					item.channelId = clip.label;
					item.vulkanoEncryptedHeader = FileCrypto.isEncrypted(item.filePath);
					if (clip.handler != null) {
						item.showCardId = clip.handler.showCardId;
						item.genre = clip.handler.genre;
						item.rating = clip.handler.rating;
						item.prgSvcId = clip.handler.prgSvcId;
						item.recordingSummary = clip.handler.recordingSummary;
						item.imageId = clip.handler.imageId;
						item.callLetter = clip.handler.callLetter;
						item.regionCode = clip.handler.regionCode;
					}
					// A saveItems result not above the size before the append is logged as an
					// error. The item stays in the in-memory list either way.
					int size = recordingsCache.mediaList.items.size();
					recordingsCache.mediaList.items.addElement(item);
					if (recordingsCache.mediaList.saveItems(havaName, upnpService) <= size) {
						Logger.error("Error: Could not add downloaded clip to XML.");
					}
				}
			}
		}
	};

	/**
	 * One updater instance is reused: each update overwrites remaining before posting. A run that
	 * executes late therefore shows the newest value. Zero or negative times, and updates while
	 * another tab is shown, are ignored.
	 */
	private Listeners.TimeListener remainingTimeListener = new Listeners.TimeListener() {
		private RemainingTimeUpdater updater = new RemainingTimeUpdater();

		@Override
		public final void update(long remaining) {
			if (currentTab == TAB_READY_TO_TRANSFER && remaining > 0L) {
				updater.setRemaining(remaining);
				runOnUiThread(updater);
			}
		}

		final class RemainingTimeUpdater implements Runnable {
			private long remaining;

			final void setRemaining(long remaining) {
				this.remaining = remaining;
			}

			@Override
			public final void run() {
				// The shown text is the localized prefix, which ends in a space, followed by the
				// formatted remaining time.
				String text = remainingTimeLabel + DateUtils.formatRemaining(remaining, getApplicationContext());
				remainingTimeText.setText(text);
			}
		}
	};

	/**
	 * Opens a detail screen for a row of the list tabs. The row position goes out as index and
	 * comes back in the result, so onActivityResult acts on the same clipList entry. The recorded
	 * tab uses the adapter's child clicks instead.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			switch(currentTab) {
			case TAB_READY_TO_TRANSFER:
				// While a transfer runs, rows of the ready tab open nothing.
				if (transferEnabled) {
					DeviceSettings clip = (DeviceSettings) clipList.items.elementAt(position);
					Intent intent = new Intent(MyRecordingsActivity.this, ReadyToTransferClipDetails.class);
					intent.putExtra("hava_name", havaName);
					intent.putExtra("hava_ip", havaIp);
					intent.putExtra("title", clip.serial);
					intent.putExtra("file_id", clip.name);
					intent.putExtra("file_path", "");
					intent.putExtra("time_of_show", DateUtils.formatDayTimeEpoch(clip.lastSeen));
					intent.putExtra("duration", DateUtils.formatDuration(clip.endTime));
					intent.putExtra("summary", clip.detail);
					intent.putExtra("channel_name", clip.label);
					intent.putExtra("description", clip.url);
					intent.putExtra("index", position);
					intent.putExtra("profile", clip.type);
					intent.putExtra("is_compatible", clip.enabled);
					// A missing handler, or a missing handler field, becomes an empty string, so
					// the detail screen never gets null for these extras.
					intent.putExtra("rating", clip.handler != null ? (clip.handler.rating != null ? clip.handler.rating : ""):"");
					intent.putExtra("prgsvcid", clip.handler != null ? (clip.handler.prgSvcId != null ? clip.handler.prgSvcId : ""):"");
					intent.putExtra("recording_summary", clip.handler != null ? (clip.handler.recordingSummary != null ? clip.handler.recordingSummary : ""):"");
					intent.putExtra("imageID", clip.handler != null ? (clip.handler.imageId != null ? clip.handler.imageId : ""):"");
					intent.putExtra("regionCode", clip.handler != null ? (clip.handler.regionCode != null ? clip.handler.regionCode : ""):"");
					intent.putExtra("callLetter", clip.handler != null ? (clip.handler.callLetter != null ? clip.handler.callLetter : ""):"");
					intent.putExtra("genre", clip.handler != null ? (clip.handler.genre != null ? clip.handler.genre : ""):"");
					intent.putExtra("transferred", clip.connected);
					// The result comes back through onActivityResult under request code 6.
					startActivityForResult(intent, 6);
				}
				break;
			// Scheduled rows open their details even during a transfer, because no transferEnabled
			// check applies here.
			case TAB_SCHEDULED: {
				DeviceSettings scheduledItem = (DeviceSettings) clipList.items.elementAt(position);
				Intent intent = new Intent(MyRecordingsActivity.this, ScheduledClipDetails.class);
				intent.putExtra("hava_name", havaName);
				intent.putExtra("hava_ip", havaIp);
				intent.putExtra("title", scheduledItem.serial);
				intent.putExtra("file_id", scheduledItem.name);
				intent.putExtra("file_path", "");
				intent.putExtra("time_of_show", DateUtils.formatDayTimeEpoch(scheduledItem.lastSeen));
				intent.putExtra("duration", DateUtils.formatDuration(scheduledItem.endTime));
				intent.putExtra("summary", scheduledItem.detail);
				intent.putExtra("channel_name", scheduledItem.label);
				intent.putExtra("description", scheduledItem.url);
				intent.putExtra("scheduled_state", scheduledItem.retryCount);
				intent.putExtra("index", position);
				intent.putExtra("profile", scheduledItem.type);
				intent.putExtra("recording_summary", scheduledItem.handler != null ? (scheduledItem.handler.recordingSummary != null ? scheduledItem.handler.recordingSummary : ""):"");
				intent.putExtra("rating", scheduledItem.handler != null ? (scheduledItem.handler.rating != null ? scheduledItem.handler.rating : ""):"");
				intent.putExtra("prgsvcid", scheduledItem.handler != null ? (scheduledItem.handler.prgSvcId != null ? scheduledItem.handler.prgSvcId : ""):"");
				intent.putExtra("genre", scheduledItem.handler != null ? (scheduledItem.handler.genre != null ? scheduledItem.handler.genre : ""):"");
				intent.putExtra("imageID", scheduledItem.handler != null ? (scheduledItem.handler.imageId != null ? scheduledItem.handler.imageId : ""):"");
				intent.putExtra("regionCode", scheduledItem.handler != null ? (scheduledItem.handler.regionCode != null ? scheduledItem.handler.regionCode : ""):"");
				intent.putExtra("callLetter", scheduledItem.handler != null ? (scheduledItem.handler.callLetter != null ? scheduledItem.handler.callLetter : ""):"");
				// Shares request code 7 with the profile selection screen, so onActivityResult
				// handles results from both in one case.
				startActivityForResult(intent, 7);
				break;
			}
			default:
				break;
			}
		}
	};

	private View.OnClickListener cancelClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View view) {
			confirmCancelDownload();
		}
	};

	private View.OnClickListener scheduleClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View view) {
			// Without a cached configuration the code first fetches it. configListener then
			// opens the profile selection once the configuration has arrived.
			if (havaConfig == null) {
				pendingSchedule = true;
				downloadTask = new ServerRequestTask(7, "http://" + havaIp + ":49177",
						configListener, MyRecordingsActivity.this, getResources().getString(R.string.progress_tv_guide),
						getResources().getString(R.string.progress_getting_epg_configuration));
				downloadTask.execute();
			}
			else {
				openRecordingProfileSelection();
			}
		}
	};

	/**
	 * Handles the configuration request started after discovery or by the schedule button. A good
	 * response is cached in the static havaConfig and then drives the pending tab and the pending
	 * schedule.
	 */
	private RequestCallback configListener = new RequestCallback() {
		@Override
		public final int startRequest(ServerRequest item) {
			setCancelled(false);
			setDownloading(true);
			item.session = cancelFlag;
			// The request carries the flags currently stored for the selected entry.
			HavaEntry selected = HavaManager.getInstance(getApplicationContext()).getSelectedEntry();
			((ConfigRequest)item).dvrDisabled = selected.isAslLocal();
			((ConfigRequest)item).epgDisabled = selected.isAutoSideload();
			return 0;
		}

		@Override
		public final int handleResponse(ServerResponse response) {
			//update flags in DB
			HavaEntry selected = HavaManager.getInstance(getApplicationContext()).getSelectedEntry();
			// Accepted only with the configuration response type 7 and response code 0. A
			// lastInputId of -1 is stored as 1 and becomes videoInput.
			if(response != null && response.expectedType == 7 && response.responseCode == 0) {
				if ((havaConfig = (ConfigResponse) response).lastInputId == -1)
					havaConfig.lastInputId = 1;
				videoInput = havaConfig.lastInputId;
				// The selected entry is written back to HavaManager only when at least one of the
				// three flags differs from the response.
				if (selected.isAutoSideload() != havaConfig.epgDisabled ||
						selected.isAslLocal() != havaConfig.dvrDisabled ||
						selected.isRemote() != havaConfig.feature8Enabled) {
					selected.setAutoSideload(havaConfig.epgDisabled);
					selected.setAslLocal(havaConfig.dvrDisabled);
					selected.setRemote(havaConfig.feature8Enabled);
					HavaManager.getInstance(getApplicationContext()).updateEntry(selected, selected.getName(), selected.getIp());
				}
				// When isAslLocal is false, the tab held in pendingTab loads now; a pendingTab of
				// 0 loads nothing. When it is true, only the progress dialog is closed.
				if (!selected.isAslLocal()) {
					if (pendingTab == TAB_READY_TO_TRANSFER)
						loadReadyToTransferList();
					else if (pendingTab == TAB_SCHEDULED)
						loadScheduledList();
				}
				else {
					hideProgress();
				}
				if (pendingSchedule)
					openRecordingProfileSelection();
			}
			else {
				String errMsg = getResources().getString(R.string.msg_error_get_hava_config, BrandConfig.getProductName(getApplicationContext()));
				String responseDetail = "";
				if (response != null) {
					responseDetail = ErrorMessages.getErrorMessage(getApplicationContext(), response.responseCode);
					Logger.error("responseDetail = " + responseDetail);
				}
				Toast.makeText(getApplicationContext(), errMsg +
						(responseDetail.length() > 0 ?
								getString(R.string.hyphen) + responseDetail : ""), Toast.LENGTH_LONG).show();
				hideProgress();
			}
			setDownloading(false);
			// The pending tab and the pending schedule are both consumed whatever the outcome. A
			// failed configuration leaves the user on the current tab.
			pendingTab = 0;
			pendingSchedule = false;
			return 0;
		}

		@Override
		public final void cancel() {
		}
	};

	/**
	 * Looks up the selected device by name when no address is known. On success it chains the
	 * configuration request, which then loads the pending tab.
	 */
	private RequestCallback discoveryListener = new RequestCallback() {
		@Override
		public final int startRequest(ServerRequest item) {
			HavaEntry selected = HavaManager.getInstance(getApplicationContext()).getSelectedEntry();
			setCancelled(false);
			setDownloading(true);
			((HavaLookupRequest)item).havaName = selected.getName();
			((HavaLookupRequest)item).currentHava = discoveredHava;
			item.session = cancelFlag;
			return 0;
		}

		@Override
		public final int handleResponse(ServerResponse response) {
			// A lookup counts as found only with the lookup response type 0 and a non-empty ip.
			if(response != null && response.expectedType == 0 &&
					((HavaLookupResponse) response).ip.length() > 0) {
				discoveredHava = (HavaLookupResponse) response;
				havaIp = ((HavaLookupResponse) response).ip;
				setDownloading(false);
				// downloadTask now holds the configuration request, so cancelling the progress
				// dialog cancels that request instead.
				downloadTask = new ServerRequestTask(7, "http://" + havaIp + ":49177",
						configListener, MyRecordingsActivity.this, getResources().getString(R.string.progress_my_recordings),
						getResources().getString(R.string.progress_getting_epg_configuration));
				downloadTask.setUseWakeLock(false);
				showProgress(getString(R.string.progress_my_recordings), getResources().getString(R.string.progress_getting_hava_configuration, BrandConfig.getProductName(getApplicationContext())), cancelListener);
				downloadTask.execute();
			}
			else {
				hideProgress();
				discoveredHava = null;
				String errMsg = getResources().getString(R.string.msg_error_hava_discovery, BrandConfig.getProductName(getApplicationContext()));
				String responseDetail = "";
				if (response != null)
					responseDetail = ErrorMessages.getErrorMessage(getApplicationContext(), response.responseCode);

				Toast.makeText(getApplicationContext(), errMsg +
						(responseDetail.length() > 0 ?
								getString(R.string.hyphen) + responseDetail : ""), Toast.LENGTH_LONG).show();

				setDownloading(false);
				// When BrandConfig.getServiceEnabled() is false, the cached configuration is
				// dropped. Otherwise a dialog shows the not-supported message, and its OK button
				// only closes it.
				if(!BrandConfig.getServiceEnabled())
				{
					havaConfig=null;
				}
				else {
					AlertDialog.Builder builder1 = new AlertDialog.Builder(MyRecordingsActivity.this);
					builder1.setMessage(getString(R.string.recording_not_supported, BrandConfig.getProductName(getApplicationContext())));
					builder1.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int id) {
						}
					});
					builder1.show();
				}
				pendingTab = 0;
			}
			return 0;
		}

		@Override
		public final void cancel() {
		}
	};

	/**
	 * Maps a recording file to its thumbnail by replacing .mp4 with the size suffix for
	 * thumbnailDepth plus .png. Example: /v/dev/a1.mp4 becomes /v/dev/a1, then the suffix, then
	 * .png. Files not in the local list give null.
	 */
	@Override
	public final String getThumbnailPath(String filePath) {
		if (recordingsCache != null) {
			synchronized(recordingsCache) {
				DownloadItem item = recordingsCache.mediaList.findByPath(filePath);
				if (item != null)
					return item.filePath.replace(".mp4", StoragePaths.getSizeSuffix(thumbnailDepth) + ".png");
			}
		}
		return null;
	}

	/**
	 * Finds the recording with this path among the recordings group and updates only that row's
	 * icon. With no adapter yet, the whole tab is redrawn. Results are ignored while another tab
	 * is shown.
	 */
	@Override
	public final void onThumbnailReady(String filePath, String thumbnailPath) {
		if (currentTab != TAB_RECORDED)
			return;
		if (groupAdapter != null) {
			synchronized(recordingsCache) {
				int n = MediaCursors.getCount(recordingsCache, GROUP_RECORDINGS);
				for (int i = 0; i < n; i++) {
					if (recordingsCache.mediaList.items.elementAt(i).filePath.equals(filePath)) {
						this.groupAdapter.setThumbnail(i, thumbnailPath);
						break;
					}
				}
			}
		}
		else
			refreshCurrentTab(TAB_RECORDED);
	}

	@Override
	public final void onScannerConnected() {
	}

	/**
	 * Builds the views, loads the local list, starts thumbnail work and the media service
	 * connection, and shows the recorded tab sorted newest first.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = getApplicationContext();
		instance = this;
		setContentView(R.layout.my_recordings);
		logTag = "My Recordings";

		// Any extras on the launching intent turn off the progress dialog that the list requests
		// would otherwise show.
		if(getIntent().getExtras() != null){
			showProgress = false;
		}

		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.list_view_container);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		BrandConfig.isUnsupported();
		linearLayout.addView(inflater.inflate(R.layout.vulkano_playlist_list_views, null));

		View topPanelView = this.findViewById(R.id.top_panel);
		topPanel = new ChannelButtonController(this, topPanelView, 2, false);
		BrandConfig.isUnsupported();
		topPanelView.setVisibility(View.GONE);

		View recordingTabsView = this.findViewById(R.id.myrecordings_tabs);
		BrandConfig.isUnsupported();
		recordingTabsView.setVisibility(View.VISIBLE);

		recordedTab = (Button) findViewById(R.id.recorded_tab);
		recordedTab.setOnTouchListener(this);
		readyToTransferTab = (Button) findViewById(R.id.readyToTransfer_tab);
		readyToTransferTab.setOnTouchListener(this);
		scheduledTab = (Button)findViewById(R.id.scheduled_tab);
		scheduledTab.setOnTouchListener(this);

		nameColumn = (Button)findViewById(R.id.name_column);
		nameColumn.setOnTouchListener(this);
		dateColumn = (Button)findViewById(R.id.datetime_column);
		dateColumn.setOnTouchListener(this);
		BrandConfig.isUnsupported();
		bottomButtons = (LinearLayout)findViewById(R.id.myrecordings_bottom_buttons);

		// The local list is loaded before the thumbnail generator is created, because the
		// generator is handed that same list object.
		recordingsCache = new MediaCursors(true, getApplicationContext());
		recordingsCache.mediaList.loadItems(false);
		if (thumbnailClient == null) {
			// A VerifyError from the generator class turns thumbnails off for the activity's
			// lifetime. Rows then show placeholder icons, and no media scanner connection is made.
			try{
				thumbnailClient = new ThumbnailGenerator(this, thumbnailDepth, recordingsCache.mediaList, getPackageName());
			}catch(VerifyError e){
				e.printStackTrace();
				Logger.error("Caught VerifyError at "+e.getMessage());
				Logger.error("Thumbnail display will be set to default.");
				thumbnailsDisabled = true;
			}
		}
		if (!thumbnailsDisabled && mediaScannerClient == null) {
			mediaScannerClient = new ThumbnailScanConnection(getApplicationContext(), thumbnailClient);
			mediaScannerClient.connect();
		}

		clipListView = (ListView)findViewById(R.id.recordingsListView);
		headerText = (TextView)findViewById(R.id.myrecordings_header);
		clipListView.setOnItemClickListener(itemClickListener);

		groupListView = (ExpandableListView)findViewById(R.id.expRecordingsListView);
		BrandConfig.isUnsupported();

		transferButton = (Button)findViewById(R.id.transfer_button);
		transferButton.setOnClickListener(transferClickListener);
		cancelButton = (Button)findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(cancelClickListener);
		transferringText = (TextView)findViewById(R.id.transferring_msg);
		transferringText.setVisibility(View.INVISIBLE);
		remainingTimeText = (TextView)findViewById(R.id.remainingtime_msg);
		remainingTimeText.setVisibility(View.INVISIBLE);
		remainingTimeLabel = getString(R.string.time_remaining).concat(" ");
		remainingTimeText.setText(remainingTimeLabel);

		bottomTextSection = (LinearLayout) findViewById(R.id.bottom_text_section);
		scheduledBottomTab = (RelativeLayout) findViewById(R.id.bottom_scheduled_tab);
		readyBottomTab = (RelativeLayout) findViewById(R.id.bottom_ready_toTransfer_tab);

		// A cached configuration with dvrDisabled hides both remote tabs from the start.
		if (havaConfig != null && havaConfig.dvrDisabled){
			readyToTransferTab.setVisibility(View.GONE);
			scheduledTab.setVisibility(View.GONE);
		}

		((Button) findViewById(R.id.schedule_new_recording)).setOnClickListener(scheduleClickListener);

		// Starts on the recorded tab with every tab sorted newest first.
		currentTab = TAB_RECORDED;
		recordedSortOrder = SORT_DATE_DESC;
		readySortOrder = SORT_DATE_DESC;
		scheduledSortOrder = SORT_DATE_DESC;
		refreshTab(TAB_RECORDED, getSortOrder());
		transferEnabled = true;

		if (mediaReceiver == null) {
			mediaReceiver = new MediaBroadcastReceiver(this);
		}

		//start service for retrieving home media info
		upnpService = ServerConnector.connect(getApplicationContext(), true);
		if (upnpService != null)
			upnpService.addListener(cacheListener);
	}

	/**
	 * Dismisses any transfer summary and blocks new ones until onResume, saves the list position,
	 * and asks onResume for a refresh unless a returned result clears the request.
	 */
	@Override
	protected void onPause() {
		toast = null;
		synchronized(dialogDismissed){
			if(transferDialog != null){
				transferDialog.dismiss();
			}
			dialogDismissed = true;
		}
		// On the recorded tab the position comes from the expandable list, on the other tabs from
		// the flat list, and only when that list is showing with an adapter.
		if (currentTab == TAB_RECORDED) {
			if (groupListView.getVisibility() == View.VISIBLE && groupListView.getExpandableListAdapter() != null) {
				savedPosition = groupListView.getSelectedPosition();
			}
		}
		else if (clipListView.getVisibility() == View.VISIBLE && clipListView.getAdapter() != null) {
			savedPosition = clipListView.getSelectedItemPosition();
		}
		needsRefresh = true;
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// When isAslLocal is true, the two remote tab layouts are removed from the tab bar on
		// every resume.
		if (HavaManager.getInstance(getApplicationContext()).getSelectedEntry().isAslLocal()) {
			LinearLayout tabsLayout = (LinearLayout) findViewById(R.id.myrecordings_tabs);
			tabsLayout.removeView(findViewById(R.id.readyToTransfer_tab_layout));
			tabsLayout.removeView(findViewById(R.id.scheduled_tab_layout));
		}

		refreshById(currentTab);
		dialogDismissed = false;
		// When no refresh is needed, only the tab and sort-button states are reapplied.
		if (!needsRefresh)
			updateTabs();
		else {
			switch(currentTab) {
			case TAB_RECORDED:
				refreshCurrentTab(TAB_RECORDED);
				break;
			case TAB_READY_TO_TRANSFER:
				// The local list is reloaded and the connected flags recomputed, so clips that
				// were downloaded or removed while away show their current state.
				recordingsCache.mediaList.loadItems(false);
				if (clipList != null && clipList.items != null) {
					for (DeviceSettings entry : (Vector<DeviceSettings>) clipList.items) {
						String fileId = entry.name;
						if (recordingsCache.mediaList.countMatchingItems(havaName, fileId) > 0) {
							entry.connected = true;
							continue;
						}
						entry.connected = false;
					}
				}
				refreshCurrentTab(TAB_READY_TO_TRANSFER);
				// savedPosition comes from onPause, or is the row above a removed one: removing
				// row 3 restores row 2.
				if (clipListView.getVisibility() == View.VISIBLE && clipListView.getAdapter() != null)
					clipListView.setSelection((int)savedPosition);
				break;
			case TAB_SCHEDULED:
				// A reload from the device runs only once after result 106, then the list is
				// redrawn with the stored scheduled order.
				if (reloadScheduled) {
					loadScheduledList();
					reloadScheduled = false;
				}
				refreshCurrentTab(TAB_SCHEDULED);
				if (clipListView.getVisibility() == View.VISIBLE && clipListView.getAdapter() != null)
					clipListView.setSelection((int)savedPosition);
				break;
			default:
				break;
			}
		}

		topPanel.setButtonStates(false, false, false, true, false, false);
	}

	/**
	 * Does not call setIntent, so getIntent() keeps returning the intent that created the
	 * activity. The play path in RecordedClipsAdapter reads extras from it.
	 */
	@Override
	protected void onNewIntent(Intent intent){
		appContext = getApplicationContext();
		Logger.error("onNewIntent MyRecording");

		topPanel.setButtonStates(false, false, false, true, false, false);
	}

	/**
	 * Unregisters from the media service, clears the static handles, stops thumbnail work and
	 * releases the media receiver. mediaList is set to null, so getClipAt returns null afterwards.
	 */
	@Override
	protected void onDestroy(){
		if (upnpService != null)
			upnpService.removeListener(cacheListener);
		upnpService = null;
		appContext = null;
		instance = null;
		havaConfig = null;
		recordedTab.setOnTouchListener(null);
		readyToTransferTab.setOnTouchListener(null);
		scheduledTab.setOnTouchListener(null);

		if (mediaScannerClient != null) {
			thumbnailClient.cancelPendingThumbnails();
			thumbnailClient.detach();
			thumbnailClient = null;
		}
		if (mediaScannerClient != null) {
			mediaScannerClient.disconnect();
			mediaScannerClient = null;
		}

		recordingsCache.mediaList = null;
		if (mediaReceiver != null) {
			mediaReceiver.unregister(this);
			mediaReceiver = null;
		}

		super.onDestroy();
	}

	/**
	 * Asks for a garbage collection when Back is pressed, then passes the key to the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			System.gc();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Switches to the ready tab with an empty list, clears old items under clipLock and starts the
	 * list request. recordedListener later fills clipList and redraws. havaIp must already be set,
	 * since it forms the request URL.
	 */
	final void loadReadyToTransferList() {
		currentTab = TAB_READY_TO_TRANSFER;
		startRefresh(TAB_READY_TO_TRANSFER);
		groupListView.setVisibility(View.GONE);
		groupListView.setAdapter((ExpandableListAdapter)null);
		clipListView.setVisibility(View.VISIBLE);

		clipListView.setAdapter(null);
		setEmptyMessageVisible(false);

		synchronized(clipLock) {
			if (clipList != null)
				clipList.items.removeAllElements();
		}
		// Both list loads use request type 3. Only the mode set in each listener's startRequest (1
		// here, 4 for scheduled) tells the two lists apart.
		downloadTask = new ServerRequestTask(3, "http://" + havaIp + ":49177",
				recordedListener, this, getString(R.string.progress_please_wait),
				getString(R.string.progress_fetching_recording_list), showProgress);
		downloadTask.setUseWakeLock(false);
		showProgress(getString(R.string.progress_my_recordings), getResources().getString(R.string.progress_fetching_recording_list), cancelListener);
		downloadTask.execute();
	}

	/**
	 * Same steps as loadReadyToTransferList, but for the scheduled tab and scheduledListener.
	 */
	private void loadScheduledList() {
		currentTab = TAB_SCHEDULED;
		startRefresh(TAB_SCHEDULED);
		clipListView.setAdapter(null);
		groupListView.setVisibility(View.GONE);
		groupListView.setAdapter((ExpandableListAdapter)null);
		clipListView.setVisibility(View.VISIBLE);

		setEmptyMessageVisible(false);

		synchronized(clipLock) {
			if (clipList != null)
				clipList.items.removeAllElements();
		}
		downloadTask = new ServerRequestTask(3, "http://" + havaIp + ":49177", scheduledListener, this, getString(R.string.progress_please_wait),
				getString(R.string.progress_fetching_recording_list), showProgress);
		downloadTask.setUseWakeLock(false);
		showProgress(getString(R.string.progress_my_recordings), getResources().getString(R.string.progress_fetching_recording_list), cancelListener);
		downloadTask.execute();
	}

	/**
	 * Shows the recorded tab from local data only, without any request.
	 */
	public final void showRecordedTab() {
		currentTab = TAB_RECORDED;
		startRefresh(TAB_RECORDED);
		groupListView.setAdapter((ExpandableListAdapter)null);
		setEmptyMessageVisible(false);
		refreshCurrentTab(TAB_RECORDED);
	}

	/**
	 * Acts on ACTION_UP and always returns true, so the buttons' own click handling never runs and
	 * all tab and header behaviour lives here.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			switch(view.getId()) {
			// column headers
			case R.id.name_column:
				// Each column toggles between descending and ascending. Coming from a date sort,
				// the first tap on Name gives SORT_NAME_DESC and the next gives SORT_NAME_ASC.
				setSortOrder(getSortOrder() == SORT_NAME_DESC ? SORT_NAME_ASC : SORT_NAME_DESC);
				nameColumn.setPressed(true);
				dateColumn.setPressed(false);
				break;
			case R.id.datetime_column:
				setSortOrder(getSortOrder() == SORT_DATE_DESC ? SORT_DATE_ASC : SORT_DATE_DESC);
				dateColumn.setPressed(true);
				nameColumn.setPressed(false);
				break;

			// tabs
			case R.id.recorded_tab:
				if (currentTab != TAB_RECORDED) {
					currentTab = TAB_RECORDED;
					startRefresh(TAB_RECORDED);
					setEmptyMessageVisible(false);
					refreshCurrentTab(TAB_RECORDED);
				}
				break;
			case R.id.readyToTransfer_tab:
				// Without a device address the tab is remembered in pendingTab and discovery runs
				// first. configListener loads the tab once the chain completes.
				if (havaIp == null || havaIp.length() == 0) {
					pendingTab = TAB_READY_TO_TRANSFER;
					startDiscovery();
				}
				else
					loadReadyToTransferList();
				break;
			case R.id.scheduled_tab:
				if (havaIp == null || havaIp.length() == 0) {
					pendingTab = TAB_SCHEDULED;
					startDiscovery();
				}
				else
					loadScheduledList();
				break;
			default:
				break;
			}
		}
		return true;
	}

	/**
	 * The work is posted to the UI thread, so the caller's thread does not matter. sdCardMounted
	 * records the latest state.
	 */
	public final void onMediaMountChanged(final boolean mounted) {
		runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				Logger.error("SD card either mouted or ejected Status Mounted = " + mounted);
				sdCardMounted = mounted;
				// On unmount, pending thumbnails are cancelled, the scanner is disconnected and
				// both lists are hidden behind the not-loadable message, whatever tab is showing.
				if (!mounted) {
					if (!thumbnailsDisabled) {
						if (thumbnailClient != null) {
							Logger.info("Cleanup the thumbnail client");
							thumbnailClient.cancelPendingThumbnails();
							thumbnailClient.detach();
						}
						if (mediaScannerClient != null) {
							Logger.info("Media scanner service is disconnected");
							mediaScannerClient.disconnect();
							mediaScannerClient = null;
						}
					}
					clipListView.setAdapter(null);
					setEmptyMessageVisible(true);
					clipListView.setVisibility(View.GONE);
					groupListView.setVisibility(View.GONE);
					headerText.setText(getResources().getString(R.string.recorded_list_not_loadable));
				} else {
					// On remount the scanner reconnects using the existing thumbnail client. The
					// recorded tab is redrawn only if it is the current one.
					if (!thumbnailsDisabled && mediaScannerClient == null) {
						Logger.info("Lets connect with media scanner service again");
						mediaScannerClient = new ThumbnailScanConnection(getApplicationContext(), thumbnailClient);
						mediaScannerClient.connect();
					}
					if (currentTab == TAB_RECORDED) {
						refreshCurrentTab(TAB_RECORDED);
					}
				}
			}
		});
	}

	private int getSortOrder() {
		int type = SORT_NONE;
		switch(currentTab) {
		case TAB_RECORDED:
			type = recordedSortOrder;
			break;
		case TAB_READY_TO_TRANSFER:
			type = readySortOrder;
			break;
		case TAB_SCHEDULED:
			type = scheduledSortOrder;
			break;
		default:
			break;
		}
		return type;
	}

	/**
	 * Stores and applies a new order for the current tab. The recorded tab may also need cursors
	 * rebuilt for the new mode.
	 */
	private void setSortOrder(int type) {
		switch(currentTab) {
		case TAB_RECORDED:
			recordedSortOrder = type;
			boolean sortByName = recordedSortOrder == SORT_NAME_ASC || recordedSortOrder == SORT_NAME_DESC;
			synchronized(recordingsCache) {
				// If the cache was built for the other mode, a connected service is asked for new
				// cursors and the redraw waits for cacheListener. Without a service, the flag is
				// flipped locally and the tab redrawn at once.
				if (recordingsCache.enabled != sortByName) {
					if (upnpService != null){
						cacheChanged = true;
						upnpService.sendFlag(Boolean.valueOf(sortByName));
					}
					else {
						recordingsCache.enabled = sortByName;
						refreshTab(TAB_RECORDED, type); // resort my recordings
					}
				}
				else {
					refreshTab(TAB_RECORDED, type);
				}
			}
			break;
		case TAB_READY_TO_TRANSFER:
			// The list tabs redraw before storing the new order. refreshTab sorts by its argument,
			// not by the stored field.
			refreshTab(TAB_READY_TO_TRANSFER, type);
			readySortOrder = type;
			break;
		case TAB_SCHEDULED:
			refreshTab(TAB_SCHEDULED, type); // resort live scheduled list
			scheduledSortOrder = type;
			break;
		default:
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Returns the local item at index, or null when the list is missing or too short. Example:
	 * with 4 items, index 4 fails the size-1 >= index check.
	 */
	private DownloadItem getClipAt(int index) {
		DownloadItem result = null;
		if (recordingsCache != null) {
			synchronized(recordingsCache) {
				if (recordingsCache.mediaList != null && recordingsCache.mediaList.items != null &&
						recordingsCache.mediaList.items.size() - 1 >= index)
					result = recordingsCache.mediaList.items.get(index);
			}
		}
		return result;
	}

	/**
	 * Marks the current tab as pressed and shows the bottom bar where it applies: always on the
	 * scheduled tab, and on the ready tab only when its list is visible and non-empty.
	 */
	private void updateTabs() {
		switch(currentTab) {
		case TAB_RECORDED:
			recordedTab.setPressed(true);
			readyToTransferTab.setPressed(false);
			scheduledTab.setPressed(false);
			bottomButtons.setVisibility(View.GONE);
			break;
		case TAB_READY_TO_TRANSFER:
			recordedTab.setPressed(false);
			readyToTransferTab.setPressed(true);
			scheduledTab.setPressed(false);
			// Example: a ready list of 0 clips hides the transfer buttons, so Transfer can only be
			// pressed when there is something to tick.
			if (clipListView.getVisibility() == View.VISIBLE && clipList != null && clipList.items.size() > 0) {
				bottomButtons.setVisibility(View.VISIBLE);
				bottomTextSection.setVisibility(View.VISIBLE);
				readyBottomTab.setVisibility(View.VISIBLE);
			}
			else {
				readyBottomTab.setVisibility(View.GONE);
				bottomButtons.setVisibility(View.GONE);
				bottomTextSection.setVisibility(View.GONE);
			}
			scheduledBottomTab.setVisibility(View.GONE);
			break;
		case TAB_SCHEDULED:
			recordedTab.setPressed(false);
			readyToTransferTab.setPressed(false);
			scheduledTab.setPressed(true);
			bottomButtons.setVisibility(View.VISIBLE);
			scheduledBottomTab.setVisibility(View.VISIBLE);
			bottomTextSection.setVisibility(View.GONE);
			readyBottomTab.setVisibility(View.GONE);
			break;
		default:
			break;
		}
		updateSortButtons();
	}

	/**
	 * Presses the column that matches the current tab's order. SORT_NONE presses neither.
	 */
	private void updateSortButtons() {
		switch(getSortOrder()) {
		case SORT_NONE:
			nameColumn.setPressed(false);
			dateColumn.setPressed(false);
			break;
		case SORT_NAME_ASC:
		case SORT_NAME_DESC:
			nameColumn.setPressed(true);
			dateColumn.setPressed(false);
			break;
		case SORT_DATE_ASC:
		case SORT_DATE_DESC:
			nameColumn.setPressed(false);
			dateColumn.setPressed(true);
			break;
		default:
			break;
		}
	}

	private void refreshCurrentTab(int tab) {
		refreshTab(tab, getSortOrder());
	}

	/**
	 * Redraws one tab with the given order. Each branch leaves exactly one of the two list views
	 * visible, or neither with the header message, and then restyles the tabs.
	 */
	private void refreshTab(int tab, int sortBy) {
		switch(tab) {
		case TAB_RECORDED: {
			// The local list is reloaded from storage on every redraw and sorted with
			// DownloadListManager's comparators, which work on local items rather than on
			// DeviceSettings.
			recordingsCache.mediaList.loadItems(false);

			switch(sortBy) {
			case SORT_NAME_ASC:
				Collections.sort(recordingsCache.mediaList.items, DownloadListManager.titleComparator);
				break;
			case SORT_NAME_DESC:
				Collections.sort(recordingsCache.mediaList.items, DownloadListManager.reversedTitleComparator);
				break;
			case SORT_DATE_ASC:
				Collections.sort(recordingsCache.mediaList.items, DownloadListManager.searchTimeComparator);
				break;
			case SORT_DATE_DESC:
				Collections.sort(recordingsCache.mediaList.items, DownloadListManager.reversedSearchTimeComparator);
				break;
			default:
				break;
			}

			// With both dvrDisabled and feature8Enabled set in the cached configuration, the
			// recorded tab shows only the not-supported message.
			if (havaConfig != null && havaConfig.dvrDisabled && havaConfig.feature8Enabled) {
				setEmptyMessageVisible(true);
				clipListView.setVisibility(View.GONE);
				groupListView.setVisibility(View.GONE);
				headerText.setText(getResources().getString(R.string.recording_not_supported, BrandConfig.getProductName(getApplicationContext())));
				break;
			}

			// An empty local list still shows the groups when extended media is on and any of the
			// six phone cursors has rows. Example: 0 recordings and 5 external photos give a
			// totalCount of 5, so the adapter is built.
			if (recordingsCache.mediaList.items.size() <= 0) {
				int totalCount = 0;
				if (isExtendedMediaEnabled()) {
					MediaCursors cursors = recordingsCache;
					totalCount = (cursors.videoExternalCursor != null ? cursors.videoExternalCursor.getCount() : 0)
							+ (cursors.videoInternalCursor != null ? cursors.videoInternalCursor.getCount() : 0)
							+ (cursors.audioExternalCursor != null ? cursors.audioExternalCursor.getCount() : 0)
							+ (cursors.audioInternalCursor != null ? cursors.audioInternalCursor.getCount() : 0)
							+ (cursors.imageExternalCursor != null ? cursors.imageExternalCursor.getCount() : 0)
							+ (cursors.imageInternalCursor != null ? cursors.imageInternalCursor.getCount() : 0);
					Logger.error("Total count = Phone photos + audio + videos = " + totalCount);
				}
				if (totalCount <= 0) {
					Logger.info("Empty recorded list");
					groupListView.setAdapter((ExpandableListAdapter)null);
					setEmptyMessageVisible(true);
					clipListView.setVisibility(View.GONE);
					groupListView.setVisibility(View.GONE);
					HavaEntry selected = HavaManager.getInstance(getApplicationContext()).getSelectedEntry();
					// The empty message is left blank when isAslLocal is true.
					headerText.setText(selected.isAslLocal() ? "" : getResources().getString(R.string.recorded_list_empty));
					break;
				}
			}

			Logger.info("Refreshing recorded list with " + recordingsCache.mediaList.items.size() + " entries");

			// The expansion state of the two shown groups is read from the old adapter before it
			// is replaced, then reapplied. Without extended media, or when isAslLocal is true,
			// only the recordings group is expanded.
			boolean expandedGroups[] = new boolean[2];
			HavaEntry selected = HavaManager.getInstance(getApplicationContext()).getSelectedEntry();
			if (isExtendedMediaEnabled() && selected != null && !selected.isAslLocal()) {
				if (groupListView != null && groupListView.getExpandableListAdapter() != null) {
					for (int i = 0; i < 2; i++)
						expandedGroups[i] = groupListView.isGroupExpanded(i);
				}
			}
			else {
				expandedGroups[GROUP_RECORDINGS] = true;
			}

			BrandConfig.isUnsupported();
			BrandConfig.isUnsupported();
			// A new adapter per redraw sizes its thumbnail and bitmap arrays from the current
			// cursors.
			groupAdapter = new RecordedClipsAdapter();
			groupListView.setAdapter(groupAdapter);
			groupListView.setOnChildClickListener(groupAdapter);
			for (int i = 0; i < 2; i++) {
				if (expandedGroups[i])
					groupListView.expandGroup(i);
			}
			setEmptyMessageVisible(false);
			groupListView.setVisibility(View.VISIBLE);
			clipListView.setVisibility(View.GONE);
			clipListView.setAdapter(null);
			break;
		}
		case TAB_READY_TO_TRANSFER:
			refreshReadyToTransferList(sortBy);
			break;
		case TAB_SCHEDULED:
			// Sorts the shared items in place with the DeviceSettings comparators, so detail
			// indexes refer to this order.
			if (clipList != null && clipList.items.size() > 0) {
				switch(sortBy) {
				case SORT_NAME_ASC:
					Collections.sort(clipList.items, sortByNameAsc);
					break;
				case SORT_NAME_DESC:
					Collections.sort(clipList.items, sortByNameDesc);
					break;
				case SORT_DATE_ASC:
					Collections.sort(clipList.items, sortByDateAsc);
					break;
				case SORT_DATE_DESC:
					Collections.sort(clipList.items, sortByDateDesc);
					break;
				default:
					break;
				}

				Vector scheduledClips = clipList.items;
				ScheduledClipsAdapter adapter = new ScheduledClipsAdapter(this, scheduledClips);
				setEmptyMessageVisible(false);
				clipListView.setVisibility(View.VISIBLE);
				clipListView.setAdapter(adapter);
				groupListView.setVisibility(View.GONE);
				groupListView.setAdapter((ExpandableListAdapter)null);
				break;
			}
			setEmptyMessageVisible(true);
			clipListView.setVisibility(View.GONE);
			groupListView.setVisibility(View.GONE);
			groupListView.setAdapter((ExpandableListAdapter)null);
			// deviceStatus 0 gives the plain empty message with the shortened device name. Any
			// other value gives the no-HDD message.
			if (deviceStatus == 0) {
				headerText.setText(getString(R.string.scheduled_list_empty, TextTruncator.ellipsize(havaName)));
				break;
			}
			headerText.setText(getString(R.string.scheduled_list_empty_with_no_hdd, BrandConfig.getProductName(getApplicationContext())));
			break;
		default:
			break;
		}
		updateTabs();
	}

	/**
	 * Extended media counts as on when AppPreferences.getUpnpServer returns 1, compared ignoring
	 * case.
	 */
	private boolean isExtendedMediaEnabled() {
		return AppPreferences.getUpnpServer(getApplicationContext()).equalsIgnoreCase("1");
	}

	/**
	 * The header text doubles as the empty-list message, so it and the sort columns are never
	 * shown together.
	 */
	private void setEmptyMessageVisible(boolean visible) {
		headerText.setVisibility(visible ? View.VISIBLE : View.GONE);
		nameColumn.setVisibility(visible ? View.GONE : View.VISIBLE);
		dateColumn.setVisibility(visible ? View.GONE : View.VISIBLE);
	}

	/**
	 * Sorts clipList.items in place, so the positions used by the transfer listeners and detail
	 * results follow the new order. An empty list shows the empty or disk-not-mounted message,
	 * depending on deviceStatus.
	 */
	private void refreshReadyToTransferList(int sortBy) {
		if (clipList != null && clipList.items.size() > 0) {
			switch(sortBy) {
			case SORT_NAME_ASC:
				Collections.sort(clipList.items, sortByNameAsc);
				break;
			case SORT_NAME_DESC:
				Collections.sort(clipList.items, sortByNameDesc);
				break;
			case SORT_DATE_ASC:
				Collections.sort(clipList.items, sortByDateAsc);
				break;
			case SORT_DATE_DESC:
				Collections.sort(clipList.items, sortByDateDesc);
				break;
			default:
				break;
			}

			ReadyToTransferAdapter adapter = new ReadyToTransferAdapter(this, clipList.items);
			setEmptyMessageVisible(false);
			clipListView.setVisibility(View.VISIBLE);
			clipListView.setAdapter(adapter);
			groupListView.setVisibility(View.GONE);
			groupListView.setAdapter((ExpandableListAdapter)null);
		}
		else {
			setEmptyMessageVisible(true);
			clipListView.setVisibility(View.GONE);
			groupListView.setVisibility(View.GONE);
			groupListView.setAdapter((ExpandableListAdapter)null);
			if (deviceStatus == 0)
				headerText.setText(getString(R.string.ready_to_transfer_list_empty, TextTruncator.ellipsize(havaName)));
			else
				headerText.setText(getString(R.string.server_hard_disk_not_mounted, TextTruncator.ellipsize(havaName)));
		}
	}

	/**
	 * Starts a transfer of every clip in state 2. With none ticked, the button simply comes back.
	 * Without mounted external storage, a storage-absent toast is shown instead.
	 */
	private void onTransferClicked() {
		transferButton.setVisibility(View.INVISIBLE);
		selectedCount = 0;
		// Example: five clips with two ticked give selectedCount 2 and the text for 2 shows.
		for (int i = 0; i < clipList.items.size(); i++) {
			if (((DeviceSettings) clipList.items.elementAt(i)).version == 2) {
				selectedCount++;
			}
		}
		if (selectedCount == 0) {
			transferButton.setVisibility(View.VISIBLE);
		}
		else if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			transferInProgress = true;
			transferCancelled = false;
			cancelButton.setVisibility(View.VISIBLE);
			cancelButton.setEnabled(true);
			transferEnabled = false;
			readyToTransferTab.setEnabled(false);
			recordedTab.setEnabled(false);
			scheduledTab.setEnabled(false);
			nameColumn.setEnabled(false);
			dateColumn.setEnabled(false);
			transferringText.setVisibility(View.VISIBLE);
			transferringText.setText(getString(R.string.transferring_shows, "" + selectedCount));
			remainingTimeText.setVisibility(View.VISIBLE);
			remainingTimeText.setText(remainingTimeLabel);
			downloadTask = new ServerRequestTask(10, "http://" + havaIp + ":49177", transferListener, this,
					getString(R.string.progress_please_wait),
					getString(R.string.progress_downloading_file), showProgress);
			downloadTask.execute();
		}
		else {
			// Reuses the shared toast when one exists, so repeated presses replace the text
			// instead of stacking toasts.
			if (toast != null) {
				toast.setText(R.string.sd_card_absent);
			} else {
				toast = Toast.makeText(getApplicationContext(), R.string.sd_card_absent, Toast.LENGTH_LONG);
			}
			toast.show();
			transferButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Re-enables everything onTransferClicked locked and re-marks the ready tab. Cancel stays
	 * disabled until the next transfer.
	 */
	private void restoreControlsAfterTransfer() {
		readyToTransferTab.setEnabled(true);
		recordedTab.setEnabled(true);
		scheduledTab.setEnabled(true);
		readyToTransferTab.setPressed(true);
		nameColumn.setEnabled(true);
		dateColumn.setEnabled(true);
		updateSortButtons();
		cancelButton.setEnabled(false);
	}

	/**
	 * Turns per-clip outcomes into the summary dialog and prepares the list for another attempt.
	 * Example: three ticked clips, two finished (state 4) and one failed (state 5) give 2 out of 3
	 * and a details button listing the failure.
	 */
	private void showTransferSummary() {
		ArrayList<DeviceSettings> list = null;
		int downloadedCount = 0;
		for (DeviceSettings clip : (Vector<DeviceSettings>) clipList.items) {
			int state = clip.version;
			// Finished clips are counted and their progress reset, so their rows no longer show a
			// bar.
			if (state == 4) {
				clip.pageIndex = 0;
				downloadedCount++;
				continue;
			}
			// Clips in state 3 or 5 go to the failure list and back to state 2, which leaves them
			// ticked for the next attempt.
			if (state != 3 && state != 5) {
				continue;
			}
			if (list == null) {
				list = new ArrayList<>();
			}
			list.add(clip);
			clip.version = 2;
		}
		BaseAdapter adapter = (BaseAdapter) clipListView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		// The text reads: downloaded count, the out-of word, selectedCount, then the downloaded
		// word.
		final String summary = downloadedCount + " " + getString(R.string.out_of_string) + " " + selectedCount + " "
				+ getString(R.string.recordings_downloaded_string);
		final ArrayList<DeviceSettings> failedClips = list;
		final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
			@Override
			public final void onDismiss(DialogInterface dialog) {
				transferCancelled = false;
			}
		};
		// Lists each failed clip by serial, or by name when the serial is empty, with its error
		// text on its own line.
		final DialogInterface.OnClickListener detailsListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				StringBuilder details = new StringBuilder();
				for (DeviceSettings clip : failedClips) {
					details.append(clip.serial != null && clip.serial.length() > 0 ? clip.serial : clip.name)
							.append(getString(R.string.hyphen))
							.append(ErrorMessages.getErrorMessage(getApplicationContext(), clip.errorCode))
							.append("\n");
				}
				AlertDialog detailsDialog = new AlertDialog.Builder(MyRecordingsActivity.this)
						.setMessage(details.toString())
						.setPositiveButton(getString(R.string.ok), null)
						.create();
				detailsDialog.setOnDismissListener(dismissListener);
				detailsDialog.show();
			}
		};
		final ProgressDialog cancelDialog = new ProgressDialog(this);
		final ProgressDialog summaryDialog = new ProgressDialog(this);
		// After a cancel, a non-cancelable wait dialog shows for 5000 ms, then the summary,
		// provided onPause has not set dialogDismissed in the meantime.
		if (transferCancelled) {
			synchronized(dialogDismissed) {
				if (!dialogDismissed) {
					cancelDialog.setTitle(getResources().getString(R.string.progress_please_wait));
					cancelDialog.setMessage(getResources().getString(R.string.msg_cancel_transfer));
					cancelDialog.setCanceledOnTouchOutside(false);
					cancelDialog.setCancelable(false);
					cancelDialog.show();
					// transferDialog points to the summary before it is shown, so onPause can
					// dismiss it at either stage.
					transferDialog = summaryDialog;
					summaryDialog.setButton(DialogInterface.BUTTON_POSITIVE,
							getResources().getString(R.string.ok),
							(DialogInterface.OnClickListener) null);
					if (failedClips != null) {
						summaryDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
								getResources().getString(R.string.show_details), detailsListener);
					}
					// give the cancelled transfer time to wind down before showing the summary
					new Handler().postDelayed(new Runnable() {
						@Override
						public final void run() {
							cancelDialog.dismiss();
							synchronized(dialogDismissed) {
								if (!dialogDismissed) {
									summaryDialog.setTitle(getResources().getString(R.string.transfer_summary));
									summaryDialog.setMessage(summary);
									summaryDialog.setCancelable(true);
									summaryDialog.setCanceledOnTouchOutside(false);
									summaryDialog.setOnDismissListener(dismissListener);
									summaryDialog.show();
									// Clears the indeterminate drawable after showing, leaving
									// only the title, message and buttons.
									summaryDialog.setIndeterminateDrawable(null);
								}
							}
						}
					}, 5000L);
				}
			}
		}
		else {
			// Without a cancel the summary shows at once, unless the activity is paused.
			synchronized(dialogDismissed) {
				if (!dialogDismissed) {
					summaryDialog.setButton(DialogInterface.BUTTON_POSITIVE,
							getResources().getString(R.string.ok),
							(DialogInterface.OnClickListener) null);
					if (failedClips != null) {
						summaryDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
								getResources().getString(R.string.show_details), detailsListener);
					}
					transferDialog = summaryDialog;
					summaryDialog.setTitle(getResources().getString(R.string.transfer_summary));
					summaryDialog.setMessage(summary);
					summaryDialog.setCancelable(true);
					summaryDialog.setCanceledOnTouchOutside(false);
					transferDialog.setOnDismissListener(dismissListener);
					summaryDialog.show();
					summaryDialog.setIndeterminateDrawable(null);
				}
			}
		}
		// Cleared last, so a cancel confirmed after the summary appears does nothing in
		// cancelTransfer.
		transferInProgress = false;
	}

	/**
	 * Requires havaConfig to be set. Normalizes lastInputId and the stored flags the same way
	 * configListener does, seeds the EPG settings, and opens the profile screen under request code
	 * 7.
	 */
	private void openRecordingProfileSelection() {
		HavaEntry selected = HavaManager.getInstance(getApplicationContext()).getSelectedEntry();
		if (havaConfig.lastInputId == -1) {
			havaConfig.lastInputId = 1;
		}
		videoInput = havaConfig.lastInputId;
		if (selected.isAutoSideload() != havaConfig.epgDisabled ||
				selected.isAslLocal() != havaConfig.dvrDisabled ||
				selected.isRemote() != havaConfig.feature8Enabled) {
			selected.setAutoSideload(havaConfig.epgDisabled);
			selected.setAslLocal(havaConfig.dvrDisabled);
			selected.setRemote(havaConfig.feature8Enabled);
			HavaManager.getInstance(getApplicationContext()).updateEntry(selected, selected.getName(), selected.getIp());
		}
		// The EPG settings receive the last input and all input ids from the configuration. The
		// other arguments are left empty or zero.
		EpgClient epgData = EpgManager.getInstance().getSettings();
		epgData.initialize(null, null, 0, 0, 0, null, havaConfig.lastInputId, null, havaConfig.inputIds, havaConfig.inputIds.length);
		// currentTime is in seconds, so it is scaled to milliseconds first. Example: a currentTime
		// of 1000 s against a phone clock of 995000 ms gives an offset of 5000 ms.
		long timeOffset = havaConfig.currentTime * 1000L - System.currentTimeMillis();
		Logger.error("Current calculated time offset = " + timeOffset);
		epgData.setTimeOffset(timeOffset);
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.setClass(this, RecordingProfileSelection.class);
		intent.putExtra("edit_settings", 2);
		intent.putExtra("hava_ip", havaIp);
		intent.putExtra("hava_name", havaName);
		intent.putExtra("video_input", videoInput);
		startActivityForResult(intent, 7);
	}

	/**
	 * Asks before stopping a running transfer. Yes calls cancelTransfer; both buttons close the
	 * dialog.
	 */
	public final void confirmCancelDownload() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.confirm_download_cancellation))
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.delete_confirmation_yes),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int id) {
				cancelTransfer();
				dialog.cancel();
			}
		})
		.setNegativeButton(getResources().getString(R.string.delete_confirmation_no), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alert = builder.create();
		alert.setOwnerActivity(this);
		alert.show();
	}

	/**
	 * Acts only during a transfer. transferCancelled makes showTransferSummary take the delayed
	 * path. Both flags change while holding the downloading lock.
	 */
	private void cancelTransfer() {
		if (transferInProgress) {
			transferCancelled = true;
			synchronized(downloading) {
				setCancelled(true);
				setDownloading(false);
			}
		}
	}

	/**
	 * Routes results by request code: 5 from recorded details, 6 from ready details, 7 from
	 * scheduled details or profile selection, 11 from PlayOnQuery. Every path sets needsRefresh
	 * for the onResume that follows.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent results) {
		int index;
		super.onActivityResult(requestCode, resultCode, results);

		switch(requestCode) {
		case 5:
			switch(resultCode) {
			case 103:
			case 104:
				needsRefresh = true;
				// Both codes ask for a refresh. Only 104 marks storage as unmounted.
				sdCardMounted = resultCode != 104;
				Logger.error("Mount status received in the Activity return code = "+sdCardMounted+" resultCode = "+resultCode);
				break;
			default:
				needsRefresh = false;
				break;
			}
			break;
		case 6:
			switch(resultCode) {
			case 101:
				// Removes the returned index from clipList and asks onResume to reselect the row
				// above it.
				index = results.getExtras().getInt("index");
				clipList.items.remove(index);
				savedPosition = index - 1;
				needsRefresh = true;
				break;
			case 105:
				index = results.getExtras().getInt("index");
				((DeviceSettings) clipList.items.elementAt(index)).version = 2;
				onTransferClicked();
				break;
			default:
				needsRefresh = false;
				break;
			}
			break;
		// Code 102 only asks for a redraw, while 106 also asks onResume to reload the list from
		// the device.
		case 7:
			switch(resultCode) {
			case 101:
				index = results.getExtras().getInt("index");
				clipList.items.remove(index);
				savedPosition = index - 1;
				needsRefresh = true;
				break;
			case 102:
				needsRefresh = true;
				break;
			case 106:
				needsRefresh = true;
				reloadScheduled = true;
				break;
			default:
				needsRefresh = false;
				break;
			}
			break;
		// Results from PlayOnQuery never trigger a refresh. Three codes show a toast.
		case 11:
			needsRefresh = false;
			switch (resultCode) {
			case 11:
				Toast.makeText(getApplicationContext(),
						getString(R.string.no_media_renderer_found), Toast.LENGTH_LONG).show();
				break;
			case 12:
				Toast.makeText(getApplicationContext(),
						getString(R.string.rederer_not_available_updating), Toast.LENGTH_LONG).show();
				break;
			case 13:
				Toast.makeText(getApplicationContext(),
						getString(R.string.ERROR_RESPONSE_STRING_FILE_NOT_FOUND), Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
			break;
		default:
			needsRefresh = false;
			break;
		}
	}

	/**
	 * Sets havaName from the selected entry and starts lookup request type 0 with no URL.
	 * discoveryListener continues the chain.
	 */
	private void startDiscovery() {
		HavaEntry selected = HavaManager.getInstance(getApplicationContext()).getSelectedEntry();
		havaName = selected.getName();
		downloadTask = new ServerRequestTask(0, null, discoveryListener,
				this, getResources().getString(R.string.progress_my_recordings), getResources().getString(R.string.progress_discovering, TextTruncator.truncate(selected.getName())));
		downloadTask.setUseWakeLock(false);
		showProgress(getString(R.string.progress_my_recordings), getResources().getString(R.string.progress_discovering, TextTruncator.truncate(selected.getName())), cancelListener);
		downloadTask.execute();
	}

	/**
	 * Resets the top panel's buttons.
	 */
	@Override
	public final void onFinished() {
		topPanel.resetButtonStates();
	}

	/**
	 * Hands EPG results to the top panel to show.
	 */
	public final void updateTopPanel(Vector mediaResults, EpgInfo epgResponse) {
		topPanel.handleEpgResponse(mediaResults, epgResponse);
	}

	/**
	 * Expandable adapter over recordingsCache: group 0 is the local recordings list, and group 1
	 * holds phone photos when a second group is shown. It also handles play-button touches and
	 * child clicks. Observer registration is ignored, so changes only appear when refreshTab
	 * builds a new adapter; setThumbnail is the one in-place update.
	 */
	private final class RecordedClipsAdapter implements View.OnClickListener, View.OnTouchListener, ExpandableListAdapter, ExpandableListView.OnChildClickListener {

		/**
		 * Row icon per recording position, filled by getChildView and read by setThumbnail.
		 */
		private ImageView thumbnailViews[] = null;
		private int groupLayoutId = 0;
		private int headerLayoutId = 0;
		/**
		 * Per-position bitmap caches for the video and photo groups, so scrolling back does not
		 * reload thumbnails.
		 */
		private Bitmap[] videoBitmaps = null;
		private Bitmap[] photoBitmaps = null;
		private MediaThumbnails bitmapLoader = null;

		/**
		 * Sizes the arrays from the cursors as they are when the adapter is created.
		 */
		public RecordedClipsAdapter() {
			groupLayoutId = R.layout.recorded_clips;
			headerLayoutId = R.layout.section_header_item;

			if (!thumbnailsDisabled)
				bitmapLoader = new MediaThumbnails();

			if (recordingsCache != null) {
				synchronized(recordingsCache) {
					int externalCount = 0, internalCount = 0;
					if(recordingsCache.videoExternalCursor != null)
						externalCount = recordingsCache.videoExternalCursor.getCount();
					if(recordingsCache.videoInternalCursor != null)
						internalCount = recordingsCache.videoInternalCursor.getCount();
					// Example: 3 external plus 2 internal videos give 5 video slots. With no rows
					// at all the array stays null.
					if (externalCount + internalCount > 0)
						videoBitmaps = new Bitmap[internalCount + externalCount];
					externalCount = 0;
					internalCount = 0;
					if(recordingsCache.imageExternalCursor != null)
						externalCount = recordingsCache.imageExternalCursor.getCount();
					if(recordingsCache.imageInternalCursor != null)
						internalCount = recordingsCache.imageInternalCursor.getCount();
					if (externalCount + internalCount > 0)
						photoBitmaps = new Bitmap[internalCount + externalCount];
					thumbnailViews = new ImageView[MediaCursors.getCount(recordingsCache, GROUP_RECORDINGS)];
				}
			}
		}

		/**
		 * Shows the file at path on the icon stored for index, if that row has been drawn and the
		 * file exists. Otherwise it does nothing.
		 */
		public final void setThumbnail(int index, String path) {
			File thumbnail = new File(path);
			ImageView thumbnailView = thumbnailViews[index];
			if (thumbnailView != null) {
				thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				if (thumbnail.exists()) {
					thumbnailView.setBackgroundDrawable(null);
					thumbnailView.setImageURI(Uri.parse(thumbnail.getAbsolutePath()));
				}
			}
		}

		/**
		 * Plays the item behind a row's play button. A file missing on disk gives the
		 * storage-absent toast instead.
		 */
		@Override
		public final void onClick(View nextButton) {
			ClipTag TAG = (ClipTag)nextButton.getTag();
			Logger.error("TAG.groupPosition = " + TAG.groupPosition + " TAG.child position = " + TAG.childPosition);

			if (recordingsCache != null) {
				synchronized(recordingsCache) {
					Object currentCursor = getChild(TAG.groupPosition, TAG.childPosition);
					if (currentCursor == null) {
						Logger.error("Invalid cursor found in the onClick :: FIXME");
					}
					else {
						String mediaFilePath = MediaCursors.getFilePath(currentCursor, TAG.groupPosition);
						if (new File(mediaFilePath).exists()) {
							// Encryption flags apply only to local recordings, which are the only
							// items that are DownloadItem objects.
							boolean isEncrypted = TAG.groupPosition == GROUP_RECORDINGS &&
									(((DownloadItem)currentCursor).encryptedHeader || ((DownloadItem)currentCursor).vulkanoEncryptedHeader);
							// Photos go to PlayOnQuery under request code 11 when extended media
							// is on and BrandConfig.getServiceEnabled() is false. Everything else
							// goes to the player.
							if (isExtendedMediaEnabled() && !BrandConfig.getServiceEnabled() && TAG.groupPosition == GROUP_PHOTOS) {
								Intent playOnQueryIntent = new Intent();
								playOnQueryIntent.setClass(MyRecordingsActivity.this, PlayOnQuery.class);
								playOnQueryIntent.putExtra("filepath", mediaFilePath);
								if (isEncrypted) {
									playOnQueryIntent.putExtra("encrypted_header", ((DownloadItem)currentCursor).encryptedHeader);
									playOnQueryIntent.putExtra("vulkano_encrypted_header", ((DownloadItem)currentCursor).vulkanoEncryptedHeader);
								}
								playOnQueryIntent.putExtra("file_size", MediaCursors.getFileSize(currentCursor, TAG.groupPosition));
								playOnQueryIntent.putExtra("title", MediaCursors.getTitle(currentCursor, TAG.groupPosition));
								playOnQueryIntent.putExtra("time_of_show", DateUtils.formatDayTimeEpoch(MediaCursors.getDateAdded(currentCursor, TAG.groupPosition)));
								playOnQueryIntent.putExtra("duration", DateUtils.formatDuration(MediaCursors.getDuration(currentCursor, TAG.groupPosition)));
								playOnQueryIntent.putExtra("play_locally", TAG.groupPosition == GROUP_RECORDINGS);
								playOnQueryIntent.putExtra("container_id", TAG.groupPosition);
								playOnQueryIntent.putExtra("child_position", TAG.childPosition);
								startActivityForResult(playOnQueryIntent, 11);
							}
							else {
								Intent playIntent = new Intent();
								playIntent.putExtra("filepath", mediaFilePath);
								if (isEncrypted) {
									playIntent.putExtra("encrypted_header", ((DownloadItem)currentCursor).encryptedHeader);
									playIntent.putExtra("vulkano_encrypted_header", ((DownloadItem)currentCursor).vulkanoEncryptedHeader);
								}
								playIntent.putExtra("file_size", MediaCursors.getFileSize(currentCursor, TAG.groupPosition));
								// Title, time, duration and container id come from this activity's
								// own launch intent, not from the clip.
								playIntent.putExtra("title", getIntent().getStringExtra("title"));
								playIntent.putExtra("time_of_show", getIntent().getStringExtra("time_of_show"));
								playIntent.putExtra("duration", getIntent().getStringExtra("duration"));
								playIntent.putExtra("container_id", getIntent().getIntExtra("container_id", 0));
								playIntent.setClass(MyRecordingsActivity.this, MediaPlayerActivity.class);
								startActivityForResult(playIntent, 10);
							}
						}
						else {
							if (toast != null) {
								toast.setText(R.string.sd_card_absent);
							}
							else {
								toast = Toast.makeText(getApplicationContext(), R.string.sd_card_absent, Toast.LENGTH_LONG);
							}
							toast.show();
						}
					}
				}
			}
		}

		/**
		 * Plays on ACTION_UP and consumes every event, so the row's click handling does not see
		 * touches on the button.
		 */
		@Override
		public final boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				onClick(v);
			}
			// The pressed look lasts only while the event is ACTION_DOWN; any move or release
			// clears it.
			v.setPressed(event.getAction() == MotionEvent.ACTION_DOWN);
			return true;
		}

		/**
		 * Opens details for the tapped child: local recordings go to RecordedClipDetails under
		 * request code 5, other groups go to PlayOnQuery under request code 11.
		 */
		@Override
		public final boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
			if (recordingsCache != null) {
				synchronized(recordingsCache) {
					Object currentCursor = getChild(groupPosition, childPosition);
					if (currentCursor == null) {
						Logger.error("onChildClick :: This case should not be hitting in any condition");
					}
					else if (groupPosition == GROUP_RECORDINGS) {
						// childPosition indexes mediaList directly, the same list the recordings
						// group shows.
						DownloadItem clip = getClipAt(childPosition);

						Intent intent = new Intent(MyRecordingsActivity.this, RecordedClipDetails.class);
						intent.putExtra("hava_name", havaName);
						intent.putExtra("hava_ip", havaIp);
						intent.putExtra("title", clip.fileTitle);
						intent.putExtra("file_hava_name", clip.folderId);
						intent.putExtra("file_id", clip.fileId);
						intent.putExtra("file_path", clip.filePath);
						// searchTime and duration are stored as strings and must hold decimal
						// numbers to be parsed back here.
						intent.putExtra("time_of_show", DateUtils.formatDayTimeEpoch(new Long(clip.searchTime).longValue()));
						intent.putExtra("duration", DateUtils.formatDuration(new Long(clip.duration).longValue()));
						intent.putExtra("summary", clip.episodeTitle);
						intent.putExtra("channel_name", clip.channelId);
						intent.putExtra("description", clip.shortDescription);
						intent.putExtra("rating", clip.rating != null ? clip.rating : "");
						intent.putExtra("prgsvcid", clip.prgSvcId != null && thumbnailsDisabled ? clip.prgSvcId : "");
						intent.putExtra("recording_summary", clip.recordingSummary != null && thumbnailsDisabled ? clip.recordingSummary : "");
						intent.putExtra("imageID", clip.imageId != null ? clip.imageId != null ? clip.imageId : "" : "");
						intent.putExtra("regionCode", clip.regionCode != null ? clip.regionCode != null ? clip.regionCode : "" : "");
						intent.putExtra("callLetter", clip.callLetter != null ? clip.callLetter != null ? clip.callLetter : "" : "");
						intent.putExtra("genre", clip.genre != null ? clip.genre : "");
						intent.putExtra("encrypted_header", clip.encryptedHeader);
						intent.putExtra("vulkano_encrypted_header", clip.vulkanoEncryptedHeader);
						// An empty or missing file size is sent as 0.
						intent.putExtra("file_size", clip.fileSize != null && !clip.fileSize.equalsIgnoreCase("") ? Long.parseLong(clip.fileSize) : 0L);
						intent.putExtra("container_id", groupPosition);
						intent.putExtra("child_position", childPosition);
						startActivityForResult(intent, 5);
					}
					else {
						// Phone media has no programme metadata, so those extras are sent empty
						// and encryption is off.
						String title = MediaCursors.getTitle(currentCursor, groupPosition);
						Intent intent = new Intent(MyRecordingsActivity.this, PlayOnQuery.class);
						intent.putExtra("hava_name", havaName);
						intent.putExtra("hava_ip", havaIp);
						intent.putExtra("title", title);
						intent.putExtra("file_hava_name", havaName);
						intent.putExtra("file_id", title);
						intent.putExtra("filepath", MediaCursors.getFilePath(currentCursor, groupPosition));
						intent.putExtra("time_of_show", DateUtils.formatDayTimeEpoch(MediaCursors.getDateAdded(currentCursor, groupPosition)));
						intent.putExtra("duration", DateUtils.formatDuration(MediaCursors.getDuration(currentCursor, groupPosition)));
						intent.putExtra("summary", "");
						intent.putExtra("channel_name", "");
						intent.putExtra("description", "");
						intent.putExtra("rating", "");
						intent.putExtra("prgsvcid", "");
						intent.putExtra("recording_summary", "");
						intent.putExtra("genre", "");
						intent.putExtra("encrypted_header", false);
						intent.putExtra("vulkano_encrypted_header", false);
						intent.putExtra("imageID", "");
						intent.putExtra("regionCode", "");
						intent.putExtra("callLetter", "");
						intent.putExtra("file_size", MediaCursors.getFileSize(currentCursor, groupPosition));
						intent.putExtra("play_locally", false);
						intent.putExtra("container_id", groupPosition);
						intent.putExtra("child_position", childPosition);
						startActivityForResult(intent, 11);
					}
				}
			}
			return true;
		}

		@Override
		public final boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public final Object getChild(int groupPosition, int childPosition) {
			return MediaCursors.getItem(recordingsCache, groupPosition, childPosition);
		}

		@Override
		public final long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * Tries the generic video thumbnail, then falls back to the channel icon if setting it
		 * throws.
		 */
		private void setPlaceholderIcon(ImageView icon) {
			if (icon != null) {
				icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				boolean res = false;
				try {
					icon.setImageResource(R.drawable.ic_videothumbnail_generic);
					res = true;
				} catch(Exception e) {
				}
				if (!res)
					icon.setImageDrawable(getResources().getDrawable(R.drawable.channelicon));
			}
		}

		/**
		 * Binds one child row. Rows for a missing child are returned as given, possibly null.
		 */
		@Override
		public final View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			if (recordingsCache != null) {
				synchronized(recordingsCache) {
					Object currentCursor = getChild(groupPosition, childPosition);
					// A new row is inflated only when there is no recycled view and the child
					// exists. Fonts are applied once, at inflation.
					if (convertView == null &&
							currentCursor != null) {
						LayoutInflater inflater = (LayoutInflater) MyRecordingsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						convertView = inflater.inflate(groupLayoutId, parent, false);
						FontHelper.applyRegular((TextView) convertView.findViewById(R.id.date));
						FontHelper.applyRegular((TextView) convertView.findViewById(R.id.time));
						FontHelper.applyRegular((TextView) convertView.findViewById(R.id.duration));
						FontHelper.applyBold((TextView) convertView.findViewById(R.id.title));
					}
					//lets look the clip and thumbnail path
					if (currentCursor != null) {
						// With thumbnails disabled, every group shows the placeholder.
						if (thumbnailsDisabled) {
							ImageView videoIcon = (ImageView) convertView.findViewById(R.id.channel_icon);
							if (videoIcon != null)
								setPlaceholderIcon(videoIcon);
						}
						else if (groupPosition == GROUP_RECORDINGS) {
							DownloadItem clip = (DownloadItem) currentCursor;
							String thumbnailPath = clip.filePath.replace(".mp4", StoragePaths.getSizeSuffix(thumbnailDepth) + ".png");
							File thumbnail = new File(thumbnailPath);
							ImageView videoIcon = (ImageView) convertView.findViewById(R.id.channel_icon);
							// The icon is stored by position, so a thumbnail generated later can
							// be placed by setThumbnail.
							thumbnailViews[childPosition] = videoIcon;
							if(videoIcon != null)
								videoIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
							if (thumbnail.exists()) {
								if (videoIcon != null) {
									videoIcon.setBackgroundDrawable(null);
									videoIcon.setImageURI(Uri.parse(thumbnail.getAbsolutePath()));
								}
							} else if (!thumbnailsDisabled && mediaScannerClient != null && mediaScannerClient.isConnected() && !clip.flagged) {
								if (videoIcon != null)
									videoIcon.setImageResource(R.drawable.ic_videothumbnail_generic);
								mediaScannerClient.scanFile(clip.filePath, null);
								clip.flagged = true;
							}
						}
						else if (convertView.findViewById(R.id.channel_icon) != null) {
							ImageView thumbnailView = (ImageView) convertView.findViewById(R.id.channel_icon);
							// Rows of the phone groups are cursors positioned on the media row.
							// Audio always gets the placeholder.
							Cursor mediaCursor = (Cursor) currentCursor;
							switch(groupPosition) {
							case GROUP_PHOTOS:
								try {
									// The row's _id selects the thumbnail, and the bitmap is
									// cached by position. Any failure, such as a missing column,
									// shows the placeholder.
									Long mId = Long.parseLong(mediaCursor.getString(mediaCursor.getColumnIndexOrThrow("_id")));
									Bitmap bitmap;
									if (photoBitmaps[childPosition] == null) {
										bitmap = MediaThumbnails.getThumbnail(getContentResolver(), mId, 3, true);
										photoBitmaps[childPosition] = bitmap;
									} else {
										bitmap = photoBitmaps[childPosition];
									}
									thumbnailView.setImageBitmap(bitmap);
								} catch(Exception e) {
									setPlaceholderIcon(thumbnailView);
									Logger.error("PHOTTO BITMAPS CACHE childPosition = " + childPosition);
								}
								break;
							case GROUP_AUDIO:
								setPlaceholderIcon(thumbnailView);
								break;
							case GROUP_VIDEOS:
								try {
									Long mId = Long.parseLong(mediaCursor.getString(mediaCursor.getColumnIndexOrThrow("_id")));
									Bitmap bitmap;
									if (videoBitmaps[childPosition] == null) {
										bitmap = MediaThumbnails.getThumbnail(getContentResolver(), mId, 3, false);
										videoBitmaps[childPosition] = bitmap;
									} else {
										bitmap = videoBitmaps[childPosition];
									}
									thumbnailView.setImageBitmap(bitmap);
								} catch(Exception e) {
									setPlaceholderIcon(thumbnailView);
									Logger.error("VIRDEO BITMAPS CACHE childPosition = " + childPosition);
								}
								break;
							default:
								break;
							}
						}

						TextView titleTextView = (TextView) convertView.findViewById(R.id.title);
						titleTextView.setText(MediaCursors.getTitle(currentCursor, groupPosition));

						TextView durationTextView = (TextView) convertView.findViewById(R.id.duration);
						// Photos have no duration, so the field is cleared rather than left
						// showing a recycled value.
						if (groupPosition != GROUP_PHOTOS)
							durationTextView.setText(DateUtils.formatDuration(MediaCursors.getDuration(currentCursor, groupPosition)));
						else
							durationTextView.setText("");

						TextView dateTextView = (TextView) convertView.findViewById(R.id.date);
						dateTextView.setText( DateUtils.formatMonthDay(MediaCursors.getDateAdded(currentCursor, groupPosition)));

						TextView timeTextView = (TextView) convertView.findViewById(R.id.time);
						timeTextView.setText( DateUtils.formatTimeAmPm(MediaCursors.getDateAdded(currentCursor, groupPosition)));

						Button playButton = (Button) convertView.findViewById(R.id.play_clip_button);
						// The tag carries both positions, so the shared touch listener knows which
						// item to play.
						playButton.setTag(new ClipTag(childPosition, groupPosition));
						playButton.setOnTouchListener(this);
					}
				}
			}
			return convertView;
		}

		/**
		 * Counts come straight from the cache, so they reflect any newer cursors installed after
		 * this adapter was built.
		 */
		@Override
		public final int getChildrenCount(int groupPosition) {
			return MediaCursors.getCount(recordingsCache, groupPosition);
		}

		/**
		 * Adds up the children of all earlier groups before adding childId. Example: 5 recordings,
		 * then group 1 child 2, gives 5 + 2 = 7.
		 */
		@Override
		public final long getCombinedChildId(long groupId, long childId) {
			int res = 0;
			for (int i = 0; i < groupId; i++) {
				res += MediaCursors.getCount(recordingsCache, i);
			}
			return (int) (res + childId);
		}

		@Override
		public final long getCombinedGroupId(long groupId) {
			return groupId;
		}

		@Override
		public final Object getGroup(int groupPosition) {
			return null;
		}

		/**
		 * Two groups only when the entry is not ASL-local and extended media is on; otherwise just
		 * the recordings group.
		 */
		@Override
		public final int getGroupCount() {
			HavaEntry selected = HavaManager.getInstance(getApplicationContext()).getSelectedEntry();
			return selected != null && !selected.isAslLocal() && isExtendedMediaEnabled() ? 2 : 1;
		}

		@Override
		public final long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * Headers come from one layout, with a text chosen per group position.
		 */
		@Override
		public final View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			BrandConfig.isUnsupported();
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) MyRecordingsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(headerLayoutId, parent, false);
			}
			TextView headerTextView = (TextView) convertView.findViewById(R.id.section_header);
			switch(groupPosition) {
			case GROUP_RECORDINGS:
				headerTextView.setText(getString(R.string.vulkano_recordings, BrandConfig.getProductName(getApplicationContext())));
				break;
			case GROUP_PHOTOS:
				headerTextView.setText(R.string.photos_list);
				break;
			case GROUP_AUDIO:
				headerTextView.setText(R.string.album_list);
				break;
			case GROUP_VIDEOS:
				headerTextView.setText(R.string.videos_list);
				break;
			default:
				break;
			}
			return convertView;
		}

		/**
		 * Ids follow positions, which change with every sort.
		 */
		@Override
		public final boolean hasStableIds() {
			return false;
		}

		@Override
		public final boolean isChildSelectable(int groupPosition,
				int childPosition) {
			return true;
		}

		/**
		 * Always reports non-empty. The empty case is handled in refreshTab before an adapter is
		 * made.
		 */
		@Override
		public final boolean isEmpty() {
			return false;
		}

		@Override
		public final void onGroupCollapsed(int groupPosition) {
		}

		@Override
		public final void onGroupExpanded(int groupPosition) {
		}

		/**
		 * Observers are ignored, so data changes are shown only by replacing the adapter.
		 */
		@Override
		public final void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public final void unregisterDataSetObserver(DataSetObserver observer) {
		}

		/**
		 * Positions of a play button's row, read back in onClick.
		 */
		private final class ClipTag {
			public int groupPosition;
			public int childPosition;

			/**
			 * Takes the child position first and the group position second, the reverse of the
			 * field order.
			 */
			public ClipTag(int childPosition, int groupPosition) {
				this.groupPosition = groupPosition;
				this.childPosition = childPosition;
			}
		}
	}

	/**
	 * Orders clips by lastSeen using explicit comparisons rather than subtraction, so no
	 * long-to-int overflow can flip the sign. Example: 100 against 200 gives -1.
	 */
	public static final class DateAscendingComparator implements Comparator {
		@Override
		public final int compare(Object arg0, Object arg1) {
			DeviceSettings clip0 = (DeviceSettings) arg0;
			DeviceSettings clip1 = (DeviceSettings) arg1;
			long date0 = clip0.lastSeen;
			long date1 = clip1.lastSeen;
			return date0 < date1 ? -1 : date0 > date1 ? 1 : 0;
		}
	}

	/**
	 * Row adapter for the ready tab over clipList.items. Its checkboxes write selection back into
	 * each clip's version field: 1 when unticked, 2 when ticked.
	 */
	private final class ReadyToTransferAdapter extends ArrayAdapter<DeviceSettings> implements CompoundButton.OnCheckedChangeListener {
		public Vector<DeviceSettings> clips = null;

		public ReadyToTransferAdapter(Context context, Vector<DeviceSettings> clips) {
			super(context, R.layout.readytotransfer_clips, clips);
			this.clips = clips;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) MyRecordingsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.readytotransfer_clips, parent, false);
			}

			DeviceSettings clip = clips.get(position);

			if (clip != null) {
				// A clip without a handler passes empty strings to the logo helper.
				String imageId = clip.handler != null ? clip.handler.imageId : "";
				String prgSvcId = clip.handler != null ? clip.handler.prgSvcId : "";
				String callLetter = clip.handler != null ? clip.handler.callLetter : "";
				String regionCode = clip.handler != null ? clip.handler.regionCode : "";
				if (row.findViewById(R.id.channel_icon) != null) {
					showLogoOrFallback(row.findViewById(R.id.channel_icon),
							row.findViewById(R.id.channel_icon_text),
							imageId, prgSvcId, callLetter,
							AppPreferences.getRoviValue(getApplicationContext(), regionCode), regionCode);
				}

				CheckBox checkBox = (CheckBox) row.findViewById(R.id.transfer_check);
				checkBox.setTag(clip);
				ImageView incompatibleIcon = (ImageView) row.findViewById(R.id.incompatible_check);
				// Incompatible clips show the n/a icon instead of a checkbox.
				if (clip.enabled) {
					checkBox.setEnabled(transferEnabled);
					// The tag is set before setChecked, and a recycled row may still carry this
					// listener, so setChecked can run onCheckedChanged for the clip being bound.
					if (clip.version != 1 && !clip.connected)
						checkBox.setChecked(true);
					else
						checkBox.setChecked(false);
					checkBox.setOnCheckedChangeListener(this);
					checkBox.setVisibility(View.VISIBLE);
					incompatibleIcon.setVisibility(View.INVISIBLE);
				} else {
					incompatibleIcon.setVisibility(View.VISIBLE);
					checkBox.setVisibility(View.INVISIBLE);
					incompatibleIcon.setImageResource(R.drawable.na_dis);
				}
				ProgressBar progressBar = (ProgressBar) row.findViewById(R.id.progress);
				// Progress is scaled to the bar's pixel width. Example: 300 px and pageIndex 40
				// give 120. Clips in other states have their pageIndex reset to 0.
				int progressBarWidth = progressBar.getWidth();
				progressBar.setMax(progressBarWidth);
				if ((clip.version == 3 || clip.version == 4 || clip.version == 5))
					progressBar.setProgress((int) (progressBarWidth * clip.pageIndex / 100.0f));
				else {
					clip.pageIndex = 0;
					progressBar.setProgress(0);
				}

				TextView titleTextView = (TextView) row.findViewById(R.id.title);
				if(titleTextView != null){
					titleTextView.setTransformationMethod(null);
					if (clip.serial != null && clip.serial.length() > 0)
						titleTextView.setText(clip.serial);
					else
						titleTextView.setText(clip.name);
				}

				TextView durationTextView = (TextView) row.findViewById(R.id.duration);
				durationTextView.setText(DateUtils.formatDuration(clip.endTime));

				TextView dateTextView = (TextView) row.findViewById(R.id.date);
				dateTextView.setText( DateUtils.formatMonthDay(clip.lastSeen));

				TextView timeTextView = (TextView) row.findViewById(R.id.time);
				timeTextView.setText( DateUtils.formatTimeAmPm(clip.lastSeen));
			}
			return row;
		}

		/**
		 * Ticking moves a clip from state 1 to 2 only when it is not yet downloaded; ticking a
		 * downloaded clip is undone with a toast. Unticking always sets state 1.
		 */
		@Override
		public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			DeviceSettings clip = (DeviceSettings)buttonView.getTag();
			if (isChecked) {
				if (clip.version == 1) {
					if (!clip.connected) {
						clip.version = 2;
					}
					else {
						buttonView.setChecked(false);
						Toast.makeText(getApplicationContext(), getString(R.string.already_transferred_clip, clip.serial), Toast.LENGTH_SHORT).show();
					}
				}
			} else
				clip.version = 1;
		}
	}

	/**
	 * Row adapter for the scheduled tab over clipList.items. It shows a state icon, the channel
	 * logo, the title and times.
	 */
	private final class ScheduledClipsAdapter extends ArrayAdapter<DeviceSettings> {
		public Vector<DeviceSettings> clips = null;

		public ScheduledClipsAdapter(Context context, Vector<DeviceSettings> clips) {
			super(context, R.layout.scheduled_clips, clips);
			this.clips = clips;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) MyRecordingsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.scheduled_clips, parent, false);
			}

			DeviceSettings clip = clips.get(position);

			if (clip != null) {
				ImageView stateIcon = (ImageView) row.findViewById(R.id.scheduling_state);
				if(stateIcon != null) {
					// retryCount 1, 2 and 3 choose the now-recording, scheduled and failed
					// drawables. Any other value clears the icon, which also clears any icon left
					// from a recycled row.
					switch(clip.retryCount) {
					case 1:
						stateIcon.setImageDrawable(row.getResources().getDrawable(R.drawable.ic_nowrecording));
						break;
					case 2:
						stateIcon.setImageDrawable(row.getResources().getDrawable(R.drawable.ic_scheduledrecording));
						break;
					case 3:
						stateIcon.setImageDrawable(row.getResources().getDrawable(R.drawable.ic_failed_recording));
						break;
					default:
						stateIcon.setImageDrawable(null);
						break;
					}
				}
				// A clip without a handler passes empty strings to the logo helper.
				String imageId = clip.handler != null ? clip.handler.imageId : "";
				String prgSvcId = clip.handler != null ? clip.handler.prgSvcId : "";
				String callLetter = clip.handler != null ? clip.handler.callLetter : "";
				String regionCode = clip.handler != null ? clip.handler.regionCode : "";
				if (row.findViewById(R.id.channel_icon) != null) {
					showLogoOrFallback(row.findViewById(R.id.channel_icon),
							row.findViewById(R.id.channel_icon_text),
							imageId, prgSvcId, callLetter,
							AppPreferences.getRoviValue(getApplicationContext(), regionCode), regionCode);
				}

				TextView titleTextView = (TextView) row.findViewById(R.id.title);
				if (titleTextView != null) {
					if (clip.serial != null && clip.serial.length() > 0)
						titleTextView.setText(clip.serial);
					else
						titleTextView.setText(clip.name);
				}
				TextView durationTextView = (TextView) row.findViewById(R.id.duration);
				durationTextView.setText(DateUtils.formatDuration(clip.endTime));

				TextView dateTextView = (TextView) row.findViewById(R.id.date);
				dateTextView.setText( DateUtils.formatMonthDay(clip.lastSeen));

				TextView timeTextView = (TextView) row.findViewById(R.id.time);
				timeTextView.setText( DateUtils.formatTimeAmPm(clip.lastSeen));
			}
			return row;
		}
	}

	/**
	 * Compares the serial, falling back to name when the serial is null or blank. Example: a clip
	 * with serial "  " and name "b" against serial "A" compares "b" with "A" ignoring case, so the
	 * "A" clip sorts first.
	 */
	public static final class NameComparator implements Comparator {
		@Override
		public final int compare(Object arg0, Object arg1) {
			DeviceSettings clip0 = (DeviceSettings) arg0;
			DeviceSettings clip1 = (DeviceSettings) arg1;
			String name0 = clip0.serial;
			if (name0 == null || name0.trim().equals(""))
				name0 = clip0.name;
			String name1 = clip1.serial;
			if (name1 == null || name1.trim().equals(""))
				name1 = clip1.name;
			return name0.compareToIgnoreCase(name1);
		}
	}
}

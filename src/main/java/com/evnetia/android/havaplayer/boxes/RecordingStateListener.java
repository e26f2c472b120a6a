package com.evnetia.android.havaplayer.boxes;

import com.calvabex.scheduler.DownloadListManager;

/**
 * Told by Mp4Recorder when a client recording ends; the state is the recorder's error code.
 */
public interface RecordingStateListener
{
	void onRecordingStopped(DownloadListManager.DownloadItem item, int state);
}

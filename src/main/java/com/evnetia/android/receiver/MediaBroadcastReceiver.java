package com.evnetia.android.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.calvabex.scheduler.MyRecordingsActivity;
import com.calvabex.scheduler.RecordedClipDetails;
import com.evnetia.android.havaplayer.video.Video;

/**
 * Registers itself for storage mounted, unmounted and eject broadcasts and tells its activity
 * whether the storage is mounted.
 */
public final class MediaBroadcastReceiver extends BroadcastReceiver {
	private final Activity activity;

	public MediaBroadcastReceiver(Activity activity) {
		this.activity = activity;
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addDataScheme("file");
		activity.registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean mounted = Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction());
		if (activity instanceof Video) {
			((Video) activity).notifyMediaState(mounted);
		} else if (activity instanceof MyRecordingsActivity) {
			((MyRecordingsActivity) activity).onMediaMountChanged(mounted);
		} else if (activity instanceof RecordedClipDetails) {
			((RecordedClipDetails) activity).onMediaMountChanged(mounted);
		}
	}

	public void unregister(Context context) {
		context.unregisterReceiver(this);
	}
}

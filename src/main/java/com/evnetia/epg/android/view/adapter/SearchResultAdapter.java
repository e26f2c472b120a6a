/*
 * Shows a flat list of search results, one channel listing per row. Each row shows the listing's
 * first program's title, the channel number and name, the airing date and time, the logo and a
 * recording-state icon. Before choosing the icon, drawing a row removes from the shared session
 * messages the first one that program accepts. The three recording drawables load on first use and
 * are reused by all later rows.
 */
package com.evnetia.epg.android.view.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.log.Logger;
import com.calvabex.common.HBaseHttpActivity;
import com.evnetia.android.havaplayer.util.DateUtils;
import com.evnetia.androidplayer.R;
import com.evnetia.epg.cache.Channel;
import com.evnetia.epg.cache.Program;
import com.evnetia.epg.cache.Session;

import java.text.ParseException;
import java.util.Vector;

public final class SearchResultAdapter extends ArrayAdapter {

	/**
	 * Backs count, items and rows. Each listing needs at least one sibling program, since getView
	 * reads index 0.
	 */
	private Vector<Channel> listings;
	protected HBaseHttpActivity activity;
	private Drawable scheduledIcon;
	private Drawable inProgressIcon;
	private Drawable failedIcon;

	public final Object getItem(int pos) {
		return this.listings.get(pos);
	}

	public SearchResultAdapter(HBaseHttpActivity activity,
			Vector<Channel> listings) {
		super(activity, R.layout.search_result_item, listings);
		this.activity = activity;
		this.listings = listings;
	}

	public final int getCount() {
		return this.listings.size();
	}

	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) { // if it's not recycled, initialize some attributes
			LayoutInflater li = (LayoutInflater) this.activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = li.inflate(R.layout.search_result_item, null);
		}

		ImageView channelIconLogo = (ImageView) view
				.findViewById(R.id.channel_icon);
		TextView showTitleText = (TextView) view.findViewById(R.id.show_title);
		TextView subtitleText = (TextView) view.findViewById(R.id.subtitle);
		TextView showDateText = (TextView) view.findViewById(R.id.show_date);
		TextView showTimeText = (TextView) view.findViewById(R.id.show_time);

		Channel listing = this.listings.get(position);
		// Only the first sibling program describes the row.
		Program firstProgram = (Program) listing.getSiblings().get(0);
		showTitleText.setText(firstProgram.getName());
		// The subtitle is the first channel number, a space, then the source name.
		subtitleText.setText(listing.getChannelNumbers()[0] + " " + listing.getSourceName());
		try {
			String dateStr = DateUtils.formatDateTime(DateUtils.parseUtcOffset(
					firstProgram.getDate() + " " + firstProgram.getAirTime(),
					DateUtils.counter));
			// Token 0 of the formatted string goes to the date view and token 1 to the time view.
			String[] splits = dateStr.split(" ");
			showTimeText.setText(splits[1]);
			showDateText.setText(splits[0]);
		} catch (ParseException pe) {
			// unparsable date: date and time stay as they are
		}

		// now set-up channel logo (defined in HBaseHttpActivity)
		activity.showChannelLogo(channelIconLogo,
				view.findViewById(R.id.channel_icon_text), listing.getImageId(),
				listing.getSourceId(), listing.getCallLetters());

		// The shared message vector is scanned in order. The first message the program accepts is
		// removed and the scan ends, so each row draw consumes at most one message.
		Vector<String> messages = Session.getInstance().getMessages();
		for(int i = 0; i < messages.size(); i++) {
			String currMsg = messages.elementAt(i);
			if(firstProgram.resetAiringIfMatches(currMsg)) {
				messages.removeElementAt(i);
				break;
			}
		}
		
		// and icons
		ImageView recordingIcon = (ImageView) view
				.findViewById(R.id.scheduling_state);
		// 1 selects the now-recording drawable, 2 the scheduled one and 3 the failed one; any
		// other status clears the icon.
		switch (firstProgram.getAiringStatus()) {
		case 1:
			if (this.inProgressIcon == null) {
				Logger.debug("in progress icon is null. creating bitmap");
				this.inProgressIcon = this.activity.getResources().getDrawable(
						R.drawable.ic_nowrecording);
			}
			recordingIcon.setImageDrawable(this.inProgressIcon);
			break;
		case 2:
			if (this.scheduledIcon == null) {
				Logger.debug("scheduled icon is null. creating bitmap");
				this.scheduledIcon = this.activity.getResources().getDrawable(
						R.drawable.ic_scheduledrecording);
			}
			recordingIcon.setImageDrawable(this.scheduledIcon);
			break;
		case 3:
			if (this.failedIcon == null) {
				Logger.debug("failed icon is null. creating bitmap");
				this.failedIcon = this.activity.getResources().getDrawable(
						R.drawable.ic_failed_recording);
			}
			recordingIcon.setImageDrawable(this.failedIcon);
			break;
		default:
			recordingIcon.setImageDrawable(null);
		}

		return view;
	}

}

/*
 * Shows search results in which each row is a group of matching channel listings. A group of one
 * renders like a single result: programme title, channel number and name, airing date and time,
 * channel logo and a recording-state icon. A larger group renders as a folder row showing its
 * size. While drawing a single result, the adapter consumes at most one pending session message
 * that the programme accepts, then reads its airing status. Recording and folder icons load on
 * first use and are reused for later rows.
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
import java.util.List;
import java.util.Vector;

public final class SearchGroupAdapter extends ArrayAdapter<Vector<Channel>> {

	/**
	 * Each vector must hold at least one channel, and its first channel at least one sibling
	 * program, because getView reads both at index 0.
	 */
	private List<Vector<Channel>> groups;
	protected HBaseHttpActivity activity;
	private Drawable scheduledIcon;
	private Drawable inProgressIcon;
	private Drawable failedIcon;
	private Drawable folderIcon;
	
	/**
	 * The values getItemViewType returns for more than one listing and for exactly one.
	 */
	public static int TYPE_GROUP = 100; 
	public static int TYPE_SINGLE = 101; 

	public SearchGroupAdapter(HBaseHttpActivity activity,
			List<Vector<Channel>> results) {
		super(activity, R.layout.search_result_item, results);
		this.activity = activity;
		this.groups = results;
	}

	public final int getCount() {
		return this.groups.size();
	}

	@Override
	public final int getItemViewType(int position) {
		return this.groups.get(position).size() > 1  ? TYPE_GROUP : TYPE_SINGLE;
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

		Vector<Channel> listings = this.groups.get(position);
		// Only the first listing and its first sibling feed the row, for both single and group
		// rows.
		Channel listing = listings.get(0);
		Program firstProgram = (Program) listing.getSiblings().get(0);

		if (listings.size() == 1) {
			ImageView recordingIcon = (ImageView) view
					.findViewById(R.id.scheduling_state);

			showTitleText.setText(firstProgram.getName());
			// The subtitle is the first channel number, a space, then the source name.
			subtitleText.setText(listing.getChannelNumbers()[0] + " " + listing.getSourceName());
			try {
				// The formatted date-time is split on spaces: the first token is taken as the date
				// and the second as the time.
				String dateStr = DateUtils.formatDateTime(DateUtils.parseUtcOffset(
						firstProgram.getDate() + " " + firstProgram.getAirTime(),
						DateUtils.counter));
				String[] splits = dateStr.split(" ");
				showTimeText.setText(splits[1]);
				showDateText.setText(splits[0]);
			} catch (ParseException pe) {
				// unparsable date: date and time stay as they are
			}
			
			// now set-up channel logo (defined in HBaseHttpActivity)
			activity.showChannelLogo(channelIconLogo,
					view.findViewById(R.id.channel_icon_text),
					listing.getImageId(), listing.getSourceId(), listing.getCallLetters());
			
			// The messages live in the shared Session. The first one this program accepts is
			// removed so no other row acts on it, and the loop stops at once so the removal cannot
			// shift the rest of the scan.
			Vector<String> messages = Session.getInstance().getMessages();
			for(int i = 0; i < messages.size(); i++) {
				String currMsg = messages.elementAt(i);
				if(firstProgram.resetAiringIfMatches(currMsg)) {
					messages.removeElementAt(i);
					break;
				}
			}
			
			// and icon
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
					this.scheduledIcon = this.activity.getResources()
							.getDrawable(R.drawable.ic_scheduledrecording);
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
			
		} else {
			// hide the logo text view
			view.findViewById(R.id.channel_icon_text).setVisibility(View.INVISIBLE);
			channelIconLogo.setVisibility(View.VISIBLE);
			showTitleText.setText(firstProgram.getName());
			// A group of 3 reads "3 Listings"; ">" fills the time slot and the date is cleared.
			subtitleText.setText(listings.size() + " Listings");
			showTimeText.setText(">");
			showDateText.setText(null);
			if (this.folderIcon == null) {
				Logger.debug("Default group icon is null. creating bitmap");
				this.folderIcon = this.activity.getResources().getDrawable(
						R.drawable.folder);
			}
			channelIconLogo.setImageDrawable(this.folderIcon);
			ImageView recordingIcon = (ImageView) view
					.findViewById(R.id.scheduling_state);
			// Clear any recording icon left on a recycled single-result row.
			recordingIcon.setImageDrawable(null);
		}

		return view;
	}


}

/*
 * Lists every channel in the listings cache, with a header row before each run of channels whose
 * source names share a first character, and exposes those characters to fast scroll as sections.
 * The constructor scans the cache once and records the first cache index for each character. It
 * then sorts the characters and derives each header's list position. getView, getChannel and
 * getItem use these tables to tell headers from channels, and to convert a list position to a
 * cache index by subtracting the headers above it. The header tables reflect the cache at
 * construction, while counts and rows read it live.
 */
package com.evnetia.epg.android.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.calvabex.common.FontHelper;
import com.calvabex.common.HBaseHttpActivity;
import com.evnetia.android.havaplayer.storage.ChannelFavourites.FavouriteItem;
import com.evnetia.androidplayer.R;
import com.evnetia.config.BrandConfig;
import com.evnetia.epg.android.view.ChannelBrowser;
import com.evnetia.epg.android.view.actions.CheckedListeners.FavoriteCheckedListener;
import com.evnetia.epg.cache.ListingsCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public final class ChannelListAdapter extends ArrayAdapter 
implements SectionIndexer{

	/**
	 * Section characters in String order, which is case-sensitive, so lower-case initials sort
	 * after all upper-case ones.
	 */
	private String[] sections;
	/**
	 * Header list positions. binarySearch needs them ascending, which holds when the cache is
	 * sorted by source name in the same order as sections.
	 */
	private int[] positions;
	protected HBaseHttpActivity activity = null;
	/**
	 * Maps a header's list position to its section index; missing keys are channel rows.
	 */
	private HashMap<Integer, Integer> headerPositions;
	/**
	 * Maps each first character to the lowest cache index whose source name starts with it.
	 */
	private HashMap<String, Integer> sectionPositions;
	private ChannelBrowser channelBrowser;
	private FavoriteCheckedListener favoriteListener;

	@Override
	public final Object getItem(int position) {
		return getChannel(position);
	}
	
	public ChannelListAdapter(HBaseHttpActivity myFragmentAwareActivity, 
			int resource, ChannelBrowser chanBrowser) {
		// Count and items come from the cache through the overrides rather than from
		// ArrayAdapter's list.
		super(myFragmentAwareActivity, resource, (List) null);
		this.activity = myFragmentAwareActivity;
		this.channelBrowser = chanBrowser;
		this.favoriteListener = new FavoriteCheckedListener(chanBrowser, this);
		
		// Compute section positions
		this.sectionPositions = new HashMap<String, Integer>();
		// Scanning downward lets the lowest index for each character overwrite higher ones.
		// Channels with a null or empty source name start no section and fall under whichever
		// header precedes them.
		for (int i = ListingsCache.getInstance().getPrograms().size() - 1; i >= 0; i--) {
			String srcNm = ((FavouriteItem) ListingsCache.getInstance().getPrograms().get(i)).sourceName;
			if (srcNm != null && srcNm.length() > 0) {
				this.sectionPositions.put(srcNm.substring(0, 1), Integer.valueOf(i));
			}
		}
		
		// sorted list of section letters
		Set<String> setSections = this.sectionPositions.keySet();
		ArrayList<String> lstSections = new ArrayList<String>();
		for (String o : setSections ) 
			lstSections.add(o);
		Collections.sort(lstSections);
		this.sections = new String[lstSections.size()];
		lstSections.toArray(this.sections);
		
		this.positions = new int[lstSections.size()];
		this.headerPositions = new HashMap<Integer, Integer>();
		
		for (int i = 0; i < this.sections.length; i++) {
			// Each earlier header pushes this one down a row: first indices 0 and 2 for "A" and
			// "B" put their headers at positions 0 and 3.
			this.positions[i] = (i + (this.sectionPositions.get(this.sections[i])));
			this.headerPositions.put(Integer.valueOf((i + (this.sectionPositions.get(this.sections[i])))),	Integer.valueOf(i));
		}

	}

	@Override
	public final int getCount() {
		// Headers plus channels.
		return this.sections.length + ListingsCache.getInstance().getPrograms().size();
	}

	@Override
	public final int getItemViewType(int position) {
		// ITEM_VIEW_TYPE_IGNORE keeps header views out of recycling, so the convertView for a
		// channel row is never a header layout.
		return this.headerPositions.get(Integer.valueOf(position)) != null ? -1
				: super.getItemViewType(position);
	}


	public final FavouriteItem getChannel(int position) {
		// A miss yields -(insertion point) - 1, and incrementing leaves minus the headers above.
		// With headers at [0, 3], position 4 gives -3, then -2, so cache index 2.
		int result = Arrays.binarySearch(this.positions, position);
		if (result >= 0) { 
			return null;
		} else {
			result++;
			return (FavouriteItem) ListingsCache.getInstance().getPrograms().get(position + result);
		}
	}

	public final View getView(int position, View convertView, ViewGroup parent) {
		View view;
		Integer headerslot = this.headerPositions.get(Integer
				.valueOf(position));
		if (headerslot != null) {
			// create a new "Section" header view
			LinearLayout section = (LinearLayout) ((LayoutInflater) this.activity
					.getSystemService("layout_inflater"))
					.inflate(
							BrandConfig.getSectionHeaderLayout(),
							parent, false);
			view = section;

			FontHelper.applyBoldToHeaders(view);

			// get and set the section header
			TextView tv = (TextView) section.findViewById(R.id.section_header);
			// The header shows the bare first character.
			tv.setText(this.sections[headerslot.intValue()]);
		} else {
			// get a recycled view
			if (convertView == null) {
				LayoutInflater li = (LayoutInflater) this.activity.getSystemService("layout_inflater");
				convertView = li.inflate(BrandConfig.getChannelItemLayout(), parent, false);

				FontHelper.applyBoldToHeaders(convertView);
			}
			
			// set channel item's properties
			int result = Arrays.binarySearch(this.positions, position);
			result++;
			ImageView iv = (ImageView) convertView.findViewById(R.id.channel_icon);
			TextView chanNumText = (TextView) convertView.findViewById(R.id.channel_number);
			TextView chanNameText = (TextView) convertView.findViewById(R.id.channel_name);
			
			String chanNum = getChannelNumber(position+result);
			chanNumText.setText(chanNum);
			chanNameText.setText(((FavouriteItem)ListingsCache.getInstance().getPrograms().get(position+result)).sourceName);
			
			//check if the channel is set as favorite or not
			boolean isFavourite = channelBrowser.getFavoritesManager().hasFavourite(
					channelBrowser.havaName, channelBrowser.getFavoriteFilter(), 
					((FavouriteItem)ListingsCache.getInstance().getPrograms().get(position+result)).programServiceId);

			CheckBox favoriteStar = (CheckBox) convertView.findViewById(R.id.is_favorite);
			if(BrandConfig.oemBrand) {
				favoriteStar.setButtonDrawable(R.drawable.belkin_button_favorite_multistate);
			}
			// Clearing the listener first keeps setChecked on a recycled row from reporting a
			// favourite change.
			favoriteStar.setOnCheckedChangeListener(null);
			favoriteStar.setChecked(isFavourite);		
			
			// The tag holds the list position with headers included.
			favoriteStar.setTag(position);
			favoriteStar.setOnCheckedChangeListener(favoriteListener);
			
			FavouriteItem fi = (FavouriteItem) ListingsCache.getInstance().getPrograms().get(position + result);
			activity.showChannelLogo(iv, convertView.findViewById(R.id.channel_icon_text),
					fi.imageId, fi.sourceId, fi.callLetter);
			
			view = convertView;
		}
		return view;
	}

	//get channel number: first of the channel numbers at this list index, null on failure
	private static String getChannelNumber(int position)
	{
		String sbInfo = null;
		try {
			FavouriteItem mcs = null; 
			mcs = (FavouriteItem) ListingsCache.getInstance().getPrograms().get(position);
			// Null channelNumbers or a bad index is caught, and the number stays null.
			sbInfo = mcs.channelNumbers.split(" ")[0];
		}
		catch (Exception ex) {}
		return sbInfo;
	}
	
	@Override
	public final int getPositionForSection(int section) {
		String letter = this.sections[section];
		// Same value as positions[section]; an index beyond sections throws.
		return (Integer)((this.sectionPositions.get(letter)) + section);
	}

	@Override
	public final int getSectionForPosition(int position) {
		// Reports section 0 for every position.
		return 0;
	}

	@Override
	public final Object[] getSections() {
		return this.sections;
	}
}

/*
 * Lists every channel in the listings cache, with a header row before each block of fifty channel
 * numbers, and offers those blocks to fast scroll as sections. The constructor scans the cache
 * once to find where each block starts. From that it builds two tables: the sorted header list
 * positions, and a map from header position to section index. getView, getChannel and getItem use
 * these tables to tell header rows from channel rows, and to turn a list position into a cache
 * index by subtracting the headers above it. The header tables are fixed at construction, while
 * counts and rows read the cache live, so the two agree only while the cache keeps the contents it
 * had then.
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

public final class ChannelGroupAdapter extends ArrayAdapter 
implements SectionIndexer{

	/**
	 * Maps each block start to the smallest cache index whose channel falls in that block; the
	 * downward scan in the constructor leaves the lowest index as the final value.
	 */
	HashMap<Integer, Integer> sectionPositions;
	/**
	 * Block starts in ascending order; index i is section i, and this is the array handed to fast
	 * scroll.
	 */
	Integer[] groupStarts;
	/**
	 * List position of each header row. The binary searches in getChannel and getView need these
	 * ascending, which holds when the cache is in channel-number order.
	 */
	private int[] positions;
	protected HBaseHttpActivity activity = null;
	/**
	 * Maps the list position of a header row to its section index; positions with no key are
	 * channel rows.
	 */
	private HashMap<Integer, Integer> headerPositions;
	private ChannelBrowser channelBrowser;
	private FavoriteCheckedListener favoriteListener;
	
	/**
	 * Channel numbers per header block, used both for grouping and for the header label.
	 */
	static int groupSize = 50;

	@Override
	public final Object getItem(int position) {
		return getChannel(position);
	}
	
	public ChannelGroupAdapter(HBaseHttpActivity myFragmentAwareActivity, 
			int resource, ChannelBrowser chanBrowser) {
		// Rows and their count come from the cache through the overrides, not from ArrayAdapter's
		// own list, and getView inflates branded layouts instead of using resource.
		super(myFragmentAwareActivity, resource, (List) null);
		this.activity = myFragmentAwareActivity;
		this.channelBrowser = chanBrowser;
		this.favoriteListener = new FavoriteCheckedListener(chanBrowser, this);

		// Compute section positions
		this.sectionPositions = new HashMap<Integer, Integer>();
		// Walking from the end downward means a later put for the same block overwrites an earlier
		// one, so the lowest index wins. Channels with null channelNumbers start no entry but
		// still appear as rows.
		for (int i = ListingsCache.getInstance().getPrograms().size() - 1; i >= 0; i--) {
			String srcNm = ((FavouriteItem) ListingsCache.getInstance().getPrograms().get(i)).channelNumbers;
			if (srcNm != null) {
				// Integer division rounds down to the block start: a first token "57" gives 57/50
				// = 1, times 50 = 50. A first token that is not an integer makes parseInt throw
				// out of the constructor.
				Integer groupStart = (Integer.parseInt(srcNm.split(" ")[0])/groupSize)*groupSize;
				this.sectionPositions.put(groupStart, Integer.valueOf(i));
			}
		}
		
		// sorted list of group starts
		Set<Integer> setSections = this.sectionPositions.keySet();
		ArrayList<Integer> lstGroups = new ArrayList<Integer>();
		for (Integer o : setSections ) 
			lstGroups.add(o);
		Collections.sort(lstGroups);
		this.groupStarts = new Integer[lstGroups.size()];
		lstGroups.toArray(this.groupStarts);
		
		this.positions = new int[lstGroups.size()];
		this.headerPositions = new HashMap<Integer, Integer>();
		
		for (int i = 0; i < this.groupStarts.length; i++) {
			// Header i sits after i earlier headers, so its list position is its first channel's
			// cache index plus i. With blocks starting at cache indices 0 and 3, headers land at
			// positions 0 and 4, and cache channel 3 shows at position 5.
			this.positions[i] = (i + (this.sectionPositions.get(this.groupStarts[i])));
			this.headerPositions.put(Integer.valueOf((i + (this.sectionPositions.get(this.groupStarts[i])))),	Integer.valueOf(i));
		}

	}

	@Override
	public final int getCount() {
		// One extra row for each section header.
		return this.groupStarts.length + ListingsCache.getInstance().getPrograms().size();
	}

	@Override
	public final int getItemViewType(int position) {
		// -1 is AdapterView.ITEM_VIEW_TYPE_IGNORE, so header views are never recycled and a
		// convertView passed for a channel row is always a channel layout.
		return this.headerPositions.get(Integer.valueOf(position)) != null ? -1
				: super.getItemViewType(position);
	}


	public final FavouriteItem getChannel(int position) {
		// A hit means the position is a header, which has no channel. A miss returns -(insertion
		// point) - 1, and adding 1 leaves minus the number of headers above. With positions [0,
		// 4], position 5 gives -3, then -2, so cache index 5 - 2 = 3.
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
			Integer grStart = this.groupStarts[headerslot.intValue()];
			// The label covers the whole block; start 50 reads "Channels 50-99".
			tv.setText("Channels "+ grStart+"-"+(grStart+groupSize-1));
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
			// Detach the listener before setChecked so that restoring a recycled row's state does
			// not fire a favourite change, then reattach it.
			favoriteStar.setOnCheckedChangeListener(null);
			favoriteStar.setChecked(isFavourite);		
			
			// The tag is the list position with header rows counted, not the cache index.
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
			// Any failure, such as null channelNumbers or an index out of range, is swallowed and
			// the number stays null.
			sbInfo = mcs.channelNumbers.split(" ")[0];
		}
		catch (Exception ex) {}
		return sbInfo;
	}
	
	@Override
	public final int getPositionForSection(int section) {
		Integer letter = this.groupStarts[section];
		// Equals positions[section]: the block's first cache index plus the section headers before
		// it. A section outside groupStarts throws.
		return (Integer)((this.sectionPositions.get(letter)) + section);
	}

	@Override
	public final int getSectionForPosition(int position) {
		// Reports section 0 for every position.
		return 0;
	}

	@Override
	public final Object[] getSections() {
		return this.groupStarts;
	}
}

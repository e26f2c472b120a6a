/*
 * Shows the channels held by the listings cache in blocks of 50 channel numbers, with a header row
 * before the first channel of each block and a favourite checkbox on every channel row. The block
 * tables are built once in the constructor from the cache's channel list, while getCount,
 * getProgramAt and getView read the cache again on every call, so the tables match only while that
 * list is unchanged. List positions are turned into channel indexes by a binary search over the
 * header positions, and the section methods expose the block starts for fast scrolling.
 */
package com.evnetia.epg.android.view.adapter;

import android.content.Context;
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
import com.evnetia.androidplayer.R;
import com.evnetia.config.BrandConfig;
import com.evnetia.epg.android.view.ChannelBrowser;
import com.evnetia.epg.android.view.actions.CheckedListeners.ChannelCheckedListener;
import com.evnetia.epg.cache.Channel;
import com.evnetia.epg.cache.ListingsCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Channel item adapter for Channel Number sorting.
 */
public final class ChannelNumberAdapter extends ArrayAdapter implements SectionIndexer {
    /** Section size - Channel numbers in a header item. */  
    static int sectionSize = 50;
	protected HBaseHttpActivity activity = null;
    /**
     * Supplies the favourites manager, name and filter used to look up each row's checkbox state.
     */
    private ChannelBrowser browser;
    
    /**
     * Block start, such as 100, to the index of the first cached channel in that block.
     */
    HashMap<Integer, Integer> sectionIndex;
    Integer[] sectionLabels;
    /**
     * Header list positions, ascending while the cache is sorted by channel number; the binary
     * searches depend on that.
     */
    private int[] sectionPositions;
    
    private HashMap<Integer, Integer> headerPositions;
    /**
     * One listener shared by every row; rows are told apart by the tag set in getView.
     */
    private ChannelCheckedListener favoriteListener;
    
	@Override
	public Object getItem(int position) {
		// Null at header positions.
		return getProgramAt(position);
	}
	
    public ChannelNumberAdapter(HBaseHttpActivity activity,
    							  int textViewResourceId,
    						      ChannelBrowser browser) {
    	
        // No list is handed to the superclass; counting and lookups are overridden to read the
        // cache.
        super(activity, textViewResourceId, (List) null);
    	this.activity = activity;
        this.browser = browser;
        this.favoriteListener = new ChannelCheckedListener(this.browser, this);
        
        sectionIndex = new HashMap<Integer, Integer>();
        List<Channel> channels = ListingsCache.getInstance().getChannels();

        // For a sorted channel list, get the first channel in each block of channel numbers
        // Start from the end, so that entries from the beginning of the list will overwrite.
        for (int i = channels.size() - 1; i >= 0 ; i--) 
        {
        	// Only the first channel number counts; zero or negative numbers get no header but
        	// still occupy rows.
        	int channelNumber = channels.get(i).getChannelNumbers()[0];
        	
        	if (channelNumber > 0) {
        		// Channel 57 gives 57 / 50 * 50 = 50, the block 50-99.
        		Integer sortOption = channelNumber / sectionSize * sectionSize;
        		sectionIndex.put(sortOption, i);
        	}
        }

        // collect list of sort options that exist in listings, and sort them
        Set<Integer> sectionIndexSet = sectionIndex.keySet();
        ArrayList<Integer> sectionList = new ArrayList<Integer>();
        
        for (Integer section : sectionIndexSet)
            sectionList.add(section);

        Collections.sort(sectionList);
        
        // translate array list to integer array
        sectionLabels = new Integer[sectionList.size()];
        sectionList.toArray(sectionLabels);

        // create array to help convert between cumulative and SectionIndexer position
        sectionPositions = new int[sectionList.size()];
        headerPositions  = new HashMap<Integer, Integer>();
        
        for (int i = 0; i < sectionLabels.length; i++) {
        	// Header i follows i earlier headers: first channels at indexes 0 and 3 put headers at
        	// positions 0 and 4.
        	sectionPositions[i] = sectionIndex.get(sectionLabels[i]) + i;
        	headerPositions.put((sectionIndex.get(sectionLabels[i])+i), i);
        }
    }

    /**
     * Returns the total number of list items in this adapter list. 
     */
    @Override
    public int getCount() {
    	// Cached channels plus one header per block, read fresh from the cache on each call.
    	return ListingsCache.getInstance().getChannels().size() + sectionLabels.length;
    }
    
    /**
     * Overrides to distinguish header and list items.
     */
    @Override
    public int getItemViewType(int position) {
    	// -1 is the ignore view type, so header views are never recycled into channel rows.
    	if (headerPositions.get(position) != null)
    		return -1;
    	else
    		return super.getItemViewType(position);
    }
    
    /**
     * Returns channel objects at the specified position. 
     */
    public Channel getProgramAt(int position) {
        // A negative result is minus the number of earlier headers minus one; position 5 with
        // headers at 0 and 4 gives -3, so channel index 5 + 1 - 3 = 3.
        int section = Arrays.binarySearch(sectionPositions, position);
        if (section >= 0) 
        	return null;
        else
        	return (Channel) ListingsCache.getInstance().getChannels().get(position + 1 + section);
    }

    
    /**
     * Builds list item with specified position. 
     */
    @Override
    public View getView(int position, View v, ViewGroup parent) {
        ImageView imageView = null;
        TextView channelNumView = null, channelNameView = null;
        Integer  section = headerPositions.get(position);
        
        if (section != null) {
            // Section header
            LinearLayout layout = (LinearLayout) ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
	            .inflate(BrandConfig.getSectionHeaderLayout(), parent, false);
            TextView sectionTextView = (TextView) (layout).findViewById(R.id.section_header);
            FontHelper.applyBoldToHeaders(layout);
            int startIndex = sectionLabels[section];
            int endIndex = sectionSize-1 + startIndex;
            // Prefixes the localized listing text to a range such as 50-99.
            String sectionLabel = getContext().getString(R.string.channel_sort_listing) + " " + startIndex + "-" + endIndex;
            sectionTextView.setText(sectionLabel);
            return layout;
            
        } else {
            LayoutInflater inflator = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 

            if (v != null){ 
                // A reused view is always a channel row, since headers are never recycled.
                v = (View) v;
            } else { 
                //List item view
                v = inflator.inflate(BrandConfig.getChannelItemLayout(), parent, false);
                FontHelper.applyBoldToHeaders(v);
            }
            
            int listPosition = position;                                      // position including section headers
            position += 1 + Arrays.binarySearch(sectionPositions, position);  // section headers not counted

            imageView = ((ImageView)v.findViewById(R.id.channel_icon));
            channelNumView = (TextView) v.findViewById(R.id.channel_number);
            channelNameView = (TextView) v.findViewById(R.id.channel_name);

            channelNumView.setText("" + channelNumberAt(position));
            channelNameView.setText(((Channel) ListingsCache.getInstance().getChannels().get(position)).getSourceName());
            // Favourite state is stored per video input, not just per service id.
            boolean isChecked = browser.getFavoritesManager().hasFavourite(browser.havaName, browser.getFavoriteFilter(), ((Channel) ListingsCache.getInstance().getChannels().get(position)).getPrgSvcId()); 
            CheckBox favorite = (CheckBox) v.findViewById(R.id.is_favorite);

            if (BrandConfig.oemBrand) {
                favorite.setButtonDrawable(R.drawable.belkin_button_favorite_multistate);
            }
            // The listener is detached before setChecked so setting the state of a recycled row
            // does not report a change the user never made, then attached again.
            favorite.setOnCheckedChangeListener(null);
            favorite.setChecked(isChecked);
            // The tag holds the list position with headers counted, which is what the shared
            // listener receives.
            favorite.setTag(listPosition);
            favorite.setOnCheckedChangeListener(favoriteListener);

            Channel channel = (Channel) ListingsCache.getInstance().getChannels().get(position);
            activity.showChannelLogo(imageView, v.findViewById(R.id.channel_icon_text), channel.getImageId(), channel.getPrgSvcId(), channel.getCallLetters());
            return v;
        }
    }

    /**
     * Returns -1 when the cache lookup throws, such as for an empty number array or a position
     * past the end.
     */
    private static int channelNumberAt(int i) {
    	int x = -1;
    	
    	try {
    		x = ((Channel) ListingsCache.getInstance().getChannels().get(i)).getChannelNumbers()[0];
        } catch (Exception ex) {
        	return x;
        }
        
        return x;
    }
    
    /**
     * Gets the list position of the specified section. 
     */
    @Override
    public int getPositionForSection(int position) {
    	Integer sortOption = sectionLabels[position];
        // Gives the header's own list position, the same value as sectionPositions[position].
        return sectionIndex.get(sortOption) + position;
    }

    /**
     * Always returns the first section.
     */
    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    /**
     * Returns containing header elements. 
     */
    @Override
    public Object[] getSections() {
    	return sectionLabels;
    }
}

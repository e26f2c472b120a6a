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
 * Channel item adapter for Channel Name sorting.
 */
public final class ChannelNameAdapter extends ArrayAdapter implements SectionIndexer {
	protected HBaseHttpActivity activity = null;
    private ChannelBrowser browser;
    
    private HashMap<String, Integer> sectionIndex;
    private String[] sectionLabels;
    private int[] sectionPositions;
    
    private HashMap<Integer, Integer> headerPositions;
    private ChannelCheckedListener favoriteListener;
    
    
    /**
     * Returns data object at the given position.
     */
	@Override
	public Object getItem(int position) {
		return getProgramAt(position);
	}
	
	
    public ChannelNameAdapter(HBaseHttpActivity activity,
    						  int textViewResourceId,
    						  ChannelBrowser browser) {
    	
        // No list is passed to the superclass, so every count and item lookup goes to
        // ListingsCache instead.
        super(activity, textViewResourceId, (List) null);
    	this.activity = activity;
        this.browser = browser;
        this.favoriteListener = new ChannelCheckedListener(this.browser, this);
        
        sectionIndex = new HashMap<String, Integer>();
        // The section tables are built from the cache once. If the cache's channel list changes
        // afterwards, the positions no longer line up.
        List<Channel> channels = ListingsCache.getInstance().getChannels();

        // For a sorted channel list, get the first channel that starts with each sort option (A, B, C, ...)
        // Start from the end, so that entries from the beginning of the list will overwrite.
        for (int i = channels.size() - 1; i >= 0 ; i--) 
        {
        	String sourceName = channels.get(i).getSourceName();
        	
        	// Channels with no name get no header. An empty name would throw, because substring(0,
        	// 1) needs at least one character.
        	if (sourceName!=null && sourceName.length() > 0)
        	{
        		// The key is case-sensitive, so "a" and "A" form separate sections.
        		sectionIndex.put(sourceName.substring(0, 1), i);
        	}
        }

        // collect list of sort options that exist in listings, and sort them
        Set<String> sectionIndexSet = sectionIndex.keySet();
        ArrayList<String> sectionList = new ArrayList<String>();
        
        for (String section : sectionIndexSet)
            sectionList.add(section);

        // String sort puts the headers in letter order, with upper case before lower case.
        Collections.sort(sectionList);
        
        // translate array list to string array
        sectionLabels = new String[sectionList.size()];
        sectionList.toArray(sectionLabels);

        // create array to help convert between cumulative and SectionIndexer position
        sectionPositions = new int[sectionList.size()];
        headerPositions  = new HashMap<Integer, Integer>();
        
        for (int i = 0; i < sectionLabels.length; i++) {
        	// A header's list position is its first channel's index plus the number of earlier
        	// headers. For names Apple, Axe, Bee, B sits at index 2 plus 1, which is 3.
        	sectionPositions[i] = sectionIndex.get(sectionLabels[i]) + i;
        	// sectionPositions rises strictly, which the binary search in getProgramAt and getView
        	// relies on.
        	headerPositions.put((sectionIndex.get(sectionLabels[i])+i), i);
        }
    }

    /**
     * Returns the total number of list items in this adapter list. 
     */
    @Override
    public int getCount() {
    	return ListingsCache.getInstance().getChannels().size() + sectionLabels.length;
    }
    
    /**
     * Overrides to distinguish header and list items.
     */
    @Override
    public int getItemViewType(int position) {
    	// -1 keeps header views out of the recycler, so a converted view is always a channel row.
    	if (headerPositions.get(position) != null)
    		return -1;
    	else
    		return super.getItemViewType(position);
    }
    
    /**
     * Returns channel objects at the specified position. 
     */
    public Channel getProgramAt(int position) {
        // A negative result encodes the number of headers before the position. Subtracting it maps
        // a list position to a cache index; for example, position 4 with headers at 0 and 3 gives
        // index 2.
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

            FontHelper.applyBoldToHeaders(layout);
            TextView sectionTextView = (TextView) (layout).findViewById(R.id.section_header);
            sectionTextView.setText(sectionLabels[section]);
            return layout;
            
        } else {
            LayoutInflater inflator = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 

            if (v != null){ 
                v = (View) v;
            } else { 
                //List item view
                v = inflator.inflate(BrandConfig.getChannelItemLayout(), parent, false);
                FontHelper.applyBoldToHeaders(v);
            }

            int listPosition = position;                                      // position including section headers
            // Converts to a cache index so the channel lookups below skip header rows.
            position += 1 + Arrays.binarySearch(sectionPositions, position);  // section headers not counted

            imageView = ((ImageView)v.findViewById(R.id.channel_icon));
            channelNumView = (TextView) v.findViewById(R.id.channel_number);
            channelNameView = (TextView) v.findViewById(R.id.channel_name);

            channelNumView.setText("" + channelNumberAt(position));
            channelNameView.setText(((Channel) ListingsCache.getInstance().getChannels().get(position)).getSourceName());
            // Favourite state is looked up per video input as well as per service id.
            boolean isChecked = browser.getFavoritesManager().hasFavourite(browser.havaName, browser.getFavoriteFilter(), ((Channel) ListingsCache.getInstance().getChannels().get(position)).getPrgSvcId());

            CheckBox favorite = (CheckBox) v.findViewById(R.id.is_favorite);

            if (BrandConfig.oemBrand) {
                favorite.setButtonDrawable(R.drawable.belkin_button_favorite_multistate);
            }
            // The listener is detached before setChecked so that restoring state on a recycled
            // view does not fire it as a user change.
            favorite.setOnCheckedChangeListener(null);
            favorite.setChecked(isChecked);
            // The tag holds the position including headers, not the cache index.
            favorite.setTag(listPosition);
            favorite.setOnCheckedChangeListener(favoriteListener);

            Channel channel = (Channel) ListingsCache.getInstance().getChannels().get(position);
            activity.showChannelLogo(imageView,
                v.findViewById(R.id.channel_icon_text),
                channel.getImageId(),
                channel.getPrgSvcId(),
                channel.getCallLetters());
            return v;
        }
    }

    /**
     * Returns -1 when the cache entry or its number array cannot be read.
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
        Object[] sections = getSections();
    	String sortOption = (String) sections[position];
        
        // The parameter is a section index despite its name. Adding it counts the preceding
        // headers.
        return sectionIndex.get(sortOption) + position;
    }

    /**
     * Always returns the first section.
     */
    @Override
    public int getSectionForPosition(int position) {
        // Returns 0 for every position, so the fast-scroll label does not track scrolling.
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

/*
 * Lays out a list of channels split into blocks of 50 channel numbers, with a header row before
 * the first channel of each block. Each channel row shows the channel's first sibling program, a
 * "< " marker when that program starts before a reference time, and a recording-status icon. The
 * constructor builds four lookup tables once: block start to first channel index, the sorted block
 * starts, the list positions of the headers, and the reverse map from header position to block.
 * getCount, getItemViewType, getItem and getView translate list positions to channel indexes
 * through these tables, and the section methods expose them for fast scrolling.
 */
package com.evnetia.epg.android.view.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import app.log.Logger;
import com.calvabex.common.HBaseHttpActivity;
import com.evnetia.androidplayer.R;
import com.evnetia.android.havaplayer.util.DateUtils;
import com.evnetia.epg.cache.Channel;
import com.evnetia.epg.cache.Program;
import com.evnetia.epg.cache.Session;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Channel item adapter for Date & Time sorting.
 */
public final class ChannelDateTimeAdapter extends ArrayAdapter implements SectionIndexer {
    /** Section size - Channel numbers in a header item. */  
    static int sectionSize = 50;
	protected HBaseHttpActivity activity = null;
    /**
     * Time each row's program start is compared against; when null no marker is ever shown.
     */
    private Calendar referenceTime;
    
    /**
     * The same list handed to the superclass; indexes into it count channels only, never headers.
     */
    private List<Channel> programs;
    /**
     * Maps a block start such as 100 to the index of the lowest-indexed channel in that block.
     */
    HashMap<Integer, Integer> sectionIndex;
    Integer[] sectionLabels;
    /**
     * List positions of the header rows, ascending while the channel list is sorted by number; the
     * binary searches rely on that order.
     */
    private int[] sectionPositions;
    /**
     * Reverse of sectionPositions: header list position to its index in sectionLabels.
     */
    private HashMap<Integer, Integer> headerPositions;
    /**
     * Loaded on first use in getView and then reused for every row.
     */
    private Drawable scheduledIcon, inProgressIcon, failedIcon;
    
	@Override
	public Object getItem(int position) {
		// Returns null at header positions.
		return getProgramAt(position);
	}
	
	
    public ChannelDateTimeAdapter(HBaseHttpActivity activity,
    							  List<Channel> channelList,
    							  Calendar referenceTime) {
    	
        super(activity.getApplicationContext(), R.layout.channel_item_datetime, channelList);
    	this.activity = activity;
    	
    	this.programs = channelList;
    	this.referenceTime = referenceTime;
    	
        sectionIndex = new HashMap<Integer, Integer>();

        // For a sorted channel list, get the first channel in each block of channel numbers
        // Start from the end, so that entries from the beginning of the list will overwrite.
        for (int i = programs.size() - 1; i >= 0 ; i--) 
        {
        	// Only the first of the channel's numbers decides its block; a channel with an empty
        	// number array would throw here.
        	int channelNumber = programs.get(i).getChannelNumbers()[0];
        	
        	// Channels numbered zero or below get no block and so no header, but they still occupy
        	// rows.
        	if (channelNumber > 0) {
        		// Integer division rounds down to the block start: channel 123 gives 123 / 50 = 2,
        		// times 50 = 100.
        		Integer sortOption = channelNumber / sectionSize * sectionSize;
        		sectionIndex.put(sortOption, i);
        	}
        }

        // collect list of sort options that exist in listings, and sort them
        Set<Integer> sectionIndexSet = sectionIndex.keySet();
        ArrayList<Integer> sectionList = new ArrayList<Integer>();
        
        for (Integer section : sectionIndexSet)
            sectionList.add(section);

        // Sorts block starts numerically so headers appear in ascending channel order.
        Collections.sort(sectionList);
        
        // translate array list to integer array
        sectionLabels = new Integer[sectionList.size()];
        sectionList.toArray(sectionLabels);

        // create array to help convert between cumulative and SectionIndexer position
        sectionPositions = new int[sectionList.size()];
        headerPositions  = new HashMap<Integer, Integer>();
        
        for (int i = 0; i < sectionLabels.length; i++) {
        	// Each header follows the channels before its block plus the i earlier headers; blocks
        	// starting at indexes 0 and 3 put headers at positions 0 and 4.
        	sectionPositions[i] = sectionIndex.get(sectionLabels[i]) + i;
        	headerPositions.put((sectionIndex.get(sectionLabels[i])+i), i);
        }
    }

    /**
     * Returns the total number of list items in this adapter list. 
     */
    @Override
    public int getCount() {
    	// One extra row per block: five channels in two blocks give seven rows.
    	return programs.size() + sectionLabels.length;
    }
    
    /**
     * Overrides to distinguish header and list items.
     */
    @Override
    public int getItemViewType(int position) {
    	// -1 is the ignore view type, so the list never recycles header views and a view handed
    	// back to getView for reuse is always a channel row.
    	if (headerPositions.get(position) != null)
    		return -1;
    	else
    		return super.getItemViewType(position);
    }
    
    /**
     * Returns channel objects at the specified position. 
     */
    public Channel getProgramAt(int position) {
        // A hit means a header. A miss returns minus the count of headers before the position,
        // minus one, so adding position + 1 removes those headers: with headers at 0 and 4,
        // position 5 gives -3 and channel index 3.
        int delta = Arrays.binarySearch(sectionPositions, position);
        if (delta >= 0) 
        	return null;
        else
        	return programs.get(position + 1 + delta);
    }

    
    /**
     * Builds list item with specified position. 
     */
    @Override
    public View getView(int position, View listItemView, ViewGroup parent) {
        Integer  section = headerPositions.get(position);
        
        if (section != null) {
            // Section header
            LinearLayout sectionHeaderLayout = (LinearLayout) ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
	            .inflate(R.layout.section_header_item, null);
            
            TextView sectionHeaderView = (TextView) sectionHeaderLayout.findViewById(R.id.section_header);
            int startIndex = sectionLabels[section];
            // For block start 100 the text reads Channels 100-149.
            sectionHeaderView.setText("Channels " + startIndex + "-" + (sectionSize-1 + startIndex));
            return sectionHeaderLayout;
            
        } else {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 

            View v;
            // Reused views are always channel rows since headers are never recycled; every field
            // set below overwrites what the previous row left.
            if (listItemView != null){ 
                v = listItemView;
            } else { 
            	//List item view
                v = inflater.inflate(R.layout.channel_item_datetime, null); 
            }
            // section headers not counted
            position += 1 + Arrays.binarySearch(sectionPositions, position);

            // From here position is a channel index, translated as in getProgramAt.
            ImageView imageView = ((ImageView)v.findViewById(R.id.channel_icon));
            TextView channelNumView = (TextView) v.findViewById(R.id.channel_number);
            TextView channelNameView = (TextView) v.findViewById(R.id.channel_name);
            TextView program_name = (TextView) v.findViewById(R.id.program_name);
            ImageView recStatusImage = (ImageView)v.findViewById(R.id.recording_status_icon);

            channelNumView.setText("" + channelNumberAt(position));
            channelNameView.setText(programs.get(position).getSourceName());

        	String indicator = "";
        	
            // get next show for the given time and channel
            // turn date + air_time into calendar object and compare
            if (referenceTime != null)
            {
            	// Assumes every channel has at least one sibling program; the first one is taken
            	// as the next show.
            	Program nextProgram = (Program) programs.get(position).getSiblings().get(0);

                String startDateString = nextProgram.getDate()+" "+nextProgram.getAirTime();
	            try {
	            	// check if next program starts before the reference time
					Calendar startCal = DateUtils.parseCalendarOffset(startDateString, DateUtils.counter);
					// On a parse failure the marker stays empty and the row shows the name alone.
					if (startCal.before(referenceTime))
						indicator = "< ";
				} catch (ParseException ex) {}
            }

            program_name.setText(indicator + ((Program) programs.get(position).getSiblings().get(0)).getName());

            LinearLayout linearLayout = new LinearLayout(activity);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            activity.showChannelLogo(imageView, v.findViewById(R.id.channel_icon_text), programs.get(position).getImageId(), programs.get(position).getPrgSvcId(), programs.get(position).getCallLetters());

            Program currProgramObj = ((Program) programs.get(position).getSiblings().get(0));

            // This message queue is shared through the session; the first message the row's
            // program accepts is removed so it is applied only once, and the loop stops there
            // because removal shifts later elements.
            Vector<String> events = Session.getInstance().getMessages();
	    	for (int i = 0; i < events.size(); i++){
	    		String recEvent = events.elementAt(i);
	    		if (currProgramObj.resetAiringIfMatches(recEvent)) {
	    			events.removeElementAt(i);
	    			break;
	    		}
	    	}

	    	// Status 1 is in progress, 2 scheduled, 3 failed; each icon drawable is created once
	    	// and shared by all rows.
	    	switch (currProgramObj.getAiringStatus()){
	    	case 1: // recording in progress
	    		if (inProgressIcon == null){
	    			Logger.info("in progress icon is null. creating bitmap");
	    			inProgressIcon = activity.getResources().getDrawable(R.drawable.ic_nowrecording);
	    		}
	    		recStatusImage.setImageDrawable(inProgressIcon);
	    		break;
	    	case 2: // recording scheduled
	    		if (scheduledIcon == null){
	    			Logger.info("scheduled icon is null. creating bitmap");
	    			scheduledIcon = activity.getResources().getDrawable(R.drawable.ic_scheduledrecording);
	    		}
	    		recStatusImage.setImageDrawable(scheduledIcon);
	    		break;
            case 3: // recording failed
                if (failedIcon == null){
                    Logger.info("failed icon is null. creating bitmap");
                    failedIcon = activity.getResources().getDrawable(R.drawable.ic_failed_recording);
                }
                recStatusImage.setImageDrawable(failedIcon);
                break;
	    	// Clears any icon a recycled row still shows from its previous program.
	    	default:
	    		recStatusImage.setImageDrawable(null);
	    		break;
	    	}

            return v;
        }
    }
    
    /**
     * Returns -1 when the lookup throws, for instance for a position past the end or an empty
     * number array.
     */
    private int channelNumberAt(int position) {
    	int x = -1;
    	
    	try {
    		x = programs.get(position).getChannelNumbers()[0];
        } catch (Exception ex) {
        	return x;
        }
        
        return x;
    }
    
    /**
     * Gets the list position of the specified section. 
     */
    @Override
    public int getPositionForSection(int section) {
    	Integer sortOption = sectionLabels[section];
        // Same value as sectionPositions[section]: the block's first channel index plus one header
        // for each earlier block.
        return sectionIndex.get(sortOption) + section;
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

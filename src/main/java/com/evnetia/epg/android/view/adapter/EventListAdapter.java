/*
 * Lists programs grouped by the local date of their start, with a header row carrying the date
 * before each day's first program and each program row showing its local start time, name and
 * recording-status icon. The constructor turns each program's date and air time into a local
 * date-time string, keeps its date part as the section label, and records where each label first
 * occurs. The sorted labels, header positions and reverse map then drive getItem, getCount,
 * getItemViewType and getView, which map list positions to program indexes by binary search.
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
import com.evnetia.androidplayer.R;
import com.evnetia.android.havaplayer.util.DateUtils;
import com.evnetia.epg.cache.Program;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public final class EventListAdapter extends ArrayAdapter implements SectionIndexer {
    protected Context context;
	
    private List<Program> events;
    /**
     * Date label to the index of the first program carrying it.
     */
    HashMap<String, Integer> sectionIndex;
    /**
     * Date labels sorted as strings, so their order follows the text of the formatted date.
     */
    String[] sectionLabels;
    /**
     * Header list positions; the binary searches need them ascending, which holds when the string
     * order of labels matches the list order.
     */
    private int[] sectionPositions;
    
    private HashMap<Integer, Integer> headerPositions;
    /**
     * Created on first use and reused for all rows.
     */
    private Drawable scheduledIcon, inProgressIcon, failedIcon;
    
	@Override
	public Object getItem(int position) {
		// A negative result encodes how many headers precede the position; with headers at 0 and
		// 3, position 4 gives -3 and program index 4 + 1 - 3 = 2.
		int section = Arrays.binarySearch(sectionPositions, position);
        if (section >= 0)
            return null;
        else
            return events.get(position + 1 + section);
	}
    
    public EventListAdapter(Context context,
    							  List<Program> eventList) {
        // The superclass shares the same list, but counting and item lookup are overridden to
        // account for headers.
        super(context, R.layout.event_item, eventList);
    	this.context = context;
    	this.events = eventList;
    	
        sectionIndex = new HashMap<String, Integer>();

        // note: assumes event list is sorted already
        // First event of the day marks beginning of section
        
        for (int i = events.size() - 1; i >= 0 ; i--) 
        {
            String sectionLabel;
            Program event = events.get(i);

            try {
                // Date and air time are joined with a space and parsed to milliseconds, which
                // formatDateTime turns back into a local date-time string.
                long europeFixDate = DateUtils.parseUtcOffset(event.getDate() + " " + event.getAirTime(), DateUtils.counter);
                sectionLabel = DateUtils.formatDateTime(europeFixDate);
                // keep the date part
                sectionLabel = sectionLabel.split(" ")[0];
            } catch (ParseException ex) {
                // If parsing fails the raw date field becomes the label, which may not match the
                // form of the formatted labels.
                sectionLabel = event.getDate();
            }
        	
        	// Iterating backwards lets the earliest program of each day overwrite later ones, so
        	// the stored index is the day's first.
        	sectionIndex.put(sectionLabel, i);
        }

        // collect list of sort options that exist in listings, and sort them
        Set<String> sectionIndexSet = sectionIndex.keySet();
        ArrayList<String> sectionList = new ArrayList<String>();
        
        for (String section : sectionIndexSet)
            sectionList.add(section);

        Collections.sort(sectionList);

        // save event day labels
        sectionLabels = new String[sectionList.size()];
        sectionList.toArray(sectionLabels);

        // set up event day positions
        sectionPositions = new int[sectionList.size()];
        headerPositions  = new HashMap<Integer, Integer>();
        
        for (int i = 0; i < sectionLabels.length; i++) {
        	// Header i comes after the first program of its day and the i earlier headers.
        	sectionPositions[i] = sectionIndex.get(sectionLabels[i]) + i;
        	headerPositions.put((sectionIndex.get(sectionLabels[i])+i), i);
        }
    }

    /**
     * Returns the total number of list items in this adapter list. 
     */
    @Override
    public int getCount() {
    	// Programs plus one header per day.
    	return events.size() + sectionLabels.length;
    }
    
    /**
     * Overrides to distinguish header and list items.
     */
    @Override
    public int getItemViewType(int position) {
    	// -1 is the ignore view type, so header views never come back as recycled rows.
    	if (headerPositions.get(position) != null)
    		return -1;
    	else
    		return super.getItemViewType(position);
    }

    /**
     * Builds list item with specified position. 
     */
    @Override
    public View getView(int position, View listItemView, ViewGroup parent) {
        Integer section = headerPositions.get(position);
        
        if (section != null) {
            // Section header
            LinearLayout sectionHeaderLayout = (LinearLayout) ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
	            .inflate(R.layout.section_header_item, null);
            
            TextView sectionHeaderView = (TextView) sectionHeaderLayout.findViewById(R.id.section_header);
            sectionHeaderView.setText(sectionLabels[section]);
            return sectionHeaderLayout;
            
        } else {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View v;
            // A reused view is always an event row, since headers are never recycled.
            if (listItemView != null){
                v = listItemView;
            } else {
            	// List item view
                v = inflater.inflate(R.layout.event_item, null);
            }

            // section headers not counted
            position += 1 + Arrays.binarySearch(sectionPositions, position);

            // position is now a program index, with headers removed as in getItem.
            ImageView recStatusImage = (ImageView)v.findViewById(R.id.recording_status_icon);
            TextView eventTimeView = (TextView) v.findViewById(R.id.event_time);
            TextView eventNameView = (TextView) v.findViewById(R.id.event_name);
            
            eventNameView.setText(events.get(position).getName());

            try {
                long europeFixDate = DateUtils.parseUtcOffset(events.get(position).getDate() + " " + events.get(position).getAirTime(), DateUtils.counter);
                String localDate = DateUtils.formatDateTime(europeFixDate);
                // split out time component
                String localTime = localDate.split(" ")[1];
                // The time shown is the second space-separated part of the formatted date-time; on
                // a parse failure the time view keeps whatever text a recycled row held.
                eventTimeView.setText(localTime);
            } catch (ParseException ex) {
            }

            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);

	    	// 1 is in progress, 2 scheduled, 3 failed; other values clear the icon so recycled
	    	// rows lose their old one.
	    	switch (events.get(position).getAiringStatus()){
	    	case 1: // recording in progress
	    		if (inProgressIcon == null){
	    			Logger.info("in progress icon is null. creating bitmap");
	    			inProgressIcon = context.getResources().getDrawable(R.drawable.ic_nowrecording);
	    		}
	    		recStatusImage.setImageDrawable(inProgressIcon);
	    		break;
	    	case 2: // recording scheduled
	    		if (scheduledIcon == null){
	    			Logger.info("scheduled icon is null. creating bitmap");
	    			scheduledIcon = context.getResources().getDrawable(R.drawable.ic_scheduledrecording);
	    		}
	    		recStatusImage.setImageDrawable(scheduledIcon);
	    		break;
	    	case 3: // recording failed
	    		if (failedIcon == null){
	    			Logger.info("failed icon is null. creating bitmap");
	    			failedIcon = context.getResources().getDrawable(R.drawable.ic_failed_recording);
	    		}
	    		recStatusImage.setImageDrawable(failedIcon);
	    		break;
	    	default:
	    		recStatusImage.setImageDrawable(null);
	    		break;
	    	}
            return v;
        }
    }

    /**
     * Returns corresponding position for this section.
     */
    @Override
    public int getPositionForSection(int section) {
    	// Throws for a section index outside sectionLabels.
    	String sortOption = sectionLabels[section];
        
        // headers of the preceding sections are counted too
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
     * Returns all sorted sections.
     */
    @Override
    public Object[] getSections() {
    	return sectionLabels;
    }
}

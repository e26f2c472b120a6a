package com.evnetia.epg.android.view.actions;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.calvabex.common.HBaseActivity;
import com.evnetia.config.BrandConfig;
import com.evnetia.epg.android.view.BelkinDateTimePicker;
import com.evnetia.epg.android.view.ChannelBrowser;
import com.evnetia.epg.android.view.DatetimePicker;
import com.evnetia.epg.android.view.SearchByKeywords;

/**
 * Holds small listeners that each start an activity and pass on the current device name, IP and
 * video input as the "hava_name", "hava_ip" and "video_input" extras.
 */
public final class NavigationListeners {
	
	/**
	 * OnTouchListener that opens the channel browser
	 */
	public final static class ChannelBrowserTouchListener implements View.OnTouchListener
	{
		/**
		 * The activity whose device fields are copied into the intent when the touch completes.
		 */
		private HBaseActivity activity = null;
		
		/**
		 * Create an OnTouchListener for a given activity
		 * @param activity HBaseActivity
		 */
		public ChannelBrowserTouchListener(HBaseActivity activity)
		{
			super();
			this.activity = activity;
		}
		
		/* (non-Javadoc)
		 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
		 */
		@Override
		public final boolean onTouch(View v, MotionEvent event) 
		{ 
		    // Other actions such as DOWN and MOVE fall through without starting anything.
		    if(event.getAction() == MotionEvent.ACTION_UP)
		    {
		    	// ACTION_MAIN with an explicit class makes the target plain; the data URI is left
		    	// null.
		    	Intent intent = new Intent(Intent.ACTION_MAIN, null);
				intent.setClass(v.getContext(), ChannelBrowser.class);
				// Values are read at touch time, not at construction, so later changes to the
				// activity's fields are picked up.
				intent.putExtra("hava_name", activity.havaName);
				intent.putExtra("hava_ip", activity.havaIp);
				intent.putExtra("video_input", activity.videoInput);
				// Starts from the touched view's context, which may differ from the stored
				// activity.
				v.getContext().startActivity(intent);
		    }
		    // Returns false so the view still receives the event for its own press and click
		    // handling.
		    return false; 
		} 
	}
	
	/**
	 * OnClickListener that opens the channel browser
	 */
	public final static class ChannelBrowserClickListener implements View.OnClickListener
	{
		private HBaseActivity activity = null;
		
		/**
		 * Create an OnClickListener for a given activity
		 * @param activity HBaseActivity
		 */
		public ChannelBrowserClickListener(HBaseActivity activity)
		{
			super();
			this.activity = activity;
		}

		/* (non-Javadoc)
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		@Override
		public final void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_MAIN, null);
			intent.setClass(v.getContext(), ChannelBrowser.class);
			intent.putExtra("hava_name", activity.havaName);
			intent.putExtra("hava_ip", activity.havaIp);
			intent.putExtra("video_input", activity.videoInput);
			v.getContext().startActivity(intent);
		}
	}
	
	
	/**
	 * OnTouchListener that opens the keyword search
	 */
	public final static class SearchTouchListener implements View.OnTouchListener
	{
		private HBaseActivity activity = null;
		
		/**
		 * Create an OnTouchListener for a given activity
		 * @param activity HBaseActivity
		 */
		public SearchTouchListener(HBaseActivity activity)
		{
			super();
			this.activity = activity;
		}
		
		/* (non-Javadoc)
		 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
		 */
		@Override
		public final boolean onTouch(View v, MotionEvent event) 
		{ 
		    if(event.getAction() == MotionEvent.ACTION_UP)
		    {
		    	Intent intent = new Intent(Intent.ACTION_MAIN, null);
				intent.setClass(v.getContext(), SearchByKeywords.class);
				intent.putExtra("hava_name", activity.havaName);
				intent.putExtra("hava_ip", activity.havaIp);
				intent.putExtra("video_input", activity.videoInput);
				v.getContext().startActivity(intent);
		    }
		    // Does not consume the event, leaving the view's own handling in place.
		    return false; 
		} 
	}


	/**
	 * OnTouchListener that opens the date/time picker for scheduling recordings
	 */
	public final static class DatetimePickerTouchListener implements View.OnTouchListener
	{
		private HBaseActivity activity = null;
		
		/**
		 * Create an OnTouchListener for a given activity
		 * @param activity HBaseActivity
		 */
		public DatetimePickerTouchListener(HBaseActivity activity)
		{
			super();
			this.activity = activity;
		}
		
		/* (non-Javadoc)
		 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
		 */
		@Override
		public final boolean onTouch(View v, MotionEvent event) 
		{ 
		    if(event.getAction() == MotionEvent.ACTION_UP)
		    {
		    	Intent intent = new Intent(Intent.ACTION_MAIN, null);
				// The flag is read on every launch, so the choice follows the current brand
				// configuration.
				intent.setClass(v.getContext(), BrandConfig.oemBrand ? BelkinDateTimePicker.class : DatetimePicker.class);
				intent.putExtra("hava_name", activity.havaName);
				intent.putExtra("hava_ip", activity.havaIp);
				intent.putExtra("video_input", activity.videoInput);
				v.getContext().startActivity(intent);
		    }
		    return false;
		} 
	} 

	/**
	 * OnClickListener that opens the date/time picker for scheduling recordings
	 */
	public final static class DatetimePickerClickListener implements View.OnClickListener
	{
		private HBaseActivity activity = null;
		
		/**
		 * Create an OnClickListener for a given activity
		 * @param activity HBaseActivity
		 */
		public DatetimePickerClickListener(HBaseActivity activity)
		{
			super();
			this.activity = activity;
		}
		
		/* (non-Javadoc)
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		@Override
		public final void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_MAIN, null);
			intent.setClass(v.getContext(), BrandConfig.oemBrand ? BelkinDateTimePicker.class : DatetimePicker.class);
			intent.putExtra("hava_name", activity.havaName);
			intent.putExtra("hava_ip", activity.havaIp);
			intent.putExtra("video_input", activity.videoInput);
			v.getContext().startActivity(intent);
		}
	}
	
}

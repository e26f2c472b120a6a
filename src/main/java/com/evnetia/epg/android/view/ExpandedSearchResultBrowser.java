/*
 * Shows the channels held in ListingsCache as search results under a title taken from the
 * "event_name" intent extra, and opens ShowInfoDetails for a tapped channel. Two touch listeners
 * sort the cached channel vector, store it back in the cache and rebuild the list adapter.
 * sortMode records the last sort so updateSortButtons can keep the matching tab pressed. The
 * chosen channel and its first sibling program go to the next screen through the Session
 * singleton, not the intent, and the Back key clears them.
 */
package com.evnetia.epg.android.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.calvabex.common.HBaseHttpActivity;
import com.evnetia.androidplayer.R;
import com.evnetia.epg.android.view.adapter.SearchResultAdapter;
import com.evnetia.epg.cache.Channel;
import com.evnetia.epg.cache.ListingsCache;
import com.evnetia.epg.cache.Program;
import com.evnetia.epg.cache.Session;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class ExpandedSearchResultBrowser extends HBaseHttpActivity {

	private ListView resultList;
	private Button sortByDateButton, sortByChannelButton;
	/**
	 * True only between onCreate and the first onResume, so that first resume skips refreshing the
	 * adapter onCreate has just built.
	 */
	private boolean initialized;
	private TextView titleView;
	/**
	 * Last sort applied: 0 for none, otherwise dateSortCode or channelSortCode; updateSortButtons
	 * reads it to decide which tab shows as pressed.
	 */
	private int sortMode = 0;
	private final int dateSortCode = 1;
	private final int channelSortCode = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.expanded_search_result_browser);
		
		logTag = "Expanded Search Result Browser";
		
		resultList = (ListView)findViewById(R.id.resultList);
		sortByDateButton = (Button)findViewById(R.id.sortbydate_tab);
		sortByChannelButton = (Button)findViewById(R.id.sortbychannel_tab);

		resultList.setOnItemClickListener(itemClickListener);
		sortByDateButton.setOnTouchListener(dateSortTouchListener);
		sortByChannelButton.setOnTouchListener(channelSortTouchListener);
		
		titleView = (TextView)findViewById(R.id.title);
		titleView.setText(getIntent().getStringExtra("event_name"));	
		
		// The list starts in whatever order the cache holds, so a sort chosen earlier persists
		// because the listeners write the sorted vector back.
		setResultAdapter(ListingsCache.getInstance().getChannels());
		initialized = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On later resumes the cached channels may have changed, so the existing adapter is told
		// to redraw instead of being replaced.
		if(!initialized){
			BaseAdapter adapter = (BaseAdapter)resultList.getAdapter();
			if(adapter != null)
				adapter.notifyDataSetChanged();
		}
		

		initialized = false;
		updateSortButtons();
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		if (keyCode == KeyEvent.KEYCODE_BACK){
			// Clears the channel and program that were handed to ShowInfoDetails through the
			// session.
			Session.getInstance().setChannel(null);
			Session.getInstance().setProgram(null);
			
			System.gc();
		}
		return super.onKeyDown(keyCode, msg);
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {	
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			// The item is looked up through the adapter, so the position follows the current sort
			// order.
			Channel channel = ((Channel)(resultList.getAdapter().getItem(position)));

			Intent intent = new Intent(Intent.ACTION_MAIN, null);
			intent.setClass(ExpandedSearchResultBrowser.this, ShowInfoDetails.class);

			intent.putExtra("hava_name", havaName);
			intent.putExtra("hava_ip", havaIp);		
						
			Session.getInstance().setChannel(channel);
			// The channel's first sibling is cast to Program and becomes the session program, so
			// each listed channel needs at least one sibling.
			Session.getInstance().setProgram((Program)channel.getSiblings().get(0));
			startActivity(intent);
		}
	};

	private void updateSortButtons(){
		// Runs after each sort and on every resume, because the pressed look is set by hand here
		// rather than kept by the buttons.
		switch(sortMode){
		case dateSortCode:
			sortByDateButton.setPressed(true);
			sortByChannelButton.setPressed(false);
			break;
		case channelSortCode:
			sortByDateButton.setPressed(false);
			sortByChannelButton.setPressed(true);
			break;
		default:
			sortByDateButton.setPressed(false);
			sortByChannelButton.setPressed(false);
			break;
		}
	}

	/* Listener for sort by date button */
	private View.OnTouchListener dateSortTouchListener = new View.OnTouchListener() {		
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			switch(event.getAction()){
			// Only ACTION_UP is consumed. Returning false for other actions lets the button handle
			// the press itself, and consuming the release keeps the pressed state that
			// updateSortButtons sets.
			case MotionEvent.ACTION_UP:
				Vector<Channel> channels = ListingsCache.getInstance().getChannels();
				Collections.sort(channels, dateComparator);
				// The sorted vector is stored back in the cache, so the order is kept across
				// adapter rebuilds and is used the next time onCreate fills the list.
				ListingsCache.getInstance().setChannels(channels);
				setResultAdapter(channels);
				sortMode = dateSortCode;
				updateSortButtons();
				return true;
			}

			return false;
		}		
	};

	/* Listener for sort by channel button */
	private View.OnTouchListener channelSortTouchListener = new View.OnTouchListener() {		
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			switch(event.getAction()){
			case MotionEvent.ACTION_UP:
				Vector<Channel> channels = ListingsCache.getInstance().getChannels();
				Collections.sort(channels, channelComparator);
				ListingsCache.getInstance().setChannels(channels);
				setResultAdapter(channels);
				sortMode = channelSortCode;
				updateSortButtons();
				return true;
			}

			return false;
		}		
	};

	private Comparator<Channel> dateComparator = new EpgEventTitleComparator();

	private Comparator<Channel> channelComparator = new ChannelIdComparator();

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	protected final SearchResultAdapter setResultAdapter(Vector<Channel> channels) {

		// Each call builds a new adapter instead of notifying the old one.
		SearchResultAdapter res = new SearchResultAdapter(this, channels);

		resultList.setAdapter(res);
		return res;
	}

	private ProgressDialog progressDialog;

	@Override
	protected Dialog onCreateDialog(int id) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(true);

		return progressDialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id){

		// Only id 0 gets a title and message; any other id leaves the dialog unchanged.
		case 0:
			dialog.setTitle(R.string.fetch_data_message);
			((ProgressDialog)dialog).setMessage(getResources().getString(R.string.fetch_data_message));		
			break;
			
		}
	}
}

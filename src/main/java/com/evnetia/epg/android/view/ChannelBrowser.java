/*
 * Shows the channel list for the current HAVA entry and video input, and opens EventBrowser for
 * the channel the user taps. onCreate shows progress and requests channels from EpgManager. The
 * type-0 response sorts them by name into the shared ListingsCache and shows them through a
 * ChannelNameAdapter; an empty or null result opens the configuration screen instead. The name,
 * number and favourites tabs re-sort that shared cache, or load favourites, and then swap in a new
 * adapter. The adapter's class is the state the rest of the code reads: showFavoritesOnly picks
 * its sort order from it, and the click listener picks how to build the chosen Channel from it. In
 * favourite-adder mode, configureListView attaches no item click listener.
 */
package com.evnetia.epg.android.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.log.Logger;
import com.calvabex.common.FontHelper;
import com.calvabex.common.HBaseHttpActivity;
import com.evnetia.android.havaplayer.guide.GuideLauncher;
import com.evnetia.android.havaplayer.device.HavaEntry;
import com.evnetia.android.havaplayer.device.HavaManager;
import com.evnetia.android.havaplayer.storage.ChannelFavourites;
import com.evnetia.android.havaplayer.storage.ChannelFavourites.FavouriteItem;
import com.evnetia.android.havaplayer.video.VideoActionListener;
import com.evnetia.androidplayer.R;
import com.evnetia.config.BrandConfig;
import com.evnetia.epg.EpgListener;
import com.evnetia.epg.EpgManager;
import com.evnetia.epg.EpgResponse;
import com.evnetia.epg.android.view.adapter.ChannelGroupAdapter;
import com.evnetia.epg.android.view.adapter.ChannelListAdapter;
import com.evnetia.epg.android.view.adapter.ChannelNameAdapter;
import com.evnetia.epg.android.view.adapter.ChannelNumberAdapter;
import com.evnetia.epg.cache.Channel;
import com.evnetia.epg.cache.ListingsCache;
import com.evnetia.epg.cache.Session;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**********************************************************************
 * 
 * Displays a channel browser
 *
 **********************************************************************/
public class ChannelBrowser extends HBaseHttpActivity implements VideoActionListener, EpgListener {

	private ListView channelListView;
	/**
	 * Holds one of the SORT_ constants, or 0 before the first channel response; 0 matches no tab,
	 * so updateTabHighlights highlights none until then.
	 */
	private int sortMode;
	private ChannelFavourites favoritesManager;
	private View sortByNameTab;
	private View sortByNumberTab;	
	private View favoritesTab;
	/**
	 * Read from the "is_favorite_adder" intent extra in onCreate and onNewIntent; it changes the
	 * header, the top panel flags and whether rows are clickable.
	 */
	private boolean isFavoriteAdder;
	private ChannelButtonController topPanel = null;
	private final int SORT_BY_NAME = 1;
	private final int SORT_BY_NUMBER = 2;
	private final int SORT_FAVORITES = 3;
	


	/**********************************************************************
	 * 
	 * Sort by name button
	 *
	 **********************************************************************/
	private View.OnTouchListener sortByNameListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP: {
				// Tapping the tab that is already active skips the re-sort but still refreshes the
				// highlights.
				if (sortMode != SORT_BY_NAME) {
					// Sort channels by name
					Vector<Channel> allChannels = ListingsCache.getInstance().getChannels();
					Collections.sort(allChannels, nameComparator);
					ListingsCache.getInstance().setChannels(allChannels);
					showChannelsByName();
				}
				sortMode = SORT_BY_NAME;
				updateTabHighlights();
			}
			default:
				break;
			}
			// Returns true, so every touch on the tab is consumed whatever its action.
			return true;
		}
	};


	/**********************************************************************
	 * 
	 * Sort by number button
	 *
	 **********************************************************************/
	private View.OnTouchListener sortByNumberListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP: {
				// Same pattern as the name tab, using numberComparator and a ChannelNumberAdapter.
				if (sortMode != SORT_BY_NUMBER) {
					// Sort channels by number
					Vector<Channel> allChannels = ListingsCache.getInstance().getChannels();
					Collections.sort(allChannels, numberComparator);
					ListingsCache.getInstance().setChannels(allChannels);
					showChannelsByNumber();
				}
				sortMode = SORT_BY_NUMBER;
				updateTabHighlights();
			}
			default:
				break;
			}
			return true;
		}
	};


	/**********************************************************************
	 * 
	 * Show favorites button
	 *
	 **********************************************************************/
	private View.OnTouchListener favoritesListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP: {
				// The tag starts as Boolean false in onCreate and flips on every release of this
				// tab.
				boolean isChecked = (Boolean)favoritesTab.getTag();
				// The favourites list is built only when leaving another mode. A second tap while
				// favourites are shown only flips the tag.
				if (sortMode != SORT_FAVORITES) {
					showFavoritesOnly();
				}
				favoritesTab.setTag(isChecked = !isChecked);
				sortMode = SORT_FAVORITES;
				updateTabHighlights();
			}
			default:
				break;
			}
			return true;
		}
	};


	/**********************************************************************
	 * 
	 * onFinished (top panel)
	 *
	 **********************************************************************/
	@Override
	public final void onFinished() {
		topPanel.resetButtonStates();
	}


	/**********************************************************************
	 * 
	 * Shows only the favourite channels, keeping the current sort order
	 *
	 **********************************************************************/
	public final void showFavoritesOnly() {
		Logger.info("Check box set to true");
		// The sort order comes from the adapter currently shown: name order leads to the
		// name-sorted favourites in a ChannelListAdapter, and number order leads to the
		// number-sorted favourites in a ChannelGroupAdapter. With any other adapter, or none,
		// nothing changes.
		if (channelListView.getAdapter() instanceof ChannelNameAdapter) {
			// Favourites are loaded per HAVA name and video input, and the sorted list replaces
			// the programs held in ListingsCache.
			Vector<FavouriteItem> p = favoritesManager.loadFavourites(havaName, videoInput);
			// Sort favorites by name
			Collections.sort(p, favoriteNameComparator);
			ListingsCache.getInstance().setPrograms(p);
			ChannelListAdapter a = new ChannelListAdapter(this, BrandConfig.getChannelItemLayout(), this);
			// Called before setAdapter so dividers and the click listener are set on every list
			// switch.
			configureListView();
			channelListView.setAdapter(a);
			a.notifyDataSetChanged();
		}
		else if (channelListView.getAdapter() instanceof ChannelNumberAdapter) {
			Vector<FavouriteItem> p = favoritesManager.loadFavourites(havaName, videoInput);
			// Sort favorites by number
			Collections.sort(p, favoriteNumberComparator);
			ListingsCache.getInstance().setPrograms(p);
			ChannelGroupAdapter a = new ChannelGroupAdapter(this, BrandConfig.getChannelItemLayout(), this);
			configureListView();
			channelListView.setAdapter(a);
			a.notifyDataSetChanged();
		}
	}


	public final int getFavoriteFilter() {
		// The video input is the value favourites are keyed by in showFavoritesOnly.
		return videoInput;
	}


	public final ChannelFavourites getFavoritesManager() {
		return favoritesManager;
	}


	/**********************************************************************
	 * 
	 * onCreate
	 *
	 **********************************************************************/	
	@Override protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Initialize layout		
		setContentView(BrandConfig.oemBrand ? R.layout.belkin_channel_browser : R.layout.channel_browser);
		if (BrandConfig.oemBrand) {
			// Use belkin fonts
			if (findViewById(R.id.channel_browser_title) != null) {
				FontHelper.applyRegular((TextView)findViewById(R.id.channel_browser_title));
			}
			FontHelper.applyBold((TextView)findViewById(R.id.sortbyname_tab));
			FontHelper.applyBold((TextView)findViewById(R.id.sortbynumber_tab));
			FontHelper.applyBold((TextView)findViewById(R.id.display_favorites));
		}
		logTag = "Channel Browser";
		channelListView = (ListView)findViewById(R.id.channelListView);
		// Favourites are stored in the app's files directory
		favoritesManager = new ChannelFavourites(getApplicationContext().getFilesDir().getAbsolutePath());
		Logger.info("Favorites Manager opened with path " +  getApplicationContext().getFilesDir().getAbsolutePath());
		// Setup filter tabs
		sortByNameTab = findViewById(R.id.sortbyname_tab);
		sortByNumberTab = findViewById(R.id.sortbynumber_tab);
		favoritesTab = findViewById(R.id.display_favorites);
		sortByNameTab.setOnTouchListener(sortByNameListener);
		sortByNumberTab.setOnTouchListener(sortByNumberListener);
		// A Boolean tag is set before the listener can run, because favoritesListener unboxes it
		// on every release.
		favoritesTab.setTag(Boolean.valueOf(false));
		View doneButton = findViewById(R.id.done_button);
		favoritesTab.setOnTouchListener(favoritesListener);
		// Setup Done button
		if (!BrandConfig.oemBrand) {
			/* Done button only shown on belkin. */
			doneButton.setVisibility(View.INVISIBLE);
		}

		// Defaults to false when the extra is absent.
		isFavoriteAdder = getIntent().getBooleanExtra("is_favorite_adder", false);

		// Top panel
		topPanel = new ChannelButtonController(this, findViewById(R.id.top_panel), 0, isFavoriteAdder);

		// Show progress
		showProgress(isFavoriteAdder ? getString(R.string.home_favorite_text_vulkano) : getString(R.string.progress_tv_guide), 
				getString(R.string.fetch_channel_data_message), cancelListener);

		// Send channels query to server
		EpgManager.getInstance().getChannels(this);
	}

	@Override protected void onPause() {
		super.onPause();
	}

	@Override protected void onNewIntent(Intent i) {
		// A reused activity re-reads the mode and refreshes the header. The list is not rebuilt
		// here, so the click listener keeps whatever configureListView set earlier.
		isFavoriteAdder = i.getBooleanExtra("is_favorite_adder", false);
		Logger.error("onNewIntent isFavoriteAdder = " + isFavoriteAdder);
		updateHeader();
	}

	@Override protected void onResume() {
		super.onResume();
		updateHeader();
	}
	
	private void updateHeader() {
		if (isFavoriteAdder && findViewById(R.id.channel_browser_title) != null) {
			((TextView)findViewById(R.id.channel_browser_title)).setText(R.string.favorite_adder_title);
		}
		updateTabHighlights();
		// Only the third flag is set in normal mode, and only the fifth in favourite-adder mode.
		topPanel.setButtonStates(false, false, !isFavoriteAdder, false, isFavoriteAdder, false);
	}

	@Override protected void onDestroy() {
		// Clears the channel shared through Session so it doesn't outlive this browser.
		Session.getInstance().setChannel((Channel)null);
		super.onDestroy();
	}


	/**********************************************************************
	 * 
	 * onKeyDown
	 * 
	 **********************************************************************/	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			// Back only requests a garbage collection; the super call still performs the default
			// Back handling.
			System.gc();
		}
		break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, msg);
	}
	

	/**********************************************************************
	 * 
	 * onConfigurationChanged
	 * 
	 **********************************************************************/	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);	
	}

	

	/**********************************************************************
	 * 
	 * updateTabHighlights
	 * 
	 **********************************************************************/
	private void updateTabHighlights() {
		boolean sortNameIsPressed = (sortMode == SORT_BY_NAME);
		boolean sortNumberIsPressed = (sortMode == SORT_BY_NUMBER);
		boolean favouritesIsPressed = (sortMode == SORT_FAVORITES);
		// The OEM brand swaps background drawables on all three tabs. Other brands set the pressed
		// state on the two sort tabs only.
		if (BrandConfig.oemBrand) {
			// Use button background images when on belkin
			sortByNameTab.setBackgroundResource(sortNameIsPressed ? R.drawable.belkin_video_button_background_selected: R.drawable.belkin_video_button_background_normal);
			sortByNumberTab.setBackgroundResource(sortNumberIsPressed ? R.drawable.belkin_video_button_background_selected: R.drawable.belkin_video_button_background_normal);
			favoritesTab.setBackgroundResource(favouritesIsPressed ? R.drawable.belkin_video_button_background_selected: R.drawable.belkin_video_button_background_normal);
		}
		else {
			// Use default theme button background otherwise
			sortByNameTab.setPressed(sortNameIsPressed ? true: false);
			sortByNumberTab.setPressed(sortNumberIsPressed ? true: false);
		}
	}

	
	/**********************************************************************
	 * 
	 * Handles incoming responses from the EPG backend
	 *
	 **********************************************************************/
	@Override
	public final void onResponse(int type, EpgResponse response) {
		Vector<?> events;
		switch (type) {
		// Type 0 is the reply to getChannels in onCreate; all other types are ignored.
		case 0: // Channels
			// Show channels results
			events = (Vector<?>)response.payload;

			// Captured so the Runnable below can pass the activity, since this inside the Runnable
			// refers to the Runnable.
			final ChannelBrowser eg = this;

			// With no channels, the browser closes and opens the configuration for the entry
			// HavaManager reports as selected, using the fixed arguments shown.
			if (events == null || events.size() == 0) {
				// No channels: open the configuration instead
				runOnUiThread(new Runnable() {
					public void run() {
						hideProgress();
						finish();
						HavaEntry entry = null;
					    entry = HavaManager.getInstance(getApplicationContext()).getSelectedEntry();
						GuideLauncher.openConfiguration(eg, entry.getName(), havaIp, videoInput, 1, null, null, null, 0, 0);
					}
				});
			}
			else {				
				// The first element of the payload is taken as the channel Vector. It is sorted by
				// name before caching, which matches the SORT_BY_NAME mode set below.
				Vector<Channel> allChannels = (Vector<Channel>)events.elementAt(0);
				Collections.sort(allChannels, nameComparator);
				ListingsCache.getInstance().setChannels(allChannels);
				Logger.error("WE SHOULD BE HEERRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRR");
				// The list, the mode and the highlights are updated on the UI thread, and progress
				// is hidden there last.
				runOnUiThread(new Runnable() {
					public void run() {
						showChannelsByName();
						sortMode = SORT_BY_NAME;
						updateTabHighlights();
						hideProgress();
					}
				});
				
			}
			break;
		default:
			break;
		}
	}

	@Override
	public final void onError(int type, EpgResponse response) {
		Logger.error("EPG server query FAILED FAILED");
		// Any failure type hides progress, shows the error toast and closes the browser.
		runOnUiThread(new Runnable() {
			public void run() {
				hideProgress();
				Toast.makeText(getApplicationContext(), R.string.epg_error_response, Toast.LENGTH_LONG).show();
				ChannelBrowser.this.finish();
			}
		});
	}


	/**********************************************************************
	 * 
	 * Shows list of channels by name
	 * 
	 **********************************************************************/
	protected final ChannelNameAdapter showChannelsByName() {
		// A new adapter is built on each call, and the new adapter is returned to the caller.
		ChannelNameAdapter channelAdapter = new ChannelNameAdapter(this, BrandConfig.getChannelItemLayout(), this);
		configureListView();
		channelListView.setAdapter(channelAdapter);
		channelAdapter.notifyDataSetChanged();
		return channelAdapter;
	}
	
	
	/**********************************************************************
	 * 
	 * Shows list of channels by number
	 *
	 **********************************************************************/
	protected final ChannelNumberAdapter showChannelsByNumber() {
		ChannelNumberAdapter channelAdapter = new ChannelNumberAdapter(this, BrandConfig.getChannelItemLayout(), this);
		configureListView();
		channelListView.setAdapter(channelAdapter);
		channelAdapter.notifyDataSetChanged();
		return channelAdapter;
	}

	private void configureListView() {
		if (BrandConfig.oemBrand) {
			// Disable dividers on belkin branding
			channelListView.setDividerHeight(0);
		}
		// In favourite-adder mode no item click listener is attached here.
		if (!isFavoriteAdder) {
			channelListView.setOnItemClickListener(channelClickListener);
		}
	}

	
	/**********************************************************************
	 * 
	 * When the user selects a channel from the list
	 *
	 **********************************************************************/
	private AdapterView.OnItemClickListener channelClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Name and number adapters return a cached Channel directly, and a null item is
            // ignored.
            if (channelListView.getAdapter() instanceof ChannelNameAdapter) {
				ChannelNameAdapter a = (ChannelNameAdapter)channelListView.getAdapter();
				Channel c = a.getProgramAt(position);
				if (c != null) {
					Intent intent = new Intent(Intent.ACTION_MAIN, null);
					intent.setClass(ChannelBrowser.this, EventBrowser.class);
					intent.putExtra("hava_name", havaName);
					intent.putExtra("hava_ip",havaIp);
					intent.putExtra("video_input",videoInput);
					// EventBrowser receives the channel through Session rather than the intent;
					// the intent only carries the device name, IP and video input.
					Session.getInstance().setChannel(c);
					startActivity(intent);           
				}
            }
            else if (channelListView.getAdapter() instanceof ChannelNumberAdapter) {
                ChannelNumberAdapter a = (ChannelNumberAdapter)channelListView.getAdapter();
                Channel c = a.getProgramAt(position);
                if (c != null) {
                    Intent intent = new Intent(Intent.ACTION_MAIN, null);
                    intent.setClass(ChannelBrowser.this, EventBrowser.class);
                    intent.putExtra("hava_name", havaName);
                    intent.putExtra("hava_ip",havaIp);
                    intent.putExtra("video_input",videoInput);
                    Session.getInstance().setChannel(c);
                    startActivity(intent);           
                }
            }
            else if (channelListView.getAdapter() instanceof ChannelListAdapter) {
				// Favourites adapters return a FavouriteItem, which is rebuilt into a new Channel
				// from its service id, source id, source name and channel number text.
				FavouriteItem c = ((ChannelListAdapter)channelListView.getAdapter()).getChannel(position);
				if (c != null) {
					Channel channel = new Channel();
					channel.setPrgSvcId(c.programServiceId);
					channel.setSourceId(c.sourceId);
					channel.setSourceName(c.sourceName);
					channel.parseChannelNumbers(c.channelNumbers);
					Intent intent = new Intent(Intent.ACTION_MAIN, null);
					intent.setClass(ChannelBrowser.this, EventBrowser.class);
					intent.putExtra("hava_name", havaName);
					intent.putExtra("hava_ip",havaIp);
					intent.putExtra("video_input",videoInput);
					Session.getInstance().setChannel(channel);
					startActivity(intent);
				}
			}
            else if (channelListView.getAdapter() instanceof ChannelGroupAdapter) {
                FavouriteItem c = ((ChannelGroupAdapter)channelListView.getAdapter()).getChannel(position);
                if (c != null) {
                    Channel channel = new Channel();
                    channel.setPrgSvcId(c.programServiceId);
                    channel.setSourceId(c.sourceId);
                    channel.setSourceName(c.sourceName);
                    channel.parseChannelNumbers(c.channelNumbers);
                    Intent intent = new Intent(Intent.ACTION_MAIN, null);
                    intent.setClass(ChannelBrowser.this, EventBrowser.class);
                    intent.putExtra("hava_name", havaName);
                    intent.putExtra("hava_ip",havaIp);
                    intent.putExtra("video_input",videoInput);
                    Session.getInstance().setChannel(channel);
                    startActivity(intent);
                }
            }
		}
	};

	
	/**********************************************************************
	 * 
	 * cancelListener
	 *
	 **********************************************************************/
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog){
			// If a downloadTask is pending, cancelling only stops that task and the browser stays
			// open. Otherwise it calls EpgManager.disable() and then closes the browser.
			if (downloadTask != null) {
				downloadTask.cancel(true);
				downloadTask = null;
			}
			else {
				Logger.error("Cancel any EPG backend query");
				EpgManager.getInstance().disable();
				ChannelBrowser.this.finish();				
			}
		}
	};


	/**********************************************************************
	 * 
	 * Channel name comparator
	 *
	 **********************************************************************/
	private Comparator<Channel> nameComparator = new ChannelNameComparator();


	/**********************************************************************
	 * 
	 * Channel number comparator
	 * 
	 **********************************************************************/
	private Comparator<Channel> numberComparator = new ChannelIndexComparator();


	/**********************************************************************
	 * 
	 * Favorites comparators
	 *
	 **********************************************************************/
	private Comparator<FavouriteItem> favoriteNameComparator = new ChannelEntryNameComparator();

	/**
	 * Used only in showFavoritesOnly, when the number-ordered adapter is showing.
	 */
	private Comparator<FavouriteItem> favoriteNumberComparator = new ChannelNumberComparator();

}

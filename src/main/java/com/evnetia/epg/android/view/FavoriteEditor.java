/*
 * Lists the saved channel favourites for the current device name and video input, sorted with
 * ChannelNumberStringComparator, and switches an edit mode that swaps the Done and Add Channel
 * buttons for Cancel. onCreate starts downloadEpg with refreshCallback and cancelListener, and
 * both rebuild the list once the download completes or its dialog is cancelled. onResume rebuilds
 * the list as well. The adapter is given this activity, and the public getters expose the store,
 * the loaded list and the selection set.
 */
package com.evnetia.epg.android.view;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.calvabex.api.Callback;
import com.calvabex.common.HBaseHttpActivity;
import com.evnetia.android.havaplayer.storage.ChannelFavourites;
import com.evnetia.android.havaplayer.storage.ChannelFavourites.FavouriteItem;
import com.evnetia.androidplayer.R;
import com.evnetia.epg.android.view.actions.TouchListeners;
import com.evnetia.epg.android.view.adapter.FavoriteAdapter;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class FavoriteEditor extends HBaseHttpActivity {

	private ListView favoriteList;
	private boolean editMode;
	private Button doneButton, addChannelButton, cancelButton;
	private List<FavouriteItem> favorites;
	/**
	 * Favourites picked in edit mode; the set is emptied each time edit mode is switched off.
	 */
	private HashSet<FavouriteItem> selectedFavorites;
	private ChannelFavourites favoriteStore;

	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		
		@Override
		public void onCancel(DialogInterface dialog) {

			// The running download, if there is one, is cancelled and its reference dropped, and
			// the list is then rebuilt from the favourites already stored.
			if(downloadTask != null){
				downloadTask.cancel(true);
				downloadTask = null;
			}

			// No refresh once the activity is finishing, since its views are being torn down.
			if(!isFinishing())
				refreshList();
		}

	};

	private Callback refreshCallback = new Callback() {

		@Override
		public void onComplete() {
			if(!isFinishing())
				refreshList();
		}
	};

	/**
	 * Returns the inherited videoInput value, the same filter refreshList passes when loading
	 * favourites.
	 */
	public final int getFavoriteFilter() {
		return videoInput;
	}

	public final ChannelFavourites getFavoriteStore() {
		return favoriteStore;
	}
	
	public final List<FavouriteItem> getFavorites() {
		return favorites;
	}
	
	public final HashSet<FavouriteItem> getSelectedFavorites() {
		return selectedFavorites;
	}
	
	private ChannelNumberStringComparator favoriteComparator = new ChannelNumberStringComparator();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorite_editor);
		logTag = "Favorite Editor";
		
		favoriteList = (ListView)findViewById(R.id.favoriteList);

		doneButton = (Button)findViewById(R.id.done_button);
		addChannelButton = (Button)findViewById(R.id.addchannel_button);
		cancelButton = (Button)findViewById(R.id.cancel_button);

		addChannelButton.setOnTouchListener(new TouchListeners.ChannelTouchListener(this));
		doneButton.setOnTouchListener(doneTouchListener);
		cancelButton.setOnTouchListener(cancelEditTouchListener);

		// Favourites are kept under the app's internal files directory.
		favoriteStore = new ChannelFavourites(getApplicationContext().getFilesDir().getAbsolutePath());

		selectedFavorites = new HashSet<FavouriteItem>();

		// Must run after selectedFavorites is created, because leaving edit mode clears that set;
		// the list has no adapter yet, which setEditMode checks for.
		setEditMode(false);

		downloadEpg(refreshCallback, cancelListener, true);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshList();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if(keyCode == KeyEvent.KEYCODE_BACK){
			System.gc();

			// In edit mode Back only leaves edit mode and is consumed, so the activity stays open.
			if(editMode){
				setEditMode(false);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private View.OnTouchListener doneTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if(event.getAction() == MotionEvent.ACTION_UP)
				finish();

			// The listener consumes every event, so the pressed look is set by hand: on while the
			// finger is down and off for any other action.
			v.setPressed(event.getAction() == MotionEvent.ACTION_DOWN);

			return true;
		}
	};

	private View.OnTouchListener cancelEditTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if(event.getAction() == MotionEvent.ACTION_UP)
				setEditMode(false);

			v.setPressed(event.getAction() == MotionEvent.ACTION_DOWN);

			return true;
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	protected final FavoriteAdapter refreshList(){

		// Reloaded from storage on every call and replaced as a whole, so the previous list and
		// adapter are dropped.
		favorites = favoriteStore.loadFavourites(havaName, videoInput);
		Collections.sort(favorites, favoriteComparator);
		FavoriteAdapter res = new FavoriteAdapter(this, favorites, this);
		favoriteList.setAdapter(res);

		return res;
	}

	public final boolean isEditMode() {
		return editMode;
	}

	public final void setEditMode(boolean editMode) {
		this.editMode = editMode;

		// Entering edit mode keeps the current selection; only leaving it clears the set and
		// redraws the rows.
		if(editMode){
			doneButton.setVisibility(View.GONE);
			addChannelButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.VISIBLE);

		}
		else{
			doneButton.setVisibility(View.VISIBLE);
			addChannelButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.GONE);
			selectedFavorites.clear();
			if(favoriteList.getAdapter() != null)
				((BaseAdapter)favoriteList.getAdapter()).notifyDataSetChanged();
		}

	}
}

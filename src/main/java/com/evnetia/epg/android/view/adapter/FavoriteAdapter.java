/*
 * Shows a given list of favourite channels, each row with its number, name, logo and a delete
 * button. The button's look tracks whether the favourite editor has that favourite selected. Rows,
 * count and items all come straight from the list passed in. Touches on every delete button go to
 * one shared listener built with the editor and this adapter.
 */
package com.evnetia.epg.android.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvabex.common.HBaseHttpActivity;
import com.evnetia.android.havaplayer.storage.ChannelFavourites.FavouriteItem;
import com.evnetia.androidplayer.R;
import com.evnetia.epg.android.view.FavoriteEditor;
import com.evnetia.epg.android.view.actions.TouchListeners.FavoriteTouchListener;

import java.util.List;

public final class FavoriteAdapter extends ArrayAdapter {

	protected HBaseHttpActivity activity = null;
	/**
	 * Read live by getCount and getView.
	 */
	List<FavouriteItem> favorites;
	private FavoriteEditor editor;
	private FavoriteTouchListener touchListener;

	public final Object getItem(int position) {
		return getFavorite(position);
	}
	
	public FavoriteAdapter(HBaseHttpActivity myFragmentAwareActivity, 
			List<FavouriteItem> favs, FavoriteEditor editor) {
		super(myFragmentAwareActivity, R.layout.favorite_item, favs);
		this.activity = myFragmentAwareActivity;
		this.editor = editor;
		this.touchListener = new FavoriteTouchListener(editor, this);

		this.favorites = favs;
	}

	public final int getCount() {
		return this.favorites.size();
	}

	private FavouriteItem getFavorite(int position) {
		return this.favorites.get(position);
	}

	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Inflate only when no recycled row is given; every field below is reset either way.
		if (view == null) { 
			LayoutInflater li = (LayoutInflater) this.activity.getSystemService("layout_inflater");
			view = li.inflate(R.layout.favorite_item, null);
		}
		
		ImageView iv = (ImageView) view.findViewById(R.id.channel_icon);
		TextView channelNumberText = (TextView) view.findViewById(R.id.channel_number);
		TextView channelNameText = (TextView) view.findViewById(R.id.channel_name);
		
		channelNumberText.setText( getChannelNumber(position));
		channelNameText.setText(favorites.get(position).sourceName);
		
		// The check uses the selected collection's contains, so it depends on how FavouriteItem
		// defines equality.
		boolean selected = editor.getSelectedFavorites().contains(getFavorite(position));
		
		Button deleteFavorite = (Button) view.findViewById(R.id.delete_favorite);
		// The listener is detached while the tag and background are set, and reattached at the
		// end. The tag carries the row's index in favorites.
		deleteFavorite.setOnTouchListener(null);
		
		deleteFavorite.setTag(position);
		// Selected rows show the delete drawable; the rest show the small delete drawable.
		if(selected) {
			deleteFavorite.setBackgroundResource(R.drawable.delete_multistate);
		} else {
			deleteFavorite.setBackgroundResource(R.drawable.btn_delete_small_multistate);
		}
		deleteFavorite.setOnTouchListener(touchListener);
		
		FavouriteItem fi = favorites.get(position);
		activity.showChannelLogo(iv, view.findViewById(R.id.channel_icon_text),
				fi.imageId, fi.sourceId, fi.callLetter);
		
		return view;
	}

	//get channel number: first of the channel numbers at this list index, null on failure
	private String getChannelNumber(int position)
	{
		String sbInfo = null;
		try {
			FavouriteItem mcs = null; 
			mcs = favorites.get(position);
			// A missing row or null channelNumbers is caught, and the number stays null.
			sbInfo = mcs.channelNumbers.split(" ")[0];
		}
		catch (Exception ex) {}
		return sbInfo;
	}
	
}

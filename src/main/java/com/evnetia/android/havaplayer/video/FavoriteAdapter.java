/*
 * Supplies the favourite-channel cells from a Vector of FavouriteItem. Each cell's logo is drawn
 * through the owning activity, and its label is a channel number in OEM builds or the source name
 * otherwise. The activity provides both the inflater and the logo lookup, and the vector is stored
 * as given rather than copied.
 */
package com.evnetia.android.havaplayer.video;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvabex.common.HBaseHttpActivity;
import com.evnetia.android.havaplayer.util.AppPreferences;
import com.evnetia.android.havaplayer.storage.ChannelFavourites.FavouriteItem;
import com.evnetia.androidplayer.R;
import com.evnetia.config.BrandConfig;

import java.util.Vector;

/**
 * The Class FavoriteAdapter.
 */
public final class FavoriteAdapter extends BaseAdapter {

    /** The activity. */
    private HBaseHttpActivity activity;

    /** The channels. */
    Vector<FavouriteItem> channels = null;

    /**
     * Instantiates a new favorite adapter.
     *
     * @param activity the activity
     * @param list the list
     */
    public FavoriteAdapter(final HBaseHttpActivity activity, final Vector<FavouriteItem> list) {
        this.activity = activity;
        this.channels = list;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return channels != null ? channels.size() : 0;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(final int position) {

        // Returns the position itself, not the FavouriteItem at that position.
        return position;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(final int position) {
        return position;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View view = convertView;
        // Rows are filled only for a position inside the list. A given convertView is reused;
        // otherwise the brand's item layout is inflated.
        if (channels != null && channels.size() > position) {
            if (view == null) {
                LayoutInflater vi = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(
                        BrandConfig.oemBrand ? R.layout.belkin_livetv_favorite_item : R.layout.livetv_favorite_icon,
                        parent, false);
            }

            FavouriteItem item = channels.elementAt(position);

            ImageView img = (ImageView) view.findViewById(R.id.channel_icon);
            View channelIconText = view.findViewById(R.id.channel_icon_text);

            // The Rovi value is looked up per item from AppPreferences by its region code.
            activity.showLogoOrFallback(img, channelIconText, item.imageId, item.sourceId,
                    item.callLetter, AppPreferences.getRoviValue(activity, item.regionCode),
                    item.regionCode);

            TextView favText = (TextView) view.findViewById(R.id.fav_text);

            int channelNumber = -1;
            if (BrandConfig.oemBrand) {
                try {
                    // The OEM label is the first space-separated token of channelNumbers parsed as
                    // an int; for example, "702 1702" gives 702. A null or non-numeric value
                    // leaves -1, which is shown as "-1".
                    channelNumber = Integer.parseInt(channels.get(position).channelNumbers.split(" ")[0]);
                } catch (Exception e) {
                    channelNumber = -1;

                }
            }

            String text = BrandConfig.oemBrand ? "" + channelNumber : item.sourceName;
            // Labels longer than 12 characters are cut to their first 9 plus "...", making 12 in
            // all. An int string is at most 11 characters, so OEM labels are never cut.
            if (text.length() > 12) {
                text = text.substring(0, 9) + "...";
            }
            favText.setText(text);
        }
        return view;

    }

}

/*
 * Check-box listeners that keep a device's favourites in step with list rows. Each reads the row
 * position from the check box's Integer tag and fetches that row from its adapter. On check it
 * adds a favourite, and on uncheck it removes one by program service id, always under the
 * browser's device name and current favourite filter. The channel variant first builds a new
 * FavouriteItem from the row's Channel, while the favourite variant passes the adapter's own
 * FavouriteItem through unchanged.
 */
package com.evnetia.epg.android.view.actions;

import android.widget.BaseAdapter;
import android.widget.CompoundButton;

import com.evnetia.epg.android.view.ChannelBrowser;
import com.evnetia.epg.cache.Channel;

public final class CheckedListeners
{
    public static final class ChannelCheckedListener
            implements android.widget.CompoundButton.OnCheckedChangeListener
    {

        @Override
        public final void onCheckedChanged(CompoundButton compoundbutton, boolean isChecked)
        {
            // The tag must be the row's Integer position, set when the row is bound; a missing tag
            // makes intValue throw.
            Integer integer = (Integer)compoundbutton.getTag();
            Channel channel = (Channel)adapter.getItem(integer.intValue());
            if (isChecked) {
                com.evnetia.android.havaplayer.storage.ChannelFavourites.FavouriteItem favouriteitem = browser.getFavoritesManager().new FavouriteItem();
                favouriteitem.programServiceId = channel.getPrgSvcId();
                favouriteitem.sourceId = channel.getSourceId();
                favouriteitem.sourceName = channel.getSourceName();
                favouriteitem.callLetter = channel.getCallLetters();
                // Falls back to an empty region when ChannelBrowser has no current logo or that
                // logo has no region.
                favouriteitem.regionCode = com.evnetia.epg.android.view.ChannelBrowser.currentLogo != null && com.evnetia.epg.android.view.ChannelBrowser.currentLogo.region != null ? com.evnetia.epg.android.view.ChannelBrowser.currentLogo.region : "";
                favouriteitem.imageId = channel.getImageId();
                int ai[] = channel.getChannelNumbers();
                Object obj = null;
                // Channel numbers are stored as one space-separated string
                if (ai != null && ai.length > 0)
                {
                    // Example: numbers {4, 12, 705} become "4 12 705"; a null or empty array
                    // leaves channelNumbers null.
                    Object obj1 = Integer.toString(ai[0]);
                    for (int i = 1; i < ai.length; i++)
                        obj1 = ((String)obj1).concat(" ").concat(Integer.toString(ai[i]));

                    obj = obj1;
                }
                favouriteitem.channelNumbers = ((String) (obj));
                // Favourites are keyed by device and the current video input, so the same channel
                // can be a favourite under one video input and not another.
                browser.getFavoritesManager().addFavourite(browser.havaName, browser.getFavoriteFilter(), favouriteitem);
            } else
            {
                // Removal needs only the program service id, so no FavouriteItem is built here.
                browser.getFavoritesManager().removeFavourite(browser.havaName, browser.getFavoriteFilter(), channel.getPrgSvcId());
            }
        }

        ChannelBrowser browser;
        BaseAdapter adapter;

        public ChannelCheckedListener(ChannelBrowser channelbrowser, BaseAdapter baseadapter)
        {
            browser = channelbrowser;
            adapter = baseadapter;
        }
    }


    public static final class FavoriteCheckedListener
            implements android.widget.CompoundButton.OnCheckedChangeListener
    {

        @Override
        public final void onCheckedChanged(CompoundButton compoundbutton, boolean isChecked)
        {
            Integer integer = (Integer)compoundbutton.getTag();
            // Here the adapter's items are already FavouriteItem objects, so the same instance is
            // stored on check and its id is used on uncheck.
            com.evnetia.android.havaplayer.storage.ChannelFavourites.FavouriteItem favouriteitem = (com.evnetia.android.havaplayer.storage.ChannelFavourites.FavouriteItem)adapter.getItem(integer.intValue());
            if (isChecked)
                browser.getFavoritesManager().addFavourite(browser.havaName, browser.getFavoriteFilter(), favouriteitem);
            else
                browser.getFavoritesManager().removeFavourite(browser.havaName, browser.getFavoriteFilter(), favouriteitem.programServiceId);
        }

        ChannelBrowser browser;
        BaseAdapter adapter;

        public FavoriteCheckedListener(ChannelBrowser channelbrowser, BaseAdapter baseadapter)
        {
            browser = channelbrowser;
            adapter = baseadapter;
        }
    }
}

/*
 * Orders favorite items by sourceName using String.compareTo. An item with a null name compares as
 * smaller, as the line below sets out.
 */
package com.evnetia.epg.android.view;

import java.util.Comparator;

final class ChannelEntryNameComparator implements Comparator
{
    public final int compare(Object obj, Object obj1)
    {
        com.evnetia.android.havaplayer.storage.ChannelFavourites.FavouriteItem channelentry = (com.evnetia.android.havaplayer.storage.ChannelFavourites.FavouriteItem)obj;
        com.evnetia.android.havaplayer.storage.ChannelFavourites.FavouriteItem channelentry1 = (com.evnetia.android.havaplayer.storage.ChannelFavourites.FavouriteItem)obj1;
        String s = channelentry.sourceName;
        String s1 = channelentry1.sourceName;
        // If the first name is null the result is -1. If only the second is null the result is 1.
        // Otherwise String.compareTo decides.
        return s != null ? s1 != null ? s.compareTo(s1) : 1 : -1;
    }
}

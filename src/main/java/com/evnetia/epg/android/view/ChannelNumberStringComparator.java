/*
 * Orders favorite items by the integer before the first space in channelNumbers. Example: "5 12"
 * against "5" gives 5 - 5 = 0, so the two count as equal. A null first value gives -1. Non-numeric
 * text throws NumberFormatException.
 */
package com.evnetia.epg.android.view;

import java.util.Comparator;

final class ChannelNumberStringComparator implements Comparator
{
    public final int compare(Object obj, Object obj1)
    {
        com.evnetia.android.havaplayer.storage.ChannelFavourites.FavouriteItem channelentry = (com.evnetia.android.havaplayer.storage.ChannelFavourites.FavouriteItem)obj;
        com.evnetia.android.havaplayer.storage.ChannelFavourites.FavouriteItem channelentry1 = (com.evnetia.android.havaplayer.storage.ChannelFavourites.FavouriteItem)obj1;
        String s = channelentry.channelNumbers;
        String s1 = channelentry1.channelNumbers;
        return s != null ? s1 != null ? Integer.parseInt(s.split(" ")[0]) - Integer.parseInt(s1.split(" ")[0]) : 1 : -1;
    }
}

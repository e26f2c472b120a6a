/*
 * Orders favorite items by the number before the first space of channelNumbers. Example: "7 2"
 * against "12" gives 7 - 12 = -5, so 7 sorts first. Null strings sort first, and text that is not
 * an integer makes parseInt throw NumberFormatException.
 */
package com.evnetia.epg.android.view;

import java.util.Comparator;

final class ChannelNumberComparator implements Comparator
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

/*
 * Orders cache Channel objects ascending by their first channel number, the first
 * getChannelNumbers entry, by subtracting one from the other.
 */
package com.evnetia.epg.android.view;

import com.evnetia.epg.cache.Channel;

import java.util.Comparator;

final class ChannelIndexComparator implements Comparator
{

    public final int compare(Object obj, Object obj1)
    {
        Channel channel = (Channel)obj;
        Channel channel1 = (Channel)obj1;
        return channel.getChannelNumbers()[0] - channel1.getChannelNumbers()[0];
    }
}

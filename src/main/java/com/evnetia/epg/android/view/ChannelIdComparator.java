/*
 * Orders cache Channel objects ascending by the first entry of getChannelNumbers, found by
 * subtracting the two numbers.
 */
package com.evnetia.epg.android.view;

import com.evnetia.epg.cache.Channel;

import java.util.Comparator;

final class ChannelIdComparator implements Comparator
{
    public final int compare(Object obj, Object obj1)
    {
        Channel channel = (Channel)obj;
        Channel channel1 = (Channel)obj1;
        return channel.getChannelNumbers()[0] - channel1.getChannelNumbers()[0];
    }
}

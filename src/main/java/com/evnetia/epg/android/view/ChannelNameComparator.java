/*
 * Orders cache Channel objects by source name with String.compareTo. A null first name gives -1,
 * and a null second name alone gives 1.
 */
package com.evnetia.epg.android.view;

import com.evnetia.epg.cache.Channel;

import java.util.Comparator;

final class ChannelNameComparator implements Comparator
{
    public final int compare(Object obj, Object obj1)
    {
        Channel channel = (Channel)obj;
        Channel channel1 = (Channel)obj1;
        String s = channel.getSourceName();
        String s1 = channel1.getSourceName();
        return s != null ? s1 != null ? channel.getSourceName().compareTo(channel1.getSourceName()) : 1 : -1;
    }
}

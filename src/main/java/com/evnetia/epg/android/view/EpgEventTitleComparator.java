/*
 * Orders channels by their first sibling Program, comparing the strings built as date, a space,
 * and air time. The comparison is plain String.compareTo, so it follows time order only where
 * those texts sort that way. Each channel needs at least one sibling.
 */
package com.evnetia.epg.android.view;

import com.evnetia.epg.cache.Channel;

import java.util.Comparator;

final class EpgEventTitleComparator implements Comparator
{
    public final int compare(Object obj, Object obj1)
    {
        Channel channel = (Channel)obj;
        Channel channel1 = (Channel)obj1;
        com.evnetia.epg.cache.Program event1 = (com.evnetia.epg.cache.Program)channel.getSiblings().get(0);
        com.evnetia.epg.cache.Program event2 = (com.evnetia.epg.cache.Program)channel1.getSiblings().get(0);
        String s1 = (new StringBuilder(String.valueOf(event1.getDate()))).append(" ").append(event1.getAirTime()).toString();
        String s2 = (new StringBuilder(String.valueOf(event2.getDate()))).append(" ").append(event2.getAirTime()).toString();
        return s1 == null ? -1 : s2 == null ? 1 : s1.compareTo(s2);
    }
}

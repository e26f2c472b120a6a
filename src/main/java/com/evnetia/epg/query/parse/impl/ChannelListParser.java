/*
 * Reads a channel response and flattens the channels that Channel.parse yields for each channel
 * element into one list. That list is returned inside an outer Vector, so callers get a list of
 * lists, the same shape ProgramListParser returns.
 */
package com.evnetia.epg.query.parse.impl;

import app.log.Logger;

import com.evnetia.epg.EpgListener;
import com.evnetia.epg.cache.Channel;
import com.evnetia.epg.query.parse.ResponseParser;
import com.evnetia.epg.util.XmlParser;

import java.io.InputStream;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parse the response into a list of channels.
 */
public final class ChannelListParser extends ResponseParser
{
    public ChannelListParser(final EpgListener listener)
    {
        // Parser type 0 is passed to ResponseParser; EventGroupParser passes the same value.
        super(0, listener);
    } // constructor

    /**
     * @param inputStream containing XML response from EPG server
     * @return Vector holding a single list of channels, or empty if none were found.
     */
    @Override
    public final Object parseStream(final InputStream inputStream) throws Exception
    {
        Logger.info("Start Parsing....");

        // The outer Vector stays empty when no channel was parsed, so callers see size 0 rather
        // than a Vector holding an empty list.
        final Vector channelLists = new Vector();
        final Vector channelList = new Vector();
        final Document document = XmlParser.parse2(inputStream);
        final NodeList channelNodeList = document.getElementsByTagName("channel");
        Logger.error("Number of items in the channel linst = " + channelNodeList.getLength());
        for (int idx = 0; idx < channelNodeList.getLength(); idx++)
        {
            final Node channelNode = channelNodeList.item(idx);
            final Vector channelVector = Channel.parse(channelNode);
            // A null result from Channel.parse is skipped by the loop condition, and one channel
            // element can add several channels to the list.
            for (int i = 0; (channelVector != null) && (i < channelVector.size()); i++)
            {
                channelList.addElement(channelVector.elementAt(i));
            }
        }

        if (channelList.size() > 0)
        {
            channelLists.addElement(channelList);
        }

        return channelLists;
    } // parseStream
} // ChannelListParser

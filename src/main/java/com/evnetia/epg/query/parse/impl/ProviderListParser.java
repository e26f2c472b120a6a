package com.evnetia.epg.query.parse.impl;

import app.log.Logger;

import com.evnetia.epg.EpgListener;
import com.evnetia.epg.cache.Provider;
import com.evnetia.epg.query.parse.ResponseParser;
import com.evnetia.epg.util.XmlParser;

import java.io.InputStream;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parse the response into a list of providers.
 */
public final class ProviderListParser extends ResponseParser
{
    /**
     * Create a parser to parse the response from the server based.
     *
     * @param sourceType is passed on as the parser type
     * @param listener is the reference to the listener interested in event.
     */
    public ProviderListParser(final EpgListener listener, final int sourceType)
    {
        // The source type doubles as the parser type, unlike the other parsers, which pass fixed
        // constants.
        super(sourceType, listener);
    } // constructor

    /**
     * Parse the response to obtain the provider list.
     *
     * @param inputStream containing XML response from EPG server
     * @return Vector of providers.
     */
    @Override
    public final Object parseStream(final InputStream inputStream) throws Exception
    {
        Logger.info("Start Parsing....");

        final Vector channelProviders = new Vector();
        final Document document = XmlParser.parse2(inputStream);
        final NodeList channelProvidersList = document.getElementsByTagName("provider");
        Logger.error("Number of items in the provider type list = " + channelProvidersList.getLength());
        for (int idx = 0; idx < channelProvidersList.getLength(); idx++)
        {
            final Node channelProvidersNode = channelProvidersList.item(idx);
            final Provider channelProvider = Provider.parse(channelProvidersNode);
            // Entries are added even if Provider.parse returns null, so the list can contain
            // nulls.
            channelProviders.addElement(channelProvider);
        }

        return channelProviders;
    } // parseStream
}

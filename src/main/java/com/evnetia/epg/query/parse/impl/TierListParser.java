/*
 * Collects one Tier.parse result for each tier element in the response, in document order, and
 * returns them as a flat Vector with no outer grouping list.
 */
package com.evnetia.epg.query.parse.impl;

import app.log.Logger;

import com.evnetia.epg.EpgListener;
import com.evnetia.epg.cache.Tier;
import com.evnetia.epg.query.parse.ResponseParser;
import com.evnetia.epg.util.XmlParser;

import java.io.InputStream;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parse the response into a list of tiers.
 */
public final class TierListParser extends ResponseParser
{
    public TierListParser(final EpgListener listener)
    {
        // Parser type 8 is passed to ResponseParser as the kind of response.
        super(8, listener);
    } // constructor

    /**
     * @param inputStream containing XML response from EPG server
     * @return Vector of tier list.
     */
    @Override
    public final Object parseStream(final InputStream inputStream) throws Exception
    {
        Logger.info("Start Parsing....");

        final Vector tierList = new Vector();
        final Document document = XmlParser.parse2(inputStream);
        final NodeList tierNodes = document.getElementsByTagName("tier");
        Logger.error("Number of items in the tier list = " + tierNodes.getLength());
        for (int idx = 0; idx < tierNodes.getLength(); idx++)
        {
            final Node tierNode = tierNodes.item(idx);
            // Unlike the channel and device parsers, the result is added without a null check, so
            // the list length always equals the number of tier elements.
            tierList.addElement(Tier.parse(tierNode));
        }

        return tierList;
    } // parseStream
}

package com.evnetia.epg.query.parse.impl;

import com.evnetia.epg.EpgListener;
import com.evnetia.epg.cache.Headend;
import com.evnetia.epg.query.parse.ResponseParser;
import com.evnetia.epg.util.XmlParser;

import app.log.Logger;

import java.io.InputStream;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parse the response into a list of headends.
 */
public final class HeadendListParser extends ResponseParser
{
    private int sourceType = 0;

    /**
     * Create a parser to parse the response from the server based.
     *
     * @param sourceType is assigned to each parsed headend
     * @param listener is the reference to the listener interested in event.
     */
    public HeadendListParser(final EpgListener listener,
                                 final int sourceType)
    {
        super(6, listener);
        this.sourceType = sourceType;
    } // constructor

    /**
     * Parse the response to obtain the headend list and assign the source type with given value.
     *
     * @param inputStream containing XML response from EPG server
     * @return Vector of headends.
     */
    @Override
    public final Object parseStream(final InputStream inputStream) throws Exception
    {
        Logger.info("Start Parsing provider list....");

        final Vector headendList = new Vector();
        final Document document = XmlParser.parse2(inputStream);
        final NodeList headendNodeList = document.getElementsByTagName("headend");
        // Headends that fail to parse are skipped; the result can be empty but is never null.
        for (int idx = 0; idx < headendNodeList.getLength(); idx++)
        {
            final Node headendNode = headendNodeList.item(idx);
            final Headend headend = Headend.parse(headendNode);
            if (headend != null)
            {
                // Each headend records the source type it was listed for.
                headend.setSourceType(this.sourceType);
                headendList.addElement(headend);
            }
        }

        return headendList;
    } // parseStream
}

package com.evnetia.epg.query.parse.impl;

import app.log.Logger;

import com.evnetia.epg.EpgListener;
import com.evnetia.epg.cache.ValidationStatus;
import com.evnetia.epg.query.parse.ResponseParser;
import com.evnetia.epg.util.XmlParser;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Parse the response into the status of a zip code validation.
 */
public final class ZipStatusParser extends ResponseParser
{
    public ZipStatusParser(final EpgListener listener)
    {
        super(10, listener);
    } // constructor

    /**
     * @param inputStream containing XML response from EPG server
     * @return the validation status.
     */
    @Override
    public final Object parseStream(final InputStream inputStream) throws Exception
    {
        Logger.info("Start Parsing....");

        final Document document = XmlParser.parse2(inputStream);
        final NodeList nodeList = document.getElementsByTagName("status");
        Logger.error("Number of items in the Zip Validation list = " + nodeList.getLength());
        // If there is no status element, item(0) returns null and that null goes to
        // ValidationStatus.parse.
        final ValidationStatus zipValidationStatus = ValidationStatus.parse(nodeList.item(0));

        return zipValidationStatus;
    } // parseStream
}

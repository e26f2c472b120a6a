package com.evnetia.epg.query.parse.impl;

import app.log.Logger;

import com.evnetia.epg.EpgListener;
import com.evnetia.epg.cache.Headend;
import com.evnetia.epg.cache.TypedName;
import com.evnetia.epg.query.parse.ResponseParser;
import com.evnetia.epg.util.XmlParser;

import java.io.InputStream;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parse the response into a list of devices for a headend.
 */
public final class DeviceListParser extends ResponseParser
{
    private Headend headend = null;

    public DeviceListParser(final EpgListener listener, final Headend headend)
    {
        super(7, listener);
        this.headend = headend;
    } // constructor

    /**
     * Parses the devices and, if any were found, stores them in the headend.
     *
     * @param inputStream containing XML response from EPG server
     * @return Vector of devices.
     */
    @Override
    public final Object parseStream(final InputStream inputStream) throws Exception
    {
        Logger.info("Start Parsing Device type list....");

        final Vector deviceLists = new Vector();
        final Document document = XmlParser.parse2(inputStream);
        final NodeList deviceNodeList = document.getElementsByTagName("device");

        // Devices that fail to parse (null) are dropped.
        for (int idx = 0; idx < deviceNodeList.getLength(); idx++)
        {
            final Node deviceNode = deviceNodeList.item(idx);
            final TypedName device = TypedName.parse(deviceNode);
            if (device != null)
            {
                deviceLists.addElement(device);
            }
        }

        // The headend keeps its old list when the response holds no devices; the empty list is
        // still returned to the caller.
        if (deviceLists.size() > 0)
        {
            this.headend.setDevices(deviceLists);
        }

        return deviceLists;
    } // parseStream
}

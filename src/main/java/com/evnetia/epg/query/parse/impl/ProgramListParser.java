package com.evnetia.epg.query.parse.impl;

import com.evnetia.epg.EpgListener;
import com.evnetia.epg.cache.Channel;
import com.evnetia.epg.cache.Program;
import com.evnetia.epg.query.parse.ResponseParser;
import com.evnetia.epg.util.XmlParser;

import java.io.InputStream;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parse the response into a list of programs (schedule)
 * for a specific channel, such as a user interface.
 */
public final class ProgramListParser extends ResponseParser
{
    private Channel channel;

    public ProgramListParser(final EpgListener listener, final Channel channel)
    {
        super(1, listener);
        this.channel = channel;
    } // constructor

    /**
     * Parses the programs and attaches them to the channel.
     *
     * @param inputStream containing XML response from EPG server
     * @return Vector holding a list with the channel, or empty if no program was found.
     */
    @Override
    public final Object parseStream(final InputStream inputStream) throws Exception
    {
        // Every program element in the document is collected, however deeply it is nested.
        final Document document = XmlParser.parse2(inputStream);
        final NodeList programNodeList = document.getElementsByTagName("program");
        final Vector channelLists = new Vector();
        final Vector channelList = new Vector();
        final Vector programList = new Vector();
        for (int i = 0; i < programNodeList.getLength(); i++)
        {
            final Node programNode = programNodeList.item(i);
            final Program program = Program.parse(programNode);
            if (program != null)
            {
                programList.addElement(program);
            }
        }

        // The channel is modified and returned only when at least one program parsed; otherwise
        // its existing siblings stay untouched.
        if (programList.size() > 0)
        {
            this.channel.setSiblings(programList);
            channelList.addElement(this.channel);
            channelLists.addElement(channelList);
        }

        return channelLists;
    } // parseStream
}

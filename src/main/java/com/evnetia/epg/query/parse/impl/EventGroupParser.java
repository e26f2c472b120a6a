/*
 * Turns a search response into a list of channel groups, where each channel carries a one-program
 * sibling list for the event it came from. Two passes run over the same DOM. The first walks named
 * event_group elements and builds one group per named group, giving each program that group's
 * name. The second walks every event element, skips those already covered by a named group, and
 * collects the rest either one group per event or into one shared group, depending on groupByName.
 */
package com.evnetia.epg.query.parse.impl;

import app.log.Logger;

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
 * Parse a search response into groups of channels carrying the found events.
 */
public final class EventGroupParser extends ResponseParser
{
    /**
     * Set at construction and read only in the second pass; it does not change how named
     * event_group elements are handled.
     */
    private boolean groupByName = false;

    public EventGroupParser(final EpgListener listener, final boolean groupByName)
    {
        super(0, listener);
        this.groupByName = groupByName;
    } // constructor

    /**
     * Each named event group becomes one group of channels. The remaining
     * events form one group each when grouping by name, otherwise they
     * share a single group.
     *
     * @param inputStream containing the search result from the EPG server.
     * @return the master vector of vectors of channel.
     */
    @Override
    public final Object parseStream(final InputStream inputStream) throws Exception
    {
        final Vector masterVector = new Vector();
        final Document document = XmlParser.parse2(inputStream);

        final NodeList eventGroupNodes = document.getElementsByTagName("event_group");

        for (int idx = 0; idx < eventGroupNodes.getLength(); idx++)
        {
            final Node eventGroupNode = eventGroupNodes.item(idx);
            // An event_group without a name attribute is skipped here, and its events are then
            // picked up by the second pass, whose skip test also requires the name.
            final Node programName = eventGroupNode.getAttributes().getNamedItem("name");

            if (programName != null)
            {
                final NodeList eventNodes = eventGroupNode.getChildNodes();

                final Vector channelGroup = new Vector();
                for (int idx1 = 0; idx1 < eventNodes.getLength(); idx1++)
                {
                    final Node eventNode = eventNodes.item(idx1);
                    // Whitespace text nodes are children too, so only element children are parsed,
                    // and any element child is treated as an event whatever its tag.
                    if (eventNode.getNodeType() == Node.ELEMENT_NODE)
                    {
                        final Vector eventChannels = Channel.parse(eventNode);
                        if (eventChannels != null)
                        {
                            final Program eventProgram = Program.parse(eventNode);
                            if (eventProgram != null)
                            {
                                // Each event gets its own single-program list, shared by every
                                // channel the event lists, so two channels of one event point at
                                // the same Vector.
                                final Vector miniGroup = new Vector();
                                // Every program in a group gets the group's name, so all channels
                                // in one channelGroup show the same program name.
                                eventProgram.setName(programName.getNodeValue());
                                miniGroup.addElement(eventProgram);
                                for (int i = 0; (eventChannels != null) && (i < eventChannels.size()); i++)
                                {
                                    ((Channel)eventChannels.elementAt(i)).setSiblings(miniGroup);
                                    channelGroup.addElement((Channel)eventChannels.elementAt(i));
                                }
                            }
                            else
                            {
                                Logger.error("GROUP -: Event ::: Invalid Response receviedddddddddddddddddddddddddddd");
                            }
                        }
                        else
                        {
                            Logger.error("GROUP -: Channel ::: Invalid Response receviedddddddddddddddddddddddddddd");
                        }
                    }
                }
                // A named group whose events all failed to parse adds nothing to the result.
                if (channelGroup.size() > 0)
                {
                    masterVector.addElement(channelGroup);
                }
            }
        }

        // With groupByName false, this one Vector collects every ungrouped channel; with it true,
        // a new Vector is created for each event whose program parsed.
        Vector miniVector = null;
        if (!this.groupByName)
        {
            miniVector = new Vector();
        }

        // getElementsByTagName returns events in document order, including those inside groups.
        // Events whose parent is a named event_group were handled above and are skipped here.
        final NodeList eventNodes = document.getElementsByTagName("event");

        for (int idx1 = 0; idx1 < eventNodes.getLength(); idx1++)
        {
            final Node eventNode = eventNodes.item(idx1);
            final Node parentNode = eventNode.getParentNode();
            if ((parentNode != null) && "event_group".equals(parentNode.getNodeName())
                && (parentNode.getAttributes() != null)
                && (parentNode.getAttributes().getNamedItem("name") != null))
            {
                continue;
            }
            final Vector eventChannels = Channel.parse(eventNode);
            if (eventChannels != null)
            {
                final Program eventProgram = Program.parse(eventNode);
                if (eventProgram != null)
                {
                    final Vector miniGroup = new Vector();
                    if (this.groupByName)
                    {
                        miniVector = new Vector();
                    }
                    // Same pairing as in the first pass: one program, shared as siblings by all of
                    // this event's channels.
                    miniGroup.addElement(eventProgram);
                    for (int i = 0; (eventChannels != null) && (i < eventChannels.size()); i++)
                    {
                        ((Channel)eventChannels.elementAt(i)).setSiblings(miniGroup);
                        miniVector.addElement((Channel)eventChannels.elementAt(i));
                    }
                }
                else
                {
                    Logger.error("INDIVIDUAL -: Event ::: Invalid Response receviedddddddddddddddddddddddddddd");
                }
            }
            else
            {
                Logger.error("INDIVIDUAL -: Channel ::: Invalid Response receviedddddddddddddddddddddddddddd");
            }
            // Per-event groups are added inside the loop, right after that event's channels were
            // collected.
            if (this.groupByName && (miniVector != null) && (miniVector.size() > 0))
            {
                masterVector.addElement(miniVector);
            }
        }
        // Example: three ungrouped events with two channels each give one group of six channels
        // here, or, with groupByName, three groups of two added in the loop.
        if (!this.groupByName && (miniVector != null) && (miniVector.size() > 0))
        {
            masterVector.addElement(miniVector);
        }
        Logger.error("master list size = " + masterVector.size());
        return masterVector;
    } // parseStream
}

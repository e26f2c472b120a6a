package com.evnetia.epg.query.parse.impl;

import com.evnetia.epg.EpgListener;
import com.evnetia.epg.cache.Program;
import com.evnetia.epg.cache.ProgramDetail;
import com.evnetia.epg.query.parse.ResponseParser;
import com.evnetia.epg.util.XmlParser;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parse the response into a details of the program.
 */
public final class ProgramDetailParser extends ResponseParser
{
    private Program program = null;

    public ProgramDetailParser(final EpgListener listener, final Program program)
    {
        super(2, listener);
        this.program = program;
    } // constructor

    /**
     * Parses the program detail and stores it in the program.
     *
     * @param inputStream containing XML response from EPG server
     * @return the program detail.
     */
    @Override
    public final Object parseStream(final InputStream inputStream) throws Exception
    {
        final Document document = XmlParser.parse2(inputStream);
        final NodeList programDetailNodeList = document.getElementsByTagName("programDetail");
        // item(0) returns null when there is no programDetail element; that null goes to
        // ProgramDetail.parse unchanged.
        final Node programDetail = programDetailNodeList.item(0);

        final ProgramDetail detail = ProgramDetail.parse(programDetail);
        // The detail's position is copied from the program's airing status before the detail is
        // attached.
        detail.setPosition(this.program.getAiringStatus());
        this.program.setDetails(detail);

        return detail;
    } // parseStream
}

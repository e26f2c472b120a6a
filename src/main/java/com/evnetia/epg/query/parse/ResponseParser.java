package com.evnetia.epg.query.parse;

import com.evnetia.epg.EpgListener;

import java.io.InputStream;

/**
 * Parse an XML response from the EPG server into domain objects.
 */
public abstract class ResponseParser
{
    protected EpgListener listener = null;

    /**
     * Stored for subclasses to tell response kinds apart; this class never reads it.
     */
    private int parserType;

    /**
     * Creates a parser for a response from the EPG server.
     *
     * @param parserType identifies the kind of response
     */
    public ResponseParser(final int parserType, final EpgListener listener)
    {
        super();
        this.listener = listener;
        this.parserType = parserType;
    } // constructor

    /**
     * Parse the response; only one response is parsed at a time.
     *
     * @param inputStream containing XML response from EPG server
     */
    public final Object parse(final InputStream inputStream) throws Exception
    {
        Object response = null;
        // The lock is on the class, not the instance, so parsing is serialized across every parser
        // of every kind.
        synchronized (ResponseParser.class)
        {
            response = this.parseStream(inputStream);
        }
        return response;
    }

    /**
     * Parse the response into domain objects.
     *
     * @param inputStream containing XML response from EPG server
     */
    protected abstract Object parseStream(final InputStream inputStream) throws Exception;
} // ResponseParser

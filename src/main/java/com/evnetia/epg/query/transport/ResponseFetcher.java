package com.evnetia.epg.query.transport;

import app.log.Logger;

import com.evnetia.epg.query.QueryOperation;
import com.evnetia.epg.util.EpgFetcher;

import java.io.InputStream;

/**
 * EPG transports response wrapped in an HTTP connection.
 */
public final class ResponseFetcher
{
    private EpgFetcher connection;

    private int timeout;

    /**
     * Create a new response fetcher.
     */
    public ResponseFetcher(final int timeout)
    {
        super();
        this.connection = null;
        // The -1 default is overwritten at once by the constructor argument.
        this.timeout = -1;
        this.timeout = timeout;
    } // constructor

    /**
     * Open a request for a response from a remote server.
     *
     * @return the input stream which contains the
     *         raw bytes returned in the http response.
     */
    public final InputStream open(final String url, final QueryOperation operation) throws Exception
    {
        try
        {
            // If the EpgFetcher constructor throws, connection may be null or still point to an
            // earlier fetcher, and that one gets disconnected.
            this.connection = new EpgFetcher(url, operation, this.timeout);
            return this.connection.openStream();
        }
        catch (Exception exception)
        {
            this.connection.disconnect();
            this.connection = null;
            throw exception;
        }
    } // open


    /**
     * Open a request for a response from the given URL.
     */
    public final InputStream openUrl(final String url) throws Exception
    {
        try
        {
            this.connection = new EpgFetcher(url, this.timeout);
            return this.connection.openStream();
        }
        catch (Exception exception)
        {
            Logger.logException(exception);
            // Unlike open, the failed connection is not cleared to null here, so a later close
            // disconnects it again.
            this.connection.disconnect();
            throw exception;
        }
    } // openUrl

    /**
     * Close the connection to the remote server with a response fetcher.
     */
    public final void close() throws Exception
    {
        if (this.connection != null)
        {
            this.connection.disconnect();
        }
        // Cleared unconditionally, so calling close twice does nothing extra.
        this.connection = null;
    } // close
} // ResponseFetcher

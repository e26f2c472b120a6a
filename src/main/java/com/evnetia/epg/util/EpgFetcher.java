/*
 * Opens an HTTP input stream for an EPG query, taking either a ready URL or one built from a
 * QueryOperation that is turned into XML and URL-encoded as the xmlq parameter. The constructor
 * fixes the URL and decides whether the response is gzip-compressed. openStream then connects and
 * wraps the stream, and disconnect releases the connection afterwards.
 */
package com.evnetia.epg.util;

import app.log.Logger;

import com.evnetia.epg.query.QueryOperation;
import com.evnetia.epg.query.QueryXmlBuilder;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public final class EpgFetcher {

	/**
	 * Both timeouts are in milliseconds.
	 */
	private final int connectTimeout = 20000;
	private final int readTimeout = 30000;
	
	private HttpURLConnection connection = null;
	private InputStream stream = null;
	private URL url;
	
	private boolean gzipped = false; 
	
	public EpgFetcher (final String query, final int threadId) throws MalformedURLException, UnsupportedEncodingException {

		Logger.warning("Thread " + threadId + " :: URL = " + query);
		
		url = new URL(query);	
		gzipped = false;
	}
	
	public EpgFetcher (final String url, final QueryOperation operation, final int threadId) throws MalformedURLException, UnsupportedEncodingException {

		Logger.warning("Thread " + threadId + " :: " + url + "?xmlq=" + UrlEncoder.encode(QueryXmlBuilder.toXml(operation), "UTF-8"));
		
		// responseType=ZIP asks for a compressed body, which is why gzipped is set and openStream
		// unzips.
		this.url = new URL (url + "?responseType=ZIP&xmlq=" + UrlEncoder.encode(QueryXmlBuilder.toXml(operation), "UTF-8"));
		this.gzipped = true;
	}
	
	public final InputStream openStream () throws Exception {
		
		connection = (HttpURLConnection)url.openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		connection.setAllowUserInteraction(true);
		connection.connect();
		
		stream = connection.getInputStream();
		// GZIPInputStream reads the gzip header when it is built, so an uncompressed body fails
		// here.
		return (!gzipped ? stream : new GZIPInputStream(stream));
	}
	
	public final void disconnect () throws Exception {
		// The null check lets disconnect run before openStream, or twice, without effect.
		if(connection != null) {
			connection.disconnect();
			connection = null;
		}
	}
}

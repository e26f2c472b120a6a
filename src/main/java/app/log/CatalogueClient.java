/*
 * Looks up peer transport addresses by asking central HTTP servers, on a background thread, for an
 * ID given a name or for a nonce given an ID. queryById and queryByName build the query URL with
 * client parameters and start a QueryThread on the single shared instance. The thread tries each
 * host from resolveServers in turn and checks the reply's first line. parseResponse then fills a
 * PacketBuffer from the rest, and the buffer goes to the TripleCallback with a result code in its
 * head field. cancel() clears the static instance, which stops the running thread and makes the
 * next query create a fresh instance.
 */
package app.log;

import device.booster.PacketBuffer;
import device.booster.TripleCallback;
import app.netaddr.PeerRecord;
import app.netaddr.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Vector;

/**
 * This class handles the HTTP communication with the central servers for looking up transport addresses.
 */
public final class CatalogueClient
{
    /**
     * Only created inside the query methods, which keep one instance in the static field.
     */
    private CatalogueClient()
    {}


    /**
     * Starts an asynchronous lookup by ID; the return value is always OK, and the real outcome
     * reaches the callback.
     */
    public static int queryById(String hid, TripleCallback callback, String deviceId, ClientInfoProvider.ClientInfo clientParams)
    {
        // clientParams is dereferenced here, so it must not be null.
        clientParams.logInfo();
        // Lazy creation; this also re-creates the instance after cancel() has cleared it.
        if(instance == null)
            instance = new CatalogueClient();

        String url;
        try
        {
            // If encoding fails, the query is sent without client parameters rather than
            // abandoned.
            url = appendClientParams("/havacatalogue?HAVA_ID=" + hid, clientParams);
        }
        catch(UnsupportedEncodingException exception)
        {
            Logger.error("Falling back to previous url due to " + exception.getMessage());
            url = "/havacatalogue?HAVA_ID=" + hid;
        }
        Logger.note("URL " + url);

        // For a lookup by ID, hid becomes the thread's name and deviceId its id; name is echoed
        // back to the callback and id ends up in the buffer's label. Starting a new query replaces
        // queryThread, so cancel() reaches only the most recent thread.
        instance.queryThread = instance.new QueryThread(url, callback, false, hid, deviceId);
        instance.queryThread.start();

        return OK;
    }


    /**
     * Same flow as queryById, but the reply is expected to carry an ID, and hid is passed on as
     * the label.
     */
    public static int queryByName(String hname, TripleCallback callback, String hid, ClientInfoProvider.ClientInfo clientParams)
    {
        clientParams.logInfo();
        if(instance == null)
            instance = new CatalogueClient();

        String url;
        try
        {
            // Any exception while encoding falls back to the bare query.
            url = appendClientParams("/havacatalogue?HAVA_name=" + hname, clientParams);
        }
        catch(Exception exception)
        {
            Logger.error("Falling back to previous url due to " + exception.getMessage());
            url = "/havacatalogue?HAVA_name=" + hname;
        }
        Logger.note("URL " + url);

        instance.queryThread = instance.new QueryThread(url, callback, true, hname, hid);
        instance.queryThread.start();

        return OK;
    }


    /**
     * Appends the URL-encoded client parameters to the query.
     */
    private static String appendClientParams(String url, ClientInfoProvider.ClientInfo clientParams) throws UnsupportedEncodingException
    {
        // URLEncoder turns spaces into '+', which is then swapped for %20, so a version of "2
        // beta" is sent as 2%20beta. Each value is first concatenated to "", so a null field is
        // sent as the text null.
        url += "&CLIENT_connection_reason=" + StringUtils.replace(URLEncoder.encode("" + clientParams.reasonCode, "UTF-8"), "+", "%20");
        url += "&CLIENT_uid=" + StringUtils.replace(URLEncoder.encode("" + clientParams.clientId, "UTF-8"), "+", "%20");
        url += "&CLIENT_type=" + StringUtils.replace(URLEncoder.encode("" + clientParams.type, "UTF-8"), "+", "%20");
        url += "&CLIENT_version=" + StringUtils.replace(URLEncoder.encode("" + clientParams.version, "UTF-8"), "+", "%20");
        url += "&CLIENT_language=" + StringUtils.replace(URLEncoder.encode("" + clientParams.language, "UTF-8"), "+", "%20");
        url += "&CLIENT_os=" + StringUtils.replace(URLEncoder.encode("" + clientParams.osVersion, "UTF-8"), "+", "%20");
        url += "&CLIENT_connection_type=" + StringUtils.replace(URLEncoder.encode("" + clientParams.connectionType, "UTF-8"), "+", "%20");
        url += "&CLIENT_oem=" + StringUtils.replace(URLEncoder.encode("" + clientParams.oem, "UTF-8"), "+", "%20");
        return url;
    }
    

    /**
     * Parses the peer list that follows the first line of the response into the given buffer.
     * Only IPv4 (family 2) non-multicast peers are kept.
     */
    public static int parseResponse(String text, int start, PacketBuffer peers)
    {
        // Stays 0 (OK) whenever the remainder is parsed; only the length check yields
        // MALFORMED_DATA.
        int status = 0;

        // The text after start must have even length: with a 40-character text and start 36 the
        // remainder is 4 characters and is parsed, while start 35 leaves 5 and fails.
        if((text.length() - start) % 2 == 0)
        {
            Vector<PeerRecord> records = PeerRecord.parseList(text.substring(start));
            Vector<PeerRecord> mappedPeers = new Vector<PeerRecord>();

            for(int index = 0; index < records.size(); index++)
            {
                PeerRecord record = records.elementAt(index);
                // Records with any other typeCode, and multicast ones, are logged and dropped.
                if(record.typeCode == 2 && !record.isMulticast())
                    mappedPeers.addElement(record);
                else
                    Logger.error("sin_family " + record.typeCode + ", addr " + record.address.text + ", port " + record.port);
            }

            // tail holds the kept count and buffers is sized exactly to it, so an all-filtered
            // list leaves tail 0 and an empty array.
            peers.tail = mappedPeers.size();
            peers.buffers = new PeerRecord[mappedPeers.size()];
            for(int index = 0; index < mappedPeers.size(); index++)
                peers.buffers[index] = mappedPeers.elementAt(index);
        }
        else
            status = MALFORMED_DATA;

        return status;
    }


    /**
     * Resolves the central server name to IP addresses, or uses the hard-coded constants if
     * DNS retrieval fails.
     * @return an array of IP address strings
     */
    public static String[] resolveServers()
    {
        // Holds either DNS results or the fallback host names; both work as the host part of an
        // http URL.
        String[] result;
        
        try
        {
        	// Every address the name resolves to becomes a separate host to try, in the order
        	// returned.
        	InetAddress address[] = InetAddress.getAllByName("www.catalogue-host.example");
        	result = new String[address.length];
        	for(int index = 0; index < address.length; index++)
        		result[index] = address[index].getHostAddress(); 
        }
        catch(UnknownHostException exception)
        {
            // The shared public array itself is returned, not a copy.
            result = serverHosts;
            Logger.logException(exception);
        }
        
        return result;
    }


    /**
     * Runs one lookup. A cancel() on any thread nulls the shared static instance, and every
     * running QueryThread checks that field.
     */
    final class QueryThread extends Thread
    {
        /**
         * Kept in a field so cancel() on another thread can disconnect the request in progress.
         */
        private HttpURLConnection connection = null;
        private String url;
        private boolean byName;
        private String name;
        private String id;
        private TripleCallback callback;
        /**
         * Set to false only by cancel(); checked before each host and before every callback.
         */
        private boolean running = true;

        public QueryThread(String param, TripleCallback callback, boolean isByName, String name, String id)
        {
            this.url = param;
            this.callback = callback;
            byName = isByName;
            this.name = name;
            this.id = id;
        }


        /**
         * Clearing instance makes the loop and callback guards fail, and disconnecting ends a
         * request that is still open.
         */
        public final void cancel()
        {
            instance = null;
            running = false;
            if(connection != null)
                connection.disconnect();
        }


        /**
         * Queries the central servers in turn and passes the parsed response to the callback.
         * A lookup by name expects an "ID " reply, a lookup by ID expects a "nonce " reply.
         */
        @Override
        public final void run()
        {
            // One buffer is filled and handed to the callback whatever the outcome; head carries
            // OK or an error code.
            PacketBuffer peers = new PacketBuffer();

            peers.label = id;
            peers.head = OK;

            // Resolved afresh on every run.
            String[] hosts = CatalogueClient.resolveServers();
            // After cancel() no further host is contacted.
            for(int hostIndex = 0; hostIndex < hosts.length && instance != null && running; hostIndex++)
            {
                String contents;
                try
                {
                    Logger.error("Central server Query = http://" + hosts[hostIndex] + url);
                    int responseCode;
                    URL urlAddress = new URL("http://" + hosts[hostIndex] + url);
                    URLConnection urlConnection = urlAddress.openConnection();
                    // Both limits are 15 seconds, so one unreachable host can hold up the next
                    // attempt by up to that long per phase.
                    urlConnection.setReadTimeout(15000);
                    urlConnection.setConnectTimeout(15000);
                    connection = (HttpURLConnection)urlConnection;
                    connection.setRequestMethod("GET");
                    connection.connect();

                    responseCode = connection.getResponseCode();
                    StringBuffer buffer = new StringBuffer();
                    InputStream network = connection.getInputStream();

                    // With HTTP 200 the body is read byte by byte into characters; reading stops
                    // at end of stream or at a zero byte.
                    if(responseCode == HttpURLConnection.HTTP_OK)
                    {
                        int in = 0;
                        while((in = network.read()) > 0)
                            buffer.append((char)in);
                    }
                    else if(responseCode != HttpURLConnection.HTTP_OK || buffer.length() <= 0)
                    {
                        // Any non-200 status ends the whole lookup with SERVER_ERROR without
                        // trying the remaining hosts.
                        peers.name = "";
                        peers.tail = 0;
                        peers.head = SERVER_ERROR;
                        if(instance != null && running)
                            callback.accept(peers, null, null);
                        return;
                    }

                    try
                    {
                        // Close failures are ignored because the body has already been read.
                        network.close();
                        connection.disconnect();
                    }
                    catch(Exception exception)
                    {}

                    contents = buffer.toString();
                }
                catch(IOException exception)
                {
                    Logger.logException(exception);

                    // A null instance means cancel() ran, so the thread ends silently without a
                    // callback.
                    if(instance == null)
                        return;

                    // Network errors on earlier hosts move on to the next one; only the last
                    // host's failure is reported as NETWORK_ERROR.
                    if(hostIndex == hosts.length - 1)
                    {
                        peers.name = "";
                        peers.tail = 0;
                        peers.head = NETWORK_ERROR;
                        if(instance != null && running)
                            callback.accept(peers, null, null);
                        return;
                    }
                    else
                        continue;
                }
                catch(Exception exception)
                {
                    // Any other exception ends the thread without calling the callback.
                    Logger.logException(exception);
                    return;
                }

                // The first line must be the prefix plus exactly 32 characters: for a by-name
                // lookup "ID " is 3 characters, so the newline must sit at index 35.
                String expectedStartString = byName ? "ID ": "nonce ";
                int expectedStartLength = expectedStartString.length(), firstLineEnd;
                    
                if(contents.startsWith(expectedStartString) && ((firstLineEnd = contents.indexOf("\n", expectedStartLength)) >= 0) &&
                        (firstLineEnd == expectedStartLength + 32))
                {
                	int index = 0;
                	if(byName)
                	{
		                // For by-name replies every one of the 32 characters must be a hex digit;
		                // the loop stops at the first other one, leaving index below firstLineEnd.
		                // By-ID replies skip this check.
		                for(index = expectedStartLength; index < firstLineEnd; index++)
		                    if(!Character.isDigit(contents.charAt(index)) &&
		                            !(contents.charAt(index) >= 'a' && contents.charAt(index) <= 'f') &&
		                            !(contents.charAt(index) >= 'A' && contents.charAt(index) <= 'F'))
		                        break;
                	}
                	
                    // A bad ID is treated like an invalid reply: the next host is tried, and
                    // MALFORMED_DATA is reported after the last one.
                    if(index < firstLineEnd && byName)
                    {
                        Logger.error("Invalid HAVA ID: '" + contents.substring(expectedStartLength) + "'");
                        if(hostIndex == hosts.length - 1)
                        {
                            peers.name = "";
                            peers.tail = 0;
                            peers.head = MALFORMED_DATA;
                            if(instance != null && running)
                                callback.accept(peers, null, null);
                            return;
                        }
                        else
                            continue;
                    }
                    else
                    {
                    	// A by-name lookup passes out the ID from the reply as the name, while a
                    	// by-ID lookup keeps the name given to the thread.
                    	if(byName)
                    		peers.name = contents.substring(expectedStartLength, firstLineEnd);
                    	else
                    		peers.name = name;

                    	// Peers start just after the newline; a parse failure is reported through
                    	// head, and the callback runs either way.
                    	peers.head = parseResponse(contents, firstLineEnd + 1, peers);
                        if(instance != null && running)
                            callback.accept(peers, !byName, name);
                        return;
                    }
                }
                else
                {                
                    // A reply with a wrong first line falls through to the next host; only a
                    // failure on the last host is reported.
                    Logger.error("Invalid HTTP response received ");
                    if(hostIndex == hosts.length - 1)
                    {
                        peers.name = "";
                        peers.tail = 0;
                        peers.head = MALFORMED_DATA;
                        if(instance != null && running)
                            callback.accept(peers, null, null);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Result codes written to the buffer's head field; OK is 0.
     */
    private static final int OK = 0;
    private static final int SERVER_ERROR = 65540;
    private static final int NETWORK_ERROR = 65541;
    private static final int MALFORMED_DATA = 65543;

    public static final String serverHosts[] = new String[]
    {
        "catalogue-host.example",
        "catalogue-host.example",
        "catalogue-host.example"
    };

    /**
     * Always assigned right after instance is created, so it is non-null whenever instance is.
     */
    QueryThread queryThread = null;
    private static CatalogueClient instance = null;

    /**
     * Stops the newest query thread; does nothing when no instance exists, including after an
     * earlier cancel.
     */
    public static void cancel()
    {
        if(instance != null)
            instance.queryThread.cancel();
    }
}

package com.evnetia.epg.query;

import app.log.Logger;

import com.evnetia.epg.cache.Listing;

import java.util.Vector;

/**
 * This class is internal configuration state for the TV Guide application.
 */
public final class EpgClient
{
    /**
     * Comma-separated tier numbers for each tier bitmask value.
     */
    public static final String[] BITMASK_LABELS = { "",
        "1",
        "2", "1,2",
        "3", "1,3",
        "2,3", "1,2,3",
        "4", "1,4",
        "2,4", "1,2,4",
        "3,4", "1,3,4",
        "2,3,4", "1,2,3,4",
        "5", "1,5",
        "2,5", "1,2,5",
        "3,5", "1,3,5",
        "2,3,5", "1,2,3,5",
        "4,5", "1,4,5",
        "2,4,5", "1,2,4,5",
        "3,4,5", "1,3,4,5",
        "2,3,4,5", "1,2,3,4,5" };

    /**
     * Labels for letters from A to Z.
     */
    public static final String[] LETTERS = { "",
        "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
        "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "" };

    // server details
    public static Vector servers = null;

    /**
     * Identifier of the selected headend.
     */
    public String headendId = null;

    /**
     * Source type: 1 cable, 2 satellite, 3 over-the-air, 4 digital.
     */
    public int sourceType = 0;

    /**
     * Name of the selected headend.
     */
    public String headendName = null;

    /**
     * Bitmask of the selected tiers; the 0x20 bit selects all tiers.
     */
    public int tierFlags = 0;

    /**
     * List of the selected tiers (e.g. "1,2,3").
     */
    public String tierList = null;

    /**
     * Zero based index value indicating selected device type letter
     * [ ,A,B,C...,Z, ].  For example 'A' corresponds to one (1)
     * while 'C' corresponds to three(3).
     */
    public int deviceTypeIndex = -1;

    /**
     * Letter of the selected device type.
     */
    public String deviceType = null;

    /**
     * Zip code of the selected lineup.
     */
    public String zipCode;

    /**
     * Video input the guide settings belong to.
     */
    public int videoInput = -1;

    // Stores query server details.
    private Listing server = null;

    /**
     * Country passed to the most recent setSourceParams or initialize; refresh re-resolves the
     * server from it.
     */
    private String lastCountry = null;

    /**
     * Set only by initialize and cleared by reset; setSourceParams alone leaves it false.
     */
    private boolean configured = false;

    // Time offset
    public long timeOffset = 0L;

    // Stores the standard channel list selected
    public Vector channelList = null;

    // Store current country code;
    public String currentCountry = null;

    /**
     * Input ids and their count are stored as given; nothing here checks that count matches the
     * array length.
     */
    public int[] inputIds;
    public int inputCount;

    /**
     * Creates the client with the given server list.
     */
    public EpgClient(final Vector servers)
    {
        super();

        // The static server list is assigned after reset, so building a new client replaces the
        // list shared by every instance.
        this.reset();

        EpgClient.servers = servers;
    } // constructor

    /**
     * Flush all configuration data.
     */
    public final void reset()
    {
        this.headendId = null;
        this.sourceType = 0;
        this.headendName = null;
        this.tierFlags = 0;
        this.tierList = null;
        this.deviceTypeIndex = -1;
        this.deviceType = null;
        this.zipCode = "";
        this.videoInput = -1;
        this.server = null;
        this.inputIds = null;
        this.inputCount = 0;
        this.configured = false;
    } // reset

    /**
     * Convert a String value to a number value based on the position
     * in the array LETTERS.  For example 'A' to one, and space to zero.
     */
    public static int letterIndex(final String value)
    {
        // Linear search over LETTERS; index 0 and index 27 are both the empty string, so "" always
        // yields 0, never 27. A null value throws NullPointerException.
        for (int n = 0; n < EpgClient.LETTERS.length; n++)
        {
            if (value.equals(EpgClient.LETTERS[n]))
            {
                return n;
            }
        }
        // -1 matches the "nothing selected" value that reset stores in the deviceTypeIndex field.
        return -1;
    } // letterIndex

    public final void refresh()
    {
        this.resolveServer(this.lastCountry);
    }

    public final void selectCountry(final String countryCode)
    {
        this.resolveServer(countryCode);
    }

    /**
     * Picks the server whose id equals countryCode, ignoring case. If none matches, it falls back
     * to the first "USA" entry seen, or else to a built-in USA listing, so server is never null
     * afterwards.
     */
    private void resolveServer(final String countryCode)
    {
        Listing backUpServer = null;
        this.server = null;
        // currentCountry is recorded even when no server matches, so setServers later retries the
        // same country.
        this.currentCountry = countryCode;

        for (int i = 0; (EpgClient.servers != null) && (i < EpgClient.servers.size()); i++)
        {
            final Listing server = (Listing)EpgClient.servers.elementAt(i);
            if ((server != null) && (server.getId() != null))
            {
                // Only the first USA entry is kept as backup, and only entries scanned before a
                // match count; once a match breaks the loop the backup is unused.
                if ((backUpServer == null) && server.getId().equalsIgnoreCase("USA"))
                {
                    backUpServer = server;
                }
                // A null countryCode never matches, because equalsIgnoreCase(null) returns false,
                // so it goes straight to the fallback.
                if (server.getId().equalsIgnoreCase(countryCode) == true)
                {
                    Logger.error("Server details found for country code = " + countryCode);
                    Logger.info("IP = " + server.getServerIp() + " Domain NAme = " + server.getServerName());
                    this.server = server;
                    break;
                }
            }
        }

        if (this.server == null)
        {
            if (backUpServer == null)
            {
                Logger.error("Server details NOT found for country code = " + countryCode + " so using default one");
                this.server = new Listing("USA", "United States", "listings-host.example", "7080", "listings-host.example");
            }
            else
            {
                Logger.error("Server details NOT found for country code = " + countryCode + " lets use the USA config that we received from XML");
                this.server =  backUpServer;
            }
        }
    }

    public final void setSourceParams(final String countryCode,
                                      final int[] inputIds,
                                      final int inputCount,
                                      final int videoInput)
    {
        // Server resolution comes first, and lastCountry is set only afterwards, so refresh
        // repeats this same lookup.
        this.resolveServer(countryCode);

        this.lastCountry = countryCode;

        this.inputIds = inputIds;
        this.inputCount = inputCount;
        this.videoInput = videoInput;
    }

    /**
     * Set the source selection parameters
     */
    public final void initialize(final String headendId,
                                 final String headendName,
                                 final int tierFlags,
                                 final int deviceTypeIndex,
                                 final int sourceType,
                                 final String zipCode,
                                 final int videoInput,
                                 final String backUpCountry,
                                 final int[] inputIds,
                                 final int inputCount)
    {
        this.videoInput = videoInput;
        this.zipCode = zipCode;
        this.headendName = headendName;
        this.headendId = headendId;
        // If all channels is selected, make list id empty
        if ((tierFlags & 0x20) != 0)
        {
            this.tierList = "";
            this.tierFlags = 32;
        }
        else
        {
            this.tierFlags = tierFlags;
            // Without 0x20 the flags index BITMASK_LABELS directly; only 0..31 are valid, e.g. 5
            // (bits 1 and 3) gives "1,3". Anything larger or negative throws
            // ArrayIndexOutOfBoundsException.
            this.tierList = EpgClient.BITMASK_LABELS[tierFlags];
        }
        this.deviceType = "";
        // Indices 0 and 27 both give an empty letter; an out-of-range index leaves deviceType empty
        // but is still stored in deviceTypeIndex as given.
        if ((deviceTypeIndex >= 0) && (deviceTypeIndex <= 26))
        {
            this.deviceType = EpgClient.LETTERS[deviceTypeIndex];
        }
        this.deviceTypeIndex = deviceTypeIndex;
        this.sourceType = sourceType;
        // The server is resolved from backUpCountry, not from the headend, so the headend selection
        // and the query server can refer to different countries.
        this.resolveServer(backUpCountry);

        this.lastCountry = backUpCountry;
        this.inputIds = inputIds;
        this.inputCount = inputCount;

        this.configured = true;
    } // initialize

    /**
     * Returns the server listing.
     */
    public static Vector getServers()
    {
        return EpgClient.servers;
    }

    /*
    * Set the server listing.
    */
    public final void setServers(final Vector servers)
    {
        EpgClient.servers = servers;
        // servers.size() is read before the loop's null check, so passing null throws
        // NullPointerException here.
        Logger.error("***************** Number of EPG servers " + EpgClient.servers.size() + " *****************");
        for (int i = 0; (EpgClient.servers != null) && (i < EpgClient.servers.size()); i++)
        {
            final Listing server = (Listing)EpgClient.servers.elementAt(i);
            Logger.info("countryCode = " + server.getId() + " countryName = " + server.getCountryName());
            Logger.info("serverIp = " + server.getServerIp() + " serverPort = " + server.getServerPort());
            Logger.info("serverName = " + server.getServerName());
            Logger.info("EPG supported = " + server.isEpgSupported());
            Logger.info("Remote recording Supported = " + server.isRemoteRecordingSupported());
        }
        Logger.error("*****************************************************************************");
        // Re-resolves against the new list for the last requested country, so server never points
        // into a replaced list.
        this.resolveServer(this.currentCountry);
    }

    public final boolean isConfigured()
    {
        return this.configured;
    }

    public final String getSourcesMethod()
    {
        // Any sourceType outside 1..4, including the reset value 0, falls back to the satellite
        // method.
        String method = "selectSatelliteSources";

        switch (this.sourceType)
        {
            case 1: method = "selectCableSources";
                break;
            case 2: method = "selectSatelliteSources";
                break;
            case 3: method = "selectOtaSources";
                break;
            case 4: method = "selectDigitalSources";
                break;
        }
        return method;
    }

    public final String getDatetimeSearchMethod()
    {
        // Unknown source types return "selectSatelliteSources", which is not a datetime search
        // name.
        String method = "selectSatelliteSources";

        switch (this.sourceType)
        {
            case 1: method = "searchCableChannelsByDatetime";
                break;
            case 2: method = "searchSatChannelsByDatetime";
                break;
            case 3: method = "searchOtaChannelsByDatetime";
                break;
            case 4: method = "searchDigitalChannelsByDatetime";
                break;
        }
        return method;
    }

    public final String getKeywordSearchMethod()
    {
        // Unknown source types return "selectSatelliteSources", which is not a keyword search
        // name.
        String method = "selectSatelliteSources";

        switch (this.sourceType)
        {
            case 1: method = "searchCableChannelsByKeyword";
                break;
            case 2: method = "searchSatChannelsByKeyword";
                break;
            case 3: method = "searchOtaChannelsByKeyword";
                break;
            case 4: method = "searchDigitalChannelsByKeyword";
                break;
        }
        return method;
    }

    public static String getProvidersMethod(final int sourceSearchType)
    {
        // Unknown search types fall back to the satellite providers method.
        String method = "selectSatProviders";

        switch (sourceSearchType)
        {
            case 1: method = "selectCableProviders";
                break;
            case 2: method = "selectSatProviders";
                break;
            case 3: method = "selectOtaProviders";
                break;
            case 4: method = "selectDigitalProviders";
                break;
        }
        return method;
    }

    public static String getDevicesMethod(final int sourceSearchType)
    {
        // Unknown search types fall back to the satellite devices method.
        String method = "selectSatDevices";

        switch (sourceSearchType)
        {
            case 1: method = "selectCableDevices";
                break;
            case 2: method = "selectSatDevices";
                break;
            case 3: method = "selectOtaDevices";
                break;
            case 4: method = "selectDigitalDevices";
                break;
        }
        return method;
    }

    public final long getTimeOffset()
    {
        Logger.error("Time offset in the get function = " + this.timeOffset);
        return this.timeOffset;
    }

    public final void setTimeOffset(final long timeOffset)
    {
        this.timeOffset = timeOffset;
        Logger.error("Time offset in the set function = " + this.timeOffset);
    }

    public final void setChannelList(final Vector channelList)
    {
        this.channelList = channelList;
    }

    public final Vector getChannelList()
    {
        return this.channelList;
    }

    /**
     * Host is taken from getServerName and port from getServerPort. server is null after reset
     * until a resolve runs, and calling this then throws NullPointerException.
     */
    public final String getQueryUrl()
    {
        return "http://" + this.server.getServerName() + ":" + this.server.getServerPort() + "/xmlquery";
    }

    public final String getCurrentTimeUrl()
    {
        return "http://" + this.server.getServerName() + ":" + this.server.getServerPort() + "/currenttime";
    }

    public final String getBaseUrl()
    {
        return "http://" + this.server.getServerName() + ":" + this.server.getServerPort();
    }

    /**
     * Requires the server to be EPG-capable with a non-empty host and port; check this before
     * building URLs.
     */
    public final boolean isServerReady()
    {
        return (this.server != null) &&
               this.server.isEpgSupported() &&
               (this.server.getServerName() != null) &&
               (this.server.getServerName().length() > 0) &&
               (this.server.getServerPort() != null) &&
               (this.server.getServerPort().length() > 0);
    }

    public final boolean isEpgSupported()
    {
        // Unlike isServerReady, this does not guard against a null server.
        return this.server.isEpgSupported();
    }
} // EpgClient

/*
 * Wraps a shared EpgEngine so that channel, time-slot and free-text EPG requests come back with
 * programs marked when a matching DVR recording exists. Each of these three requests does the same
 * setup under the engine lock: it resets the state bits and records the caller, host and current
 * EpgRequest. It then forwards the query to the engine with this manager as listener and starts a
 * DvrFetchThread that downloads the recording list from the host. Engine answers arrive in
 * onResponse and wait in pendingResponses; whichever of onResponse and the DVR thread finishes
 * later calls mergeResponses, which tags programs and passes results to the stored listener.
 * Time-slot answers near the requested time are also kept in cachedResponses so later slot
 * requests can skip the engine, while all other requests pass straight through to the engine.
 */
package com.evnetia.epg;

import app.log.Logger;

import com.calvabex.api.DeviceSettings;
import com.calvabex.api.ItemList;
import com.calvabex.api.RecordingsRequest;
import com.calvabex.api.SearchResponseParser;
import com.calvabex.api.ServiceRequestFactory;
import com.evnetia.epg.cache.Channel;
import com.evnetia.epg.cache.Headend;
import com.evnetia.epg.cache.Program;
import com.evnetia.epg.query.EpgClient;
import com.evnetia.epg.util.DateUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public final class EpgManager implements EpgListener 
    {
    /**
     * Stays set until shutdown clears it; getInstance builds a fresh manager and engine whenever
     * it is null.
     */
    public static EpgManager instance = null;
    private EpgEngine engine = null;
    /**
     * Caller that receives merged results and errors; each channel, time or query request replaces
     * it, and after releaseListener it is null, so results are dropped.
     */
    private EpgListener listener = null;
    /**
     * Host the DVR recording list is fetched from by DvrFetchThread; a null or empty value makes
     * that fetch fail.
     */
    private String host = null;
    // bit flags: 1 = DVR list loaded, 2 = EPG response received, 4 = disabled, 8 = DVR list failed or stopped
    private int state = 0;
    /**
     * Number of extra half-hour slots on each side of the requested time, also passed as the
     * window width to DateUtils.compareToWindow when judging cached and incoming time responses.
     */
    private int range = 0;
    /**
     * Latest channel (type 1), time (type 4) or query (type 5) request; its type and argument
     * decide which responses are shown or cached and how the DVR list is filtered.
     */
    private EpgRequest request = null;
    /**
     * Recording list from the last successful fetch; DvrFetchThread filters it in place and
     * mergeResponses may remove matched entries from it.
     */
    private ItemList dvrRecords = null;
    /**
     * Engine responses for the current request that wait for the DVR list before being merged;
     * mergeResponses with cache false empties it.
     */
    private Vector pendingResponses = new Vector();
    /**
     * Time-slot responses kept across requests; findCachedResponse prunes stale ones and
     * setSettings empties it.
     */
    private Vector cachedResponses = new Vector();

    /**
     * Pairs a cached response with its index in cachedResponses at the moment it was found.
     */
    private final class CachedResponse
        {
        protected EpgResponse response = null;
        protected int index = -1;

        public CachedResponse(EpgResponse resp, int ind)
            {
            response = resp;
            index = ind;
            }
        }

    /**
     * Private so that instances come only from getInstance, which also attaches the engine.
     */
    private EpgManager()
        {
        listener = null;
        host = null;
        state = 0;
        }

    /**
     * Lazily creates the single manager together with an engine built on an EpgClient made from
     * null; later calls return the same object until shutdown.
     */
    public static EpgManager getInstance()
        {
        if(instance == null)
            {
            instance = new EpgManager();
            instance.engine = EpgEngine.create(new EpgClient(null));
            }
        return instance;
        }

    /**
     * Both queues are cleared under the engine lock before the new client is applied, so responses
     * fetched with the old settings are not reused.
     */
    public final void setSettings(EpgClient client)
        {
        synchronized(engine.getLock())
            {
            cachedResponses.removeAllElements();
            pendingResponses.removeAllElements();
            }
        engine.setSettings(client);
        }

    public final EpgClient getSettings()
        {
        return engine.getSettings();
        }

    public final void pause()
        {
        engine.pause();
        }

    /**
     * Clearing instance makes the next getInstance create a new manager and engine instead of
     * returning the shut one.
     */
    public final void shutdown()
        {
        engine.shutdown();
        instance = null;
        }

    public final void requestCurrentTime(EpgListener listener)
        {
        engine.requestCurrentTime(listener);
        }

    public final void requestChannelEpg(EpgListener listener, String ip, Channel channel)
        {
        synchronized(engine.getLock())
            {
            // Resetting state to zero drops DVR and EPG progress from an earlier request,
            // including the bits that disable set.
            state = 0;
            this.host = ip;
            this.listener = listener;
            request = new EpgRequest(channel, 1);
            }
        // The engine reports to this manager, and onResponse later hands merged results to the
        // listener stored above.
        engine.requestChannelEpg(this, channel);
        // Start up the DVR list fetching thread
        (new DvrFetchThread()).start();
        }

    public final void getChannels(EpgListener listener)
        {
        engine.getChannels(listener);
        }

    public final void requestEventDetail(EpgListener listener, Program program)
        {
        engine.requestEventDetail(listener, program);
        }

    /**
     * @param window number of additional half hour slots fetched before and after the requested time
     */
    public final void requestEpgAtTime(EpgListener listener, String ip, Calendar time, int window)
        {
        // Collects slot times not yet covered by cachedResponses; with window 2 the candidates are
        // t, t-30, t+30, t-60 and t+60 minutes, in that order.
        Vector queries = null;
        synchronized(engine.getLock())
            {
            state = 0;
            this.range = window;
            this.listener = listener;
            this.host = ip;
            queries = new Vector();
            Calendar timeUtc = DateUtils.utcCopy(time);
            // The lookup on this time uses force false, so it also removes cached slots that
            // compareToWindow now reports as stale before any neighbouring slot is checked.
            request = new EpgRequest(DateUtils.utcCopy(timeUtc), 4);
            Logger.error("UI request time = " + DateUtils.formatDateTime((Calendar)request.argument));
            //check if this time is in already fetched cache, else put it in queue
            if(findCachedResponse((Calendar)request.argument, false) == null)
                {
                queries.addElement(request.argument);
                }
            // Each offset is i*30 minutes from timeUtc itself, not a running sum, so slot i lies
            // exactly i half hours away; these lookups use force true and remove nothing.
            for(int i = 1; i <= range; i++)
                {
                Calendar t = DateUtils.utcCopy(timeUtc);
                DateUtils.addMinutes(t, i*-30);
                if(findCachedResponse(t, true) == null)
                    {
                    Logger.error("Additional BWD request time = " + DateUtils.formatDateTime(t) + " ADDED IN QUEUE!!!");
                    queries.addElement(t);
                    }
                t = DateUtils.utcCopy(timeUtc);
                DateUtils.addMinutes(t, i*30);
                if(findCachedResponse(t, true) == null)
                    {
                    Logger.error("Additional FWD request time = " + DateUtils.formatDateTime(t) + " ADDED IN QUEUE!!!");
                    queries.addElement(t);
                    }
                }
            // When every slot is already cached the engine is not called at all; the DVR thread
            // started below can still deliver the cached slots through mergeResponses.
            if(queries.size() <= 0)
                {
                queries = null;
                }
            }
        if(queries != null)
            {
            engine.requestEpgAtTimes(this, queries);
            }
        // Start up the DVR list fetching thread
        (new DvrFetchThread()).start();
        }

    /**
     * Repeats a time request with the listener, host and window of the previous request; before
     * any request these are null, null and zero.
     */
    public final void requestEpgForTime(Calendar time)
        {
        requestEpgAtTime(listener, host, time, range);
        }

    public final void forwardQuery(EpgListener listener, String ip, String query, int limit)
        {
        synchronized(engine.getLock())
            {
            state = 0;
            this.host = ip;
            this.listener = listener;
            // For a query request the DVR list is not narrowed by channel or time, and each
            // recording is removed once it has matched a program.
            request = new EpgRequest(query, 5);
            }
        engine.forwardQuery(this, query, limit);
        // Start up the DVR list fetching thread
        (new DvrFetchThread()).start();
        }

    public final void unregisterListener(EpgListener listener)
        {
        engine.unregisterListener(listener);
        }

    public final void requestHeadends(EpgListener listener, int type, String zip)
        {
        engine.requestHeadends(listener, type, zip);
        }

    public final void requestDevices(EpgListener listener, Headend hed)
        {
        engine.requestDevices(listener, hed);
        }

    public final void requestTiers(EpgListener listener)
        {
        engine.requestTiers(listener);
        }

    public final void requestProviderTypes(EpgListener listener)
        {
        engine.requestProviderTypes(listener);
        }

    public final void validateZip(EpgListener listener, String provider, String zip)
        {
        engine.validateZip(listener, provider, zip);
        }

    public final void requestProviders(EpgListener listener)
        {
        engine.requestProviders(listener);
        }

    /**
     * Bits 4 and 8 make onResponse and onError ignore the engine and stop a running DVR thread
     * from storing or merging its result; the next channel, time or query request clears them.
     */
    public final void disable()
        {
        synchronized(engine.getLock())
            {
            // disabled and DVR handling stopped
            state |= 0xc;
            }
        engine.disable();
        }

    /**
     * Results finishing after this are still merged but not delivered, since every delivery checks
     * for a null listener.
     */
    public final void releaseListener()
        {
        synchronized(engine.getLock())
            {
            listener = null;
            }
        engine.releaseListener();
        }

    @Override
    public final void onResponse(int type, EpgResponse response)
        {
        // While disabled, responses are dropped without being queued.
        if((state & 4) == 0)
            {
            // Only channel, time and query responses are expected; any other type becomes an error
            // that goes to the listener without being queued.
            if(type != 1 && type != 4 && type != 5)
                {
                Logger.error("Invalid QueryType : FIXME FIXME FIXME FIXME FIXME FIXME FIXME FIXME ");
                response.payload = new RuntimeException("Invalid Query type received fix me.");
                if(listener != null)
                    {
                    listener.onError(type, response);
                    }
                return;
                }
            // Bit 2 tells DvrFetchThread that an EPG response is waiting in pendingResponses.
            state |= 2;
            pendingResponses.addElement(response);
            // DVR list already loaded or failed
            if((state & 9) != 0)
                {
                // EPG Thread is responsible for merging the result and calling the UI
                Logger.error("EPG thread calling merge on the EPG QUEUE not final");
                mergeResponses(pendingResponses, false);
                }
            else
                {
                // The response stays queued, and DvrFetchThread merges it once it has set bit 1 or
                // 8 and sees bit 2.
                Logger.info("Its DVR.Thread() responsibility to merge the result and call UI");
                }
            }
        }

    @Override
    public final void onError(int type, EpgResponse response)
        {
        // A time error is ignored when the current request is not a time request or the failed
        // slot lies outside the window of the current requested time, so only errors for the slots
        // now being waited on reach the caller.
        if(type == 4 && (request.type != 4 || DateUtils.compareToWindow((Calendar)response.request.argument, (Calendar)request.argument, range) != 0))
            {
            return;
            }
        if((state & 4) == 0)
            {
            // An error payload is expected to be an Exception; it is logged before the listener
            // sees it.
            Logger.logException((Exception)response.payload);
            if(listener != null)
                {
                listener.onError(type, response);
                }
            }
        }

    /**
     * @param time - time of the response
     * @param force - if true the first matching response is returned and nothing is removed;
     * otherwise stale responses are removed from the cache
     * @return the matching cached response, or null if none is found.
     */
    private CachedResponse findCachedResponse(Calendar time, boolean force)
        {
        // Without force the whole list is scanned, every stale entry is removed and the last match
        // is returned; with force stale entries are skipped and the first match ends the scan.
        CachedResponse cr = null;
        for(int i = 0; i < cachedResponses.size(); i++)
            {
            int ret = DateUtils.compareToWindow((Calendar)((EpgResponse)cachedResponses.elementAt(i)).request.argument, time, range);
            // A negative compareToWindow result counts as stale and zero as a match; a positive
            // result is kept but never matched.
            if(ret < 0)
                {
                if(!force)
                    {
                    Logger.warning("Stale EPG response with time = " + DateUtils.formatDateTime((Calendar)((EpgResponse)cachedResponses.elementAt(i)).request.argument));
                    cachedResponses.removeElementAt(i);
                    // Stepping back makes the element that shifted into slot i get checked rather
                    // than skipped.
                    i--;
                    continue;
                    }
                }
            else if(ret == 0)
                {
                cr = new CachedResponse((EpgResponse)cachedResponses.elementAt(i), i);
                if(force)
                    {
                    break;
                    }
                }
            if(!force)
                {
                Logger.info("In Cache limit EPG response with time = " + DateUtils.formatDateTime((Calendar)((EpgResponse)cachedResponses.elementAt(i)).request.argument));
                }
            }
        return cr;
        }

    /**
     * @param responses
     * @param cache - if false, handled responses are removed from the list and minutely ones are kept in the cache.
     */
    private void mergeResponses(Vector responses, boolean cache)
        {
        // Each payload is a Vector of channel Vectors whose Channel siblings are the programs; ret
        // stays -1 unless both the response and the current request are time requests, so a time
        // response arriving after a channel or query request is dropped below rather than cached.
        for(int i = 0; i < responses.size(); i++)
            {
            EpgResponse curr = (EpgResponse)responses.elementAt(i);
            Vector channelList = (Vector)curr.payload;
            // first check if it is in the window limit or not.
            // non minutely responses skip the window check.
            int ret = -1;
            // A time response outside the window of the current request, or arriving after a
            // channel or query request, is not shown, though it may still be cached below.
            if(curr.request.type != 4 || (request.type == 4 && (ret = DateUtils.compareToWindow((Calendar)curr.request.argument, (Calendar)request.argument, range)) == 0))
                {
                // First let us merge the DVR list and EPG results.
                if((state & 8) == 0 && dvrRecords != null && dvrRecords.items != null)
                    {
                    // The loops stop early once the recording list is empty, which only happens
                    // for non-time requests because only those remove matched recordings.
                    for(int j = 0; j < channelList.size() && dvrRecords.items.size() > 0; j++)
                        {
                        Vector chanList = (Vector)channelList.elementAt(j);
                        for(int k = 0; k < chanList.size() && dvrRecords.items.size() > 0; k++)
                            {
                            Channel chan = (Channel)chanList.elementAt(k);
                            Vector progList = chan.getSiblings();
                            for(int m = 0; m < progList.size() && dvrRecords.items.size() > 0; m++)
                                {
                                Program prog = (Program)progList.elementAt(m);
                                for(int n = 0; n < dvrRecords.items.size(); n++)
                                    {
                                    DeviceSettings recording = (DeviceSettings)dvrRecords.items.elementAt(n);
                                    // First check for the channel
                                    boolean remove = false;
                                    // A recording matches when its maxRetries equals the channel
                                    // number and its message equals tmsId, date and air time
                                    // joined by underscores; only the first such recording is
                                    // attached to a program.
                                    if(recording.maxRetries == chan.getChannelNumber())
                                        {
                                        // check for same program.
                                        if(recording.message.equals(prog.getTmsId() + "_" + prog.getDate() + "_" + prog.getAirTime()))
                                            {
                                            prog.setAiring(recording);
                                            // For time requests the recording stays in the list,
                                            // so the same recording can mark the program in every
                                            // slot response that contains it.
                                            if(request.type != 4)
                                                {
                                                // for all other queries we merge DVR list with first result only
                                                dvrRecords.items.removeElementAt(n);
                                                }
                                            remove = true;
                                            break;
                                            }
                                        }
                                    if(remove)
                                        {
                                        break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                Logger.error("Lets call the UI for the response as it is waiting");
                if(listener != null)
                    {
                    // The listener gets the type of the response's own request, which for a
                    // channel or query response differs from a current time request.
                    listener.onResponse(curr.request.type, curr);
                    }
                }
            // With cache false each response is consumed: time responses inside or after the
            // window (ret 0 or positive) that list at least one channel move to cachedResponses,
            // and all others are dropped.
            if(!cache)
                {
                if(curr.request.type == 4)
                    {
                    if(ret >= 0)
                        {
                        if(channelList.size() > 0)
                            {
                            Logger.warning("Response came for time = " + DateUtils.formatDateTime((Calendar)curr.request.argument) + " ADDED IN RESPONSE QUEUE!!!");
                            cachedResponses.addElement(curr);
                            }
                        else
                            {
                            Logger.error("Response not added in Queue as it is empty");
                            }
                        }
                    else
                        {
                        Logger.error("Outeside cache limit with time = " + DateUtils.formatDateTime((Calendar)curr.request.argument) + " NOT ADDING IN RESPONSE QUEUE!!!");
                        }
                    }
                // Removing and stepping back empties the list without skipping elements.
                responses.removeElementAt(i);
                i--;
                }
            }
        }

    /**
     * Fetches the DVR recording list and merges it with the EPG results.
     */
    private final class DvrFetchThread extends Thread
        {
        @Override
        public final void run()
            {
            // The fetch runs outside the engine lock and its failures are only logged here; the
            // outcome is judged afterwards from ssr.response.
            ServiceRequestFactory ssr = new ServiceRequestFactory(3);
            try
                {
                ((RecordingsRequest)ssr.envelope.request).mode = 2;
                ((RecordingsRequest)ssr.envelope.request).userId = "";
                ((RecordingsRequest)ssr.envelope.request).recordingProfile = 0;
                try
                    {
                    // A null or empty host is treated as a failed fetch rather than building a URL
                    // with no host.
                    if(host == null || host.equalsIgnoreCase(""))
                        {
                        throw new IOException("IP is null");
                        }
                    ssr.response = ssr.envelope.request.fetch("http://" + host + ":49177");
                    Logger.info("Response for completed recording list request received");
                    }
                catch (IOException ioe)
                    {
                    Logger.info("IOException occured");
                    Logger.logException(ioe);
                    }
                catch (ParserConfigurationException pce)
                    {
                    Logger.info("ParserConfigurationException occured");
                    Logger.logException(pce);
                    }
                catch (SAXException se)
                    {
                    Logger.info("SAXException occured");
                    Logger.logException(se);
                    }
                catch(Exception e)
                    {
                    Logger.info("Exception occured");
                    Logger.logException(e);
                    }
                // Everything after the fetch holds the engine lock, so filtering, merging and the
                // state bits do not interleave with the request methods and setSettings, which
                // take the same lock.
                synchronized(engine.getLock())
                    {
                    // If bit 8 is already set, by disable or an earlier failure, this result is
                    // discarded and nothing is merged.
                    if((state & 8) == 0)
                        {
                        if(ssr.response != null)
                            {
                            if(ssr.response.statusCode == 0)
                                {
                                // Only status 0 counts as success; any other status, or no
                                // response at all, sets bit 8 so mergeResponses skips DVR tagging
                                // and onResponse can merge at once.
                                state |= 1;
                                dvrRecords = ((SearchResponseParser)ssr.response).results;
                                }
                            else
                                {
                                state |= 8;
                                Logger.error("Failed to get the response with status = " + ssr.response.statusCode);
                                }
                            }
                        else
                            {
                            state |= 8;
                            Logger.error("Failed to get as response is null VERY unlikely");
                            }
                        // Filtering below edits dvrRecords in place, so mergeResponses sees a list
                        // already narrowed to this device and request.
                        if(dvrRecords != null && dvrRecords.items != null)
                            {
                            // remove all the pending records belonging to other IPs
                            for(int i = 0; i < dvrRecords.items.size(); i++)
                                {
                                // Records whose timeoutSeconds differs from the current settings'
                                // videoInput are dropped.
                                if(((DeviceSettings)dvrRecords.items.elementAt(i)).timeoutSeconds != engine.getSettings().videoInput)
                                    {
                                    Logger.error("Lets remove the record as it belongs to some other I/P");
                                    dvrRecords.items.removeElementAt(i);
                                    i--;
                                    }
                                }
                            // Query requests keep every recording that survived the device filter.
                            if(request.type != 4)
                                {
                                // keep only the recordings of the requested channel
                                if(request.type == 1)
                                    {
                                    Logger.error("Number of records before DVR filter for events = " + dvrRecords.items.size());
                                    for(int i = 0; i < dvrRecords.items.size(); i++)
                                        {
                                        if(((DeviceSettings)dvrRecords.items.elementAt(i)).maxRetries != ((Channel)request.argument).getChannelNumber())
                                            {
                                            dvrRecords.items.removeElementAt(i);
                                            i--;
                                            continue;   
                                            }
                                        }
                                    }
                                }
                            else
                                {
                                // keep only the recordings overlapping the requested half hour
                                Logger.error("UI request time = " + DateUtils.formatDateTime((Calendar)request.argument));
                                // The slot is [s, s+1800) seconds; with s = 1000, a record
                                // starting at 2800 is removed because e <= lastSeen, one starting
                                // at 0 with endTime 1000 is removed because it ends at s, and one
                                // starting at 900 with endTime 200 is kept.
                                long s = DateUtils.toUtcSeconds((Calendar)request.argument);
                                long e = s + (60*30);
                                for(int i = 0; i < dvrRecords.items.size(); i++)
                                    {
                                    DeviceSettings item = (DeviceSettings)dvrRecords.items.elementAt(i);
                                    Logger.error("UI Start time = " + s + " UI end time = " + e + " Prog start time = " + item.lastSeen + " duration = " + item.endTime);
                                    // A record is removed when its airing does not overlap the slot.
                                    if(e <= item.lastSeen || s >= (item.lastSeen + item.endTime))
                                        {
                                        Logger.error("Lets remove the DVR resord as not required for merging");
                                        dvrRecords.items.removeElementAt(i);
                                        i--;
                                        }
                                    }
                                // Now merge these results with cache responses
                                mergeResponses(cachedResponses, true);
                                }
                            }
                        else if(request.type == 4)
                            {
                            // Even without recordings, a time request re-delivers its cached slots
                            // so cached data reaches the listener.
                            mergeResponses(cachedResponses, true);
                            }
                        // Pairs with onResponse: bit 2 means the EPG answer is already queued and
                        // this thread merges it, otherwise onResponse will see bit 1 or 8 and
                        // merge it itself.
                        if((state & 2) != 0)
                            {
                            // DVR Thread is responsible for merging the result and calling the UI
                            Logger.error("DVR thread calling merge on the EPG QUEUE not final");
                            mergeResponses(pendingResponses, false);
                            }
                        else
                            {
                            Logger.info("Its EPG.Thread() responsibility to merge the result and call the UI");
                            }
                        }
                    }
                }
            catch (Exception e)
                {
                // Any exception while filtering or merging is logged and ends the thread without
                // notifying the listener.
                Logger.logException(e);
                }
            Logger.info("DVR thread exitting");
            }
        }
    }

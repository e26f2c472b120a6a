package com.evnetia.epg;

import app.log.Logger;

import com.evnetia.epg.cache.Channel;
import com.evnetia.epg.cache.Headend;
import com.evnetia.epg.cache.Program;
import com.evnetia.epg.query.EpgClient;
import com.evnetia.epg.query.QueryOperation;
import com.evnetia.epg.query.parse.ResponseParser;
import com.evnetia.epg.query.parse.impl.ChannelListParser;
import com.evnetia.epg.query.parse.impl.DeviceListParser;
import com.evnetia.epg.query.parse.impl.EventGroupParser;
import com.evnetia.epg.query.parse.impl.HeadendListParser;
import com.evnetia.epg.query.parse.impl.ProgramDetailParser;
import com.evnetia.epg.query.parse.impl.ProgramListParser;
import com.evnetia.epg.query.parse.impl.ProviderListParser;
import com.evnetia.epg.query.parse.impl.TierListParser;
import com.evnetia.epg.query.parse.impl.ZipStatusParser;
import com.evnetia.epg.query.transport.ResponseFetcher;
import com.evnetia.epg.util.DateUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Runs the guide's queries one at a time on a worker thread: each request goes to the listings
 * server of the settings, is parsed by the parser for its type and is answered to its listener,
 * under the lock.
 * Types: 0 channels, 1 programmes of a channel, 2 programme detail, 3 current time, 4 channels at
 * a time, 5 keyword search, 6 headends, 7 device types, 8 tiers, 9 provider types, 10 zip check,
 * 11 providers.
 */
public final class EpgEngine implements Runnable
    {
    private final Object lock = new Object();
    private final Vector queue = new Vector();
    private EpgClient settings = null;
    private Job current = null;
    private boolean running = true;
    private int count = 0;

    private static final class Job
        {
        protected EpgRequest request;
        protected EpgListener listener;
        protected EpgClient client;
        protected ResponseParser parser;
        protected QueryOperation operation;
        }

    private EpgEngine(EpgClient client)
        {
        settings = client;
        }

    public static EpgEngine create(EpgClient client)
        {
        EpgEngine engine = new EpgEngine(client);
        Thread worker = new Thread(engine, "EpgEngine");
        worker.setDaemon(true);
        worker.start();
        return engine;
        }

    public final Object getLock()
        {
        return lock;
        }

    public final void setSettings(EpgClient client)
        {
        synchronized(lock)
            {
            settings = client;
            }
        }

    public final EpgClient getSettings()
        {
        return settings;
        }

    public final void getChannels(EpgListener listener)
        {
        queue(listener, null, 0, new ChannelListParser(listener), settings.getSourcesMethod(), lineup(new Hashtable()));
        }

    public final void requestChannelEpg(EpgListener listener, Channel channel)
        {
        Hashtable criteria = lineup(new Hashtable());
        put(criteria, "prgSvcId", channel.getPrgSvcId());
        put(criteria, "sourceId", channel.getSourceId());
        queue(listener, channel, 1, new ProgramListParser(listener, channel), "selectPrograms", criteria);
        }

    public final void requestEventDetail(EpgListener listener, Program program)
        {
        Hashtable criteria = new Hashtable();
        put(criteria, "TMSId", program.getTmsId());
        queue(listener, program, 2, new ProgramDetailParser(listener, program), "selectProgramDetail", criteria);
        }

    public final void requestCurrentTime(EpgListener listener)
        {
        queue(listener, null, 3, null, null, null);
        }

    public final void requestEpgAtTimes(EpgListener listener, Vector times)
        {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        utc.setTimeZone(TimeZone.getTimeZone("GMT"));
        for(int i = 0; i < times.size(); i++)
            {
            Calendar time = (Calendar)times.elementAt(i);
            Hashtable criteria = lineup(new Hashtable());
            put(criteria, "datetime", utc.format(time.getTime()));
            queue(listener, time, 4, new EventGroupParser(listener, false), settings.getDatetimeSearchMethod(), criteria);
            }
        }

    public final void forwardQuery(EpgListener listener, String query, int limit)
        {
        Hashtable criteria = lineup(new Hashtable());
        put(criteria, "keyword", query);
        put(criteria, "limit", String.valueOf(limit));
        queue(listener, query, 5, new EventGroupParser(listener, true), settings.getKeywordSearchMethod(), criteria);
        }

    public final void requestHeadends(EpgListener listener, int type, String zip)
        {
        Hashtable criteria = new Hashtable();
        put(criteria, "providerType", String.valueOf(type));
        put(criteria, "zip", zip);
        queue(listener, zip, 6, new HeadendListParser(listener, type), "selectHeadends", criteria);
        }

    public final void requestDevices(EpgListener listener, Headend headend)
        {
        Hashtable criteria = new Hashtable();
        put(criteria, "headendId", headend.getHeadendId());
        queue(listener, headend, 7, new DeviceListParser(listener, headend), EpgClient.getDevicesMethod(headend.getSourceType()), criteria);
        }

    public final void requestTiers(EpgListener listener)
        {
        queue(listener, null, 8, new TierListParser(listener), "selectTiers", new Hashtable());
        }

    public final void requestProviderTypes(EpgListener listener)
        {
        queue(listener, null, 9, new ProviderListParser(listener, 9), "selectProviderTypes", new Hashtable());
        }

    public final void validateZip(EpgListener listener, String provider, String zip)
        {
        Hashtable criteria = new Hashtable();
        put(criteria, "provider", provider);
        put(criteria, "zip", zip);
        queue(listener, zip, 10, new ZipStatusParser(listener), "validateZip", criteria);
        }

    public final void requestProviders(EpgListener listener)
        {
        Hashtable criteria = new Hashtable();
        put(criteria, "zip", settings.zipCode);
        queue(listener, null, 11, new ProviderListParser(listener, 11), EpgClient.getProvidersMethod(settings.sourceType), criteria);
        }

    public final void unregisterListener(EpgListener listener)
        {
        cancel(listener);
        }

    public final void releaseListener()
        {
        cancel(null);
        }

    public final void pause()
        {
        cancel(null);
        }

    public final void disable()
        {
        cancel(null);
        }

    public final void shutdown()
        {
        synchronized(lock)
            {
            cancel(null);
            running = false;
            lock.notifyAll();
            }
        }

    /**
     * Marks the queued and running requests of the listener (all when null) done, so that no
     * answer reaches it.
     */
    private void cancel(EpgListener listener)
        {
        synchronized(lock)
            {
            for(int i = 0; i < queue.size(); i++)
                {
                Job job = (Job)queue.elementAt(i);
                if(listener == null || job.listener == listener)
                    {
                    job.request.done = true;
                    queue.removeElementAt(i);
                    i--;
                    }
                }
            if(current != null && (listener == null || current.listener == listener))
                {
                current.request.done = true;
                }
            }
        }

    private Hashtable lineup(Hashtable criteria)
        {
        put(criteria, "headendId", settings.headendId);
        put(criteria, "tiers", settings.tierList);
        put(criteria, "deviceType", settings.deviceType);
        return criteria;
        }

    private static void put(Hashtable criteria, String key, String value)
        {
        criteria.put(key, value != null ? value : "");
        }

    private void queue(EpgListener listener, Object argument, int type, ResponseParser parser, String operation, Hashtable criteria)
        {
        Job job = new Job();
        job.request = new EpgRequest(argument, type);
        job.listener = listener;
        job.parser = parser;
        job.operation = operation != null ? new QueryOperation(operation, criteria) : null;
        synchronized(lock)
            {
            job.client = settings;
            queue.addElement(job);
            lock.notifyAll();
            }
        }

    @Override
    public final void run()
        {
        while(true)
            {
            Job job = null;
            synchronized(lock)
                {
                while(running && queue.isEmpty())
                    {
                    try
                        {
                        lock.wait();
                        }
                    catch (InterruptedException ie)
                        {
                        return;
                        }
                    }
                if(!running)
                    {
                    return;
                    }
                job = (Job)queue.elementAt(0);
                queue.removeElementAt(0);
                current = job;
                }
            Object payload = null;
            boolean failed = false;
            ResponseFetcher fetcher = new ResponseFetcher(++count);
            try
                {
                if(job.request.type == 3)
                    {
                    payload = DateUtils.parseDateTime(read(fetcher.openUrl(job.client.getCurrentTimeUrl())).trim());
                    }
                else
                    {
                    payload = job.parser.parse(fetcher.open(job.client.getQueryUrl(), job.operation));
                    }
                }
            catch (Exception e)
                {
                Logger.logException(e);
                payload = e;
                failed = true;
                }
            try
                {
                fetcher.close();
                }
            catch (Exception e)
                {
                Logger.logException(e);
                }
            synchronized(lock)
                {
                current = null;
                if(!job.request.done)
                    {
                    job.request.done = true;
                    EpgResponse response = new EpgResponse(payload, job.request);
                    try
                        {
                        if(failed)
                            {
                            job.listener.onError(job.request.type, response);
                            }
                        else
                            {
                            job.listener.onResponse(job.request.type, response);
                            }
                        }
                    catch (Exception e)
                        {
                        Logger.logException(e);
                        }
                    }
                }
            }
        }

    private static String read(InputStream in) throws Exception
        {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for(int n; (n = in.read(buffer)) > 0; )
            {
            out.write(buffer, 0, n);
            }
        return out.toString("UTF-8");
        }
    }

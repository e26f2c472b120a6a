package com.evnetia.epg.cache;

import java.util.Vector;

/**
 * Process-wide singleton holding the channel and program lists.
 */
public final class ListingsCache {
    private static ListingsCache INSTANCE = new ListingsCache();
    
    /**
     * Callers get the live Vectors, and the setters replace them, so anyone holding an old
     * reference keeps the old list.
     */
    protected Vector channels = null;
    protected Vector programs = null;
    
    private ListingsCache() {
        channels = new Vector();
        programs = new Vector();
    }
    
    /**
     * Get Singleton Instance of this cache
     *  
     * @return ListingsCache
     */
    public static ListingsCache getInstance() {
        return INSTANCE;
    }
    
    /**
     * @return the channels
     */
    public final Vector getChannels() {
        return channels;
    }
    /**
     * @param c the channels to set
     */
    public final void setChannels(Vector c) {
        channels = c;
    }
    /**
     * @return the programs
     */
    public final Vector getPrograms() {
        return programs;
    }
    /**
     * @param p the programs to set
     */
    public final void setPrograms(Vector p) {
        programs = p;
    }
}

package app.protocol.client;

import app.net.records.ServerEntry;

/**
 * Determines whether a server entry satisfies some criterion
 */
public interface EntryMatcher {
    /**
     * Returns true if a {@link ServerEntry} matches the desired criterion
     * 
     * @param e the entry in question
     * @param filter some representation of the criterion
     * @return whether the entry satisfies the criterion
     */
    boolean matches(ServerEntry e, Object filter);
}

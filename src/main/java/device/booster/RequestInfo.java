/*
 * Data holder for a request's label, summary, items and tags, with counters; the constructor
 * zeroes counters and flags and leaves label, summary, items and tags null.
 */
package device.booster;

import app.netaddr.PeerRecord;

public final class RequestInfo
{

    public String label;
    public String summary;
    public PeerRecord items[];
    public int index;
    public int offset;
    public String tags[];
    public int size;
    public boolean enabled;
    public boolean visible;

    public RequestInfo()
    {
        index = 0;
        offset = 0;
        tags = null;
        size = 0;
        enabled = false;
        visible = false;
    }
}

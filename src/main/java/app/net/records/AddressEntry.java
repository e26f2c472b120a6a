package app.net.records;

import app.netaddr.IpAddress;

/**
 * Defaults to the all-zero address with an empty label.
 */
public final class AddressEntry {
    public IpAddress address = new IpAddress("0.0.0.0");
    public String label = "";
}

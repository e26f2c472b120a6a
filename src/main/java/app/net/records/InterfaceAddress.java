/*
 * Lists local interface addresses as numeric IPv4 values, each with a netmask and broadcast worked
 * out from its address class. Only listAddresses creates instances, and the other fields stay at
 * their defaults.
 */
package app.net.records;

import app.netaddr.DotSplitter;
import app.log.NetworkUtils;

import java.util.Vector;

public final class InterfaceAddress {
    public long address;
    public int ifIndex;
    public String ifName;
    public long netmask;
    public long broadcast;
    public String description;
    public int metric;

    private InterfaceAddress(String addr) {
        String octets[] = DotSplitter.splitDots(addr);
        long a = Integer.parseInt(octets[0]);
        a *= 256 * 256 * 256;
        long b = Integer.parseInt(octets[1]);
        b *= 256 * 256;
        long c = Integer.parseInt(octets[2]);
        c *= 256;
        long d = Integer.parseInt(octets[3]);

        address = a + b + c + d;
        ifIndex = 0;

        if (isClassA(address))
            netmask = 0xFF000000L;
        else if (isClassB(address))
            netmask = 0xFFFF0000L;
        else if (isClassC(address))
            netmask = 0xFFFFFF00L;
        else
            netmask = 0xFFFFFFFFL;

        broadcast = address & netmask | 0xFFFFFFFFL ^ netmask;

        metric = 0;
    }

    public static boolean isClassA(long address) {
        return ((0x80000000L & address) == 0L);
    }

    public static boolean isClassB(long address) {
        return ((0xC0000000L & address) == 0x80000000L);
    }

    public static boolean isClassC(long address) {
        return ((0xE0000000L & address) == 0xC0000000L);
    }

    public static InterfaceAddress[] listAddresses(boolean everything) {
        Vector<String> addresses = NetworkUtils.getLocalAddresses(everything);

        // A null or empty list from NetworkUtils yields null, not an empty array.
        if (addresses != null && addresses.size() > 0) {
            InterfaceAddress ifaces[] = new InterfaceAddress[addresses.size()];

            for (int i = 0; i < addresses.size(); i++)
                ifaces[i] = new InterfaceAddress(addresses.elementAt(i));

            return ifaces;
        } else {
            return null;
        }
    }

    @Override
    public final String toString() {
        return "Address :: " + address + " IfIndex = " + ifIndex + " ifname = " + ifName + " netmask = " + netmask + " broadcast = " + broadcast
                + " description = " + description;
    }
}

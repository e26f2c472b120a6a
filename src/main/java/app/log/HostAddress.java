/*
 * Resolves a host name through InetAddress.getByName and exposes the resulting address as text.
 * lookup is the only code that sets the address.
 */
package app.log;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Wraps a resolved IP address.
 */
public final class HostAddress 
{
    /**
     * Looks up a name with DNS and returns an object that embodies
     * the IP address.
     * @param hostname the name to look up
     * @return a HostAddress object
     * @throws UnknownHostException if the name cannot be resolved
     */
    public static HostAddress lookup(String hostname) throws UnknownHostException
    {
        HostAddress result = new HostAddress();
        result.address = InetAddress.getByName(hostname);
        return result;
    }
    
    
    /**
     * Gets the string representation of the address.
     * @return  the IP address string in textual presentation
     */
    public final String getAddressString()
    {
        return address.getHostAddress();
    }


    /**
     * Package-visible; set by lookup and null until then.
     */
    java.net.InetAddress address = null;
}

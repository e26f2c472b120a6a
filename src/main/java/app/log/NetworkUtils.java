/*
 * Finds the device's own IPv4 addresses on Android and compares them with other addresses.
 * collectLocalAddresses does the core work: it reads the active network, records in the static
 * onLocalNetwork flag whether that network is Wi-Fi, WiMAX or Ethernet, and returns either the
 * Wi-Fi address or the non-loopback, non-link-local IPv4 addresses of non-USB interfaces.
 * isSameSubnet and isOnServerNetwork build on it, the latter picking a context from whichever app
 * component holds one. isPrivateAddress and getWifiAddressAndMac stand alone.
 */
package app.log;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.calvabex.scheduler.AutoSideloaderService;
import com.calvabex.scheduler.MyRecordingsActivity;
import com.evnetia.android.havaplayer.video.VideoConnectionController;
import com.evnetia.epg.android.view.EPG;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Vector;

public final class NetworkUtils
{
    /**
     * Rewritten on every address collection and kept until the next one; starts as true.
     */
    public static boolean onLocalNetwork = true;

    /**
     * Collects the IPv4 addresses of the device. On Wi-Fi the Wi-Fi address is used,
     * otherwise the addresses of the network interfaces (except USB ones) are listed.
     * @param context the activity or app context
     * @param detectUSBbridge when true, interfaces are only scanned on an Ethernet connection
     * @return a vector containing the network addresses
     */
    private static Vector<String> collectLocalAddresses(Context context, boolean detectUSBbridge)
    {
        // Empty when no address is found, never null.
        Vector<String> result = new Vector<String>();

        // Check the active network
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info;
        // A missing service or no active network leaves info null, which counts as being off the
        // local network.
        info = cm != null ? cm.getActiveNetworkInfo() : null;

        if (info != null)
        {
            Logger.debug("Network type = " + info.getType() + " Name = " + info.getTypeName() + " " + info.getSubtypeName() + " " + info.getDetailedState());
            if(info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_WIMAX || info.getType() == ConnectivityManager.TYPE_ETHERNET)
                onLocalNetwork = true;
            else
                onLocalNetwork = false;
        }
        else
            onLocalNetwork = false;

        String interfaceName = null;
        // On Wi-Fi only the Wi-Fi address is reported, never interface addresses.
        if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI)
        {
            WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifi.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();

            // Zero means no address has been assigned, and the result stays empty.
            if (ipAddress != 0)
            {
                int value = ipAddress;
                interfaceName = Integer.toString(((value >> 0) & 0xff)) + '.' +
                                Integer.toString(((value >> 8) & 0xff)) + '.' +
                                Integer.toString(((value >> 16) & 0xff)) + '.' +
                                Integer.toString(((value >> 24) & 0xff));
                result.add(interfaceName);
            }
        }
        else if(!detectUSBbridge || (info != null && (info.getType() == ConnectivityManager.TYPE_ETHERNET)))
        {
            try
            {
                Enumeration<NetworkInterface> niEnum = NetworkInterface.getNetworkInterfaces();
                while (niEnum.hasMoreElements())
                {
                    NetworkInterface ni = niEnum.nextElement();
                    // Interfaces whose names start with usb are skipped entirely.
                    if(ni.getName().startsWith("usb"))
                        continue;

                    Enumeration<InetAddress> addressEnum = ni.getInetAddresses();
                    while (addressEnum.hasMoreElements())
                    {
                        InetAddress address = addressEnum.nextElement();
                        if (!(address instanceof Inet6Address))
                        {
                            // Only IPv4 addresses remain here, minus loopback and link-local ones.
                            if (!address.isLoopbackAddress() && !(address.isLinkLocalAddress()))
                                result.add(address.getHostAddress().toString());
                        }
                    }
                }
            }
            catch (SocketException exception)
            {
                // A failure while listing interfaces returns whatever was collected so far.
                Logger.logException(exception);
            }
        }

        return result;
    }

    /**
     * Tests the raw bytes: IPv6 addresses whose first byte is 0xfc to 0xff, and IPv4 addresses in
     * 10/8, 172.16/12 or 192.168/16.
     */
    public static boolean isPrivateAddress(InetAddress address)
    {
        boolean isprivate = false;

        byte[] octets= address.getAddress();
        if(address instanceof Inet6Address)
        {
            // Masking off the two low bits maps 0xfc, 0xfd, 0xfe and 0xff all to 0xfc.
            if((byte)(octets[0] & ~3) == (byte)(0xfc))
                isprivate = true;
        }
        else
        {
            // Java bytes are signed, so 172 and 192 must be cast to match; 172 is stored as -84.
            // The second octet for 172.16/12 lies in 16..31, which is positive and compares
            // directly.
            if(octets[0] == 10 || // 10/8
                    (octets[0] == (byte)172 && octets[1] >= 16 && octets[1] <= 31) || // 172.16/12
                    (octets[0] == (byte)0xc0 && octets[1] == (byte)0xa8)) // 192.168/16
                isprivate = true;
        }

        Logger.warning("isPrivate = " + isprivate);
        return isprivate;
    }


    /**
     * Checks if given IP belongs to same subnet as that of the first of the local addresses
     * @param ipaddress IP Address String
     * @param ctx The context to use
     * @return true or false
     */
    public static boolean isSameSubnet(String ipaddress, Context ctx)
    {
        String mgmtaddr = null;
        // Passing false lets interfaces be scanned on any non-Wi-Fi network; only the first
        // address found is compared.
        Vector<String> interfaces = collectLocalAddresses(ctx, false);
        if(interfaces != null && interfaces.size() > 0)
            mgmtaddr = interfaces.elementAt(0);
        boolean istrue = false;

        // No local address or a null argument gives false.
        if(mgmtaddr != null && ipaddress != null)
        {
            String str1 = ipaddress.substring(0, ipaddress.lastIndexOf("."));
            String str2 = mgmtaddr.substring(0, mgmtaddr.lastIndexOf("."));
            istrue = str2.equals(str1);
        }

        return istrue;
    }
    
    /**
     * This function attempts to collect local addresses into a vector.
     * @return a vector that contains the addresses
     */
    public static Vector<String> getLocalAddresses(boolean detectUSBbridge)
    {
        // Uses the context held by VideoConnectionController.
        return collectLocalAddresses(VideoConnectionController.getInstance().getAppContext(), detectUSBbridge);
    }

    public static boolean isOnServerNetwork(String address)
    {
        Context ctx;
        // Takes the first context that is set, in this order, and falls back to the controller's
        // context.
        if(EPG.appContext != null)
            ctx = EPG.appContext;
        else if(MyRecordingsActivity.appContext != null)
            ctx = MyRecordingsActivity.appContext;
        else if(AutoSideloaderService.appContext != null)
            ctx = AutoSideloaderService.appContext;
        else
            ctx = VideoConnectionController.getInstance().getAppContext();

        boolean onSameNetwork = isSameSubnet(address, ctx);
        return onSameNetwork;
    }

    public static String[] getWifiAddressAndMac(Context context)
    {
        // Index 0 is the dotted IPv4 address and stays null when Wi-Fi has none; index 1 is the
        // MAC reported by WifiInfo.
        String addresses[] = new String[2];
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifi.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();

        if(ipAddress != 0)
        {
            // Same byte order as in collectLocalAddresses: lowest byte first.
            int value = ipAddress;
            addresses[0] = Integer.toString(((value >> 0) & 0xff)) + '.' +
                Integer.toString(((value >> 8) & 0xff)) + '.' +
                Integer.toString(((value >> 16) & 0xff)) + '.' +
                Integer.toString(((value >> 24) & 0xff));
        }
        addresses[1] = wifiInfo.getMacAddress();
        return addresses;
    }
}

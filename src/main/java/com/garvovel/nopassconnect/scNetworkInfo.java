/*
 * Takes a one-time snapshot of the device's network state. It records the first usable IPv4 and
 * IPv6 addresses from the system interfaces, whether an active network on a Wi-Fi, cellular,
 * Ethernet or Bluetooth transport exists, and the raw Wi-Fi address. The constructor fills every
 * field through getConnectionIPs, and the getters only return those stored values, so the data
 * changes only when getConnectionIPs is called again. ScRegisterActivity builds one per Register
 * click and reads only the Internet flag.
 */
package com.garvovel.nopassconnect;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;

/**
 * Networks related informations.
 */

public class scNetworkInfo {

    private boolean isInetConnected = false;
    private boolean isWifiConnected = false;
    private String Ipv4 = null;
    private String Ipv6 = null;
    /**
     * Raw integer address reported by WifiInfo, stored without conversion to dotted form;
     * isWifiConnected is derived from it.
     */
    private int Wifinip;

    scNetworkInfo(Activity activity) {
        getConnectionIPs(activity);
    }

    public boolean getConnectionIPs(Activity activity) {
        // Addresses are gathered before the connectivity check; after this call each is an empty
        // string, not null, when no matching interface address exists.
        this.Ipv4 = getIPAddress(true);
        this.Ipv6 = getIPAddress(false);
        this.isInetConnected = isNetworkAvailable(activity);
        this.Wifinip = getWifiIPAddress(activity);
        // WifiInfo reports 0 when Wi-Fi has no address, which counts here as not connected; any
        // other value, negative too once the packed last octet is 128 or more, is an address.
        this.isWifiConnected = Wifinip != 0;
        return this.isInetConnected;
    }


    /**
     * Get IP address from first non-localhost interface
     *
     * @param useIPv4 true=return ipv4, false=return ipv6
     * @return address or empty string
     */
    private static String getIPAddress(boolean useIPv4) {
        try {
            // Interfaces are scanned in the order the system lists them and the first match wins,
            // so with several active interfaces the result depends on that order.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                // exclude down interface
                if (!intf.isUp()) continue;

                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    // Loopback and link-local addresses are skipped, so an interface holding only
                    // fe80 addresses yields nothing for IPv6.
                    if (!addr.isLoopbackAddress() && !addr.isLinkLocalAddress()) {
                        String sAddr = addr.getHostAddress();
                        // IPv4 versus IPv6 is decided from the text form alone: any colon marks
                        // IPv6.
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                // For example 2001:DB8::1%wlan0 becomes 2001:db8::1 once the zone
                                // is cut and the text lowercased.
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                return delim < 0 ? sAddr.toLowerCase() : sAddr.substring(0, delim).toLowerCase();
                            }
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            // A failure to enumerate interfaces is only printed; the method then returns the empty
            // string as if nothing matched.
            ex.printStackTrace();
        }
        return "";
    }

    private int getWifiIPAddress(Activity activity) {
        WifiManager wm = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm.getConnectionInfo().getIpAddress();
    }

    private boolean isNetworkAvailable(Activity activity) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        //Network type can be TRANSPORT_CELLULAR, TRANSPORT_WIFI, TRANSPORT_BLUETOOTH, TRANSPORT_ETHERNET and TRANSPORT_VPN
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connectivityManager.getActiveNetwork();
            if (network == null)
                return false;
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            if (networkCapabilities != null &&
                    (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                            || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                            || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)))
                return true;
        }
        else {
            // Older versions use the connected state of the active network's NetworkInfo, with no
            // transport filter.
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        }
        return false;
    }

    public boolean getIsInetConnected() {
        return this.isInetConnected;
    }

    public boolean getIsWifiConnected() {
        return this.isWifiConnected;
    }

    public String getIpv4() {
        return this.Ipv4;
    }

    public String getIpv6() {
        return this.Ipv6;
    }

    public int getWifinip() {
        return this.Wifinip;
    }
}

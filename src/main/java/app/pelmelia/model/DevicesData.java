/*
 * Finds a hardware address by scanning the network interfaces, trying wlan0 first, and formats it
 * as uppercase hex bytes joined by colons.
 */
package app.pelmelia.model;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;

public class DevicesData {
    /** wlan0's hardware address as "AA:BB:..", else another non-loopback one, else null. */
    public static String getMacAddress() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            // Sorting on !equals puts wlan0 first, since false orders before true; the list sort
            // is stable, so the rest keep their order.
            all.sort((a, b) -> Boolean.compare(!a.getName().equals("wlan0"), !b.getName().equals("wlan0")));
            for (NetworkInterface ni : all) {
                byte[] mac = ni.getHardwareAddress();
                if (ni.isLoopback() || mac == null || mac.length == 0) continue;
                StringBuilder text = new StringBuilder();
                for (byte b : mac) {
                    if (text.length() > 0) text.append(':');
                    // Each byte becomes two hex digits; a negative byte such as -1 gives FF.
                    text.append(String.format("%02X", b));
                }
                return text.toString();
            }
        } catch (SocketException e) {
            // no interfaces to read
        }
        // Reached when no interface qualifies or the interfaces can't be listed.
        return null;
    }
}

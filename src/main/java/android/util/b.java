package android.util;

import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Turns the platform's NetworkInfo into the engine's network state {@link a}.
 */
public final class b {
    private b() {
    }

    /**
     * No active network gives the state {@link a#a}; otherwise the type, the first non-loopback
     * IPv4 address of this device and the connected flag.
     */
    public static a a(NetworkInfo info) {
        if (info == null) {
            return a.a;
        }
        return new a(info.getType(), localAddress(), info.isConnected());
    }

    private static InetAddress localAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address;
                    }
                }
            }
        } catch (Exception e) {
            Log.w("NetworkState", "no local address: " + e.getMessage());
        }
        return null;
    }
}

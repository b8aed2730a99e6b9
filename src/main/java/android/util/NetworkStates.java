package android.util;

import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Turns the platform's NetworkInfo into the engine's network state {@link NetworkState}.
 */
public final class NetworkStates {
    private NetworkStates() {
    }

    /**
     * No active network gives the state {@link NetworkState#NONE}; otherwise the type, the first
     * non-loopback IPv4 address of this device and the connected flag.
     */
    public static NetworkState fromNetworkInfo(NetworkInfo info) {
        // A null NetworkInfo means there is no active network.
        if (info == null) {
            return NetworkState.NONE;
        }
        // The address is taken from the device's interfaces, not from info, so it may belong to a
        // different interface than the active network.
        return new NetworkState(info.getType(), localAddress(), info.isConnected());
    }

    private static InetAddress localAddress() {
        // Any exception while listing interfaces is logged and gives a null address, so the state
        // is still built.
        try {
            // Returns the first match in interface order. A device with only IPv6 or loopback
            // addresses gets null.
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

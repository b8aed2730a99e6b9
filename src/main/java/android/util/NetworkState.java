package android.util;

import java.net.InetAddress;

/**
 * A network state as the call engine sees it: the network type (-1 for none), the local address
 * and whether the network is connected. {@link #NONE} is the state with no network.
 */
public class NetworkState {
    /**
     * Shared state for no network. The constructor can build an equal state, so compare with
     * equals rather than by reference.
     */
    public static final NetworkState NONE = new NetworkState(-1, null, false);

    public final int type;
    public final InetAddress localAddress;
    public final boolean connected;

    public NetworkState(int type, InetAddress localAddress, boolean connected) {
        this.type = type;
        this.localAddress = localAddress;
        this.connected = connected;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NetworkState)) {
            return false;
        }
        NetworkState other = (NetworkState) o;
        // States are equal when type, connected flag and address all match. A null address equals
        // only a null address.
        return type == other.type && connected == other.connected
                && (localAddress == null ? other.localAddress == null : localAddress.equals(other.localAddress));
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, so equal states hash alike.
        return type * 31 + (connected ? 1 : 0) + (localAddress == null ? 0 : localAddress.hashCode());
    }

    @Override
    public String toString() {
        return "NetworkState{type=" + type + ", local=" + localAddress + ", connected=" + connected + "}";
    }
}

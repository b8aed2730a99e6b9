package android.util;

import java.net.InetAddress;

/**
 * A network state as the call engine sees it: the network type (b_3, -1 for none), the local
 * address (c) and whether the network is connected (d). {@link #a} is the state with no network.
 */
public class a {
    public static final a a = new a(-1, null, false);

    public final int b_3;
    public final InetAddress c;
    public final boolean d;

    public a(int type, InetAddress localAddress, boolean connected) {
        this.b_3 = type;
        this.c = localAddress;
        this.d = connected;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof a)) {
            return false;
        }
        a other = (a) o;
        return b_3 == other.b_3 && d == other.d && (c == null ? other.c == null : c.equals(other.c));
    }

    @Override
    public int hashCode() {
        return b_3 * 31 + (d ? 1 : 0) + (c == null ? 0 : c.hashCode());
    }

    @Override
    public String toString() {
        return "NetworkState{type=" + b_3 + ", local=" + c + ", connected=" + d + "}";
    }
}

/*
 * Adds host-to-IP mappings to the runtime's internal InetAddress lookup cache through reflection,
 * so later name lookups for those hosts get the given addresses. The constructor finds the cache
 * object and its put method once, choosing the class by API level and the method by signature.
 * flushCache and put then build one IPv4 address per host and write it through whichever put
 * variant was found. If any of this reflection fails, both method fields stay null and writes to
 * the runtime cache do nothing.
 */
package com.garvira.comm.utils;

import android.os.Build;

import com.garvira.PLog;
import com.garvira.sportal.entry.IPHost;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SPHostsCache {

    /**
     * Addresses already built per host. Once a host is here, later calls reuse its first address
     * and ignore a new ip.
     */
    private Map<String, InetAddress[]> localCache;
    private Object addressCache = null;
    private Method putMethod = null;
    private Method putWithPortMethod = null;

    public SPHostsCache() {
        try {
            localCache = new HashMap<>();
            Field addressCacheField = null;
            // Before Android N the cache is a static field on InetAddress; from N on it lives on
            // Inet6AddressImpl.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                addressCacheField = InetAddress.class.getDeclaredField("addressCache");
            } else {
                Class<?> type = Class.forName("java.net.Inet6AddressImpl");
                addressCacheField = type.getDeclaredField("addressCache");
            }
            addressCacheField.setAccessible(true);
            addressCache = addressCacheField.get(null);
            Class<?> cacheClass = addressCache.getClass();
            try {
                // Some cache implementations take a port argument. The three-argument form is
                // looked up only when the two-argument one is absent.
                putMethod = cacheClass.getDeclaredMethod("put", String.class, InetAddress[].class);
            } catch (NoSuchMethodException e) {
                putWithPortMethod = cacheClass.getDeclaredMethod("put", String.class, int.class, InetAddress[].class);
            }
        } catch (Exception e) {
            PLog.i(e.getLocalizedMessage());
            PLog.v(e);
        }
    }

    public void flushCache(List<IPHost> ipHosts) {
        for (IPHost ipHost : ipHosts) {
            put(ipHost.host, ipHost.ip);
        }
    }

    public void put(String host, String ip) {
        InetAddress[] inetAddrs = localCache.get(host);
        if (inetAddrs == null) {
            inetAddrs = new InetAddress[1];
            inetAddrs[0] = SPNetUtil.buildInet4Address(host, ip);
            localCache.put(host, inetAddrs);
        }
        put(host, inetAddrs);
    }

    /**
     * Empties only the local map. Entries already written to the runtime cache remain, but the
     * next put for a host builds its address again from the given ip.
     */
    public void clear() {
        localCache.clear();
    }

    private void put(String host, InetAddress[] inetAddrs) {
        try {
            if (putMethod != null) {
                putMethod.invoke(addressCache, host, inetAddrs);
            } else if (putWithPortMethod != null) {
                // Uses port 0 for the port-taking variant.
                putWithPortMethod.invoke(addressCache, host, 0, inetAddrs);
            }
        } catch (Exception e) {
            PLog.i(e.getLocalizedMessage());
            PLog.v(e);
        }
    }
}

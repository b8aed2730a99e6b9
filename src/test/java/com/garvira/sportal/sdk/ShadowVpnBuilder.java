package com.garvira.sportal.sdk;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The system side of VpnService.Builder, which the JVM lacks (libcore address parsing, the
 * kernel tun): records the tunnel's configuration and hands out an empty file as the tun.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    static final List<String> config = new ArrayList<>();

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefix) {
        config.add("address " + address + "/" + prefix);
        return null;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefix) {
        config.add("route " + address + "/" + prefix);
        return null;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        config.add("dns " + address);
        return null;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}

package com.garvira.sportal.sdk.vpn;

import com.garvira.comm.net.SPIPRange;
import com.garvira.sportal.entry.SPServiceInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What SPNCService needs to open the network-layer tunnel, handed over in its start intent.
 */
public class SPNCDataInfo implements Serializable {
    /**
     * Travels as a Serializable intent extra. The fixed id keeps the class readable when fields
     * are added.
     */
    private static final long serialVersionUID = 1L;

    public boolean toastMsg = true;
    /** Renew the session when the gateway says it is gone. */
    public boolean autoLogin;
    /** Retries allowed before the service gives up (0: forever). */
    public int errorTimes;

    /**
     * Not part of toString, so logging this object leaves the ticket out.
     */
    public byte[] ticket;
    public String username = "";
    public String vpn_host = "";
    /**
     * Used when the gateway address gives no port.
     */
    public int vpn_port = 443;
    public String smxEncryptAlgorithm = "";
    public boolean dnsGateway;

    public List<SPServiceInfo> svcList = new ArrayList<>();
    public boolean inetBlockingEnable;
    public List<SPIPRange> inetBlockingBlackList = new ArrayList<>();
    public List<String> bypassPkgNames = new ArrayList<>();
    public List<String> allowedPkgNames = new ArrayList<>();
    public List<String> bypassIPs = new ArrayList<>();

    @Override
    public String toString() {
        // Prints user, gateway and the package and address lists. The ticket and the blacklist are
        // not printed.
        return "SPNCDataInfo[" + username + "@" + vpn_host + ":" + vpn_port
                + ", services=" + svcList.size()
                + ", inetBlocking=" + inetBlockingEnable
                + ", allowed=" + allowedPkgNames + ", bypass=" + bypassPkgNames + bypassIPs + "]";
    }
}

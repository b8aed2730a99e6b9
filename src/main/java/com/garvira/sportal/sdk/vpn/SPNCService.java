/*
 * Runs a VPN tunnel. A worker thread connects to a local proxy port reported by SPLibBridge and
 * authorizes there with a ticket. It then opens an Android TUN interface and copies IP packets
 * both ways between the TUN descriptor and the proxy socket, each packet wrapped in a frame with a
 * 12-byte header. An Intent carrying SPNCDataInfo starts a session: parseUserData precomputes
 * route tables, handshake and ifConfig get the tunnel address and server routes, and openTun
 * builds the interface from them. Progress is kept as two bits (socket authorized, TUN open),
 * which the run loop rebuilds one stage at a time with a 3-second pause after a failed stage.
 * Static fields expose state, error code and traffic counters to other code, and each state change
 * is sent as a local broadcast.
 */
package com.garvira.sportal.sdk.vpn;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;
import android.text.TextUtils;
import android.widget.Toast;

import com.garvira.comm.SPLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.app.SPOEM;
import com.garvira.comm.net.SPIPCIDR;
import com.garvira.comm.net.SPIPPool;
import com.garvira.comm.net.SPIPRange;
import com.garvira.comm.net.SPIPRouteItem;
import com.garvira.comm.utils.SPIPUtil;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPNetUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.sportal.entry.SPNCIFConfigInfo;
import com.garvira.sportal.entry.SPNetItemInfo;
import com.garvira.sportal.entry.SPServiceInfo;
import com.garvira.sportal.entry.SPTunStatus;
import com.garvira.sportal.gateway.GatewayAgentAuth;
import com.garvira.sportal.gateway.GatewayBrokerSAC;
import com.garvira.sportal.gateway.GatewayLink;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.sdk.SPVPNClient;
import com.garvira.sportal.sdk.SPVPNTool;
import com.garvira.sportal.sdk.app.SPNCConfigActivity;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * The service instance is also the Runnable run on the worker thread. Instance fields such as
 * mState, mSSLConn and the buffers are therefore shared between that thread and the lifecycle
 * callbacks that call stopNC.
 */
public class SPNCService extends VpnService implements Runnable {

    /**
     * Intent action that onStartCommand requires before it starts a tunnel; any other action is
     * ignored.
     */
    public final static String START_SERVICE = "startnc";
    /**
     * Intent extra key holding the serialized SPNCDataInfo; a missing extra also makes
     * onStartCommand do nothing.
     */
    public final static String NC_DATA = "ncdata";
    /**
     * Shared snapshot of the tunnel (address, routes, DNS, byte counters). openTun fills it, the
     * packet pumps update it, and closeTun and stopNC clear it.
     */
    public static SPTunStatus tunnelStatus = new SPTunStatus();
    /**
     * When true, openTun leaves the system DNS servers out of the tunnel and out of the list
     * passed to the native config. openTun sets it when SPOEM.isOEM_jygx() holds, and being static
     * it stays set for later tunnels.
     */
    public static boolean DNS_GATEWAY = false;

    private static SPLog mLog = SPLog.getLogp("[NC]");
    /**
     * Bits of mState: STATE_SSL means the proxy socket has finished authorization, STATE_TUN means
     * the TUN descriptor is open. Packets flow only when both are set, which is STATE_RUN.
     */
    private static final int STATE_SSL = 1;
    private static final int STATE_TUN = 2;
    private static final int STATE_RUN = STATE_SSL | STATE_TUN;

    /**
     * Reassembly buffer for frames read from the proxy socket; mSSLLen counts the bytes in it that
     * are not yet written to the TUN.
     */
    private byte[] mSSLData;
    /**
     * Holds one TUN packet at offset 12, leaving the first 12 bytes for the frame header that
     * readLocalTun writes in front of it.
     */
    private byte[] mTunData;
    /**
     * Ticket sent in handshake; it is replaced when a session renew returns a 64-character ticket.
     */
    private byte[] mTicket;
    private PendingIntent mPendingIntent;
    private String mUsername;
    private String mVpnHost;
    private String mVpnIP;
    private int mVpnPort;

    /**
     * Connection to the local proxy: blocking during authorization, then switched to non-blocking
     * by ifConfig for the packet pump.
     */
    private SocketChannel mSSLConn;
    private ParcelFileDescriptor mTunFD;
    private FileInputStream mTunIns;
    private FileOutputStream mTunOuts;

    /**
     * Routes built by parseUserData from the service ranges; openTun uses them when the server
     * asks for automatic routing.
     */
    private List<SPIPCIDR> mSvcRouteList = new ArrayList<SPIPCIDR>();
    private List<SPServiceInfo> mSvcList = new ArrayList<SPServiceInfo>();
    private SPNCIFConfigInfo mIFConfig;

    /**
     * Reset to zero by ifConfig on each new connection, so a partial frame left from an old
     * connection is dropped.
     */
    private int mSSLLen;
    /**
     * The pumps clear one bit on an I/O error, and the run loop then redoes only that stage.
     */
    private int mState;
    private Toast mToast;

    private boolean mLoginRenew = false;
    private boolean mToastMsg = true;
    /**
     * Limit derived in parseUserData; the run loop compares it with the number of consecutive
     * passes that end without both stages up.
     */
    private int mMaxErrorTimes = 0;
    private boolean mInetBlocking = false;
    /**
     * Route table covering all of IPv4 minus the exclusions, used in internet-blocking mode.
     */
    private List<SPIPCIDR> mInetBlockingRouteList = new ArrayList<SPIPCIDR>();
    /**
     * Service ranges plus the gateway's DNS addresses, collected in blocking mode.
     */
    private SPIPPool mInetBlockingBlackPool = new SPIPPool();
    /**
     * Apps limited to the tunnel; if the builder accepts at least one of them, mBypassPkgNames is
     * not applied.
     */
    private List<String> mAllowedPkgNames = new ArrayList<String>();
    private List<String> mBypassPkgNames = new ArrayList<String>();
    /**
     * Addresses that parseUserData keeps out of the tunnel routes.
     */
    private List<String> mBypassIPs = new ArrayList<String>();
    /**
     * openTun may raise this to 1280 on some Android 4.4 releases, and the raised value stays for
     * later tunnels.
     */
    private int mMTU = 1400;
    /**
     * Decides whether readLocalTun passes each outgoing packet to SPIPUtil.fixIPPacketMSS; openTun
     * sets it from the OEM check each time it runs.
     */
    private boolean mTunFixMSS = true;
    /**
     * Static so the getters below work without a service instance; only publishState writes it.
     */
    private static AtomicInteger mTunState = new AtomicInteger(0);
    private static AtomicInteger mErrorCode = new AtomicInteger(0);
    private static AtomicReference<Thread> mThread = new AtomicReference<Thread>(null);
    /**
     * Last toast text, so toastMsg can skip a repeat; run resets it to empty at the start of each
     * session.
     */
    private static AtomicReference<String> mToastText = new AtomicReference<String>("");
    /**
     * Keeps the run loop going. onStartCommand ignores new start requests while it is true, and
     * stopNC or the failure limit clears it.
     */
    private static AtomicBoolean mRunning = new AtomicBoolean(false);

    /**
     * Lets other code end the session: the run loop checks the flag on each pass and leaves after
     * its current step.
     */
    public static void setRunning(boolean v) {
        mRunning.set(v);
    }

    public static int getTunState() {
        return mTunState.get();
    }

    public static int getErrorCode() {
        return mErrorCode.get();
    }

    @Override
    public void onCreate() {
        mLog.d("SPNCService.onCreate");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mLog.d("SPNCService.onStartCommand flags=%d, startId=%d", flags, startId);
        // A start request is taken only when no session is running; otherwise the intent is
        // ignored and the current tunnel stays as it is.
        if (intent != null && !mRunning.get()) {
            final SPNCDataInfo ncdata = (SPNCDataInfo) intent.getSerializableExtra(NC_DATA);
            final String action = intent.getAction();
            if (START_SERVICE.equals(action) && ncdata != null) {
                // startNC runs on its own thread because it is synchronized, tears down any old
                // session and runs parseUserData, none of which should hold up the main thread.
                new Thread() {
                    public void run() {
                        startNC(ncdata);
                    }
                }.start();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        mLog.d("SPNCService.onTaskRemoved() has been invoked !!!!!", new Exception());
        stopNC();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onRevoke() {
        mLog.d("SPNCService.onRevoke() has been invoked !!!!!", new Exception());
        stopNC();
        super.onRevoke();
    }

    /**
     * Broadcasts only when the state changes. The run loop uses 0 for idle or stopped, 1 while
     * connecting, 2 once both stages are up and 3 when it gives up. The bundle always carries the
     * current error code; for state 2 it also carries the tunnel address, so mIFConfig must be set
     * before state 2 is published.
     */
    private synchronized void publishState(int state) {
        if (mTunState.get() != state) {
            mTunState.set(state);
            mLog.d("SPNCService.publishState %d", mTunState.get());
            tunnelStatus.status = state;
            Bundle bundle = new Bundle();
            bundle.putInt("com.garvira.sportal.sdk.vpn.MSG_EXTRA_STATE", mTunState.get());
            bundle.putInt("com.garvira.sportal.sdk.vpn.MSG_EXTRA_ERRCODE", mErrorCode.get());
            if (mTunState.get() == 2) {
                bundle.putString("com.garvira.sportal.sdk.vpn.MSG_EXTRA_TUN_IP", mIFConfig.ipaddr);
            }
            SPIntentUtil.sendLocalBroadcast(this, "com.garvira.sportal.sdk.vpn.MSG_ACTION", bundle);
        }
    }

    /**
     * Copies the start settings and precomputes the route table for the chosen mode. It must
     * finish before the worker starts, because openTun later reads mSvcRouteList or
     * mInetBlockingRouteList.
     */
    private void parseUserData(SPNCDataInfo ncdata) {
        this.mLoginRenew = ncdata.autoLogin;
        this.mToastMsg = ncdata.toastMsg;
        this.mTicket = ncdata.ticket;
        this.mUsername = ncdata.username;
        this.mVpnHost = ncdata.vpn_host;
        this.mVpnIP = SPIPUtil.nameToIP(ncdata.vpn_host);
        this.mVpnPort = ncdata.vpn_port;
        this.mSvcList.clear();
        this.mSvcList.addAll(ncdata.svcList);
        this.mAllowedPkgNames.clear();
        this.mAllowedPkgNames.addAll(ncdata.allowedPkgNames);
        this.mBypassPkgNames.clear();
        this.mBypassPkgNames.addAll(ncdata.bypassPkgNames);
        this.mBypassIPs.clear();
        this.mBypassIPs.addAll(ncdata.bypassIPs);
        // Each connect takes two loop passes (handshake, then TUN), so the limit doubles
        // errorTimes. For example, errorTimes 3 gives 7, and the loop gives up on the 8th failed
        // pass in a row. errorTimes 0 gives 1, which fails the check in run (limit > 2), so the
        // loop retries without end.
        this.mMaxErrorTimes = ncdata.errorTimes * 2 + 1;
        // The gateway's own address, the bypass addresses and the system DNS servers are cut out
        // of every route, so traffic to them does not enter the tunnel.
        SPIPPool pool = SPIPPool.exclusionPool();
        pool.pushIP(this.mVpnIP);
        for (String ip : mBypassIPs) {
            pool.pushIP(ip);
        }

        SPIPPool routePool = new SPIPPool();
        for (String dns : SPIPUtil.getSystemDnsList()) {
            pool.pushIP(dns);
        }

        // Blocking mode also excludes the blacklist ranges and routes everything else in IPv4. The
        // service ranges go into mInetBlockingBlackPool instead of the routes.
        if ((mInetBlocking = ncdata.inetBlockingEnable)) {
            for (SPIPRange range : ncdata.inetBlockingBlackList) {
                pool.pushIPRange(range.start, range.end);
            }
            routePool.setExclusions(pool.getIPRanges());
            // route the whole IPv4 space except the excluded ranges
            routePool.pushIPRange(0L, 4294967295L);
            routePool = routePool.combine();
            mInetBlockingRouteList.clear();
            mInetBlockingRouteList.addAll(routePool.makeRouteTable());
            mInetBlockingBlackPool.clear();
            for (SPServiceInfo svc : ncdata.svcList) {
                mInetBlockingBlackPool.pushIPRange(svc.ip_start, svc.ip_end);
            }
            mInetBlockingBlackPool.combine();
        } else {
            routePool.setExclusions(pool.getIPRanges());
            for (SPServiceInfo svc : ncdata.svcList) {
                routePool.pushIPRange(svc.ip_start, svc.ip_end);
            }
            routePool = routePool.combine();
            mSvcRouteList.clear();
            mSvcRouteList.addAll(routePool.makeRouteTable());
        }
    }

    /**
     * stopNC clears any old session, including the thread reference, before mRunning is set. The
     * new worker therefore sees mRunning true on its first check.
     */
    private synchronized void startNC(SPNCDataInfo userData) {
        mLog.v("SPNCService.startNC");
        stopNC();

        mRunning.set(true);
        parseUserData(userData);
        if (mThread.get() == null) {
            mThread.set(new Thread(this));
            mThread.get().start();
        }
    }

    /**
     * Called from lifecycle callbacks, from startNC and from the worker itself (handshake failures
     * and the end of run). The socket and TUN are closed only if a session was running, but the
     * service is always stopped, state 0 published and tunnelStatus cleared.
     */
    private void stopNC() {
        stopKeepAlive();
        if (mRunning.get()) {
            mRunning.set(false);
            // Resetting mState makes the next session start again from the handshake stage.
            mState = 0;
            closeRemote();
            closeTun();
        }
        if (mThread.get() != null) {
            Thread th = mThread.getAndSet(null);
            th.interrupt();
        }
        stopSelf();
        publishState(0);
        tunnelStatus.clear();
    }

    /**
     * Shows nothing when toasts are off or the text is empty, and skips text equal to the last one
     * shown, so retries do not repeat a toast. The toast is posted to the main thread because a
     * Toast needs a thread with a Looper.
     */
    private void toastMsg(final String text) {
        if (mToastMsg && !TextUtils.isEmpty(text)) {
            if (text.equals(mToastText.get())) {
                return;
            }
            mToastText.set(text);
            SPIntentUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    showToast(text);
                }
            }, 0);
        }
    }

    @Override
    public void run() {
        this.mState = 0;
        this.mErrorCode.set(0);
        // Fresh buffers for each session: 64 KB for reassembling gateway frames and 16 KB for one
        // TUN packet plus its header.
        this.mSSLData = new byte[64 * 1024];
        this.mTunData = new byte[16384];
        this.mToastText.set("");

        int errorTimes = 0;
        long beginTimes = 0;
        boolean En = SPApplication.isLocale_En();
        publishState(0);

        while (mRunning.get()) {
            // With both stages up, the gateway is drained first; the TUN is read only when the
            // gateway had nothing (rc 0), and the loop sleeps 1 ms when neither had data. A -1
            // from either pump has cleared a state bit, so the next pass goes to the reconnect
            // branch.
            if ((mState & STATE_RUN) == STATE_RUN) {
                int rc = readRemoteGateway();
                if (rc == 0) {
                    if (readLocalTun() == 0) {
                        SPSystemUtil.sleepEx(1, 0);
                    }
                }
            } else if (mRunning.get()) {
                publishState(1);
                long curTime = System.currentTimeMillis();
                // beginTimes is non-zero only after a stage failed on the previous pass, so a
                // failure waits 3 s before the retry while a success moves on at once. With
                // beginTimes 0 the difference is the whole clock value and is never under 3000.
                if (curTime - beginTimes < 3000) {
                    SPSystemUtil.sleepEx(3000);
                }
                if (mRunning.get()) {
                    int state = 0xFF;
                    mLog.v("SecVpnService.state = 0x%04X", mState);
                    // One stage is tried per pass: the handshake while STATE_SSL is clear,
                    // otherwise openTun. state records which stage was tried so the checks below
                    // can tell whether it succeeded.
                    if ((mState & STATE_SSL) == 0) {
                        if (!En) {
                            toastMsg("正在连接VPN服务器");
                        } else {
                            toastMsg("connecting vpn server...");
                        }

                        handshake();
                        state = STATE_SSL;
                    } else if ((mState & STATE_TUN) == 0) {
                        openTun();
                        state = STATE_TUN;
                    }

                    // Reaching STATE_RUN clears the error code, publishes state 2 and shows the
                    // success toast.
                    if ((mState & STATE_RUN) == STATE_RUN) {
                        this.mErrorCode.set(0);
                        publishState(2);
                        startKeepAlive();
                        if (!En) {
                            toastMsg("连接VPN服务器成功");
                        } else {
                            toastMsg("vpn connect success");
                        }
                    }

                    // Example: a handshake that sets STATE_SSL leaves beginTimes at 0, so openTun
                    // runs on the very next pass. If openTun then fails, beginTimes is set and the
                    // following pass sleeps 3 s first.
                    if ((mState & state) == 0) {
                        beginTimes = System.currentTimeMillis();
                    } else {
                        beginTimes = 0;
                    }

                    // Counts consecutive passes that end short of STATE_RUN, including a pass
                    // where only the handshake succeeded; the count resets once both stages are
                    // up.
                    if ((mState & STATE_RUN) != STATE_RUN) {
                        errorTimes += 1;
                    } else {
                        errorTimes = 0;
                    }
                    mLog.d("errorTimes=%d, mMaxErrorTimes=%d", errorTimes, mMaxErrorTimes);
                    SPVPNTool.setLogFlush();

                    // Giving up publishes state 3 and clears mRunning, which ends the loop after
                    // the short pause.
                    if (mMaxErrorTimes > 2 && errorTimes > mMaxErrorTimes) {
                        if (!En) {
                            toastMsg("连接VPN失败：错误超过重试次数");
                        } else {
                            toastMsg("vpn connect failed: more than max retry");
                        }
                        publishState(3);
                        mRunning.set(false);
                        SPSystemUtil.sleepEx(500);
                    }
                }
            }
        } // end while

        // Runs whether the loop ended through stopNC, setRunning(false) or the failure limit: the
        // socket and TUN are closed, state 0 is published and the service stops.
        closeRemote();
        closeTun();
        stopNC();
        if (!En) {
            toastMsg("VPN连接退出");
        } else {
            toastMsg("vpn connect exit");
        }
    }

    private void handshake() {
        mLog.d("SecVpnService.handshake");
        if (!SPNetUtil.isNetworkAvailable(this)) {
            mLog.d("SecVpnService.handshake failed: network is invalidate");
            return;
        }

        try {
            String utunIP = mIFConfig != null ? mIFConfig.ipaddr : "";
            int port = SPLibBridge.getProxyPort();
            SocketAddress address = new InetSocketAddress("127.0.0.1", port);
            mSSLConn = SocketChannel.open(address);
            mSSLConn.configureBlocking(true);
            GatewayLink conn = new GatewayLink(mSSLConn.socket());
            GatewayRsp rsp = GatewayAgentAuth.ncAuthorize(conn, mTicket, mUsername, "", utunIP);
            mLog.v("SecVpnService.handshake app_port=%d, server-rsp=%08X:%s",
                    mSSLConn.socket().getLocalPort(), rsp.errcode, rsp.errmsg);

            mErrorCode.set(rsp.errcode);
            if (rsp.errcode == 0) {
                ifConfig((SPNCIFConfigInfo) rsp.getData());
                return;
            } else if ((rsp.errcode & 0xFFFF) == 1028) {
                if (mLoginRenew) {
                    // A renewed ticket is not used on this connection. The socket is still closed
                    // below, and the next pass of the run loop handshakes again with the new
                    // ticket.
                    rsp = SPVPNClient.sessionRenew();
                    mErrorCode.set(rsp.errcode);
                    if (rsp.errcode == 0) {
                        if (rsp.json != null) {
                            String ticket = rsp.json.optString("ticket", "");
                            // Only the first 8 characters of the ticket are logged.
                            mLog.i("renew succeeded ticket=%s", ticket.substring(0, Math.min(ticket.length(), 8)));
                            // Only a 64-character ticket replaces mTicket; any other length keeps
                            // the old one.
                            if (ticket.length() == 32 * 2) {
                                mTicket = SPStringUtil.ticketToBytes(ticket);
                            }
                        }
                    } else {
                        mLog.i("renew failed [0x%08X]%s", rsp.errcode, rsp.errmsg);
                        // These three codes leave the session running, so a later pass handshakes
                        // and renews again. Any other renew failure publishes state 3 and stops.
                        if (rsp.errcode != 268435455 && rsp.errcode != 33555487 && rsp.errcode != 33555458) {
                            publishState(3);
                            stopNC();
                        }
                    }
                } else {
                    mErrorCode.set(rsp.errcode);
                    if (!SPApplication.isLocale_En()) {
                        toastMsg("连接VPN失败：用户已下线");
                    } else {
                        toastMsg("connect vpn failed: user is logout");
                    }
                    stopNC();
                }
            }
        } catch (Exception e) {
            mLog.i(e);
        }

        closeRemote();
    }

    @SuppressWarnings("unused")
    private void handshakeNG() {
        try {
            JSONObject json = new JSONObject();
            SPJSONUtil.put(json,"vpn_host", mVpnHost);
            SPJSONUtil.putStr(json, "vpn_port", mVpnPort);
            SPJSONUtil.put(json, "utun_ip", (mIFConfig != null ? mIFConfig.ipaddr : ""));

            int port = SPLibBridge.getProxyPort();
            SocketAddress address = new InetSocketAddress("127.0.0.1", port);
            mSSLConn = SocketChannel.open(address);
            mSSLConn.configureBlocking(true);

            ByteBuffer wbuf = ByteBuffer.allocate(16384);
            wbuf.put("PTUN".getBytes());
            byte[] content = json.toString().getBytes();
            wbuf.putInt(content.length);
            wbuf.put(content);

            mSSLConn.socket().getOutputStream().write(wbuf.array(), 0, wbuf.position());
            mSSLConn.socket().getOutputStream().flush();
            wbuf.clear();

            int slen;
            int rc = mSSLConn.socket().getInputStream().read(wbuf.array(), 0, 4);
            if (4 == rc) {
                slen = wbuf.getInt();
            } else {
                throw new Exception("handshakeNG() SSL-End read rsp-len error");
            }
            wbuf.clear();
            for (int rlen = 0; rlen < slen; rlen += rc) {
                rc = mSSLConn.socket().getInputStream().read(wbuf.array(), rlen, slen - rlen);
                if (rc > 0) {
                    continue;
                }
                throw new Exception("handshakeNG() SSL-End read response error");
            }

            GatewayRsp rsp = GatewayBrokerSAC.parseNCBrokerRsp(wbuf.array(), 0, slen);
            if (rsp.errcode == 0) {
                ifConfig((SPNCIFConfigInfo) rsp.getData());
            } else {
                String text = String.format(Locale.ENGLISH,
                        "handshakeNG() auth faild: [%08X]%s",
                        rsp.errcode, rsp.errmsg);
                throw new Exception(text);
            }
        } catch (Exception e) {
            mLog.i(e);
            stopNC();
            closeRemote();
        }
    }

    /**
     * Runs after a successful authorization with the server's interface config. It marks the
     * socket stage done, drops any buffered partial frame and switches the socket to non-blocking
     * for the pump.
     */
    private void ifConfig(SPNCIFConfigInfo ifConfig) throws Exception {
        mState |= STATE_SSL;
        mSSLLen = 0;

        mSSLConn.configureBlocking(false);
        // The TUN is rebuilt only when the assigned address changes. A reconnect that gets the
        // same address keeps the open TUN, so packets resume after a single handshake.
        if (mIFConfig == null || !mIFConfig.ipaddr.equals(ifConfig.ipaddr)) {
            mState &= ~STATE_TUN;
        }
        mIFConfig = ifConfig;
        tunnelStatus.ipaddr = mIFConfig.ipaddr;

        mLog.v("SecVpnService.handshake ip=%s", mIFConfig.ipaddr);

        //calculate iprange
        SPIPPool pool = SPIPPool.exclusionPool();
        // The gateway's own address and the system DNS servers are cut out of the server routes,
        // so traffic to them does not loop through the tunnel.
        pool.pushIP(mVpnIP);
        for (String ip : SPIPUtil.getSystemDnsList()) {
            pool.pushIP(ip);
        }

        SPIPPool routePool = new SPIPPool();
        routePool.setExclusions(pool.getIPRanges());
        // Each server route is an address and netmask pair; the range runs from that address to
        // the end computed from the mask. The merged table replaces mIFConfig.routeList, which
        // openTun uses when the server does not ask for automatic routing.
        for (String[] ip : mIFConfig.routes) {
            long start = SPIPUtil.ipToLong(ip[0]);
            long netmask = SPIPUtil.ipToLong(ip[1]);
            long end = SPIPUtil.getEndAddress(start, netmask);
            routePool.pushIPRange(start, end);
        }
        routePool = routePool.combine();
        mIFConfig.routeList.clear();
        mIFConfig.routeList.addAll(routePool.makeRouteTable());

        // In blocking mode the gateway's DNS servers join the black pool alongside the service
        // ranges.
        if (mInetBlocking) {
            for (String dns : mIFConfig.dns) {
                mInetBlockingBlackPool.pushIP(dns);
            }
            mInetBlockingBlackPool.combine();
            mLog.v("mInetBlockingBlackPool %s", mInetBlockingBlackPool.toString());
        }
    }

    /**
     * Builds the TUN from mIFConfig and the route list for the current mode, passes the settings
     * to the native layer and fills tunnelStatus. Success sets STATE_TUN; failure sets the error
     * code and leaves the bit clear, so the run loop retries after 3 s.
     */
    private void openTun() {
        mLog.d("SecVpnService.openTun");
        try {
            // The connection list is captured before the tunnel exists; blocking mode uses it at
            // the end.
            List<SPNetItemInfo> netItems = SPNetItemInfo.loadNetConnList(this, false);
            // Any previous TUN is closed before the new one is built.
            closeTun();
            List<String> ncFlags = new ArrayList<String>();

            if (SPOEM.isOEM_MPolicyZJ()) {
                mTunFixMSS = false;
            } else {
                mTunFixMSS = true;
            }
            mLog.d("NCTunnel: SSLVPN-" + mIFConfig.ipaddr);
            mLog.d("Addr: " + mIFConfig.ipaddr + "/32");
            mLog.d("Mtu: " + mMTU);

            VpnService.Builder builder = new VpnService.Builder();

            String release = Build.VERSION.RELEASE;
            // On Android 4.4 before 4.4.3 keep the MTU at 1280 or above
            if (Build.VERSION.SDK_INT == 19) {
                if (!release.startsWith("4.4.3") &&
                        !release.startsWith("4.4.4") &&
                        !release.startsWith("4.4.5") &&
                        !release.startsWith("4.4.6")) {

                    // Example: an MTU of 1200 on a 4.4.2 device becomes 1280 here. On 4.4.3 and
                    // later, or on any other SDK level, the set value is used unchanged.
                    if (mMTU < 1280) {
                        String m = "SecVpnService.openTun, Forcing MTU to 1280 instead of %d to workaround Android Bug #70916";
                        mLog.d(m, mMTU);
                        mMTU = 1280;
                    }
                }
            }
            builder.setMtu(mMTU);
            // The tunnel gets a single /32 address; the routes below decide which traffic enters
            // it.
            builder.addAddress(mIFConfig.ipaddr, 32);

            List<SPIPCIDR> avoidRouteList = null;
            // Blocking mode routes all IPv4 except the exclusions. routeAuto routes the service
            // ranges from parseUserData. Otherwise the server ranges computed in ifConfig are
            // used.
            if (mInetBlocking) {
                mLog.d("routeMode: internet blocking");
                avoidRouteList = mInetBlockingRouteList;
            } else if (mIFConfig.routeAuto) {
                mLog.d("routeMode: by service list automaticly");
                avoidRouteList = mSvcRouteList;
            } else {
                mLog.d("routeMode: by vpn-server specifily");
                avoidRouteList = mIFConfig.routeList;
            }
            for (SPIPCIDR ip : avoidRouteList) {
                addRoute(builder, SPIPUtil.longToIP(ip.address), ip.prefix);
            }

            Set<String> systemDNS = SPIPUtil.getSystemDnsList();
            List<String> routes = new ArrayList<String>();

            // Each gateway DNS server becomes a tunnel DNS server and gets a /32 route, except one
            // equal to the gateway's own address, which must stay outside the tunnel. Each is
            // removed from systemDNS so the code below does not handle it again.
            if (mIFConfig.dns != null && mIFConfig.dns.length > 0) {
                for (String d : mIFConfig.dns) {
                    if (!d.equals(mVpnIP)) {
                        addRoute(builder, d, 32);
                        routes.add(d);
                    }
                    //warning: all dns set to gateway, ensure that gateway dns configure is right !!!
                    addDnsServer(builder, d);
                    systemDNS.remove(d);
                }

                // The routes list goes to the native config and into tunnelStatus. System DNS
                // entries are added to that list here, but not to the builder as routes.
                if (!DNS_GATEWAY) {
                    for (String snDNS : systemDNS) {
                        if (SPIPUtil.isIPv4(snDNS)) {
                            // Below API 25 the system DNS servers are also set on the tunnel
                            if (Build.VERSION.SDK_INT < 25) {
                                addDnsServer(builder, snDNS);
                            }

                            routes.add(snDNS);
                        } else {
                            mLog.i("System DNS " + snDNS + " is not ipv4, will be ignored");
                        }
                    }
                }
            }

            // setBlocking, allowFamily and the per-app lists need API 21. Non-blocking mode lets
            // readLocalTun poll without stalling the loop.
            if (Build.VERSION.SDK_INT >= 21) {
                setNonBlocking(builder);
                allowAFFamilies(builder);

                // the bypass list is only used when no allowed package is set
                if (!setAllowedPckageNames(builder)) {
                    // The builder rejects disallowed apps once an allowed app has been added, so
                    // the bypass list is tried only when no allowed package was accepted.
                    setBypassPackageNames(builder);
                }

                if (!DNS_GATEWAY) {
                    if ("samsung".equalsIgnoreCase(Build.BRAND)) {
                        for (String dns : systemDNS) {
                            mLog.v("Samsung Android 5.0+ devices ignore DNS servers outside the VPN range. " +
                                    "To enable DNS resolution a route to your DNS Server (%s) has been added.", dns);
                            routes.add(dns);
                        }
                    }
                }
            }

            // Configure Session Name
            String session = "SSLVPN" + " - " + mIFConfig.ipaddr;
            builder.setSession(session);

            // Intent to open the config screen from the system VPN settings
            if (mPendingIntent == null) {
                Intent intent = new Intent(getBaseContext(), SPNCConfigActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Created once per service instance and reused by later tunnels.
                mPendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
            }
            builder.setConfigureIntent(mPendingIntent);

            // A null descriptor means the interface could not be established, for example without
            // VPN permission; the else branch records the error.
            mTunFD = builder.establish();
            if (mTunFD != null) {
                mLog.i("Build VpnService succeeded");
                mTunIns = new FileInputStream(mTunFD.getFileDescriptor());
                mTunOuts = new FileOutputStream(mTunFD.getFileDescriptor());
                mState |= STATE_TUN;
                if (SPOEM.isOEM_jygx()) {
                    DNS_GATEWAY = true;
                }
                // The native config receives DNS_GATEWAY as just updated, along with the service
                // list and the routes list.
                SPLibBridge.setNCConfig(mVpnHost, mVpnPort, mIFConfig.ipaddr, DNS_GATEWAY, mSvcList, routes, ncFlags);
                mErrorCode.set(0);

                tunnelStatus.clear();
                tunnelStatus.vpn_host = mVpnHost;
                tunnelStatus.vpn_port = mVpnPort;
                tunnelStatus.ipaddr = this.mIFConfig.ipaddr;
                tunnelStatus.mtu = this.mMTU;
                tunnelStatus.ctime = System.currentTimeMillis();
                // tunnelStatus lists the mode's routes plus a host route for each entry in routes.
                tunnelStatus.dns.addAll(routes);
                for (SPIPCIDR cidr : avoidRouteList) {
                    tunnelStatus.routes.add(SPIPUtil.cidrToRoute(cidr));
                }
                for (String ip : routes) {
                    tunnelStatus.routes.add(new SPIPRouteItem(ip, "255.255.255.255"));
                }
                tunnelStatus.routeAuto = mIFConfig.routeAuto;
            } else {
                mErrorCode.set(251789315);
                toastMsg("启动NC失败");
                mLog.i("Build VpnService failed");
            }

            // Blocking mode kills the processes captured before the tunnel came up, skipping this
            // process id (held in uid) and this package.
            if (mInetBlocking) {
                int uid = android.os.Process.myPid();
                String pkg = getPackageName();
                for (SPNetItemInfo n : netItems) {
                    if (n.pid != uid && !pkg.equals(n.pkgname)) {
                        SPSystemUtil.killProcess(this, n.pid, n.pkgname);
                    }
                }
            }

        } catch (Exception e) {
            // Any exception counts as a failed TUN stage: the error code is set, a toast is shown
            // and the partly built TUN is closed.
            mErrorCode.set(251789315);
            toastMsg("启动NC失败");
            mLog.d(e);
            closeTun();
        }
    }

    /**
     * The builder rejects an invalid address with an exception. Catching it here logs and skips
     * that one route instead of failing all of openTun.
     */
    private void addRoute(VpnService.Builder builder, String route, int mask) {
        mLog.v("Adding route: %s/%d", route, mask);
        try {
            builder.addRoute(route, mask);
        } catch (Exception e) {
            String m = "Add route: " + route + "/" + mask + " failed";
            mLog.i(m, e);
        }
    }

    /**
     * Same as addRoute: a rejected DNS address is logged and skipped.
     */
    private void addDnsServer(VpnService.Builder builder, String dns) {
        mLog.v("Adding DNS server: " + dns);
        try {
            builder.addDnsServer(dns);
        } catch (Exception e) {
            String m = "Add DNS server: " + dns + " failed";
            mLog.i(m, e);
        }
    }

    private void setNonBlocking(VpnService.Builder builder) {
        builder.setBlocking(false);
    }

    private void allowAFFamilies(VpnService.Builder builder) {
        builder.allowFamily(OsConstants.AF_INET);
    }

    /*
        Keeps the listed packages out of the tunnel.
     */
    private boolean setBypassPackageNames(VpnService.Builder builder) {
        // Returns true if at least one package was accepted; a package the builder rejects, such
        // as one not installed, is skipped silently.
        if (mBypassPkgNames != null && mBypassPkgNames.size() > 0) {
            boolean haspkg = false;
            for (String pkg : mBypassPkgNames) {
                try {
                    builder.addDisallowedApplication(pkg);
                    haspkg = true;
                } catch (Exception e) {
                }
            }
            return haspkg;
        }

        return false;
    }

    /**
     * Limits the tunnel to the listed apps. Returns true when at least one was accepted, which
     * makes openTun skip the bypass list; rejected names are skipped.
     */
    private boolean setAllowedPckageNames(VpnService.Builder builder) {
        if (mAllowedPkgNames != null && mAllowedPkgNames.size() > 0) {
            boolean haspkg = false;
            for (String pkg : mAllowedPkgNames) {
                try {
                    builder.addAllowedApplication(pkg);
                    haspkg = true;
                } catch (Exception e) {
                }
            }
            return haspkg;
        }

        return false;
    }

    /**
     * Closing the descriptor tears down the interface; the streams are only dropped because they
     * share that descriptor. tunnelStatus is cleared as well, so it shows no tunnel until openTun
     * fills it again.
     */
    private void closeTun() {
        mLog.i("closeTun");
        if (mTunFD != null) {
            try {
                mTunFD.close();
            } catch (Exception e) {
            }
            mTunFD = null;
        }

        mTunIns = null;
        mTunOuts = null;
        tunnelStatus.clear();
    }

    /**
     * Nulls the field so the next handshake opens a fresh connection; errors on close are ignored.
     */
    private void closeRemote() {
        mLog.i("closeRemote");
        if (mSSLConn != null) {
            try {
                mSSLConn.close();
            } catch (Exception e) {
            }
            mSSLConn = null;
        }
    }

    /**
     * Reads every packet waiting on the non-blocking TUN and sends each as one frame: a 12-byte
     * header (a fixed tag, the length field and zero), then the packet. Returns the bytes read, 0
     * when none were waiting, or -1 after clearing STATE_SSL on a send error or STATE_TUN on a
     * read error.
     */
    private int readLocalTun() {
        int rLen = 0;
        try {
            int rc;
            while ((rc = mTunIns.read(mTunData, 12, mTunData.length - 12)) > 0) {
                rLen += rc;
                ByteBuffer buf = ByteBuffer.wrap(mTunData);
                if (mTunFixMSS) {
                    SPIPUtil.fixIPPacketMSS(mTunData, 12, rc);
                }
                buf.position(0);
                // Example: a 60-byte packet gets a length field of 12 + 60 − 8 = 64, and 72 bytes
                // are sent. readRemoteGateway reverses this by subtracting 4 from the same field.
                buf.putInt(16777226);
                buf.putInt(12 + rc - 8);
                buf.putInt(0);
                buf.position(0);
                buf.limit(12 + rc);

                try {
                    // The socket is non-blocking, so one write may send part of the frame or
                    // nothing. The loop sleeps 1 ms after a zero write and repeats until the whole
                    // frame is out.
                    while (buf.hasRemaining()) {
                        if (mSSLConn.write(buf) == 0) {
                            SPSystemUtil.sleepEx(1, 0);
                        }
                    }
                    // The upload counter includes the 12-byte header.
                    tunnelStatus.bytesUp.addAndGet(12 + rc);
                } catch (Exception e) {
                    mLog.v(e);
                    mLog.d("SSL write exception");
                    mState &= ~STATE_SSL;
                    this.mErrorCode.set(251789313);
                    return -1;
                }
            }

            if (rLen >= 0) {
                return rLen;
            }

        } catch (Exception e) {
            mLog.v(e);
        }

        mState &= ~STATE_TUN;
        this.mErrorCode.set(251789315);
        return -1;
    }

    /**
     * Appends what the socket has to mSSLData after the bytes already held, writes each complete
     * frame's payload to the TUN and moves the rest to the front. Returns the bytes read (0 if
     * none, which lets the run loop read the TUN), or -1 after clearing the bit of the stage that
     * failed.
     */
    private int readRemoteGateway() {
        try {
            ByteBuffer buf = ByteBuffer.wrap(mSSLData, mSSLLen, mSSLData.length - mSSLLen);
            int rc = mSSLConn.read(buf);
            if (rc > 0) {
                mSSLLen += rc;
            } else if (rc == 0) {
                return 0;
            } else {
                mLog.d("SSL read error count=%d", rc);
                mState &= ~STATE_SSL;
                this.mErrorCode.set(251789313);
                return -1;
            }

            int tag;
            // A frame needs its 12-byte header plus len payload bytes. Example: a length field of
            // 64 gives len 60, so the frame is written only once mSSLLen reaches 72; until then
            // the loop breaks and waits for more data.
            while (mRunning.get() && mSSLLen >= 12) {
                // Header fields are read from the start of the array; bytes 8 to 11 are not used.
                buf.position(0);
                tag = buf.getInt();  // Packet Type
                int len = buf.getInt() - 4;
                // A length field below 4 gives a negative len, which is treated as a broken stream
                // and drops the socket stage.
                if (len < 0) {
                    mLog.d("runReadRemote, mRLen=%d, tag=0x%08x, len=%d", mSSLLen, tag, len);
                    mLog.d("SSL read error");
                    mState &= ~STATE_SSL;
                    return -1;
                } else if (len > mSSLLen - 12) {
                    break;
                }
                try {
                    mTunOuts.write(mSSLData, 12, len);
                    // The download counter also includes the header.
                    tunnelStatus.bytesDown.addAndGet(12 + len);
                } catch (Exception e) {
                    mLog.v(e);
                    mState &= ~STATE_TUN;
                    this.mErrorCode.set(251789315);
                    return -1;
                }
                // compact moves the bytes after this frame to the front of the array, so the next
                // header starts at index 0.
                buf.position(12 + len);
                buf.limit(mSSLLen);
                buf.compact();
                mSSLLen -= 12 + len;
            }
            return rc;
        } catch (Exception e) {
            mLog.v(e);
        }

        mState &= ~STATE_SSL;
        this.mErrorCode.set(251789313);
        return -1;
    }

    /**
     * Reuses one Toast, so a new message replaces the one showing instead of queuing behind it;
     * toastMsg calls this on the main thread.
     */
    public void showToast(String text) {
        if (this.mToast == null) {
            this.mToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        } else {
            this.mToast.setText(text);
            this.mToast.setDuration(Toast.LENGTH_SHORT);
        }
        this.mToast.show();
    }

    private void startKeepAlive() {
    }

    private void stopKeepAlive() {
    }
}

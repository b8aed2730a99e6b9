/*
 * Exercises the VPN client SDK end to end against the shared local gateway. It covers password
 * login and the service list, a wrong password, a two-step login with phone number and SMS code,
 * and renew, heartbeat and logout. It also covers TCP access to services through direct sockets,
 * loopback port maps and an HTTP proxy, and a full tunnel run as a service. VpnTestSupport.login
 * returns each status callback as errcode:message, and the gateway's log lines are read back to
 * confirm what the server saw. Each test logs out afterward so that the next one starts with no
 * session.
 */
package com.garvira.sportal.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvira.sportal.entry.SPServiceInfo;
import com.garvira.sportal.entry.SPTunStatus;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.sdk.vpn.SPNCService;
import com.garvira.sportal.service.PortalSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SPVPNClientTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = VpnTestSupport.host();
    }

    @After
    public void tearDown() {
        // The session state is static, so without this logout a login would carry into the next
        // test.
        SPVPNClient.logout();
    }

    private static List<String> gatewayLog() throws Exception {
        return VpnTestSupport.gateway().log();
    }

    /**
     * The newest log line must start with "code ", and its second space-separated word is the
     * code.
     */
    private static String lastCode() throws Exception {
        List<String> log = gatewayLog();
        String line = log.get(log.size() - 1);
        assertTrue(line, line.startsWith("code "));
        return line.split(" ")[1];
    }

    @Test
    public void loginReachesTheUsersServices() throws Exception {
        List<String> messages = VpnTestSupport.login(app, VpnTestSupport.params("alice", "alice-pass"));

        // "0:" is error code 0 with an empty message, the success result.
        assertEquals(Arrays.asList("0:"), messages);
        List<String> names = new ArrayList<>();
        for (SPServiceInfo svc : SPVPNClient.getServiceList()) {
            names.add(svc.name + "@" + svc.hostname);
            // Prints every service, ports included, to the test output. Only the name and host are
            // asserted.
            System.out.println(svc.name + " " + svc.hostname + " " + svc.ports);
        }
        assertEquals(Arrays.asList("Intranet web@web.intra.example", "Mail@mail.intra.example",
                "Office network@10.20.0.0/255.255.0.0"), names);
        // This user's services include a network range, and a tunnel is reported as needed. The
        // second user below has none.
        assertTrue(SPVPNClient.needsVPNTunnel());
        assertEquals("alice", SPVPNClient.getOnlineInfo().username);
        assertEquals("127.0.0.1:" + VpnTestSupport.gateway().port(), SPVPNTool.getVpnAddress());
        // The gateway log must record the host binding for this user.
        assertTrue(gatewayLog().contains("host 00-00-00-00-00-00 bound to alice"));
    }

    @Test
    public void wrongPasswordFailsWithTheGatewaysMessage() throws Exception {
        List<String> messages = VpnTestSupport.login(app, VpnTestSupport.params("alice", "wrong"));

        assertEquals(Arrays.asList("256:用户名或密码错误"), messages);
        // A failed login leaves the session logged out.
        assertFalse(PortalSession.instance(app).isLogin());
    }

    @Test
    public void secondStepAsksForThePhoneThenTakesTheCode() throws Exception {
        List<String> messages = VpnTestSupport.login(app, VpnTestSupport.params("bob", "bob-pass"));
        // Status 17 is what this user gets when a second step is needed. The next call sends only
        // the target, continuing the same attempt.
        assertEquals(Arrays.asList("17:"), messages);

        Properties target = new Properties();
        target.setProperty(SPVPNClient.PARAM_VCODE_TARGET, "13800000000");
        // The reply echoes the phone number with status 33.
        assertEquals(Arrays.asList("33:13800000000"), VpnTestSupport.login(app, target));

        Properties code = new Properties();
        code.setProperty(SPVPNClient.PARAM_VERIFY_CODE, lastCode());
        // Sending only the code completes the login.
        assertEquals(Arrays.asList("0:"), VpnTestSupport.login(app, code));
        assertEquals("bob", SPVPNClient.getOnlineInfo().username);
        assertFalse(SPVPNClient.needsVPNTunnel());
    }

    @Test
    public void aWrongCodeEndsTheAttemptAndLaterCodesAreRefused() throws Exception {
        VpnTestSupport.login(app, VpnTestSupport.params("bob", "bob-pass"));
        Properties target = new Properties();
        target.setProperty(SPVPNClient.PARAM_VCODE_TARGET, "13800000000");
        VpnTestSupport.login(app, target);
        String sent = lastCode();

        Properties code = new Properties();
        // Chooses a wrong code that is sure to differ from the sent one.
        code.setProperty(SPVPNClient.PARAM_VERIFY_CODE, sent.equals("000000") ? "111111" : "000000");
        assertEquals(Arrays.asList("256:验证码错误"), VpnTestSupport.login(app, code));
        code.setProperty(SPVPNClient.PARAM_VERIFY_CODE, sent);
        // After one wrong code, even the right code is refused, because the attempt is over.
        assertEquals(Arrays.asList("256:[02000404]无效的认证会话"), VpnTestSupport.login(app, code));
        assertFalse(PortalSession.instance(app).isLogin());
    }

    @Test
    public void renewHeartbeatAndLogoutReachTheGateway() throws Exception {
        VpnTestSupport.login(app, VpnTestSupport.params("alice", "alice-pass"));
        // The ticket is taken before renewing, since renew must return the same ticket.
        String ticket = PortalSession.instance(app).me().ticketstr;

        GatewayRsp renewed = SPVPNClient.sessionRenew();
        assertEquals(0, renewed.errcode);
        assertEquals(ticket, renewed.json.optString("ticket"));

        // -1 marks that no callback has arrived yet; the callback then reports id 0.
        AtomicInteger beat = new AtomicInteger(-1);
        SPVPNClient.heartbeat((id, text) -> beat.set(id));
        VpnTestSupport.await(() -> beat.get() != -1);
        assertEquals(0, beat.get());

        SPVPNClient.logout();
        // Logout reaches the gateway asynchronously, so the test waits for its log line.
        VpnTestSupport.await(() -> gatewayLog().contains("logout alice"));
        List<String> log = gatewayLog();
        // Only lines since this user's latest login are checked, because the gateway log is shared
        // across tests.
        assertTrue(log.subList(log.lastIndexOf("login alice"), log.size())
                .containsAll(Arrays.asList("renew alice", "heartbeat alice", "logout alice")));
        assertEquals(null, SPVPNClient.getOnlineInfo());
    }

    @Test
    public void servicesAreReachableThroughTheLoopbackProxy() throws Exception {
        VpnTestSupport.login(app, VpnTestSupport.params("alice", "alice-pass"));
        // Echo server on a free loopback port with a backlog of 5.
        try (ServerSocket echo = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try {
                    while (true) {
                        Socket s = echo.accept();
                        byte[] buf = new byte[1024];
                        int n = s.getInputStream().read(buf);
                        // A request starting with 'G', such as an HTTP GET, gets a fixed reply
                        // whose 3-byte body is "web". Anything else is echoed back.
                        if (buf[0] == 'G') {
                            s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 3\r\n\r\nweb".getBytes());
                        } else {
                            s.getOutputStream().write(buf, 0, n);
                        }
                        s.close();
                    }
                } catch (Exception ignored) {
                }
            }).start();

            // Opens a socket to the service host through the client with a 5000 timeout.
            try (Socket s = SPVPNClient.sconnect("mail.intra.example", echo.getLocalPort(), 5000)) {
                assertEquals("a001 NOOP", roundTrip(s, "a001 NOOP"));
            }
            // Returns a local port that forwards to the given service host and port.
            int mapped = SPVPNClient.mapToLoopback("mail.intra.example", echo.getLocalPort());
            try (Socket s = new Socket("127.0.0.1", mapped)) {
                assertEquals("mapped", roundTrip(s, "mapped"));
            }
            URL url = new URL("http://web.intra.example:" + echo.getLocalPort() + "/");
            // Routes the request to the service host through the client's HTTP proxy.
            HttpURLConnection con = (HttpURLConnection) url.openConnection(SPVPNClient.getHttpProxy());
            try (InputStream in = con.getInputStream()) {
                assertEquals("web", new String(in.readAllBytes()));
            }
            // The proxy's address uses the same port that getProxyPort returns.
            assertEquals(SPVPNClient.getProxyPort(), ((java.net.InetSocketAddress) SPVPNClient.getHttpProxy().address()).getPort());
        }
    }

    @Test
    @Config(shadows = ShadowVpnBuilder.class)
    public void tunnelStartsForNetworkServicesAndReportsItsStatus() throws Exception {
        VpnTestSupport.login(app, VpnTestSupport.params("alice", "alice-pass"));
        List<Integer> states = new CopyOnWriteArrayList<>();
        SPVPNClient.registVPNTunnelStateReceiver(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getIntExtra(SPVPNClient.EXTRA_KEY_NC_TUNNEL_STATE, -1));
            }
        });

        SPVPNClient.startVPNTunnel(app, false, 1);
        // Robolectric does not run started services, so the test builds the service from the
        // recorded intent and starts it itself.
        Robolectric.buildService(SPNCService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        VpnTestSupport.await(() -> states.contains(SPVPNClient.NC_TUNNEL_STATE_CONNECTED));

        SPTunStatus status = SPVPNClient.getTunnelStatus();
        assertTrue(gatewayLog().contains("tunnel alice " + status.ipaddr));
        assertEquals(SPVPNClient.NC_TUNNEL_STATE_CONNECTED, status.status);
        assertTrue(status.dns.contains("10.20.0.53"));
        assertTrue(ShadowVpnBuilder.config.containsAll(Arrays.asList(
                "address " + status.ipaddr + "/32", "route 10.20.0.0/16", "dns 10.20.0.53")));
        // A byte count above the int range must come out whole in the JSON.
        SPNCService.tunnelStatus.bytesUp.set(3_000_000_000L);
        assertEquals("3000000000", SPVPNClient.getTunnelStatus().toJSON().optString("bytes_up"));

        SPVPNClient.logout();
        VpnTestSupport.await(() -> states.contains(SPVPNClient.NC_TUNNEL_STATE_STOPED));
        // Exactly three state broadcasts arrive, in this order, and they include both connected
        // and stopped.
        assertEquals(Arrays.asList(1, 2, 0), states);
    }

    /**
     * Takes the first read of up to 64 bytes as the whole reply.
     */
    private static String roundTrip(Socket s, String text) throws Exception {
        s.getOutputStream().write(text.getBytes());
        byte[] buf = new byte[64];
        int n = s.getInputStream().read(buf);
        return new String(buf, 0, n);
    }
}

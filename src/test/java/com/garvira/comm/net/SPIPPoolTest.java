/*
 * Checks an IPv4 address pool that holds ranges as unsigned 32-bit values in longs. The pool
 * merges them with combine, cuts out exclusion ranges and turns the result into CIDR routes. The
 * file also checks the rule-string parser and the bypass address list kept on the portal session.
 * A helper renders routes as dotted address/prefix strings for comparison.
 */
package com.garvira.comm.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.garvira.comm.utils.SPIPUtil;
import com.garvira.sportal.sdk.SPVPNClient;
import com.garvira.sportal.service.PortalSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SPIPPoolTest {

    private static List<String> routes(SPIPPool pool) {
        List<String> out = new ArrayList<>();
        for (SPIPCIDR cidr : pool.makeRouteTable()) {
            out.add(SPIPUtil.longToIP(cidr.address) + "/" + cidr.prefix);
        }
        return out;
    }

    @Test
    public void combineMergesRangesAndCutsOutExclusions() {
        SPIPPool pool = new SPIPPool();
        pool.pushIPMask("10.0.0.0", "24");
        pool.pushIPRange("10.0.1.0", "10.0.1.255");
        // The start is above the end, but this range lies inside the /24 anyway, so it adds
        // nothing to the merged result.
        pool.pushIPRange(SPIPUtil.ipToLong("10.0.0.200"), SPIPUtil.ipToLong("10.0.0.100"));
        // A hostname, not an address; it leaves no range in the expected output.
        pool.pushIP("vpn.example");
        pool.setExclusions(Collections.singletonList(new SPIPRange(SPIPUtil.ipToLong("10.0.0.128"), SPIPUtil.ipToLong("10.0.0.255"))));

        assertEquals("[10.0.0.0-10.0.0.127, 10.0.1.0-10.0.1.255]", pool.combine().toString());
        // Each range fits one CIDR block: 128 addresses give a /25 and 256 give a /24.
        assertEquals(Arrays.asList("10.0.0.0/25", "10.0.1.0/24"), routes(pool));
    }

    @Test
    public void fullTunnelRoutesEverythingButTheExcludedAddresses() {
        SPIPPool exclusions = SPIPPool.exclusionPool();
        exclusions.pushIP("203.0.113.7");
        SPIPPool pool = new SPIPPool();
        pool.setExclusions(exclusions.getIPRanges());
        pool.pushIPRange(0L, 0xFFFFFFFFL);

        long covered = 0;
        for (SPIPCIDR cidr : pool.combine().makeRouteTable()) {
            // A /p route covers 2^(32-p) addresses; a /8, for example, covers 16,777,216.
            long size = 1L << (32 - cidr.prefix);
            covered += size;
            for (String ip : new String[]{"0.0.0.1", "127.0.0.1", "203.0.113.7", "224.0.0.1", "255.255.255.255"}) {
                long a = SPIPUtil.ipToLong(ip);
                // Each probe address must lie outside every route.
                assertFalse(ip, a >= cidr.address && a < cidr.address + size);
            }
        }
        // The sum works out to all 2^32 addresses minus two /8 blocks, one 2^29 block (a /3) and
        // the single pushed address. The pool from exclusionPool therefore already excludes more
        // than what was pushed here.
        assertEquals((1L << 32) - (2L << 24) - (1L << 29) - 1, covered);
        assertEquals("1.0.0.0/8", routes(pool).get(0));
    }

    @Test
    public void ipRulesAndBypassPortsAreMerged() {
        assertEquals("[10.1.1.5-10.1.1.9, 172.16.0.1-172.16.0.1, 192.168.1.0-192.168.1.255]",
                SPIPUtil.ipRulesToPool("192.168.1.0/255.255.255.0| 10.1.1.5-10.1.1.9 |172.16.0.1||bad|10.1.1.7", "|").combine().toString());

        // An empty address adds no entry.
        SPVPNClient.addBypassAddress("", 0, 0);
        // The expected list shows that ports 90 and 80 become 80-90, which then merges with the
        // adjacent 91-100 into 80-100.
        SPVPNClient.addBypassAddress("127.0.0.1", 90, 80);
        SPVPNClient.addBypassAddress("127.0.0.1", 91, 100);
        SPVPNClient.addBypassAddress("127.0.0.1", 200, 210);
        // A port of 70000 is beyond the 16-bit range and leaves no entry.
        SPVPNClient.addBypassAddress("127.0.0.1", 0, 70000);
        List<String> bypass = new ArrayList<>();
        for (SPInetAddress a : PortalSession.bypassAddresses) {
            bypass.add(a.ip + ":" + a.port1 + "-" + a.port2);
        }
        assertEquals(Arrays.asList("127.0.0.1:80-100", "127.0.0.1:200-210"), bypass);
        SPVPNClient.addBypassAddress(null, 0, 0);
    }
}

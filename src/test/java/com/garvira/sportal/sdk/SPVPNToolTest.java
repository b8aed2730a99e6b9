package com.garvira.sportal.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SPVPNToolTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = VpnTestSupport.host();
    }

    /** Runs off the main thread, where the SDK's blocking calls belong. */
    private static <T> T background(java.util.concurrent.Callable<T> job) throws Exception {
        return Executors.newSingleThreadExecutor().submit(job).get();
    }

    @Test
    public void fileEncryptsAndDecryptsBackOnlyWithItsPassword() throws Exception {
        File plain = new File(app.getFilesDir(), "plain.txt");
        File sealed = new File(app.getFilesDir(), "sealed.bin");
        File back = new File(app.getFilesDir(), "back.txt");
        byte[] text = "session config".getBytes();
        Files.write(plain.toPath(), text);

        assertTrue(SPVPNTool.encryptFile(plain.getPath(), sealed.getPath(), "s3cret"));
        byte[] cipher = Files.readAllBytes(sealed.toPath());
        assertFalse(Arrays.equals(text, cipher));

        assertFalse(SPVPNTool.decryptFile(sealed.getPath(), back.getPath(), "wrong"));
        assertArrayEquals(cipher, Files.readAllBytes(sealed.toPath()));
        assertTrue(SPVPNTool.decryptFile(sealed.getPath(), back.getPath(), "s3cret"));
        assertArrayEquals(text, Files.readAllBytes(back.toPath()));
    }

    @Test
    public void pemsComeOutOfAPfxAndPinTheServersCertificate() throws Exception {
        byte[] pfx = getClass().getResourceAsStream("web.p12").readAllBytes();
        String[] pems = background(() -> SPVPNTool.extractPEMs(app, pfx, "changeit"));
        assertEquals(2, pems.length);
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pems[0].getBytes()));
        assertEquals("CN=web.intra.example", cert.getSubjectX500Principal().getName());
        assertTrue(pems[1].startsWith("-----BEGIN PRIVATE KEY-----"));
        assertEquals(0, background(() -> SPVPNTool.extractPEMs(app, pfx, "wrong")).length);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new ByteArrayInputStream(pfx), "changeit".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        try (SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                while (!server.isClosed()) {
                    try (SSLSocket s = (SSLSocket) server.accept()) {
                        s.startHandshake();
                    } catch (Exception ignored) {
                    }
                }
            }).start();
            int port = server.getLocalPort();
            String pinned = Base64.encodeToString(pems[0].getBytes(), Base64.NO_WRAP);
            String other = Base64.encodeToString(pems[1].getBytes(), Base64.NO_WRAP);

            assertTrue(background(() -> SPVPNTool.checkSSLFingerprint("127.0.0.1", port, pinned, "web.intra.example")));
            assertFalse(background(() -> SPVPNTool.checkSSLFingerprint("127.0.0.1", port, other, "web.intra.example")));
            assertTrue(background(() -> SPVPNTool.putSSLFingerprint("127.0.0.1", port, pinned)
                    && SPVPNTool.checkSSLFingerprint("127.0.0.1", port, "", "web.intra.example")));
            assertFalse(background(() -> {
                SPVPNTool.clearSSLFingerprint();
                return SPVPNTool.checkSSLFingerprint("127.0.0.1", port, "", "web.intra.example");
            }));
        }
    }

    @Test
    public void probeConnectivityReportsEachAddress() throws Exception {
        int closed;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closed = s.getLocalPort();
        }
        try (ServerSocket open = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            Map<String, Integer> results = new ConcurrentHashMap<>();
            Map<String, Integer> left = new ConcurrentHashMap<>();
            String up = "127.0.0.1:" + open.getLocalPort();
            String down = "https://127.0.0.1:" + closed + "/portal";
            SPVPNTool.probeConnectivity(Arrays.asList(up, down), (ms, address, remaining) -> {
                results.put(address, ms);
                left.put(address, (Integer) remaining);
            });
            VpnTestSupport.await(() -> results.size() == 2);
            assertTrue(results.get(up) >= 0);
            assertEquals(-1, (int) results.get(down));
            assertEquals(1, left.get(up) + left.get(down));
            assertNotEquals(left.get(up), left.get(down));
        }
    }
}

/*
 * Logs in through VpnTestSupport, then starts HookMainActivity with the same username and password
 * as extras. Three results are checked: the HTML loaded into its WebView lists the session's
 * services with the placeholder filled in, the activity runs an IMAP LOGIN against a local
 * listener, and its WebChromeClient file chooser hands the picked URI back to the page's callback.
 * A system property points the mail service's port 143 at that listener and is cleared in finally.
 */
package com.garvira.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.garvira.comm.app.SPResourseKit;
import com.garvira.sportal.sdk.VpnTestSupport;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HookMainActivityTest {

    /** After the README example's login: the session's services on the page, the mail check, the file chooser. */
    @Test
    public void showsTheSessionsServicesChecksMailAndChoosesFiles() throws Exception {
        Application app = VpnTestSupport.host();
        List<String> imapLines = new CopyOnWriteArrayList<>();
        // Port 0 takes a free port on loopback, with a backlog of 5.
        try (ServerSocket imap = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            // This single-connection server greets the client, records the one line it receives
            // (the client's LOGIN command) and answers OK. Errors are ignored, so the thread ends
            // quietly when the socket closes first.
            new Thread(() -> {
                try (Socket s = imap.accept()) {
                    s.getOutputStream().write("* OK IMAP4rev1 ready\r\n".getBytes(StandardCharsets.US_ASCII));
                    imapLines.add(new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII)).readLine());
                    s.getOutputStream().write("A1 OK LOGIN completed\r\n".getBytes(StandardCharsets.US_ASCII));
                } catch (Exception ignored) {
                }
            }).start();
            // This maps the mail port 143 to the listener's actual port so that the app's mail
            // connection arrives here.
            System.setProperty("standin.port.143", String.valueOf(imap.getLocalPort()));  // mail.intra.example:143
            List<String> login = VpnTestSupport.login(app, VpnTestSupport.params("alice", "alice-pass"));
            // The last entry in the login answers must start with error code 0.
            assertEquals("0:", login.get(login.size() - 1));

            Intent intent = new Intent(app, HookMainActivity.class).putExtra("vpn_username", "alice").putExtra("vpn_password", "alice-pass");
            Activity hook = Robolectric.buildActivity(HookMainActivity.class, intent).setup().get();
            WebView web = (WebView) SPResourseKit.findViewByName(hook.getWindow().getDecorView(), "webview");
            // This is the HTML that the activity passed to loadDataWithBaseURL.
            String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
            assertTrue(page, page.contains("<a href=\"http://web.intra.example:80\">Intranet web</a>")
                    && page.contains(">Mail</a>") && page.contains("http://kp-centos/") && !page.contains("__REPLACE_HERE__"));

            // This waits for the server thread because the app connects asynchronously.
            VpnTestSupport.await(() -> !imapLines.isEmpty());
            // The mail login uses a different account from the VPN user that was passed in the
            // intent.
            assertTrue(imapLines.get(0).startsWith("A1 LOGIN testuser@corp.example {SECMAIL}"));

            AtomicReference<Uri[]> chosen = new AtomicReference<>();
            // chosen::set stands in for the page's ValueCallback, and null is passed for the
            // chooser parameters.
            shadowOf(web).getWebChromeClient().onShowFileChooser(web, chosen::set, null);
            ShadowActivity.IntentForResult chooser = shadowOf(hook).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
            // The chooser's result is fed back as if the user had picked the document.
            shadowOf(hook).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/report.pdf")));
            assertEquals("content://files/report.pdf", chosen.get()[0].toString());
        } finally {
            System.clearProperty("standin.port.143");
        }
    }
}

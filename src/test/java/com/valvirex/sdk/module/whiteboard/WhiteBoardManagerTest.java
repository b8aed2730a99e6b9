/*
 * Drives WhiteBoardManager against a local WhiteBoardServer and reads its bus output through a
 * BusProbe on types 15001 and 15005. 15001 is awaited as the page opening, and 15005 carries lists
 * of strokes. Each test gets a fresh server, closed after it, and share() must run before a test
 * can expect bus messages. Real sleeps let the socket threads work, while SystemClock.sleep moves
 * Robolectric's clock to reach the batching and reconnect deadlines.
 */
package com.valvirex.sdk.module.whiteboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;

import com.valvirex.bus.BusProbe;
import com.valvirex.bus.MessageBus;
import com.valvirex.util.JsonUtil;
import com.valvirex.ws.WhiteBoardServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WhiteBoardManagerTest {
    private final MessageBus bus = new MessageBus();
    /**
     * The probe subscribes as the test object is built, so nothing posted during share() is
     * missed.
     */
    private final BusProbe board = new BusProbe(bus, 15001, 15005);
    private WhiteBoardServer server;

    @Before
    public void setUp() throws Exception {
        server = new WhiteBoardServer();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /** Starts sharing the stand-in's board and waits until the page is open. */
    private void share() throws InterruptedException {
        Map<String, String> data = new HashMap<>();
        data.put("action", "start");
        data.put("url", server.url());
        Map<String, String> info = new HashMap<>();
        info.put("callIndex", "1");
        info.put("whiteboardData", JsonUtil.toJson(data));
        info.put("whiteboardReason", "STATUS_OK");
        new WhiteBoardManager(bus).startShare("10000001", JsonUtil.toJson(info));
        // the page must open even when the socket is up before the main thread gets the answer
        for (int i = 0; i < 500 && server.connections() == 0; i++) {
            Thread.sleep(10);
        }
        board.next(15001);
    }

    @Test
    public void strokesArePostedBeyond512Or200msAfterTheLast() throws Exception {
        // All 600 strokes wait on the server before the share, so the manager receives them in one
        // burst once it connects.
        for (int i = 0; i < 600; i++) {
            server.draw("{\"type\":1,\"n\":" + i + "}");
        }
        share();
        // 513 is the first count beyond 512, so that batch goes out at once, and the remaining 87
        // of the 600 wait for the timer.
        assertEquals(513, ((List<?>) board.next(15005).getObject()).size());
        assertTrue(board.quiet());
        // At 199 ms after the first batch nothing is sent, and the 200th ms releases the rest.
        SystemClock.sleep(199);
        assertTrue(board.quiet());
        SystemClock.sleep(1);
        assertEquals(87, ((List<?>) board.next(15005).getObject()).size());
    }

    @Test
    public void reconnectsTwoSecondsAfterTheServerDrops() throws Exception {
        share();
        server.dropClients();
        Thread.sleep(300);
        SystemClock.sleep(1999);
        Thread.sleep(300);
        // The test expects the count to stay at 1 after the drop, 1999 ms in.
        assertEquals(1, server.connections());
        SystemClock.sleep(1);
        // The 2000th ms starts the reconnect, and await keeps the main looper running until the
        // server counts it.
        BusProbe.await(() -> server.connections() == 2);
    }
}

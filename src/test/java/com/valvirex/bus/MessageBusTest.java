/*
 * Checks two MessageBus rules: registering with CallModule's whitelist filters what reaches the
 * handler, and one throwing message does not stop later ones; a later observer gets only the
 * latest sticky message of a type, then live posts.
 */
package com.valvirex.bus;

import static org.junit.Assert.assertEquals;

import com.valvirex.sdk.module.CallModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.reactivex.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MessageBusTest {

    @Test
    public void onlyWhitelistedTypesReachTheModuleAndOneFailureLosesOnlyItsMessage() {
        MessageBus bus = new MessageBus();
        List<String> handled = new ArrayList<>();
        // The trampoline scheduler runs the handler on the posting thread, so each post is handled
        // before it returns and the assertion needs no waiting.
        bus.register(CallModule.getMessageWhitelist(), m -> {
            if (m.getObject() == null) {
                throw new IllegalStateException("no payload");
            }
            handled.add(m.getType() + " " + m.getObject());
        }, Schedulers.trampoline());

        bus.post(Message2.obtain(3000, "call"));
        bus.post(Message2.obtain(3113, "remote command"));
        bus.post(Message2.obtain(3082));
        bus.post(Message2.obtain(3082, "CANCEL"));

        // The test expects the whitelist to drop 3113; the payload-less 3082 throws, yet the next
        // 3082 still arrives.
        assertEquals(Arrays.asList("3000 call", "3082 CANCEL"), handled);
    }

    @Test
    public void laterObserversGetTheLastStickyMessageFirst() {
        MessageBus bus = new MessageBus();
        // The first sticky 2 is replaced by 4, so the subscriber sees 4 then the live 5.
        bus.sendSticky(Message2.create(3106, 2));
        bus.sendSticky(Message2.create(3106, 4));
        List<Object> levels = new ArrayList<>();
        bus.observe(3106).subscribe(m -> levels.add(m.getObject()));
        bus.post(Message2.create(3106, 5));
        assertEquals(Arrays.asList(4, 5), levels);
    }
}

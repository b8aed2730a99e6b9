package com.valvirex.bus;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: collects the bus messages of the given types and waits for them, running the main
 * looper meanwhile (the SDK answers some requests there).
 */
public class BusProbe {
    /**
     * Subscriptions may deliver on any thread, so messages gather in a blocking queue.
     */
    private final LinkedBlockingQueue<Message2> messages = new LinkedBlockingQueue<>();

    public BusProbe(MessageBus bus, int... types) {
        for (int type : types) {
            bus.observe(type).subscribe(messages::add);
        }
    }

    /** The next message collected; fails after 5 s. */
    public Message2 next() throws InterruptedException {
        // 500 rounds of a 10 ms poll make the 5 s limit. The main looper is idled in each round
        // because main-thread work runs under Robolectric only when the test idles it.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Message2 message = messages.poll(10, TimeUnit.MILLISECONDS);
            if (message != null) {
                return message;
            }
        }
        throw new AssertionError("no bus message within 5 s");
    }

    /** The next message of this type, skipping others. */
    public Message2 next(int type) throws InterruptedException {
        Message2 message = next();
        // Messages of other types are dropped, not kept for later calls.
        while (message.getType() != type) {
            message = next();
        }
        return message;
    }

    /** Whether a message arrives within 300 ms. */
    public boolean quiet() throws InterruptedException {
        // Thread.sleep only lets real time pass for background threads. Robolectric's clock, which
        // drives delayed main-thread work, stands still.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // True means nothing arrived. A message that did arrive stays queued for next().
        return messages.isEmpty();
    }

    /** Runs the main looper until the condition holds; fails after 5 s. */
    public static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Same 5 s limit as next(): 500 rounds of 10 ms.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met within 5 s");
        }
    }
}

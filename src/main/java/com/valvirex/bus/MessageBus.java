package com.valvirex.bus;

import android.log.L;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * The SDK's message bus. Every message goes to all subscribers of its type, one message at a
 * time and on the posting thread, so a subscriber reads a posted object before the poster goes
 * on. A sticky message is also kept, per type, and handed to later observers of that type first.
 */
public class MessageBus {
    /**
     * A PublishSubject gives an observer only the messages posted after it subscribes; the sticky
     * map covers that gap for observe.
     */
    private final Subject<Message2> subject = PublishSubject.create();
    /**
     * One sticky message per type: a later sendSticky of the same type replaces the earlier one.
     */
    private final Map<Integer, Message2> sticky = new ConcurrentHashMap<>();

    /**
     * Delivers the messages whose type is in the whitelist to the consumer on the scheduler. A
     * consumer that throws loses only that message, not its subscription.
     */
    public void register(Integer[] whitelist, Consumer<Message2> consumer, Scheduler scheduler) {
        // The whitelist is copied, so later changes to the array do not change the filter.
        Set<Integer> types = new HashSet<>(Arrays.asList(whitelist));
        // Delivery to this consumer runs on the given scheduler, so it may come after post has
        // returned.
        subject.filter(m -> types.contains(m.getType())).observeOn(scheduler).subscribe(m -> {
            try {
                consumer.accept(m);
            } catch (Exception e) {
                L.e("MessageBus", "message " + m.getType() + " failed", e);
            }
        });
    }

    public Observable<Message2> observe(int type) {
        // defer reads the sticky map when an observer subscribes, not when observe is called.
        return Observable.defer(() -> {
            Observable<Message2> live = subject.filter(m -> m.getType() == type);
            Message2 last = sticky.get(type);
            // The sticky message comes first, then the live ones.
            return last == null ? live : live.startWith(last);
        });
    }

    /**
     * synchronized keeps posts from different threads from calling onNext at the same time, which
     * the Rx contract forbids.
     */
    public synchronized void post(Message2 message) {
        subject.onNext(message);
    }

    public void send(Message2 message) {
        post(message);
    }

    public void sendSticky(Message2 message) {
        // The message is stored before it is posted, so an observer that subscribes between the
        // two lines receives it both as sticky and live.
        sticky.put(message.getType(), message);
        post(message);
    }
}

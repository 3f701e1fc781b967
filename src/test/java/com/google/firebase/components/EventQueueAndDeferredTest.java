/*
 * Two tests: one publishes events to a bus before b() and checks they are held, then replayed in
 * publish order on each subscriber's executor; the other registers callbacks on a deferred value
 * before and after i() supplies it.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The library pieces f_2 (event queue until b()) and k_2 (deferred provider).
 */
public class EventQueueAndDeferredTest {

    @Test
    public void eventsWaitForBThenReplayInOrderOnEachHandlersExecutor() {
        // Runnable::run runs each task on the calling thread, so handlers without their own
        // executor have already run when b() returns.
        f_2 bus = new f_2(Runnable::run);
        List<Object> direct = new ArrayList<>();
        List<Object> queued = new ArrayList<>();
        List<Runnable> ownExecutor = new ArrayList<>();
        EventHandler<String> strings = e -> direct.add(e.getPayload());
        bus.subscribe(String.class, strings);
        bus.subscribe(Integer.class, e -> direct.add(e.getPayload()));
        // ownExecutor::add only stores the task, so this subscriber's handler runs when the test
        // runs the stored tasks itself.
        bus.subscribe(String.class, ownExecutor::add, e -> queued.add(e.getPayload()));

        bus.publish(new Event<>(String.class, "a"));
        bus.publish(new Event<>(Integer.class, 1));
        bus.publish(new Event<>(String.class, "b"));
        assertTrue(direct.isEmpty());
        assertTrue(ownExecutor.isEmpty());

        bus.b();
        assertEquals(Arrays.asList("a", 1, "b"), direct);
        assertTrue(queued.isEmpty());
        ownExecutor.forEach(Runnable::run);
        assertEquals(Arrays.asList("a", "b"), queued);

        // Unsubscribing needs the same handler instance, which is why strings was kept; "c" then
        // reaches only the queued subscriber, adding a third stored task.
        bus.unsubscribe(String.class, strings);
        bus.publish(new Event<>(String.class, "c"));
        assertEquals(Arrays.asList("a", 1, "b"), direct);
        assertEquals(3, ownExecutor.size());
    }

    @Test
    public void handlersRegisteredBeforeAndAfterIRunAndIAgainThrows() {
        k_2<String> deferred = k_2.d();
        List<String> got = new ArrayList<>();
        assertNull(deferred.get());
        deferred.whenAvailable(p -> got.add("first " + p.get()));
        deferred.whenAvailable(p -> got.add("second " + p.get()));
        assertTrue(got.isEmpty());

        deferred.i(() -> "value");
        assertEquals(Arrays.asList("first value", "second value"), got);
        // A callback added after i() runs at once, and a second i() is expected to throw
        // IllegalStateException.
        deferred.whenAvailable(p -> got.add("later " + p.get()));
        assertEquals("later value", got.get(2));
        assertEquals("value", deferred.get());
        assertThrows(IllegalStateException.class, () -> deferred.i(() -> "again"));
    }
}

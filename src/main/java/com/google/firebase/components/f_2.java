/*
 * Routes events to handlers registered per exact event class, each handler running on its own
 * executor. Until b() is called, published events are only queued; b() replays that queue once and
 * switches publishing to immediate dispatch. The handler map and the queue are shared state
 * guarded by this instance's monitor, while dispatch iterates the concurrent inner maps outside
 * the lock.
 */
package com.google.firebase.components;

import androidx.annotation.GuardedBy;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class f_2 implements Subscriber, Publisher {
  /**
   * Executor used by the two-argument subscribe.
   */
  private final Executor c;

  /**
   * Inner maps are concurrent so publish can iterate an entry set outside the lock while subscribe
   * or unsubscribe changes it.
   */
  @GuardedBy("this")
  private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> a = new HashMap<>();

  /**
   * Holds events published before b() runs; null afterwards, which makes publish dispatch at once.
   */
  @GuardedBy("this")
  private Queue<Event<?>> b = new ArrayDeque<>();

  f_2(Executor defaultExecutor) {
    this.c = defaultExecutor;
  }

  /**
   * Returns a live view of the handlers for the event's exact type, or an empty set when none
   * exist; handlers of supertypes are not consulted.
   */
  private synchronized Set<Entry<EventHandler<Object>, Executor>> c(final Event<?> event) {
    Map<EventHandler<Object>, Executor> eventHandlers = a.get(event.getType());
    return eventHandlers == null ? Collections.<Entry<EventHandler<Object>, Executor>>emptySet() : eventHandlers.entrySet();
  }

  /**
   * Swapping the queue to null under the lock means later publish calls skip queueing, and
   * replaying outside the lock keeps the monitor free while executors run; a second call finds
   * null and does nothing.
   */
  void b() {
    Queue<Event<?>> waitingForBroker = null;
    synchronized (this) {
      if (b != null) {
        waitingForBroker = b;
        b = null;
      }
    }
    if (waitingForBroker != null) {
      for (Event<?> event : waitingForBroker) {
        publish(event);
      }
    }
  }

  @Override
  public void publish(final Event<?> event) {
    Preconditions.checkNotNull(event);

    synchronized (this) {
      if (b != null) {
        b.add(event);
        return;
      }
    }

    // Each handler is handed to its own registered executor, so handlers may run concurrently and
    // in any order.
    for (final Entry<EventHandler<Object>, Executor> entry : c(event)) {
      entry.getValue().execute(() -> f_2.d(entry, event));
    }
  }

  @Override
  public synchronized <T> void subscribe(final Class<T> type, final Executor executor, final EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    Preconditions.checkNotNull(executor);

    // The inner map is created on the first subscription for a type; subscribing the same handler
    // again replaces its executor.
    if (!a.containsKey(type)) {
      a.put(type, new ConcurrentHashMap<EventHandler<Object>, Executor>());
    }
    Map<EventHandler<Object>, Executor> handlers = a.get(type);
    handlers.put((EventHandler<Object>) handler, executor);
  }

  @Override
  public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);

    if (!a.containsKey(type)) {
      return;
    }

    Map<EventHandler<Object>, Executor> currentHandlers = a.get(type);
    currentHandlers.remove(handler);

    // The type's map is dropped once its last handler is gone, so lookups return the empty set
    // again.
    if (currentHandlers.isEmpty()) {
      a.remove(type);
    }
  }

  @Override
  public <T> void subscribe(final Class<T> type, final EventHandler<? super T> handler) {
    subscribe(type, c, handler);
  }

  // The event `event` is cast to T. We added the event's type in the map using T, so this is safe.
  @SuppressWarnings("unchecked")
  private static void d(Entry<EventHandler<Object>, Executor> entry, final Event<?> event) {
    entry.getKey().handle((Event<Object>) event);
  }
}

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
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * An implementation of {@link Publisher} and {@link Subscriber} that delivers events to the
 * handlers subscribed to their type, each on its own executor.
 */
class j implements Publisher, Subscriber {
  private final Executor c;

  @GuardedBy("this")
  private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> a =
      new HashMap<>();

  /** Queue of events that are waiting to be delivered until the pending events are drained. */
  @GuardedBy("this")
  private Queue<Event<?>> b = new ArrayDeque<>();

  j(Executor executor) {
    this.c = executor;
  }

  /**
   * Get a set of subscribers for an event type. Returns an empty set if no handlers have subscribed
   * to this type.
   */
  private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> b(
      Event<?> event) {
    Map<EventHandler<Object>, Executor> handlers = a.get(event.getType());
    if (handlers == null) {
      return Collections.emptySet();
    }

    return handlers.entrySet();
  }

  void a() {
    Queue<Event<?>> localQueue;
    synchronized (this) {
      // Draining is one-shot. Once b is null it stays null, so later publish calls dispatch
      // directly, and a second call to a() does nothing.
      if (b != null) {
        localQueue = b;
        b = null;
      } else {
        localQueue = null;
      }
    }
    // Events are replayed outside the lock, so handlers never run while this object is locked.
    if (localQueue != null) {
      for (Event<?> e : localQueue) {
        publish(e);
      }
    }
  }

  @Override
  public void publish(Event<?> event) {
    Preconditions.checkNotNull(event);
    synchronized (this) {
      // Events published before a() runs are held in order rather than delivered.
      if (b != null) {
        b.add(event);
        return;
      }
    }

    Set<Map.Entry<EventHandler<Object>, Executor>> handlers = b(event);
    // This iterates the ConcurrentHashMap's entry set outside the lock. Concurrent subscribe or
    // unsubscribe calls therefore do not throw, but may or may not be seen by this event.
    for (Map.Entry<EventHandler<Object>, Executor> entry : handlers) {
      entry.getValue().execute(() -> entry.getKey().handle((Event<Object>) event));
    }
  }

  @Override
  public synchronized <T> void subscribe(
      Class<T> type, Executor executor, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    Preconditions.checkNotNull(executor);

    if (!a.containsKey(type)) {
      a.put(type, new ConcurrentHashMap<>());
    }

    @SuppressWarnings("unchecked")
    EventHandler<Object> safeHandler = (EventHandler<Object>) handler;
    // Subscribing the same handler again replaces its executor rather than adding a second entry.
    a.get(type).put(safeHandler, executor);
  }

  /**
   * Handlers subscribed without an executor run on the default executor passed to the constructor.
   */
  @Override
  public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
    subscribe(type, c, handler);
  }

  @Override
  public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);

    if (!a.containsKey(type)) {
      return;
    }

    @SuppressWarnings("unchecked")
    EventHandler<Object> safeHandler = (EventHandler<Object>) handler;

    Map<EventHandler<Object>, Executor> map = a.get(type);
    map.remove(safeHandler);

    // The type's map is dropped once it is empty, so b() falls back to the empty set.
    if (map.isEmpty()) {
      a.remove(type);
    }
  }
}

package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Publisher that keeps a set of listeners and notifies each of them once when
 * {@link #close()} is called.
 *
 * <p>The listener set is identity-based: two listeners are the same only if
 * they are the same instance. The notification order is not specified.
 */
public class Observable {

  /** Callback the publisher invokes to notify observers. */
  public interface Listener {
    /** Invoked when the publisher notifies its listeners. */
    void onEvent();
  }

  /** The registered listeners, compared by reference. */
  private final Set<Listener> listeners = Collections.newSetFromMap(new IdentityHashMap<>());

  /** Register {@code listener}. */
  public void addListener(Listener listener) {
    // The set compares by identity, so adding the same instance twice keeps one entry and it is
    // notified once.
    listeners.add(listener);
  }

  /** Unregister {@code listener} if present; a no-op otherwise. */
  public void removeListener(Listener listener) {
    listeners.remove(listener);
  }

  /** Notify every registered listener once, then clear the set. */
  public void close() {
    // Iterate a snapshot so the set may change while listeners are notified.
    List<Listener> snapshot = new ArrayList<>(listeners);
    // A listener removed by an earlier callback is still notified, because the snapshot was taken
    // first.
    for (Listener listener : snapshot) {
      listener.onEvent();
    }
    // Listeners added during the callbacks are not in the snapshot, so they are cleared here
    // without being notified.
    listeners.clear();
  }
}

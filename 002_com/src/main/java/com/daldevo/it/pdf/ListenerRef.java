package com.daldevo.it.pdf;

/**
 * A reference to an {@link Observable} that registers itself as a
 * {@link Observable.Listener listener} on its target and clears itself when
 * the target notifies its listeners.
 */
public final class ListenerRef<T extends Observable> implements Observable.Listener {

  private T target;

  /** Empty holder; call {@link #setTarget} to bind a target. */
  public ListenerRef() {
  }

  /** Bind {@code target} and register as a listener on it. */
  public ListenerRef(T target) {
    this.target = target;
    if (this.target != null) {
      this.target.addListener(this);
    }
  }

  /** Clear the target, deregistering if set. */
  public void clear() {
    setTarget(null);
  }

  /**
   * Rebind the target: deregister from the current target, rebind, and
   * register on the new target.
   */
  public void setTarget(T target) {
    if (this.target != null) {
      // Deregistering from the old target stops it from nulling this reference when it later
      // closes.
      this.target.removeListener(this);
    }
    this.target = target;
    if (this.target != null) {
      // Rebinding to the same target removes and re-adds this instance, leaving a single
      // registration.
      this.target.addListener(this);
    }
  }

  /**
   * Called by the target when it notifies its listeners: clears the stored
   * target without deregistering, as the target clears its set itself.
   */
  @Override
  public void onEvent() {
    // With target null, a later setTarget or clear skips removeListener.
    target = null;
  }

  /** True if a target is currently bound. */
  public boolean isSet() {
    return target != null;
  }

  /** Adopt {@code other}'s target via {@link #setTarget}, then return {@code this}. */
  public ListenerRef<T> copyFrom(ListenerRef<T> other) {
    // Only the target is adopted. other stays registered too, so one close of the target clears
    // both references.
    setTarget(other.get());
    return this;
  }

  /** True if the bound target is exactly {@code o} (by identity). */
  public boolean refersTo(Object o) {
    // An unset reference refersTo(null) returns true.
    return target == o;
  }

  /** The bound target, or null if unset. */
  public T get() {
    return target;
  }
}

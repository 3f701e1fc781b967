/*
 * Holds a provider that may be supplied later and notifies waiting handlers once it arrives. d()
 * builds an empty instance whose provider is the sentinel d and whose handler chain starts as the
 * no-op c; h() builds one already holding a provider. whenAvailable either calls the handler at
 * once or appends it to the chain, and i installs the real provider once and runs the whole chain.
 */
package com.google.firebase.components;

import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;

import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

class k_2<T> implements Provider<T>, Deferred<T> {

  /**
   * Chain of pending handlers; set to null by i once it has been run.
   */
  @GuardedBy("this")
  private Deferred.DeferredHandler<T> a;
  /**
   * Equals the sentinel d until i runs; volatile so reads outside the lock see the provider set by
   * i.
   */
  private volatile Provider<T> b;

  private static final Deferred.DeferredHandler<Object> c = provider -> k_2.e(provider);
  private static final Provider<Object> d = () -> k_2.f();

  private k_2(Deferred.DeferredHandler<T> handler, Provider<T> provider) {
    this.a = handler;
    this.b = provider;
  }

  private static void e(Provider<Object> p) {
  }

  private static Object f() {
    return null;
  }

  /**
   * Runs the earlier chain before the new handler, so handlers fire in registration order.
   */
  private static void g(
          final Deferred.DeferredHandler first,
          final Deferred.DeferredHandler second,
          final Provider provider) {
    first.handle(provider);
    second.handle(provider);
  }

  void i(Provider<T> provider) {
    Deferred.DeferredHandler<T> toNotify;
    // Only an instance still holding the sentinel may be provided; one built by h or already
    // provided throws.
    if (this.b != d) {
      throw new IllegalStateException("provide() can be called only once.");
    }
    synchronized (this) {
      toNotify = a;
      a = null;
      this.b = provider;
    }
    // The chain runs outside the lock, so handlers may call back into this object.
    toNotify.handle(provider);
  }

  @Override
  public void whenAvailable(@NonNull Deferred.DeferredHandler<T> handler) {
    Provider<T> provider = this.b;
    if (provider != k_2.d) {
      handler.handle(provider);
      return;
    }
    Provider<T> providerIsSet = null;
    synchronized (this) {
      // Re-read under the lock because i may have installed the provider after the first volatile
      // read.
      provider = this.b;
      if (provider != k_2.d) {
        providerIsSet = provider;
      } else {
        Deferred.DeferredHandler<T> prev = this.a;
        this.a = (Deferred.DeferredHandler)(provider1 -> k_2.g(prev, handler, provider1));
      }
    }

    if (providerIsSet != null) {
      handler.handle(provider);
    }
  }

  // T should be assignable from the empty provider, which returns null
  @SuppressWarnings("unchecked")
  static <T> k_2<T> d() {
    return new k_2(k_2.c, k_2.d);
  }

  static <T> k_2<T> h(Provider<T> provider) {
    return new k_2<>(null, provider);
  }

  @Override
  public T get() {
    // Before i runs this delegates to the sentinel, which returns null.
    return b.get();
  }
}

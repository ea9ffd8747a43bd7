/*
 * Abstract back-press callback holding an enabled flag, registered cancellables and an optional
 * change listener. Subclasses implement d() and may override e, f and c, which do nothing by
 * default. a() and i() add and remove cancellables, and h() cancels each registered one. j()
 * stores the flag before invoking the listener set by k(), so the listener sees the new value.
 */
package androidx.activity;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.jvm.functions.Function0;

public abstract class o_2 {

  /**
   * Copy-on-write iteration lets h() run while a cancel call removes itself through i(), without a
   * ConcurrentModificationException.
   */
  private final CopyOnWriteArrayList<Cancellable> cancellables;
  private Function0 enabledChangedCallback;
  private boolean enabled;

  public o_2(boolean enabled) {
    this.enabled = enabled;
    this.cancellables = new CopyOnWriteArrayList<>();
  }

  public abstract void d();

  public void e(BackEventCompat backEvent) {
  }

  public void f(BackEventCompat backEvent) {
  }

  public void c() {
  }

  public final void a(Cancellable cancellable) {
    this.cancellables.add(cancellable);
  }

  public final boolean g() {
    return this.enabled;
  }

  public final void h() {
    Iterator<Cancellable> iterator = this.cancellables.iterator();
    while (iterator.hasNext()) {
      iterator.next().cancel();
    }
  }

  public final void i(Cancellable cancellable) {
    this.cancellables.remove(cancellable);
  }

  // Updates the enabled flag and notifies the registered callback, if any.
  public final void j(boolean enabled) {
    this.enabled = enabled;
    Function0 callback = this.enabledChangedCallback;
    if (callback != null) callback.invoke();
  }

  public final Function0 b() {
    return this.enabledChangedCallback;
  }

  public final void k(Function0 callback) {
    this.enabledChangedCallback = callback;
  }
}

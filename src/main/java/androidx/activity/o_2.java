package androidx.activity;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.jvm.functions.Function0;

public abstract class o_2 {

  /**
   * A copy-on-write list, so h() iterates a snapshot unaffected by additions or removals during
   * cancel.
   */
  private final CopyOnWriteArrayList b;
  private Function0 c;
  private boolean a;

  public o_2(boolean enabled) {
    this.a = enabled;
    this.b = new CopyOnWriteArrayList();
  }

  public abstract void d();

  public void e(BackEventCompat backEvent) {
  }

  public void f(BackEventCompat backEvent) {
  }

  public void c() {
  }

  public final void a(Cancellable cancellable) {
    this.b.add(cancellable);
  }

  public final boolean g() {
    return this.a;
  }

  /**
   * The registrations stay in the list; entries leave it only through i().
   */
  public final void h() {
    Iterator iterator = this.b.iterator();
    while (iterator.hasNext()) {
      ((Cancellable) iterator.next()).cancel();
    }
  }

  public final void i(Cancellable cancellable) {
    this.b.remove(cancellable);
  }

  // Updates the enabled flag and notifies the registered callback, if any.
  public final void j(boolean enabled) {
    this.a = enabled;
    Function0 callback = this.c;
    if (callback != null) callback.invoke();
  }

  public final Function0 b() {
    return this.c;
  }

  public final void k(Function0 callback) {
    this.c = callback;
  }
}

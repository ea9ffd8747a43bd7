package androidx.activity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;

import kotlin.jvm.functions.Function0;

public final class m_2 {

  private final Executor a;
  private final Function0 b;
  private final Object c;
  private int d;
  private boolean f;
  private boolean e;
  private final List g;
  private final Runnable h;

  public m_2(Executor executor, Function0 reportFullyDrawn) {
    this.a = executor;
    this.b = reportFullyDrawn;
    this.c = new Object();
    this.g = new ArrayList();
    // Wraps d() as a Runnable that can be handed to an executor.
    this.h = () -> m_2.d(m_2.this);
  }

  // Reports once nothing holds the report back and it has not been reported yet.
  private static final void d(m_2 instance) {
    synchronized (instance.c) {
      instance.e = false;
      // b is invoked at most once, because b() sets f immediately afterwards. A nonzero d also
      // holds it back.
      if (instance.d == 0 && !instance.f) {
        instance.b.invoke();
        instance.b();
      }
    }
  }

  public final boolean c() {
    synchronized (this.c) {
      boolean reported = this.f;
      return reported;
    }
  }

  // Marks as reported and runs and clears the pending callbacks.
  public final void b() {
    synchronized (this.c) {
      this.f = true;
      Iterator iterator = this.g.iterator();
      while (iterator.hasNext()) {
        ((Function0) iterator.next()).invoke();
      }
      // Callbacks run while holding the lock, and clearing afterwards means each one runs only
      // once.
      this.g.clear();
    }
  }
}

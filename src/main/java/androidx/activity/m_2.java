package androidx.activity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;

import kotlin.jvm.functions.Function0;

public final class m_2 {

  private final Executor executor;
  private final Function0 reportFullyDrawn;
  private final Object lock;
  private int reporterCount;
  private boolean reportedFullyDrawn;
  private boolean reportPosted;
  private final List<Function0> onReportCallbacks;
  private final Runnable reportRunnable;

  public m_2(Executor executor, Function0 reportFullyDrawn) {
    this.executor = executor;
    this.reportFullyDrawn = reportFullyDrawn;
    this.lock = new Object();
    this.onReportCallbacks = new ArrayList<>();
    // Wraps reportIfNotHeldBack() as a Runnable that can be handed to an executor.
    this.reportRunnable = () -> m_2.reportIfNotHeldBack(m_2.this);
  }

  // Reports once nothing holds the report back and it has not been reported yet.
  private static final void reportIfNotHeldBack(m_2 instance) {
    synchronized (instance.lock) {
      instance.reportPosted = false;
      // reportFullyDrawn is invoked at most once, because b() sets reportedFullyDrawn immediately
      // afterwards. A nonzero reporterCount also holds it back.
      if (instance.reporterCount == 0 && !instance.reportedFullyDrawn) {
        instance.reportFullyDrawn.invoke();
        instance.b();
      }
    }
  }

  public final boolean c() {
    synchronized (this.lock) {
      return this.reportedFullyDrawn;
    }
  }

  // Marks as reported and runs and clears the pending callbacks.
  public final void b() {
    synchronized (this.lock) {
      this.reportedFullyDrawn = true;
      Iterator<Function0> iterator = this.onReportCallbacks.iterator();
      while (iterator.hasNext()) {
        iterator.next().invoke();
      }
      // Callbacks run while holding the lock, and clearing afterwards means each one runs only
      // once.
      this.onReportCallbacks.clear();
    }
  }
}

/*
 * Sits in the androidx.activity package and calls classes there directly, pinning down their
 * behaviour by assertions only, next to public types such as Cancellable, FullyDrawnReporter and
 * OnBackPressedDispatcher. Each test fixes an observable outcome: a change count, which registered
 * Cancellable gets cancelled, a reported flag, the tag each owner is stored under, and the order
 * of the float and int values that go in and come back out.
 */
package androidx.activity

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LibraryFragmentsTest {
  /**
   * A concrete subclass that passes false to its base constructor and gives d an empty body.
   */
  private class Callback : o_2(false) {
    override fun d() {}
  }

  @Test
  fun backCallbackTracksItsEnabledStateAndCancelsWhatIsStillRegistered() {
    val callback = Callback()
    // Counts calls to the lambda given to k; after j(true) the test expects exactly one call.
    var changes = 0
    callback.k { changes++ }
    callback.j(true)
    assertTrue(callback.g())
    assertEquals(1, changes)

    // Of the two registered Cancellables, the one also passed to i is expected to survive h, so
    // the list holds only "kept".
    val cancelled = mutableListOf<String>()
    val kept = object : Cancellable { override fun cancel() { cancelled += "kept" } }
    val removed = object : Cancellable { override fun cancel() { cancelled += "removed" } }
    callback.a(kept)
    callback.a(removed)
    callback.i(removed)
    callback.h()
    assertEquals(listOf("kept"), cancelled)
  }

  @Test
  fun fullyDrawnReporterCountsAsReportedOnceItHasReported() {
    // Given an executor that runs each task on the calling thread, with an empty action.
    val reporter = m_2({ it.run() }) {}
    assertFalse(reporter.c())
    reporter.b()
    assertTrue(reporter.c())
  }

  @Test
  fun viewTreeOwnersAreStoredUnderTheirOwnTags() {
    val view = View(RuntimeEnvironment.getApplication())
    val fullyDrawn = object : FullyDrawnReporterOwner {
      override val fullyDrawnReporter = FullyDrawnReporter({ it.run() }) {}
    }
    val backPressed = object : OnBackPressedDispatcherOwner {
      override val onBackPressedDispatcher = OnBackPressedDispatcher()
      // The lifecycle is never read here; reading it would throw.
      override val lifecycle get() = throw UnsupportedOperationException()
    }
    s_2.a(view, fullyDrawn)
    t_2.a(view, backPressed)
    // Each owner must sit under its own tag key from r_2, so the two never overwrite one another.
    assertSame(fullyDrawn, view.getTag(r_2.a))
    assertSame(backPressed, view.getTag(r_2.b))
  }

  @Test
  fun backEventBridgeKeepsTheConstructorOrder() {
    // The values 1, 2, 0.5 and 1 are expected back from d, e, b and c in turn, so any change in
    // argument order fails here.
    val event = a_2.a.a(1f, 2f, 0.5f, 1)
    assertEquals(1f, a_2.a.d(event))
    assertEquals(2f, a_2.a.e(event))
    assertEquals(0.5f, a_2.a.b(event))
    assertEquals(1, a_2.a.c(event))
  }
}

/*
 * Tests ShenAIView, both as created by the React Native view manager and constructed directly:
 * touch handling, disposal, and how pausing turns the camera off while resuming brings it back. A
 * separate ShenAIAndroidSDK object sets and reads the camera mode, so the mode the view changes on
 * pause and resume is visible to every SDK object alike. A hand-made lifecycle-owning context
 * checks that the view follows a host lifecycle by itself only while it is attached to a window.
 */
package ai.peldaria.shenai_sdk

import ai.peldaria.shenai_sdk_react_native.ShenaiSdkViewManager
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Lifecycling
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ThemedReactContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShenAIViewTest {
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val manager = ShenaiSdkViewManager()
  /**
   * createView assigns the view id 7, which droppingTheViewPausesIt checks.
   */
  private val view = manager.createView(7, ThemedReactContext(ReactApplicationContext(activity.application), activity))
  private val sdk = ShenAIAndroidSDK()

  /**
   * Builds a single-pointer event at (10, 20) with equal down and event times; the result is
   * whether the view consumed it.
   */
  private fun touch(action: Int) =
      view.onTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10f, 20f, 0))

  @Test
  fun touchesAreQueuedToTheRendererUntilItIsDisposedAndDisposingStopsRendering() {
    activity.setContentView(view)
    assertTrue(view.isRenderingAllowed)
    // Down, move and up are consumed while rendering is allowed, but a secondary pointer going
    // down is not.
    assertTrue(touch(MotionEvent.ACTION_DOWN))
    assertTrue(touch(MotionEvent.ACTION_MOVE))
    assertTrue(touch(MotionEvent.ACTION_UP))
    assertFalse(touch(MotionEvent.ACTION_POINTER_DOWN))
    // After disposal rendering is no longer allowed, and even a plain down is refused.
    view.disposeSafely()
    assertFalse(view.isRenderingAllowed)
    assertFalse(touch(MotionEvent.ACTION_DOWN))
  }

  @Test
  fun pauseSwitchesTheCameraOffAndResumeRestoresAModeThatWasOn() {
    sdk.setCameraMode(ShenAIAndroidSDK.CameraMode.FACING_ENVIRONMENT)
    // Pausing switches the camera off but remembers FACING_ENVIRONMENT, so resume can restore it.
    view.activityPaused()
    assertEquals(ShenAIAndroidSDK.CameraMode.OFF, sdk.cameraMode)
    view.activityResumed()
    assertEquals(ShenAIAndroidSDK.CameraMode.FACING_ENVIRONMENT, sdk.cameraMode)

    // If the camera was already off, pause and resume keep it off instead of restoring an earlier
    // mode.
    sdk.setCameraMode(ShenAIAndroidSDK.CameraMode.OFF)
    view.activityPaused()
    view.activityResumed()
    assertEquals(ShenAIAndroidSDK.CameraMode.OFF, sdk.cameraMode)
  }

  /** A context whose lifecycle hands its events to the observers, as an AndroidX activity does. */
  private class LifecycleContext(base: Context) : ContextWrapper(base), LifecycleOwner {
    /**
     * Maps each registered observer to its adapted form, so removeObserver can drop it by the same
     * key.
     */
    val observers = mutableMapOf<LifecycleObserver, LifecycleEventObserver>()
    override val lifecycle = object : Lifecycle() {
      // Always reports RESUMED; only dispatched events reach the observers, and the state itself
      // never moves.
      override val currentState = State.RESUMED
      // Lifecycling adapts whatever observer type the view registers into one that accepts events.
      override fun addObserver(observer: LifecycleObserver) { observers[observer] = Lifecycling.lifecycleEventObserver(observer) }
      override fun removeObserver(observer: LifecycleObserver) { observers.remove(observer) }
    }

    /**
     * Delivers the event to every observer still registered; removed observers no longer see it.
     */
    fun dispatch(event: Lifecycle.Event) = observers.values.forEach { it.onStateChanged(this, event) }
  }

  @Test
  fun aLifecycleOwnerContextPausesAndResumesTheViewItselfUntilTheViewLeavesItsWindow() {
    val context = LifecycleContext(activity)
    val owned = ShenAIView(context)
    // While the view is attached to a window, it reacts to the context's lifecycle events with no
    // activity callbacks involved.
    activity.setContentView(owned)
    sdk.setCameraMode(ShenAIAndroidSDK.CameraMode.FACING_USER)
    context.dispatch(Lifecycle.Event.ON_PAUSE)
    assertEquals(ShenAIAndroidSDK.CameraMode.OFF, sdk.cameraMode)
    context.dispatch(Lifecycle.Event.ON_RESUME)
    assertEquals(ShenAIAndroidSDK.CameraMode.FACING_USER, sdk.cameraMode)

    (owned.parent as ViewGroup).removeView(owned)
    // Once detached, the view ignores the context's events, so this pause leaves the camera on.
    context.dispatch(Lifecycle.Event.ON_PAUSE)
    assertEquals(ShenAIAndroidSDK.CameraMode.FACING_USER, sdk.cameraMode)
  }

  @Test
  fun droppingTheViewPausesIt() {
    assertEquals(7, view.id)
    sdk.setCameraMode(ShenAIAndroidSDK.CameraMode.FACING_USER)
    // Dropping the instance through the manager pauses the view, which switches the camera off.
    manager.onDropViewInstance(view)
    assertEquals(ShenAIAndroidSDK.CameraMode.OFF, sdk.cameraMode)
  }
}

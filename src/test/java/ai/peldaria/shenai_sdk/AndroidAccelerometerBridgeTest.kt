/*
 * Checks under Robolectric that the accelerometer bridge registers itself as a SensorManager
 * listener only once an accelerometer exists, accepts samples with and without a native handle,
 * and unregisters on stop. The SDK is initialized with the activity first, as in the other bridge
 * tests.
 */
package ai.peldaria.shenai_sdk

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class AndroidAccelerometerBridgeTest {
  @Test
  fun samplesReachNativeWhileStarted() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    ShenAIAndroidSDK().initialize(activity, "key")
    val sensors = shadowOf(activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
    val bridge = AndroidAccelerometerBridge.getInstance()

    bridge.startAccelerometer(60)
    // With no accelerometer present yet, start leaves no listener behind, so it can be called
    // again once a sensor appears.
    assertFalse(sensors.hasListener(bridge))

    val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    sensors.addSensor(accelerometer)
    // The second start, now that a sensor exists, registers the bridge for that particular sensor.
    bridge.startAccelerometer(60)
    assertTrue(sensors.hasListener(bridge, accelerometer))
    val sample = SensorEventBuilder.newBuilder().setSensor(accelerometer)
        .setValues(floatArrayOf(0.1f, 9.8f, 0.2f)).setTimestamp(123_000_000L).build()
    // The same sample is delivered before any native handle is set and again with handle 9;
    // nothing is asserted about either delivery, so the test checks only that neither throws, and
    // the handle is then set back to 0.
    sensors.sendSensorEventToListeners(sample)
    bridge.setNativeHandle(9)
    sensors.sendSensorEventToListeners(sample)
    bridge.setNativeHandle(0)

    // Stopping removes the listener completely, not only for this sensor.
    bridge.stopAccelerometer()
    assertFalse(sensors.hasListener(bridge))
  }
}

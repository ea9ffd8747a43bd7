/*
 * Runs the Camera2 side of ShenaiSdkAndroid against Robolectric's shadow CameraManager: choosing a
 * camera by facing, permission requests and retries, a frame watchdog, surface retries, manual
 * exposure and locking, and teardown. Before every test the SDK is initialized with the activity,
 * given a surface and granted the camera permission, and DeinitializeCamera runs after each test.
 * Private fields such as cameraCaptureSession, captureCallback and lastReportedCameraErrorCode are
 * read by reflection, so renaming them breaks these tests. Camera work finishes on another thread,
 * so the tests poll for up to five seconds and advance the main looper by hand.
 */
package ai.peldaria.shenai_sdk

import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.os.Bundle
import android.os.Looper
import android.util.Range
import android.util.SizeF
import android.view.Surface
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.TotalCaptureResultBuilder
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ShenaiSdkAndroidCameraTest {
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val cameras = shadowOf(activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager)
  /**
   * A getter, so each read returns whatever instance the static accessor holds now, including
   * after a later initialize in the same test.
   */
  private val instance get() = ShenaiSdkAndroid.getSdkInstance()

  @Before
  fun setUp() {
    // The native engine starts the camera once initialize has attached the activity and a surface is provided.
    ShenAIAndroidSDK().initialize(activity, "key")
    ShenaiSdkAndroid.ProvideSurfaceForCamera(Surface(SurfaceTexture(0)))
    shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
  }

  @After
  fun tearDown() = ShenaiSdkAndroid.DeinitializeCamera()

  /**
   * Registers a FULL-level camera with the manual-sensor capability, auto and continuous-video
   * autofocus, ISO 100 to 3200 and exposure from 1 µs to 100 ms; physical width and focal length
   * are optional, so tests can compare cameras with and without them.
   */
  private fun addCamera(id: String, facing: Int, orientation: Int, sensorWidthMm: Float? = null, focalLengthMm: Float? = null) {
    val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
    shadowOf(characteristics).apply {
      set(CameraCharacteristics.LENS_FACING, facing)
      set(CameraCharacteristics.SENSOR_ORIENTATION, orientation)
      set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
      set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
          intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
      set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES,
          intArrayOf(CameraMetadata.CONTROL_AF_MODE_AUTO, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO))
      set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, Range(100, 3200))
      set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, Range(1_000L, 100_000_000L))
      if (sensorWidthMm != null) set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF(sensorWidthMm, 4f))
      if (focalLengthMm != null) set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(focalLengthMm))
    }
    cameras.addCamera(id, characteristics)
  }

  /**
   * The code of the last reported error; a clean setup leaves it at -1.
   */
  private fun lastReportedError() = ReflectionHelpers.getField<Int>(instance, "lastReportedCameraErrorCode")

  /**
   * The live request builder; the tests read back the controls the SDK set on it.
   */
  private fun requestBuilder() = ReflectionHelpers.getField<CaptureRequest.Builder?>(instance, "captureRequestBuilder")

  /** Hands the capture callback a completed frame with these AE and AWB states, as the camera does. */
  private fun completeFrame(aeState: Int, awbState: Int) {
    val callback = ReflectionHelpers.getField<CameraCaptureSession.CaptureCallback>(instance, "captureCallback")
    // The ISO of 400 placed in this result is what GetCameraExposureParameters later reports as
    // iso.
    val result = TotalCaptureResultBuilder.newBuilder()
        .set(CaptureResult.CONTROL_AE_STATE, aeState)
        .set(CaptureResult.CONTROL_AWB_STATE, awbState)
        .set(CaptureResult.SENSOR_SENSITIVITY, 400)
        .build()
    callback.onCaptureCompleted(ReflectionHelpers.getField(instance, "cameraCaptureSession"), requestBuilder()!!.build(), result)
  }

  /** Waits for what the camera thread does. */
  private fun await(what: String, condition: () -> Boolean) {
    // Polls every 20 ms and fails with the given message after five seconds, because the camera
    // thread finishes its work without signalling the test.
    val deadline = System.currentTimeMillis() + 5_000
    while (!condition()) {
      assertTrue(what, System.currentTimeMillis() < deadline)
      Thread.sleep(20)
    }
  }

  /**
   * A non-null session means that opening the camera and configuring the session have both
   * finished.
   */
  private fun awaitSession() = await("no capture session") { ReflectionHelpers.getField<Any?>(instance, "cameraCaptureSession") != null }

  @Test
  fun setupOpensTheCameraOfTheRequestedFacingAndStartsTheSession() {
    addCamera("0", CameraMetadata.LENS_FACING_BACK, 90, sensorWidthMm = 5.6f, focalLengthMm = 4f)
    addCamera("1", CameraMetadata.LENS_FACING_FRONT, 0)

    // true selects the front camera, whose rotation 270 and FoV 50 differ from the back camera's
    // figures below; the front camera has no physical size or focal length set.
    ShenaiSdkAndroid.SetupCamera(true)
    awaitSession()
    assertEquals(270L, ShenaiSdkAndroid.GetRotation())
    assertEquals(50.0, ShenaiSdkAndroid.GetFoV(), 0.0)
    assertEquals("FULL", ShenaiSdkAndroid.GetCameraHardwareLevel())
    // Capabilities come back as names with BACKWARD_COMPATIBLE before MANUAL_SENSOR, even though
    // addCamera lists them the other way round.
    assertArrayEquals(arrayOf("BACKWARD_COMPATIBLE", "MANUAL_SENSOR"), ShenaiSdkAndroid.GetCameraCapabilities())
    // Of the two offered autofocus modes, the request ends up with continuous video.
    assertEquals(CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO, requestBuilder()!!.get(CaptureRequest.CONTROL_AF_MODE))
    assertEquals(-1, lastReportedError())

    // Tearing down before the second setup lets the back camera open from scratch.
    ShenaiSdkAndroid.DeinitializeCamera()
    ShenaiSdkAndroid.SetupCamera(false)
    awaitSession()
    assertEquals(90L, ShenaiSdkAndroid.GetRotation())
    // For the back camera, 2·atan(5.6 / (2·4)) is about 69.98°, which lies inside the 0.1
    // tolerance around 70.
    assertEquals(70.0, ShenaiSdkAndroid.GetFoV(), 0.1)
  }

  @Test
  fun withoutACameraOfThatFacingTheFirstIsUsedAndWithoutAnyItReportsNoCameraDevice() {
    // With no camera at all, setup reports code 2 right away, with no waiting.
    ShenaiSdkAndroid.SetupCamera(true)
    assertEquals(2, lastReportedError())

    addCamera("0", CameraMetadata.LENS_FACING_BACK, 90)
    // With only a back camera present, a front request falls back to it, hence rotation 90.
    ShenaiSdkAndroid.SetupCamera(true)
    awaitSession()
    assertEquals(90L, ShenaiSdkAndroid.GetRotation())
  }

  @Test
  fun withoutThePermissionItAsksAndRetriesUntilGranted() {
    addCamera("1", CameraMetadata.LENS_FACING_FRONT, 270)
    shadowOf(activity.application).denyPermissions(Manifest.permission.CAMERA)
    ShenaiSdkAndroid.SetupCamera(true)
    val request = shadowOf(activity).lastRequestedPermission
    assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)
    assertEquals(108, request.requestCode)

    // After a later grant, one second of looper time lets the pending retry find the permission
    // and open the camera.
    shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    awaitSession()
  }

  @Test
  fun aRefusedPermissionEndsTheRetriesUnlessTheManifestAsksForAutoRetry() {
    addCamera("1", CameraMetadata.LENS_FACING_FRONT, 270)
    shadowOf(activity.application).denyPermissions(Manifest.permission.CAMERA)
    // With a rationale to show, the denial counts as a refusal: one second later code 3 is
    // reported and the retries end.
    shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
    ShenaiSdkAndroid.SetupCamera(true)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    assertEquals(3, lastReportedError())
    ShenaiSdkAndroid.DeinitializeCamera()

    // The manifest flag turns on automatic retrying; initialize runs again after the metadata
    // change, before setup.
    shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).applicationInfo!!.metaData =
        Bundle().apply { putBoolean("ai.peldaria.shenai_sdk.CAMERA_PERMISSION_AUTO_RETRY", true) }
    ShenAIAndroidSDK().initialize(activity, "key")
    ShenaiSdkAndroid.SetupCamera(true)
    val firstRequest = shadowOf(activity).lastRequestedPermission
    // Within six seconds the permission is requested again, as a new request object.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
    assertNotSame(firstRequest, shadowOf(activity).lastRequestedPermission)
    shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
    // Once granted, the next retry opens the camera.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    awaitSession()
  }

  @Test
  fun aDisconnectedDeviceReportsItUnavailable() {
    addCamera("1", CameraMetadata.LENS_FACING_FRONT, 270)
    ShenaiSdkAndroid.SetupCamera(true)
    awaitSession()
    cameras.triggerDisconnect()
    // The disconnect is reported from the camera thread, so the test waits for code 5 instead of
    // checking at once.
    await("no device error") { lastReportedError() == 5 }
  }

  @Test
  fun theWatchdogReopensACameraThatDeliversNoFramesUnlessItIsTurnedOffBeforeTheRestart() {
    addCamera("1", CameraMetadata.LENS_FACING_FRONT, 270)
    ShenaiSdkAndroid.SetupCamera(true)
    awaitSession()
    // Keeps the first device, so a reopen can be recognised by identity.
    val stalled = ReflectionHelpers.getField<Any>(instance, "cameraDevice")
    // No frames ever arrive, so each 500 ms step gives the watchdog a chance to act, until a
    // different device has been opened.
    await("no restart") {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
      ReflectionHelpers.getField<Any?>(instance, "cameraDevice").let { it != null && it !== stalled }
    }

    awaitSession()
    shadowOf(Looper.getMainLooper()).idle()
    // Four seconds of clock time without frames makes the watchdog post a restart; the wait ends
    // once that restart is queued.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(4))
    await("no restart posted") { !shadowOf(Looper.getMainLooper()).isIdle }
    // Deinitializing before the queued restart runs must leave no camera open and none opening.
    ShenaiSdkAndroid.DeinitializeCamera()
    shadowOf(Looper.getMainLooper()).idle()
    assertFalse(ReflectionHelpers.getField<Boolean>(instance, "cameraOpenInProgress"))
    assertEquals(null, ReflectionHelpers.getField<Any?>(instance, "cameraDevice"))
  }

  @Test
  fun withoutAValidSurfaceTheRetriesEndWithAReportedError() {
    addCamera("1", CameraMetadata.LENS_FACING_FRONT, 270)
    val surface = Surface(SurfaceTexture(0))
    ShenaiSdkAndroid.ProvideSurfaceForCamera(surface)
    // A released surface is invalid, so setup keeps retrying; after 31 seconds the retries have
    // ended with code 0 reported and the retry handler cleared.
    surface.release()
    ShenaiSdkAndroid.SetupCamera(true)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
    assertEquals(0, lastReportedError())
    assertEquals(null, ReflectionHelpers.getField<Any?>(instance, "retryHandler"))
  }

  @Test
  fun manualParametersMustLieInTheCameraRangesAndLockingReturnsToAutomatic() {
    // Manual parameters are refused while no camera is open.
    assertFalse(ShenaiSdkAndroid.ChangeCameraParameters(200, 10_000))
    addCamera("1", CameraMetadata.LENS_FACING_FRONT, 270)
    ShenaiSdkAndroid.SetupCamera(true)
    awaitSession()

    // The range ends are inclusive: ISO 3200 with a 100 ms exposure is accepted, and accepting it
    // turns auto-exposure off.
    assertTrue(ShenaiSdkAndroid.ChangeCameraParameters(3200, 100_000_000))
    assertEquals(CameraMetadata.CONTROL_AE_MODE_OFF, requestBuilder()!!.get(CaptureRequest.CONTROL_AE_MODE))
    // ISO 3201 and 99 fall just outside 100 to 3200, and 999 ns lies just under the 1,000 ns
    // minimum exposure, so each is refused.
    assertFalse(ShenaiSdkAndroid.ChangeCameraParameters(3201, 10_000))
    assertFalse(ShenaiSdkAndroid.ChangeCameraParameters(99, 10_000))
    assertFalse(ShenaiSdkAndroid.ChangeCameraParameters(200, 999))

    // Locking puts auto-exposure back to ON with the AE lock set.
    ShenaiSdkAndroid.LockCamera()
    assertEquals(CameraMetadata.CONTROL_AE_MODE_ON, requestBuilder()!!.get(CaptureRequest.CONTROL_AE_MODE))
    assertEquals(true, requestBuilder()!!.get(CaptureRequest.CONTROL_AE_LOCK))
    // Unlocking leaves the AWB lock cleared.
    ShenaiSdkAndroid.UnlockCamera()
    assertEquals(false, requestBuilder()!!.get(CaptureRequest.CONTROL_AWB_LOCK))

    // A frame converged for both AE and AWB lets TryLockCamera lock right away.
    completeFrame(CameraMetadata.CONTROL_AE_STATE_CONVERGED, CameraMetadata.CONTROL_AWB_STATE_CONVERGED)
    assertTrue(ShenaiSdkAndroid.TryLockCamera(10))
    assertEquals(true, requestBuilder()!!.get(CaptureRequest.CONTROL_AE_LOCK))
    // Without a converged frame the reload waits out its timeout, then locks at the current values anyway.
    completeFrame(CameraMetadata.CONTROL_AE_STATE_SEARCHING, CameraMetadata.CONTROL_AWB_STATE_CONVERGED)
    var reloaded: Boolean? = null
    // ReloadCameraParameters blocks its caller, so it runs on a worker thread while the test
    // advances the main looper in 10 ms steps until the worker ends.
    val worker = Thread { reloaded = ShenaiSdkAndroid.ReloadCameraParameters(10) }.apply { start() }
    while (worker.isAlive) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
      worker.join(20)
    }
    assertEquals(false, reloaded)
    assertEquals(true, requestBuilder()!!.get(CaptureRequest.CONTROL_AE_LOCK))

    // Values the frame did not report, frame duration and aperture, come back as JSON null rather
    // than missing keys; iso comes from the completed frame and the limits from addCamera.
    val json = JSONObject(ShenaiSdkAndroid.GetCameraExposureParameters())
    assertEquals(400, json.getInt("iso"))
    assertTrue(json.isNull("frame_duration_ns"))
    assertEquals(100, json.getInt("iso_min"))
    assertEquals(100_000_000L, json.getLong("exposure_time_max_ns"))
    assertTrue(json.isNull("aperture"))
    assertEquals(0.0, json.getDouble("exposure_compensation"), 0.0)
  }

  @Test
  fun deinitializeClosesTheSessionAndStopsTheRetries() {
    addCamera("1", CameraMetadata.LENS_FACING_FRONT, 270)
    ShenaiSdkAndroid.SetupCamera(true)
    awaitSession()
    ShenaiSdkAndroid.DeinitializeCamera()
    // After deinitialize, parameter changes are refused again.
    assertFalse(ShenaiSdkAndroid.ChangeCameraParameters(200, 10_000))

    // A setup still waiting for permission that is deinitialized before the grant must not open
    // the camera when its pending retry comes due.
    shadowOf(activity.application).denyPermissions(Manifest.permission.CAMERA)
    ShenaiSdkAndroid.SetupCamera(true)
    ShenaiSdkAndroid.DeinitializeCamera()
    shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    assertEquals(null, ReflectionHelpers.getField<Any?>(instance, "cameraDevice"))
  }
}

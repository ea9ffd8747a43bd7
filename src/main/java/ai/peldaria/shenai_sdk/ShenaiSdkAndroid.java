/*
 * Runs one Android camera2 camera on behalf of a native layer. A lazily created singleton is given
 * an Activity and a Surface. Static entry points then open the front or back camera, stream a
 * repeating record request into that surface, lock or override exposure, and expose field of view,
 * rotation and exposure readings. Opening goes through a permission check, a main-looper retry
 * timer, and a HandlerThread on which the device, session and per-frame callbacks run. Shared
 * state sits behind cameraLifecycleLock, and integer tokens tag each open request and device so
 * that callbacks from a superseded open close themselves or do nothing. deinitializeCamera bumps
 * those tokens, closes the session and device, and waits briefly for the close acknowledgement; a
 * watchdog reopens the camera when frames stop arriving.
 */
package ai.peldaria.shenai_sdk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.RggbChannelVector;
import android.net.Uri;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Range;
import android.util.Rational;
import android.util.SizeF;
import android.view.Surface;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class ShenaiSdkAndroid 
{
    /**
     * Only a flag: lockCamera and unlockCamera set AUTOMATIC and changeCameraParameters sets
     * MANUAL; assigning it does not itself change any capture request.
     */
    public  enum   CameraMode {AUTOMATIC, MANUAL}
    public  enum   ShenaiLoggingLevel {DEBUG, INFO, WARNING, ERROR}
    /**
     * One constant per camera2 REQUEST_AVAILABLE_CAPABILITIES value that acquireCameraCapabilities
     * recognises; getCameraCapabilities returns their names as strings.
     */
    public  enum   CameraCapabilities {BACKWARD_COMPATIBLE, MANUAL_SENSOR, MANUAL_POST_PROCESSING, RAW, PRIVATE_REPROCESSING, READ_SENSOR_SETTINGS, BURST_CAPTURE, YUV_REPROCESSING, DEPTH_OUTPUT, CONSTRAINED_HIGH_SPEED_VIDEO, MOTION_TRACKING, LOGICAL_MULTI_CAMERA, MONOCHROME, SECURE_IMAGE_DATA, SYSTEM_CAMERA, OFFLINE_PROCESSING}
    /**
     * acquireHardwareLevel maps any INFO_SUPPORTED_HARDWARE_LEVEL value it does not match to
     * UNKNOWN.
     */
    public  enum   HardwareLevel {LIMITED, FULL, LEGACY, LEVEL_3, EXTERNAL, UNKNOWN}

    /**
     * Created by getSdkInstance. Most static entry points dereference it directly and throw
     * NullPointerException if getSdkInstance has not run yet. DeinitializeCamera, HandleEvent and
     * GetCameraExposureParameters check for null first.
     */
    private static ShenaiSdkAndroid SDK_INSTANCE;
    /**
     * Shared by every instance. A message of level L passes when loggingLevel.ordinal() <=
     * L.ordinal(), so DEBUG (ordinal 0) passes every level and ERROR (ordinal 3) passes only
     * errors.
     */
    private static ShenaiLoggingLevel loggingLevel = ShenaiLoggingLevel.DEBUG;
    private static final String CAMERA_DEBUG_FLAG = "MXDBG_CAMERA";
    /**
     * Sentinel held in lastReportedCameraErrorCode meaning no error has been reported since the
     * retry timer started; it is never passed to nativeOnCameraError.
     */
    private static final int NO_REPORTED_CAMERA_ERROR = -1;
    /**
     * Error codes passed to nativeOnCameraError; their integer values are what the native side
     * receives, so renumbering them changes that contract.
     */
    private static final int CAMERA_ERROR_UNKNOWN = 0;
    private static final int CAMERA_ERROR_UNSUPPORTED_MODE = 1;
    private static final int CAMERA_ERROR_NO_CAMERA_DEVICE = 2;
    private static final int CAMERA_ERROR_PERMISSION_NOT_GRANTED = 3;
    private static final int CAMERA_ERROR_INVALID_DEVICE_ID = 4;
    private static final int CAMERA_ERROR_DEVICE_UNAVAILABLE = 5;
    /**
     * Passed to ActivityCompat.requestPermissions. The outcome is learned by the retry timer
     * polling checkSelfPermission, not from a result callback.
     */
    private static final int CAMERA_PERMISSIONS_REQUEST_CODE = 108;
    /**
     * Boolean application meta-data key; when true, the retry timer keeps re-requesting the
     * permission and may show the settings prompt instead of giving up.
     */
    private static final String CAMERA_PERMISSION_AUTO_RETRY_META_DATA = "ai.peldaria.shenai_sdk.CAMERA_PERMISSION_AUTO_RETRY";
    /**
     * Spacing of ordinary retry ticks; with MAX_RETRY_COUNT of 30 a retry timer gives up after
     * about 30 seconds.
     */
    private static final long RETRY_INTERVAL_MS = 1000;
    /**
     * Minimum gap between permission re-requests and between settings prompts in auto-retry mode.
     */
    private static final long CAMERA_PERMISSION_AUTO_RETRY_INTERVAL_MS = 5000;
    /**
     * Time after a permission request during which a focused activity is not yet taken as proof
     * that the user declined.
     */
    private static final long CAMERA_PERMISSION_RESULT_GRACE_MS = 500;
    private static final int MAX_RETRY_COUNT = 30;
    /**
     * A capture session whose last completed frame is at least this old gets restarted by
     * captureWatchdogRunnable.
     */
    private static final long CAPTURE_WATCHDOG_TIMEOUT_MS = 3000;
    private Activity mainActivity = null;

    private boolean sdk_lib_loaded = false;
    /**
     * Guards the device, session, builder, token, retry and permission fields. Native error
     * callbacks are invoked while it is held, so they see a consistent token state.
     */
    private final Object cameraLifecycleLock = new Object();

    private ShenAIAndroidSDK.EventCallback eventCallback = null;
    public final double getFoV() {return this.fov;}
    public final  long  getRotation() {return this.rotation;}
    public final  long  getSensitivity() {return this.currentSensitivity;}
    public final  long  getExposureTime() {return this.currentExposureTime;}

    /**
     * Horizontal field of view in degrees, set during initializeCamera from sensor width and focal
     * length; it stays 0 until an open reaches that step.
     */
    private double fov = 0;
    private long rotation = 0;

    private CameraManager cameraManager;
    private Surface      cameraSurface;
    private CameraDevice cameraDevice;
    private CameraCaptureSession cameraCaptureSession;
    private CaptureRequest.Builder captureRequestBuilder;
    private Range<Integer> sensitivityRange;
    private Range<Long>    exposureTimeRange;
    /**
     * Values from the latest completed capture result, written by captureCallback on the camera
     * thread; getExposureParametersJson reports zero or negative values as JSON null.
     */
    private int    currentSensitivity    = 0;
    private long   currentExposureTime   = 0;
    private long   currentFrameDuration  = 0;
    private boolean currentAeLock        = false;
    private boolean currentAwbLock       = false;
    private int    currentAeMode         = CameraMetadata.CONTROL_AE_MODE_ON;
    private int    currentAeState        = CameraMetadata.CONTROL_AE_STATE_INACTIVE;
    private float  currentLensAperture   = 0.0f;
    private int    currentAeExposureCompensation = 0;
    private long   currentSensorTimestamp = 0;
    private Range<Integer> aeCompensationRange;
    private Rational aeCompensationStep;
    private float  minAvailableAperture  = 0.0f;
    private float  maxAvailableAperture  = 0.0f;
    private Rect   activeArraySize;
    private long   minFrameDuration      = 0;
    private long   maxFrameDuration      = 0;
    /**
     * Concatenated toString of the latest white-balance gains and colour-correction transform; it
     * stays null until a frame carries both.
     */
    private String colorCorrection       = null;
    /**
     * Created on first open and kept alive across deinitializeCamera, which only drops the
     * handler; a later open reuses the thread while it is alive.
     */
    private HandlerThread cameraThread;
    private Handler      cameraThreadHandler;
    /**
     * Opened and closed on every frame from the AE and AWB states; tryLockCamera waits on the
     * converged one. A new pair is made on each open.
     */
    private ConditionVariable cameraParametersConvergedCV;
    private ConditionVariable cameraParametersLockedCV;
    /**
     * Facing the retry timer passes back to initializeCamera; set by SetupCamera and by each open
     * attempt.
     */
    private boolean retryFrontCamera;
    /**
     * Non-null exactly while a retry timer is active. scheduleRetryAttempt drops posts when it is
     * null, which is how stopRetryTimer and deinitializeCamera end a self-rescheduling attempt.
     */
    private Handler retryHandler = null;
    private int retryCount = 0;

    /**
     * Facing the watchdog uses when it reopens the camera.
     */
    private boolean       lastCameraRequestFront = true;
    /**
     * True between SetupCamera and DeinitializeCamera. The watchdog restart, surface-missing
     * retries and auto permission retries all require it.
     */
    private boolean       cameraRequestedEnabled = false;
    private boolean       cameraPermissionAutoRetryEnabled = false;
    /**
     * True from just before openCamera until a device callback or an exception clears it;
     * initializeCamera returns early while it is set, so overlapping calls do not open twice.
     */
    private boolean       cameraOpenInProgress = false;
    /**
     * While true, initializeCamera reuses activeCameraRequestToken instead of drawing a new one,
     * so a retry timer started under that token can still report errors against it.
     */
    private boolean       cameraSetupRequested = false;
    /**
     * Set when a permission request is issued and cleared when it is granted or the timer stops;
     * the retry tick uses it with the request time to judge whether the user declined.
     */
    private boolean       awaitingCameraPermissionResult = false;
    private long          cameraPermissionRequestRealtimeMs = 0;
    private boolean       cameraPermissionSettingsPromptShowing = false;
    private long          cameraPermissionSettingsPromptRealtimeMs = 0;
    /**
     * Last code sent through either report method since the retry timer started; used as the final
     * error when the timer gives up with permission granted.
     */
    private int           lastReportedCameraErrorCode = NO_REPORTED_CAMERA_ERROR;
    /**
     * Elapsed-realtime of the last completed frame; 0 tells the watchdog there is nothing to judge
     * yet.
     */
    private long          lastFrameRealtimeMs = 0;

    private Set<CameraCapabilities> cameraCapabilities;
    private HardwareLevel cameraHardwareLevel;
    private CameraMode cameraMode = CameraMode.AUTOMATIC;
    /**
     * Volatile because camera-thread callbacks read it outside the lock. It is true only while
     * deinitializeCamera runs, and during that time opens and session setups are refused.
     */
    private volatile boolean cameraClosing = false;
    /**
     * Preferred AF mode from getPreferredAfMode, applied when the session starts and restored by
     * unlockCamera.
     */
    private int  afMode;

    /**
     * activeCameraRequestToken identifies the current open request for errors raised before a
     * device exists; activeCameraDeviceToken identifies the device being opened. Both come from
     * separate counters, and deinitializeCamera advances both so that every callback from an
     * earlier open no longer matches.
     */
    private int activeCameraRequestToken = 0;
    private int activeCameraDeviceToken = 0;
    private int pendingCameraCloseToken = 0;
    /**
     * Counted down by signalPendingCameraClose when a callback for the device being closed arrives
     * with pendingCameraCloseToken; deinitializeCamera waits on it.
     */
    private CountDownLatch pendingCameraCloseLatch = null;
    private final AtomicInteger cameraRequestToken = new AtomicInteger(0);
    private final AtomicInteger cameraSessionToken = new AtomicInteger(0);
    /**
     * Rebuilt for each session and reused by lockCamera and changeCameraParameters when they
     * resubmit the repeating request; deinitializeCamera nulls it.
     */
    private CameraCaptureSession.CaptureCallback captureCallback;
    // Restarts the camera when no frame has been completed within the watchdog timeout.
    private final Runnable captureWatchdogRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the camera thread every CAPTURE_WATCHDOG_TIMEOUT_MS. A null handler or a
            // close in progress ends the chain without rescheduling.
            Handler handler = cameraThreadHandler;
            if (handler == null || cameraClosing) {
                return;
            }
            if (cameraDevice == null || cameraCaptureSession == null) {
                handler.postDelayed(this, CAPTURE_WATCHDOG_TIMEOUT_MS);
                return;
            }

            // Example: last frame at 10,000 ms and a check at 13,500 ms give staleMs 3,500, which
            // is at least 3,000, so a restart follows; a check at 12,000 ms gives 2,000 and only
            // reschedules.
            long nowMs = SystemClock.elapsedRealtime();
            long staleMs = nowMs - lastFrameRealtimeMs;
            if (lastFrameRealtimeMs == 0 || staleMs < CAPTURE_WATCHDOG_TIMEOUT_MS) {
                handler.postDelayed(this, CAPTURE_WATCHDOG_TIMEOUT_MS);
                return;
            }

            if (loggingLevel.ordinal() <= ShenaiLoggingLevel.WARNING.ordinal()) {
            }
            // Removing pending copies keeps a second check from firing before the restart. The
            // restart goes to the main looper because deinitializeCamera waits on a latch that
            // device callbacks on this camera thread count down; run here, that wait would stall
            // until its timeout.
            cameraThreadHandler.removeCallbacks(this);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // A caller that turned the camera off meanwhile gets no restart.
                    synchronized (cameraLifecycleLock) {
                        if (!cameraRequestedEnabled) {
                            return;
                        }
                    }
                    // deinitializeCamera clears cameraSetupRequested, so the reopen draws a fresh
                    // request token.
                    deinitializeCamera();
                    initializeCamera(lastCameraRequestFront);
                }
            });
        }
    };

    /**
     * Calls into native code: the facing actually chosen, an error code from the constants above,
     * and the clearing of a previous error.
     */
    private static native void nativeOnCameraFacingSelected(boolean useFrontCamera);
    private static native void nativeOnCameraError(int errorCode);
    private static native void nativeOnCameraErrorCleared();

    private static void logCameraDebug(String tag, String message) {
    }

    /**
     * Matches against the device token, so only the open whose session has started repeating can
     * clear an error.
     */
    private void clearCameraErrorIfCurrent(int requestToken) {
        synchronized (cameraLifecycleLock) {
            if (requestToken != activeCameraDeviceToken) {
                return;
            }
            lastReportedCameraErrorCode = NO_REPORTED_CAMERA_ERROR;
            nativeOnCameraErrorCleared();
        }
        logCameraDebug(CAMERA_DEBUG_FLAG, "Camera request " + requestToken + " active and error cleared.");
    }

    /**
     * Used once a device open is under way; a report from a device superseded by a later open or a
     * deinitializeCamera is dropped.
     */
    private void reportCameraErrorIfCurrent(int requestToken, int errorCode) {
        synchronized (cameraLifecycleLock) {
            if (requestToken != activeCameraDeviceToken) {
                return;
            }
            lastReportedCameraErrorCode = errorCode;
            nativeOnCameraError(errorCode);
        }
        logCameraDebug(CAMERA_DEBUG_FLAG, "Camera request " + requestToken + " failed active open (error=" + errorCode + ").");
    }

    /**
     * Used for failures before any device exists, such as a missing permission, no camera, an
     * openCamera exception or the retry timer giving up, so it matches the request token instead
     * of the device token.
     */
    private void reportCameraErrorIfCurrentRequest(int requestToken, int errorCode) {
        synchronized (cameraLifecycleLock) {
            if (requestToken != activeCameraRequestToken) {
                return;
            }
            lastReportedCameraErrorCode = errorCode;
            nativeOnCameraError(errorCode);
        }
        logCameraDebug(CAMERA_DEBUG_FLAG, "Camera request " + requestToken + " failed before open (error=" + errorCode + ").");
    }

    private boolean hasCameraDevice() {
        synchronized (cameraLifecycleLock) {
            return cameraDevice != null;
        }
    }

    private void scheduleRetryAttempt(Runnable attempt) {
        scheduleRetryAttempt(attempt, RETRY_INTERVAL_MS);
    }

    /**
     * The handler is read under the lock but posted to outside it; if the timer has been stopped
     * the attempt is silently dropped.
     */
    private void scheduleRetryAttempt(Runnable attempt, long delayMs) {
        Handler handler;
        synchronized (cameraLifecycleLock) {
            handler = retryHandler;
        }
        if (handler != null) {
            handler.postDelayed(attempt, delayMs);
        }
    }

    /**
     * Shows at most one settings dialog at a time and no more than one per
     * CAMERA_PERMISSION_AUTO_RETRY_INTERVAL_MS. It does nothing when auto retry is off or the
     * activity is finishing or destroyed.
     */
    private void maybeShowCameraPermissionSettingsPrompt(Activity activity, long nowRealtimeMs) {
        synchronized (cameraLifecycleLock) {
            if (!cameraPermissionAutoRetryEnabled) {
                return;
            }
            if (cameraPermissionSettingsPromptShowing) {
                return;
            }
            if (cameraPermissionSettingsPromptRealtimeMs != 0 &&
                    nowRealtimeMs - cameraPermissionSettingsPromptRealtimeMs < CAMERA_PERMISSION_AUTO_RETRY_INTERVAL_MS) {
                return;
            }
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            // Claiming the prompt under the lock before building the dialog stops a second caller
            // from showing another one meanwhile.
            cameraPermissionSettingsPromptShowing = true;
            cameraPermissionSettingsPromptRealtimeMs = nowRealtimeMs;
        }

        try {
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle("Camera permission required")
                    .setMessage("Grant Camera permission in app settings to start a measurement.")
                    .setPositiveButton("Open settings", (dialogInterface, which) -> openCameraPermissionSettings(activity))
                    .setNegativeButton("Cancel", null)
                    .setOnDismissListener(dialogInterface -> {
                        // On dismissal both timestamps move to now, so the next re-request or
                        // prompt waits another 5 s; dismissed at 20,000 ms,
                        // requestCameraPermission returns early until 25,000 ms.
                        synchronized (cameraLifecycleLock) {
                            cameraPermissionSettingsPromptShowing = false;
                            cameraPermissionRequestRealtimeMs = SystemClock.elapsedRealtime();
                            cameraPermissionSettingsPromptRealtimeMs = cameraPermissionRequestRealtimeMs;
                        }
                    })
                    .create();
            dialog.show();
            logCameraDebug(CAMERA_DEBUG_FLAG, "Opened camera permission settings prompt.");
        } catch (RuntimeException e) {
            // A dialog that could not be shown resets the same state as a dismissal, so the 5 s
            // spacing still applies.
            synchronized (cameraLifecycleLock) {
                cameraPermissionSettingsPromptShowing = false;
                cameraPermissionRequestRealtimeMs = SystemClock.elapsedRealtime();
                cameraPermissionSettingsPromptRealtimeMs = cameraPermissionRequestRealtimeMs;
            }
        }
    }

    /**
     * Opens the system app-details screen for this package; ActivityNotFoundException or
     * SecurityException from startActivity is ignored.
     */
    private void openCameraPermissionSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException|SecurityException e) {
        }
    }

    /**
     * Returns false when the application has no meta-data bundle, the key is absent, or the
     * package lookup fails.
     */
    private boolean readCameraPermissionAutoRetryMetaData(Activity activity) {
        try {
            ApplicationInfo applicationInfo = activity.getPackageManager().getApplicationInfo(
                    activity.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = applicationInfo.metaData;
            return metaData != null && metaData.getBoolean(CAMERA_PERMISSION_AUTO_RETRY_META_DATA, false);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Resetting lastFrameRealtimeMs to now makes the first check measure from session start
     * instead of from an older frame. Removing earlier posts keeps exactly one watchdog chain.
     */
    private void startCaptureWatchdog() {
        if (cameraThreadHandler == null) {
            return;
        }
        cameraThreadHandler.removeCallbacks(captureWatchdogRunnable);
        lastFrameRealtimeMs = SystemClock.elapsedRealtime();
        cameraThreadHandler.postDelayed(captureWatchdogRunnable, CAPTURE_WATCHDOG_TIMEOUT_MS);
    }

    /**
     * Returns null when the handler's looper thread has died; camera2 then delivers callbacks on
     * the calling thread's looper instead of posting to a dead thread.
     */
    private Handler resolveHandler(Handler handler) {
        if (handler == null) {
            return null;
        }

        Looper looper = handler.getLooper();
        if (looper == null) {
            return null;
        }

        Thread looperThread = looper.getThread();
        if (looperThread == null || !looperThread.isAlive()) {
            return null;
        }

        return handler;
    }

    /**
     * Lower-case names used as the exposure_mode value; unmatched modes give "unknown".
     */
    private static String aeModeToString(int aeMode) {
        switch (aeMode) {
            case CameraMetadata.CONTROL_AE_MODE_ON:
                return "on";
            case CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH:
                return "on_auto_flash";
            case CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH:
                return "on_always_flash";
            case CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE:
                return "on_auto_flash_redeye";
            case CameraMetadata.CONTROL_AE_MODE_ON_EXTERNAL_FLASH:
                return "on_external_flash";
            case CameraMetadata.CONTROL_AE_MODE_OFF:
                return "off";
            default:
                return "unknown";
        }
    }

    /**
     * Lower-case names used as the exposure_state value; unmatched states give "unknown".
     */
    private static String aeStateToString(int aeState) {
        switch (aeState) {
            case CameraMetadata.CONTROL_AE_STATE_INACTIVE:
                return "inactive";
            case CameraMetadata.CONTROL_AE_STATE_SEARCHING:
                return "searching";
            case CameraMetadata.CONTROL_AE_STATE_CONVERGED:
                return "converged";
            case CameraMetadata.CONTROL_AE_STATE_LOCKED:
                return "locked";
            case CameraMetadata.CONTROL_AE_STATE_FLASH_REQUIRED:
                return "flash_required";
            case CameraMetadata.CONTROL_AE_STATE_PRECAPTURE:
                return "precapture";
            default:
                return "unknown";
        }
    }

    /**
     * Builds a JSON snapshot in which every key is present, with JSON null where a value is unset
     * or not reported by the camera. The result is "{}" only when JSONObject throws.
     */
    private String getExposureParametersJson() {
        try {
            JSONObject json = new JSONObject();

            Double sensitivity = (currentSensitivity > 0) ? (double) currentSensitivity : null;
            Double isoMin = (sensitivityRange != null) ? (double) sensitivityRange.getLower() : null;
            Double isoMax = (sensitivityRange != null) ? (double) sensitivityRange.getUpper() : null;

            Long exposureTime = (currentExposureTime > 0) ? currentExposureTime : null;
            Long exposureTimeMin = (exposureTimeRange != null) ? exposureTimeRange.getLower() : null;
            Long exposureTimeMax = (exposureTimeRange != null) ? exposureTimeRange.getUpper() : null;

            Long frameDuration = (currentFrameDuration > 0) ? currentFrameDuration : null;
            Long frameDurationMin = (minFrameDuration > 0) ? minFrameDuration : null;
            Long frameDurationMax = (maxFrameDuration > 0) ? maxFrameDuration : null;

            Double aperture = (currentLensAperture > 0.0f) ? (double) currentLensAperture : null;
            Double apertureMin = (minAvailableAperture > 0.0f) ? (double) minAvailableAperture : null;
            Double apertureMax = (maxAvailableAperture > 0.0f) ? (double) maxAvailableAperture : null;

            // Compensation is turned from steps into EV by multiplying by the step. With a step of
            // 1/3, index -2 gives -0.667 and a range of [-6, 6] gives -2.0 to 2.0. Without a step
            // the raw index is reported, so exposure_compensation is never null.
            Double exposureCompensationStep = (aeCompensationStep != null) ? aeCompensationStep.doubleValue() : null;
            Double exposureCompensation = (exposureCompensationStep != null)
                    ? currentAeExposureCompensation * exposureCompensationStep
                    : (double) currentAeExposureCompensation;
            Double exposureCompensationMin = (aeCompensationRange == null) ? null
                    : (exposureCompensationStep != null
                            ? aeCompensationRange.getLower() * exposureCompensationStep
                            : (double) aeCompensationRange.getLower());
            Double exposureCompensationMax = (aeCompensationRange == null) ? null
                    : (exposureCompensationStep != null
                            ? aeCompensationRange.getUpper() * exposureCompensationStep
                            : (double) aeCompensationRange.getUpper());

            putOptional(json, "iso", sensitivity);
            putOptional(json, "iso_min", isoMin);
            putOptional(json, "iso_max", isoMax);

            putOptional(json, "exposure_time_ns", exposureTime);
            putOptional(json, "exposure_time_min_ns", exposureTimeMin);
            putOptional(json, "exposure_time_max_ns", exposureTimeMax);

            putOptional(json, "frame_duration_ns", frameDuration);
            putOptional(json, "frame_duration_min_ns", frameDurationMin);
            putOptional(json, "frame_duration_max_ns", frameDurationMax);

            putOptional(json, "aperture", aperture);
            putOptional(json, "aperture_min", apertureMin);
            putOptional(json, "aperture_max", apertureMax);

            json.put("exposure_compensation", exposureCompensation);
            putOptional(json, "exposure_compensation_min", exposureCompensationMin);
            putOptional(json, "exposure_compensation_max", exposureCompensationMax);
            putOptional(json, "exposure_compensation_step", exposureCompensationStep);

            json.put("ae_locked", currentAeLock);
            json.put("awb_locked", currentAwbLock);
            json.put("exposure_mode", aeModeToString(currentAeMode));
            json.put("exposure_state", aeStateToString(currentAeState));

            return json.toString();
        } catch (JSONException e) {
            if (loggingLevel.ordinal() <= ShenaiLoggingLevel.WARNING.ordinal()) {
            }
            return "{}";
        }
    }

    /**
     * Writes JSONObject.NULL instead of null, because JSONObject.put with a null value removes the
     * key rather than storing a null.
     */
    private static void putOptional(JSONObject json, String key, Object value) throws JSONException {
        if (value == null) {
            json.put(key, JSONObject.NULL);
        } else {
            json.put(key, value);
        }
    }


    /**
     * Creates the singleton on first call and returns the same object afterwards.
     */
    public static ShenaiSdkAndroid getSdkInstance() 
    {
        if (SDK_INSTANCE == null) 
        {
            if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) 
            {
            }

            SDK_INSTANCE = new ShenaiSdkAndroid();
        }
        return SDK_INSTANCE;
    }

    private ShenaiSdkAndroid() 
    {
        if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) 
        {
        }

    }

    /**
     * Requires getSdkInstance to have run; it only forwards the surface.
     */
    public static void ProvideSurfaceForCamera(Surface cameraSurface) 
    {
        if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) 
        {
        }

        ShenaiSdkAndroid.SDK_INSTANCE.attachCameraToSurface(cameraSurface);
    }

    /**
     * Only stores the surface; it neither opens nor restarts the camera, and a running session
     * keeps the surface it was built with. A null or invalid argument keeps the current surface
     * unless that one has become invalid, in which case it is dropped. If the surface changes
     * while an open is running, the open's later check sees a different surface and abandons it in
     * favour of a retry.
     */
    public final void attachCameraToSurface(Surface cameraSurface) 
    {
        synchronized (cameraLifecycleLock) {
            Surface nextSurface = (cameraSurface != null && cameraSurface.isValid()) ? cameraSurface : null;
            if (nextSurface == null) {
                if (this.cameraSurface != null && !this.cameraSurface.isValid()) {
                    this.cameraSurface = null;
                }
                if (loggingLevel.ordinal() <= ShenaiLoggingLevel.WARNING.ordinal()) {
                }
                return;
            }

            if (this.cameraSurface == nextSurface) {
                return;
            }

            if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) {
            }

            this.cameraSurface = nextSurface;
        }
    }

    /**
     * Also rereads the auto-retry meta-data flag, so attaching a new Activity refreshes that
     * setting.
     */
    public final void attachToActivity(Activity mainActivity) 
    {
        this.mainActivity = mainActivity;
        synchronized (cameraLifecycleLock) {
            cameraPermissionAutoRetryEnabled = readCameraPermissionAutoRetryMetaData(mainActivity);
        }
    }

    /**
     * Returns the attached Activity's internal files directory; it needs both the singleton and an
     * attached Activity.
     */
    public static String GetAppSpecificDirectory() 
    {
        String appSpecificDir = ShenaiSdkAndroid.SDK_INSTANCE.mainActivity.getFilesDir().getAbsolutePath();

        if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) 
        {
        }

        return appSpecificDir;
    }

    public final String getAppDir() 
    {
        String appDir = mainActivity.getFilesDir().getAbsolutePath();

        if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) 
        {
        }

        return appDir;
    }

    /**
     * Clamps the index into the enum: -3 gives DEBUG, 2 gives WARNING and 9 gives ERROR.
     */
    public static void SetLoggingLevel(int loggingLevelIndex) 
    {
        loggingLevel = ShenaiLoggingLevel.values()[Math.max(0, Math.min(loggingLevelIndex, ShenaiLoggingLevel.values().length - 1))];
    }

    public static void SetFacePosition(float minX, float minY, float maxX, float maxY) {
        ShenaiSdkAndroid.SDK_INSTANCE.setFacePosition(minX, minY, maxX, maxY);
    }

    public final void setFacePosition(float minX, float minY, float maxX, float maxY) {
    }

    /**
     * Does nothing without a singleton or a registered callback; eventNo is used as an ordinal
     * into the Event enum's values.
     */
    public static void HandleEvent(int eventNo) 
    {
        if (ShenaiSdkAndroid.SDK_INSTANCE == null || ShenaiSdkAndroid.SDK_INSTANCE.eventCallback == null) 
        {
            return;
        }

        ShenAIAndroidSDK.Event event = ShenAIAndroidSDK.Event.values()[eventNo];

        ShenaiSdkAndroid.SDK_INSTANCE.eventCallback.onEvent(event);
    }

    public final void setEventCallback(ShenAIAndroidSDK.EventCallback eventCallback) 
    {
        this.eventCallback = eventCallback;
    }

    ////////////////////////////////////////////////
    // CAMERA ////////////////////////////////////
    //////////////////////////////////////////////

    public static void SetupCamera(boolean front_camera) 
    {
        if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal())
        {
        }

        // Marks the camera as wanted and sets cameraSetupRequested before opening, so a failed or
        // delayed open keeps one request token and the surface, permission and retry paths know a
        // retry is desired.
        ShenaiSdkAndroid instance = ShenaiSdkAndroid.SDK_INSTANCE;
        synchronized (instance.cameraLifecycleLock) {
            instance.cameraRequestedEnabled = true;
            instance.lastCameraRequestFront = front_camera;
            instance.retryFrontCamera = front_camera;
            instance.cameraSetupRequested = true;
        }
        instance.initializeCamera(front_camera, true);
    }

    /**
     * Clearing cameraRequestedEnabled first means a watchdog restart already queued on the main
     * looper sees it and skips the reopen.
     */
    public static void DeinitializeCamera() 
    {
        if (ShenaiSdkAndroid.SDK_INSTANCE == null) {
            if (loggingLevel.ordinal() <= ShenaiLoggingLevel.WARNING.ordinal()) {
            }
            return;
        }
        ShenaiSdkAndroid instance = ShenaiSdkAndroid.SDK_INSTANCE;
        synchronized (instance.cameraLifecycleLock) {
            instance.cameraRequestedEnabled = false;
        }
        instance.deinitializeCamera();
    }

    /**
     * Always allows one reopen retry. It returns the field of view once openCamera has been called
     * and 0.0 on every early exit or failure, even before the device has actually opened.
     */
    public final double initializeCamera(boolean front_camera) 
    {
        return initializeCamera(front_camera, true);
    }

    /**
     * Runs in three phases: claim the request under the lock, read characteristics and derive fov
     * and rotation outside it, then recheck under the lock and start the asynchronous open whose
     * callbacks continue on the camera thread. allowReopenRetry is false only on the single retry
     * after CAMERA_IN_USE.
     */
    private double initializeCamera(boolean front_camera, boolean allowReopenRetry) 
    {
        Activity activeActivity;
        int requestToken;
        final int deviceToken;
        Surface localCameraSurface;
        synchronized (cameraLifecycleLock) {
            if (cameraClosing) {
                if (loggingLevel.ordinal() <= ShenaiLoggingLevel.WARNING.ordinal()) {
                }
                return 0.0;
            }
            // A missing Activity, an existing device or an open in progress makes the call a
            // no-op, so repeated calls from the retry timer cannot stack opens.
            if (this.mainActivity == null || cameraDevice != null || cameraOpenInProgress) {
                if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) {
                }
                return 0.0;
            }
            Surface surface = this.cameraSurface;
            if (surface == null || !surface.isValid()) {
                if (loggingLevel.ordinal() <= ShenaiLoggingLevel.WARNING.ordinal()) {
                }
                // A missing surface schedules retries only when the camera is still wanted, the
                // caller allows reopen retries and no retry timer runs yet. They report under the
                // current request token.
                if (allowReopenRetry && cameraRequestedEnabled && retryHandler == null) {
                    startRetryTimer(activeCameraRequestToken);
                }
                return 0.0;
            }

            cameraClosing = false;
            this.lastCameraRequestFront = front_camera;
            lastFrameRealtimeMs = SystemClock.elapsedRealtime();
            this.retryFrontCamera = front_camera;
            // Example: after a deinitialize activeCameraRequestToken is 5, and SetupCamera sets
            // cameraSetupRequested, so this open uses token 5. If the permission is missing, the
            // retry timer captures 5, and its later call here reuses 5 because the flag is still
            // set, so its reports still match. The very first open sees token 0 and draws a new
            // one.
            final boolean reuseOpenRequestToken = cameraSetupRequested && activeCameraRequestToken != 0;
            cameraSetupRequested = true;
            localCameraSurface = this.cameraSurface;
            activeActivity = this.mainActivity;
            if (reuseOpenRequestToken) {
                requestToken = activeCameraRequestToken;
            } else {
                requestToken = cameraRequestToken.incrementAndGet();
                activeCameraRequestToken = requestToken;
            }
        }

        // Without the permission, the request goes to the permission flow and the retry timer. The
        // timer calls initializeCamera again once the checkSelfPermission result becomes PERMISSION_GRANTED.
        if (ContextCompat.checkSelfPermission(activeActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            // The call returns 0.0 here. Note that startRetryTimer replaces any running timer and
            // resets its count.
            requestCameraPermission(activeActivity, front_camera, requestToken, "initial");
            startRetryTimer(requestToken);
            return 0.0;
        }

        if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) 
        {
        }

        final int requiredCameraFacing = front_camera ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        final CameraDevice.StateCallback stateCallback;
        String cameraId;

        try 
        {
            // With an empty id list nothing can be opened; the error is reported under the request
            // token and no retry is started.
            cameraManager = (CameraManager) activeActivity.getSystemService(Context.CAMERA_SERVICE);
            final String[] cameraIdList = cameraManager.getCameraIdList();

            if (cameraIdList.length == 0) 
            {
                synchronized (cameraLifecycleLock) {
                    cameraSetupRequested = false;
                }
                logCameraDebug(CAMERA_DEBUG_FLAG, "No camera device available for front_camera=" + front_camera + ".");
                reportCameraErrorIfCurrentRequest(requestToken, CAMERA_ERROR_NO_CAMERA_DEVICE);
                return 0.0;
            }
            // Takes the first camera whose facing matches. If none matches, it falls back to the
            // first id in the list, whatever its facing.
            cameraId = cameraIdList[0];
            boolean foundRequiredFacing = false;

            for (String tempCameraId : cameraIdList) 
            {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(tempCameraId);

                if (characteristics.get(CameraCharacteristics.LENS_FACING) != requiredCameraFacing) continue;

                cameraId = tempCameraId;
                foundRequiredFacing = true;

                if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) 
                {
                }

                break;
            }

            if (!foundRequiredFacing && loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) 
            {
            }

            final CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
            final Integer lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
            // Reports the facing of the camera actually chosen, which differs from the request
            // when the fallback id was used.
            nativeOnCameraFacingSelected(lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_FRONT);

            acquireCameraCapabilities(cameraCharacteristics);
            acquireHardwareLevel(cameraCharacteristics);
            // Clears readings from a previous camera so the JSON snapshot shows nulls until this
            // camera delivers frames.
            this.currentFrameDuration = 0;
            this.currentAeLock = false;
            this.currentAwbLock = false;
            this.currentAeExposureCompensation = 0;
            this.currentLensAperture = 0.0f;
            this.currentAeState = CameraMetadata.CONTROL_AE_STATE_INACTIVE;
            this.currentAeMode = CameraMetadata.CONTROL_AE_MODE_ON;
            this.currentSensorTimestamp = 0;
            this.aeCompensationRange = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
            this.aeCompensationStep = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
            final float[] availableApertures = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES);
            // Scans for the extremes: apertures [2.4, 1.8] give a minimum of 1.8 and a maximum of
            // 2.4. A missing list leaves both at 0, which the JSON reports as null.
            if (availableApertures != null && availableApertures.length > 0) {
                this.minAvailableAperture = availableApertures[0];
                this.maxAvailableAperture = availableApertures[0];
                for (final float aperture : availableApertures) {
                    if (aperture < this.minAvailableAperture) {
                        this.minAvailableAperture = aperture;
                    }
                    if (aperture > this.maxAvailableAperture) {
                        this.maxAvailableAperture = aperture;
                    }
                }
            } else {
                this.minAvailableAperture = 0.0f;
                this.maxAvailableAperture = 0.0f;
            }
            final Long frameDurationMax = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_MAX_FRAME_DURATION);
            this.maxFrameDuration = (frameDurationMax != null) ? frameDurationMax : 0;

            activeArraySize = new Rect(cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE));

            /**
             * GET SENSITIVITY AND EXPOSURE TIME RANGES
             */

            SizeF sensorSize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
            float[] avFocalLengths = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);

            sensitivityRange = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);

            if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal() && sensitivityRange != null) 
            {
            }
            if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal() && sensitivityRange != null) 
            {
            }

            exposureTimeRange = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);

            if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal() && exposureTimeRange != null) 
            {
            }
            if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal() && exposureTimeRange != null) 
            {
            }

            afMode = getPreferredAfMode(cameraCharacteristics);
            float focalLengthMm = 0.0f;
            if (avFocalLengths != null && avFocalLengths.length > 0) {
                focalLengthMm = avFocalLengths[0];
            } else {
                if (loggingLevel.ordinal() <= ShenaiLoggingLevel.WARNING.ordinal()) {
                }
            }

            float sensorWidthMm = (sensorSize != null) ? sensorSize.getWidth() : 0.0f;
            // Horizontal field of view, 2·atan(w / 2f) in degrees: a 4.8 mm wide sensor with a 4.0
            // mm lens gives atan(0.6) ≈ 30.96°, so about 61.9°. A missing sensor size gives 0° and
            // zero width with zero focal length gives NaN, and both end up at 50.
            double fov = 2 * 180 * Math.atan(sensorWidthMm / (2 * focalLengthMm)) / Math.PI;
            if (Double.isNaN(fov) || fov < 5.0) {
                // Fall back to a default field of view when the computed one is unusable.
                if (loggingLevel.ordinal() <= ShenaiLoggingLevel.WARNING.ordinal()) {
                }
                fov = 50.0;
            }
            this.fov = fov;

            if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) 
            {
            }

            // A reported orientation of 0 is replaced by 270, so getRotation never returns 0 after
            // an open reaches this point.
            this.rotation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

            if (this.rotation == 0) 
            {
                this.rotation = 270;

                if (loggingLevel.ordinal() <= ShenaiLoggingLevel.WARNING.ordinal()) 
                {
                }
            }

            /**
             * APPLY CAMERA SETTINGS AND START CAMERA
             */

            synchronized (cameraLifecycleLock) {
                // The characteristic queries ran without the lock, so the surface may have been
                // replaced or a close may have begun; either case abandons this open and, if the
                // camera is still wanted, restarts the retry timer under this request token.
                if (localCameraSurface == null || localCameraSurface != this.cameraSurface || cameraClosing) {
                    if (loggingLevel.ordinal() <= ShenaiLoggingLevel.WARNING.ordinal()) {
                    }
                    if (allowReopenRetry && cameraRequestedEnabled) {
                        startRetryTimer(requestToken);
                    }
                    return 0.0;
                }

                // A new handler is made on every open because deinitializeCamera nulls it. The
                // condition variables are also replaced, so waiters only see convergence from this
                // session.
                if (cameraThread == null || !cameraThread.isAlive()) {
                    cameraThread = new HandlerThread("MX CAMERA THREAD");
                    cameraThread.start();
                }
                cameraThreadHandler = new Handler(cameraThread.getLooper());
                cameraParametersConvergedCV = new ConditionVariable();
                cameraParametersLockedCV = new ConditionVariable();
                // Device tokens come from cameraSessionToken, the same counter
                // createCaptureSession and deinitializeCamera advance, so any later session setup
                // or close makes this token stale for the session check in onConfigured.
                deviceToken = cameraSessionToken.incrementAndGet();
                activeCameraDeviceToken = deviceToken;
                cameraOpenInProgress = true;
            }

            stateCallback = new CameraDevice.StateCallback() 
            {           
                @Override
                public void onOpened(CameraDevice camera) 
                {
                    if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) 
                    {
                    }

                    // A close that began while opening gets the new device closed immediately.
                    // This check runs before the token check so the in-progress flag is cleared
                    // either way.
                    if (cameraClosing) {
                        synchronized (cameraLifecycleLock) {
                            cameraOpenInProgress = false;
                        }
                        camera.close();
                        return;
                    }

                    synchronized (cameraLifecycleLock) {
                        // A stale callback closes its device without touching the flags, which now
                        // belong to a newer open.
                        if (deviceToken != activeCameraDeviceToken) {
                            camera.close();
                            return;
                        }

                        cameraOpenInProgress = false;
                        cameraSetupRequested = false;
                        if (cameraClosing) {
                            camera.close();
                            return;
                        }

                        cameraDevice = camera;
                    }

                    // Runs on the camera thread with the token of this open, so errors from
                    // session setup are reported only while this device is current.
                    createCaptureSession(deviceToken);
                }

                @Override
                public void onDisconnected(CameraDevice camera) 
                {
                    if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) 
                    {
                    }

                    // During deinitializeCamera the tokens have already advanced, so the device
                    // being closed lands in this stale branch, which still acknowledges the
                    // pending close latch.
                    synchronized (cameraLifecycleLock) {
                        if (deviceToken != activeCameraDeviceToken) {
                            camera.close();
                            signalPendingCameraClose(deviceToken, "OPEN_DISCONNECTED_CLOSE_ACK");
                            return;
                        }
                        cameraOpenInProgress = false;
                        if (cameraDevice == camera) {
                            cameraDevice = null;
                        }
                    }

                    camera.close();
                    signalPendingCameraClose(deviceToken, "OPEN_DISCONNECTED_ACK");
                    reportCameraErrorIfCurrent(deviceToken, CAMERA_ERROR_DEVICE_UNAVAILABLE);
                }

                @Override
                public void onClosed(CameraDevice camera)
                {
                    // onClosed only acknowledges and clears state. It does not report an error,
                    // since a close is the expected result of deinitializeCamera.
                    synchronized (cameraLifecycleLock) {
                        if (deviceToken != activeCameraDeviceToken) {
                            signalPendingCameraClose(deviceToken, "OPEN_CLOSED_STALE_ACK");
                            return;
                        }
                        cameraOpenInProgress = false;
                        if (cameraDevice == camera) {
                            cameraDevice = null;
                        }
                    }

                    signalPendingCameraClose(deviceToken, "OPEN_CLOSED_ACK");
                    if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) {
                    }
                }

                @Override
                public void onError(CameraDevice camera, int error) 
                {
                    if (loggingLevel.ordinal() <= ShenaiLoggingLevel.ERROR.ordinal()) 
                    {
                    }

                    synchronized (cameraLifecycleLock) {
                        if (deviceToken != activeCameraDeviceToken) {
                            camera.close();
                            signalPendingCameraClose(deviceToken, "OPEN_ERROR_CLOSE_ACK");
                            return;
                        }
                        cameraOpenInProgress = false;
                        if (cameraDevice == camera) {
                            cameraDevice = null;
                        }
                    }

                    camera.close();
                    // The five listed device errors map to CAMERA_ERROR_DEVICE_UNAVAILABLE and any
                    // other value maps to CAMERA_ERROR_UNKNOWN.
                    int reportedError = error == CameraDevice.StateCallback.ERROR_CAMERA_DEVICE ||
                            error == CameraDevice.StateCallback.ERROR_CAMERA_DISABLED ||
                            error == CameraDevice.StateCallback.ERROR_CAMERA_IN_USE ||
                            error == CameraDevice.StateCallback.ERROR_CAMERA_SERVICE ||
                            error == CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE
                            ? CAMERA_ERROR_DEVICE_UNAVAILABLE
                            : CAMERA_ERROR_UNKNOWN;
                    logCameraDebug(CAMERA_DEBUG_FLAG, "Camera device error for request " + deviceToken +
                            " rawError=" + error + " reportedError=" + reportedError + ".");
                    signalPendingCameraClose(deviceToken, "OPEN_ERROR_ACK");
                    reportCameraErrorIfCurrent(deviceToken, reportedError);
                }
            };

            // Returns at once; the device arrives later through stateCallback on the camera
            // thread.
            cameraManager.openCamera(cameraId, stateCallback, cameraThreadHandler);

            if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) 
            {
            }

            return fov;
        } 
        catch (CameraAccessException e) 
        {
            synchronized (cameraLifecycleLock) {
                cameraOpenInProgress = false;
                cameraSetupRequested = false;
            }
            final int errorReason = e.getReason();
            // CAMERA_IN_USE is answered once by closing this side's camera and reopening with
            // retries disabled, so the recursion is at most one level deep. The nested call draws
            // a new request token because both the catch and deinitializeCamera clear
            // cameraSetupRequested.
            if (allowReopenRetry && errorReason == CameraAccessException.CAMERA_IN_USE) {
                if (loggingLevel.ordinal() <= ShenaiLoggingLevel.WARNING.ordinal()) {
                }
                deinitializeCamera();
                return initializeCamera(front_camera, false);
            }
            final int mappedError;
            // In-use, too-many-cameras and disconnected reasons become
            // CAMERA_ERROR_DEVICE_UNAVAILABLE; any other reason becomes CAMERA_ERROR_UNKNOWN.
            if (errorReason == CameraAccessException.CAMERA_IN_USE ||
                    errorReason == CameraAccessException.MAX_CAMERAS_IN_USE ||
                    errorReason == CameraAccessException.CAMERA_DISCONNECTED) {
                mappedError = CAMERA_ERROR_DEVICE_UNAVAILABLE;
            } else {
                mappedError = CAMERA_ERROR_UNKNOWN;
            }
            reportCameraErrorIfCurrentRequest(requestToken, mappedError);
            if (loggingLevel.ordinal() <= ShenaiLoggingLevel.ERROR.ordinal()) 
            {
            }
        }
        catch (IllegalArgumentException e) 
        {
            // Camera2 signals an unusable camera id or argument with IllegalArgumentException; it
            // is reported as CAMERA_ERROR_UNKNOWN and is not retried.
            synchronized (cameraLifecycleLock) {
                cameraOpenInProgress = false;
                cameraSetupRequested = false;
            }
            reportCameraErrorIfCurrentRequest(requestToken, CAMERA_ERROR_UNKNOWN);
            if (loggingLevel.ordinal() <= ShenaiLoggingLevel.ERROR.ordinal()) 
            {
            }
        }
        catch (SecurityException e) 
        {
            // A SecurityException from openCamera is reported as a permission error, even though
            // checkSelfPermission passed earlier in this call.
            synchronized (cameraLifecycleLock) {
                cameraOpenInProgress = false;
                cameraSetupRequested = false;
            }
            reportCameraErrorIfCurrentRequest(requestToken, CAMERA_ERROR_PERMISSION_NOT_GRANTED);
            if (loggingLevel.ordinal() <= ShenaiLoggingLevel.ERROR.ordinal()) 
            {
            }
        }

        return 0.0;
    }

    /**
     * Called from onOpened on the camera thread. It snapshots the device, surface and handler
     * under the lock, builds one record request for the single surface, and asks the device for a
     * session whose onConfigured starts streaming.
     */
    private void createCaptureSession(int deviceToken) 
    {
        final CameraDevice localCameraDevice;
        final Surface localCameraSurface;
        final Handler localCameraThreadHandler;
        final int sessionToken;
        synchronized (cameraLifecycleLock) {
            if (cameraClosing) {
                if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) {
                }
                return;
            }
            localCameraDevice = cameraDevice;
            localCameraSurface = cameraSurface;
            localCameraThreadHandler = cameraThreadHandler;
            // Advancing the counter makes onConfigured of any earlier session compare unequal and
            // close itself. Example: device token 7 gives session token 8; a deinitialize in
            // between moves the counter to 9, so this session closes when configured.
            sessionToken = cameraSessionToken.incrementAndGet();
            if (cameraCaptureSession != null) {
                cameraCaptureSession.close();
                cameraCaptureSession = null;
            }
        }
        if (localCameraDevice == null || localCameraSurface == null || localCameraThreadHandler == null) {
            if (loggingLevel.ordinal() <= ShenaiLoggingLevel.ERROR.ordinal()) {
            }
            return;
        }

        try {
            // TEMPLATE_RECORD with the surface as its only target; this builder is the shared one
            // that lockCamera, unlockCamera and changeCameraParameters modify and resubmit.
            final CaptureRequest.Builder requestBuilder = localCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            requestBuilder.addTarget(localCameraSurface);
            synchronized (cameraLifecycleLock) {
                captureRequestBuilder = requestBuilder;
            }
        } catch (CameraAccessException e) {
            if (loggingLevel.ordinal() <= ShenaiLoggingLevel.ERROR.ordinal()) {
            }
            reportCameraErrorIfCurrent(deviceToken, CAMERA_ERROR_UNKNOWN);
            return;
        }

        // Runs for every completed frame on the camera thread; it feeds the getters, the JSON
        // snapshot, the watchdog timestamp and the convergence condition variables.
        captureCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                if (cameraClosing || captureRequestBuilder == null) {
                    return;
                }

                // Read current camera settings
                Integer sensitivity = result.get(CaptureResult.SENSOR_SENSITIVITY);
                Long exposureTime   = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                Integer aeState     = result.get(CaptureResult.CONTROL_AE_STATE);
                Integer awbState    = result.get(CaptureResult.CONTROL_AWB_STATE);
                Long frameDuration  = result.get(CaptureResult.SENSOR_FRAME_DURATION);
                Integer currentAeModeVal = result.get(CaptureResult.CONTROL_AE_MODE);
                Integer aeExpComp   = result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
                Float currentAperture = result.get(CaptureResult.LENS_APERTURE);
                Long timestamp = result.get(CaptureResult.SENSOR_TIMESTAMP);
                Boolean aeLock  = result.get(CaptureResult.CONTROL_AE_LOCK);
                Boolean awbLock = result.get(CaptureResult.CONTROL_AWB_LOCK);

                // Update state variables
                if (sensitivity != null) currentSensitivity = sensitivity;
                if (exposureTime != null) currentExposureTime = exposureTime;
                if (frameDuration != null) currentFrameDuration = frameDuration;
                if (currentAeModeVal != null) currentAeMode = currentAeModeVal;
                // A null or zero aperture keeps the previous value, so a frame without lens data
                // does not erase the reading.
                if (currentAperture != null && currentAperture > 0.0f) currentLensAperture = currentAperture;
                if (aeExpComp != null) currentAeExposureCompensation = aeExpComp;
                if (timestamp != null) currentSensorTimestamp = timestamp;
                // Updated on every completed frame; the watchdog measures staleness from this
                // value.
                lastFrameRealtimeMs = SystemClock.elapsedRealtime();
                if (aeLock != null) currentAeLock = aeLock;
                if (awbLock != null) currentAwbLock = awbLock;

                ColorSpaceTransform colorSpaceTransform = result.get(CaptureResult.COLOR_CORRECTION_TRANSFORM);
                RggbChannelVector rggbChannelVector = result.get(CaptureResult.COLOR_CORRECTION_GAINS);

                if (colorSpaceTransform != null && rggbChannelVector != null) {
                    // Only a frame carrying both parts updates the string; otherwise the previous
                    // one stays.
                    colorCorrection = rggbChannelVector.toString() + " " + colorSpaceTransform.toString();
                }

                if (aeState != null) {
                    currentAeState = aeState;
                }

                // Determine convergence status
                if (aeState != null && awbState != null) {
                    // Exactly one variable at most is open after each frame. AE converged with AWB
                    // searching closes both, so tryLockCamera can only succeed while the latest
                    // frame shows AE and AWB converged together.
                    if (aeState == CameraMetadata.CONTROL_AE_STATE_CONVERGED && awbState == CameraMetadata.CONTROL_AWB_STATE_CONVERGED) {
                        cameraParametersConvergedCV.open();
                        cameraParametersLockedCV.close();
                    } else if (aeState == CameraMetadata.CONTROL_AE_STATE_LOCKED && awbState == CameraMetadata.CONTROL_AWB_STATE_LOCKED) {
                        cameraParametersConvergedCV.close();
                        cameraParametersLockedCV.open();
                    } else {
                        cameraParametersConvergedCV.close();
                        cameraParametersLockedCV.close();
                    }
                } else {
                    cameraParametersConvergedCV.close();
                    cameraParametersLockedCV.close();
                }
            }
        };

        CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(CameraCaptureSession session) {
                final CaptureRequest.Builder builder;
                final Handler handler;
                synchronized (cameraLifecycleLock) {
                    // Any mismatch closes the session: a newer session or a close advanced the
                    // token, or the device, handler or builder is gone.
                    if (sessionToken != cameraSessionToken.get() || cameraClosing || cameraDevice == null ||
                            cameraThreadHandler == null || captureRequestBuilder == null) {
                        if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) {
                        }
                        session.close();
                        return;
                    }
                    cameraCaptureSession = session;
                    builder = captureRequestBuilder;
                    handler = cameraThreadHandler;
                }

                // Before the first repeating request, the builder gets auto control mode and the
                // preferred AF mode; AE and AWB stay at the template defaults until lockCamera or
                // changeCameraParameters sets them.
                builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
                builder.set(CaptureRequest.CONTROL_AF_MODE, afMode);
                try {
                    session.setRepeatingRequest(builder.build(), captureCallback, resolveHandler(handler));
                    clearCameraErrorIfCurrent(deviceToken);
                    if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) {
                    }
                    // The watchdog starts only once frames are requested, so a camera that never
                    // streams is not restarted by it.
                    startCaptureWatchdog();
                } catch (CameraAccessException|IllegalStateException|IllegalArgumentException e) {
                    if (loggingLevel.ordinal() <= ShenaiLoggingLevel.ERROR.ordinal()) {
                    }
                    synchronized (cameraLifecycleLock) {
                        // The session field is cleared only if it still holds this session under
                        // the current token, so a newer session is not discarded.
                        if (cameraCaptureSession == session && sessionToken == cameraSessionToken.get()) {
                            cameraCaptureSession = null;
                        }
                    }
                    session.close();
                    reportCameraErrorIfCurrent(deviceToken, CAMERA_ERROR_UNKNOWN);
                }
            }

            @Override
            public void onConfigureFailed(CameraCaptureSession session) {
                if (loggingLevel.ordinal() <= ShenaiLoggingLevel.ERROR.ordinal()) {
                }
                // A failed configuration leaves the device open with no session; the watchdog
                // keeps rescheduling while the session field is null.
                session.close();
                reportCameraErrorIfCurrent(deviceToken, CAMERA_ERROR_UNKNOWN);
            }
        };

        // Checked again because the builder and callbacks were built without the lock.
        if (cameraClosing) {
            if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) {
            }
            return;
        }

        List<Surface> surfaces = new ArrayList<>();
        surfaces.add(localCameraSurface);

        try {
            // The single-surface list matches the builder's only target.
            localCameraDevice.createCaptureSession(surfaces, sessionStateCallback, resolveHandler(localCameraThreadHandler));
        } catch (CameraAccessException|IllegalStateException e) {
            if (loggingLevel.ordinal() <= ShenaiLoggingLevel.ERROR.ordinal()) {
            }
            reportCameraErrorIfCurrent(deviceToken, CAMERA_ERROR_UNKNOWN);
        }
    }

    /**
     * Locks AE, AWB and focus at their current state on the running session.
     */
    public final void lockCamera() 
    {
        lockCamera(true);
    }

    public static void LockCamera() 
    {
        ShenaiSdkAndroid.SDK_INSTANCE.lockCamera();
    }

    /**
     * Needs a running session with a surface, device, session and builder; otherwise it returns
     * without doing anything. The builder is changed under the lock and the new repeating request
     * is submitted outside it; submission failures leave the previous request running.
     */
    private void lockCamera(boolean shouldLock) 
    {
        final CaptureRequest.Builder localCaptureRequestBuilder;
        final CameraCaptureSession localCameraCaptureSession;
        final Handler localCameraThreadHandler;
        synchronized (cameraLifecycleLock) {
            if (cameraClosing || cameraSurface == null || cameraDevice == null ||
                    cameraCaptureSession == null || captureRequestBuilder == null) {
                if (loggingLevel.ordinal() <= ShenaiLoggingLevel.ERROR.ordinal()) {
                    if (cameraSurface == null) {
                    }
                    if (cameraDevice == null) {
                    }
                    if (cameraCaptureSession == null) {
                    }
                    if (captureRequestBuilder == null) {
                    }
                }
                return;
            }

            // Sets AE mode back to ON below, so a lock or unlock also ends manual exposure from
            // changeCameraParameters.
            if (cameraMode != CameraMode.AUTOMATIC) {
                if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) {
                }
                cameraMode = CameraMode.AUTOMATIC;
            }

            // Locking switches AF to AUTO with an idle trigger so focus stays put. Unlocking
            // restores the preferred continuous mode.
            if (shouldLock) {
                captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
                captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            } else {
                captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, afMode);
            }
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, shouldLock);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_AUTO);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, shouldLock);
            localCaptureRequestBuilder = captureRequestBuilder;
            localCameraCaptureSession = cameraCaptureSession;
            localCameraThreadHandler = cameraThreadHandler;
        }

        try {
            // Replaces the repeating request, so the new lock state applies from the next frames
            // onward.
            localCameraCaptureSession.setRepeatingRequest(localCaptureRequestBuilder.build(), captureCallback,
                    resolveHandler(localCameraThreadHandler));
        } catch (CameraAccessException|IllegalStateException|IllegalArgumentException e) {
            if (loggingLevel.ordinal() <= ShenaiLoggingLevel.ERROR.ordinal()) {
            }
        }
    }

    public final void unlockCamera() 
    {
        lockCamera(false);
    }

    public static void UnlockCamera() 
    {
        ShenaiSdkAndroid.SDK_INSTANCE.unlockCamera();
    }

    /**
     * Blocks the calling thread up to timeout_ms until the latest frame reports AE and AWB
     * converged, then locks. Frames arrive on the camera thread, so calling this there would only
     * time out. It relies on the condition variable that an open creates.
     */
    public final boolean tryLockCamera(long timeout_ms) 
    {
        boolean didLock = cameraParametersConvergedCV.block(timeout_ms);
        if (didLock) {
            lockCamera();
            return true;
        }
        if (loggingLevel.ordinal() <= ShenaiLoggingLevel.WARNING.ordinal()) {
        }
        return false;
    }

    public static boolean TryLockCamera(long timeout_ms) 
    {
        return ShenaiSdkAndroid.SDK_INSTANCE.tryLockCamera(timeout_ms);
    }

    /**
     * Releases the locks so AE and AWB can adapt again, waits for convergence, and locks in any
     * case. The return value tells whether convergence was seen within the timeout.
     */
    public final boolean reloadCameraParameters(long timeout_ms) 
    {
        unlockCamera();
        boolean locked = tryLockCamera(timeout_ms);
        if (!locked) {
            // Lock AE/AWB at their current values even though they did not converge in time.
            lockCamera();
        }
        return locked;
    }

    public static boolean ReloadCameraParameters(long timeout_ms) 
    {
        return ShenaiSdkAndroid.SDK_INSTANCE.reloadCameraParameters(timeout_ms);
    }

    /**
     * Switches to manual sensitivity and exposure time. It returns false without touching the
     * request when there is no session, when the camera reported no ranges, or when either value
     * lies outside its range.
     */
    public final boolean changeCameraParameters(int sensitivity, long exposureTimeNs) 
    {
        final CaptureRequest.Builder localCaptureRequestBuilder;
        final CameraCaptureSession localCameraCaptureSession;
        final Handler localCameraThreadHandler;
        synchronized (cameraLifecycleLock) {
            // The mode flag becomes MANUAL before the checks, so it reads MANUAL even when this
            // call returns false.
            if (cameraMode != CameraMode.MANUAL) {
                if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) {
                }
                cameraMode = CameraMode.MANUAL;
            }
            if (cameraClosing || captureRequestBuilder == null || cameraCaptureSession == null) {
                if (loggingLevel.ordinal() <= ShenaiLoggingLevel.ERROR.ordinal()) {
                }
                return false;
            }
            if (sensitivityRange == null || exposureTimeRange == null) {
                if (loggingLevel.ordinal() <= ShenaiLoggingLevel.ERROR.ordinal()) {
                }
                return false;
            }
            // Bounds are inclusive: with an ISO range of 100 to 3200, 3200 passes and 50 returns
            // false.
            if (sensitivity < sensitivityRange.getLower() || sensitivity > sensitivityRange.getUpper()) {
                return false;
            }
            if (exposureTimeNs < exposureTimeRange.getLower() || exposureTimeNs > exposureTimeRange.getUpper()) {
                return false;
            }

            // AE off with a fixed 33,333,000 ns frame duration; an exposure time longer than that
            // frame duration is left for camera2 to handle.
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_OFF);
            captureRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, sensitivity);
            captureRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, exposureTimeNs);
            captureRequestBuilder.set(CaptureRequest.SENSOR_FRAME_DURATION, 33333000L); // Frame duration of about 1/30 s.

            if (sensitivity != currentSensitivity) {
                if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) {
                }
            }

            if (exposureTimeNs != currentExposureTime) {
                if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) {
                }
            }

            localCaptureRequestBuilder = captureRequestBuilder;
            localCameraCaptureSession = cameraCaptureSession;
            localCameraThreadHandler = cameraThreadHandler;
        }

        try {
            localCameraCaptureSession.setRepeatingRequest(localCaptureRequestBuilder.build(), captureCallback,
                    resolveHandler(localCameraThreadHandler));
        } catch (CameraAccessException|IllegalStateException|IllegalArgumentException e) {
            if (loggingLevel.ordinal() <= ShenaiLoggingLevel.ERROR.ordinal()) {
            }
        }

        // True means the values passed validation and were written to the builder; an exception
        // from setRepeatingRequest does not change the result.
        return true;
    }

    public static boolean ChangeCameraParameters(int sensitivity, long exposureTimeNs) 
    {
        return ShenaiSdkAndroid.SDK_INSTANCE.changeCameraParameters(sensitivity, exposureTimeNs);
    }

    /**
     * Returns "{}" when no singleton exists; otherwise the full snapshot with nulls for unknown
     * values.
     */
    public static String GetCameraExposureParameters()
    {
        ShenaiSdkAndroid instance = ShenaiSdkAndroid.SDK_INSTANCE;
        if (instance == null) {
            return "{}";
        }
        return instance.getExposureParametersJson();
    }

    /**
     * Tears down in a fixed order. Under the lock it advances both tokens and detaches everything;
     * outside the lock it cancels camera-thread work, closes the session and then the device, and
     * waits up to 1.5 s for the device's close acknowledgement. Last, it stops retries and allows
     * opens again. It leaves the camera thread running and keeps a still-valid surface.
     */
    public void deinitializeCamera() 
    {
        final Handler localCameraThreadHandler;
        final CameraCaptureSession localCameraCaptureSession;
        final CameraDevice localCameraDevice;
        final Handler localRetryHandler;
        final int closingDeviceToken;
        final CountDownLatch closeLatch;

        synchronized (cameraLifecycleLock) {
            if (loggingLevel.ordinal() <= ShenaiLoggingLevel.DEBUG.ordinal()) {
            }

            // Example: a device opened under token 4 and its session drew 5. Here
            // activeCameraDeviceToken becomes 6 and the latch waits for token 4, so the device's
            // onClosed takes the stale branch and signals with 4, which matches.
            closingDeviceToken = activeCameraDeviceToken;
            cameraClosing = true;
            lastFrameRealtimeMs = 0;
            activeCameraRequestToken = cameraRequestToken.incrementAndGet();
            activeCameraDeviceToken = cameraSessionToken.incrementAndGet();
            localCameraThreadHandler = cameraThreadHandler;
            cameraThreadHandler = null;
            localCameraCaptureSession = cameraCaptureSession;
            cameraCaptureSession = null;
            localCameraDevice = cameraDevice;
            cameraDevice = null;
            cameraOpenInProgress = false;
            cameraSetupRequested = false;
            captureRequestBuilder = null;
            captureCallback = null;
            localRetryHandler = retryHandler;
            retryHandler = null;
            // The latch exists only when a device was open. An open still in flight has no device
            // yet, and its onOpened closes the camera itself on seeing the close or the stale
            // token.
            boolean waitForDeviceClose = localCameraDevice != null;
            if (waitForDeviceClose) {
                pendingCameraCloseLatch = new CountDownLatch(1);
                pendingCameraCloseToken = closingDeviceToken;
            } else {
                pendingCameraCloseLatch = null;
                pendingCameraCloseToken = 0;
            }
            closeLatch = pendingCameraCloseLatch;
            // A valid surface is kept so a later SetupCamera can reuse it without a new
            // ProvideSurfaceForCamera.
            if (cameraSurface != null && !cameraSurface.isValid()) {
                cameraSurface = null;
            }
        }

        // Drops the watchdog and any pending camera-thread messages before the session and device
        // are closed.
        if (localCameraThreadHandler != null) {
            localCameraThreadHandler.removeCallbacks(captureWatchdogRunnable);
            localCameraThreadHandler.removeCallbacksAndMessages(null);
        }
        // Closing the session before the device stops the repeating request first.
        if (localCameraCaptureSession != null) {
            localCameraCaptureSession.close();
        }
        if (localCameraDevice != null) {
            localCameraDevice.close();
        }
        logCameraDebug(CAMERA_DEBUG_FLAG, "Camera request " + closingDeviceToken + " close requested.");

        if (closeLatch != null) {
            try {
                // Waits at most 1,500 ms. On interruption the thread's interrupt flag is restored
                // and teardown continues without the acknowledgement.
                closeLatch.await(1500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }

            // Clears the latch only if it is still the one created here, so a newer close's latch
            // is untouched.
            synchronized (cameraLifecycleLock) {
                if (pendingCameraCloseLatch == closeLatch) {
                    pendingCameraCloseLatch = null;
                    pendingCameraCloseToken = 0;
                }
            }
        }
        // Cancels any queued retry ticks; the handler was already detached above, so in-flight
        // ticks cannot reschedule.
        if (localRetryHandler != null) {
            localRetryHandler.removeCallbacksAndMessages(null);
        }
        synchronized (cameraLifecycleLock) {
            // Only here do opens become possible again, after the device close was acknowledged or
            // timed out.
            cameraClosing = false;
            cameraThreadHandler = null;
        }
    }

    /**
     * Counts down only for the token the pending close waits on. It clears the fields first, so a
     * second callback for the same device finds no latch and returns.
     */
    private void signalPendingCameraClose(int deviceToken, String tag) {
        final CountDownLatch closeLatch;
        synchronized (cameraLifecycleLock) {
            closeLatch = pendingCameraCloseLatch;
            if (closeLatch != null && pendingCameraCloseToken == deviceToken) {
                pendingCameraCloseLatch = null;
                pendingCameraCloseToken = 0;
            } else {
                return;
            }
        }
        closeLatch.countDown();
    }

    /**
     * Finishes the task's activities on the UI thread, and falls back to finishing only the
     * attached Activity if that throws. Without an attached Activity it returns.
     */
    public static void ExitApp() 
    {
        Activity localActivity = ShenaiSdkAndroid.SDK_INSTANCE.mainActivity;
        if (localActivity == null) {
            return;
        }

        localActivity.runOnUiThread(() -> {
            try {
                localActivity.finishAffinity();
            } catch (Exception e) {
                localActivity.finish();
            }
        });
    }

    /**
     * Starts a browsable ACTION_VIEW in a new task; if no app handles the URL, startActivity's
     * ActivityNotFoundException reaches the caller.
     */
    public static void OpenUrl(String url) 
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        ShenaiSdkAndroid.SDK_INSTANCE.mainActivity.startActivity(intent);
    }

    /**
     * Static accessors read the singleton's cached values; they hold whatever the last open or
     * frame stored.
     */
    public static Activity GetActivity() 
    {
        return ShenaiSdkAndroid.SDK_INSTANCE.mainActivity;
    }

    public static long GetRotation() 
    {
        return ShenaiSdkAndroid.SDK_INSTANCE.getRotation();
    }

    public static double GetFoV() 
    {
        return ShenaiSdkAndroid.SDK_INSTANCE.getFoV();
    }

    public static long GetCameraSensitivity() 
    {
        return ShenaiSdkAndroid.SDK_INSTANCE.getSensitivity();
    }

    public static long GetCameraExposureTime() {
        return ShenaiSdkAndroid.SDK_INSTANCE.getExposureTime();
    }

    /**
     * Unboxes the characteristic in the switch and stores the mapped level for
     * getCameraHardwareLevel.
     */
    private void acquireHardwareLevel(CameraCharacteristics cameraCharacteristics) 
    {
        switch (cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)) 
        {
            case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
            {
                cameraHardwareLevel = HardwareLevel.LIMITED;

                break;
            }
            case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL:
            {
                cameraHardwareLevel = HardwareLevel.FULL;

                break;
            }
            case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY:
            {
                cameraHardwareLevel = HardwareLevel.LEGACY;

                break;
            }
            case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3:
            {
                cameraHardwareLevel = HardwareLevel.LEVEL_3;

                break;
            }
            case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL:
            {
                cameraHardwareLevel = HardwareLevel.EXTERNAL;

                break;
            }

            default:
            {
                cameraHardwareLevel = HardwareLevel.UNKNOWN;

                if (loggingLevel.ordinal() <= ShenaiLoggingLevel.WARNING.ordinal()) 
                {
                }

                break;
            }
        }
    }

    /**
     * Rebuilt on each open from the camera's capability list; values with no matching constant are
     * skipped.
     */
    private void acquireCameraCapabilities(CameraCharacteristics cameraCharacteristics) 
    {
        cameraCapabilities = EnumSet.noneOf(CameraCapabilities.class);

        for (final int capability : cameraCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)) 
        {
            switch (capability) 
            {
                case CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE:
                {
                    cameraCapabilities.add(CameraCapabilities.BACKWARD_COMPATIBLE);
                    break;
                }
                case CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR:
                {
                    cameraCapabilities.add(CameraCapabilities.MANUAL_SENSOR);
                    break;
                }
                case CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING:
                {
                    cameraCapabilities.add(CameraCapabilities.MANUAL_POST_PROCESSING);
                    break;
                }
                case CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_RAW:
                {
                    cameraCapabilities.add(CameraCapabilities.RAW);
                    break;
                }
                case CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_PRIVATE_REPROCESSING:
                {
                    cameraCapabilities.add(CameraCapabilities.PRIVATE_REPROCESSING);
                    break;
                }
                case CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_READ_SENSOR_SETTINGS:
                {
                    cameraCapabilities.add(CameraCapabilities.READ_SENSOR_SETTINGS);
                    break;
                }
                case CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BURST_CAPTURE:
                {
                    cameraCapabilities.add(CameraCapabilities.BURST_CAPTURE);
                    break;
                }
                case CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_YUV_REPROCESSING:
                {
                    cameraCapabilities.add(CameraCapabilities.YUV_REPROCESSING);
                    break;
                }
                case CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT:
                {
                    cameraCapabilities.add(CameraCapabilities.DEPTH_OUTPUT);
                    break;
                }
                case CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_CONSTRAINED_HIGH_SPEED_VIDEO:
                {
                    cameraCapabilities.add(CameraCapabilities.CONSTRAINED_HIGH_SPEED_VIDEO);
                    break;
                }
                case CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MOTION_TRACKING:
                {
                    cameraCapabilities.add(CameraCapabilities.MOTION_TRACKING);
                    break;
                }
                case CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA:
                {
                    cameraCapabilities.add(CameraCapabilities.LOGICAL_MULTI_CAMERA);
                    break;
                }
                case CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MONOCHROME:
                {
                    cameraCapabilities.add(CameraCapabilities.MONOCHROME);
                    break;
                }
                case CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_SECURE_IMAGE_DATA:
                {
                    cameraCapabilities.add(CameraCapabilities.SECURE_IMAGE_DATA);
                    break;
                }
                case CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_SYSTEM_CAMERA:
                {
                    cameraCapabilities.add(CameraCapabilities.SYSTEM_CAMERA);
                    break;
                }
                case CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_OFFLINE_PROCESSING:
                {
                    cameraCapabilities.add(CameraCapabilities.OFFLINE_PROCESSING);
                    break;
                }

                default:
                {
                    if (loggingLevel.ordinal() <= ShenaiLoggingLevel.WARNING.ordinal()) 
                    {
                    }

                    break;
                }
            }
 
        }
    }

    /**
     * Latest colour-correction string from captureCallback, or null before any frame carried it.
     */
    public final String getColorCorrection() {
        return colorCorrection;
    }

    public final void dispose() 
    {
    }

    /**
     * Uses the level stored by the most recent open, so it needs an open to have reached the
     * characteristic step.
     */
    public final String getCameraHardwareLevel() 
    {
        return cameraHardwareLevel.name();
    }

    public static String GetCameraHardwareLevel() 
    {
        return ShenaiSdkAndroid.SDK_INSTANCE.cameraHardwareLevel.name();
    }

    /**
     * EnumSet iterates in declaration order, so names come out in CameraCapabilities order
     * regardless of the camera's own ordering.
     */
    public final String[] getCameraCapabilities() 
    {
        final List<String> abilities = new ArrayList<>();

        for (final CameraCapabilities capability : cameraCapabilities) 
        {
            abilities.add(capability.name());
        }

        return abilities.toArray(new String[0]);
    }

    public static String[] GetCameraCapabilities() 
    {
        return ShenaiSdkAndroid.SDK_INSTANCE.getCameraCapabilities();
    }

    /**
     * Picks by priority: continuous video, then continuous picture, then auto, else OFF. A camera
     * listing OFF, AUTO and CONTINUOUS_PICTURE gets CONTINUOUS_PICTURE.
     */
    private int getPreferredAfMode(CameraCharacteristics cameraCharacteristics) 
    {
        int[] availableModes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        int[] preferredModes = {
                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO,
                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
                CameraMetadata.CONTROL_AF_MODE_AUTO
        };
        for (int preferredMode : preferredModes) {
            for (int candidate : availableModes) {
                if (candidate == preferredMode) {
                    return candidate;
                }
            }
        }
        return CameraMetadata.CONTROL_AF_MODE_OFF;
    }

    /**
     * Starts a fresh chain of ticks on the main looper, one second apart, replacing any running
     * timer and resetting the count and the last reported error. Each tick waits for an Activity,
     * reopens once the permission is granted, handles a missing permission according to the
     * auto-retry setting, and after MAX_RETRY_COUNT counted ticks gives up with a final error
     * under requestToken.
     */
    private void startRetryTimer(int requestToken) 
    {
        synchronized (cameraLifecycleLock) {
            retryCount = 0;
            lastReportedCameraErrorCode = NO_REPORTED_CAMERA_ERROR;
            if (retryHandler != null) {
                retryHandler.removeCallbacksAndMessages(null);
            }
            // A main-looper handler means every tick, including its initializeCamera call and any
            // permission dialog, runs on the UI thread.
            retryHandler = new Handler(Looper.getMainLooper());
        }

        scheduleRetryAttempt(new Runnable() 
        {
            @Override
            public void run() 
            {
                final Activity activity;
                synchronized (cameraLifecycleLock) {
                    activity = mainActivity;
                }
                // Without an Activity the tick waits up to 30 attempts, logging on the first and
                // every fifth, then stops without reporting an error.
                if (activity == null) 
                {
                    if (retryCount < MAX_RETRY_COUNT) 
                    {
                        retryCount++;
                        if (retryCount == 1 || retryCount % 5 == 0) 
                        {
                            logCameraDebug(CAMERA_DEBUG_FLAG, "Waiting for Activity before retrying camera initialization, retry attempt "
                                    + retryCount + "/" + MAX_RETRY_COUNT + "...");
                        }

                        scheduleRetryAttempt(this);
                    } else {
                        logCameraDebug(CAMERA_DEBUG_FLAG, "Giving up waiting for Activity after " + MAX_RETRY_COUNT
                                + " attempts.");
                        stopRetryTimer();
                    }
                    return;
                }

                // Once granted, the permission-tracking state is cleared, so a later loss of
                // permission starts from a fresh request.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                {
                    synchronized (cameraLifecycleLock) {
                        awaitingCameraPermissionResult = false;
                        cameraPermissionRequestRealtimeMs = 0;
                        cameraPermissionSettingsPromptShowing = false;
                        cameraPermissionSettingsPromptRealtimeMs = 0;
                    }
                    logCameraDebug(CAMERA_DEBUG_FLAG, "Camera permission granted from retry subscription.");

                    if (hasCameraDevice())
                    {
                        stopRetryTimer();
                        return;
                    }

                    // The open is asynchronous, so the device usually does not exist yet on the
                    // next line. The tick then falls through to counting, and a later tick sees
                    // hasCameraDevice and stops. While the open is in progress, initializeCamera
                    // returns early, so ticks do not reopen.
                    ShenaiSdkAndroid.this.initializeCamera(retryFrontCamera);
                    if (hasCameraDevice())
                    {
                        stopRetryTimer();
                        return;
                    }
                }
                else
                {
                    final boolean awaitingPermissionResult;
                    final boolean autoPermissionRetryEnabled;
                    final long permissionRequestMs;
                    synchronized (cameraLifecycleLock) {
                        awaitingPermissionResult = awaitingCameraPermissionResult;
                        autoPermissionRetryEnabled = cameraPermissionAutoRetryEnabled && cameraRequestedEnabled;
                        permissionRequestMs = cameraPermissionRequestRealtimeMs;
                    }
                    // While a request is outstanding, the permission counts as missing once
                    // shouldShowRequestPermissionRationale returns true. It also counts as
                    // missing once the activity has window focus
                    // and at least 500 ms have passed since the request.
                    boolean permissionStillMissing = awaitingPermissionResult &&
                            (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA) ||
                                    (activity.hasWindowFocus() &&
                                            SystemClock.elapsedRealtime() - permissionRequestMs >=
                                                    CAMERA_PERMISSION_RESULT_GRACE_MS));

                    // Auto-retry ticks return before the counting step, so in this mode the timer
                    // never gives up while the camera is wanted and the permission is missing.
                    if (autoPermissionRetryEnabled) {
                        if (permissionStillMissing) {
                            reportCameraErrorIfCurrentRequest(requestToken, CAMERA_ERROR_PERMISSION_NOT_GRANTED);
                        }
                        long nowRealtimeMs = SystemClock.elapsedRealtime();
                        // Example: a request at 10,000 ms and a tick at 12,000 ms is within 5 s,
                        // so the tick reschedules, waiting 5 s if a decline is already evident and
                        // 1 s otherwise; at 17,000 ms it asks again.
                        if (awaitingPermissionResult &&
                                nowRealtimeMs - permissionRequestMs < CAMERA_PERMISSION_AUTO_RETRY_INTERVAL_MS) {
                            scheduleRetryAttempt(this, permissionStillMissing ? CAMERA_PERMISSION_AUTO_RETRY_INTERVAL_MS : RETRY_INTERVAL_MS);
                            return;
                        }
                        logCameraDebug(CAMERA_DEBUG_FLAG, "Opening/retrying " + (retryFrontCamera ? "front" : "back") +
                                " camera entry point while camera permission is unavailable.");
                        // requestCameraPermission may replace the system request with the settings
                        // prompt when the request has been outstanding for 5 s without a
                        // rationale.
                        requestCameraPermission(activity, retryFrontCamera, requestToken, "auto_retry");
                        scheduleRetryAttempt(this, CAMERA_PERMISSION_AUTO_RETRY_INTERVAL_MS);
                        return;
                    } else if (permissionStillMissing) {
                        // Without auto retry, a visible decline ends the timer immediately with a
                        // permission error. A request not yet judged falls through to ordinary
                        // counting.
                        logCameraDebug(CAMERA_DEBUG_FLAG, "Giving up when trying to initialize the " +
                                (retryFrontCamera ? "front" : "back") +
                                " camera: permission not granted.");
                        reportCameraErrorIfCurrentRequest(requestToken, CAMERA_ERROR_PERMISSION_NOT_GRANTED);
                        stopRetryTimer();
                        return;
                    }
                }

                // Counted ticks stop after 30. With a one-second interval, a device that never
                // opens and a permission never judged declined both end after about 30 seconds.
                if (retryCount < MAX_RETRY_COUNT)
                {
                    retryCount++;

                    if (retryCount == 1 || retryCount % 5 == 0)
                    {
                        logCameraDebug(CAMERA_DEBUG_FLAG, "Trying to initialize the " + (retryFrontCamera ? "front" : "back") + " camera, retry attempt " + retryCount + "/" + MAX_RETRY_COUNT + "...");
                    }

                    scheduleRetryAttempt(this);
                }
                else
                {
                    if (loggingLevel.ordinal() <= ShenaiLoggingLevel.WARNING.ordinal())
                    {
                        logCameraDebug(CAMERA_DEBUG_FLAG, "Giving up when trying to initialize the " + (retryFrontCamera ? "front" : "back") + " camera after " + MAX_RETRY_COUNT + " attempts.");
                    }

                    // The final report prefers a permission error when the checkSelfPermission result is not
                    // PERMISSION_GRANTED. Otherwise it reuses the last error reported since the
                    // timer started, falling back to CAMERA_ERROR_UNKNOWN when there was none.
                    int finalErrorCode = CAMERA_ERROR_UNKNOWN;
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        finalErrorCode = CAMERA_ERROR_PERMISSION_NOT_GRANTED;
                    } else {
                        synchronized (cameraLifecycleLock) {
                            finalErrorCode = lastReportedCameraErrorCode;
                        }
                        if (finalErrorCode == NO_REPORTED_CAMERA_ERROR) {
                            finalErrorCode = CAMERA_ERROR_UNKNOWN;
                        }
                    }
                    reportCameraErrorIfCurrentRequest(requestToken, finalErrorCode);
                    stopRetryTimer();
                }
            }
        });
    }

    /**
     * Clears the handler under the lock, so scheduleRetryAttempt drops any further post from a
     * tick still running. It also resets all permission-request tracking.
     */
    private void stopRetryTimer() 
    {
        Handler handlerToStop;
        synchronized (cameraLifecycleLock) {
            handlerToStop = retryHandler;
            retryHandler = null;
            retryCount = 0;
            awaitingCameraPermissionResult = false;
            cameraPermissionRequestRealtimeMs = 0;
            cameraPermissionSettingsPromptShowing = false;
            cameraPermissionSettingsPromptRealtimeMs = 0;
        }
        if (handlerToStop != null) {
            handlerToStop.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Either issues the system permission request, shows the settings prompt in its place, or does
     * nothing when a request made less than 5 s ago is still outstanding.
     */
    private void requestCameraPermission(Activity activity, boolean frontCamera, int requestToken, String reason) {
        long nowRealtimeMs = SystemClock.elapsedRealtime();
        final boolean shouldShowSettingsPrompt;
        synchronized (cameraLifecycleLock) {
            // With auto retry off, or with no request outstanding, it goes straight to a new
            // system request.
            if (!cameraPermissionAutoRetryEnabled || !awaitingCameraPermissionResult) {
                shouldShowSettingsPrompt = false;
            } else if (nowRealtimeMs - cameraPermissionRequestRealtimeMs < CAMERA_PERMISSION_AUTO_RETRY_INTERVAL_MS) {
                return;
            } else {
                // When the request is still outstanding after 5 s, a false shouldShowRequestPermissionRationale result replaces
                // the request with the settings prompt and restarts the 5 s window. A true result
                // falls through and requests again.
                shouldShowSettingsPrompt = !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA);
                if (shouldShowSettingsPrompt) {
                    cameraPermissionRequestRealtimeMs = nowRealtimeMs;
                }
            }
        }
        if (shouldShowSettingsPrompt) {
            logCameraDebug(CAMERA_DEBUG_FLAG, "Camera permission request blocked by system for " +
                    (frontCamera ? "front" : "back") + " camera; showing settings prompt.");
            maybeShowCameraPermissionSettingsPrompt(activity, nowRealtimeMs);
            return;
        }

        // Marked as awaiting before the call, so a tick running right after sees an outstanding
        // request with its start time.
        synchronized (cameraLifecycleLock) {
            awaitingCameraPermissionResult = true;
            cameraPermissionRequestRealtimeMs = nowRealtimeMs;
        }
        try {
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.CAMERA},
                    CAMERA_PERMISSIONS_REQUEST_CODE
            );
            logCameraDebug(CAMERA_DEBUG_FLAG, "Camera permission requested (" + reason + ") for " +
                    (frontCamera ? "front" : "back") + " camera.");
        } catch (RuntimeException e) {
            // A failed request clears the awaiting state and reports a permission error under the
            // request token; the retry timer keeps running.
            synchronized (cameraLifecycleLock) {
                awaitingCameraPermissionResult = false;
                cameraPermissionRequestRealtimeMs = 0;
            }
            logCameraDebug(CAMERA_DEBUG_FLAG, "Failed to request camera permission for " +
                    (frontCamera ? "front" : "back") + " camera: " + e);
            reportCameraErrorIfCurrentRequest(requestToken, CAMERA_ERROR_PERMISSION_NOT_GRANTED);
        }
    }
}

/*
 * Drives a BLE link to a BM1000C and reports each step to native code as a short status string.
 * startScan runs a chain of checks: activity present, runtime permissions granted, location on
 * before Android S, adapter enabled, scanner available. Any failing check reports why and calls
 * scheduleRetry, which re-enters startScan about a second later until a scan starts or stop is
 * called. A matching scan result stops the scan and connects, and GattCallback then discovers
 * services, enables notifications and calls notifyReady, or resets and retries. Interactive
 * prompts are throttled by timestamps and per-scan counters, which stop() or a passing check
 * resets.
 */
package ai.peldaria.shenai_sdk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Android-side BM1000C support: permissions, location prompts, Bluetooth
 * scanner/GATT APIs, and notification delivery. Received bytes and status
 * updates are forwarded to native code.
 */
public class Bm1000CBridge {
    /**
     * Minimum gap between two runtime permission requests, and how long after the last request the
     * settings dialog must wait before it may appear.
     */
    private static final long PERMISSION_SETTINGS_PROMPT_DELAY_MS = 5000L;

    /**
     * GattCallback requires this service and RX characteristic; a device lacking either is added
     * to rejectedDeviceAddresses and ignored by later scan results.
     */
    static final UUID UART_SERVICE_UUID = new UUID(5283658339333262053L, -8094763277730061227L);
    static final UUID UART_RX_CHAR_UUID = new UUID(5283658335572020185L, -5016689175409945066L);
    /**
     * GattCallback writes ENABLE_NOTIFICATION_VALUE to this descriptor so the device starts
     * sending RX notifications.
     */
    static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Because every failing check retries after this delay, an unmet precondition is polled
     * roughly once a second.
     */
    private static final long RETRY_DELAY_MS = 1000L;
    private static final long PERMISSION_SETTINGS_PROMPT_RETRY_MS = 15000L;
    private static final long ENABLE_REQUEST_RETRY_MS = 5000L;
    private static final long LOCATION_ENABLE_REQUEST_RETRY_MS = 10000L;
    /**
     * With four empty checks needed before a restart, a scan that sees no advertisements at all is
     * restarted after about 12 seconds.
     */
    private static final long SCAN_WATCHDOG_DELAY_MS = 3000L;
    /**
     * Limit for each kind of prompt (permission request, settings dialog, enable request, location
     * request) until its counter is reset by stop() or by its check passing.
     */
    private static final int MAX_INTERACTIVE_REQUESTS_PER_SCAN = 2;
    /**
     * No result callback is used here; a grant is picked up when the next retry calls
     * missingBluetoothPermissions again.
     */
    private static final int BLUETOOTH_PERMISSIONS_REQUEST_CODE = 3107;

    /**
     * Created lazily by getInstance and kept for the process.
     */
    private static Bm1000CBridge sInstance;

    /**
     * startScan, stop and scheduleRetry hop onto the main looper through this handler, and the
     * delayed connect, discovery, watchdog and retry steps are posted to it, so stop() can cancel
     * them all at once.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Zero means no native receiver, and every native call is skipped; callers copy it into a
     * local so the zero check and the call use the same value.
     */
    volatile long nativeHandle = 0;

    /**
     * The connection currently in use; GATT callbacks for any other instance are treated as stale
     * through isStaleGatt.
     */
    BluetoothGatt bluetoothGatt;
    /**
     * Filled in during service discovery and cleared by stop() and resetConnection.
     */
    BluetoothGattCharacteristic rxCharacteristic;

    /**
     * True from the first startScan until stop(); delayed steps check it so they do nothing once
     * stopped.
     */
    boolean scanRequested = false;

    /**
     * Coalesces repeated scheduleRetry calls so at most one retry is pending.
     */
    private boolean retryScheduled = false;
    /**
     * Set only after scanner.startScan returns without throwing; while true, startScan revalidates
     * its preconditions but does not start a second scan.
     */
    private boolean scanning = false;
    /**
     * Set by notifyReady once notifications are enabled; startScan, scheduleRetry and the delayed
     * steps return early while it holds.
     */
    boolean ready = false;
    /**
     * Counts every result since the scan started, matching or not; the watchdog only tests it for
     * zero.
     */
    private int scanResultCount = 0;
    /**
     * Zero whenever no scan is running.
     */
    private long scanStartedRealtimeMs = 0L;
    /**
     * Number of watchdog checks that found no results in the current scan; the fourth, eighth and
     * so on restart the scan.
     */
    private int scanWatchdogReportCount = 0;
    /**
     * In these four timestamps, zero means no request since the last reset, so the next request is
     * allowed immediately.
     */
    private long lastPermissionRequestRealtimeMs = 0L;
    private long lastPermissionSettingsPromptRealtimeMs = 0L;
    private long lastEnableRequestRealtimeMs = 0L;
    private long lastLocationEnableRequestRealtimeMs = 0L;
    /**
     * These counters are compared against MAX_INTERACTIVE_REQUESTS_PER_SCAN.
     */
    private int bluetoothPermissionRequestCount = 0;
    private int permissionSettingsPromptCount = 0;
    private int bluetoothEnableRequestCount = 0;
    private int locationEnableRequestCount = 0;
    /**
     * These flags stop a second dialog from stacking on one still shown; the dialog's dismiss
     * listener clears them.
     */
    private boolean permissionSettingsPromptShowing = false;
    private boolean locationPromptShowing = false;
    /**
     * Cleared by stop() and by the first startScan after a stop, so a device rejected in one
     * session can be tried again in the next.
     */
    private final Set<String> rejectedDeviceAddresses = new HashSet<>();

    /**
     * Every result counts toward the watchdog, but only a name match whose address is not rejected
     * ends the scan and starts a connection.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            String name = deviceName(result);
            scanResultCount++;

            if (!isBm1000CCandidateName(name) || isRejected(device)) {
                return;
            }

            reportStatus("device found");
            // Stopping before connecting keeps later results from starting another connection.
            stopScanning();
            connect(device);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batched results go one by one through the single-result path, so the first match
            // wins.
            for (ScanResult result : results) {
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Clearing the flag lets the retried startScan pass its scanning check and start a
            // fresh scan.
            scanning = false;
            scanStartedRealtimeMs = 0L;
            reportStatus("scan failed " + errorCode);
            scheduleRetry();
        }
    };

    /**
     * Given this bridge so it can update the connection fields and report status back.
     */
    private final BluetoothGattCallback gattCallback = new GattCallback(this);

    private Bm1000CBridge() {
    }

    /**
     * Synchronized so two threads making the first call still share a single instance.
     */
    public static synchronized Bm1000CBridge getInstance() {
        if (sInstance == null) {
            sInstance = new Bm1000CBridge();
        }

        return sInstance;
    }

    public final void setNativeHandle(long handle) {
        nativeHandle = handle;
    }

    public final void startScan() {
        // Scanner, handler and prompt state are used on the main thread, so calls from other
        // threads re-post themselves there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::startScan);
            return;
        }

        // Only the first call after a stop clears the reject list and reports "starting"; retries
        // skip this block.
        if (!scanRequested) {
            rejectedDeviceAddresses.clear();
            scanRequested = true;
            reportStatus("starting");
        }

        // Already connected with notifications on, so a retry has nothing to do.
        if (ready) {
            return;
        }

        Activity activity = ShenaiSdkAndroid.GetActivity();
        if (activity == null) {
            reportStatus("missing activity");
            scheduleRetry();
            return;
        }

        // Each check reports its own status and may show a prompt; returning false keeps the retry
        // loop polling until the user acts.
        if (!ensureBluetoothPermissions(activity)) {
            scheduleRetry();
            return;
        }

        if (!ensureLocationReadyForBleScan(activity)) {
            scheduleRetry();
            return;
        }

        BluetoothAdapter adapter = getBluetoothAdapter(activity);
        if (!ensureBluetoothAdapterEnabled(activity, adapter)) {
            scheduleRetry();
            return;
        }

        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();

        if (scanner == null) {
            reportStatus("scanner unavailable");
            scheduleRetry();
            return;
        }

        // Checked after the preconditions so a retry during a running scan still revalidates
        // permissions and adapter state.
        if (scanning) {
            return;
        }

        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        try {
            // An empty filter list delivers every advertisement; matching is done by name in the
            // callback.
            scanner.startScan(new ArrayList<>(), settings, scanCallback);
            scanning = true;
            scanResultCount = 0;
            scanStartedRealtimeMs = SystemClock.elapsedRealtime();
            scanWatchdogReportCount = 0;
            reportStatus("scanning");
            scheduleScanWatchdog();
        } catch (SecurityException ex) {
            reportStatus("scan permission denied");
            scheduleRetry();
        } catch (IllegalStateException ex) {
            reportStatus("scan start failed");
            scheduleRetry();
        }
    }

    public final void stop() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::stop);
            return;
        }

        // Resetting the flags and counters means the next startScan behaves like a first start,
        // with the full prompt allowance.
        scanRequested = false;
        retryScheduled = false;
        ready = false;
        reportStatus("stopped");
        lastPermissionRequestRealtimeMs = 0L;
        lastPermissionSettingsPromptRealtimeMs = 0L;
        lastEnableRequestRealtimeMs = 0L;
        lastLocationEnableRequestRealtimeMs = 0L;
        bluetoothPermissionRequestCount = 0;
        permissionSettingsPromptCount = 0;
        bluetoothEnableRequestCount = 0;
        locationEnableRequestCount = 0;
        permissionSettingsPromptShowing = false;
        locationPromptShowing = false;
        rejectedDeviceAddresses.clear();
        // Drops every pending post on mainHandler, including queued retries, the watchdog and the
        // delayed connect and discovery steps.
        mainHandler.removeCallbacksAndMessages(null);

        stopScanning();

        if (bluetoothGatt != null) {
            try {
                bluetoothGatt.disconnect();
                bluetoothGatt.close();
            } catch (SecurityException ignored) {
                // Shutdown is best-effort.
            }
            bluetoothGatt = null;
        }

        rxCharacteristic = null;
    }

    private void stopScanning() {
        Activity activity = ShenaiSdkAndroid.GetActivity();
        // Without an activity or permissions stopScan cannot be called, so only the local flag is
        // cleared.
        if (activity == null || !missingBluetoothPermissions(activity).isEmpty()) {
            scanning = false;
            return;
        }

        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();

        if (adapter == null || !adapter.isEnabled()) {
            scanning = false;
            return;
        }

        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            scanning = false;
            return;
        }

        // The finally block clears the scan state even when stopScan throws.
        try {
            scanner.stopScan(scanCallback);
        } catch (SecurityException ignored) {
            // Scanner shutdown is best-effort.
        } finally {
            scanning = false;
            scanStartedRealtimeMs = 0L;
        }
    }

    /**
     * Called right after stopScanning; the connection attempt is delayed 300 ms and skipped if
     * stop() ran or a connection became ready meanwhile.
     */
    private void connect(BluetoothDevice device) {
        Activity activity = ShenaiSdkAndroid.GetActivity();
        if (activity == null || !missingBluetoothPermissions(activity).isEmpty()) {
            reportStatus(activity == null ? "missing activity" : "waiting permissions");
            scheduleRetry();
            return;
        }

        mainHandler.postDelayed(() -> {
            if (!scanRequested || ready) {
                return;
            }

            try {
                reportStatus("connecting");
                // Assigning the returned GATT here makes it the current connection, so its
                // callbacks pass isStaleGatt; autoConnect false asks for a direct attempt.
                bluetoothGatt = device.connectGatt(
                        activity,
                        false,
                        gattCallback,
                        BluetoothDevice.TRANSPORT_LE);
            } catch (SecurityException ex) {
                reportStatus("connect permission denied");
                scheduleRetry();
            }
        }, 300L);
    }

    /**
     * Checks every 3 s while scanning. With no results, checks at 3, 6 and 9 s report "no scan
     * results"; the check at 12 s makes the count 4, 4 % 4 == 0, so the scan stops and a retry
     * starts it again after 1 s. Once any result arrives, the count stops rising and the watchdog
     * just keeps rescheduling.
     */
    private void scheduleScanWatchdog() {
        mainHandler.postDelayed(() -> {
            if (!scanRequested || !scanning || ready) {
                return;
            }

            if (scanResultCount == 0) {
                scanWatchdogReportCount++;
                reportStatus("no scan results");
            }

            if (scanResultCount == 0 && scanWatchdogReportCount % 4 == 0) {
                stopScanning();
                scheduleRetry();
                return;
            }

            scheduleScanWatchdog();
        }, SCAN_WATCHDOG_DELAY_MS);
    }

    /**
     * Native entry points take the handle explicitly; the Java side only ever calls them with a
     * nonzero handle.
     */
    static native void nativeOnRx(long nativeHandle, byte[] data);

    private static native void nativeOnStatus(long nativeHandle, String status);

    private static native void nativeOnReady(long nativeHandle);

    final void reportStatus(String status) {
        long handle = nativeHandle;
        if (handle != 0) {
            nativeOnStatus(handle, status);
        }
    }

    /**
     * ready is set before the native callback so scheduleRetry and startScan calls arriving
     * afterwards return early.
     */
    final void notifyReady() {
        ready = true;
        reportStatus("ready");

        long handle = nativeHandle;
        if (handle != 0) {
            nativeOnReady(handle);
        }
    }

    /**
     * Case-insensitive substring match; for example "BM1000C" lowers to "bm1000c", which contains
     * "bm", while a null or unrelated name is skipped. Locale.US keeps lowercasing independent of
     * the device language.
     */
    private boolean isBm1000CCandidateName(String name) {
        if (name == null) {
            return false;
        }

        String normalized = name.toLowerCase(Locale.US);
        return normalized.contains("bm") || normalized.contains("berry");
    }

    /**
     * Prefers the name in the advertisement; if that is missing or empty, falls back to the
     * device's cached name, whose lookup can throw when permission is missing.
     */
    private String deviceName(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        if (record != null) {
            String recordName = record.getDeviceName();
            if (recordName != null && !recordName.isEmpty()) {
                return recordName;
            }
        }

        try {
            return result.getDevice().getName();
        } catch (SecurityException ex) {
            reportStatus("name permission denied");
            return null;
        }
    }

    /**
     * Returns null on a permission failure, which isRejected treats as not rejected and
     * rejectDevice ignores.
     */
    private String deviceAddress(BluetoothDevice device) {
        try {
            return device.getAddress();
        } catch (SecurityException ex) {
            reportStatus("address permission denied");
            return null;
        }
    }

    private boolean isRejected(BluetoothDevice device) {
        String address = deviceAddress(device);
        return address != null && rejectedDeviceAddresses.contains(address);
    }

    final void rejectDevice(BluetoothDevice device) {
        if (device == null) {
            return;
        }

        String address = deviceAddress(device);
        if (address != null) {
            rejectedDeviceAddresses.add(address);
        }
    }

    /**
     * A plain reference comparison; it is also true when no connection is current, so callbacks
     * arriving after stop() or a reset count as stale.
     */
    final boolean isStaleGatt(BluetoothGatt gatt) {
        return bluetoothGatt != gatt;
    }

    /**
     * Only closes; used for stale or already disconnected GATTs where a disconnect is not needed.
     */
    void closeGatt(BluetoothGatt gatt) {
        try {
            gatt.close();
        } catch (SecurityException ignored) {
            // Closing an obsolete GATT is best-effort.
        }
    }

    /**
     * Clears the current connection only if it is still this GATT, so a newer connection is left
     * alone; callers schedule the retry themselves.
     */
    final void resetConnection(BluetoothGatt gatt) {
        reportStatus("retrying");
        ready = false;
        rxCharacteristic = null;

        if (bluetoothGatt == gatt) {
            bluetoothGatt = null;
        }

        try {
            gatt.disconnect();
            gatt.close();
        } catch (SecurityException ignored) {
            // Disconnect cleanup is best-effort.
        }
    }

    /**
     * Retries run startScan again after RETRY_DELAY_MS, and nothing is scheduled once stopped,
     * already pending or ready.
     */
    final void scheduleRetry() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::scheduleRetry);
            return;
        }

        if (!scanRequested || retryScheduled || ready) {
            return;
        }

        retryScheduled = true;
        mainHandler.postDelayed(() -> {
            // Cleared before the checks so a failing startScan inside can schedule the next retry.
            retryScheduled = false;
            if (scanRequested && !ready) {
                startScan();
            }
        }, RETRY_DELAY_MS);
    }

    private BluetoothAdapter getBluetoothAdapter(Activity activity) {
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    /**
     * Reports "adapter unavailable" for a null adapter; a passing check resets the enable prompt
     * allowance.
     */
    private boolean ensureBluetoothAdapterEnabled(Activity activity, BluetoothAdapter adapter) {
        if (adapter == null) {
            reportStatus("adapter unavailable");
            return false;
        }

        if (adapter.isEnabled()) {
            lastEnableRequestRealtimeMs = 0L;
            bluetoothEnableRequestCount = 0;
            return true;
        }

        reportStatus("bt disabled");
        requestBluetoothEnable(activity);
        return false;
    }

    /**
     * Example: a request at t=0 s; the retry at t=1 s is blocked because less than 5 s passed; a
     * second request at t=5 s or later uses up the allowance, and no more are shown until the
     * counter is reset.
     */
    private void requestBluetoothEnable(Activity activity) {
        long now = SystemClock.elapsedRealtime();
        if (lastEnableRequestRealtimeMs != 0L && now - lastEnableRequestRealtimeMs < ENABLE_REQUEST_RETRY_MS) {
            return;
        }
        if (bluetoothEnableRequestCount >= MAX_INTERACTIVE_REQUESTS_PER_SCAN) {
            return;
        }

        lastEnableRequestRealtimeMs = now;
        bluetoothEnableRequestCount++;
        try {
            activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            reportStatus("bt enable requested");
        } catch (ActivityNotFoundException | SecurityException ignored) {
            reportStatus("bt enable failed");
        }
    }

    /**
     * Makes up to two system permission requests at least 5 s apart, then falls back to the
     * settings dialog; returns true only when nothing is missing, resetting all permission prompt
     * state.
     */
    private boolean ensureBluetoothPermissions(Activity activity) {
        List<String> missing = missingBluetoothPermissions(activity);
        if (missing.isEmpty()) {
            lastPermissionRequestRealtimeMs = 0L;
            lastPermissionSettingsPromptRealtimeMs = 0L;
            bluetoothPermissionRequestCount = 0;
            permissionSettingsPromptCount = 0;
            permissionSettingsPromptShowing = false;
            return true;
        }

        long now = SystemClock.elapsedRealtime();
        // Example: request at t=0; the retry at t=1 s reports "permissions needed" and the dialog
        // is still held back because under 5 s passed since the request; at t=5 s the second
        // request goes out.
        if (bluetoothPermissionRequestCount < MAX_INTERACTIVE_REQUESTS_PER_SCAN
                && (lastPermissionRequestRealtimeMs == 0L ||
                now - lastPermissionRequestRealtimeMs >= PERMISSION_SETTINGS_PROMPT_DELAY_MS)) {
            bluetoothPermissionRequestCount++;
            lastPermissionRequestRealtimeMs = now;
            ActivityCompat.requestPermissions(
                    activity,
                    missing.toArray(new String[0]),
                    BLUETOOTH_PERMISSIONS_REQUEST_CODE);
            reportStatus("permissions requested");
        } else {
            reportStatus("permissions needed");
            maybeShowPermissionSettingsPrompt(activity, now);
        }
        return false;
    }

    /**
     * The dialog needs at least 5 s since the last system request, no dialog currently shown, 15 s
     * since the previous dialog, fewer than two dialogs so far, and a live activity.
     */
    private void maybeShowPermissionSettingsPrompt(Activity activity, long now) {
        if (now - lastPermissionRequestRealtimeMs < PERMISSION_SETTINGS_PROMPT_DELAY_MS
                || permissionSettingsPromptShowing
                || (lastPermissionSettingsPromptRealtimeMs != 0L &&
                now - lastPermissionSettingsPromptRealtimeMs < PERMISSION_SETTINGS_PROMPT_RETRY_MS
                || permissionSettingsPromptCount >= MAX_INTERACTIVE_REQUESTS_PER_SCAN)
                || activity.isFinishing()
                || activity.isDestroyed()) {
            return;
        }

        lastPermissionSettingsPromptRealtimeMs = now;
        permissionSettingsPromptCount++;
        permissionSettingsPromptShowing = true;
        try {
            new AlertDialog.Builder(activity)
                    .setTitle("Bluetooth permission required")
                    .setMessage("Grant Bluetooth permissions in app settings to connect BM1000C.")
                    .setPositiveButton("Open settings", (dialog, which) -> openAppSettings(activity))
                    .setNegativeButton("Cancel", null)
                    .setOnDismissListener(dialog -> permissionSettingsPromptShowing = false)
                    .show();
        } catch (RuntimeException ignored) {
            permissionSettingsPromptShowing = false;
        }
    }

    /**
     * Opens this app's details page in system settings, where the permissions can be granted by
     * hand.
     */
    private void openAppSettings(Activity activity) {
        Intent intent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));

        if (!tryStartActivity(activity, intent)) {
            reportStatus("settings failed");
        }
    }

    /**
     * From Android S the scan permissions replace the location requirement, so this check passes
     * without looking at location.
     */
    private boolean ensureLocationReadyForBleScan(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return true;
        }

        if (isLocationEnabled(activity)) {
            lastLocationEnableRequestRealtimeMs = 0L;
            locationEnableRequestCount = 0;
            return true;
        }

        reportStatus("location off");
        requestLocationEnable(activity);
        return false;
    }

    /**
     * Treats an unknown state (no service or a security error) as enabled, so the scan is
     * attempted rather than blocked.
     */
    private boolean isLocationEnabled(Activity activity) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return true;
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return manager.isLocationEnabled();
            }

            // Before Android P there is no single switch to query, so either provider being on
            // counts as enabled.
            return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException ignored) {
            return true;
        }
    }

    /**
     * Throttled to one request per 10 s and two per scan; the counter is used up even when a
     * dialog is already showing or the activity is finishing.
     */
    private void requestLocationEnable(Activity activity) {
        long now = SystemClock.elapsedRealtime();
        if (lastLocationEnableRequestRealtimeMs != 0L
                && now - lastLocationEnableRequestRealtimeMs < LOCATION_ENABLE_REQUEST_RETRY_MS) {
            return;
        }
        if (locationEnableRequestCount >= MAX_INTERACTIVE_REQUESTS_PER_SCAN) {
            return;
        }

        lastLocationEnableRequestRealtimeMs = now;
        locationEnableRequestCount++;

        reportStatus("location requested");
        if (locationPromptShowing || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        locationPromptShowing = true;
        try {
            new AlertDialog.Builder(activity)
                    .setTitle("Location required")
                    .setMessage("Android requires Location to be enabled before this app can find BM1000C over Bluetooth.")
                    .setPositiveButton("Open settings", (dialog, which) -> openLocationSettings(activity))
                    .setNegativeButton("Cancel", null)
                    .setOnDismissListener(dialog -> locationPromptShowing = false)
                    .show();
        } catch (RuntimeException ignored) {
            // If the dialog cannot be shown, the location settings screen is opened directly
            // instead.
            locationPromptShowing = false;
            openLocationSettings(activity);
        }
    }

    /**
     * Falls back to the general settings screen when the location settings screen cannot be
     * started, and reports a failure only if both fail.
     */
    private void openLocationSettings(Activity activity) {
        if (tryStartActivity(activity, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                || tryStartActivity(activity, new Intent(Settings.ACTION_SETTINGS))) {
            return;
        }

        reportStatus("location request failed");
    }

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK to the given intent and reports failure as false instead of
     * throwing.
     */
    private boolean tryStartActivity(Activity activity, Intent intent) {
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException ignored) {
            return false;
        }
    }

    /**
     * From Android S scanning and connecting need BLUETOOTH_SCAN and BLUETOOTH_CONNECT; earlier
     * versions need fine location for BLE scans.
     */
    private List<String> missingBluetoothPermissions(Activity activity) {
        List<String> missing = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                missing.add(Manifest.permission.BLUETOOTH_SCAN);
            }

            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                missing.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
        } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        return missing;
    }
}

/*
 * Drives the BM1000C Bluetooth bridge under Robolectric through scanning, device matching, GATT
 * connection, notifications and teardown, using shadow adapters, scanners and devices. Each test
 * starts with both permissions granted, the adapter enabled and a non-zero native handle, and
 * tearDown stops the bridge and zeroes the handle so that no scan or connection outlives the test.
 * The helpers advance the main looper's clock so that the bridge's delayed connect, service
 * discovery and rescans run, which means the assertions depend on those idle durations.
 */
package ai.peldaria.shenai_sdk

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.BluetoothGattCharacteristicBuilder
import org.robolectric.shadows.BluetoothGattServiceBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBluetoothDevice
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class Bm1000CBridgeTest {
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val adapter = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
  /**
   * A getter, not a stored value, so each access reads the shadow of the adapter's current LE
   * scanner.
   */
  private val scanner get() = shadowOf(adapter.bluetoothLeScanner)
  private val bridge = Bm1000CBridge.getInstance()
  /**
   * The two Bluetooth runtime permissions; the permission test denies them and expects exactly
   * this array to be requested.
   */
  private val permissions = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

  @Before
  fun setUp() {
    // The native engine drives the oximeter once initialize has attached the activity.
    ShenAIAndroidSDK().initialize(activity, "key")
    shadowOf(activity.application).grantPermissions(*permissions)
    shadowOf(adapter).setEnabled(true)
    bridge.setNativeHandle(42)
  }

  @After
  fun tearDown() {
    bridge.stop()
    bridge.setNativeHandle(0)
  }

  /**
   * Moves the main looper's fake clock forward by ms and runs every task posted within that
   * window, which is how the delayed connects and rescans fire.
   */
  private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  /**
   * Matching depends only on the advertised device: Headphones never gets a GATT client, while
   * BerryMed, BM2000 and bm1000c do.
   */
  private fun device(address: String, name: String): BluetoothDevice =
      ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }

  /** Delivers an advertisement of [device] to the running scan. */
  @Suppress("DEPRECATION")
  private fun advertise(device: BluetoothDevice) =
      scanner.activeScans.single().scanCallback()!!.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, null, -50, 0))

  /**
   * The RX characteristic is built to notify and carries the CCCD, the standard descriptor a
   * client writes to turn notifications on; a device whose UART service lacks this characteristic
   * is rejected.
   */
  private fun rxCharacteristic() = BluetoothGattCharacteristicBuilder.newBuilder()
      .setUuid(Bm1000CBridge.UART_RX_CHAR_UUID)
      .setProperties(BluetoothGattCharacteristic.PROPERTY_NOTIFY)
      .build()
      .also { it.addDescriptor(BluetoothGattDescriptor(Bm1000CBridge.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE)) }

  /** Lets the delayed connect run, answers it as connected with a UART service of these characteristics, and runs the discovery. */
  private fun connect(device: BluetoothDevice, vararg characteristics: BluetoothGattCharacteristic): BluetoothGatt {
    idle(300)
    // last() fails if no GATT client exists yet, so the 300 ms idle has to cover the bridge's
    // connect delay.
    val gatt = shadowOf(device).bluetoothGatts.last()
    val service = BluetoothGattServiceBuilder.newBuilder().setUuid(Bm1000CBridge.UART_SERVICE_UUID).build()
    // Each characteristic is allowed to notify on the shadow GATT, so that turning notifications
    // on for it can succeed.
    characteristics.forEach { service.addCharacteristic(it); shadowOf(gatt).allowCharacteristicNotification(it) }
    shadowOf(gatt).addDiscoverableService(service)
    // The service is registered before the connected state is simulated, so a discovery started
    // from the connection callback finds it.
    shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
    idle(400)
    return gatt
  }

  @Test
  fun aMatchingDeviceIsConnectedAndBecomesReadyAndItsBytesReachNative() {
    bridge.startScan()
    assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scanner.activeScans.single().scanSettings()!!.scanMode)
    val headphones = device("00:11:22:33:44:01", "Headphones")
    advertise(headphones)
    idle(300)
    // A non-matching advertisement leaves the scan running and creates no GATT client, even after
    // the connect delay has passed.
    assertTrue(shadowOf(headphones).bluetoothGatts.isEmpty())

    val oximeter = device("00:11:22:33:44:02", "BerryMed")
    advertise(oximeter)
    // A match stops the scan at once, before any delay elapses.
    assertTrue(scanner.activeScans.isEmpty())
    val rx = rxCharacteristic()
    val gatt = connect(oximeter, rx)
    // ready turns true only after the connection is made and discovery finds the RX
    // characteristic.
    assertTrue(bridge.ready)

    // Simulates a notification that carries three bytes while handle 42 from setUp is set; nothing
    // is asserted, so only a delivery without exceptions is checked.
    rx.value = byteArrayOf(1, 2, 3)
    shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, rx)

    bridge.stop()
    assertFalse(bridge.ready)
    assertTrue(shadowOf(gatt).isClosed)
  }

  @Test
  fun aDeviceWithoutTheRxCharacteristicIsRejectedForTheRestOfTheRequest() {
    bridge.startScan()
    val other = device("00:11:22:33:44:03", "BM2000")
    advertise(other)
    // With no characteristics passed, the UART service lacks RX, so the device never becomes
    // ready.
    connect(other)
    assertFalse(bridge.ready)
    idle(1000)
    // One second later exactly one new scan is running.
    assertEquals(1, scanner.activeScans.size)
    // The same device advertising again during this request gets no second GATT client, so the
    // count stays at 1.
    advertise(other)
    idle(300)
    assertEquals(1, shadowOf(other).bluetoothGatts.size)
  }

  @Test
  fun aDisconnectSchedulesOneRescan() {
    bridge.startScan()
    val oximeter = device("00:11:22:33:44:04", "bm1000c")
    advertise(oximeter)
    connect(oximeter, rxCharacteristic())
    // A disconnect after readiness clears ready and, after the delay, starts exactly one new scan
    // rather than one for each callback.
    shadowOf(oximeter).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
    assertFalse(bridge.ready)
    idle(1000)
    assertEquals(1, scanner.activeScans.size)
  }

  @Test
  fun missingPermissionsAreRequestedTwiceThenTheSettingsPromptShows() {
    // Denying overrides the grant made in setUp.
    shadowOf(activity.application).denyPermissions(*permissions)
    bridge.startScan()
    // A set keeps only distinct request objects, so reading the same last request again adds
    // nothing; a final size of 2 means exactly two requests across twelve seconds.
    val requests = mutableSetOf(shadowOf(activity).lastRequestedPermission)
    assertArrayEquals(permissions, requests.single().requestedPermissions)
    repeat(12) {
      idle(1000)
      requests += shadowOf(activity).lastRequestedPermission
    }
    assertEquals(2, requests.size)
    // After the second refusal the bridge stops asking and shows an AlertDialog that prompts for
    // the settings.
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
  }

  @Test
  fun aDisabledAdapterAsksToBeEnabled() {
    // With the adapter off, startScan asks for it to be enabled and starts no scan.
    shadowOf(adapter).setEnabled(false)
    bridge.startScan()
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).nextStartedActivity.action)
    assertTrue(scanner.activeScans.isEmpty())
  }
}

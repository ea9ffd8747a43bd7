/*
 * Handles GATT events for the bridge's current connection, moving it from connected to service
 * discovery, notification setup and ready. Every callback first discards events from a GATT that
 * is no longer the bridge's current one. Failures report a status, reset the connection and
 * schedule a retry, and a device without the expected service or characteristic is also rejected
 * so later scans skip it. Readiness comes from notifyReady either right after enabling
 * notifications, when there is no notification descriptor, or once the descriptor write succeeds.
 * Received notification bytes go to native code only after these checks pass.
 */
package ai.peldaria.shenai_sdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

class GattCallback extends BluetoothGattCallback {
    final Bm1000CBridge bridge;

    public GattCallback(Bm1000CBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            // A connection that was replaced or dropped in the meantime is closed rather than
            // used.
            if (bridge.isStaleGatt(gatt)) {
                bridge.closeGatt(gatt);
                return;
            }

            bridge.reportStatus("connected");
            // Discovery runs 400 ms later on the main handler and is skipped if the GATT was
            // replaced, the bridge stopped or it already became ready.
            bridge.mainHandler.postDelayed(() -> {
                if (bridge.isStaleGatt(gatt) || !bridge.scanRequested || bridge.ready) {
                    return;
                }

                try {
                    bridge.reportStatus("discovering");
                    // A false return means discovery was never started, so no onServicesDiscovered
                    // will follow and the connection is reset here.
                    if (!gatt.discoverServices()) {
                        bridge.reportStatus("discover not started");
                        bridge.resetConnection(gatt);
                        bridge.scheduleRetry();
                    }
                } catch (SecurityException ex) {
                    bridge.reportStatus("discover permission denied");
                    bridge.resetConnection(gatt);
                    bridge.scheduleRetry();
                }
            }, 400L);
            return;
        }

        // Covers a clean disconnect and any error status, including an error reported together
        // with a connected state.
        if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
            // Events for a connection that is no longer current only need closing; the current one
            // is cleared and retried.
            if (bridge.bluetoothGatt != gatt) {
                bridge.closeGatt(gatt);
                return;
            }

            bridge.reportStatus("disconnected");
            bridge.ready = false;
            bridge.closeGatt(gatt);
            bridge.bluetoothGatt = null;
            bridge.rxCharacteristic = null;
            bridge.scheduleRetry();
        }
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (bridge.isStaleGatt(gatt)) {
            bridge.closeGatt(gatt);
            return;
        }

        if (status != BluetoothGatt.GATT_SUCCESS) {
            bridge.reportStatus("discover failed " + status);
            bridge.resetConnection(gatt);
            bridge.scheduleRetry();
            return;
        }

        BluetoothGattService service = gatt.getService(Bm1000CBridge.UART_SERVICE_UUID);
        if (service == null) {
            bridge.reportStatus("service missing");
            // Missing service means the wrong device, so its address is rejected before retrying;
            // transient failures below do not reject.
            bridge.rejectDevice(gatt.getDevice());
            bridge.resetConnection(gatt);
            bridge.scheduleRetry();
            return;
        }

        bridge.rxCharacteristic = service.getCharacteristic(Bm1000CBridge.UART_RX_CHAR_UUID);
        if (bridge.rxCharacteristic == null) {
            bridge.reportStatus("rx missing");
            bridge.rejectDevice(gatt.getDevice());
            bridge.resetConnection(gatt);
            bridge.scheduleRetry();
            return;
        }

        try {
            // This only enables delivery locally; the device starts notifying after the descriptor
            // write below.
            if (!gatt.setCharacteristicNotification(bridge.rxCharacteristic, true)) {
                bridge.reportStatus("notify failed");
                bridge.resetConnection(gatt);
                bridge.scheduleRetry();
                return;
            }

            BluetoothGattDescriptor descriptor = bridge.rxCharacteristic.getDescriptor(Bm1000CBridge.CCCD_UUID);
            // Without the descriptor there is nothing to write, so the link counts as ready
            // immediately.
            if (descriptor == null) {
                bridge.notifyReady();
                return;
            }

            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // False means the write could not be queued, so onDescriptorWrite will not arrive.
            if (!gatt.writeDescriptor(descriptor)) {
                bridge.reportStatus("descriptor not queued");
                bridge.resetConnection(gatt);
                bridge.scheduleRetry();
            }
        } catch (SecurityException ex) {
            bridge.reportStatus("notify permission denied");
            bridge.resetConnection(gatt);
            bridge.scheduleRetry();
        }
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (bridge.isStaleGatt(gatt)) {
            bridge.closeGatt(gatt);
            return;
        }

        if (status != BluetoothGatt.GATT_SUCCESS) {
            bridge.reportStatus("descriptor failed " + status);
            bridge.resetConnection(gatt);
            bridge.scheduleRetry();
            return;
        }

        // The descriptor write was confirmed, so notifications are on and the link is ready.
        bridge.notifyReady();
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Notifications from a replaced connection are dropped without closing it.
        if (bridge.isStaleGatt(gatt)) {
            return;
        }

        if (!Bm1000CBridge.UART_RX_CHAR_UUID.equals(characteristic.getUuid())) {
            return;
        }

        byte[] data = characteristic.getValue();
        long handle = bridge.nativeHandle;
        // Bytes are forwarded only when a native receiver is registered and the value is not null.
        if (handle != 0 && data != null) {
            Bm1000CBridge.nativeOnRx(handle, data);
        }
    }
}

/*
 * Wraps the platform Bluetooth manager for LE advertising and one GATT server, and serves as its
 * own broadcast receiver for adapter on/off changes. gattServer is the shared state: open creates
 * it with one service, close releases it, and the connect, notify and response methods act on it
 * only while it exists. Each call that reaches the advertiser or an open server is preceded by a
 * permissionChecker check.
 */
package com.selralin.keyless.socket

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager

class DefaultBLeAdapter(
    val context: Context,
    private val permissionChecker: PermissionChecker
) : BLeAdapter, BroadcastReceiver() {

    private val bluetoothManager: BluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

    /**
     * Set only while this receiver is registered, so it doubles as the registration flag.
     */
    private var stateChangeCallback: ((Boolean) -> Unit)? = null

    override val isEnabled: Boolean
        get() = bluetoothManager.adapter?.isEnabled == true

    override val isBLeSupported: Boolean
        get() = context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)

    override val isBLeAdvertisingSupported: Boolean
        get() = bluetoothManager.adapter?.bluetoothLeAdvertiser != null

    private var gattServer: BluetoothGattServer? = null

    override fun onReceive(context: Context, intent: Intent) {
        // The intent's extras are ignored; the callback gets isEnabled read at delivery, which is
        // true only for the fully on state.
        stateChangeCallback?.invoke(isEnabled)
    }

    override fun registerForAdapterStateChanges(callback: (isEnabled: Boolean) -> Unit) {
        // Unregistering first leaves a single receiver registration, and a second call replaces
        // the callback.
        unregisterForAdapterStateChanges()
        stateChangeCallback = callback
        context.registerReceiver(this, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
    }

    override fun unregisterForAdapterStateChanges() {
        // Keeps unregisterReceiver, which throws for a receiver that is not registered, from being
        // reached twice.
        if (stateChangeCallback != null) {
            stateChangeCallback = null
            context.unregisterReceiver(this)
        }
    }

    override fun advertise(settings: AdvertiseSettings, advertiseData: AdvertiseData, callback: AdvertiseCallback) {
        // On a device without an advertiser this returns silently, so the callback is never
        // invoked.
        if (isBLeAdvertisingSupported) {
            permissionChecker.checkAdvertisePermission()
            bluetoothManager.adapter.bluetoothLeAdvertiser.startAdvertising(settings, advertiseData, callback)
        }
    }

    override fun stopAdvertisement(callback: AdvertiseCallback) {
        if (isBLeAdvertisingSupported) {
            permissionChecker.checkAdvertisePermission()
            bluetoothManager.adapter.bluetoothLeAdvertiser.stopAdvertising(callback)
        }
    }

    override fun open(service: BluetoothGattService, callback: BluetoothGattServerCallback) {
        permissionChecker.checkConnectPermission()
        // A server still open from an earlier open is closed, not left registered.
        close()
        gattServer = bluetoothManager.openGattServer(context, callback).apply {
            addService(service)
        }
    }

    override fun close() {
        gattServer?.let {
            permissionChecker.checkConnectPermission()
            // Clearing the field lets a later close or open see no server.
            it.clearServices()
            it.close()
            gattServer = null
        }
    }

    override fun connect(bluetoothDevice: BluetoothDevice) {
        // This and the GATT server calls below do nothing while no server is open.
        gattServer?.let {
            permissionChecker.checkConnectPermission()
            // false requests a direct connection instead of auto-connect.
            it.connect(bluetoothDevice, false)
        }
    }

    override fun cancelConnection(bluetoothDevice: BluetoothDevice) {
        gattServer?.let {
            permissionChecker.checkConnectPermission()
            it.cancelConnection(bluetoothDevice)
        }
    }

    override fun notifyCharacteristicChanged(bluetoothDevice: BluetoothDevice, characteristic: BluetoothGattCharacteristic) {
        gattServer?.let {
            permissionChecker.checkConnectPermission()
            // false sends a notification, not an indication that needs confirmation.
            it.notifyCharacteristicChanged(bluetoothDevice, characteristic, false)
        }
    }

    override fun sendReceivedWriteRequest(bluetoothDevice: BluetoothDevice, requestId: Int) {
        gattServer?.let {
            permissionChecker.checkConnectPermission()
            // requestId must come from a write request delivered to the callback given to open;
            // the reply always reports success, offset 0 and no value.
            it.sendResponse(bluetoothDevice, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
        }
    }
}

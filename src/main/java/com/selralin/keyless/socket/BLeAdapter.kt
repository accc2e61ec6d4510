/*
 * Declares Bluetooth Low Energy operations behind one interface: capability flags, starting and
 * stopping advertisements, connecting to and cancelling connections with devices, opening a GATT
 * service with a server callback, notifying characteristic changes, answering write requests,
 * closing, and watching the adapter's on/off state.
 */
package com.selralin.keyless.socket

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings

interface BLeAdapter {
    val isBLeAdvertisingSupported: Boolean
    val isBLeSupported: Boolean
    fun advertise(
        settings: AdvertiseSettings,
        advertiseData: AdvertiseData,
        callback: AdvertiseCallback
    )

    fun stopAdvertisement(callback: AdvertiseCallback)
    fun connect(bluetoothDevice: BluetoothDevice)
    fun cancelConnection(bluetoothDevice: BluetoothDevice)
    fun open(service: BluetoothGattService, callback: BluetoothGattServerCallback)
    fun notifyCharacteristicChanged(bluetoothDevice: BluetoothDevice, characteristic: BluetoothGattCharacteristic)
    fun sendReceivedWriteRequest(bluetoothDevice: BluetoothDevice, requestId: Int)
    fun close()

    // Bluetooth adapter on/off state
    fun registerForAdapterStateChanges(callback: (isEnabled: Boolean) -> Unit)
    fun unregisterForAdapterStateChanges()
    /**
     * Reads the current on/off state directly, while the registered callback reports only later
     * changes.
     */
    val isEnabled: Boolean
}

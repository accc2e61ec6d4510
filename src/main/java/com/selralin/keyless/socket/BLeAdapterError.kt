/*
 * Singleton errors for BLE adapter failures: Bluetooth disabled, BLE unsupported, or advertising
 * unsupported.
 */
package com.selralin.keyless.socket

import com.selralin.keyless.Error

open class BLeAdapterError: Error() {
    object BluetoothNotEnabled: BLeAdapterError()
    object BLeNotSupported : BLeAdapterError()
    object BLeAdvertisingNotSupported: BLeAdapterError()
}

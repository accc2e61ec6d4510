/*
 * Failure objects for a missing advertise or connect permission.
 */
package com.selralin.keyless.socket

import com.selralin.keyless.Error

sealed class PermissionError : Error() {
    object AdvertisePermissionNotGranted : PermissionError()
    object ConnectPermissionNotGranted : PermissionError()
}

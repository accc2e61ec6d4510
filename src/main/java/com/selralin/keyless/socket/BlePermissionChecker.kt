package com.selralin.keyless.socket

import android.Manifest.permission.BLUETOOTH_ADVERTISE
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

class BlePermissionChecker(private val context: Context) : PermissionChecker {

    /**
     * @return true if the SDK is at least 31 (S)
     */
    private val isSDKAtLeastS: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    /**
     * @throws AdvertisePermissionNotGranted if required permissions are not granted.
     */
    override fun checkAdvertisePermission() {
        // BLUETOOTH_ADVERTISE exists only from API 31; older versions need no runtime grant, so
        // the check always passes there.
        if (isSDKAtLeastS && ContextCompat.checkSelfPermission(context, BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED) {
            throw PermissionError.AdvertisePermissionNotGranted
        }
    }

    /**
     * @throws ConnectPermissionNotGranted if required permissions are not granted.
     */
    override fun checkConnectPermission() {
        // Same rule as advertising: BLUETOOTH_CONNECT is checked only on API 31 and later.
        if (isSDKAtLeastS && ContextCompat.checkSelfPermission(context, BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            throw PermissionError.ConnectPermissionNotGranted
        }
    }
}

/*
 * Lets socket code check the advertise and connect permissions separately before using Bluetooth
 * LE.
 */
package com.selralin.keyless.socket

/**
 * Checks the runtime permissions that Bluetooth LE calls need, throwing a PermissionError.
 */
interface PermissionChecker {
    fun checkAdvertisePermission()
    fun checkConnectPermission()
}

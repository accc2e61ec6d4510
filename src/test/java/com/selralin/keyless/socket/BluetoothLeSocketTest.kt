package com.selralin.keyless.socket

import android.Manifest.permission.BLUETOOTH_ADVERTISE
import android.Manifest.permission.BLUETOOTH_CONNECT
import com.selralin.keyless.BLeSocketConfiguration
import com.selralin.keyless.NoopLogger
import com.selralin.keyless.recorder
import keylessbox.KeylessBox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BluetoothLeSocketTest {
    private val app = RuntimeEnvironment.getApplication()
    private val calls = mutableListOf<List<Any?>>()

    private fun configuration(serviceID: String) =
        BLeSocketConfiguration(serviceID, UUID.randomUUID().toString(), UUID.randomUUID().toString())

    @Test
    fun `no BLE, no advertising or Bluetooth off each close unexpectedly`() {
        for ((missing, error) in listOf(
            "isBLeSupported" to BLeAdapterError.BLeNotSupported,
            "isBLeAdvertisingSupported" to BLeAdapterError.BLeAdvertisingNotSupported,
            "isEnabled" to BLeAdapterError.BluetoothNotEnabled
        )) {
            val adapter = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(BLeAdapter::class.java)) { _, method, _ ->
                if (method.name.startsWith("is")) method.name != missing else null
            } as BLeAdapter
            calls.clear()
            BluetoothLeSocket(adapter, NoopLogger()).apply { delegate = recorder(calls) }
                .open(configuration(UUID.randomUUID().toString()))
            assertEquals(listOf("onSocketClosedUnexpectedly", error), calls.single().let { listOf(it[0], it[2]) })
        }
    }

    @Test
    fun `the central disabling notifications ends the session`() {
        KeylessBox.preparePhone(app)
        val box = KeylessBox(app)
        BluetoothLeSocket(app, NoopLogger()).apply { delegate = recorder(calls) }.open(configuration(box.serviceUuid))
        KeylessBox.idle()
        box.connect()
        box.disableNotifications()

        assertEquals(listOf("onSocketOpen", "onSocketClosedUnexpectedly", "onSocketClose"), calls.map { it[0] })
        assertEquals(SocketError.NotConnected, calls[1][2])
    }

    @Test
    fun `a denied Bluetooth permission throws`() {
        val checker = BlePermissionChecker(app)
        assertThrows(PermissionError.AdvertisePermissionNotGranted::class.java) { checker.checkAdvertisePermission() }
        assertThrows(PermissionError.ConnectPermissionNotGranted::class.java) { checker.checkConnectPermission() }
        shadowOf(app).grantPermissions(BLUETOOTH_ADVERTISE, BLUETOOTH_CONNECT)
        checker.checkAdvertisePermission()
        checker.checkConnectPermission()
    }
}

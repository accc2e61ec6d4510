/*
 * Robolectric tests of BluetoothLeSocket. Each socket runs either on a BLeAdapter built as a
 * java.lang.reflect.Proxy whose answers the test picks, or on the app against KeylessBox over the
 * Bluetooth shadows. Every delegate callback lands in calls, where the assertions read the first
 * entry as the callback's name and the third as its error, so the order of callbacks is what each
 * test checks.
 */
package com.selralin.keyless.socket

import android.Manifest.permission.BLUETOOTH_ADVERTISE
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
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
    /**
     * JUnit makes a new instance for each test, so calls starts empty every time; the first test
     * clears it itself because it opens three sockets in turn.
     */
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
            // Every is-query answers true except the one named missing, and every other adapter
            // method returns null, so nothing is advertised or opened.
            val adapter = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(BLeAdapter::class.java)) { _, method, _ ->
                if (method.name.startsWith("is")) method.name != missing else null
            } as BLeAdapter
            calls.clear()
            BluetoothLeSocket(adapter, NoopLogger()).apply { delegate = recorder(calls) }
                .open(configuration(UUID.randomUUID().toString()))
            // single() fails unless exactly one callback arrived, so a failed check must report
            // only onSocketClosedUnexpectedly, with no onSocketClose before it.
            assertEquals(listOf("onSocketClosedUnexpectedly", error), calls.single().let { listOf(it[0], it[2]) })
        }
    }

    /**
     * All checks pass, and every other adapter call goes to call by name; orEmpty is needed
     * because Proxy passes null arguments to methods that take none.
     */
    private fun adapter(call: (String, Array<out Any?>) -> Unit) =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(BLeAdapter::class.java)) { _, method, args ->
            if (method.name.startsWith("is")) true else call(method.name, args.orEmpty())
        } as BLeAdapter

    @Test
    fun `a failed advertisement closes the socket so that it opens again`() {
        val socket = BluetoothLeSocket(adapter { name, args ->
            if (name == "advertise") (args[2] as AdvertiseCallback).onStartFailure(AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS)
        }, NoopLogger()).apply { delegate = recorder(calls) }
        socket.open(configuration(UUID.randomUUID().toString()))
        socket.open(configuration(UUID.randomUUID().toString()))

        // Each open gives onSocketClose then onSocketClosedUnexpectedly, four callbacks in all, so
        // the second open reached the adapter again; calls[3] is the second open's unexpected
        // close.
        assertEquals(List(2) { listOf("onSocketClose", "onSocketClosedUnexpectedly") }.flatten(), calls.map { it[0] })
        assertEquals(SocketError.NotConnected, calls[3][2])
    }

    @Test
    fun `another central connecting and leaving leaves the session and its MTU alone`() {
        lateinit var server: BluetoothGattServerCallback
        val socket = BluetoothLeSocket(adapter { name, args ->
            if (name == "open") server = args[1] as BluetoothGattServerCallback
        }, NoopLogger()).apply { delegate = recorder(calls) }
        socket.open(configuration(UUID.randomUUID().toString()))
        val (car, stranger) = listOf("AA:BB:CC:DD:EE:FF", "11:22:33:44:55:66").map { BluetoothAdapter.getDefaultAdapter().getRemoteDevice(it) }
        server.onConnectionStateChange(car, 0, BluetoothProfile.STATE_CONNECTED)
        server.onDescriptorWriteRequest(car, 1, null, false, true, 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
        server.onConnectionStateChange(stranger, 0, BluetoothProfile.STATE_CONNECTED)
        server.onMtuChanged(stranger, 185)
        server.onConnectionStateChange(stranger, 0, BluetoothProfile.STATE_DISCONNECTED)

        assertEquals(listOf("onSocketOpen"), calls.map { it[0] })
        // The stranger's MTU of 185 must not reach the socket, which still reports 20, and its
        // disconnection must not close the car's session.
        assertEquals(20, socket.mtu)
    }

    @Test
    fun `the central disabling notifications ends the session`() {
        KeylessBox.preparePhone(app)
        val box = KeylessBox(app)
        BluetoothLeSocket(app, NoopLogger()).apply { delegate = recorder(calls) }.open(configuration(box.serviceUuid))
        // Runs the main looper so advertising has started; connect throws if the app is not
        // advertising this box's service.
        KeylessBox.idle()
        box.connect()
        box.disableNotifications()

        // Here onSocketClosedUnexpectedly comes before onSocketClose, the reverse of the
        // failed-advertisement order.
        assertEquals(listOf("onSocketOpen", "onSocketClosedUnexpectedly", "onSocketClose"), calls.map { it[0] })
        assertEquals(SocketError.NotConnected, calls[1][2])
    }

    @Test
    fun `a denied Bluetooth permission throws`() {
        val checker = BlePermissionChecker(app)
        assertThrows(PermissionError.AdvertisePermissionNotGranted::class.java) { checker.checkAdvertisePermission() }
        assertThrows(PermissionError.ConnectPermissionNotGranted::class.java) { checker.checkConnectPermission() }
        // Once both are granted the checks return without throwing, which is all the last two
        // lines assert.
        shadowOf(app).grantPermissions(BLUETOOTH_ADVERTISE, BLUETOOTH_CONNECT)
        checker.checkAdvertisePermission()
        checker.checkConnectPermission()
    }
}

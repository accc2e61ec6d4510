/*
 * Checks the SDK's connection layers against a KeylessBox: KeylessManager, which connects on
 * demand for each command; ConnectionManager, which refuses calls its state does not allow; and
 * KeylessClient. Errors reach callbacks as values, with null meaning success, and each test
 * collects them into one list. Each asynchronous step is followed by KeylessBox.idle() and, where
 * a link is being made, by box.connect(), which completes it.
 */
package com.selralin.keyless.manager

import com.selralin.keyless.Error
import com.selralin.keyless.KeylessClient
import com.selralin.keyless.KeylessClientDelegate
import com.selralin.keyless.NoopLogger
import com.selralin.keyless.Operation
import com.selralin.keyless.recorder
import com.selralin.keyless.socket.BLeAdapterError
import keylessbox.KeylessBox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KeylessManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * let runs preparePhone first and drops its result, so the phone is ready before the box
     * exists.
     */
    private val box = KeylessBox.preparePhone(app).let { KeylessBox(app) }
    private val results = mutableListOf<Error?>()

    @Test
    fun `lock connects and locks, and another token switches the connection`() {
        val manager = KeylessManager(app)
        // lock both connects and locks; its single null answer arrives only after the box accepts
        // the link.
        manager.lock(box.issueToken()) { results += it }
        KeylessBox.idle()
        box.connect()
        assertEquals(listOf(null), results)
        assertTrue(manager.isConnected())

        // A newly issued token makes the manager link again, hence the second box.connect.
        manager.locate(box.issueToken()) { results += it }
        KeylessBox.idle()
        box.connect()
        manager.disconnect { results += it }
        KeylessBox.idle()
        assertEquals(listOf(null, null, null), results)
    }

    @Test
    fun `the connection manager refuses what its state does not allow`() {
        val manager = ConnectionManager(app, NoopLogger(), box.issueToken())
        manager.disconnect { results += it }
        manager.connect { results += it }
        manager.connect { results += it }
        KeylessBox.idle()
        box.connect()
        manager.connect { results += it }
        manager.execute(setOf(Operation.LOCK)) { results += it }
        manager.execute(setOf(Operation.LOCK)) { results += it }
        KeylessBox.idle()
        manager.disconnect { results += it }
        manager.disconnect { results += it }
        KeylessBox.idle()

        // In order: a disconnect before any connect, a connect while connecting, the first
        // connect's success, a connect while connected, an execute while executing, the first
        // execute's success, a disconnect while disconnecting, and then its success.
        assertEquals(listOf(
            KeylessManagerError.AlreadyDisconnected, KeylessManagerError.NotReadyToConnect, null,
            KeylessManagerError.AlreadyConnected, KeylessManagerError.AlreadyExecuting, null,
            KeylessManagerError.NotReadyToDisconnect, null
        ), results)
    }

    @Test
    fun `a token that can't be read is called back as an Error, and another token then connects`() {
        val manager = KeylessManager(app, NoopLogger())
        manager.connect("") { results += it }
        // A token that cannot be read is called back at once, before any idle.
        assertTrue(results.single() is Error)

        manager.lock(box.issueToken()) { results += it }
        KeylessBox.idle()
        box.connect()
        assertEquals(null, results[1])
    }

    @Test
    fun `a connect or execute that throws leaves the connection manager ready`() {
        val token = box.issueToken()
        val manager = ConnectionManager(app, NoopLogger(), "")
        manager.connect { results += it }
        // keylessToken is read on each call, so swapping it between calls decides which connect or
        // execute fails.
        manager.keylessToken = token
        manager.connect { results += it }
        KeylessBox.idle()
        box.connect()
        manager.keylessToken = ""
        manager.execute(setOf(Operation.LOCK)) { results += it }
        manager.keylessToken = token
        manager.execute(setOf(Operation.LOCK)) { results += it }
        KeylessBox.idle()

        // Only the calls made with the unreadable token fail; the call that follows each failure
        // succeeds.
        assertEquals(listOf(true, false, true, false), results.map { it is Error })
        assertEquals(listOf(null, null), listOf(results[1], results[3]))
    }

    @Test
    fun `Bluetooth switched off while lock waits for the car is called back as that error`() {
        KeylessManager(app).lock(box.issueToken()) { results += it }
        KeylessBox.idle()
        box.switchBluetoothOff()
        // The pending lock ends with exactly this error and no other answer.
        assertEquals(listOf<Error?>(BLeAdapterError.BluetoothNotEnabled), results)
    }

    @Test
    fun `the client refuses a second execute while the first awaits its result`() {
        val token = box.issueToken()
        val calls = mutableListOf<List<Any?>>()
        val client = KeylessClient(app).apply { delegate = recorder<KeylessClientDelegate>(calls) }
        client.connect(token)
        KeylessBox.idle()
        box.connect()
        client.execute(setOf(Operation.LOCK), token)
        // The managers answer refusals through callbacks, but the client throws AlreadyExecuting
        // right away.
        assertThrows(KeylessClient.DefaultKeylessClientError.AlreadyExecuting::class.java) {
            client.execute(setOf(Operation.UNLOCK_ALL), token)
        }
        KeylessBox.idle()
        // The refused call leaves no trace with the delegate: it records only the connect and the
        // first lock's success.
        assertEquals(listOf("onClientConnect", "onClientOperationsSucceed"), calls.map { it[0] })
    }
}

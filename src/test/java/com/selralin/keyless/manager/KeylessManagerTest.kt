package com.selralin.keyless.manager

import com.selralin.keyless.Error
import com.selralin.keyless.NoopLogger
import com.selralin.keyless.Operation
import keylessbox.KeylessBox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KeylessManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val box = KeylessBox.preparePhone(app).let { KeylessBox(app) }
    private val results = mutableListOf<Error?>()

    @Test
    fun `lock connects and locks, and another token switches the connection`() {
        val manager = KeylessManager(app)
        manager.lock(box.issueToken()) { results += it }
        KeylessBox.idle()
        box.connect()
        assertEquals(listOf(null), results)
        assertTrue(manager.isConnected())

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

        assertEquals(listOf(
            KeylessManagerError.AlreadyDisconnected, KeylessManagerError.NotReadyToConnect, null,
            KeylessManagerError.AlreadyConnected, KeylessManagerError.AlreadyExecuting, null,
            KeylessManagerError.NotReadyToDisconnect, null
        ), results)
    }

    @Test
    fun `a token that can't be read is called back as an Error`() {
        KeylessManager(app, NoopLogger()).connect("") { results += it }
        assertTrue(results.single() is Error)
    }
}

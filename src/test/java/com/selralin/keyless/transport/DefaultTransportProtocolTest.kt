/*
 * Unit tests of DefaultTransportProtocol's handshake and framing over FakeSocket, which stores
 * each sent chunk and whether it was closed, with an executor that never runs its actions so no
 * timer fires. connect() runs sync and two handshake frames, then clears sent and calls so each
 * test sees only its own traffic.
 */
package com.selralin.keyless.transport

import com.selralin.keyless.AsyncAction
import com.selralin.keyless.AsyncExecuter
import com.selralin.keyless.BLeSocketConfiguration
import com.selralin.keyless.NoopLogger
import com.selralin.keyless.recorder
import com.selralin.keyless.socket.Socket
import com.selralin.keyless.socket.SocketDelegate
import com.selralin.keyless.toByteArray
import com.selralin.keyless.transport.DefaultTransportProtocol.DefaultTransportProtocolError
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DefaultTransportProtocolTest {
    private class FakeSocket : Socket {
        override var delegate: SocketDelegate? = null
        override var mtu: Int? = 20
        val sent = mutableListOf<ByteArray>()
        var closed = false
        override fun open(configuration: BLeSocketConfiguration) {}
        override fun close() { closed = true }
        override fun sendData(data: ByteArray) { sent += data }
    }

    private val socket = FakeSocket()
    private val calls = mutableListOf<List<Any?>>()
    private val transport = DefaultTransportProtocol(NoopLogger(), object : AsyncExecuter {
        override fun after(seconds: Int, execute: AsyncAction) {}
    }, socket).apply { delegate = recorder(calls) }

    private fun receive(vararg bytes: Int) = transport.onSocketReceive(socket, bytes.toByteArray())

    private fun sync() {
        transport.open(BLeSocketConfiguration("service", "notify", "write"))
        transport.onSocketOpen(socket)
    }

    private fun connect() {
        sync()
        receive(0x2, 0x1, 0x0, 0x3, 0x8, 0x3)
        receive(0x2, 0x2, 0x0, 0x4, 0xA, 0x3)
        socket.sent.clear()
        calls.clear()
    }

    @Test
    fun `a wrong handshake closes the link`() {
        sync()
        // Differs from connect's first handshake frame only in its fifth byte, so the handshake is
        // refused: the socket closes and exactly one unexpected close is reported.
        receive(0x2, 0x1, 0x0, 0x3, 0x9, 0x3)
        assertTrue(socket.closed)
        assertEquals(listOf("onProtocolClosedUnexpectedly", transport, DefaultTransportProtocolError.InvalidHandshakeError), calls.single())
    }

    @Test
    fun `a frame carries its two-byte body length and checksums, chunked by the MTU`() {
        connect()
        socket.mtu = 182
        transport.send(ByteArray(300))
        transport.onSocketSend(socket)
        transport.onSocketSend(socket)

        // 300 body bytes plus a four-byte header, two checksum bytes and an end byte make 307,
        // which the 182-byte MTU splits into 182 and 125.
        assertEquals(listOf(182, 125), socket.sent.map { it.size })
        val frame = socket.sent[0] + socket.sent[1]
        // 0x2C, 0x01 is 300, low byte first.
        assertArrayEquals(intArrayOf(0x2, 0x88, 0x2C, 0x1).toByteArray(), frame.copyOf(4))
        // The byte sum of the first 304 bytes is 2+0x88+0x2C+1 = 183 (0xB7); the sum of running
        // sums is 2+138+182+183+300×183 = 55405, which is 0x6D mod 256.
        assertArrayEquals(intArrayOf(0xB7, 0x6D, 0x3).toByteArray(), frame.copyOfRange(304, 307))
    }

    @Test
    fun `incoming frames are checked for length, checksum and binary acks`() {
        connect()
        // 44 and 162 are the byte sum and the sum of running sums of 2, 0x24, 1, 0, 5, giving body
        // [5]; the next frame adds a trailing byte and the one after has 163, so both are
        // malformed.
        receive(0x2, 0x24, 0x1, 0x0, 0x5, 44, 162, 0x3)
        receive(0x2, 0x24, 0x1, 0x0, 0x5, 44, 162, 0x3, 0x0)
        receive(0x2, 0x24, 0x1, 0x0, 0x5, 44, 163, 0x3)
        // A 0x22 frame with a one-byte length whose first body byte is 1 is reported as a failed
        // send, not as a receive.
        receive(0x2, 0x22, 0x4, 0x1, 0x0, 0x0, 0x0, 0x29, 0xF2, 0x3)

        assertEquals(listOf("onProtocolReceive", "onProtocolFailToReceive", "onProtocolFailToReceive", "onProtocolFailToSend"), calls.map { it[0] })
        assertArrayEquals(byteArrayOf(5), calls[0][2] as ByteArray)
        assertEquals(DefaultTransportProtocolError.MalformedDataError, calls[1][2])
        assertEquals(DefaultTransportProtocolError.MalformedDataError, calls[2][2])
        assertEquals(DefaultTransportProtocolError.BinaryDataAckFailed, calls[3][2])
    }
}

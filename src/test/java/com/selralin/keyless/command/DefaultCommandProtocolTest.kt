/*
 * Drives DefaultCommandProtocol by hand between a recording fake transport and a recording
 * delegate, playing the device's side of the exchange. The signer returns its input, so no key is
 * needed. Each test checks the single delegate call or the number of sends, and the last test
 * checks IncomingChallenge and IncomingChallengeAck parsing directly.
 */
package com.selralin.keyless.command

import com.selralin.keyless.BLeSocketConfiguration
import com.selralin.keyless.ChallengeSigner
import com.selralin.keyless.ClientMessage
import com.selralin.keyless.IncomingChallenge
import com.selralin.keyless.IncomingChallengeAck
import com.selralin.keyless.KeylessTokenInfo
import com.selralin.keyless.NoopLogger
import com.selralin.keyless.command.DefaultCommandProtocol.DefaultCommandProtocolError
import com.selralin.keyless.recorder
import com.selralin.keyless.transport.TransportProtocol
import com.selralin.keyless.transport.TransportProtocolDelegate
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class DefaultCommandProtocolTest {
    private class FakeTransport : TransportProtocol {
        override var delegate: TransportProtocolDelegate? = null
        /**
         * Every byte array handed to send, in order.
         */
        val sent = mutableListOf<ByteArray>()
        override fun open(configuration: BLeSocketConfiguration) {}
        override fun close() {}
        override fun send(data: ByteArray) { sent += data }
    }

    private val transport = FakeTransport()
    private val calls = mutableListOf<List<Any?>>()
    private val protocol = DefaultCommandProtocol(NoopLogger(), object : ChallengeSigner {
        override fun sign(data: ByteArray, privateKey: String) = data
    }, transport).apply { delegate = recorder(calls) }
    /**
     * Type 1, version 1, 0, then 32 bytes counting 0 to 31, which IncomingChallenge returns as
     * randomBytes; 35 bytes in all.
     */
    private val challenge = byteArrayOf(1, 1, 0) + ByteArray(32) { it.toByte() }

    private fun send() {
        val tokenInfo = KeylessTokenInfo("service", "key", byteArrayOf(1), byteArrayOf(2), byteArrayOf(3), byteArrayOf(4))
        protocol.send(ClientMessage(byteArrayOf(9), tokenInfo))
        // Reports the write as done, as the transport would after sending.
        protocol.onProtocolSend(transport)
    }

    @Test
    fun `a malformed challenge fails the command`() {
        send()
        // One byte short of a challenge: the delegate's only call is the MalformedDataError
        // failure.
        protocol.onProtocolReceive(transport, challenge.copyOf(34))
        assertEquals(listOf("onProtocol", protocol, DefaultCommandProtocolError.MalformedDataError), calls.single())
    }

    @Test
    fun `a non-zero challenge ack fails the command`() {
        send()
        protocol.onProtocolReceive(transport, challenge)
        // The signed reply's write completes, then the device answers with ack type 0x81 and the
        // non-zero value 1.
        protocol.onProtocolSend(transport)
        protocol.onProtocolReceive(transport, byteArrayOf(0x81.toByte(), 1))
        assertEquals(listOf("onProtocol", protocol, DefaultCommandProtocolError.AckError), calls.single())
    }

    @Test
    fun `a second send while one is pending is dropped`() {
        send()
        send()
        // The second message never reaches the transport.
        assertEquals(1, transport.sent.size)
    }

    @Test
    fun `challenge and ack accept only their size, type and version`() {
        assertArrayEquals(ByteArray(32) { it.toByte() }, IncomingChallenge(challenge).randomBytes)
        // Rejected: one extra byte, type 2 instead of 1, and a first version byte of 2.
        for (bad in listOf(challenge + 0, byteArrayOf(2) + challenge.copyOfRange(1, 35), byteArrayOf(1, 2) + challenge.copyOfRange(2, 35))) {
            assertThrows(IllegalArgumentException::class.java) { IncomingChallenge(bad) }
        }
        assertEquals(5.toByte(), IncomingChallengeAck(byteArrayOf(0x81.toByte(), 5)).ackValue)
        // Rejected: an ack with no value byte, and type 0x80 instead of 0x81.
        for (bad in listOf(byteArrayOf(0x81.toByte()), byteArrayOf(0x80.toByte(), 0))) {
            assertThrows(IllegalArgumentException::class.java) { IncomingChallengeAck(bad) }
        }
    }
}

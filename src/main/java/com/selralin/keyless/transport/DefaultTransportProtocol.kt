/*
 * Runs a framed byte protocol on top of a Socket and reports results to a
 * TransportProtocolDelegate. After the socket opens it repeatedly sends a sync byte until the peer
 * sends a handshake request, confirms it, and reports the protocol open once the expected
 * acknowledgement arrives. Socket callbacks drive all the work: onSocketReceive joins fragments
 * into one frame, sorts it by size and second byte, and routes it by connection state, while
 * onSocketSend writes the pending message one MTU-sized chunk per call. The shared state
 * (connectionState, incoming, outgoing) is reset together on every close path.
 */
package com.selralin.keyless.transport

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.selralin.keyless.AsyncExecuter
import com.selralin.keyless.BLeSocketConfiguration
import com.selralin.keyless.BinaryDataResponse
import com.selralin.keyless.Error
import com.selralin.keyless.Logger
import com.selralin.keyless.MainExecuter
import com.selralin.keyless.socket.BluetoothLeSocket
import com.selralin.keyless.socket.Socket
import com.selralin.keyless.socket.SocketDelegate
import com.selralin.keyless.toByteArray
import com.selralin.keyless.transport.DefaultTransportProtocol.DefaultTransportProtocolError.BinaryDataAckFailed
import com.selralin.keyless.transport.DefaultTransportProtocol.DefaultTransportProtocolError.InvalidHandshakeError
import com.selralin.keyless.transport.DefaultTransportProtocol.DefaultTransportProtocolError.MalformedDataError
import com.selralin.keyless.transport.DefaultTransportProtocol.DefaultTransportProtocolError.SocketNotConnected
import kotlin.math.min

/**
 * Acts both as the TransportProtocol seen by callers and as the SocketDelegate of its own socket,
 * so one object turns socket events into protocol events.
 */
class DefaultTransportProtocol(
    private val log: Logger,
    private val executer: AsyncExecuter,
    private val socket: Socket
) : TransportProtocol, SocketDelegate {

    /**
     * Errors reported through closeUnexpectedly or the delegate's failure callbacks; each is a
     * singleton, so callers can compare them by identity.
     */
    sealed class DefaultTransportProtocolError : Error() {
        object InvalidHandshakeError : DefaultTransportProtocolError()
        object MalformedDataError : DefaultTransportProtocolError()
        object SocketNotConnected : DefaultTransportProtocolError()
        object BinaryDataAckFailed : DefaultTransportProtocolError()
    }

    /**
     * Moves IDLE → CONNECTING (open) → SYNCING (socket open) → HANDSHAKING (handshake request
     * received) → CONNECTED (acknowledgement received), and back to IDLE on any close.
     */
    private enum class ConnectionState {
        IDLE,
        CONNECTING,
        SYNCING,
        HANDSHAKING,
        CONNECTED
    }

    companion object {
        /**
         * Compared byte for byte with whole received frames, so a frame that only has the right
         * size and type byte is still rejected.
         */
        private val HANDSHAKE_REQUEST = intArrayOf(0x2, 0x1, 0x0, 0x3, 0x8, 0x3).toByteArray()
        private val THIRD_PARTY_DATA_ACK = intArrayOf(0x2, 0x2, 0x0, 0x4, 0xA, 0x3).toByteArray()
    }

    /**
     * index is the offset just past this chunk, which becomes the next starting offset.
     */
    private data class Chunk(
        val data: ByteArray,
        val index: Int
    )

    /**
     * Bytes gathered so far for one frame, and the total frame length expected from its first
     * fragment.
     */
    data class Incoming(val data: ByteArray, val dataLength: Int)

    /**
     * The whole framed message and the offset of the first byte not yet handed to the socket.
     */
    data class Outgoing(val data: ByteArray, val byteIndex: Int)

    override var delegate: TransportProtocolDelegate? = null
    private var incoming: Incoming? = null
    /**
     * Only one outgoing message is held, so a new send replaces any message whose chunks are still
     * being written.
     */
    private var outgoing: Outgoing? = null

    private var connectionState: ConnectionState

    /**
     * Convenience constructor that posts delayed work to the main looper and uses a Bluetooth LE
     * socket.
     */
    constructor(context: Context, log: Logger) : this(
        log,
        MainExecuter(
            Handler(
                Looper.getMainLooper()
            )
        ),
        BluetoothLeSocket(context, log)
    )

    override fun open(configuration: BLeSocketConfiguration) {
        log.d("opening connection transport layer")
        // A second open while a connection is in progress or established is ignored rather than
        // restarting the socket.
        if (connectionState != ConnectionState.IDLE) {
            log.w("Trying to open a connection to keyless device while state is $connectionState")
            return
        }
        connectionState = ConnectionState.CONNECTING
        socket.open(configuration = configuration)
    }

    /**
     * Clears buffers and state before closing the socket and, unlike closeUnexpectedly, does not
     * notify the delegate itself.
     */
    override fun close() {
        incoming = null
        outgoing = null
        connectionState = ConnectionState.IDLE
        socket.close()
    }

    /**
     * Wraps the caller's bytes in an extended-length frame, so bodies longer than 255 bytes keep
     * their full length.
     */
    override fun send(data: ByteArray) {
        sendTransportMessage(ExtendedAppDataMessage(data))
    }

    init {
        // Registering as the socket's delegate is what makes every other callback in this class
        // reach this object.
        socket.delegate = this

        connectionState = ConnectionState.IDLE
    }

    private fun sendTransportMessage(transportMessage: TransportMessage) {
        log.v("Send transport message")

        // Writing starts from offset 0; onSocketSend is called directly to push the first chunk,
        // and the socket's later send callbacks push the rest.
        outgoing = Outgoing(data = transportMessage.messageData, byteIndex = 0)
        onSocketSend(socket = socket)
    }

    /**
     * Resets everything before notifying the delegate, so a delegate that reopens from the
     * callback finds the protocol IDLE.
     */
    private fun closeUnexpectedly(error: Error) {
        connectionState = ConnectionState.IDLE
        incoming = null
        outgoing = null
        socket.close()
        delegate?.onProtocolClosedUnexpectedly(protocol = this, error = error)
    }

    override fun onSocketOpen(socket: Socket) {
        // Ignores an open callback that does not follow open(), e.g. after close() already reset
        // the state.
        if (connectionState != ConnectionState.CONNECTING) {
            log.e("Socket opening while state is $connectionState")
            return
        }

        connectionState = ConnectionState.SYNCING
        sendSyncMessage()
    }

    override fun onSocketClose(socket: Socket) {
        log.v("#onSocketClose")
        connectionState = ConnectionState.IDLE
        incoming = null
        outgoing = null
        delegate?.onProtocolClose(protocol = this)
    }

    /**
     * Sends a sync byte, then schedules itself again through the executer, so syncs keep going
     * until the state leaves SYNCING; the state check ends the loop without any cancel.
     */
    private fun sendSyncMessage() {
        this.log.v("sending sync message while in state $connectionState")
        when (connectionState) {
            ConnectionState.SYNCING -> {
                sendTransportMessage(SyncMessage())
                executer.after(1) { sendSyncMessage() }
            }

            else -> {
                // Doing nothing
            }
        }
    }

    /**
     * Frames may arrive split across callbacks. Example: a first fragment with length bytes 0x0D,
     * 0x00 expects 7 + 13 = 20 bytes; with 12 bytes so far nothing happens, and a later 8-byte
     * fragment completes it.
     */
    override fun onSocketReceive(socket: Socket, dataReceived: ByteArray) {
        log.d("#onSocketReceive")
        mapIncomingData(dataReceived = dataReceived)
        val inc = this.incoming ?: return
        // Overshooting the expected length drops the whole frame as malformed but keeps the
        // connection open.
        if (inc.data.size > inc.dataLength) {
            log.e("The data received (${inc.data.size}) exceeds the expected (${inc.dataLength}) length")
            this.incoming = null
            delegate?.onProtocolFailToReceive(
                protocol = this,
                error = MalformedDataError
            )
        } else if (inc.data.size == inc.dataLength) {
            // The buffer is cleared before handling, so the next fragment starts a new frame even
            // if handling sends data.
            this.incoming = null
            handleReceivedData(data = inc.data)
        }
    }

    /**
     * Only the first fragment of a frame is classified; later fragments are appended without
     * checks until onSocketReceive sees the expected length.
     */
    private fun mapIncomingData(dataReceived: ByteArray) {
        val currentIncoming = incoming
        if (currentIncoming != null) {
            incoming = Incoming(currentIncoming.data + dataReceived, currentIncoming.dataLength)
        } else if (isIncomingExtendedAppDataMessage(dataReceived)) {
            log.d("#isIncomingExtendedAppDataMessage")
            // Body length is sent as two unsigned bytes, low byte first
            val dataLength = 7 + ((dataReceived[2].toInt() and 0xff) + 256 * (dataReceived[3].toInt() and 0xff))
            // The 7 bytes are STX, type, two length bytes, two checksum bytes and ETX around the
            // body.
            incoming = Incoming(data = dataReceived, dataLength = dataLength)
        } else if (isHandshakeRequest(dataReceived) || isThirdPartyDataAck(dataReceived)) {
            log.d("#isHandshakeRequest or #isThirdPartyDataAck")
            incoming = Incoming(data = dataReceived, dataLength = 6)
        } else if (isBinaryDataResponse(dataReceived)) {
            log.d("#isBinaryDataResponse")
            incoming = Incoming(data = dataReceived, dataLength = 10)
        } else {
            // An unrecognised first fragment leaves incoming null, so onSocketReceive returns and
            // the bytes are dropped.
            log.e("Unknown incoming data")
        }
    }

    private fun isThirdPartyDataAck(dataReceived: ByteArray): Boolean {
        return dataReceived.size == 6 && dataReceived[1] == 2.toByte()
    }

    private fun isHandshakeRequest(dataReceived: ByteArray): Boolean {
        return dataReceived.size == 6 && dataReceived[1] == 1.toByte()
    }

    /**
     * 0x24 is the same type byte (36) that IncomingExtendedAppDataMessage requires.
     */
    private fun isIncomingExtendedAppDataMessage(dataReceived: ByteArray): Boolean {
        return dataReceived.size >= 7 && dataReceived[1] == 0x24.toByte()
    }

    private fun isBinaryDataResponse(dataReceived: ByteArray): Boolean {
        return dataReceived.size == 10 && dataReceived[1] == 0x22.toByte()
    }

    /**
     * Frames arriving while IDLE or CONNECTING are dropped.
     */
    private fun handleReceivedData(data: ByteArray) {
        log.v("#handleReceivedData $connectionState")
        when (connectionState) {
            ConnectionState.SYNCING -> handleDataOnConnectionSync(data)
            ConnectionState.HANDSHAKING -> handleDataOnConnectionHandshake(data)
            ConnectionState.CONNECTED -> handleDataOnConnected(data)
            else -> {}
        }
    }

    private fun handleDataOnConnected(data: ByteArray) {
        // A repeated handshake request while connected is answered again without leaving
        // CONNECTED; a wrong one ends the connection.
        if (isHandshakeRequest(dataReceived = data)) {
            if (data.contentEquals(HANDSHAKE_REQUEST)) {
                sendTransportMessage(HandshakeConfirmationMessage())
            } else {
                closeUnexpectedly(InvalidHandshakeError)
            }
            return
        }
        // A matching acknowledgement while connected needs no action.
        if (isThirdPartyDataAck(data)) {
            if (!data.contentEquals(THIRD_PARTY_DATA_ACK)) {
                closeUnexpectedly(InvalidHandshakeError)
            }
            return
        }

        // A null result sends the frame to the app-data parser; true or false report the outcome
        // of the last send to the delegate.
        when (BinaryDataResponse(data = data).isTransmissionSuccess) {
            null -> {
                try {
                    val message = IncomingExtendedAppDataMessage(data)
                    delegate?.onProtocolReceive(protocol = this, data = message.body)
                } catch (e: IllegalArgumentException) {
                    delegate?.onProtocolFailToReceive(
                        protocol = this,
                        error = MalformedDataError
                    )
                }
            }

            false -> {
                delegate?.onProtocolFailToSend(protocol = this, error = BinaryDataAckFailed)
            }

            true -> {
                delegate?.onProtocolSend(protocol = this)
            }
        }
    }

    private fun handleDataOnConnectionHandshake(data: ByteArray) {
        log.d("handleDataOnConnectionHandshake")
        // Only this exact acknowledgement completes the handshake; anything else closes the
        // connection.
        if (data.contentEquals(THIRD_PARTY_DATA_ACK)) {
            connectionState = ConnectionState.CONNECTED
            delegate?.onProtocolOpen(protocol = this)
        } else {
            closeUnexpectedly(InvalidHandshakeError)
        }
    }

    private fun handleDataOnConnectionSync(data: ByteArray) {
        log.d("#handleDataOnConnectionSync")
        // Moving to HANDSHAKING before sending the confirmation also stops the sync loop at its
        // next run.
        if (data.contentEquals(HANDSHAKE_REQUEST)) {
            connectionState = ConnectionState.HANDSHAKING
            sendTransportMessage(HandshakeConfirmationMessage())
        } else {
            closeUnexpectedly(InvalidHandshakeError)
        }
    }

    override fun onSocketClosedUnexpectedly(socket: Socket, error: Error) {
        closeUnexpectedly(error = error)
    }

    /**
     * Runs once per chunk. Example: a 25-byte message with MTU 20 sends bytes 0–19, then 20–24,
     * and a third call finds no bytes left and clears outgoing.
     */
    override fun onSocketSend(socket: Socket) {
        val out = outgoing ?: return

        // A null MTU fails the send but keeps outgoing, so a later call can resume from the same
        // offset.
        val mtu = this.socket.mtu
        if (mtu == null) {
            log.e("MTU is null")
            delegate?.onProtocolFailToSend(
                protocol = this,
                error = SocketNotConnected
            )
            return
        }

        val chunk = chunk(data = out.data, startingIndex = out.byteIndex, mtu = mtu)
        if (chunk == null) {
            outgoing = null
            handleSent()
        } else {
            outgoing = Outgoing(data = out.data, byteIndex = chunk.index)
            socket.sendData(data = chunk.data)
        }
    }

    private fun handleSent() {
        log.d("#handleSent")
    }

    /**
     * When connected, only the pending message is dropped; during connection setup a send failure
     * ends the whole connection.
     */
    override fun onSocketFailToSend(socket: Socket, error: Error) {
        log.e("#onSocketFailToSend $connectionState")
        when (connectionState) {
            ConnectionState.CONNECTED -> {
                outgoing = null
                delegate?.onProtocolFailToSend(
                    protocol = this,
                    error = error
                )
            }

            else -> {
                closeUnexpectedly(error = error)
            }
        }
    }

    /**
     * Mirrors onSocketFailToSend: when connected, only the partial frame is dropped.
     */
    override fun onSocketFailToReceive(socket: Socket, error: Error) {
        log.e("#onSocketFailToReceive $connectionState")
        when (connectionState) {
            ConnectionState.CONNECTED -> {
                incoming = null
                delegate?.onProtocolFailToReceive(
                    protocol = this,
                    error = error
                )
            }

            else -> {
                closeUnexpectedly(error = error)
            }
        }
    }

    private fun chunk(data: ByteArray, startingIndex: Int, mtu: Int): Chunk? {
        // A start at or past the end gives a length of zero or less, which means the message is
        // fully written.
        val chunkLength = min(data.size - startingIndex, mtu)
        return if (chunkLength <= 0) {
            null
        } else {
            val endingIndex = startingIndex + chunkLength
            Chunk(data = data.copyOfRange(startingIndex, endingIndex), index = endingIndex)
        }
    }

    private interface TransportMessage {
        val messageData: ByteArray
    }

    private open class AddonMessage(
        val messageType: Byte,
        val body: ByteArray,
        val isExtendedBodyLength: Boolean
    ) : TransportMessage {
        val stx: Byte = 2
        val etx: Byte = 3

        /**
         * Returns the message data:
         * STX, message type, body length (low byte, then high byte when extended),
         * body, two checksum bytes, ETX.
         */
        override val messageData: ByteArray
            get() {
                // The length byte keeps only the low 8 bits of the body size; the high byte is
                // added only for extended frames.
                val header = byteArrayOf(stx, messageType) + (body.size and 0xff).toByte()
                val headerAndBody =
                    (if (isExtendedBodyLength) header + (body.size shr 8 and 0xff).toByte() else header) + body
                // Example: extended frame, body [0x10]: header+body 02 88 01 00 10, checksum 9B
                // 3D, ETX 03, 8 bytes = 7 + body size.
                return headerAndBody + checksum(headerAndBody) + etx
            }

        /**
         * Keeps a running byte sum and a sum of those sums, both modulo 256. For 02 88 01 00 10
         * the sums go 2, 138, 139, 139, 155 and the sums of sums go 2, 140, 23, 162, 61.
         */
        private fun checksum(bytes: ByteArray): ByteArray {
            var sum: Byte = 0
            var sumOfSums: Byte = 0
            bytes.forEach {
                sum = (sum + it and 0xff).toByte()
                sumOfSums = (sumOfSums + sum and 0xff).toByte()
            }

            return byteArrayOf(sum, sumOfSums)
        }
    }

    /**
     * Message used to try match client-server
     */
    private class SyncMessage : TransportMessage {
        /**
         * A single raw byte with no STX, length, checksum or ETX framing.
         */
        override val messageData = ubyteArrayOf(0b01010101u).toByteArray()
    }

    /**
     * Confirms a handshake request from the Selralin device.
     */
    private class HandshakeConfirmationMessage :
        AddonMessage(0b10000001.toByte(), DEVICE_ID + FLAGS, false) {

        companion object {
            val DEVICE_ID = byteArrayOf(0x5F, 0x10)
            val FLAGS = byteArrayOf(0x01, 0x00)
        }
    }

    private class ExtendedAppDataMessage(body: ByteArray) : AddonMessage(
        0b10001000.toByte(), body, true
    )

    /**
     * Checks a complete received frame and extracts its body; any failed check throws
     * IllegalArgumentException.
     */
    private class IncomingExtendedAppDataMessage(bytes: ByteArray) {
        val body: ByteArray

        init {
            require(bytes.size >= 7)
            require(bytes[0] == 2.toByte())
            require(bytes[1] == 36.toByte())
            require(bytes.last() == 3.toByte())
            // Body length is sent as two unsigned bytes, low byte first
            require(((bytes[3].toInt() and 0xff) shl 8) + (bytes[2].toInt() and 0xff) + 7 == bytes.size)
            // The checksum covers everything before the two checksum bytes and ETX, the same span
            // the sender sums.
            val expectedChecksum = checksum(bytes.sliceArray(0 until bytes.size - 3))
            require(bytes.sliceArray(bytes.size - 3 until bytes.size - 1).contentEquals(expectedChecksum))
            // The body lies between the 4 header bytes and the 3 trailing bytes.
            body = bytes.sliceArray(4 until bytes.size - 3)
        }

        companion object {
            /**
             * Must match AddonMessage.checksum byte for byte, or valid frames would fail the
             * checksum check.
             */
            private fun checksum(bytes: ByteArray): ByteArray {
                var sum: Byte = 0
                var sumOfSums: Byte = 0
                bytes.forEach {
                    sum = (sum + it and 0xff).toByte()
                    sumOfSums = (sumOfSums + sum and 0xff).toByte()
                }

                return byteArrayOf(sum, sumOfSums)
            }
        }
    }
}

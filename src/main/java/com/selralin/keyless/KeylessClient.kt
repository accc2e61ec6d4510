/*
 * Drives a keyless device over a command protocol. connect builds a BLE socket configuration from
 * the token and opens the protocol. execute encodes the operations, together with the token info,
 * into one ClientMessage and sends it. The protocol answers through the CommandProtocolDelegate
 * callbacks implemented here, which alone set isConnected to true. outgoingMessage marks the
 * single pending command, and its reply is parsed and routed to the strategy created by the latest
 * execute. The required order is connect, then wait for onClientConnect, then execute one set of
 * operations at a time.
 */
package com.selralin.keyless

import android.annotation.SuppressLint
import android.content.Context
import com.selralin.keyless.command.CommandProtocol
import com.selralin.keyless.command.CommandProtocolDelegate
import com.selralin.keyless.command.DefaultCommandProtocol

/**
 * Default implementation of a keyless client that connect, executes operations and disconnect from a keyless device.
 */
class KeylessClient internal constructor(
    private val log: Logger,
    private val keylessTokenTransformer: TokenTransformer,
    private val deviceCommandTransformer: DeviceCommandTransformer,
    private val deviceToAppMessageTransformer: DeviceToAppMessageTransformer,
    private val commandProtocol: CommandProtocol
): CommandProtocolDelegate {

    /**
     * keyless client delegate to receive messages
     */
    var delegate: KeylessClientDelegate? = null

    /**
     * indicate if the device is connected
     */
    var isConnected: Boolean = false
        /**
         * Only disconnect and the protocol callbacks change this value.
         */
        private set

    /**
     * indicate if sent operations are awaiting their result from the device
     */
    val isExecuting: Boolean
        get() = outgoingMessage != null

    /**
     * This is non-null from execute until the first reply, error or close arrives.
     */
    private var outgoingMessage: ClientMessage? = null
    /**
     * This receives the outcome of the most recent execute call.
     */
    private var clientMessageStrategy: MessageStrategy? = null

    /**
     * Wires the default implementations, each wrapped around a DefaultLogger built from the
     * caller's logger.
     */
    @SuppressLint("MissingPermission")
    @JvmOverloads
    constructor(context: Context, log: Logger = NoopLogger()): this(
        DefaultLogger(log),
        DefaultKeylessTokenTransformer(),
        ProtobufDeviceCommandTransformer(DefaultLogger(log)),
        ProtobufDeviceToAppMessageTransformer(),
        DefaultCommandProtocol(context, DefaultLogger(log))
    )

    /**
     * Runs for both constructors, so protocol callbacks always reach this client.
     */
    init {
        commandProtocol.delegate = this
    }

    /**
     * Connects to the keyless device
     * @param keylessToken - authorization token to identify and authenticate the device
     */
    @Throws(DefaultKeylessClientError.AlreadyConnected::class)
    fun connect(keylessToken: String) {
        // isConnected turns true only in onProtocolOpen, so this rejects connect only after an
        // open has been reported.
        if (isConnected) {
            log.e("A successful connection to the keyless device is active")
            throw DefaultKeylessClientError.AlreadyConnected
        }

        // The service UUID comes from the token, while both characteristic IDs are fixed.
        val keylessTokenInfo = keylessTokenTransformer.transform(keylessToken)
        val configuration = BLeSocketConfiguration(
            serviceID = keylessTokenInfo.bleServiceUUID,
            notifyCharacteristicID = NOTIFY_CHAR_UUID,
            writeCharacteristicID = WRITE_CHAR_UUID)

        log.i("Connecting to keyless device")
        // Connection state changes later, when onProtocolOpen reports.
        commandProtocol.open(configuration)
    }

    /**
     * Executes operations against a keyless device
     */
    @Throws(DefaultKeylessClientError.NotConnected::class, DefaultKeylessClientError.AlreadyExecuting::class)
    fun execute(operations: Set<Operation>, keylessToken: String) {
        if (!isConnected) {
            log.e("No active connection to keyless device")
            throw DefaultKeylessClientError.NotConnected
        }
        // The protocol handles one command at a time, so the pending one keeps its strategy.
        if (isExecuting) {
            log.e("Operations are awaiting their result from keyless device")
            throw DefaultKeylessClientError.AlreadyExecuting
        }
        // The token is transformed on each call, so every message carries the info of the token
        // passed in.
        val keylessTokenInfo = keylessTokenTransformer.transform(keylessToken)

        // The strategy is set before send so that the reply callbacks find it.
        clientMessageStrategy = OperationMessageStrategy(this, operations)
        val messageBody = deviceCommandTransformer.transform(operations)
        val clientMessage = ClientMessage(messageBody, keylessTokenInfo)
        // Setting this makes isExecuting true, and it lets onProtocol accept the reply.
        outgoingMessage = clientMessage

        log.i("Sending operations to keyless device")
        commandProtocol.send(clientMessage)
    }

    /**
     * Disconnect the keyless client from the keyless device
     */
    fun disconnect() {
        // This is cleared before close, so isExecuting is false at once rather than after
        // onProtocolClose.
        outgoingMessage = null
        isConnected = false

        log.i("Closing connection to keyless device")
        commandProtocol.close()
    }

    override fun onProtocolOpen(protocol: CommandProtocol) {
        log.i("Successful connection established with keyless device")
        isConnected = true
        delegate?.onClientConnect(this)
    }

    override fun onProtocolClose(protocol: CommandProtocol) {
        log.i("Connection terminated successfully with keyless device")
        isConnected = false
        outgoingMessage = null
        delegate?.onClientDisconnect(this)
    }

    override fun onProtocol(protocol: CommandProtocol, dataReceived: ByteArray) {
        log.i("Data received from keyless device")
        // Data that arrives with no pending command, for example after disconnect, is logged and
        // dropped.
        if (outgoingMessage == null) return

        // This is cleared before handling, so strategy callbacks already see isExecuting as false.
        outgoingMessage = null
        handleDeviceToAppMessage(dataReceived)
    }

    override fun onProtocol(protocol: CommandProtocol, error: Error) {
        log.e("Protocol error: $error")
        // Errors that arrive with no pending command are only logged.
        if (outgoingMessage == null) return
        outgoingMessage = null
        clientMessageStrategy?.onFailure(error)
    }

    /**
     * Unlike a protocol error, this does not notify the strategy; the pending command is dropped
     * and only the delegate hears of it.
     */
    override fun onProtocolClosedUnexpectedly(protocol: CommandProtocol, error: Error) {
        log.e("Connection close unexpectedly. Error: $error")
        isConnected = false
        outgoingMessage = null
        delegate?.onClientDisconnectedUnexpectedly(this, error)
    }

    private fun handleDeviceToAppMessage(dataReceived: ByteArray) {
        val response: DeviceToAppMessage
        try {
            // Any parse exception is reported to the strategy as CommandFailedError.
            response = deviceToAppMessageTransformer.transform(dataReceived)
        } catch (e: Exception) {
            clientMessageStrategy?.onFailure(DefaultKeylessClientError.CommandFailedError)
            return
        }

        // If success is false, the device's own error is forwarded instead.
        if (response.success) {
            clientMessageStrategy?.onSuccess()
            return
        }

        clientMessageStrategy?.onFailure(response.error)
    }

    companion object {
        /**
         * These characteristic IDs are the same for every device.
         */
        private const val NOTIFY_CHAR_UUID = "430F2EA3-C765-4051-9134-A341254CFD00"
        private const val WRITE_CHAR_UUID = "906EE7E0-D8DB-44F3-AF54-6B0DFCECDF1C"
    }

    /**
     * Default keyless client error
     */
    sealed class DefaultKeylessClientError: Error() {
        /**
         * This is reported to the strategy when a device reply cannot be parsed.
         */
        object CommandFailedError: DefaultKeylessClientError()
        object NotConnected: DefaultKeylessClientError()
        object AlreadyConnected: DefaultKeylessClientError()
        object AlreadyExecuting: DefaultKeylessClientError()
    }
}

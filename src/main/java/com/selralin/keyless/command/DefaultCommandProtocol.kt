/*
 * Drives one keyless command at a time through a challenge-response exchange on top of a transport
 * layer, acting as that layer's delegate. send() records the command and asks the device to accept
 * it, and the transport callbacks then advance the command's state. A received challenge is signed
 * together with the command bytes and sent back, a zero acknowledgement byte moves the exchange
 * on, and the next data received is passed to the delegate as the result. The in-flight command
 * lives in outgoingCommand; open, close and any failure clear it, and failures are reported to the
 * delegate.
 */
package com.selralin.keyless.command

import android.content.Context
import com.selralin.keyless.AppToDeviceMessage
import com.selralin.keyless.AppToDeviceMessageRequest
import com.selralin.keyless.BLeSocketConfiguration
import com.selralin.keyless.ChallengeSigner
import com.selralin.keyless.ClientMessage
import com.selralin.keyless.DefaultChallengeSigner
import com.selralin.keyless.DeviceCommandPayload
import com.selralin.keyless.Error
import com.selralin.keyless.IncomingChallenge
import com.selralin.keyless.IncomingChallengeAck
import com.selralin.keyless.KeylessTokenInfo
import com.selralin.keyless.Logger
import com.selralin.keyless.transport.DefaultTransportProtocol
import com.selralin.keyless.transport.TransportProtocol
import com.selralin.keyless.transport.TransportProtocolDelegate

class DefaultCommandProtocol(
    private val log: Logger,
    private val challengeSigner: ChallengeSigner,
    private val transportProtocol: TransportProtocol
) : CommandProtocol, TransportProtocolDelegate {

    /**
     * The single in-flight command: its encoded bytes, the token whose private key signs it, and
     * how far the exchange has progressed.
     */
    private data class OutgoingCommand(
        var deviceCommandMessage: ByteArray,
        var keylessTokenInfo: KeylessTokenInfo,
        var state: CommandState = CommandState.IDLE
    )

    /**
     * Each state's updateState returns the next step of the exchange. The order is
     * REQUESTING_TO_SEND, then AWAITING_CHALLENGE after the request is sent, then ISSUING_COMMAND
     * when the signed command is sent, then AWAITING_CHALLENGE_ACK, and finally
     * AWAITING_COMMAND_RESULT.
     */
    private enum class CommandState {
        IDLE {
            override fun updateState() = REQUESTING_TO_SEND
        },
        REQUESTING_TO_SEND {
            override fun updateState() = AWAITING_CHALLENGE
        },
        AWAITING_CHALLENGE {
            override fun updateState() = ISSUING_COMMAND
        },
        ISSUING_COMMAND {
            override fun updateState() = AWAITING_CHALLENGE_ACK
        },
        AWAITING_CHALLENGE_ACK {
            override fun updateState() = AWAITING_COMMAND_RESULT
        },
        AWAITING_COMMAND_RESULT {
            override fun updateState() = IDLE
        };

        abstract fun updateState(): CommandState
    }

    /**
     * Errors this layer reports through delegate.onProtocol. Each one is reported after the
     * pending command has already been cleared.
     */
    sealed class DefaultCommandProtocolError : Error() {
        /**
         * Malformed or invalid data received or signed.
         */
        object MalformedDataError : DefaultCommandProtocolError()

        /**
         * Challenge acknowledgement from the device failed.
         */
        object AckError : DefaultCommandProtocolError()

        /**
         * Command failed.
         */
        object CommandFailedError : DefaultCommandProtocolError()
    }

    // Command
    private var outgoingCommand: OutgoingCommand? = null

    // Protocol Delegate
    override var delegate: CommandProtocolDelegate? = null

    //region Properties and Constructor

    constructor(
        context: Context,
        log: Logger
    ) : this(
        log,
        DefaultChallengeSigner(),
        DefaultTransportProtocol(context, log)
    )

    /**
     * Registering as the transport delegate routes every transport callback below to this
     * instance; the secondary constructor also reaches this block through the primary one.
     */
    init {
        transportProtocol.delegate = this
    }
    //endregion

    //region CommandProtocol
    override fun open(configuration: BLeSocketConfiguration) {
        log.d("Initiating connection in CommandProtocol layer")

        // A new connection starts with no in-flight command, so a stale exchange cannot consume
        // the new connection's data.
        outgoingCommand = null
        transportProtocol.open(configuration)
    }

    override fun close() {
        log.d("Closing connection in CommandProtocol layer")

        outgoingCommand = null
        transportProtocol.close()
    }

    /**
     * Prepares and sends the message over the transport protocol.
     */
    override fun send(message: ClientMessage) {
        log.d("Sending operation to keyless device")

        // Any pending commands in progress?
        val command = outgoingCommand
        // A second send while a command is pending is dropped with only a warning; it is not
        // queued and the delegate is not told.
        if (command != null) {
            // Operation already in progress
            return log.w("Operation in progress")
        }

        // Request to send; the device answers with a challenge
        outgoingCommand = OutgoingCommand(
            message.deviceCommandMessage,
            message.keylessTokenInfo,
            CommandState.REQUESTING_TO_SEND
        )
        // Only the request goes out here; the command bytes are sent later, once the device's
        // challenge arrives.
        transportProtocol.send(AppToDeviceMessageRequest().bytes)
    }
    //endregion

    //region TransportProtocolDelegate
    // Protocol Did Open
    override fun onProtocolOpen(protocol: TransportProtocol) {
        log.v("#onProtocolOpen")
        delegate?.onProtocolOpen(this)
    }

    // Protocol Did Close
    override fun onProtocolClose(protocol: TransportProtocol) {
        log.v("#onProtocolClose")

        // Clearing before notifying lets the delegate start a fresh command from its callback.
        outgoingCommand = null
        delegate?.onProtocolClose(this)
    }

    // Protocol Did Send
    override fun onProtocolSend(protocol: TransportProtocol) {
        // Send confirmations with no pending command are ignored. Otherwise each confirmed send
        // advances one step, for example REQUESTING_TO_SEND becomes AWAITING_CHALLENGE.
        val command = outgoingCommand ?: return
        log.v("#onProtocolSend")

        // Advance the command to its next state
        outgoingCommand?.state = command.state.updateState()
    }

    // Protocol Failed To Send
    override fun onProtocolFailToSend(protocol: TransportProtocol, error: Error) {
        log.e("#onProtocolFailToSend $error")

        // Failures are reported only while a command is pending; otherwise they are just logged.
        outgoingCommand ?: return
        outgoingCommand = null
        delegate?.onProtocol(this, error)
    }

    /**
     * Dispatches incoming data according to the pending command's state, and ignores data when no
     * command is pending.
     */
    @Suppress("ReturnCount")
    // Protocol Did Receive Chunk Response
    override fun onProtocolReceive(protocol: TransportProtocol, dataReceived: ByteArray) {
        val command = outgoingCommand ?: return
        val state = command.state

        when (state) {
            // In IDLE, REQUESTING_TO_SEND and ISSUING_COMMAND no input is expected, so the data is
            // only logged and discarded, and the state does not change.
            CommandState.IDLE -> {
                log.d("#onProtocolReceive CommandState.IDLE")
            }
            CommandState.REQUESTING_TO_SEND -> {
                log.d("#onProtocolReceive CommandState.REQUESTING_TO_SEND")
            }
            CommandState.AWAITING_CHALLENGE -> {
                log.d("#onProtocolReceive CommandState.AWAITING_CHALLENGE")

                val incomingChallenge: IncomingChallenge

                // An IllegalArgumentException from parsing the challenge ends the command with
                // MalformedDataError.
                try {
                    incomingChallenge = IncomingChallenge(dataReceived)
                } catch (e: IllegalArgumentException) {
                    outgoingCommand = null
                    delegate?.onProtocol(this, DefaultCommandProtocolError.MalformedDataError)
                    return
                }

                // Sign Challenge
                val signature = try {
                    // The signature covers the command bytes followed by the challenge's random
                    // bytes, so it binds this command to this challenge. Any exception from
                    // signing ends the command.
                    challengeSigner.sign(
                        command.deviceCommandMessage + incomingChallenge.randomBytes,
                        command.keylessTokenInfo.reservationPrivateKey
                    )
                } catch (ex: Exception) {
                    outgoingCommand = null
                    delegate?.onProtocol(this, DefaultCommandProtocolError.MalformedDataError)
                    return
                }

                // The payload carries the token info, the unsigned command bytes and the
                // signature.
                val payload = DeviceCommandPayload.buildDeviceCommandPayload(
                    command.keylessTokenInfo,
                    command.deviceCommandMessage,
                    signature
                ).bytes

                // Update State
                outgoingCommand?.state = command.state.updateState()
                // Device command message type (0x80)
                transportProtocol.send(AppToDeviceMessage(0x80.toByte(), payload).bytes)
            }
            CommandState.ISSUING_COMMAND -> {
                log.d("#onProtocolReceive CommandState.ISSUING_COMMAND")
            }
            CommandState.AWAITING_CHALLENGE_ACK -> {
                log.d("#onProtocolReceive CommandState.AWAITING_CHALLENGE_ACK")

                val incomingChallengeAck: IncomingChallengeAck
                try {
                    incomingChallengeAck = IncomingChallengeAck(dataReceived)
                } catch (ex: IllegalArgumentException) {
                    outgoingCommand = null
                    log.e("Error occured on receiving challenge ack. Error: $ex")
                    delegate?.onProtocol(this, DefaultCommandProtocolError.MalformedDataError)
                    return
                }

                // Only an ack value of 0 continues to AWAITING_COMMAND_RESULT; any other value
                // ends the command with AckError.
                if (incomingChallengeAck.ackValue == 0.toByte()) {
                    outgoingCommand?.state = command.state.updateState()
                } else {
                    outgoingCommand = null
                    log.e("Challenge failed ack ${incomingChallengeAck.ackValue}")
                    delegate?.onProtocol(this, DefaultCommandProtocolError.AckError)
                }
            }
            // The command is cleared before the delegate gets the raw result bytes, so IDLE is
            // never reached through updateState, and the delegate may send again from its
            // callback.
            CommandState.AWAITING_COMMAND_RESULT -> {
                log.d("#onProtocolReceive CommandState.AWAITING_COMMAND_RESULT")

                // Hand the raw result data to the delegate
                outgoingCommand = null
                delegate?.onProtocol(this, dataReceived)
            }
        }
    }

    // Protocol Failed To Receive
    override fun onProtocolFailToReceive(protocol: TransportProtocol, error: Error) {
        log.e("#onProtocolFailToReceive $error")

        // As with send failures, receive failures are reported only while a command is pending.
        outgoingCommand ?: return
        outgoingCommand = null
        delegate?.onProtocol(this, error)
    }

    // Protocol Did Close Unexpectedly
    override fun onProtocolClosedUnexpectedly(protocol: TransportProtocol, error: Error) {
        log.v("#onProtocolClosedUnexpectedly")

        // Unlike the failure callbacks, the delegate is notified even when no command was pending.
        outgoingCommand = null
        delegate?.onProtocolClosedUnexpectedly(this, error)
    }
    //endregion
}

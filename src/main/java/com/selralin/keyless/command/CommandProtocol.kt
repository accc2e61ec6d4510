/*
 * Sends ClientMessages over a TransportProtocol, as DefaultCommandProtocol does, and reports
 * results through its delegate.
 */
package com.selralin.keyless.command

import com.selralin.keyless.BLeSocketConfiguration
import com.selralin.keyless.ClientMessage

/**
 * Sends signed commands to a keyless device over a transport protocol.
 */
interface CommandProtocol {
    var delegate: CommandProtocolDelegate?
    fun open(configuration: BLeSocketConfiguration)
    fun close()
    fun send(message: ClientMessage)
}

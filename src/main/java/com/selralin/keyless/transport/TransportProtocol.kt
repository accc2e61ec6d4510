/*
 * Frames bytes between a command protocol and a socket: DefaultCommandProtocol sends through it,
 * and it reports back through its delegate.
 */
package com.selralin.keyless.transport

import com.selralin.keyless.BLeSocketConfiguration

/**
 * Frames data for a socket and keeps its connection in sync with the device.
 */
interface TransportProtocol {
    var delegate: TransportProtocolDelegate?
    fun open(configuration: BLeSocketConfiguration)
    fun close()
    fun send(data: ByteArray)
}

/*
 * Receives a command protocol's events. The two onProtocol overloads separate a device reply,
 * given as bytes, from a command failure such as AckError or MalformedDataError in
 * DefaultCommandProtocolTest.
 */
package com.selralin.keyless.command

import com.selralin.keyless.Error

/**
 * Receives a command protocol's connection events, command results and errors.
 */
interface CommandProtocolDelegate {
    fun onProtocolOpen(protocol: CommandProtocol)
    fun onProtocolClose(protocol: CommandProtocol)
    fun onProtocol(protocol: CommandProtocol, dataReceived: ByteArray)
    fun onProtocol(protocol: CommandProtocol, error: Error)
    fun onProtocolClosedUnexpectedly(protocol: CommandProtocol, error: Error)
}

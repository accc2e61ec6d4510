/*
 * Receives a transport protocol's events. DefaultCommandProtocol implements it: onProtocolSend
 * marks a write as done so the exchange can move on, and onProtocolReceive hands over the device's
 * bytes, which DefaultCommandProtocolTest does by hand.
 */
package com.selralin.keyless.transport

import com.selralin.keyless.Error

/**
 * Receives a transport protocol's connection events, send acknowledgements, data and errors.
 */
interface TransportProtocolDelegate {
    fun onProtocolOpen(protocol: TransportProtocol)
    fun onProtocolClose(protocol: TransportProtocol)
    fun onProtocolSend(protocol: TransportProtocol)
    fun onProtocolFailToSend(protocol: TransportProtocol, error: Error)
    fun onProtocolReceive(protocol: TransportProtocol, data: ByteArray)
    fun onProtocolFailToReceive(protocol: TransportProtocol, error: Error)
    fun onProtocolClosedUnexpectedly(protocol: TransportProtocol, error: Error)
}

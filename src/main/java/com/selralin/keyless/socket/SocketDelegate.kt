/*
 * Receives every socket outcome. Sending and receiving each have their own failure call, separate
 * from onSocketClosedUnexpectedly, which reports losing the whole link rather than one transfer.
 */
package com.selralin.keyless.socket

import com.selralin.keyless.Error

/**
 * Receives a socket's connection events, send completions, data and errors.
 */
interface SocketDelegate {
    fun onSocketOpen(socket: Socket)
    fun onSocketClose(socket: Socket)
    fun onSocketReceive(socket: Socket, dataReceived: ByteArray)
    fun onSocketClosedUnexpectedly(socket: Socket, error: Error)
    fun onSocketSend(socket: Socket)
    fun onSocketFailToSend(socket: Socket, error: Error)
    fun onSocketFailToReceive(socket: Socket, error: Error)
}

/*
 * Opens a link from a BLeSocketConfiguration and sends raw bytes, with mtu bounding each send;
 * every outcome comes back through the delegate.
 */
package com.selralin.keyless.socket

import com.selralin.keyless.BLeSocketConfiguration

/**
 * A byte link to the keyless device.
 */
interface Socket {
    var delegate: SocketDelegate?
    /**
     * Payload bytes per send while connected, otherwise null.
     */
    val mtu: Int?
    fun open(configuration: BLeSocketConfiguration)
    fun close()
    fun sendData(data: ByteArray)
}

/*
 * Holds the fixed three-byte request that starts a command exchange; nothing in it varies, so
 * every instance has the same bytes.
 */
package com.selralin.keyless

/*
    AppToDeviceMessageRequest msg format in byte array: a request to send a command, which the
    device answers with an IncomingChallenge
    +--------------+--------------------+
    | message type | protocol version   |
    +--------------+--------------------+
    | 1 byte (0)   | 2 bytes (1, 0)     |
    +--------------+--------------------+
*/
internal class AppToDeviceMessageRequest {
    val bytes: ByteArray = byteArrayOf(0, 1, 0)
}

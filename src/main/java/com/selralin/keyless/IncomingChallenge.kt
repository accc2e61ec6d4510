/*
 * Validates a 35-byte challenge message and keeps its 32 random bytes. A wrong size, message type
 * or protocol version makes the constructor throw IllegalArgumentException through require.
 */
package com.selralin.keyless

/*
    IncomingChallenge msg format in byte array
    +--------------+--------------------+---------------------------------------------------+
    | message type | protocol version   | random bits value                                 |
    +--------------+--------------------+---------------------------------------------------+
    | 1 byte       | 2 bytes            | 32 bytes                                          |
    +--------------+--------------------+---------------------------------------------------+
*/
@OptIn(ExperimentalUnsignedTypes::class)
internal class IncomingChallenge(data: ByteArray) {
    val randomBytes: ByteArray

    init {
        require(data.size == DATA_SIZE)

        require(data[0] == MESSAGE_TYPE)
        // Bytes 1 and 2 must equal the version bytes 1, 0 exactly.
        require(data.sliceArray(1..2).contentEquals(PROTOCOL_VERSION))

        // The inclusive range 3..34 takes the last 32 bytes, after the 1-byte type and the 2-byte
        // version.
        this.randomBytes = data.sliceArray(3..34)
    }

    companion object {
        private const val DATA_SIZE = 35
        private const val MESSAGE_TYPE: Byte = 1
        private val PROTOCOL_VERSION: ByteArray = ubyteArrayOf(1u, 0u).toByteArray()
    }
}

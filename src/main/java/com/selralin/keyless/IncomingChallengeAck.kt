/*
 * Validates a 2-byte acknowledgement whose first byte is the message type and keeps the second
 * byte as ackValue. If either check fails, require throws IllegalArgumentException.
 */
package com.selralin.keyless

/*
    IncomingChallengeAck msg format
    +--------------+---------+
    | message type | ACK Nr. |
    +--------------+---------+
    | 1 byte       | 1 byte  |
    +--------------+---------+
*/
internal class IncomingChallengeAck(data: ByteArray) {
    val ackValue: Byte

    init {
        require(data.size == DATA_SIZE)

        require(data[0] == MESSAGE_TYPE)

        this.ackValue = data[1]
    }

    companion object {
        private const val DATA_SIZE = 2
        /**
         * 0x81 is too large for a Byte literal, so toByte wraps it to -127.
         */
        private const val MESSAGE_TYPE: Byte = 0x81.toByte()
    }
}

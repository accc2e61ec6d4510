/*
 * Recognizes the device's ten-byte binary data response and reads whether the app's message
 * arrived whole. Any frame that fails a check yields null rather than false, so callers can tell a
 * non-frame from a reported failure.
 */
package com.selralin.keyless

/*
    BinaryDataResponse msg format in byte array
    +------+--------------+-------------+--------+----------+----------+------+
    | STX  | message type | body length | status | reserved | checksum | ETX  |
    +------+--------------+-------------+--------+----------+----------+------+
    | 0x02 | 0x22         | 0x04        | 1 byte | 3 bytes  | 2 bytes  | 0x03 |
    +------+--------------+-------------+--------+----------+----------+------+
    The checksum is the sum and the sum of sums, each mod 256, of STX through the last body byte.
    Status 0 means the device received the app's message whole.
*/
internal class BinaryDataResponse(data: ByteArray) {
    /**
     * Null when the data is not a binary data response frame.
     */
    val isTransmissionSuccess: Boolean? = if (isFrame(data)) data[3] == SUCCESS else null

    companion object {
        private const val SUCCESS: Byte = 0

        /**
         * Checks the size, the fixed first three bytes and the closing byte, and that bytes 7 and
         * 8 equal the checksum of bytes 0 to 6.
         */
        private fun isFrame(data: ByteArray) = data.size == 10 &&
            data.sliceArray(0..2).contentEquals(byteArrayOf(2, 0x22, 4)) && data[9] == 3.toByte() &&
            data.sliceArray(7..8).contentEquals(checksum(data.sliceArray(0..6)))

        private fun checksum(bytes: ByteArray): ByteArray {
            var sum = 0
            var sumOfSums = 0
            bytes.forEach {
                // Adding a signed byte and then masking keeps the sum mod 256, because -1 and 255
                // agree there. Header 2, 0x22, 4 with body 0, 0, 0, 0 gives a sum of 40 and a sum
                // of sums of 238.
                sum = (sum + it) and 0xff
                sumOfSums = (sumOfSums + sum) and 0xff
            }
            return byteArrayOf(sum.toByte(), sumOfSums.toByte())
        }
    }
}

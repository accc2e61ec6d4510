/*
 * Builds the command payload in a fixed order: the token's four fields, then the command, then its
 * signature, each behind a two-byte big-endian length. The private constructor leaves
 * buildDeviceCommandPayload as the only way to make one.
 */
package com.selralin.keyless

/*
    DeviceCommandPayload msg format in byte array; each field is its length (2 bytes, big-endian)
    followed by its bytes
    +--------------------------+---------------------+-------------------+-----------------------------+---------+-------------------+
    | reservation modulus hash | tenant modulus hash | reservation token | reservation token signature | command | command signature |
    +--------------------------+---------------------+-------------------+-----------------------------+---------+-------------------+
    | 2 + n bytes              | 2 + n bytes         | 2 + n bytes       | 2 + n bytes                 | 2 + n   | 2 + n bytes       |
    +--------------------------+---------------------+-------------------+-----------------------------+---------+-------------------+
*/
internal class DeviceCommandPayload private constructor(val bytes: ByteArray) {
    companion object {
        /**
         * The fold starts empty and appends the high byte, the low byte, then the field. A
         * 300-byte field gets the prefix 0x01, 0x2C, and six one-byte fields give 18 bytes.
         */
        fun buildDeviceCommandPayload(tokenInfo: KeylessTokenInfo, command: ByteArray, signature: ByteArray) =
            DeviceCommandPayload(
                listOf(
                    tokenInfo.reservationModulusHash,
                    tokenInfo.tenantModulusHash,
                    tokenInfo.reservationToken,
                    tokenInfo.reservationTokenSignature,
                    command,
                    signature
                ).fold(ByteArray(0)) { payload, field ->
                    payload + byteArrayOf((field.size shr 8).toByte(), field.size.toByte()) + field
                }
            )
    }
}

/*
 * Holds the fields a keyless token is transformed into; bleServiceUUID selects the BLE service to
 * open.
 */
package com.selralin.keyless

data class KeylessTokenInfo(
    val bleServiceUUID: String,
    val reservationPrivateKey: String,
    val reservationModulusHash: ByteArray,
    val tenantModulusHash: ByteArray,
    val reservationToken: ByteArray,
    val reservationTokenSignature: ByteArray
) {
    /**
     * Hashes each byte array by its content, so instances whose arrays hold equal bytes get equal
     * hashes.
     */
    override fun hashCode(): Int {
        var result = bleServiceUUID.hashCode()
        result = 31 * result + reservationPrivateKey.hashCode()
        result = 31 * result + reservationModulusHash.contentHashCode()
        result = 31 * result + tenantModulusHash.contentHashCode()
        result = 31 * result + reservationToken.contentHashCode()
        result = 31 * result + reservationTokenSignature.contentHashCode()
        return result
    }
}

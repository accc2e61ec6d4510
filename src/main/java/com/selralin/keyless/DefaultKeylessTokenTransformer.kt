/*
 * Parses a token into KeylessTokenInfo with org.json, reading two strings and Base64-decoding four
 * byte arrays.
 */
package com.selralin.keyless

import android.util.Base64
import org.json.JSONObject

/**
 * Reads a token that is a JSON object keyed by KeylessTokenInfo's property names. The private key
 * is kept as its Base64 PKCS#8 text; the byte arrays are Base64. Anything else throws Error.
 */
class DefaultKeylessTokenTransformer : TokenTransformer {
    /**
     * Every failure, whether JSON that cannot be parsed, a missing key or bad Base64, becomes the
     * same Error with one message and no cause.
     */
    override fun transform(token: String): KeylessTokenInfo = try {
        read(JSONObject(token))
    } catch (e: Exception) {
        throw Error("Invalid keyless token")
    }

    private fun read(json: JSONObject): KeylessTokenInfo {
        // A local helper, so that each byte field is read and decoded the same way.
        fun bytes(key: String) = Base64.decode(json.getString(key), Base64.DEFAULT)

        return KeylessTokenInfo(
            bleServiceUUID = json.getString("bleServiceUUID"),
            reservationPrivateKey = json.getString("reservationPrivateKey"),
            reservationModulusHash = bytes("reservationModulusHash"),
            tenantModulusHash = bytes("tenantModulusHash"),
            reservationToken = bytes("reservationToken"),
            reservationTokenSignature = bytes("reservationTokenSignature")
        )
    }
}

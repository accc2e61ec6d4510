/*
 * Signs with SHA256withRSA after decoding the key text from Base64 into a PKCS#8 key spec. A fresh
 * Signature per call keeps calls independent, and key text that cannot be read throws from the
 * JCA.
 */
package com.selralin.keyless

import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec

/**
 * SHA256withRSA with a Base64 PKCS#8 RSA private key.
 */
class DefaultChallengeSigner : ChallengeSigner {
    override fun sign(data: ByteArray, privateKey: String): ByteArray {
        val keySpec = PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT))
        return Signature.getInstance("SHA256withRSA").run {
            initSign(KeyFactory.getInstance("RSA").generatePrivate(keySpec))
            update(data)
            sign()
        }
    }
}

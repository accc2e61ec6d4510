/*
 * Lets the command protocol sign device challenges with any scheme.
 */
package com.selralin.keyless

/**
 * Signs data with a private key given as text.
 */
interface ChallengeSigner {
    fun sign(data: ByteArray, privateKey: String): ByteArray
}

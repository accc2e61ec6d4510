/*
 * Turns a raw token string into the KeylessTokenInfo used to sign commands.
 */
package com.selralin.keyless

interface TokenTransformer {
    fun transform(token: String): KeylessTokenInfo
}

package com.selralin.keyless

/**
 * A command message with the token info that signs it.
 */
class ClientMessage(val deviceCommandMessage: ByteArray, val keylessTokenInfo: KeylessTokenInfo)

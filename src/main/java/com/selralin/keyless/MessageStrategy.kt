/*
 * OperationMessageStrategy implements it by passing the outcome to the client's delegate.
 */
package com.selralin.keyless

/**
 * Finishes a sent message once its result is known.
 */
interface MessageStrategy {
    fun onSuccess()
    fun onFailure(error: Error)
}

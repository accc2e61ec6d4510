/*
 * Routes a sent message's outcome to the client's delegate, which is read at call time; with no
 * delegate set, both outcomes are dropped.
 */
package com.selralin.keyless

/**
 * Tells the client's delegate how the operations it sent ended.
 */
class OperationMessageStrategy(
    private val client: KeylessClient,
    private val operations: Set<Operation>
) : MessageStrategy {
    override fun onSuccess() {
        client.delegate?.onClientOperationsSucceed()
    }

    override fun onFailure(error: Error) {
        client.delegate?.onClientOperationsFailed(operations, error)
    }
}

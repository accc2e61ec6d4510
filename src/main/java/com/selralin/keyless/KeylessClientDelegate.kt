/*
 * Tells the client's owner about link changes and how sent operations ended. Java implementers see
 * the failure's set as Set<? extends Operation> through @JvmWildcard.
 */
package com.selralin.keyless

/**
 * Receives a keyless client's connection events and operation results.
 */
interface KeylessClientDelegate {
    fun onClientConnect(client: KeylessClient)
    fun onClientDisconnect(client: KeylessClient)
    fun onClientDisconnectedUnexpectedly(client: KeylessClient, error: Error)
    fun onClientOperationsSucceed()
    fun onClientOperationsFailed(operations: Set<@JvmWildcard Operation>, error: Error)
}

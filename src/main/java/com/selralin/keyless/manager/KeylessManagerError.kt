/*
 * Fixed error values the managers return when a request does not fit the current connection state.
 */
package com.selralin.keyless.manager

sealed class KeylessManagerError : com.selralin.keyless.Error() {
    object AlreadyConnected : KeylessManagerError()
    object AlreadyExecuting : KeylessManagerError()
    object AlreadyDisconnected : KeylessManagerError()
    object NotReadyToConnect : KeylessManagerError()
    object NotReadyToExecute : KeylessManagerError()
    object NotReadyToDisconnect : KeylessManagerError()
    object ProcessingDisconnect : KeylessManagerError()
}

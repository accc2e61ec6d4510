/*
 * Drives one KeylessClient through a small state machine, so connect, execute and disconnect
 * requests go ahead only in states where they fit and are otherwise answered at once with a
 * KeylessManagerError. At most one caller waits at a time. Its callback is held in
 * connectionManagerCallback, and the delegate event that ends the pending step clears that field
 * and then invokes it. The client is created lazily on first use. It reports back through the
 * delegate methods below, which move state to Connected or Idle.
 */
package com.selralin.keyless.manager

import android.content.Context
import com.selralin.keyless.KeylessClient
import com.selralin.keyless.KeylessClientDelegate
import com.selralin.keyless.Logger
import com.selralin.keyless.Operation

class ConnectionManager(context: Context, logger: Logger, var keylessToken: String) : KeylessClientDelegate {
    /**
     * The client is built only when first touched, and this manager registers as its delegate so
     * the callbacks below receive its events.
     */
    private val keylessClient: KeylessClient by lazy { KeylessClient(context = context, log = logger).apply { delegate = this@ConnectionManager } }
    private var connectionManagerCallback: ((com.selralin.keyless.Error?) -> Unit)? = null
    private var isConnected: Boolean = false

    /**
     * Connecting, Executing and Disconnecting mark a request that has been sent to the client and
     * whose delegate event has not yet arrived.
     */
    private sealed class State {
        object Idle : State()
        object Connecting : State()
        object Connected : State()
        object Executing : State()
        object Disconnecting : State()
    }
    private var state: State = State.Idle

    /**
     * Reads the client's own flag rather than state.
     */
    fun isConnected(): Boolean {
        return keylessClient.isConnected
    }

    fun connect(callback: ((com.selralin.keyless.Error?) -> Unit)?) {
        try {
            when (state) {
                is State.Idle -> {
                    // The callback is stored before the client call because the delegate event, or
                    // the catch below, reads it to report the result.
                    this.connectionManagerCallback = callback
                    state = State.Connecting
                    keylessClient.connect(keylessToken)
                }
                is State.Connecting, is State.Disconnecting -> {
                    callback?.invoke(KeylessManagerError.NotReadyToConnect)
                }
                is State.Connected, is State.Executing -> {
                    callback?.invoke(KeylessManagerError.AlreadyConnected)
                }
            }
        } catch(error: com.selralin.keyless.Error) {
            // Nothing is connecting, so a later connect starts again from Idle.
            state = State.Idle
            connectionManagerCallback?.let {
                connectionManagerCallback = null
                it(error)
            }
        }
    }

    fun disconnect(callback: ((com.selralin.keyless.Error?) -> Unit)?) {
        when (state) {
            is State.Idle -> {
                callback?.invoke(KeylessManagerError.AlreadyDisconnected)
            }
            is State.Disconnecting -> {
                callback?.invoke(KeylessManagerError.NotReadyToDisconnect)
            }
            else -> {
                // A connect or execute still waiting is answered with ProcessingDisconnect. The
                // disconnect caller then takes its slot and is told the result once
                // onClientDisconnect fires.
                this.connectionManagerCallback?.invoke(KeylessManagerError.ProcessingDisconnect)
                state = State.Disconnecting
                this.connectionManagerCallback = callback
                keylessClient.disconnect()
            }
        }
    }

    fun execute(operations: Set<Operation>, callback: ((com.selralin.keyless.Error?) -> Unit)?) {
        when (state) {
            is State.Connected -> {
                executeCommand(operations, callback)
            }
            is State.Executing -> {
                callback?.invoke(KeylessManagerError.AlreadyExecuting)
            }
            is State.Idle -> {
                // From Idle the request connects first, and the connect result decides whether the
                // operations run or the caller gets the connect error.
                connect { error ->
                    if (error == null) {
                        executeCommand(operations, callback)
                    } else {
                        callback?.invoke(error)
                    }
                }
            }
            else -> {
                callback?.invoke(KeylessManagerError.NotReadyToExecute)
            }
        }
    }

    private fun executeCommand(operations: Set<Operation>, callback: ((com.selralin.keyless.Error?) -> Unit)?) {
        try {
            // State and callback are set before the client call so that onClientOperationsSucceed
            // or onClientOperationsFailed can settle the request.
            state = State.Executing
            this.connectionManagerCallback = callback
            keylessClient.execute(operations, keylessToken)
        } catch(error: com.selralin.keyless.Error) {
            // Nothing runs, so the link is back in Connected as after a failed operation set.
            state = State.Connected
            connectionManagerCallback?.let {
                connectionManagerCallback = null
                it(error)
            }
        }
    }

    // MARK - KeylessClientDelegate Callbacks

    override fun onClientConnect(client: KeylessClient) {
        state = State.Connected
        // The field is cleared before the call because the callback may start a new step that
        // stores its own callback, as execute does after connecting from Idle.
        connectionManagerCallback?.let {
            connectionManagerCallback = null
            it(null)
        }
    }

    override fun onClientDisconnect(client: KeylessClient) {
        // Only a requested disconnect ends here. Otherwise the waiting connect or execute caller
        // receives the error of the unexpected close that follows.
        if (state !is State.Disconnecting) return
        state = State.Idle
        connectionManagerCallback?.let {
            connectionManagerCallback = null
            it(null)
        }
    }

    override fun onClientDisconnectedUnexpectedly(client: KeylessClient, error: com.selralin.keyless.Error) {
        // Whichever step was waiting, whether connect, execute or disconnect, receives the close
        // error, and the manager returns to Idle.
        state = State.Idle
        connectionManagerCallback?.let {
            connectionManagerCallback = null
            it(error)
        }
    }

    override fun onClientOperationsSucceed() {
        state = State.Connected
        connectionManagerCallback?.let {
            connectionManagerCallback = null
            it(null)
        }
    }

    override fun onClientOperationsFailed(operations: Set<Operation>, error: com.selralin.keyless.Error) {
        // A failed operation set keeps the link open, so a later execute goes straight to
        // executeCommand.
        state = State.Connected
        connectionManagerCallback?.let {
            connectionManagerCallback = null
            it(error)
        }
    }
}

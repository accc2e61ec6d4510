/*
 * Keeps at most one ConnectionManager, bound to the token of the latest request, and forwards
 * connect, execute and disconnect to it. Each connect or execute passes first through
 * getConnectionManager. It creates a manager when there is none, keeps the current one when the
 * token matches, or disconnects it and builds a new one when the token differs. lock, unlock and
 * locate are fixed operation sets handed to execute. A manager is dropped only after its
 * disconnect reports no error.
 */
package com.selralin.keyless.manager

import android.content.Context
import com.selralin.keyless.Error
import com.selralin.keyless.Logger
import com.selralin.keyless.NoopLogger
import com.selralin.keyless.Operation

class KeylessManager(private val context: Context, private val logger: Logger = NoopLogger()) {
    private var connectionManager: ConnectionManager? = null
    private var isConnected: Boolean = false

    fun isConnected(): Boolean {
        return connectionManager?.isConnected() ?: false
    }

    /**
     * The callback runs synchronously when no disconnect is needed; otherwise it runs once the old
     * manager's disconnect completes.
     */
    private fun getConnectionManager(keylessToken: String, callback: (Error?) -> Unit) {
        if (connectionManager == null) {
            connectionManager = createConnectionManager(keylessToken)
            callback(null)
            return
        }

        // A different token means the old manager must disconnect first. If it is Idle,
        // AlreadyDisconnected comes back and it is replaced all the same.
        val shouldCreateNewConnectionManager = (connectionManager?.keylessToken != keylessToken)
        if (shouldCreateNewConnectionManager) {
            disconnect { disconnectError ->
                val error = disconnectError.takeUnless { it == KeylessManagerError.AlreadyDisconnected }
                if (error == null) {
                    connectionManager = createConnectionManager(keylessToken)
                }
                callback(error)
            }
        } else {
            callback(null)
        }
    }

    private fun createConnectionManager(keylessToken: String): ConnectionManager {
        return ConnectionManager(context = context, logger = logger, keylessToken = keylessToken)
    }

    fun connect(
        keylessToken: String,
        callback: ((Error?) -> Unit)? = null
    ) {
        getConnectionManager(keylessToken) { error ->
            if (error == null) {
                connectionManager?.connect(callback)
            } else {
                callback?.invoke(error)
            }
        }
    }

    fun execute(
        operations: Set<Operation>,
        keylessToken: String,
        callback: ((Error?) -> Unit)? = null
    ) {
        getConnectionManager(keylessToken) { error ->
            if (error == null) {
                connectionManager?.execute(operations, callback)
            } else {
                callback?.invoke(error)
            }
        }
    }

    fun lock(
        keylessToken: String,
        callback: ((Error?) -> Unit)? = null
    ) {
        // Both operations go in one set, so a single execute call and a single result cover them.
        val operations = setOf(Operation.IGNITION_INHIBIT, Operation.LOCK)
        execute(operations, keylessToken, callback)
    }

    fun unlock(
        keylessToken: String,
        callback: ((Error?) -> Unit)? = null
    ) {
        val operations = setOf(Operation.IGNITION_ENABLE, Operation.UNLOCK_ALL)
        execute(operations, keylessToken, callback)
    }

    fun locate(
        keylessToken: String,
        callback: ((Error?) -> Unit)? = null
    ) {
        val operations = setOf(Operation.LOCATE)
        execute(operations, keylessToken, callback)
    }

    fun disconnect(callback: ((Error?) -> Unit)? = null) {
        // A local copy lets the null check smart-cast for the call below.
        val connectionManager = connectionManager
        if (connectionManager == null) {
            callback?.invoke(KeylessManagerError.AlreadyDisconnected)
        } else {
            connectionManager.disconnect { error ->
                if (error == null) {
                    // The manager is cleared only on success, so after a failed disconnect the
                    // same manager is still there to retry.
                    this.connectionManager = null
                }
                callback?.invoke(error)
            }
        }
    }
}

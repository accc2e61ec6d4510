/*
 * An extendable error base with one shared object for no connection.
 */
package com.selralin.keyless.socket

import com.selralin.keyless.Error

open class SocketError : Error() {
    object NotConnected : SocketError()
}
